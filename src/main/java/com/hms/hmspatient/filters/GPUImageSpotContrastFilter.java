package com.hms.hmspatient.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 局部对比度
 */

public class GPUImageSpotContrastFilter extends GPUImageFilter {
    private float mContrast;
    private int mContrastLocation;

    private float mAspectRatio;
    private int mAspectRatioLocation;

    private float mRadius;
    private int mRadiusLocation;

    private PointF mCenter;
    private int mCenterLocation;

    private boolean mHasOverriddenAspectRatio;

    /**
     * Inside 60% of the radius the full contrast applies, from there to the radius it ramps
     * linearly back to 1.0, and beyond the radius the pixel is unchanged. outerRadius is the width
     * of that ramp band, not a radius. With radius 0.5 and contrast 0.7, dist up to 0.3 gets 0.7
     * and dist 0.4 gets 0.85. dist scales y by aspectRatio (output height over width), so the spot
     * is round on the output. Alpha is kept.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            "\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform highp vec2 center;\n" +
            " uniform highp float radius;\n" +
            " uniform lowp float contrast;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     highp vec2 ratio = vec2(1.0, aspectRatio);\n" +
            "     highp float dist = distance(center * ratio, textureCoordinate * ratio);\n" +
            "     highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp float contrastToUse = 1.0;\n" +
            "     lowp float innerRadius = radius * 0.6;\n" +
            "     lowp float outerRadius = radius - innerRadius;\n" +
            "\n" +
            "     if (dist < innerRadius)\n" +
            "     {\n" +
            "         contrastToUse = contrast;\n" +
            "     }\n" +
            "\n" +
            "     else if(dist < radius)\n" +
            "     {\n" +
            "         contrastToUse = (1.0 - ((radius - dist) / outerRadius)) * (contrastToUse - contrast) + contrast;\n" +
            "     }\n" +
            "\n" +
            "     gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrastToUse + vec3(0.5)), textureColor.w);\n" +
            " }\n";

    /**
     * The caller's PointF is kept as the centre, not copied. The fixed ratio 1.8 sets the override
     * flag, so output size changes never replace it.
     */
    public GPUImageSpotContrastFilter(PointF centerPoint) {
        this();
        mContrast = 0.7f;
        mCenter = centerPoint;
        mRadius = 0.5f;
        mHasOverriddenAspectRatio = true;
        mAspectRatio = 1.8f;
    }

    /**
     * Only reached through the public constructor, which overwrites these defaults.
     */
    private GPUImageSpotContrastFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContrast = 1.0f;
        mAspectRatio = 1.0f;
        mRadius = 0.25f;
        mCenter = new PointF(0.5f, 0.5f);
        mHasOverriddenAspectRatio = false;
    }

    @Override
    public void onInit() {
        super.onInit();

        mContrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "center");
    }

    @Override
    public void onInitialized() {
        // Setters called before onInit wrote to locations not yet looked up, so the stored values
        // are sent again here.
        super.onInitialized();
        setContrast(mContrast);
        setAspectRatio(mAspectRatio, mHasOverriddenAspectRatio);
        setRadius(mRadius);
        setCenter(mCenter);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Skipped once a ratio was forced, and for zero sizes to avoid dividing by zero. Example:
        // 1080 wide and 1920 high gives about 1.78.
        if (!mHasOverriddenAspectRatio && width > 0 && height > 0) {
            mAspectRatio = (float) height / width;
            // false keeps the flag clear, so later size changes keep updating the ratio.
            setAspectRatio(mAspectRatio, false);
        }
        super.onOutputSizeChanged(width, height);
    }

    /**
     * 设置对比度.
     *
     * @param newContrast 对比度
     */
    public void setContrast(float newContrast) {
        mContrast = newContrast;
        setFloat(mContrastLocation, mContrast);
    }

    /**
     * Set the aspect ratio for the filter to use when calculating
     * the spot. Using this method forces a specific ratio instead of
     * the one derived from the output size.
     *
     * @param newRatio The new aspect ratio to use.
     */
    public void setAspectRatio(float newRatio) {
        // Once called, output size changes no longer alter the ratio.
        setAspectRatio(newRatio, true);
    }

    /**
     * Set the aspect ratio for the filter to use when calculating
     * the spot.
     *
     * @param newRatio      The new aspect ratio to use.
     * @param overrideRatio If true, overrides value set by image resize.
     */
    private void setAspectRatio(float newRatio, boolean overrideRatio) {
        mHasOverriddenAspectRatio = overrideRatio;
        mAspectRatio = newRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    /**
     * The radius of the spot in normalized coordinates; outside it the contrast remains unchanged.
     */
    private void setRadius(float newRadius) {
        mRadius = newRadius;
        setFloat(mRadiusLocation, mRadius);
    }

    /**
     * The center point of the spot in normalized coordinates; 0.5, 0.5 is the middle.
     */
    private void setCenter(PointF newCenter) {
        mCenter = newCenter;
        setPoint(mCenterLocation, mCenter);
    }
}
