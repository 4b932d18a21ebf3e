package com.hms.hmspatient.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Gaussian blur inside a round spot only; the rest of the image stays sharp.
 */

public class GPUImageGaussianSpotBlurFilter extends GPUImageFilter {
    private float mBlurSize;
    private int mTexelStepLocation;

    private PointF mBlurCenter;
    private int mBlurCenterLocation;

    private float mBlurRadius;
    private int mBlurRadiusLocation;

    private float mAspectRatio;
    private int mAspectRatioLocation;

    private boolean mHasOverriddenAspectRatio;

    /**
     * The distance from blurCenter is measured with y multiplied by aspectRatio for both points.
     * Inside half the radius the pixel is fully blurred, from there to the radius the blur fades
     * smoothly out, and beyond the radius the pixel is unchanged; radius 0 blurs nothing. The blur
     * is GPUImageGaussianSelectiveBlurFilter's GAUSSIAN_MIX. Alpha is kept.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            "\n" +
            " uniform highp vec2 texelStep;\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform highp vec2 blurCenter;\n" +
            " uniform highp float blurRadius;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     highp vec2 ratio = vec2(1.0, aspectRatio);\n" +
            "     highp float dist = distance(blurCenter * ratio, textureCoordinate * ratio);\n" +
            "     mediump vec3 sum = sharpImageColor.rgb;\n" +
            "\n" +
            "     if (dist < blurRadius)\n" +
            "     {\n" +
            "         lowp float amount = 1.0 - smoothstep(blurRadius * 0.5, blurRadius, dist);\n" +
            GPUImageGaussianSelectiveBlurFilter.GAUSSIAN_MIX +
            "     }\n" +
            "\n" +
            "     gl_FragColor = vec4(sum, sharpImageColor.w);\n" +
            " }\n";

    public GPUImageGaussianSpotBlurFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mBlurSize = 1.0f;
        mBlurCenter = new PointF(0.5f, 0.5f);
        mBlurRadius = 0.25f;
        mAspectRatio = 1.0f;
        mHasOverriddenAspectRatio = false;
    }

    @Override
    public void onInit() {
        super.onInit();

        mTexelStepLocation = GLES20.glGetUniformLocation(getProgram(), "texelStep");
        mBlurCenterLocation = GLES20.glGetUniformLocation(getProgram(), "blurCenter");
        mBlurRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "blurRadius");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        // Setters called before onInit wrote to locations not yet looked up, so the stored values
        // are sent again here.
        super.onInitialized();
        setBlurSize(mBlurSize);
        setBlurCenter(mBlurCenter);
        setBlurRadius(mBlurRadius);
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Must follow super so the texel size is taken from the new size. A forced ratio is kept.
        setBlurSize(mBlurSize);
        if (!mHasOverriddenAspectRatio && width > 0 && height > 0) {
            mAspectRatio = (float) height / width;
            setFloat(mAspectRatioLocation, mAspectRatio);
        }
    }

    /**
     * How far apart the blur samples are, in texels; 1.0 matches GPUImageGaussianBlurFilter's
     * default and larger values blur more.
     */
    public void setBlurSize(float blurSize) {
        mBlurSize = blurSize;
        if (getOutputWidth() > 0 && getOutputHeight() > 0) {
            setFloatVec2(mTexelStepLocation, new float[]{mBlurSize / getOutputWidth(), mBlurSize / getOutputHeight()});
        }
    }

    /**
     * The center of the spot in normalized coordinates; 0.5, 0.5 is the middle.
     */
    public void setBlurCenter(PointF blurCenter) {
        mBlurCenter = blurCenter;
        setPoint(mBlurCenterLocation, mBlurCenter);
    }

    /**
     * The radius of the spot in image widths.
     */
    public void setBlurRadius(float blurRadius) {
        mBlurRadius = blurRadius;
        setFloat(mBlurRadiusLocation, mBlurRadius);
    }

    /**
     * Forces the ratio (height / width) used to keep the spot round; output size changes no
     * longer replace it.
     */
    public void setAspectRatio(float aspectRatio) {
        mHasOverriddenAspectRatio = true;
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }
}
