/*
 * Draws a second bitmap texture over the input image, compositing it by its alpha times an opacity
 * uniform. The bitmap's texture coordinates come from four corner points: setScale and
 * refreshImageSize shrink or stretch the right and bottom corners, and setCenterPosition sends an
 * offset the vertex shader adds to every coordinate. setBitmap stores the bitmap and queues its
 * upload to texture unit 3 for the GL thread. onDrawArraysPre binds that texture and the corner
 * buffer before each draw. onInit must look up the uniform locations before setCenterPosition or
 * setBitmap send values to them.
 */
package com.hms.hmspatient.filters;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Blends a second bitmap texture over the input image.
 */

public class GPUImageTwoInputOldFilter extends GPUImageFilter {

    // shader
    private static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "uniform vec2 inputTexturePosition2;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "\t textureCoordinate2.x += inputTexturePosition2.x;\n" +
            "\t textureCoordinate2.y += inputTexturePosition2.y;\n" +
            "}";

    /**
     * Composites with c1 as the overlay and c2 as the input: with opacity 1, c1.a 0.5 and c2.a 1,
     * rgb is c1.rgb + 0.5 * c2.rgb and alpha is 0.5 + 0.5 = 1.
     */
    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform lowp float opacity;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
            "     lowp vec4 c2 = texture2D(inputImageTexture, textureCoordinate);\n" +
            "\t lowp vec4 c1 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "     \n" +
            "     lowp vec4 outputColor;\n" +
            "     \n" +
            "     outputColor.r = c1.r * opacity + c2.r * c2.a * (1.0 - c1.a * opacity);\n" +
            "\n" +
            "     outputColor.g = c1.g * opacity + c2.g * c2.a * (1.0 - c1.a * opacity);\n" +
            "     \n" +
            "     outputColor.b = c1.b * opacity + c2.b * c2.a * (1.0 - c1.a * opacity);\n" +
            "     \n" +
            "     outputColor.a = c1.a * opacity + c2.a * (1.0 - c1.a * opacity);\n" +
            "     \n" +
            "     gl_FragColor = outputColor;\n" +
            " }";

    // attribute
    private int mFilterSecondTextureCoordinateAttribute;
    // uniform
    private int mFilterSecondTexturePositionLocation;
    private int mFilterInputTextureUniform2;
    private int mFilterOpacityLocation;

    // texture
    private Bitmap mBitmap;

    /**
     * Default corners map the whole bitmap once across the output; setScale overwrites the right
     * and bottom values in place.
     */
    private PointF mBottomLeft = new PointF(0, 1);
    private PointF mBottomRight = new PointF(1, 1);
    /**
     * -1 means no texture is uploaded yet; the queued upload runs only while it is -1.
     */
    private int mFilterSourceTexture2 = -1;
    private PointF mPosition = new PointF(0, 0);
    private float mScale = 1.0f;
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private PointF mTopLeft = new PointF(0, 0);
    private PointF mTopRight = new PointF(1, 0);
    private ByteBuffer mTexture2CoordinatesBuffer;
    private boolean mUseImageSize = false;

    /**
     * Builds the corner buffer here so onDrawArraysPre never reads a null buffer.
     */
    GPUImageTwoInputOldFilter() {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        setRotation();
    }

    @Override
    public void onInit() {
        super.onInit();
        mFilterSecondTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate2");
        mFilterSecondTexturePositionLocation = GLES20.glGetUniformLocation(getProgram(), "inputTexturePosition2");
        mFilterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2"); // This does assume a name of "inputImageTexture2" for second input texture in the fragment shader
        mFilterOpacityLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        // The overlay is drawn fully opaque unless a subclass sets its own opacity afterwards.
        setFloat(mFilterOpacityLocation, 1.0f);
        // Needs the location looked up above; it also re-sends the offset after a re-init.
        setCenterPosition(mPosition);
        // After onDestroy resets the texture handle to -1, this queues a fresh upload of the
        // stored bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            setBitmap(mBitmap);
        }
    }

    void setBitmap(final Bitmap bitmap) {
        // A recycled bitmap is ignored; null clears the stored bitmap but leaves any uploaded
        // texture in place.
        if (bitmap == null || !bitmap.isRecycled()) {
            mBitmap = bitmap;
            if (mBitmap == null) {
                return;
            }
            runOnDraw(new Runnable() {
                public void run() {
                    if (mFilterSourceTexture2 == -1) {
                        // Checked again because the runnable runs later on the GL thread, and the
                        // bitmap may be recycled by then.
                        if (!bitmap.isRecycled()) {
                            refreshImageSize();
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                            // Unit 3 is made active first so the upload leaves units used by the
                            // input image alone.
                            mFilterSourceTexture2 = OpenGlUtils.loadTexture(bitmap, OpenGlUtils.NO_TEXTURE, false);
                        }
                    }
                }
            });
        }
    }

    void useImageSize() {
        mUseImageSize = true;
        refreshImageSize();
    }

    private void refreshImageSize() {
        if (!mUseImageSize) {
            mScaleX = 1;
            mScaleY = 1;
        } else if (mBitmap != null && getOutputWidth() > 0 && getOutputHeight() > 0) {
            // Bitmap size at the system display density over the output size: a 540-pixel-wide
            // bitmap on a 1080-wide output gives 0.5, so the right corner becomes 2 and the bitmap
            // spans half the output.
            mScaleX = (float) mBitmap.getScaledWidth(Resources.getSystem().getDisplayMetrics()) / getOutputWidth();
            mScaleY = (float) mBitmap.getScaledHeight(Resources.getSystem().getDisplayMetrics()) / getOutputHeight();
        }
        setScale(mScale);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        refreshImageSize();
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Frees only the Java bitmap; the GPU texture lives until onDestroy.
     */
    public void recycleBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mFilterSourceTexture2}, 0);
        mFilterSourceTexture2 = -1;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glEnableVertexAttribArray(mFilterSecondTextureCoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture2);
        // Unit number 3 must match the GL_TEXTURE3 binding above.
        GLES20.glUniform1i(mFilterInputTextureUniform2, 3);
        // Rewinds the buffer so GL reads the eight floats from the start.
        mTexture2CoordinatesBuffer.position(0);
        GLES20.glVertexAttribPointer(mFilterSecondTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0, mTexture2CoordinatesBuffer);
    }

    /**
     * Sets texture position
     *
     * @param topLeft     top left
     * @param topRight    top right
     * @param bottomLeft  bottom left
     * @param bottomRight bottom right
     */
    public void setPosition(PointF topLeft, PointF topRight, PointF bottomLeft, PointF bottomRight) {
        mTopLeft = topLeft;
        mTopRight = topRight;
        mBottomLeft = bottomLeft;
        mBottomRight = bottomRight;
        refreshTexture2CoordinatesBuffer();
    }

    void setScale(float scale) {
        mScale = scale;
        // With scale 2 and mScaleX 1, the right corners get x 0.5, so half the bitmap width fills
        // the output and it looks twice as large.
        mBottomRight.x = mTopRight.x = 1 / (mScaleX * scale);
        mBottomRight.y = mBottomLeft.y = 1 / (mScaleY * scale);
        // The offset depends on the new width and height, so it is recomputed after the corners
        // change.
        setCenterPosition(mPosition);
        refreshTexture2CoordinatesBuffer();
    }

    public void setCenterPosition(PointF position) {
        mPosition = position;
        // Uses only the top-left corner as the origin, which setScale leaves unchanged.
        float width = mBottomRight.x - mTopLeft.x;
        float height = mBottomRight.y - mTopLeft.y;
        // Width 0.5 and center 0.5 give an x offset of 0.25, so coordinates run from 0.25 to 0.75
        // and the middle of the bitmap sits at the middle of the output.
        setPoint(mFilterSecondTexturePositionLocation, new PointF(-width / 2 + 0.5f - (mPosition.x - 0.5f) * width, -height / 2 + 0.5f - (mPosition.y - 0.5f) * height));
    }

    private void setRotation() {
        refreshTexture2CoordinatesBuffer();
    }

    private void refreshTexture2CoordinatesBuffer() {
        // Order bottom-left, bottom-right, top-left, top-right gives one coordinate pair to each
        // of the four drawn vertices.
        float[] texture2Coordinates = new float[]{
                mBottomLeft.x, mBottomLeft.y,
                mBottomRight.x, mBottomRight.y,
                mTopLeft.x, mTopLeft.y,
                mTopRight.x, mTopRight.y
        };
        // Four bytes per float, 32 bytes in all; native byte order and a direct buffer are what GL
        // reads from Java.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(texture2Coordinates.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(texture2Coordinates);
        floatBuffer.flip();
        mTexture2CoordinatesBuffer = byteBuffer;
    }
}
