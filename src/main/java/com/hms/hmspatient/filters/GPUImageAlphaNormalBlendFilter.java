package com.hms.hmspatient.filters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.SystemClock;

import androidx.annotation.DrawableRes;

import java.nio.FloatBuffer;

/**
 * Lays a drawable over the image with an adjustable opacity, size and position.
 */

public class GPUImageAlphaNormalBlendFilter extends GPUImageTwoInputOldFilter {
    private float mAlpha = 1.0f;
    private int mOpacityLocation;

    /**
     * Overlay width as a fraction of the output width; the height follows the drawable's own
     * proportions. 0 hides the overlay.
     */
    private float mScaleForScreen = 1.0f;
    private boolean mCenterCrop = false;

    /**
     * Where the overlay centre sits, in normalised output coordinates; null until
     * setOffsetPosition is called, so the centre set through setCenterPosition is left alone.
     */
    private PointF mOffset;
    private float mOffsetXPx;
    private float mOffsetYPx;
    private float mFromXPx;
    private float mFromYPx;
    private float mToXPx;
    private float mToYPx;
    private long mMoveStart;
    private int mMoveDuration;
    private boolean mMoving;

    public GPUImageAlphaNormalBlendFilter(Context context, @DrawableRes int drawable) {
        setBitmap(BitmapFactory.decodeResource(context.getResources(), drawable));
        // Sizes are taken from the bitmap, so the overlay keeps its proportions on any screen.
        useImageSize();
    }

    @Override
    public void onInit() {
        super.onInit();
        mOpacityLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
    }

    @Override
    public void onInitialized() {
        // Values set before the program existed are sent again.
        super.onInitialized();
        refreshOpacity();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The scale and the pixel offset are relative to the output, so both follow its size.
        refreshScale();
        if (mOffset != null) {
            refreshOffset();
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // An offset move started by setOffsetPosition(x, y, duration) advances with each frame.
        // The position is queued before super runs the queued tasks, so it applies to this frame.
        if (mMoving) {
            float t = mMoveDuration > 0 ? Math.min(1f, (float) (SystemClock.uptimeMillis() - mMoveStart) / mMoveDuration) : 1f;
            mOffsetXPx = mFromXPx + (mToXPx - mFromXPx) * t;
            mOffsetYPx = mFromYPx + (mToYPx - mFromYPx) * t;
            mMoving = t < 1f;
            refreshOffset();
        }
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * Opacity of the overlay, 0 for none and 1 for the drawable as it is.
     */
    public void setAlpha(float alpha) {
        mAlpha = alpha;
        refreshOpacity();
    }

    /**
     * Sizes the overlay relative to the screen: 1 makes it as wide as the output, 0.5 half as
     * wide, and 0 or less hides it.
     */
    public void setScaleForScreen(float scale) {
        mCenterCrop = false;
        mScaleForScreen = scale;
        refreshScale();
        refreshOpacity();
    }

    /**
     * Places the overlay centre at offset, in normalised output coordinates; (0.5, 0.5) is the
     * middle of the screen.
     */
    public void setOffsetPosition(PointF offset) {
        mOffset = new PointF(offset.x, offset.y);
        refreshOffset();
    }

    /**
     * Moves the overlay by x and y pixels from the position given to setOffsetPosition(PointF),
     * sliding there from where it is now over durationMs milliseconds.
     */
    public void setOffsetPosition(float x, float y, int durationMs) {
        if (mOffset == null) {
            mOffset = new PointF(0, 0);
        }
        mFromXPx = mOffsetXPx;
        mFromYPx = mOffsetYPx;
        mToXPx = x;
        mToYPx = y;
        mMoveDuration = durationMs;
        mMoveStart = SystemClock.uptimeMillis();
        mMoving = true;
    }

    /**
     * Fills the whole output with the overlay, centred, keeping its proportions and cropping what
     * overflows.
     */
    public void useScaleCenterCrop() {
        mCenterCrop = true;
        mScaleForScreen = 1.0f;
        setCenterPosition(new PointF(0.5f, 0.5f));
        refreshScale();
        refreshOpacity();
    }

    /**
     * With image size in use, the base scale s shows the bitmap at s times its pixel size. Example:
     * a 200 px wide bitmap in a 1000 px output at scale for screen 0.5 gets s = 2.5, so it is
     * 500 px wide. Until the output size is known the base scale is the screen scale itself.
     */
    private void refreshScale() {
        Bitmap bitmap = getBitmap();
        float bitmapWidth = bitmap == null ? 0 : bitmap.getScaledWidth(Resources.getSystem().getDisplayMetrics());
        float bitmapHeight = bitmap == null ? 0 : bitmap.getScaledHeight(Resources.getSystem().getDisplayMetrics());
        boolean sized = bitmapWidth > 0 && bitmapHeight > 0 && getOutputWidth() > 0 && getOutputHeight() > 0;
        if (mCenterCrop) {
            // The larger factor makes the bitmap cover both sides of the output.
            setScale(sized ? Math.max(getOutputWidth() / bitmapWidth, getOutputHeight() / bitmapHeight) : 1.0f);
        } else if (mScaleForScreen > 0) {
            // Scale 0 would put the texture edges at infinity, so a hidden overlay keeps its last
            // scale and is hidden through the opacity instead.
            setScale(sized ? mScaleForScreen * getOutputWidth() / bitmapWidth : mScaleForScreen);
        }
    }

    private void refreshOpacity() {
        setFloat(mOpacityLocation, mScaleForScreen > 0 ? mAlpha : 0f);
    }

    /**
     * Pixels are turned into normalised coordinates by the output size; before that is known only
     * the offset point is used.
     */
    private void refreshOffset() {
        float x = mOffset.x;
        float y = mOffset.y;
        if (getOutputWidth() > 0 && getOutputHeight() > 0) {
            x += mOffsetXPx / getOutputWidth();
            y += mOffsetYPx / getOutputHeight();
        }
        setCenterPosition(new PointF(x, y));
    }
}
