/*
 * Home screen with two buttons: one opens GalleryActivity straight away, the other opens
 * CameraActivity only when both camera and external-storage write permissions are held. If either
 * permission is missing, both are requested together under REQUEST_CAMERA. The system then calls
 * back into onRequestPermissionsResult, which opens the camera screen only when both come back
 * granted.
 */
package com.hms.hmspatient.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.hms.hmspatient.R

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request code tagging the combined camera-plus-storage request, so
         * onRequestPermissionsResult can recognise its own result.
         */
        const val REQUEST_CAMERA = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<View>(R.id.button_gallery).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@MainActivity, GalleryActivity::class.java)
                startActivity(intent)
            }
        })

        findViewById<View>(R.id.button_camera).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both permissions are required; holding only one still triggers the request
                // below.
                if (hasCameraPermission() && hasStoragePermission()) {
                    val intent = Intent(this@MainActivity, CameraActivity::class.java)
                    startActivity(intent)
                } else {
                    // Asks for both permissions even if one is already held, so the result array
                    // has two entries in the order listed here.
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MainActivity.REQUEST_CAMERA
                    )
                }
            }
        })
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Defers to super for any other request code, a cancelled dialog (empty grantResults), or
        // any refusal; e.g. [GRANTED, DENIED] leaves the user on this screen.
        if (requestCode != REQUEST_CAMERA || grantResults.size != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            val intent = Intent(this, CameraActivity::class.java)
            startActivity(intent)
        }
    }


    /**
     * Checked at click time rather than cached, so a permission revoked in settings is seen on the
     * next tap.
     */
    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasStoragePermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
