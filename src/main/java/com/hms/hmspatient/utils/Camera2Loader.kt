package com.hms.hmspatient.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.util.Log
import android.util.Size

/**
 * CameraLoader on the camera2 API. Frames arrive through an ImageReader in YUV_420_888 and are
 * repacked as NV21. Callbacks run on the main thread.
 */
class Camera2Loader(private val activity: Activity) : CameraLoader() {

    private var cameraInstance: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var cameraFacing: Int = CameraCharacteristics.LENS_FACING_BACK
    private var viewWidth: Int = 0
    private var viewHeight: Int = 0
    /**
     * False from onPause on, so a camera that finishes opening after the screen has left is closed
     * at once.
     */
    private var active = false

    private val cameraManager: CameraManager by lazy {
        activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    override fun onResume(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        setUpCamera()
    }

    override fun onPause() {
        releaseCamera()
    }

    override fun switchCamera() {
        cameraFacing = if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK) {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        releaseCamera()
        setUpCamera()
    }

    /**
     * Frames come unmirrored in the sensor's orientation: a back sensor mounted at 90 needs 90 with
     * the display upright and 0 with it turned to 90; a front sensor turns the other way.
     */
    override fun getCameraOrientation(): Int {
        val cameraId = getCameraId() ?: return 0
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: return 0
        val degrees = getDisplayDegrees(activity.windowManager.defaultDisplay.rotation)
        return if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
            (orientation + degrees) % 360
        } else {
            (orientation - degrees + 360) % 360
        }
    }

    override fun hasMultipleCamera(): Boolean {
        return cameraManager.cameraIdList.size > 1
    }

    /**
     * Permission to use the camera is asked for before this screen opens.
     */
    @SuppressLint("MissingPermission")
    private fun setUpCamera() {
        val cameraId = getCameraId() ?: return
        active = true
        try {
            cameraManager.openCamera(cameraId, CameraDeviceCallback(), null)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Opening camera $cameraId failed", e)
        }
    }

    private fun releaseCamera() {
        active = false
        captureSession?.close()
        cameraInstance?.close()
        imageReader?.close()
        captureSession = null
        cameraInstance = null
        imageReader = null
    }

    /**
     * The first camera facing the chosen way, else the first camera; null when there is none.
     */
    private fun getCameraId(): String? {
        val ids = cameraManager.cameraIdList
        return ids.find { id ->
            cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == cameraFacing
        } ?: ids.firstOrNull()
    }

    private fun startCaptureSession(camera: CameraDevice) {
        val size = chooseSize(camera.id) ?: return
        val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
        reader.setOnImageAvailableListener({
            val image = it.acquireLatestImage() ?: return@setOnImageAvailableListener
            onPreviewFrame?.invoke(image.toNV21(), image.width, image.height)
            image.close()
        }, null)
        imageReader = reader
        try {
            camera.createCaptureSession(listOf(reader.surface), CaptureStateCallback(), null)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Starting the capture session failed", e)
        }
    }

    /**
     * The largest YUV size within half the view, turned to the sensor, so each frame stays cheap to
     * repack; the smallest size when none fits. Example: a 1080 × 1920 view with the sensor at 90
     * takes sizes up to 960 × 540.
     */
    private fun chooseSize(cameraId: String): Size? {
        val sizes = cameraManager.getCameraCharacteristics(cameraId)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(ImageFormat.YUV_420_888)
        if (sizes == null || sizes.isEmpty()) {
            return null
        }
        val orientation = getCameraOrientation()
        val maxWidth = (if (orientation == 90 || orientation == 270) viewHeight else viewWidth) / 2
        val maxHeight = (if (orientation == 90 || orientation == 270) viewWidth else viewHeight) / 2
        return sizes.filter { it.width <= maxWidth && it.height <= maxHeight }
            .maxByOrNull { it.width * it.height }
            ?: sizes.minByOrNull { it.width * it.height }
    }

    private inner class CameraDeviceCallback : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            if (!active) {
                camera.close()
                return
            }
            cameraInstance = camera
            startCaptureSession(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            cameraInstance = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.e(TAG, "Camera ${camera.id} error $error")
            camera.close()
            cameraInstance = null
        }
    }

    private inner class CaptureStateCallback : CameraCaptureSession.StateCallback() {
        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.e(TAG, "Configuring the capture session failed")
        }

        override fun onConfigured(session: CameraCaptureSession) {
            // The camera may have been closed while the session was being configured.
            val camera = cameraInstance ?: return
            val reader = imageReader ?: return
            captureSession = session
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(reader.surface)
            try {
                session.setRepeatingRequest(builder.build(), null, null)
            } catch (e: CameraAccessException) {
                Log.e(TAG, "Starting the preview failed", e)
            } catch (e: IllegalStateException) {
                Log.e(TAG, "Starting the preview failed", e)
            }
        }
    }

    /**
     * NV21 is the full Y plane followed by V and U interleaved at half resolution. The planes are
     * read through their row and pixel strides, so padded, planar and interleaved layouts all work.
     */
    private fun Image.toNV21(): ByteArray {
        val frameSize = width * height
        val nv21 = ByteArray(frameSize + 2 * (width / 2) * (height / 2))
        val yPlane = planes[0]
        val yBuffer = yPlane.buffer
        // The Y plane's pixel stride is always 1, so each row is copied whole.
        for (row in 0 until height) {
            yBuffer.position(row * yPlane.rowStride)
            yBuffer.get(nv21, row * width, width)
        }
        val uPlane = planes[1]
        val vPlane = planes[2]
        var pos = frameSize
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                nv21[pos++] = vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride)
                nv21[pos++] = uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride)
            }
        }
        return nv21
    }

    companion object {
        private const val TAG = "Camera2Loader"
    }
}
