// Stand-in for LottieAlertDialog (com.github.mayuce:LottieAlertDialog), not served here: an AlertDialog with
// a spinner for TYPE_LOADING, the title, the description and a coloured positive button.
package com.labters.lottiealertdialoglibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LottieAlertDialog extends AlertDialog {

    private LottieAlertDialog(Builder builder) {
        super(builder.context);
        int padding = Math.round(24 * builder.context.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(builder.context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(padding, padding, padding, padding);
        if (builder.type == DialogTypes.TYPE_LOADING) {
            content.addView(new ProgressBar(builder.context));
        }
        TextView title = new TextView(builder.context);
        title.setText(builder.title);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        content.addView(title);
        TextView description = new TextView(builder.context);
        description.setText(builder.description);
        description.setGravity(Gravity.CENTER);
        content.addView(description);
        if (builder.positiveText != null) {
            Button positive = new Button(builder.context);
            positive.setText(builder.positiveText);
            positive.setTextColor(Color.WHITE);
            positive.setBackgroundColor(builder.positiveButtonColor);
            final ClickListener listener = builder.positiveListener;
            positive.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onClick(this);
                }
            });
            content.addView(positive);
        }
        setView(content);
    }

    public static class Builder {

        private final Context context;
        private final int type;
        private String title;
        private String description;
        private String positiveText;
        private int positiveButtonColor = Color.GRAY;
        private ClickListener positiveListener;

        public Builder(Context context, int type) {
            this.context = context;
            this.type = type;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder setPositiveButtonColor(int positiveButtonColor) {
            this.positiveButtonColor = positiveButtonColor;
            return this;
        }

        public Builder setPositiveListener(ClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public LottieAlertDialog build() {
            return new LottieAlertDialog(this);
        }
    }
}
