/*
 * Exercises the disease simulation screens: the disease list, the camera and gallery screens that
 * render a picture through a GPUImage filter group, and the severity curves the filter tools
 * apply. The filters expose no getters, so most checks read their private fields through
 * reflection and compare them with expected numbers within the tolerance D. GPUImageFilterTools is
 * called statically. setSelectedFilter builds a group for a host screen, and setSeverity then
 * moves that group's parameters, so each assertion reads a group right after the build or severity
 * change it follows. Camera hardware, permissions, the sensor manager and the captured frame are
 * all set up through Robolectric shadows before the screens start.
 */
package com.hms.hmspatient

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.hms.hmspatient.activity.Activity_Select_Disease
import com.hms.hmspatient.activity.CameraActivity
import com.hms.hmspatient.activity.GalleryActivity
import com.hms.hmspatient.activity.MainActivity
import com.hms.hmspatient.activity.WelcomeActivity
import com.hms.hmspatient.adapter.Adapter_Select_Disease
import com.hms.hmspatient.filters.GPUImageAlphaNormalBlendFilter
import com.hms.hmspatient.filters.GPUImageCircleVignetteFilter
import com.hms.hmspatient.filters.GPUImageGaussianSelectiveBlurFilter
import jp.co.cyberagent.android.gpuimage.GPUImageView
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.util.Rotation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowViewGroup
import java.io.File
import java.time.Duration

/**
 * Registers the capture shadow for every test in this class, so each GPUImageView built here uses
 * it.
 */
@Config(shadows = [EyeSimulationTest.ShadowCapture::class])
class EyeSimulationTest : AppTest() {

    /**
     * GPUImageView.capture() reads the filtered frame back from OpenGL, which Robolectric does not draw: blank pixels
     * of the view's size stand in, and the rest of saveToPictures runs as it is.
     */
    @Implements(GPUImageView::class)
    class ShadowCapture : ShadowViewGroup() {
        /**
         * Robolectric injects the real view this shadow belongs to, which gives capture its width
         * and height.
         */
        @field:RealObject
        lateinit var view: GPUImageView

        /**
         * At least one pixel in each direction, because Bitmap.createBitmap rejects a zero width
         * or height, which a view that has not been laid out would report.
         */
        @Implementation
        fun capture(): Bitmap = Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), Bitmap.Config.ARGB_8888)
    }

    /**
     * Kept in this order: askBothThenAllow compares it by equality with the list the screen asked
     * for, so the screen must ask for the camera first.
     */
    private val both = arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE)
    /**
     * Tolerance for every float comparison; expected values written to six places, such as
     * .083333, fall within it.
     */
    private val D = 1e-4f

    /** Filter state the library and app filters keep in fields and expose no getter for. */
    private fun Any.value(name: String): Any? {
        // Walks from the runtime class up through its superclasses, because declaredFields lists
        // only the fields declared on that one class. When a name repeats, the match in the most
        // derived class wins.
        var c: Class<*>? = javaClass
        while (c != null) {
            // The value comes back boxed, so a primitive float field arrives as a Float that the
            // casts below accept.
            c.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(this) }
            c = c.superclass
        }
        // Reached once Object's superclass, which is null, ends the walk without a match.
        throw NoSuchFieldException(name)
    }

    /**
     * The casts throw ClassCastException when the field holds another type, which fails the test
     * at the read.
     */
    private fun Any.float(name: String) = value(name) as Float
    private fun Any.point(name: String) = value(name) as PointF

    /**
     * Registers one camera per orientation with ids 0, 1 and so on. The first camera faces back
     * and every later one faces front, so cameras(90, 270) gives a back camera at 90 and a front
     * camera at 270.
     */
    private fun cameras(vararg orientations: Int) {
        val manager = shadowOf(app.getSystemService(CameraManager::class.java))
        orientations.forEachIndexed { i, orientation ->
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, if (i == 0) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT)
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
            manager.addCamera("$i", c)
        }
    }

    /**
     * Like nextStarted, but fails unless the intent targets cls; the intent is returned so it can
     * be started.
     */
    private fun next(cls: Class<out Activity>) = nextStarted().also { assertEquals(cls.name, it.component?.className) }

    /** No disease list yet, as in a fresh process (the companion's list outlives a test). */
    private fun freshProcess() { Activity_Select_Disease.listDisease = ArrayList() }

    /** The camera screen for [disease], started alone in a fresh process, the permissions granted. */
    private fun camera(disease: Int): CameraActivity {
        // Granted before the start, so the screen opens without the permission exchange that the
        // other tests answer.
        shadowOf(app).grantPermissions(*both)
        freshProcess()
        // Started directly with only the disease index, because no list screen has run.
        return start(CameraActivity::class.java, Intent().putExtra("diseaseIndex", disease))
    }

    /** [host] has asked for both permissions: answering [partly] opens nothing, then granting both answers again. */
    private fun askBothThenAllow(host: Activity, partly: IntArray) {
        // The last request recorded on the host. Its requestCode is passed back unchanged with
        // each answer below.
        val asked = shadowOf(host).lastRequestedPermission
        assertEquals(both.toList(), asked.requestedPermissions.toList())
        // Robolectric records the permission request as a started activity. Taking it off the
        // queue here means the caller's next read finds the camera intent instead.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().action)
        // A mixed answer leaves one permission missing; the assertion after it checks that the
        // host starts nothing.
        host.onRequestPermissionsResult(asked.requestCode, both, partly)
        assertNull(shadowOf(app).nextStartedActivity)
        // Granted before the second answer, so the app's own permission state agrees with what
        // that answer reports.
        shadowOf(app).grantPermissions(*both)
        host.onRequestPermissionsResult(asked.requestCode, both, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
    }

    /**
     * The action bar shows a custom TextView as its title; the cast fails for any other custom
     * view.
     */
    private fun title(activity: AppCompatActivity) = (activity.supportActionBar!!.customView as TextView).text.toString()
    /**
     * Fails with ClassCastException if the view's filter is not a group.
     */
    private fun filters(view: GPUImageView) = (view.filter as GPUImageFilterGroup).filters
    /**
     * Builds the group for disease on host and returns its members in order; the tests address
     * these members by index.
     */
    private fun build(host: Activity, disease: Int): List<GPUImageFilter> =
        (GPUImageFilterTools.setSelectedFilter(host, disease) as GPUImageFilterGroup).filters

    @Test
    fun knowYourEyeListsTheDiseasesAndOpensTheCameraOnceAllowed() {
        // The welcome tile only produces the intent that next checks; the list screen is then
        // started from that intent.
        start(WelcomeActivity::class.java).findViewById<View>(R.id.cvKnowYourEye).performClick()
        val select = start(Activity_Select_Disease::class.java, next(Activity_Select_Disease::class.java))
        val list = select.findViewById<RecyclerView>(R.id.rvSelect)
        // A set is used because not all ten rows are laid out at once, and the rows seen before
        // and after the scroll can overlap.
        val names = texts(list).toMutableSet()
        list.scrollToPosition(9)
        // Idling lets the RecyclerView lay out the rows the scroll brought into view before their
        // texts are read.
        shadowOf(Looper.getMainLooper()).idle()
        names.addAll(texts(list))
        assertEquals(setOf("Dry AMD", "CRVO", "Wet AMD", "BRVO", "Myopic CNV", "Diabetic Retinopathy", "VMT", "DME", "Glaucoma", "Cataract"), names)
        // Scrolled back so that positions 2 and 4 have holders below;
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()

        val row = list.findViewHolderForAdapterPosition(2)!!.itemView
        val picture = row.findViewById<ImageView>(R.id.ivDisease)
        // Position 2 is Wet AMD in the listed order, and its row carries that disease's picture.
        assertEquals(R.drawable.img_wet_amd, shadowOf(picture.drawable).createdFromResId)
        // Rows start collapsed, with the picture hidden.
        assertEquals(View.GONE, picture.visibility)
        row.findViewById<View>(R.id.rlExpandCollapse).performClick()
        // A second of looper time lets the expand animation finish before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, picture.visibility)
        row.findViewById<View>(R.id.rlExpandCollapse).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, picture.visibility)

        // Tapping the picture asks for both permissions before any camera screen opens.
        picture.performClick()
        // Camera granted and storage denied: nothing opens until both are granted.
        askBothThenAllow(select, intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED))
        // The camera intent carries the adapter position as the disease index.
        assertEquals(2, next(CameraActivity::class.java).getIntExtra("diseaseIndex", -1))
        // Once allowed, a tap opens the camera straight away.
        list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.ivDisease).performClick()
        assertEquals(4, next(CameraActivity::class.java).getIntExtra("diseaseIndex", -1))

        // An expanded row's holder, recycled for another disease, shows that one collapsed.
        val holder = list.findViewHolderForAdapterPosition(4) as Adapter_Select_Disease.MyViewHolder
        holder.itemView.findViewById<View>(R.id.rlExpandCollapse).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        (list.adapter as Adapter_Select_Disease).bindViewHolder(holder, 5)
        // Read after the holder is rebound to position 5; an expanded state carried over would
        // leave the picture visible.
        assertEquals(View.GONE, holder.itemView.findViewById<View>(R.id.ivDisease).visibility)
    }

    @Test
    fun cameraScreenShowsTheDiseaseThroughItsFilterWithSeverityAndInfo() {
        // Only one camera, so the switch button is hidden below.
        cameras(90)
        // Disease index 0 is Dry AMD, as the title confirms.
        val camera = camera(0)
        assertEquals("Dry AMD", title(camera))
        val view = camera.findViewById<GPUImageView>(R.id.surfaceView)
        val filters = filters(view)
        // Dry AMD's group has six members in this order; the contrast filter at index 3 is read
        // below.
        assertEquals(listOf(GPUImageGaussianSelectiveBlurFilter::class.java, GPUImageGaussianSelectiveBlurFilter::class.java,
            GPUImageGaussianBlurFilter::class.java, GPUImageContrastFilter::class.java, GPUImageSaturationFilter::class.java,
            GPUImageAlphaNormalBlendFilter::class.java), filters.map { it.javaClass })
        assertEquals(View.GONE, camera.findViewById<View>(R.id.img_switch_camera).visibility)

        val slider = camera.findViewById<View>(R.id.llSlider)
        assertEquals(View.GONE, slider.visibility)
        // A tap on the picture shows the slider, and the second tap below hides it again.
        view.performClick()
        assertEquals(View.VISIBLE, slider.visibility)
        val seekBar = camera.findViewById<SeekBar>(R.id.seekBar)
        val label = camera.findViewById<TextView>(R.id.tvProgress)
        // The camera screen opens at 45.
        assertEquals(45, seekBar.progress)
        // Band edges as the label shows them: 32 is still EARLY and 33 is already INTERMEDIATE, 65
        // is still INTERMEDIATE and 75 is ADVANCED.
        for ((progress, band) in listOf(32 to "EARLY", 33 to "INTERMEDIATE", 65 to "INTERMEDIATE", 75 to "ADVANCED")) {
            // Setting progress from code still calls the change listener, with fromUser false, and
            // that listener updates the label.
            seekBar.progress = progress
            assertEquals(band, label.text.toString())
        }
        // The loop leaves progress at 75. The value 0.8 lies half way between the 1 and the 0.6
        // that the severity test finds for this filter at build and at 100.
        assertEquals(.8f, filters[3].float("contrast"), D)
        view.performClick()
        assertEquals(View.GONE, slider.visibility)

        camera.findViewById<View>(R.id.ivShowInfo).performClick()
        val res = camera.resources
        // dialogWith finds the info dialog by its text at index 0, the Dry AMD entry.
        val info = dialogWith(res.getStringArray(R.array.info_array)[0])
        // Name, symptoms and treatment all come from index 0 of their arrays, matching the disease
        // index.
        assertTrue(texts(info.window!!.decorView).containsAll(listOf("Dry AMD",
            res.getStringArray(R.array.symptoms_array)[0], res.getStringArray(R.array.treatment_array)[0])))
    }

    @Test
    fun crvoHasNoSliderAndASecondCameraCanBeSwitchedTo() {
        // Two cameras, so the switch button shows: the back camera at 90 and the front camera at
        // 270.
        cameras(90, 270)
        val camera = camera(1)
        assertEquals("CRVO", title(camera))
        val view = camera.findViewById<GPUImageView>(R.id.surfaceView)
        // After the same tap that shows Dry AMD's slider, CRVO's slider and bottom panel both stay
        // hidden.
        view.performClick()
        assertEquals(View.GONE, camera.findViewById<View>(R.id.llSlider).visibility)
        assertEquals(View.GONE, camera.findViewById<View>(R.id.nsvBottom).visibility)

        // The renderer's rotation follows the sensor orientation of the camera in use: 90 for the
        // back camera, and 270 once the switch selects the front one.
        assertEquals(Rotation.ROTATION_90, view.gpuImage.renderer.rotation)
        camera.findViewById<View>(R.id.img_switch_camera).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        assertEquals(Rotation.ROTATION_270, view.gpuImage.renderer.rotation)
    }

    @Test
    fun captureSavesThePictureUnderPicturesNetralaya() {
        cameras(90)
        // The capture depends on ShadowCapture for its frame; the rest of the save runs and ends
        // with a media scan of the file.
        camera(0).findViewById<View>(R.id.button_capture).performClick()
        // Polled because the save completes after the click returns.
        waitUntil("the saved picture") { ShadowMediaScannerConnection.getSavedPaths().isNotEmpty() }
        val saved = File(ShadowMediaScannerConnection.getSavedPaths().single())
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Netralaya"), saved.parentFile)
        // The name must be digits followed by .jpg and the file must exist; the name is shown as
        // the message if the check fails.
        assertTrue(saved.name, saved.name.matches(Regex("\\d+\\.jpg")) && saved.isFile)
    }

    @Test
    fun mainGalleryShowsThePickedPictureThroughTheChosenDiseaseFilter() {
        start(MainActivity::class.java).findViewById<View>(R.id.button_gallery).performClick()
        val gallery = start(GalleryActivity::class.java, next(GalleryActivity::class.java))
        // The gallery asks for a picture when it starts; the request is read from the shadow's
        // for-result record rather than from the started queue.
        val pick = shadowOf(gallery).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        assertEquals("image/*", pick.intent.type)
        val picture = Uri.parse("content://media/external/images/media/7")
        // Makes the content resolver answer this URI with the bytes of an app drawable, so the
        // picked picture decodes into a real bitmap.
        shadowOf(app.contentResolver).registerInputStreamSupplier(picture) { app.resources.openRawResource(R.drawable.img_cataract) }
        // Delivers the pick result as a picker returning the URI would.
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        val view = gallery.findViewById<GPUImageView>(R.id.gpuimage)
        // currentBitmap is a private GPUImage field, read through value; it becomes non-null once
        // the picture has loaded.
        waitUntil("the picture") { view.gpuImage.value("currentBitmap") != null }

        gallery.findViewById<View>(R.id.button_choose_filter).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The choice dialog lists the diseases in the same order as the list screen, so item 8 is
        // Glaucoma.
        assertEquals(listOf("Dry AMD", "CRVO", "Wet AMD", "BRVO", "Myopic CNV", "Diabetic Retinopathy", "VMT", "DME", "Glaucoma", "Cataract"),
            dialog.items.map { it.toString() })
        dialog.clickOnItem(8)
        val filters = filters(view)
        // Glaucoma's group ends with the circle vignette.
        assertTrue(filters.last() is GPUImageCircleVignetteFilter)
        val seekBar = gallery.findViewById<SeekBar>(R.id.seekBar)
        // The gallery slider starts at 50.
        assertEquals(50, seekBar.progress)
        seekBar.progress = 100
        // At 100, glaucoma's contrast and saturation reach 0.6 and 0.7, down from the 0.75 and
        // 0.85 that the severity test reads at build.
        assertEquals(.6f, filters[2].float("contrast"), D)
        assertEquals(.7f, filters[3].float("saturation"), D)
    }

    @Test
    fun galleryClosesWhenNoPictureIsPicked() {
        val gallery = start(GalleryActivity::class.java)
        // A cancelled pick with no data closes the screen.
        shadowOf(gallery).receiveResult(shadowOf(gallery).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun mainCameraAsksForThePermissionsThenOpensTheFirstDisease() {
        // Nothing is granted here, so the camera button has to ask.
        freshProcess()
        val main = start(MainActivity::class.java)
        main.findViewById<View>(R.id.button_camera).performClick()
        // This time the camera is denied and storage granted; the first answer again opens
        // nothing.
        askBothThenAllow(main, intArrayOf(PERMISSION_DENIED, PERMISSION_GRANTED))
        // Main's camera button opens disease 0.
        assertEquals("Dry AMD", title(start(CameraActivity::class.java, next(CameraActivity::class.java))))
    }

    @Test
    fun severityHoldsEachValueUntilItsLagThenMovesItLinearlyToItsTerminal() {
        // A gallery screen serves as host. No picture is picked, because only the built filters
        // are read.
        val host = start(GalleryActivity::class.java)
        val dry = build(host, 0)
        // Read right after the build, before any setSeverity call.
        assertEquals(1f, dry[3].float("contrast"), D)
        assertEquals(.083333f, dry[5].float("mScaleForScreen"), D)
        // setSeverity takes no host; the assertions after it read dry, the group built last.
        GPUImageFilterTools.setSeverity(100)
        // At 100 the values read are blur 1.5, contrast 0.6, saturation 0.7 and a scale of 1 for
        // the member at 5.
        assertEquals(listOf(1.5f, .6f, .7f, 1f), listOf(dry[2].float("blurSize"), dry[3].float("contrast"), dry[4].float("saturation"), dry[5].float("mScaleForScreen")))

        val wet = build(host, 2)
        assertEquals(.9f, wet[2].float("saturation"), D)
        assertEquals(.85f, wet[3].float("contrast"), D)
        assertEquals(-.16f, wet[5].float("scale"), D)
        assertEquals(.1f, wet[5].float("radius"), D)
        assertEquals(0f, wet[8].float("scale"), D)
        GPUImageFilterTools.setSeverity(90)
        assertEquals(.15f, wet[5].float("radius"), D)
        assertEquals(.25f, wet[8].float("scale"), D)
        assertEquals(.25f, wet[8].float("radius"), D)

        val cnv = build(host, 4)
        assertEquals(.05f, cnv[3].float("scale"), D)
        assertEquals(-.05f, cnv[6].float("scale"), D)
        assertEquals(.1f, cnv[6].float("radius"), D)
        assertEquals(.9f, cnv[8].float("contrast"), D)
        assertEquals(.375f, cnv[10].float("mScaleForScreen"), D)
        // The scotoma has slid half way from the disease's centre (0.05 off bulge 1's) to the middle.
        val centre = cnv[3].point("center").let { PointF(it.x - .05f, it.y - .05f) }
        val scotoma = cnv[10].point("mPosition")
        // The midpoint is taken per axis as (centre + 0.5) / 2; for example, a centre x of 0.3
        // would put the scotoma x at 0.4.
        assertEquals((centre.x + .5f) / 2, scotoma.x, D)
        assertEquals((centre.y + .5f) / 2, scotoma.y, D)

        val glaucoma = build(host, 8)
        assertEquals(.75f, glaucoma[2].float("contrast"), D)
        assertEquals(.85f, glaucoma[3].float("saturation"), D)
        // Glaucoma's vignette at build: centred at (0.35, 0.35), with start 0.75 and end 0.875
        // leaving a band 0.125 wide.
        assertEquals(.35f, glaucoma[4].point("mVignetteCenter").x, D)
        assertEquals(.35f, glaucoma[4].point("mVignetteCenter").y, D)
        assertEquals(.75f, glaucoma[4].float("mVignetteStart"), D)
        assertEquals(.875f, glaucoma[4].float("mVignetteEnd"), D)

        val cataract = build(host, 9)
        // Cataract's blur and the intensity of the member at 3, both read at build.
        assertEquals(1.24f, cataract[2].float("blurSize"), D)
        assertEquals(.812f, cataract[3].float("intensity"), D)
    }

    @Test
    fun threePointCurvesPassThroughTheirPointsAndHoldTheirEndsOutsideThem() {
        val host = start(GalleryActivity::class.java)
        val dme = build(host, 7)
        // At 25 the DME values sit on the first stretch of their curves; dme[3]'s scale has not
        // yet left 0.
        GPUImageFilterTools.setSeverity(25)
        assertEquals(.29375f, dme[2].float("scale"), D)
        assertEquals(.19375f, dme[2].float("radius"), D)
        assertEquals(0f, dme[3].float("scale"), D)
        assertEquals(.5875f, dme[7].float("mScaleForScreen"), D)
        GPUImageFilterTools.setSeverity(65)
        // Between 25 and 65, dme[3]'s scale climbs from 0 to 0.5.
        assertEquals(.5f, dme[3].float("scale"), D)
        GPUImageFilterTools.setSeverity(100)
        assertEquals(.05f, dme[2].float("scale"), D)
        assertEquals(.05f, dme[5].float("scale"), D)
        // At 100 the DME scotoma sits at the centre of the picture.
        assertEquals(.5f, dme[7].point("mPosition").x, D)
        assertEquals(.5f, dme[7].point("mPosition").y, D)

        val vmt = build(host, 6)
        assertEquals(.083333f, vmt[2].float("mScale"), D)
        assertEquals(.082222f, vmt[2].float("mRadius"), D)
        assertEquals(.94f, vmt[3].float("contrast"), D)
        assertEquals(.133333f, vmt[5].float("radius"), D)
        assertEquals(.4f, vmt[6].float("mScaleForScreen"), D)
        // At 20, below the start of VMT's curves, radius and contrast hold their end values of 0
        // and 1.
        GPUImageFilterTools.setSeverity(20)
        assertEquals(0f, vmt[5].float("radius"), D)
        assertEquals(1f, vmt[3].float("contrast"), D)

        val cataract = build(host, 9)
        assertEquals(.1f, cataract[4].float("distance"), D)
        GPUImageFilterTools.setSeverity(25)
        // Cataract's distance halves, from 0.1 at build to 0.05 at 25.
        assertEquals(.05f, cataract[4].float("distance"), D)

        // CRVO is built at a fixed 30% and moves the slider there.
        val crvo = build(host, 1)
        // The build moved the host's own slider, so the gallery's seek bar is read to see it at
        // 30.
        assertEquals(30, host.findViewById<SeekBar>(R.id.seekBar).progress)
        assertEquals(.832f, crvo[3].float("contrast"), D)
        assertEquals(.86f, crvo[4].float("saturation"), D)
        assertEquals(.182f, crvo[5].float("scale"), D)
        assertEquals(.21f, crvo[5].float("radius"), D)
        assertEquals(.3f, crvo[6].float("scale"), D)
        assertEquals(.238f, crvo[6].float("radius"), D)
        assertEquals(.94f, crvo[7].float("mScaleForScreen"), D)
        assertEquals(.94f, crvo[7].float("mAlpha"), D)
        assertEquals(.7f, crvo[8].float("mAlpha"), D)
    }

    @Test
    fun floatersGrowAndFadeInWithSeverity() {
        val host = start(GalleryActivity::class.java)
        // DR's floaters run from index 5 to 18. The first and last are read at build, and the last
        // again at 20.
        val dr = build(host, 5)
        assertEquals(.95f, dr[4].float("saturation"), D)
        assertEquals(1f, dr[3].float("contrast"), D)
        assertEquals(.04f, dr[5].float("mScaleForScreen"), D)
        assertEquals(.333741f, dr[5].float("mAlpha"), D)
        assertEquals(.174540f, dr[18].float("mScaleForScreen"), D)
        assertEquals(1.063333f, dr[18].float("mAlpha"), D)
        // At 20 the last floater has gone entirely: no size and no alpha.
        GPUImageFilterTools.setSeverity(20)
        assertEquals(0f, dr[18].float("mScaleForScreen"), D)
        assertEquals(0f, dr[18].float("mAlpha"), D)

        // DME's five floaters share DR's curves, spread over five.
        val dme = build(host, 7)
        GPUImageFilterTools.setSeverity(100)
        assertEquals(.377645f, dme[12].float("mScaleForScreen"), D)
        assertEquals(1.45f, dme[12].float("mAlpha"), D)

        // CRVO's floaters are fixed at 60%, where those from the eleventh on have shrunk away.
        val crvo = build(host, 1)
        // CRVO's floaters start at index 9, so index 19 is the eleventh.
        assertEquals(.064f, crvo[9].float("mScaleForScreen"), D)
        assertEquals(.304762f, crvo[9].float("mAlpha"), D)
        assertEquals(0f, crvo[19].float("mScaleForScreen"), D)

        // BRVO's floaters keep their start values whatever the severity.
        val brvo = build(host, 3)
        // Severity 80 is set after the BRVO build, yet the floaters read below keep their built
        // values.
        GPUImageFilterTools.setSeverity(80)
        assertEquals(.1f, brvo[8].float("mScaleForScreen"), D)
        assertEquals(.3f, brvo[11].float("mScaleForScreen"), D)
        assertEquals(.9f, brvo[11].float("mAlpha"), D)
    }

    @Test
    fun floatersFollowThePhoneThroughTheLinearAccelerationSensor() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Added before the screen starts, because the assertion after the start expects the screen
        // to have registered with it already.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        sensors.addSensor(sensor)
        val camera = camera(1)
        // Exactly one listener, registered for this sensor; single fails otherwise.
        assertTrue(sensors.hasListener(sensors.listeners.single(), sensor))
        // Members from index 9 on in CRVO's group are its floaters.
        val floaters = filters(camera.findViewById(R.id.surfaceView)).drop(9)
        // Expected offsets are given in dp and scaled by density to match the pixel fields.
        val dp = camera.resources.displayMetrics.density
        // Half a g to the right and a twentieth of a g up: offsets 75 dp (capped) and -50 dp, floater i at offset / i + i.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(SensorManager.GRAVITY_EARTH / 2, -SensorManager.GRAVITY_EARTH / 20, 0f)).setTimestamp(1).build(), sensor)
        // The first floater does not move. For floaters[2], i = 2 gives 75 / 2 + 2 = 39.5 dp
        // across and -50 / 2 + 2 = -23 dp vertically.
        assertEquals(0f, floaters[0].float("mToXPx"), D)
        assertEquals(39.5f * dp, floaters[2].float("mToXPx"), D)
        assertEquals(-23f * dp, floaters[2].float("mToYPx"), D)
        // Under 0.025 g the floaters stay put.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
            .setValues(floatArrayOf(SensorManager.GRAVITY_EARTH / 50, 0f, 0f)).setTimestamp(2).build(), sensor)
        // GRAVITY_EARTH / 50 is 0.02 g, under the threshold, so the earlier offset stays.
        assertEquals(39.5f * dp, floaters[2].float("mToXPx"), D)

        // Each filter built replaces the last one's listener, and leaving the screen removes it.
        build(camera, 5)
        // Built through a controller so it can be destroyed below.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java).setup()
        build(gallery.get(), 7)
        assertEquals(1, sensors.listeners.size)
        gallery.destroy()
        // Destroying the gallery, whose group holds the last listener, leaves no listener
        // registered.
        assertTrue(sensors.listeners.isEmpty())
    }
}
