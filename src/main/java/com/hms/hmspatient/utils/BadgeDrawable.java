/*
 * Draws a pill of one colour with centred white text and wraps itself in a one-character
 * SpannableString so it can sit inside text. Builder gathers the type, number and colour, and
 * build hands them to the private constructor. That constructor fixes the text, paints and
 * intrinsic size from the system display density. draw fills whatever bounds are set, and
 * toSpannable sets them to the intrinsic size.
 */
package com.hms.hmspatient.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * A number in white on a rounded badge of the given colour, for use inside text.
 */
public class BadgeDrawable extends Drawable {

    public static final int TYPE_NUMBER = 1;

    private final String text;
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF badgeRect = new RectF();
    private final int width;
    private final int height;

    private BadgeDrawable(Builder builder) {
        // System display density, not an activity's; at density 2 the badge is 40 px high with 24
        // px text.
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Any type other than TYPE_NUMBER gives empty text, so only a bare pill of minimum width
        // is drawn.
        text = builder.type == TYPE_NUMBER ? String.valueOf(builder.number) : "";

        badgePaint.setColor(builder.badgeColor);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(12 * density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);

        height = Math.round(20 * density);
        // The text width plus 6 dp on each side, never narrower than the height, so a single digit
        // gives a circle; at density 2 a 60 px text gives max(40, 84) = 84.
        width = Math.max(height, Math.round(textPaint.measureText(text) + 12 * density));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        badgeRect.set(bounds);
        // A corner radius of half the height makes both ends fully round.
        float radius = bounds.height() / 2f;
        canvas.drawRoundRect(badgeRect, radius, radius, badgePaint);
        // ascent is negative, so subtracting the mean of descent and ascent centres the glyphs
        // vertically; with ascent -22 and descent 6 the baseline sits 8 px below centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        badgePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Rounded corners leave transparent pixels, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * One character of text that shows as this badge.
     */
    public SpannableString toSpannable() {
        // ImageSpan measures the drawable by its bounds, so they must be set before the span is
        // used.
        setBounds(0, 0, width, height);
        SpannableString spannable = new SpannableString(" ");
        spannable.setSpan(new ImageSpan(this, ImageSpan.ALIGN_BASELINE), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static class Builder {
        private int type = TYPE_NUMBER;
        private int number;
        /**
         * With no setters called, build gives a red badge showing "0".
         */
        private int badgeColor = Color.RED;

        public Builder() {
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder number(int number) {
            this.number = number;
            return this;
        }

        public Builder badgeColor(int badgeColor) {
            this.badgeColor = badgeColor;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
