package com.hms.hmspatient.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Spot saturation
 */

public class GPUImageSpotSaturationFilter extends GPUImageFilter {
    private float mSaturation;
    private int mSaturationLocation;

    private float mRadius;
    private int mRadiusLocation;

    private PointF mCenter;
    private int mCenterLocation;

    /**
     * The same spot as GPUImageSpotContrastFilter: inside 60% of the radius the full saturation
     * applies, from there to the radius it ramps linearly back to 1.0, and beyond the radius the
     * pixel is unchanged. Saturation mixes between the pixel's luminance grey (0.0) and its own
     * colour (1.0). Alpha is kept.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            " uniform sampler2D inputImageTexture;\n" +
            "\n" +
            " uniform highp vec2 center;\n" +
            " uniform highp float radius;\n" +
            " uniform lowp float saturation;\n" +
            "\n" +
            " const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     highp float dist = distance(center, textureCoordinate);\n" +
            "     lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     lowp float saturationToUse = 1.0;\n" +
            "     lowp float innerRadius = radius * 0.6;\n" +
            "     lowp float outerRadius = radius - innerRadius;\n" +
            "\n" +
            "     if (dist < innerRadius)\n" +
            "     {\n" +
            "         saturationToUse = saturation;\n" +
            "     }\n" +
            "\n" +
            "     else if(dist < radius)\n" +
            "     {\n" +
            "         saturationToUse = (1.0 - ((radius - dist) / outerRadius)) * (saturationToUse - saturation) + saturation;\n" +
            "     }\n" +
            "\n" +
            "     lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
            "     gl_FragColor = vec4(mix(vec3(luminance), textureColor.rgb, saturationToUse), textureColor.w);\n" +
            " }\n";

    /**
     * The caller's PointF is kept as the centre, not copied, so moving it moves the spot at the
     * next initialisation.
     */
    public GPUImageSpotSaturationFilter(PointF centerPoint) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mSaturation = 0.8f;
        mCenter = centerPoint;
        mRadius = 0.5f;
    }

    @Override
    public void onInit() {
        super.onInit();

        mSaturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
        mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "center");
    }

    @Override
    public void onInitialized() {
        // The values were stored before the locations were looked up, so they are sent here.
        super.onInitialized();
        setSaturation(mSaturation);
        setRadius(mRadius);
        setCenter(mCenter);
    }

    private void setSaturation(float newSaturation) {
        mSaturation = newSaturation;
        setFloat(mSaturationLocation, mSaturation);
    }

    /**
     * The radius of the spot in normalized coordinates; outside it the saturation remains
     * unchanged.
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
