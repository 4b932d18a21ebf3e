/*
 * Shows a live camera preview through a GPU filter chosen by the disease index from the launching
 * intent, with a slider that picks a severity label and passes its value to the filter tools. init
 * wires the views and listeners once, onResume starts the camera loader once the surface has a
 * size and installs the filter, onPause stops the camera and closes the screen, and onDestroy
 * releases the sensor listener and the shared slider. Camera frames go from the loader's preview
 * callback into the GPUImageView, which redraws continuously. Disease indexes 1 and 3 get no
 * severity labels, slider toggle or bottom sheet.
 */
package com.hms.hmspatient.activity

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hms.hmspatient.GPUImageFilterTools
import com.hms.hmspatient.R
import com.hms.hmspatient.activity.Activity_Select_Disease.Companion.listDisease
import com.hms.hmspatient.models.ModelSeverity
import com.hms.hmspatient.utils.Camera1Loader
import com.hms.hmspatient.utils.Camera2Loader
import com.hms.hmspatient.utils.CameraLoader
import com.hms.hmspatient.utils.UIHelper
import java.util.concurrent.Semaphore
import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.GPUImageView.OnPictureSavedListener
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.util.Rotation

/**
 * Holds the seek bar of the camera or gallery screen being shown, so code outside this class can
 * move the slider; the screen lets it go when it is destroyed.
 */
class CameraActivity : AppCompatActivity() {

    object Global_Setter {
        var seekBar: SeekBar? = null

        fun initializeSeekBar(seekBar: SeekBar) {
            Global_Setter.seekBar = seekBar
        }

        /**
         * Throws if no screen's seek bar is held, because of the !! on the stored reference.
         */
        fun setSeekBarProgress(progress: Int) {
            // Because SeekBar notifies its change listener for programmatic changes too, this also
            // runs the screen's onProgressChanged, so it updates the label and the filter severity
            // just as a drag would.
            seekBar!!.setProgress(progress)
        }
    }

    /**
     * Looked up lazily because findViewById only works after setContentView in onCreate.
     */
    private val gpuImageView: GPUImageView by lazy { findViewById<GPUImageView>(R.id.surfaceView) }

    /**
     * Built on first use, which is the hasMultipleCamera check in init. Devices below API 21 get
     * the older camera loader and all others get the Camera2 one.
     */
    private val cameraLoader: CameraLoader by lazy { if (Build.VERSION.SDK_INT < 21) Camera1Loader(this) else Camera2Loader(this) }
    private var PREVIEW_HEIGHT = 800
    private var PREVIEW_WIDTH = 1280
    /**
     * Read from the intent in init and used to index listDisease, listSeverity and the filter
     * selection, so a value outside those lists throws when it is used.
     */
    private var diseaseIndex = 0
    private var mUIHelper: UIHelper? = null
    /**
     * One severity triple per disease index, in the order added in init. Indexes 7 to 9 share the
     * same mild, moderate and severe labels.
     */
    var listSeverity: ArrayList<ModelSeverity> = ArrayList()

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        init()

    }

    fun init() {

        // A missing extra falls back to index 0.
        diseaseIndex = intent.getIntExtra("diseaseIndex", 0)
        // Must run before the toolbar and dialog read listDisease[diseaseIndex].
        Activity_Select_Disease.buildListDisease(this)



        // Registers this screen's slider globally so setSeekBarProgress can move it; onDestroy
        // clears it again.
        Global_Setter.initializeSeekBar(findViewById<SeekBar>(R.id.seekBar))


        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setDisplayShowHomeEnabled(true)
        }
        findViewById<TextView>(R.id.tvToolbar).text =
            listDisease[diseaseIndex].diseaseName
        val textView = TextView(applicationContext)
        val params = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textView.layoutParams = params
        textView.text = listDisease[diseaseIndex].diseaseName
        textView.textSize = 20f
        textView.setTextColor(Color.parseColor("#000000"))
        textView.typeface = ResourcesCompat.getFont(this@CameraActivity, R.font.roboto_medium_italic)
        // DISPLAY_SHOW_CUSTOM swaps the plain title for the styled TextView built above, while the
        // other two flags keep the up arrow.
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_HOME
        supportActionBar!!.customView = textView

        //CLOSING ACTIVITY
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // Width comes from the helper and height from the display metrics. Only their larger and
        // smaller values matter below, so screen orientation does not change the result.
        mUIHelper = UIHelper()
        val virtualWidth =
            mUIHelper!!.getScreenWidth(this@CameraActivity)
        val virtualHeight =
            resources.displayMetrics.heightPixels

        // Clamps the default preview size to the screen. For example, on a 1080 x 1920 screen the
        // width becomes min(1920, 1280) = 1280 and the height stays min(1080, 800) = 800.
        val maxVirtualLen = Math.max(virtualWidth, virtualHeight)
        val minVirtualLen = Math.min(virtualWidth, virtualHeight)
        PREVIEW_WIDTH = Math.min(maxVirtualLen, PREVIEW_WIDTH)
        PREVIEW_HEIGHT = Math.min(minVirtualLen, PREVIEW_HEIGHT)

        listSeverity.add(ModelSeverity("EARLY", "INTERMEDIATE", "ADVANCED"))
        listSeverity.add(
            ModelSeverity(
                "INITIAL OCCLUSION",
                "RESORPTION",
                "ADVANCED"
            )
        )
        listSeverity.add(ModelSeverity("INITIAL", "ADVANCED", "LATE"))
        listSeverity.add(ModelSeverity("INITIAL", "RESORPTION", "ADVANCED"))
        listSeverity.add(ModelSeverity("ACTIVE", "SCAR", "ATROPHIC"))
        listSeverity.add(
            ModelSeverity(
                "NONPROLIFERATIVE DR",
                "PROLIFERATIVE DR",
                "HEMORRHAGE"
            )
        )
        listSeverity.add(
            ModelSeverity(
                "ASYMPTOMATIC VMA",
                "VITROMACULAR TRACTION",
                "MACULAR HOLE"
            )
        )
        listSeverity.add(ModelSeverity("MILD", "MODERATE", "SEVERE"))
        listSeverity.add(ModelSeverity("MILD", "MODERATE", "SEVERE"))
        listSeverity.add(ModelSeverity("MILD", "MODERATE", "SEVERE"))

        findViewById<View>(R.id.button_capture).setOnClickListener { saveSnapshot() }

        findViewById<SeekBar>(R.id.seekBar)!!
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {


                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {

                    // Fetched before the disease check, so an index past the ten severity entries
                    // throws here on any progress change, even for indexes 1 and 3.
                    val modelSeverity: ModelSeverity = listSeverity[diseaseIndex]

                    // For these two diseases the slider changes neither the label nor the filter.
                    if (diseaseIndex == 1 || diseaseIndex == 3) {
                    } else {

                        // Splits 0 to 100 into three bands. For example 20 shows the left name, 33
                        // and 50 show the middle one, and 66 or more shows the right one.
                        if (progress < 33) {
                            findViewById<TextView>(R.id.tvProgress).text = modelSeverity.leftName

                        } else if (progress < 66) {
                            findViewById<TextView>(R.id.tvProgress).text = modelSeverity.middleName

                        } else {
                            findViewById<TextView>(R.id.tvProgress).text = modelSeverity.rightName
                        }

                        // Receives the raw progress, not the band, so the filter can change
                        // smoothly within one label.
                        GPUImageFilterTools.setSeverity(progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                }
            })

        val switchCamera = findViewById<View>(R.id.img_switch_camera)
        // Hiding the button is the only guard, so the click handler below runs only where more
        // than one camera exists.
        if (!cameraLoader.hasMultipleCamera()) {
            switchCamera.visibility = View.GONE
        }
        switchCamera.setOnClickListener {
            cameraLoader.switchCamera()
            // The new camera can report a different sensor orientation, so the preview rotation is
            // set again after each switch.
            gpuImageView.setRotation(getRotation(cameraLoader.getCameraOrientation()))
        }

        findViewById<GPUImageView>(R.id.surfaceView)!!.setOnClickListener {
            // These two diseases have no slider, so taps on the preview do nothing.
            if (diseaseIndex == 1 || diseaseIndex == 3) {


            } else {
                // Taps toggle the slider panel between VISIBLE and GONE. If it is INVISIBLE,
                // neither branch matches and it stays hidden.
                if (findViewById<LinearLayout>(R.id.llSlider).visibility == View.VISIBLE) {
                    findViewById<LinearLayout>(R.id.llSlider).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llSlider).visibility = View.GONE


                } else {
                    if (findViewById<LinearLayout>(R.id.llSlider).visibility == View.GONE) {
                        findViewById<LinearLayout>(R.id.llSlider).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.llSlider).visibility = View.VISIBLE
                    }
                }
            }
        }


        // Each preview frame from the loader goes straight to the GPU view, which applies the
        // current filter before drawing it.
        cameraLoader.setOnPreviewFrameListener { data, width, height ->
            gpuImageView.updatePreviewFrame(
                data,
                width,
                height
            )
        }
        gpuImageView.setRotation(getRotation(cameraLoader.getCameraOrientation()))
        // Continuous rendering lets the view redraw on its own as frames arrive instead of waiting
        // for an explicit request.
        gpuImageView.setRenderMode(GPUImageView.RENDERMODE_CONTINUOUSLY)

        val bottomSheetBehavior: BottomSheetBehavior<*> =
            BottomSheetBehavior.from(findViewById<NestedScrollView>(R.id.nsvBottom))

        // onResume sets a new click listener on this view for most diseases, which replaces this
        // one, because a view holds only one click listener.
        findViewById<ImageView>(R.id.ivShowHideBottom).setOnClickListener {
            if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

                findViewById<ImageView>(R.id.ivShowHideBottom).visibility = View.GONE
            } else {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED;
                // A peek height of zero makes the collapsed sheet fully off screen, so the arrow
                // view is shown again to reopen it.
                bottomSheetBehavior.setPeekHeight(0);
                findViewById<ImageView>(R.id.ivShowHideBottom).visibility = View.VISIBLE
            }
        }

        findViewById<ImageView>(R.id.ivShowHideBottomInside).setOnClickListener {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED;
            bottomSheetBehavior.setPeekHeight(0);
            findViewById<ImageView>(R.id.ivShowHideBottom).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.tvHospital).typeface =
            ResourcesCompat.getFont(this@CameraActivity, R.font.roboto_light_italic)
        findViewById<TextView>(R.id.tvInstruction).typeface =
            ResourcesCompat.getFont(this@CameraActivity, R.font.roboto_light)
        findViewById<TextView>(R.id.tvInstruction2).typeface =
            ResourcesCompat.getFont(this@CameraActivity, R.font.roboto_light)

        findViewById<ImageView>(R.id.ivShowInfo).setOnClickListener  {
            showInfoDialog()
        }
    }

    private fun showInfoDialog() {
        // Reads the same disease entry as the toolbar title, so the dialog shows the name, info,
        // symptoms and treatment of the screen's disease.
        val disease = listDisease[diseaseIndex]
        val dialog = Dialog(this@CameraActivity)
        val tvHeading = TextView(this@CameraActivity)
        tvHeading.text = disease.diseaseName
        tvHeading.setBackgroundColor(
            ContextCompat.getColor(
                this@CameraActivity,
                R.color.material_blue_grey_900
            )
        )
        tvHeading.setPadding(20, 30, 20, 30)
        tvHeading.gravity = Gravity.CENTER
        tvHeading.setTextColor(Color.WHITE)
        tvHeading.textSize = 15f
        // The layout is set before show, so the findViewById calls after show find its text views.
        dialog.setContentView(R.layout.dialog_info)
        dialog.show()

        dialog.findViewById<TextView>(R.id.tvDiseaseName).text = disease.diseaseName
        dialog.findViewById<TextView>(R.id.tvInfo).text = disease.info
        dialog.findViewById<TextView>(R.id.tvSymptoms).text = disease.symptoms
        dialog.findViewById<TextView>(R.id.tvTreatment).text = disease.treatment
    }

    override fun onResume() {
        super.onResume()

        val viewRenderer: View = gpuImageView
        // The camera needs the real size of the surface. If layout has not happened yet, a
        // one-time listener waits for it, and removing itself first stops later layout passes from
        // calling onResume on the loader again.
        if (ViewCompat.isLaidOut(viewRenderer) && !viewRenderer.isLayoutRequested) {
            cameraLoader.onResume(viewRenderer.width, viewRenderer.height)
        } else {
            viewRenderer.addOnLayoutChangeListener(

                object : View.OnLayoutChangeListener {

                    override
                    fun onLayoutChange(
                        v: View, left: Int, top: Int, right: Int, bottom: Int,
                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        cameraLoader.onResume(v.width, v.height)
                    }
                });
        }

        // The filter for the disease index is requested on each resume, but switchFilterTo keeps
        // the current one if it is of the same class.
        switchFilterTo(GPUImageFilterTools.setSelectedFilter(this, diseaseIndex)!!)

        // For these two diseases both the arrow and the sheet are hidden, so neither info sheet
        // listener can be reached.
        if (diseaseIndex == 1 || diseaseIndex == 3) {
            findViewById<ImageView>(R.id.ivShowHideBottom).visibility = View.GONE
            findViewById<NestedScrollView>(R.id.nsvBottom).visibility = View.GONE

        } else {
            val bottomSheetBehavior: BottomSheetBehavior<*> =
                BottomSheetBehavior.from(findViewById<NestedScrollView>(R.id.nsvBottom))

            // Replaces the listener set in init; the only difference is that expanding also turns
            // off hiding by swipe.
            findViewById<ImageView>(R.id.ivShowHideBottom).setOnClickListener {
                if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

                    findViewById<ImageView>(R.id.ivShowHideBottom).visibility = View.GONE
                    bottomSheetBehavior.isHideable = false
                } else {
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED;
                    bottomSheetBehavior.setPeekHeight(0);
                    findViewById<ImageView>(R.id.ivShowHideBottom).visibility = View.VISIBLE
                }
            }

            findViewById<ImageView>(R.id.ivShowHideBottomInside).setOnClickListener {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED;
                bottomSheetBehavior.setPeekHeight(0);
                findViewById<ImageView>(R.id.ivShowHideBottom).visibility = View.VISIBLE
            }

            findViewById<TextView>(R.id.tvHospital).typeface =
                ResourcesCompat.getFont(this@CameraActivity, R.font.roboto_light_italic)


            findViewById<TextView>(R.id.tvInstruction).typeface =
                ResourcesCompat.getFont(this@CameraActivity, R.font.roboto_light)
        }
    }

    override fun onPause() {
        // The camera loader is paused before the activity finishes, so leaving the screen in any
        // way ends it.
        cameraLoader.onPause()
        finish()
        super.onPause()
    }

    override fun onDestroy() {
        // The filter built in onResume may have registered a sensor listener, and the slider is
        // held for GPUImageFilterTools; neither should outlive this screen.
        GPUImageFilterTools.unregisterSensorListener()
        Global_Setter.seekBar = null
        super.onDestroy()
    }

    private fun saveSnapshot() {
        val now: Long = System.currentTimeMillis()
        // The name is the current time in milliseconds, so two captures in the same millisecond
        // would get the same name.
        val filename = "$now.jpg"
        // Saves the filtered frame under a fixed folder name; the toast is shown only from the
        // saved callback, after the write finishes.
        gpuImageView.saveToPictures("Netralaya", filename, OnPictureSavedListener {
            Toast.makeText(
                this,
                "Netralaya" + "/" + filename + " saved",
                Toast.LENGTH_SHORT
            ).show()
        })
    }

    private fun saveImage(folderName: String, imageName: String, sizedImage: Bitmap): Bitmap {
        val sem = Semaphore(0)
        // The bitmap takes the view's last measured size, and createBitmap throws if either size
        // is zero, as it is before the first layout.
        val resultBitmap = Bitmap.createBitmap(
            findViewById<GPUImageView>(R.id.surfaceView).measuredWidth,
            findViewById<GPUImageView>(R.id.surfaceView).measuredHeight,
            Bitmap.Config.ARGB_8888
        )

        GPUImageNativeLibrary.adjustBitmap(resultBitmap)
        sem.release()
        gpuImageView.requestRender()
        sem.acquire()
        return resultBitmap
    }

    fun capture(): Bitmap {
        val sem = Semaphore(0)



        // The result is a new ARGB_8888 bitmap sized to the surface view's measured width and
        // height.
        val resultBitmap = Bitmap.createBitmap(
            findViewById<GPUImageView>(R.id.surfaceView).measuredWidth,
            findViewById<GPUImageView>(R.id.surfaceView).measuredHeight,
            Bitmap.Config.ARGB_8888
        )
        GPUImageNativeLibrary.adjustBitmap(resultBitmap)
        sem.release()
        gpuImageView.requestRender()
        sem.acquire()
        return resultBitmap
    }

    /**
     * Maps the camera's orientation in degrees to a GPUImage rotation. 90, 180 and 270 map
     * directly, and any other value, 0 included, means no rotation.
     */
    private fun getRotation(orientation: Int): Rotation {
        val rotation: Rotation
        when (orientation) {
            90 -> rotation = Rotation.ROTATION_90
            180 -> rotation = Rotation.ROTATION_180
            270 -> rotation = Rotation.ROTATION_270
            else -> rotation = Rotation.NORMAL
        }
        return rotation
    }

    private fun switchFilterTo(filter: GPUImageFilter) {
        // Comparing classes rather than instances keeps the view's current filter object, and
        // whatever state it holds, when the new one is of the same type. A null current filter
        // always takes the new one.
        if (gpuImageView.filter == null || gpuImageView.filter.javaClass != filter.javaClass) {
            gpuImageView.filter = filter
        }
    }
}
