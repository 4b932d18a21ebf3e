package com.hms.hmspatient.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import com.hms.hmspatient.GPUImageFilterTools
import com.hms.hmspatient.R
import jp.co.cyberagent.android.gpuimage.GPUImageView

/**
 * Shows a picture chosen from the device with a disease filter over it, at the severity set on the
 * slider.
 */
class GalleryActivity : AppCompatActivity() {

    private val gpuImageView: GPUImageView by lazy { findViewById<GPUImageView>(R.id.gpuimage) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        // Floaters move over time and the slider changes the filter in place, so every frame is
        // drawn.
        gpuImageView.setRenderMode(GPUImageView.RENDERMODE_CONTINUOUSLY)

        // Building a filter moves this slider to the filter's default severity.
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        CameraActivity.Global_Setter.initializeSeekBar(seekBar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                GPUImageFilterTools.setSeverity(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // Every disease filter is a filter group, so the chosen one always replaces the current
        // one.
        findViewById<View>(R.id.button_choose_filter).setOnClickListener {
            GPUImageFilterTools.showDialog(this) { filter -> gpuImageView.filter = filter }
        }

        startPhotoPicker()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_PICK_IMAGE) {
            super.onActivityResult(requestCode, resultCode, data)
        } else if (resultCode == RESULT_OK && data?.data != null) {
            gpuImageView.setImage(data.data)
        } else {
            // Nothing was picked, so there is nothing to show.
            finish()
        }
    }

    override fun onDestroy() {
        // A filter chosen here may have registered a sensor listener, and the slider is held for
        // GPUImageFilterTools; neither should outlive this screen.
        GPUImageFilterTools.unregisterSensorListener()
        CameraActivity.Global_Setter.seekBar = null
        super.onDestroy()
    }

    private fun startPhotoPicker() {
        val photoPickerIntent = Intent(Intent.ACTION_PICK)
        photoPickerIntent.type = "image/*"
        startActivityForResult(photoPickerIntent, REQUEST_PICK_IMAGE)
    }

    companion object {
        private const val REQUEST_PICK_IMAGE = 1
    }
}
