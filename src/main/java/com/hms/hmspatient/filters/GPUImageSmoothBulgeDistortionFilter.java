package com.hms.hmspatient.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Bulge whose strength fades smoothly to nothing at its edge, so the distorted area has no visible
 * rim.
 */

public class GPUImageSmoothBulgeDistortionFilter extends GPUImageFilter {
    private float mScale;
    private int mScaleLocation;

    private float mRadius;
    private int mRadiusLocation;

    private PointF mCenter;
    private int mCenterLocation;

    private float mAspectRatio;
    private int mAspectRatioLocation;

    /**
     * Distances are measured with y multiplied by aspectRatio (height / width) for both the pixel
     * and the center, so the bulge is round on screen. Inside the radius a pixel samples from
     * closer to the center by percent², where percent = 1 - strength × scale and strength is a
     * smoothstep from 0 at the edge to 1 at the center. A positive scale magnifies, a negative one
     * pinches, and radius 0 leaves the image unchanged.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            "\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform highp vec2 center;\n" +
            " uniform highp float radius;\n" +
            " uniform highp float scale;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     highp vec2 ratio = vec2(1.0, aspectRatio);\n" +
            "     highp float dist = distance(center * ratio, textureCoordinate * ratio);\n" +
            "     highp vec2 textureCoordinateToUse = textureCoordinate;\n" +
            "\n" +
            "     if (dist < radius)\n" +
            "     {\n" +
            "         highp float strength = smoothstep(0.0, 1.0, (radius - dist) / radius);\n" +
            "         highp float percent = 1.0 - strength * scale;\n" +
            "         textureCoordinateToUse = center + (textureCoordinate - center) * percent * percent;\n" +
            "     }\n" +
            "\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n" +
            " }\n";

    public GPUImageSmoothBulgeDistortionFilter(float radius, float scale, PointF center) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mRadius = radius;
        mScale = scale;
        mCenter = center;
        mAspectRatio = 1.0f;
    }

    @Override
    public void onInit() {
        super.onInit();

        mScaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        // Setters called before onInit wrote to locations not yet looked up, so the stored values
        // are sent again here.
        super.onInitialized();
        setScale(mScale);
        setRadius(mRadius);
        setPoint(mCenterLocation, mCenter);
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Zero sizes are skipped to avoid dividing by zero.
        if (width > 0 && height > 0) {
            mAspectRatio = (float) height / width;
            setFloat(mAspectRatioLocation, mAspectRatio);
        }
        super.onOutputSizeChanged(width, height);
    }

    /**
     * The strength of the bulge at its center; 0 leaves the image unchanged.
     */
    public void setScale(float scale) {
        mScale = scale;
        setFloat(mScaleLocation, mScale);
    }

    /**
     * The radius of the bulge in image widths.
     */
    public void setRadius(float radius) {
        mRadius = radius;
        setFloat(mRadiusLocation, mRadius);
    }
}
