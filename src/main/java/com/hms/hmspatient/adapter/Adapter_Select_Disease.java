/*
 * RecyclerView adapter for ModelDisease rows, each with a title, a chevron and an image that
 * collapses or expands with an animation. The model's expand flag drives the state: true means the
 * image is hidden and the chevron points down, false means it is shown at 200dp. Tapping the
 * header calls collapseOrExpand, which flips the flag in the list and animates the row. Tapping
 * the image opens CameraActivity with the row index, or first asks for camera and storage
 * permission; either way it records the index in clickedIndex.
 */
package com.hms.hmspatient.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import melberel.hms.hmspatient.models.ModelDisease;

import com.hms.hmspatient.R;
import com.hms.hmspatient.activity.CameraActivity;

import java.util.ArrayList;

public class Adapter_Select_Disease extends RecyclerView.Adapter<Adapter_Select_Disease.MyViewHolder> {

    public Activity mActivity;
    public ClickListener clickListener;
    ArrayList<ModelDisease> listDisease;
    /**
     * Request code passed to requestPermissions; the activity's permission result callback
     * receives it back.
     */
    int REQUEST_CAMERA = 1;

    /**
     * Position of the last tapped image, read through getClickedIndex; it is 0 before any tap.
     */
    int clickedIndex = 0;


    public interface ClickListener {
        void onItemClick(int position, View v);
    }


    public Adapter_Select_Disease(Activity mActivity, ArrayList<ModelDisease> list) {
        this.mActivity = mActivity;
        listDisease = list;
        notifyDataSetChanged();
    }

    public int getClickedIndex() {
        return clickedIndex;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from
                (parent.getContext()).inflate(R.layout.item_rv_select_disease, parent, false);
        return new MyViewHolder(itemView);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }


    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        ModelDisease modelDisease = listDisease.get(position);

        holder.tvQueTitle.setText(modelDisease.getDiseaseName());
        holder.ivDisease.setImageResource(modelDisease.getImageResource());
        // A recycled holder keeps the last row's expanded state, so the image, its height and the
        // chevron are set from this row's model.
        holder.ivDisease.setVisibility(modelDisease.getExpand() ? View.GONE : View.VISIBLE);
        // The height is reset on every bind because a collapse animation leaves the last frame's
        // height on the view.
        holder.ivDisease.getLayoutParams().height = dpToPx(200);
        holder.ivExpandCollapse.setImageDrawable(ContextCompat.getDrawable(mActivity, modelDisease.getExpand() ? R.drawable.ic_sharp_down : R.drawable.ic_sharp_up));

        holder.rlExpandCollapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read from the model at tap time, not at bind time, so repeated taps
                // alternate between expanding and collapsing.
                collapseOrExpand(modelDisease.getExpand(), holder.ivDisease, holder.ivExpandCollapse, holder.tvQueTitle, position);
            }
        });
        holder.ivDisease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCameraPermission() && hasStoragePermission()) {
                    clickedIndex = position;
                    Intent capture = new Intent(mActivity, CameraActivity.class);
                    // CameraActivity receives the row position under the "diseaseIndex" extra.
                    capture.putExtra("diseaseIndex", position);
                    mActivity.startActivity(capture);
                } else {
                    // The index is stored before asking, because the permission request carries
                    // only the request code and the index would otherwise be lost by the time the
                    // result arrives.
                    clickedIndex = position;
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
                }

            }
        });
    }


    @Override
    public int getItemCount() {
        return listDisease.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvQueTitle;
        ImageView ivExpandCollapse, ivDisease;
        RelativeLayout rlExpandCollapse;


        public MyViewHolder(View itemView) {
            super(itemView);
            rlExpandCollapse = itemView.findViewById(R.id.rlExpandCollapse);
            tvQueTitle = itemView.findViewById(R.id.tvQueTitle);
            ivExpandCollapse = itemView.findViewById(R.id.ivExpandCollapse);
            ivDisease = itemView.findViewById(R.id.ivDisease);

            // The font is loaded once per holder, not on every bind.
            Typeface robotoLightItalic = ResourcesCompat.getFont(mActivity, R.font.roboto_light_italic);
            tvQueTitle.setTypeface(robotoLightItalic);

        }
    }


    /**
     * A true flag means the row is collapsed, so it gets expanded; false means it is expanded, so
     * it gets collapsed.
     */
    void collapseOrExpand(boolean isExpand, ImageView ivDisease, ImageView ivExpandCollapse, TextView tvQueTitle, int position) {

        if (isExpand)
            expand(ivDisease, ivExpandCollapse, tvQueTitle, position);
        else
            collapse(ivDisease, ivExpandCollapse, tvQueTitle, position);
    }

    void expand(ImageView ivDisease, ImageView chevron, TextView tvQueTitle, int position) {
        // The flag is cleared before the animation starts, so a rebind during the animation shows
        // the image.
        listDisease.get(position).setExpand(false);
        final int initialHeight = ivDisease.getMeasuredHeight();
        // Starting at height 1 with the view VISIBLE lets the animation grow the image from almost
        // nothing.
        ivDisease.getLayoutParams().height = 1;
        ivDisease.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (interpolatedTime == 1) {
                    ivDisease.getLayoutParams().height = dpToPx(200);
                } else {
                    // Intermediate frames scale the height measured before the animation; for
                    // example, 600px at time 0.5 gives 300px, and the last frame sets exactly
                    // 200dp.
                    ivDisease.getLayoutParams().height = (int) (initialHeight * interpolatedTime);
                }
                // requestLayout is needed on every frame for the changed layout height to take
                // effect.
                ivDisease.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expanding takes 100 ms, while collapsing takes 300 ms.
        a.setDuration(100);
        ivDisease.startAnimation(a);
        chevron.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_sharp_up));

        // After a toggle, focus moves to the title, in touch mode as well.
        tvQueTitle.setFocusable(true);
        tvQueTitle.setFocusableInTouchMode(true);
        tvQueTitle.requestFocus();
        tvQueTitle.requestFocusFromTouch();
    }

    void collapse(ImageView ivDisease, ImageView ivExpandCollapse, TextView tvQueTitle, int position) {
        listDisease.get(position).setExpand(true);
        final int initialHeight = ivDisease.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                if (interpolatedTime == 1) {
                    ivDisease.setVisibility(View.GONE);
                } else {
                    // For example, 600px at time 0.25 gives 600 - 150 = 450px; the final frame
                    // hides the view instead of setting its height to 0.
                    ivDisease.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    ivDisease.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };


        a.setDuration(300);
        ivDisease.startAnimation(a);
        ivExpandCollapse.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_sharp_down));

        tvQueTitle.setFocusable(true);
        tvQueTitle.setFocusableInTouchMode(true);
        tvQueTitle.requestFocus();
        tvQueTitle.requestFocusFromTouch();
    }


    private int dpToPx(float dp) {
        // Converts using the display density and truncates the result; at density 2.0, 200dp gives
        // 400px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, mActivity.getResources().getDisplayMetrics());
    }


    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Both this check and the camera check must pass before the camera screen opens; otherwise
     * both permissions are requested together.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
