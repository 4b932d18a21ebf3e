package com.hms.hmspatient.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Vignette whose edge is a circle on screen rather than an ellipse stretched to the image.
 */

public class GPUImageCircleVignetteFilter extends GPUImageFilter {
    private PointF mVignetteCenter;
    private int mVignetteCenterLocation;

    private float[] mVignetteColor;
    private int mVignetteColorLocation;

    private float mVignetteStart;
    private int mVignetteStartLocation;

    private float mVignetteEnd;
    private int mVignetteEndLocation;

    private float mAspectRatio;
    private int mAspectRatioLocation;

    /**
     * y is multiplied by aspectRatio (height / width) for both the pixel and the center, so
     * distances are measured in image widths in either direction. Up to vignetteStart the pixel is
     * unchanged, from there to vignetteEnd it fades smoothly into vignetteColor, and beyond it is
     * the colour. The end is kept just above the start so equal values give a hard edge. Alpha is
     * kept.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            "\n" +
            " uniform highp float aspectRatio;\n" +
            " uniform highp vec2 vignetteCenter;\n" +
            " uniform lowp vec3 vignetteColor;\n" +
            " uniform highp float vignetteStart;\n" +
            " uniform highp float vignetteEnd;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     highp vec2 scale = vec2(1.0, aspectRatio);\n" +
            "     highp float dist = distance(vignetteCenter * scale, textureCoordinate * scale);\n" +
            "     lowp float percent = smoothstep(vignetteStart, max(vignetteEnd, vignetteStart + 0.0001), dist);\n" +
            "\n" +
            "     gl_FragColor = vec4(mix(textureColor.rgb, vignetteColor, percent), textureColor.w);\n" +
            " }\n";

    public GPUImageCircleVignetteFilter(PointF vignetteCenter, float[] vignetteColor, float vignetteStart, float vignetteEnd) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mVignetteCenter = vignetteCenter;
        mVignetteColor = vignetteColor;
        mVignetteStart = vignetteStart;
        mVignetteEnd = vignetteEnd;
        mAspectRatio = 1.0f;
    }

    @Override
    public void onInit() {
        super.onInit();

        mVignetteCenterLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteCenter");
        mVignetteColorLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteColor");
        mVignetteStartLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteStart");
        mVignetteEndLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteEnd");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        // Setters called before onInit wrote to locations not yet looked up, so the stored values
        // are sent again here.
        super.onInitialized();
        setVignetteCenter(mVignetteCenter);
        setFloatVec3(mVignetteColorLocation, mVignetteColor);
        setVignetteStart(mVignetteStart);
        setVignetteEnd(mVignetteEnd);
        setFloat(mAspectRatioLocation, mAspectRatio);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // Zero sizes are skipped to avoid dividing by zero. Example: 1080 wide and 1920 high gives
        // about 1.78.
        if (width > 0 && height > 0) {
            mAspectRatio = (float) height / width;
            setFloat(mAspectRatioLocation, mAspectRatio);
        }
        super.onOutputSizeChanged(width, height);
    }

    /**
     * The center of the circle in normalized coordinates; 0.5, 0.5 is the middle.
     */
    public void setVignetteCenter(PointF vignetteCenter) {
        mVignetteCenter = vignetteCenter;
        setPoint(mVignetteCenterLocation, mVignetteCenter);
    }

    /**
     * Distance from the center, in image widths, where the fade begins.
     */
    public void setVignetteStart(float vignetteStart) {
        mVignetteStart = vignetteStart;
        setFloat(mVignetteStartLocation, mVignetteStart);
    }

    /**
     * Distance from the center, in image widths, where the fade reaches the full colour.
     */
    public void setVignetteEnd(float vignetteEnd) {
        mVignetteEnd = vignetteEnd;
        setFloat(mVignetteEndLocation, mVignetteEnd);
    }
}
