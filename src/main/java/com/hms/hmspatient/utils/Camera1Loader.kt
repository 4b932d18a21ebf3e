@file:Suppress("DEPRECATION")

package com.hms.hmspatient.utils

import android.app.Activity
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log

/**
 * CameraLoader on android.hardware.Camera, for devices before the Camera2 API.
 */
class Camera1Loader(private val activity: Activity) : CameraLoader() {

    private var cameraInstance: Camera? = null
    private var cameraFacing: Int = Camera.CameraInfo.CAMERA_FACING_BACK

    override fun onResume(width: Int, height: Int) {
        setUpCamera()
    }

    override fun onPause() {
        releaseCamera()
    }

    override fun switchCamera() {
        cameraFacing = if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            Camera.CameraInfo.CAMERA_FACING_FRONT
        } else {
            Camera.CameraInfo.CAMERA_FACING_BACK
        }
        releaseCamera()
        setUpCamera()
    }

    /**
     * Frames come unmirrored in the sensor's orientation: a back sensor mounted at 90 needs 90 with
     * the display upright and 0 with it turned to 90; a front sensor turns the other way.
     */
    override fun getCameraOrientation(): Int {
        val id = getCurrentCameraId() ?: return 0
        val cameraInfo = Camera.CameraInfo()
        Camera.getCameraInfo(id, cameraInfo)
        val degrees = getDisplayDegrees(activity.windowManager.defaultDisplay.rotation)
        return if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            (cameraInfo.orientation + degrees) % 360
        } else {
            (cameraInfo.orientation - degrees + 360) % 360
        }
    }

    override fun hasMultipleCamera(): Boolean {
        return Camera.getNumberOfCameras() > 1
    }

    private fun setUpCamera() {
        val id = getCurrentCameraId() ?: return
        val camera = try {
            Camera.open(id)
        } catch (e: RuntimeException) {
            Log.e(TAG, "Camera $id could not be opened", e)
            return
        }
        cameraInstance = camera
        val parameters = camera.parameters
        if (parameters.supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        }
        parameters.previewFormat = ImageFormat.NV21
        camera.parameters = parameters
        val size = camera.parameters.previewSize

        camera.setPreviewCallback { data, _ ->
            if (data != null) {
                onPreviewFrame?.invoke(data, size.width, size.height)
            }
        }
        // The preview only starts with a surface to draw on. Frames are taken from the callback,
        // so an unshown texture serves.
        camera.setPreviewTexture(SurfaceTexture(PREVIEW_TEXTURE))
        camera.startPreview()
    }

    /**
     * The first camera facing the chosen way, else the first camera; null when there is none.
     */
    private fun getCurrentCameraId(): Int? {
        val count = Camera.getNumberOfCameras()
        if (count == 0) {
            return null
        }
        val cameraInfo = Camera.CameraInfo()
        for (id in 0 until count) {
            Camera.getCameraInfo(id, cameraInfo)
            if (cameraInfo.facing == cameraFacing) {
                return id
            }
        }
        return 0
    }

    private fun releaseCamera() {
        cameraInstance?.setPreviewCallback(null)
        cameraInstance?.stopPreview()
        cameraInstance?.release()
        cameraInstance = null
    }

    companion object {
        private const val TAG = "Camera1Loader"
        private const val PREVIEW_TEXTURE = 10
    }
}
