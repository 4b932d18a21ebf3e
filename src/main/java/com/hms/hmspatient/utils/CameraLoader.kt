package com.hms.hmspatient.utils

import android.view.Surface

/**
 * Opens the device camera and hands each preview frame, as NV21 bytes with its width and height,
 * to the listener. The screen calls onResume once its view has a size and onPause when it leaves
 * the foreground. With no camera on the device nothing is opened and no frame arrives.
 */
abstract class CameraLoader {

    protected var onPreviewFrame: ((data: ByteArray, width: Int, height: Int) -> Unit)? = null

    abstract fun onResume(width: Int, height: Int)

    abstract fun onPause()

    /**
     * Toggles between the back and the front camera.
     */
    abstract fun switchCamera()

    /**
     * Degrees the frames must be turned clockwise to stand upright on the screen as it is now
     * rotated; 0 without a camera.
     */
    abstract fun getCameraOrientation(): Int

    abstract fun hasMultipleCamera(): Boolean

    fun setOnPreviewFrameListener(onPreviewFrame: (data: ByteArray, width: Int, height: Int) -> Unit) {
        this.onPreviewFrame = onPreviewFrame
    }

    /**
     * The display's rotation (a Surface.ROTATION_ constant) in degrees.
     */
    protected fun getDisplayDegrees(rotation: Int): Int {
        return when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }
}
