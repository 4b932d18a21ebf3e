package com.hms.hmspatient.filters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Gaussian blur everywhere except a sharp circle around the middle of the image.
 */

public class GPUImageGaussianSelectiveBlurFilter extends GPUImageFilter {
    private float mBlurSize;
    private int mTexelStepLocation;

    private float mExcludeCircleRadius;
    private int mExcludeCircleRadiusLocation;

    private float mExcludeBlurSize;
    private int mExcludeBlurSizeLocation;

    private float mAspectRatio;
    private int mAspectRatioLocation;

    /**
     * False keeps the ratio at 1.0, so the sharp area is an ellipse with the image's proportions;
     * setAspectRatio() sets it and the ratio then follows the output size, making the area round.
     */
    private boolean mUseOutputAspectRatio;

    /**
     * Blurs the pixel with a 5 × 5 Gaussian (sigma 3 steps) over steps of two texelStep, texelStep
     * being blurSize texels, so it spans four steps each way like GPUImageGaussianBlurFilter, and
     * mixes it into sharpImageColor by amount; the spot blur uses it too.
     */
    static final String GAUSSIAN_MIX =
            "         mediump float total = 0.0;\n" +
            "         sum = vec3(0.0);\n" +
            "         for (int i = -4; i <= 4; i += 2)\n" +
            "         {\n" +
            "             for (int j = -4; j <= 4; j += 2)\n" +
            "             {\n" +
            "                 highp vec2 offset = vec2(float(i), float(j));\n" +
            "                 mediump float weight = exp(-dot(offset, offset) / 18.0);\n" +
            "                 sum += texture2D(inputImageTexture, textureCoordinate + offset * texelStep).rgb * weight;\n" +
            "                 total += weight;\n" +
            "             }\n" +
            "         }\n" +
            "         sum = mix(sharpImageColor.rgb, sum / total, amount);\n";

    /**
     * The distance from (0.5, 0.5) is measured with y multiplied by aspectRatio. Inside
     * excludeCircleRadius - excludeBlurSize the pixel stays sharp, from there to
     * excludeCircleRadius it fades smoothly into the blur (GAUSSIAN_MIX), and beyond it is fully
     * blurred. Alpha is kept.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            "\n" +
            " uniform highp vec2 texelStep;\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform highp float excludeCircleRadius;\n" +
            " uniform highp float excludeBlurSize;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     highp vec2 ratio = vec2(1.0, aspectRatio);\n" +
            "     highp float dist = distance(vec2(0.5) * ratio, textureCoordinate * ratio);\n" +
            "     highp float edge = max(excludeBlurSize, 0.0001);\n" +
            "     lowp float amount = smoothstep(excludeCircleRadius - edge, excludeCircleRadius, dist);\n" +
            "     mediump vec3 sum = sharpImageColor.rgb;\n" +
            "\n" +
            "     if (amount > 0.0)\n" +
            "     {\n" +
            GAUSSIAN_MIX +
            "     }\n" +
            "\n" +
            "     gl_FragColor = vec4(sum, sharpImageColor.w);\n" +
            " }\n";

    public GPUImageGaussianSelectiveBlurFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mBlurSize = 1.0f;
        mExcludeCircleRadius = 0.2f;
        mExcludeBlurSize = 0.1f;
        mAspectRatio = 1.0f;
        mUseOutputAspectRatio = false;
    }

    @Override
    public void onInit() {
        super.onInit();

        mTexelStepLocation = GLES20.glGetUniformLocation(getProgram(), "texelStep");
        mExcludeCircleRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCircleRadius");
        mExcludeBlurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "excludeBlurSize");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        // Setters called before onInit wrote to locations not yet looked up, so the stored values
        // are sent again here.
        super.onInitialized();
        setBlurSize(mBlurSize);
        setExcludeCircleRadius(mExcludeCircleRadius);
        setExcludeBlurSize(mExcludeBlurSize);
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        // Must follow super so the texel size and ratio are taken from the new size.
        setBlurSize(mBlurSize);
        if (mUseOutputAspectRatio) {
            setAspectRatio();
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
     * The radius of the sharp circle in normalized coordinates.
     */
    public void setExcludeCircleRadius(float excludeCircleRadius) {
        mExcludeCircleRadius = excludeCircleRadius;
        setFloat(mExcludeCircleRadiusLocation, mExcludeCircleRadius);
    }

    /**
     * The width of the band inside the circle's edge over which sharp turns into blurred.
     */
    public void setExcludeBlurSize(float excludeBlurSize) {
        mExcludeBlurSize = excludeBlurSize;
        setFloat(mExcludeBlurSizeLocation, mExcludeBlurSize);
    }

    /**
     * Makes the sharp area a circle on screen: the ratio follows the output's height / width from
     * now on. Example: 1080 wide and 1920 high gives about 1.78.
     */
    public void setAspectRatio() {
        mUseOutputAspectRatio = true;
        if (getOutputWidth() > 0 && getOutputHeight() > 0) {
            mAspectRatio = (float) getOutputHeight() / getOutputWidth();
            setFloat(mAspectRatioLocation, mAspectRatio);
        }
    }
}
