/*
 * Builds the GPUImage filter chains that simulate each eye disease on the camera image, and
 * retunes them from a 0–100 severity value. A caller picks a disease by index through showDialog
 * or setSelectedFilter. createFilterForType then removes any accelerometer listener and runs the
 * matching builder. The builder stores its filters in this object's fields, stacks them on the
 * two-blur base from createPeripheralVisionFilter and records filterType, and most builders then
 * call setSeverity, which uses filterType to pick a severity method that maps the percentage
 * through getValueWithInitial or getValueForInput onto the stored filters. The CRVO, BRVO, DR and
 * DME builders also register a linear-acceleration listener that shifts their floater overlays as
 * the device moves, and FilterAdjuster separately maps a percentage onto a single stock library
 * filter.
 */
package com.hms.hmspatient

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.opengl.Matrix
import android.view.Surface

import com.hms.hmspatient.activity.CameraActivity
import com.hms.hmspatient.filters.GPUImageAlphaNormalBlendFilter
import com.hms.hmspatient.filters.GPUImageCircleVignetteFilter
import com.hms.hmspatient.filters.GPUImageGaussianSelectiveBlurFilter
import com.hms.hmspatient.filters.GPUImageGaussianSpotBlurFilter
import com.hms.hmspatient.filters.GPUImageSmoothBulgeDistortionFilter
import com.hms.hmspatient.filters.GPUImageSpotContrastFilter
import com.hms.hmspatient.filters.GPUImageSpotSaturationFilter

import java.util.LinkedList

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3ConvolutionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBilateralBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBoxBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorBalanceFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageCrosshatchFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageDissolveBlendFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGlassSphereFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHighlightShadowFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageLevelsFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageOpacityFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageRGBFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSobelEdgeDetectionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSphereRefractionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageThresholdEdgeDetectionFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTransformFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageTwoInputFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter

/**
 * A singleton, so the builders, the severity methods and the sensor callback all reach the same
 * filter instances without passing them around. Its state belongs to whichever builder ran last,
 * so only one disease chain can be tuned at a time.
 */
object GPUImageFilterTools {
    /**
     * Filters of the chain built last. Several builders reuse the same field (contrast,
     * saturation, blur, scotoma, bulge1 to bulge4), so after a switch these hold the new disease's
     * instances, and any field a builder doesn't set keeps its earlier value.
     */
    private var contrast: GPUImageContrastFilter? = null
    private var saturation: GPUImageSaturationFilter? = null
    var blur: GPUImageGaussianBlurFilter? = null
    private var outerScotoma: GPUImageAlphaNormalBlendFilter? = null
    private var scotoma: GPUImageAlphaNormalBlendFilter? = null
    /**
     * Copy of center that the scotoma is drawn at. The severity methods move it from center toward
     * the screen middle (0.5, 0.5) in proportion to the percentage, while center keeps the
     * starting point, so each call can recompute the move from scratch.
     */
    private var scotomaCenter: PointF? = null
    /**
     * Random lesion point in 0..1 screen coordinates, picked by a builder. The Dry AMD, Wet AMD,
     * Myopic CNV and DME severity methods do nothing while it is null.
     */
    private var center: PointF? = null
    private var peripheralBlur: GPUImageGaussianSelectiveBlurFilter? = null
    private var bulge1: GPUImageBulgeDistortionFilter? = null
    private var bulge2: GPUImageBulgeDistortionFilter? = null
    private var mSpotContrast: GPUImageSpotContrastFilter? = null
    private var mSpotSaturation: GPUImageSpotSaturationFilter? = null
    private var mSpotblur: GPUImageGaussianSpotBlurFilter? = null
    private var mCenter: PointF? = null
    private var mBulge1: GPUImageBulgeDistortionFilter? = null
    private var mBulge2: GPUImageBulgeDistortionFilter? = null
    private var mScotoma: GPUImageAlphaNormalBlendFilter? = null
    /**
     * Floater overlays of the current chain: 14 for CRVO and DR, 5 for DME and 4 for BRVO. The
     * sensor callback moves them, and severityForDR and severityForDME resize and fade them by
     * array position.
     */
    private var mFloaters: Array<GPUImageAlphaNormalBlendFilter?>? = null
    private var smoothBulge: GPUImageSmoothBulgeDistortionFilter? = null
    private var swirl: GPUImageSwirlFilter? = null
    private var bulge3: GPUImageBulgeDistortionFilter? = null
    private var bulge4: GPUImageBulgeDistortionFilter? = null
    private var centerBulge: GPUImageBulgeDistortionFilter? = null
    private var spotBlur: GPUImageGaussianSpotBlurFilter? = null
    private var mVignette: GPUImageCircleVignetteFilter? = null
    /**
     * Set by showDialog and setSelectedFilter before any builder runs; the private builders are
     * reached only through those two. registerSensorListener dereferences it with !!.
     */
    private var mSensorManager: SensorManager? = null
    /**
     * The listener registerSensorListener added last and the manager it was added to, kept so that
     * unregisterSensorListener can remove it.
     */
    private var mSensorListener: SensorEventListener? = null
    private var mSensorListenerManager: SensorManager? = null
    private var mLinearAccelerometer: Sensor? = null
    private var mLastSensorTimestamp: Long = 0
    private var mSepia: GPUImageSepiaToneFilter? = null
    private var mHaze: GPUImageHazeFilter? = null
    private var mContrast: GPUImageContrastFilter? = null
    private var mSaturation: GPUImageSaturationFilter? = null
    private var mBlur: GPUImageGaussianBlurFilter? = null
    /**
     * Which builder ran last; it is always the dialog index plus one (1 for Dry AMD through 10 for
     * Cataract). setSeverity dispatches on it, and 0 (nothing built yet), 2 (CRVO) and 4 (BRVO)
     * have no branch there.
     */
    var filterType = 0

    /**
     * Tuning values for the severity curves. Where a Lag value is used, it is passed as lag to
     * getValueWithInitial or getDomainForLag, so a lag of 0.3 holds the value at its start until
     * 30%. Initial, Mid and Terminal values are the curve's points at the start, the middle and
     * 100%.
     */
    private const val blurSizeLag = 0f
    private const val bulge1InnerRadius = 0f
    private const val bulge1RadiusLag = 0f
    private const val bulge1RadiusTerminal = 0f
    private const val bulge1ScaleLag = 0f
    private val bulge1ScaleTerminal = 0f
    private const val bulge2RadiusLag = 0f
    private const val bulge2RadiusTerminal = 0f
    private const val bulge2ScaleMid = 0f
    private const val bulge2ScaleTerminal = 0f
    private const val outerScotomaAlphaLag = 0f
    private const val outerScotomaAlphaTerminal = 0f
    private const val scotomaAlphaLag = 0f
    private val scotomaScaleLag = 0f
    /**
     * Floater motion settings for applyDefaultFloaterAnimation. An acceleration above 0.001 g
     * starts a move. It is multiplied by 1000 and capped at 75 to give an offset, and the floaters
     * move only if that offset passes 25.
     */
    private var NVSAccelerationSensitivity = 1000f
    private var NVSAccelerationThreshold = 0.001f
    private var NVSFloaterAnimationThreshold = 25f
    /**
     * Divisor in getAlphaForFloaterAtIndex and getScaleForFloaterAtIndex, so those spread their
     * values over 14 positions whatever the array's actual size.
     */
    private const val NVSFloaterCount = 14
    private const val blurAspectRatio = 1.3f
    /**
     * Radius of the outermost floater ring: floater 0 of CRVO, DR and BRVO is placed 0.45 from the
     * screen middle before the y adjustment, and later floaters move inward.
     */
    private var blurRadiusInitial = 0.45f
    private const val blur1BlurSizeInitial = 1.3f
    private const val blur1ExcludeBlurSizeInitial = 0.2f
    private const val blur1ExcludeCircleRadiusInitial = 0.7f
    private const val blur2BlurSizeInitial = 0.8f
    private const val blur2ExcludeBlurSizeInitial = 0.2f
    private var blur2ExcludeCircleRadiusInitial = 0.5f
    private const val blurSizeInitial = 1.5f
    private const val blurSizeTerminal = 0.3f
    private const val bulge1OuterRadius = 0.05f
    private const val bulge1RadiusInitial = 0.3f
    private var bulge1RadiusMid = 0.15f
    private const val bulge1ScaleInitial = 0.2f
    private var bulge1ScaleMid = 0.15f
    private const val bulge2InnerRadius = 0.05f
    private var bulge2OuterRadius = 0.1f
    /**
     * Besides setting the CRVO bulge radius, this serves as the lag in getAlphaForFloaterAtIndex
     * and as a cap in getScaleForFloaterAtIndex.
     */
    private var bulge2RadiusInitial = 0.25f
    private const val bulge2RadiusMid = 0.2f
    private var bulge2ScaleInitial = 0.3f
    private const val bulge2ScaleLag = 0.3f
    private const val contrastInitial = 0.7f
    private const val contrastMid = 0.9f
    private var contrastTerminal = 1f
    private const val outerScotomaAlphaInitial = 1f
    private const val saturationInitial = 0.8f
    private const val saturationMid = 0.9f
    private const val saturationTerminal = 1f
    private const val scotomaAlphaInitial = 1f
    private const val scotomaAlphaTerminal = 0.8f
    private const val scotomaScaleInitial = 1f
    private const val scotomaScaleTerminal = 0.8f
    private const val blurRadiusMid = 0.2f
    private var swirlRadiusTerminal = 0.05f
    private var scotomaScaleMiddle = 0.95f
    private var bulge4ScaleLag = 0.6f
    /**
     * Also the x of the BRVO lesion center when the top variant is chosen.
     */
    private var sBlurRadiusInitial = 0.4f
    private var sBlurSizeInitial = 1.5f
    private var sBulge2InnerRadius = 0.02f
    private var sBulge2OuterRadius = 0.08f
    private var sFloaterAlphaInitial = 0.9f
    private var sFloaterAlphaLag = 0.25f
    private var peripheralBlurExcludeCircleRadiusInitial = 0.3f
    private var bulge4ScaleInitial = -0.1f
    private const val sepiaIntensityInitial = 0.1f

    /**
     * Shows the ten disease names and builds the one picked. The clicked position, not the
     * FilterType list, selects the builder, so the order of these addFilter calls must match the
     * indices in createFilterForType. The sensor manager is fetched first so a builder that
     * registers a listener finds it set, and context must be an Activity for those builders, since
     * onSensorChangedCRVO casts it.
     */
    fun showDialog(context: Context, listener: (GPUImageFilter) -> Unit) {
        mSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mLinearAccelerometer = mSensorManager!!.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        val filterList = FilterList()
        filterList.addFilter("Dry AMD", FilterType.DRY_AMD)
        filterList.addFilter("CRVO", FilterType.CRVO)
        filterList.addFilter("Wet AMD", FilterType.WET_AMD)
        filterList.addFilter("BRVO", FilterType.BRVO)
        filterList.addFilter("Myopic CNV", FilterType.Myopic_CNV)
        filterList.addFilter("Diabetic Retinopathy", FilterType.DR)
        filterList.addFilter("VMT", FilterType.VMT)
        filterList.addFilter("DME", FilterType.DME)
        filterList.addFilter("Glaucoma", FilterType.Glaucoma)
        filterList.addFilter("Cataract", FilterType.Cataract)
        val builder = AlertDialog.Builder(context)
        builder.setTitle("Choose a filter")
        // Every builder returns its group, so the result is never null, but the nullable type
        // makes the let necessary.
        builder.setItems(filterList.names.toTypedArray()) { _, item -> createFilterForType(context, item)?.let(listener) }
        builder.create().show()
    }

    /**
     * Builds the filter for diseaseIndex without a dialog, after fetching the sensor manager the
     * sensor-driven builders need. Indices 0 to 9 map to Dry AMD through Cataract, and any other
     * value falls back to Dry AMD.
     */
    fun setSelectedFilter(context: Context, diseaseIndex: Int): GPUImageFilter? {
        mSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mLinearAccelerometer = mSensorManager!!.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        return createFilterForType(context, diseaseIndex)
    }

    /**
     * Registers a listener at the fastest rate, routed to onSensorChangedCRVO. mSensorManager must
     * be set first, by showDialog or setSelectedFilter. createFilterForType removes the previous
     * filter's listener before building, so at most one is registered.
     */
    private fun registerSensorListener(context: Context) {
        // Keeps the manager that received the listener, so unregisterSensorListener removes it
        // from that same manager even if mSensorManager is replaced later.
        mSensorListenerManager = mSensorManager
        // The anonymous listener captures context, and the manager keeps both referenced until
        // unregisterSensorListener runs.
        mSensorManager!!.registerListener(object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                onSensorChangedCRVO(event, context)
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }.also { mSensorListener = it }, mLinearAccelerometer, SensorManager.SENSOR_DELAY_FASTEST)
    }

    /**
     * Removes the listener registerSensorListener added, if any; the screens showing these filters
     * call it when they are destroyed.
     */
    fun unregisterSensorListener() {
        // When nothing is registered, the stored manager is null and the call does nothing.
        // Clearing both fields makes a repeated call a no-op as well.
        mSensorListenerManager?.unregisterListener(mSensorListener)
        mSensorListener = null
        mSensorListenerManager = null
    }

    /**
     * Feeds the screen-aligned acceleration, in g, to applyDefaultFloaterAnimation together with
     * the current floater array and the NVS tuning values.
     */
    private fun onAccelerometerChange(context: Context, x: Float, y: Float, z: Float) {
        applyDefaultFloaterAnimation(context, mFloaters, x, y, z, NVSAccelerationThreshold, NVSFloaterAnimationThreshold, NVSAccelerationSensitivity, NVSFloaterMovementTime)
    }

    /**
     * Removes the previous listener first, so switching from one sensor-driven disease to another
     * never leaves two listeners driving one mFloaters array. The new builder registers its own
     * listener if it needs one.
     */
    private fun createFilterForType(context: Context, diseaseIndex: Int): GPUImageFilter? {
        var filter: GPUImageFilter? = null
        unregisterSensorListener()

        when (diseaseIndex) {
            0 -> {
                filter = createDryAMDFilter(context)
            }
            1 -> {
                filter = createCRVOFilter(context)
            }
            2 -> {
                filter = createWetAMDFilter(context)
            }
            3 -> {
                filter = createBRVOFilter(context)
            }
            4 -> {
                filter = createMyopicCNVFilter(context)
            }
            5 -> {
                filter = createDRFilter(context)
            }
            6 -> {
                filter = createVMTFilter(context)
            }
            7 -> {
                filter = createDMEFilter(context)
            }
            8 -> {
                filter = createGlaucomaFilter(context)
            }
            9 -> {
                filter = createCataractFilter(context)
            }
            else -> {
                // Out-of-range indices, negatives included, build the Dry AMD chain, which sets
                // filterType to 1.
                filter = createDryAMDFilter(context)
            }
        }

        return filter
    }

    /**
     * Cataract chain: the base blurs, then a Gaussian blur, sepia and haze, stored in mBlur,
     * mSepia and mHaze, which severityForCataract checks and updates.
     */
    private fun createCataractFilter(context: Context): GPUImageFilter? {
        filterType = 10
        mBlur = GPUImageGaussianBlurFilter(0.2f)
        mSepia = GPUImageSepiaToneFilter(sepiaIntensityInitial)
        mHaze = GPUImageHazeFilter()
        mHaze!!.setDistance(0f)
        val group = createPeripheralVisionFilter()
        group.addFilter(mBlur)
        group.addFilter(mSepia)
        group.addFilter(mHaze)
        // setSeverity has to come after filterType and the fields are set, since it dispatches on
        // filterType and dereferences those fields. At 80% it gives sepia 0.812, blur size 1.24
        // and haze distance 0.1.
        setSeverity(80)
        return group
    }

    /**
     * Glaucoma chain: the base blurs, then contrast, saturation and a circular vignette.
     * setSeverity(50) replaces the constructor values with contrast 0.75, saturation 0.85,
     * vignette center (0.35, 0.35), start 0.75 and end 0.875.
     */
    private fun createGlaucomaFilter(context: Context): GPUImageFilter? {
        filterType = 9
        mContrast = GPUImageContrastFilter(0.6f)
        mSaturation = GPUImageSaturationFilter(0.7f)
        mVignette = GPUImageCircleVignetteFilter(PointF(0.5f, 0.5f),
                floatArrayOf(0f, 0f, 0f), 0f, 0.25f)
        val group = createPeripheralVisionFilter()
        group.addFilter(mContrast)
        group.addFilter(mSaturation)
        group.addFilter(mVignette)
        setSeverity(50)
        return group
    }

    /**
     * DME chain: four bulges at random points in rings that get closer to the middle, a blur, a
     * scotoma and five floaters whose size and alpha come from the DR floater helpers. It
     * registers the sensor listener, so moving the device shifts the floaters.
     */
    private fun createDMEFilter(context: Context): GPUImageFilter? {
        filterType = 8
        registerSensorListener(context)
        center = getRandomPointFromCenterWithInnerRadius(.05f, .15f)
        blur = GPUImageGaussianBlurFilter(.5f)
        bulge1 = GPUImageBulgeDistortionFilter(.15f, .2f, getRandomPointFromCenterWithInnerRadius(.25f, .3f))
        bulge2 = GPUImageBulgeDistortionFilter(.1f, 0.0f, getRandomPointFromCenterWithInnerRadius(.2f, .3f))
        bulge3 = GPUImageBulgeDistortionFilter(.15f, 0.0f, getRandomPointFromCenterWithInnerRadius(.1f, .2f))
        bulge4 = GPUImageBulgeDistortionFilter(.1f, 0.0f, getRandomPointFromCenterWithInnerRadius(0f, .1f))
        scotoma = GPUImageAlphaNormalBlendFilter(context, R.drawable.scotoma)
        // A separate PointF, so severityForDME can move it toward the middle while center keeps
        // the starting point.
        scotomaCenter = PointF(((center)!!).x, (center)!!.y)
        scotoma!!.setCenterPosition(scotomaCenter)
        scotoma!!.setScaleForScreen(0f)
        val group = createPeripheralVisionFilter()
        group.addFilter(bulge1)
        group.addFilter(bulge2)
        group.addFilter(bulge3)
        group.addFilter(bulge4)
        group.addFilter(blur)
        group.addFilter(scotoma)
        // Floaters start invisible (scale and alpha 0) until setSeverity sizes them. Only i = 4
        // has i / 5 above 0.75 and asks for hard edges.
        mFloaters = arrayOfNulls(5)
        var i = 0
        while (i < 5) {
            val offset = getRandomPointFromCenterWithInnerRadius(.2f, .55f)
            mFloaters!![i] = GPUImageAlphaNormalBlendFilter(context,
                    getRandomFloaterImageWithHardEdges((i / 5f > .75f)))
            mFloaters!![i]!!.setScaleForScreen(0f)
            mFloaters!![i]!!.setOffsetPosition(offset)
            mFloaters!![i]!!.setAlpha(0f)
            group.addFilter(mFloaters!![i]!!)
            i++
        }
        // At 40% the DR scale formula still gives 0, because it stays at 0 up to 76%, so the DME
        // floaters stay hidden at this starting severity.
        setSeverity(40)
        return group
    }

    /**
     * Selects the small drawable sets below. getRandomFloaterImageWithHardEdges clears it on each
     * call with hardEdges true and otherwise leaves it unchanged.
     */
    private var SMALL = false
    /**
     * Returns a random floater drawable id from one of four sets of eleven. SMALL chooses small or
     * normal size, and the parity of r chooses hard or soft edges. hardEdges acts only by
     * resetting SMALL.
     */
    internal fun getRandomFloaterImageWithHardEdges(hardEdges: Boolean): Int {
        // r is non-negative, so randomIndex is 0 to 10 and the else branches return 0 only for
        // values outside that range. An even r selects the hard-edge drawables; r stays within the
        // integers a double holds exactly, so even and odd are equally likely.
        val r = Math.round(Math.random() * Int.MAX_VALUE)
        val randomIndex = (r % 11).toInt()
        val hardEdged = r % 2 == 0L
        SMALL = if (hardEdges) false else SMALL
        return if (SMALL && hardEdged) {
            when (randomIndex) {
                0 -> R.drawable.smallfloaterhard0
                1 -> R.drawable.smallfloaterhard1
                2 -> R.drawable.smallfloaterhard2
                3 -> R.drawable.smallfloaterhard3
                4 -> R.drawable.smallfloaterhard4
                5 -> R.drawable.smallfloaterhard5
                6 -> R.drawable.smallfloaterhard6
                7 -> R.drawable.smallfloaterhard7
                8 -> R.drawable.smallfloaterhard8
                9 -> R.drawable.smallfloaterhard9
                10 -> R.drawable.smallfloaterhard10
                else -> 0
            }
        } else if (hardEdged) {
            when (randomIndex) {
                0 -> R.drawable.floaterhard0
                1 -> R.drawable.floaterhard1
                2 -> R.drawable.floaterhard2
                3 -> R.drawable.floaterhard3
                4 -> R.drawable.floaterhard4
                5 -> R.drawable.floaterhard5
                6 -> R.drawable.floaterhard6
                7 -> R.drawable.floaterhard7
                8 -> R.drawable.floaterhard8
                9 -> R.drawable.floaterhard9
                10 -> R.drawable.floaterhard10
                else -> 0
            }
        } else if (SMALL) {
            when (randomIndex) {
                0 -> R.drawable.smallfloater0
                1 -> R.drawable.smallfloater1
                2 -> R.drawable.smallfloater2
                3 -> R.drawable.smallfloater3
                4 -> R.drawable.smallfloater4
                5 -> R.drawable.smallfloater5
                6 -> R.drawable.smallfloater6
                7 -> R.drawable.smallfloater7
                8 -> R.drawable.smallfloater8
                9 -> R.drawable.smallfloater9
                10 -> R.drawable.smallfloater10
                else -> 0
            }
        } else {
            when (randomIndex) {
                0 -> R.drawable.floater0
                1 -> R.drawable.floater1
                2 -> R.drawable.floater2
                3 -> R.drawable.floater3
                4 -> R.drawable.floater4
                5 -> R.drawable.floater5
                6 -> R.drawable.floater6
                7 -> R.drawable.floater7
                8 -> R.drawable.floater8
                9 -> R.drawable.floater9
                10 -> R.drawable.floater10
                else -> 0
            }
        }
    }

    /**
     * VMT chain: the base blurs, then a smooth bulge, contrast, saturation, a swirl and a scotoma,
     * all centered on one random point near the middle. Most tuned values start at 0 or 1, and
     * setSeverity(40) sets the real ones through severityForVMT.
     */
    private fun createVMTFilter(context: Context): GPUImageFilter? {
        filterType = 7
        val offset = getRandomPointFromCenterWithInnerRadius(0f, .1f)
        // Shifts the point 0.075 toward smaller y. With a ring radius of at most 0.1 the point
        // lands between y 0.325 and 0.525, and the lift in getRandomPointFromCenterWithInnerRadius
        // never applies because it needs a y offset above 0.2.
        offset.y = offset.y - .075f
        mSpotblur = GPUImageGaussianSpotBlurFilter()
        mSpotblur!!.setBlurCenter(offset)
        mSpotblur!!.setBlurSize(0f)
        mSpotblur!!.setBlurRadius(0f)
        // The swirl starts with radius 0. severityForVMT grows the radius and leaves the 0.1 angle
        // unchanged.
        swirl = GPUImageSwirlFilter(0f, .1f, offset)
        smoothBulge = GPUImageSmoothBulgeDistortionFilter(
                0f, 0f, offset)
        contrast = GPUImageContrastFilter(1f)
        saturation = GPUImageSaturationFilter(1f)
        scotoma = GPUImageAlphaNormalBlendFilter(context, R.drawable.vmascotoma)
        scotoma!!.setCenterPosition(offset)
        scotoma!!.setScaleForScreen(0f)
        val group = createPeripheralVisionFilter()
        group.addFilter(smoothBulge)
        group.addFilter(contrast)
        group.addFilter(saturation)
        group.addFilter(swirl)
        group.addFilter(scotoma)
        setSeverity(40)
        return group
    }

    /**
     * Passed as the last argument of setOffsetPosition each time the sensor moves the floaters.
     */
    private var NVSFloaterMovementTime = 250
    /**
     * DR chain: the base blurs, a blur, contrast, saturation and 14 floaters spread from the outer
     * ring inward. severityForDR tunes saturation and the floaters; its contrast curve runs from 1
     * to contrastTerminal, both 1 as set here.
     */
    private fun createDRFilter(context: Context): GPUImageFilter? {
        registerSensorListener(context)
        filterType = 6
        contrast = GPUImageContrastFilter(1f)
        saturation = GPUImageSaturationFilter(1f)
        blur = GPUImageGaussianBlurFilter(0f)
        val group = createPeripheralVisionFilter()
        group.addFilter(blur)
        group.addFilter(contrast)
        group.addFilter(saturation)
        mFloaters = arrayOfNulls(14)
        var i = 0
        while (i < 14) {
            val t = i / 14f
            // Floater i sits in a thin ring whose inner radius shrinks from 0.45 as i grows. For i
            // = 7, t = 0.5 and the ring runs from 0.225 to 0.25.
            val innerCutoff = blurRadiusInitial * (1 - t)
            val offset = getRandomPointFromCenterWithInnerRadius(innerCutoff, innerCutoff + 0.05f * t)
            mFloaters!![i] = GPUImageAlphaNormalBlendFilter(context,
                    getRandomFloaterImageWithHardEdges((t > .75f)))
            mFloaters!![i]!!.setScaleForScreen(0f)
            mFloaters!![i]!!.setOffsetPosition(offset)
            mFloaters!![i]!!.setAlpha(0f)
            group.addFilter(mFloaters!![i])
            i++
        }
        // At 80%, saturation becomes 0.95, and floater i gets scale 0.04 × 1.12^i, from 0.04 for
        // the first to about 0.17 for the last.
        setSeverity(80)
        return group
    }

    /**
     * Myopic CNV chain: a strong peripheral blur with a clear circle of radius 0.3, four bulges
     * placed diagonally 0.05 from a random center, a blur, contrast, saturation and a scotoma.
     * severityForMyopicCNV shrinks the bulges toward 0 as severity rises, while the scotoma grows
     * and moves to the middle.
     */
    private fun createMyopicCNVFilter(context: Context): GPUImageFilter? {
        filterType = 5
        center = getRandomPointFromCenterWithInnerRadius(.05f, .1f)
        peripheralBlur = GPUImageGaussianSelectiveBlurFilter()
        peripheralBlur!!.setBlurSize(5f)
        peripheralBlur!!.setExcludeBlurSize(0.2f)
        peripheralBlur!!.setExcludeCircleRadius(peripheralBlurExcludeCircleRadiusInitial)
        peripheralBlur!!.setAspectRatio()
        bulge1 = GPUImageBulgeDistortionFilter(0.1f, 0.1f,
                PointF(((center)!!).x + 0.05f, (center)!!.y + 0.05f))
        bulge2 = GPUImageBulgeDistortionFilter(.1f, bulge2ScaleInitial,
                PointF(((center)!!).x - 0.05f, (center)!!.y - 0.05f))
        bulge3 = GPUImageBulgeDistortionFilter(.1f, 0.2f,
                PointF(((center)!!).x - 0.05f, (center)!!.y - 0.05f))
        bulge4 = GPUImageBulgeDistortionFilter(.2f, bulge4ScaleInitial,
                PointF(((center)!!).x - 0.05f, (center)!!.y + 0.05f))
        blur = GPUImageGaussianBlurFilter(0f)
        contrast = GPUImageContrastFilter(1f)
        saturation = GPUImageSaturationFilter(1f)
        scotoma = GPUImageAlphaNormalBlendFilter(context, R.drawable.scotoma)
        scotomaCenter = PointF(((center)!!).x, (center)!!.y)
        scotoma!!.setCenterPosition(scotomaCenter)
        scotoma!!.setScaleForScreen(0f)
        val group = createPeripheralVisionFilter()
        group.addFilter(peripheralBlur)
        group.addFilter(bulge1)
        group.addFilter(bulge2)
        group.addFilter(bulge3)
        group.addFilter(bulge4)
        group.addFilter(blur)
        group.addFilter(contrast)
        group.addFilter(saturation)
        group.addFilter(scotoma)
        setSeverity(50)
        return group
    }

    /**
     * Sensor callback for every disease that registers a listener, not only CRVO. It rotates the
     * device-frame x and y into screen axes for the current display rotation, so floater offsets
     * follow the screen however the device is held, then scales all three axes to units of g.
     */
    private fun onSensorChangedCRVO(event: SensorEvent?, context: Context?) {
        // event must not be null, since the !! throws; events from any other sensor type are
        // ignored.
        if (event!!.sensor.type != Sensor.TYPE_LINEAR_ACCELERATION) {
            return
        }
        mLastSensorTimestamp = event.timestamp
        val screenZ = event.values[2]
        // The context captured at registration must be an Activity; any other Context throws a
        // ClassCastException here.
        val screenRotation = ((context as Activity).windowManager.defaultDisplay.rotation)
        var screenX = 0f
        var screenY = 0f
        // Any rotation other than these four leaves x and y at 0. Example at ROTATION_90: device
        // values (1, 2) become screen values (-2, 1).
        when (screenRotation) {
            Surface.ROTATION_0 -> {
                screenX = event.values[0]
                screenY = event.values[1]
            }
            Surface.ROTATION_90 -> {
                screenX = -event.values[1]
                screenY = event.values[0]
            }
            Surface.ROTATION_180 -> {
                screenX = -event.values[0]
                screenY = -event.values[1]
            }
            Surface.ROTATION_270 -> {
                screenX = event.values[1]
                screenY = -event.values[0]
            }
        }
        // Dividing by standard gravity turns m/s² into g. For example, 0.49 m/s² becomes about
        // 0.05 g, which at sensitivity 1000 gives an offset of 50, enough to pass the floater
        // threshold of 25.
        onAccelerometerChange(context, screenX / SensorManager.GRAVITY_EARTH, screenY / SensorManager.GRAVITY_EARTH, screenZ / SensorManager.GRAVITY_EARTH)
    }

    /**
     * CRVO chain: the base blurs, a box blur kept in a local variable, contrast, saturation, two
     * bulges, an inner scotoma at center, a full-screen ischemic overlay and 14 gray floaters.
     * setSeverity has no CRVO branch, so this builder sets the seek bar to 30 itself and applies
     * the 30% values inline below.
     */
    private fun createCRVOFilter(context: Context): GPUImageFilter? {
        registerSensorListener(context)
        filterType = 2
        contrast = GPUImageContrastFilter(contrastInitial)
        saturation = GPUImageSaturationFilter(saturationInitial)
        val blur = GPUImageBoxBlurFilter()
        center = getRandomPointFromCenterWithInnerRadius(0f, .05f)
        // bulge1 sits on the lesion point itself, and bulge2 at a random point 0.05 to 0.1 from
        // the middle.
        bulge1 = GPUImageBulgeDistortionFilter(bulge1RadiusInitial, bulge1ScaleInitial, (center)!!)
        bulge2 = GPUImageBulgeDistortionFilter(bulge2RadiusInitial, bulge2ScaleInitial,
                getRandomPointFromCenterWithInnerRadius(.05f, bulge2OuterRadius))

        //Initialize scotoma images
        scotomaCenter = PointF(((center)!!).x, (center)!!.y)
        scotoma = GPUImageAlphaNormalBlendFilter(context, R.drawable.crvoscotomainner)
        scotoma!!.setCenterPosition(scotomaCenter)
        scotoma!!.setScaleForScreen(scotomaScaleInitial)
        scotoma!!.setAlpha(scotomaAlphaInitial)
        outerScotoma = GPUImageAlphaNormalBlendFilter(context, R.drawable.crvoscotomaischemic)
        outerScotoma!!.useScaleCenterCrop()
        outerScotoma!!.setAlpha(outerScotomaAlphaInitial)
        val group = createPeripheralVisionFilter()
        group.addFilter(blur)
        group.addFilter(contrast)
        group.addFilter(saturation)
        group.addFilter(bulge1)
        group.addFilter(bulge2)
        group.addFilter(scotoma)
        group.addFilter(outerScotoma)
        // Floaters are placed like the DR ones but use one gray drawable. They start with the
        // index-based values for severity 0 (floater 0 gets scale 0.1 and alpha about 0.57), which
        // are overwritten further down.
        mFloaters = arrayOfNulls(14)
        var i = 0
        while (i < 14) {
            val t = i / 14f
            val innerCutoff = blurRadiusInitial * (1 - t)
            val offset = getRandomPointFromCenterWithInnerRadius(innerCutoff,
                    innerCutoff + 0.05f * t)
            mFloaters!![i] = GPUImageAlphaNormalBlendFilter(context, R.drawable.grayfloater)
            mFloaters!![i]!!.setScaleForScreen(getScaleForFloaterAtIndex(i, 0))
            mFloaters!![i]!!.setOffsetPosition(offset)
            mFloaters!![i]!!.setAlpha(getAlphaForFloaterAtIndex(i, 0))
            group.addFilter(mFloaters!![i])
            i++
        }
        // The inline values below use 30 for every curve except the floaters, which are set for
        // 60. For example, contrast at 30 is the Lagrange curve through (0, 0.7), (0.5, 0.9) and
        // (1, 1), which gives 0.832.
        CameraActivity.Global_Setter.setSeekBarProgress(30)
        if (center != null) {
            contrast!!.setContrast(getValueForInput(30f, floatArrayOf(0f, .5f, 1f),
                    floatArrayOf(contrastInitial, contrastMid, contrastTerminal)))
            saturation!!.setSaturation(getValueForInput(30f, floatArrayOf(0f, .5f, 1f),
                    floatArrayOf(saturationInitial, saturationMid, saturationTerminal)))
            bulge1!!.setScale(getValueForInput(30f, getDomainForLag(0f),
                    floatArrayOf(bulge1ScaleInitial, bulge1ScaleMid, bulge1ScaleTerminal)))
            // With lag 0.3 the domain starts at 0.3, and x = 0.3 is that first point, so bulge2
            // keeps its initial scale of 0.3.
            bulge2!!.setScale(getValueForInput(30f, getDomainForLag(bulge2ScaleLag),
                    floatArrayOf(bulge2ScaleInitial, bulge2ScaleMid, bulge2ScaleTerminal)))
            bulge1!!.setRadius(getValueForInput(30f, getDomainForLag(0f),
                    floatArrayOf(bulge1RadiusInitial, bulge1RadiusMid, bulge1RadiusTerminal)))
            bulge2!!.setRadius(getValueForInput(30f, getDomainForLag(bulge2RadiusLag),
                    floatArrayOf(bulge2RadiusInitial, bulge2RadiusMid, bulge2RadiusTerminal)))
            scotoma!!.setScaleForScreen(getValueWithInitial(scotomaScaleInitial,
                    scotomaScaleTerminal, 30, scotomaScaleLag))
            scotoma!!.setAlpha(getValueWithInitial(scotomaAlphaInitial,
                    scotomaAlphaTerminal, 30, scotomaAlphaLag))
            // Moves the scotoma 30% of the way from center to the middle; for example, a center x
            // of 0.4 becomes 0.43.
            scotomaCenter!!.x = ((center)!!).x + (.5f - ((center)!!).x) * (30 / 100f)
            scotomaCenter!!.y = ((center)!!).y + (.5f - ((center)!!).y) * (30 / 100f)
            scotoma!!.setCenterPosition(scotomaCenter)
            outerScotoma!!.setAlpha(getValueWithInitial(outerScotomaAlphaInitial,
                    outerScotomaAlphaTerminal, 30, outerScotomaAlphaLag))
            // At 60, floater 0 gets scale about 0.064 and alpha about 0.30 from the index-based
            // curves.
            for (index in mFloaters!!.indices) {
                val filter = mFloaters!![index]
                filter!!.setScaleForScreen(getScaleForFloaterAtIndex(index, 60))
                filter.setAlpha(getAlphaForFloaterAtIndex(index, 60))
            }
        }
        return group
    }

    /**
     * Wet AMD chain: four bulges placed 0.05 diagonally around a random center with alternating
     * scale signs, a center bulge at the screen middle that starts at radius and scale 0,
     * contrast, saturation and a scotoma. The scotoma gets center itself, not a copy, and
     * severityForWetAMD does not move it.
     */
    private fun createWetAMDFilter(context: Context): GPUImageFilter? {
        filterType = 3
        center = getRandomPointFromCenterWithInnerRadius(.05f, .15f)
        bulge1 = GPUImageBulgeDistortionFilter(.1f, -0.1f,
                PointF(((center)!!).x + 0.05f, (center)!!.y - 0.05f))
        bulge2 = GPUImageBulgeDistortionFilter(.1f, 0.05f,
                PointF(((center)!!).x - 0.05f, (center)!!.y + 0.05f))
        bulge3 = GPUImageBulgeDistortionFilter(.1f, -0.05f,
                PointF(((center)!!).x + 0.05f, (center)!!.y + 0.05f))
        bulge4 = GPUImageBulgeDistortionFilter(.1f, 0.05f,
                PointF(((center)!!).x - 0.05f, (center)!!.y - 0.05f))
        centerBulge = GPUImageBulgeDistortionFilter(0f, 0f,
                PointF(.5f, .5f))
        contrast = GPUImageContrastFilter(1f)
        saturation = GPUImageSaturationFilter(1f)
        scotoma = GPUImageAlphaNormalBlendFilter(context, R.drawable.scotoma)
        scotoma!!.setCenterPosition(center)
        scotoma!!.setScaleForScreen(0f)
        val group = createPeripheralVisionFilter()
        group.addFilter(saturation)
        group.addFilter(contrast)
        group.addFilter(bulge4)
        group.addFilter(bulge1)
        group.addFilter(bulge2)
        group.addFilter(bulge3)
        group.addFilter(centerBulge)
        group.addFilter(scotoma)
        // At 60%, the center bulge and every bulge radius (lags 0.65 to 0.8) stay at their start
        // values, while bulge1's scale is -0.16 and the scotoma scale 0.4.
        setSeverity(60)
        return group
    }

    /**
     * BRVO chain: a spot blur, spot contrast and spot saturation around a lesion center at (0.4,
     * 0.3) or (0.6, 0.7), picked by a coin toss, plus two bulges near it, a matching top or bottom
     * scotoma and four gray floaters. setSeverity is not called and has no BRVO branch, so the
     * values set here stay as they are.
     */
    private fun createBRVOFilter(context: Context): GPUImageFilter? {
        filterType = 4
        registerSensorListener(context)
        val topDisease = if (Math.random() > .5) true else false
        val initialCenterX = if (topDisease) sBlurRadiusInitial else 0.6f
        val initialCenterY = if (topDisease) 0.3f else 0.7f
        mCenter = PointF(initialCenterX, initialCenterY)
        mSpotContrast = GPUImageSpotContrastFilter(mCenter)
        mSpotSaturation = GPUImageSpotSaturationFilter(mCenter)
        mSpotblur = GPUImageGaussianSpotBlurFilter()
        // The blur center sits 0.1 from the lesion center in y: toward smaller y for the top
        // variant and toward larger y for the bottom one.
        mSpotblur!!.setBlurCenter(PointF(mCenter!!.x, (if (topDisease) -0.1f else 0.1f) + mCenter!!.y))
        mSpotblur!!.setBlurSize(sBlurSizeInitial)
        mSpotblur!!.setBlurRadius(sBlurRadiusInitial)
        mSpotblur!!.setAspectRatio(1.8f)
        val bulge1Point = getRandomPointFromCenterWithInnerRadius(0f, .05f)
        // Moves the random point from around (0.5, 0.5) to around mCenter; for mCenter (0.4, 0.3),
        // a point at (0.52, 0.49) becomes (0.42, 0.29).
        bulge1Point.x = bulge1Point.x - (0.5f - mCenter!!.x)
        bulge1Point.y = bulge1Point.y - (0.5f - mCenter!!.y)
        mBulge1 = GPUImageBulgeDistortionFilter(0.2f, bulge1ScaleInitial, bulge1Point)
        val bulge2Point = getRandomPointFromCenterWithInnerRadius(sBulge2InnerRadius, sBulge2OuterRadius)
        bulge2Point.x = bulge2Point.x - (0.5f - mCenter!!.x)
        bulge2Point.y = bulge2Point.y - (0.5f - mCenter!!.y)
        mBulge2 = GPUImageBulgeDistortionFilter(0.2f, 0.15f, bulge2Point)
        mScotoma = GPUImageAlphaNormalBlendFilter(context, if (topDisease) R.drawable.brvoscotomatop else R.drawable.brvoscotomabottom)
        mScotoma!!.setCenterPosition(mCenter)
        mScotoma!!.setScaleForScreen(scotomaScaleInitial)
        mScotoma!!.setAlpha(scotomaAlphaInitial)
        val group = createPeripheralVisionFilter()
        group.addFilter(mSpotblur)
        group.addFilter(mSpotContrast)
        group.addFilter(mSpotSaturation)
        group.addFilter(mBulge1)
        group.addFilter(mBulge2)
        group.addFilter(mScotoma)
        mFloaters = arrayOfNulls(4)
        var i = 0
        while (i < 4) {
            val t = i / 4f
            val innerCutoff = blurRadiusInitial * (1 - t)
            // The outer radius is at least 0.3. Floater 3 (t = 0.75) gets inner radius 0.1125 and
            // outer radius 0.3 instead of 0.15.
            val offset = getRandomPointFromCenterWithInnerRadius(innerCutoff, Math.max(innerCutoff + 0.05f * t, 0.3f))
            mFloaters!![i] = GPUImageAlphaNormalBlendFilter(context, R.drawable.grayfloater)
            mFloaters!![i]!!.setScaleForScreen(getScaleForFloaterAtIndex(i, 0))
            mFloaters!![i]!!.setOffsetPosition(offset)
            // The one-argument overload gives every BRVO floater the same alpha: 0.9 at severity
            // 0.
            mFloaters!![i]!!.setAlpha(getAlphaForFloaterAtIndex(0))
            group.addFilter(mFloaters!![i])
            i++
        }
        return group
    }

    /**
     * Fades from sFloaterAlphaInitial (0.9) to 0, holding 0.9 until 25%. severityPercent is its
     * only input, so every floater gets the same value.
     */
    private fun getAlphaForFloaterAtIndex(severityPercent: Int): Float {
        return getValueWithInitial(sFloaterAlphaInitial, 0f, severityPercent, (sFloaterAlphaLag))
    }

    /**
     * The start alpha grows with index as (index + 1) / 14 + 0.5: 0.57 for index 0 and 1.5 for
     * index 13. It fades to 0 from 25% on (lag bulge2RadiusInitial), so at 60 index 0 gets about
     * 0.30.
     */
    private fun getAlphaForFloaterAtIndex(index: Int, severityPercent: Int): Float {
        return getValueWithInitial((index + 1f) / NVSFloaterCount + .5f, 0f, severityPercent, bulge2RadiusInitial)
    }

    /**
     * Scale for a floater index at a given severity. Indices 10 and up follow a two-point line
     * that reaches 0 at 40% and stays there; the rest follow a three-point curve that reaches 0 at
     * 100%.
     */
    private fun getScaleForFloaterAtIndex(index: Int, severityPercent: Int): Float {
        // 9.8 separates index 9 from index 10. Index 10 starts at min(0.8, 10/14 + 0.2) = 0.8 and
        // is down to 0.4 by 20%.
        if (index.toFloat() > 9.8f) {
            return getValueForInput(severityPercent.toFloat(), floatArrayOf(0f, .4f),
                    floatArrayOf(Math.min(0.8f, index / NVSFloaterCount.toFloat() + .2f), 0f))
        }
        // For index 0 the points are 0.1 at 0%, 0.075 at 50% and 0 at 100%.
        return getValueForInput(severityPercent.toFloat(), floatArrayOf(0f, .5f, 1.0f),
                floatArrayOf(Math.min(.3f, index / NVSFloaterCount.toFloat() + bulge2OuterRadius), Math.min(bulge2RadiusInitial, index / NVSFloaterCount.toFloat() + 0.075f), 0f))
    }

    /**
     * Dry AMD chain, also the fallback for unknown indices and the only public builder: the base
     * blurs, a blur, contrast, saturation and a scotoma at a random center, all neutral until
     * setSeverity(45) tunes them. Called directly, it does not remove a listener that an earlier
     * chain registered.
     */
    fun createDryAMDFilter(context: Context): GPUImageFilter? {
        filterType = 1
        center = getRandomPointFromCenterWithInnerRadius(.05f, .15f)
        contrast = GPUImageContrastFilter(1f)
        saturation = GPUImageSaturationFilter(1f)
        blur = GPUImageGaussianBlurFilter(0f)
        scotoma = GPUImageAlphaNormalBlendFilter(context, R.drawable.damdscotoma)
        scotoma!!.setCenterPosition(center)
        scotoma!!.setScaleForScreen(0f)
        val group = createPeripheralVisionFilter()
        group.addFilter(blur)
        group.addFilter(contrast)
        group.addFilter(saturation)
        group.addFilter(scotoma)
        // At 45%, below the 0.5 lag used by contrast, saturation and blur, those stay at 1, 1 and
        // 0. Only the scotoma (lag 0.4) has grown, to about 0.083.
        setSeverity(45)
        return group
    }

    /**
     * Updates the seek bar, then applies per to the chain built last. The severity methods
     * dereference that chain's fields with !!, so the builder must have run first; the builders
     * call this only after setting filterType and creating their fields.
     */
    fun setSeverity(per: Int) {
        CameraActivity.Global_Setter.setSeekBarProgress(per)
        when (filterType) {
            1 -> severityForDryAMD(per)
            3 -> severityForWetAMD(per)
            5 -> severityForMyopicCNV(per)
            6 -> severityForDR(per)
            7 -> severityForVMT(per)
            8 -> severityForDME(per)
            9 -> severityForGlaucoma(per)
            10 -> severityForCataract(per)
        }
    }

    private fun severityForCRVO(per: Int) {}

    /**
     * Moves the four DME bulges along lagged three-point curves, grows the scotoma and moves it
     * toward the middle, and resizes the floaters with the DR helpers.
     */
    private fun severityForDME(percentage: Int) {
        if (center == null)
            return

        // Example: bulge2 at 40% uses domain (0.3, 0.65, 1) and values (0, 0.5, 0.2), which gives
        // about 0.22; below 30% it stays at 0.
        bulge1!!.setScale(getValueForInput(percentage.toFloat(), getDomainForLag(0f),
            floatArrayOf(0.2f, 0.3f, .05f)))
        bulge2!!.setScale(getValueForInput(percentage.toFloat(), getDomainForLag(0.3f),
            floatArrayOf(0.0f, 0.5f, .2f)))
        bulge3!!.setScale(getValueForInput(percentage.toFloat(), getDomainForLag(0.45f),
            floatArrayOf(0.0f, 0.45f, .25f)))
        bulge4!!.setScale(getValueForInput(percentage.toFloat(), getDomainForLag(bulge4ScaleLag),
            floatArrayOf(0.0f, 0.3f, .05f)))

        bulge1!!.setRadius(getValueForInput(percentage.toFloat(), getDomainForLag(0f),
            floatArrayOf(0.15f, 0.2f, .1f)))
        bulge2!!.setRadius(getValueForInput(percentage.toFloat(), getDomainForLag(0f),
            floatArrayOf(0.1f, 0.2f, .1f)))
        bulge3!!.setRadius(getValueForInput(percentage.toFloat(), getDomainForLag(0f),
            floatArrayOf(0.15f, 0.2f, .15f)))
        bulge4!!.setRadius(getValueForInput(percentage.toFloat(), getDomainForLag(0f),
            floatArrayOf(0.1f, 0.15f, .1f)))

        // The scotoma scale passes through 0, scotomaScaleMiddle (0.95) and 1 at 0%, 50% and 100%.
        scotoma!!.setScaleForScreen(getValueForInput(percentage.toFloat(), floatArrayOf(0f, .5f, 1f),
            floatArrayOf(0f, scotomaScaleMiddle, 1f)))
        // The same move as for Myopic CNV: at 40%, the scotoma sits 40% of the way from center to
        // the middle.
        scotomaCenter!!.x = center!!.x + (.5f - center!!.x) * (percentage / 100f)
        scotomaCenter!!.y = center!!.y + (.5f - center!!.y) * (percentage / 100f)
        scotoma!!.setCenterPosition(scotomaCenter)
        for (i in mFloaters!!.indices) {
            val floater = mFloaters!![i]
            floater!!.setScaleForScreen(getScaleForFloaterAtIndexForDR(i, percentage))
            floater.setAlpha(getAlphaForFloaterAtIndexForDR(i, percentage))
        }
    }

    /**
     * The guard tests mContrast, which only the Glaucoma builder sets. Contrast and saturation
     * then fall linearly, the vignette center moves from (0.2, 0.2) to (0.5, 0.5), and the
     * vignette start and end shrink from 1.5 to 0 and 0.25.
     */
    private fun severityForGlaucoma(percentage: Int) {
        if (mContrast == null)
            return

        mContrast!!.setContrast(getValueWithInitial(0.9f, 0.6f, percentage, 0f))
        mSaturation!!.setSaturation(getValueWithInitial(1f, 0.7f, percentage, 0f))
        mVignette!!.setVignetteCenter(PointF(getValueWithInitial(.2f, .5f, percentage, 0f),
                getValueWithInitial(.2f, .5f, percentage, 0f)))
        mVignette!!.setVignetteStart(getValueWithInitial(1.5f, 0f, percentage, 0f))
        mVignette!!.setVignetteEnd(getValueWithInitial(1.5f, .25f, percentage, 0f))
    }

    /**
     * All linear with no lag: sepia goes from 0.1 to 0.99 and blur size from 0.2 to 1.5. Haze
     * distance rises to 0.1 at 50% and is held there above 50% by the clamp in getValueForInput.
     */
    private fun severityForCataract(percentage: Int) {
        if (mSepia == null)
            return

        mSepia!!.setIntensity(getValueWithInitial(sepiaIntensityInitial, 0.99f, percentage, 0f))
        mBlur!!.setBlurSize(getValueWithInitial(0.2f, blurSizeInitial, percentage, 0f))
        mHaze!!.setDistance(getValueForInput(percentage.toFloat(), floatArrayOf(0f, .5f), floatArrayOf(0f, .1f)))
    }

    /**
     * The bulge and swirl curves use domain (0.28, 0.64, 1) and stay at 0 below 28%. Contrast and
     * saturation fall from 1 to 0.7 after 25%, reaching 0.94 at 40%, and the scotoma scale grows
     * linearly from 0 to 1.
     */
    private fun severityForVMT(percentage: Int) {
        if (scotoma == null)
            return

        smoothBulge!!.setScale(getValueForInput(percentage.toFloat(), getDomainForLag(0.28f), floatArrayOf(0.0f, bulge1ScaleMid, bulge1ScaleTerminal)))
        smoothBulge!!.setRadius(getValueForInput(percentage.toFloat(), getDomainForLag(0.28f), floatArrayOf(0.0f, bulge1RadiusMid, .01f)))
        swirl!!.setRadius(getValueForInput(percentage.toFloat(), getDomainForLag(0.28f), floatArrayOf(0.0f, 0.25f, swirlRadiusTerminal)))
        contrast!!.setContrast(getValueWithInitial(1f, 0.7f, percentage, 0.25f))
        saturation!!.setSaturation(getValueWithInitial(1f, 0.7f, percentage, 0.25f))
        scotoma!!.setScaleForScreen(getValueWithInitial(0f, 1f, percentage, scotomaScaleLag))
    }

    /**
     * Saturation falls from 1 to 0.75 only after 75%. Floater scales are 0 up to 76% and grow with
     * index beyond it.
     */
    private fun severityForDR(percentage: Int) {
        if (mFloaters == null)
            return

        contrast!!.setContrast(getValueWithInitial(1f, contrastTerminal, percentage, 0.75f))
        saturation!!.setSaturation(getValueWithInitial(1f, .75f, percentage, 0.75f))
        for (i in mFloaters!!.indices) {
            mFloaters!![i]!!.setScaleForScreen(getScaleForFloaterAtIndexForDR(i, percentage))
            mFloaters!![i]!!.setAlpha(getAlphaForFloaterAtIndexForDR(i, percentage))
        }
    }

    /**
     * Alpha rises from 0 to 0.45 + t², with t = (index + 1) / array size, and is held at 0 up to
     * 25%. For the last floater at 50% this gives 1.45 × 1/3, about 0.48.
     */
    private fun getAlphaForFloaterAtIndexForDR(index: Int, percent: Int): Float {
        val t = (index + 1f) / mFloaters!!.size
        val ft = t * t
        return getValueWithInitial(0f, (0.45 + ft).toFloat(), percent, 0.25f)
    }

    /**
     * Zero until 76%, then linear in percent with a slope scaled by 1.12^index. At 100%, floater 0
     * gets 0.24 and floater 13 about 1.05.
     */
    private fun getScaleForFloaterAtIndexForDR(index: Int, percent: Int): Float {
        val fBase = Math.pow(1.12f.toDouble(), index.toDouble()).toFloat()
        return Math.max(0f, (percent / 100f - 0.76f) * fBase)
    }

    /**
     * The bulge scales and the bulge2 and bulge4 radii fall linearly to 0 while the scotoma grows.
     * At 50% this gives bulge1 scale 0.05, contrast and saturation 0.9, and scotoma scale 0.375.
     */
    private fun severityForMyopicCNV(per: Int) {
        if (center != null) {
            bulge1!!.setScale(getValueWithInitial(0.1f, 0f, per, 0f))
            bulge2!!.setScale(getValueWithInitial(bulge2ScaleInitial, 0f, per, 0f))
            bulge3!!.setScale(getValueWithInitial(0.2f, 0f, per, 0f))
            bulge4!!.setScale(getValueWithInitial(bulge4ScaleInitial, 0f, per, 0f))
            bulge2!!.setRadius(getValueWithInitial(0.1f, 0f, per, 0f))
            bulge4!!.setRadius(getValueWithInitial(0.2f, 0f, per, 0f))
            contrast!!.setContrast(getValueWithInitial(1.0f, .7f, per, .25f))
            saturation!!.setSaturation(getValueWithInitial(1.0f, .7f, per, .25f))
            scotoma!!.setScaleForScreen(getValueWithInitial(0f, 1f, per, .2f))
            scotomaCenter!!.x = center!!.x + (.5f - center!!.x) * (per / 100f)
            scotomaCenter!!.y = center!!.y + (.5f - center!!.y) * (per / 100f)
            scotoma!!.setCenterPosition(scotomaCenter)
        }
    }

    /**
     * Bulge scales grow in magnitude linearly from 0%. Contrast and saturation start falling after
     * 20%. The radii, the center bulge and the scotoma hold their start values until their lags
     * (0.5 to 0.8) and then grow.
     */
    private fun severityForWetAMD(per: Int) {
        if (center != null) {
            bulge1!!.setScale(getValueWithInitial(-0.1f, -0.2f, per, 0f))
            bulge2!!.setScale(getValueWithInitial(0.05f, 0.15f, per, 0f))
            bulge3!!.setScale(getValueWithInitial(-0.05f, -0.25f, per, 0f))
            bulge4!!.setScale(getValueWithInitial(0.05f, 0.2f, per, 0f))
            bulge1!!.setRadius(getValueWithInitial(.1f, 0.2f, per, 0.8f))
            bulge2!!.setRadius(getValueWithInitial(.1f, 0.35f, per, .65f))
            bulge3!!.setRadius(getValueWithInitial(.1f, 0.25f, per, .75f))
            bulge4!!.setRadius(getValueWithInitial(.1f, 0.3f, per, .7f))
            centerBulge!!.setScale(getValueWithInitial(0f, 0.35f, per, .65f))
            centerBulge!!.setRadius(getValueWithInitial(0f, .35f, per, .65f))
            contrast!!.setContrast(getValueWithInitial(1.0f, .7f, per, .2f))
            saturation!!.setSaturation(getValueWithInitial(1.0f, .8f, per, .2f))
            scotoma!!.setScaleForScreen(getValueWithInitial(0f, 2f, per, .5f))
        }
    }

    /**
     * Contrast (1 to 0.6), saturation (1 to 0.7) and blur (0 to 1.5) all start changing after 50%,
     * and the scotoma after 40%. At 75% this gives contrast 0.8, saturation 0.85 and blur 0.75.
     */
    private fun severityForDryAMD(per: Int) {
        if (center != null) {
            contrast!!.setContrast(getValueWithInitial(1.0f, 0.6f, per, .5f))
            saturation!!.setSaturation(getValueWithInitial(1.0f, .7f, per, .5f))
            blur!!.setBlurSize(getValueWithInitial(0f, 1.5f, per, 0.5f))
            scotoma!!.setScaleForScreen(getValueWithInitial(0f, 1f, per, .4f))
        }
    }

    /**
     * Three-point domain for getValueForInput: it starts at lag, puts the middle point halfway to
     * 1 and ends at 1. Lag 0.3 gives (0.3, 0.65, 1), and lag 0 gives (0, 0.5, 1).
     */
    private fun getDomainForLag(lag: Float): FloatArray {
        return floatArrayOf(lag, (1f - lag) / 2f + lag, 1f)
    }

    /**
     * Base of every disease chain: two selective Gaussian blurs. The first is heavier (size 2.25,
     * excluded circle of radius 1); the second is lighter (size 1.5, radius
     * blur2ExcludeCircleRadiusInitial, 0.5). GPUImageFilterGroup renders filters in the order
     * added, so overlays that builders append last are drawn over the blurred and distorted image.
     */
    internal fun createPeripheralVisionFilter(): GPUImageFilterGroup {
        val b1 = GPUImageGaussianSelectiveBlurFilter()
        b1.setBlurSize(.15f * 15f)
        b1.setExcludeBlurSize(.1f * 5f)
        b1.setExcludeCircleRadius(0.2f * 5f)
        val b2 = GPUImageGaussianSelectiveBlurFilter()
        b2.setBlurSize(.1f * 15f)
        b2.setExcludeBlurSize(.1f * 5f)
        b2.setExcludeCircleRadius(blur2ExcludeCircleRadiusInitial)

        val group = GPUImageFilterGroup()
        group.addFilter(b1)
        group.addFilter(b2)
        return group
    }

    /**
     * Shifts the floaters by a per-index offset derived from the screen-axis acceleration. A
     * reading counts only when |x| or |y| passes animThreshold, and the floaters move only when a
     * resulting offset passes floaterThreshold.
     */
    internal fun applyDefaultFloaterAnimation(context: Context, floaters: Array<GPUImageAlphaNormalBlendFilter?>?, x: Float, y: Float, z: Float, animThreshold: Float, floaterThreshold: Float, sensitivity: Float, movementTime: Int) {
        if (Math.abs(x) > animThreshold || Math.abs(y) > animThreshold) {
            // Offsets are capped at 75 and then take back the sign of the acceleration. For
            // example, x = -0.05 g at sensitivity 1000 gives offsetX = -50.
            var offsetX = Math.min(75f, Math.abs(x) * sensitivity)
            var offsetY = Math.min(75f, Math.abs(y) * sensitivity)

            if ((x < 0)) offsetX *= -1
            if ((y < 0)) offsetY *= -1
            if ((floaters == null)) return
            if (Math.abs(offsetX) > floaterThreshold || Math.abs(offsetY) > floaterThreshold) {
                var i = 0
                while (i < floaters.size) {
                    // Floater 0 stays at offset 0. Floater i gets offset / i + i dp, converted to
                    // pixels, so with offsetX 50, floater 2 moves 27 dp and floater 5 moves 15 dp.
                    // The + i term is not signed, so for negative offsets it pulls toward zero.
                    floaters[i]!!.setOffsetPosition(dpToPx(context, if (i == 0) 0f else offsetX / i + i * 1f),
                            dpToPx(context, if (i == 0) 0f else offsetY / i + i * 1f), movementTime)
                    i++
                }
            }
        }
    }

    /**
     * Converts dp to pixels using the display density; 10 dp at density 2.0 is 20 px.
     */
    private fun dpToPx(context: Context, dp: Float): Float {
        return dp * context.resources.displayMetrics.density
    }

    // Random point in the ring between the two radii around the screen center; points far below are pulled back up.
    internal fun getRandomPointFromCenterWithInnerRadius(innerRadius: Float, outerRadius: Float): PointF {
        // theta is uniform over the full circle. Taking the square root of a uniform mix of the
        // squared radii spreads points evenly over the ring's area, instead of bunching them near
        // the inner edge.
        val theta = Math.random() * Math.PI * 2
        val radius = Math.sqrt(innerRadius * innerRadius + (outerRadius * outerRadius - innerRadius * innerRadius) * Math.random())
        val x = Math.cos(theta) * radius
        var y = Math.sin(theta) * radius
        // Only rings that reach past 0.2 are affected. A y of 0.25 loses 0.1 to 0.3, ending
        // between -0.05 and 0.15 before the 0.5 shift into screen coordinates.
        if (y > 0.2f) y -= 0.1 + (0.3 - 0.1) * Math.random()
        return PointF(x.toFloat() + 0.5f, y.toFloat() + 0.5f)
    }

    /**
     * Linear ramp from initial at lag × 100 percent to terminal at 100 percent. It holds initial
     * below the lag and terminal above 100, and lag must stay below 1, since the code divides by 1
     * - lag.
     */
    internal fun getValueWithInitial(initial: Float, terminal: Float, percentage: Int, lag: Float): Float {
        // With input in -1..0 and scale 1/(1 - lag), ret is the fraction of the ramp covered. For
        // lag 0.5 at 75%, input is -0.25, the scale 2 and ret 0.5, so initial 1 and terminal 0.6
        // give 0.8.
        val arbitraryFactorInput = percentage / 100f - 1
        val arbitraryFactorScale = 1f / (1 - lag)
        var ret = arbitraryFactorScale * arbitraryFactorInput + 1f

        //if initial < terminal, then it's an increasing function, else decreasing
        ret = if (initial < terminal) Math.max(initial, Math.min(terminal, (terminal - initial) * ret + initial)) else Math.max(terminal, Math.min(initial, (terminal - initial) * ret + initial))
        return ret
    }

    // Lagrange interpolation through the (domain, range) points, clamped outside the domain.
    internal fun getValueForInput(input: Float, domain: FloatArray, range: FloatArray): Float {
        // input is a percentage, so 30 becomes x = 0.3. domain and range must have the same length
        // and distinct domain values, because the inner loop indexes domain with range's indices
        // and divides by domain differences.
        val x = input / 100f
        if ((x < domain[0])) return range[0]
        if ((x > domain[domain.size - 1])) return range[range.size - 1]
        var ret = 0f

        // Each term is range[i] times the basis polynomial that is 1 at domain[i] and 0 at the
        // other points. For domain (0, 0.5, 1) and x = 0.3, the bases are 0.28, 0.84 and -0.12, so
        // range (0.7, 0.9, 1) gives 0.832.
        for (i in domain.indices) {
            var multiplier = 1f
            for (j in range.indices) {
                if (j == i) continue
                multiplier *= (x - domain[j]) / (domain[i] - domain[j])
            }
            ret += multiplier * range[i]
        }
        return ret
    }

    /**
     * Creates a two-input filter of the given class by reflection, which needs a public
     * no-argument constructor, and sets the launcher icon as its second input. On any failure it
     * prints the stack trace and returns a plain GPUImageFilter.
     */
    private fun createBlendFilter(context: Context, filterClass: Class<out GPUImageTwoInputFilter>): GPUImageFilter? {
        return try {
            val filter = filterClass.newInstance()
            filter.setBitmap(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcher))
            filter
        } catch (e: Exception) {
            e.printStackTrace()
            GPUImageFilter()
        }
    }

    /**
     * Parallel lists of dialog labels and disease types; names supplies the dialog items in
     * insertion order.
     */
    private class FilterList {
        val names: MutableList<String> = LinkedList()
        val filters: MutableList<FilterType> = LinkedList()
        fun addFilter(name: String, filter: FilterType) {
            names.add(name)
            filters.add(filter)
        }
    }

    /**
     * Declared in the dialog's order, so each ordinal matches the index createFilterForType
     * receives.
     */
    private enum class FilterType {
        DRY_AMD, CRVO, WET_AMD, BRVO, Myopic_CNV, DR, VMT, DME, Glaucoma, Cataract
    }

    /**
     * Maps a 0–100 value onto the main parameter of one stock library filter. The init block picks
     * an Adjuster by the filter's runtime type. Any other type gets none, so canAdjust returns
     * false and adjust does nothing.
     */
    class FilterAdjuster(filter: GPUImageFilter) {
        private val adjuster: Adjuster<out GPUImageFilter>?

        fun canAdjust(): Boolean {
            return adjuster != null
        }

        fun adjust(percentage: Int) {
            adjuster?.adjust(percentage)
        }

        /**
         * Base of the per-type adjusters. The range helpers map percentage linearly from start at
         * 0 to end at 100.
         */
        private abstract inner class Adjuster<T : GPUImageFilter>(protected val filter: T) {
            abstract fun adjust(percentage: Int)
            /**
             * The integer form truncates: range(50, 1, 50) gives 49 × 50 / 100 = 24, plus 1, which
             * is 25.
             */
            protected fun range(percentage: Int, start: Int, end: Int): Int {
                return (end - start) * percentage / 100 + start
            }

            /**
             * Float form; for example, range(25, -1f, 1f) is -0.5.
             */
            protected fun range(percentage: Int, start: Float, end: Float): Float {
                return (end - start) * percentage / 100.0f + start
            }
        }

        /**
         * Rotates about the z axis by up to 360 degrees. The integer division truncates, so 33%
         * gives 118 degrees rather than 118.8.
         */
        private inner class RotateAdjuster(filter: GPUImageTransformFilter) : Adjuster<GPUImageTransformFilter>(filter) {
            override fun adjust(percentage: Int) {
                val rotation = FloatArray(16)
                Matrix.setRotateM(rotation, 0, (360 * percentage / 100).toFloat(), 0.0f, 0.0f, 1.0f)
                filter.setTransform3D(rotation)
            }
        }

        private inner class BilateralAdjuster(filter: GPUImageBilateralBlurFilter) : Adjuster<GPUImageBilateralBlurFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setDistanceNormalizationFactor(range(percentage, 0.0f, 15.0f))
            }
        }

        private inner class LevelsMinMidAdjuster(filter: GPUImageLevelsFilter) : Adjuster<GPUImageLevelsFilter>(filter) {
            override fun adjust(percentage: Int) {
                // Only the middle value of the minimum levels moves, from 0 to 1; the other two
                // are fixed at 0 and 1.
                filter.setMin(0.0f, range(percentage, 0.0f, 1.0f), 1.0f)
            }
        }

        private inner class ColorBalanceAdjuster(filter: GPUImageColorBalanceFilter) : Adjuster<GPUImageColorBalanceFilter>(filter) {
            override fun adjust(percentage: Int) {
                // Red, green and blue midtones get the percentage, half of it and a third of it,
                // each divided as integers first, so 50% gives 0.5, 0.25 and 0.16.
                filter.setMidtones(floatArrayOf(range(percentage, 0.0f, 1.0f), range(percentage / 2, 0.0f, 1.0f), range(percentage / 3, 0.0f, 1.0f)))
            }
        }

        private inner class SwirlAdjuster(filter: GPUImageSwirlFilter) : Adjuster<GPUImageSwirlFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setAngle(range(percentage, 0.0f, 2.0f))
            }
        }

        private inner class SphereRefractionAdjuster(filter: GPUImageSphereRefractionFilter) : Adjuster<GPUImageSphereRefractionFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setRadius(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class HazeAdjuster(filter: GPUImageHazeFilter) : Adjuster<GPUImageHazeFilter>(filter) {
            override fun adjust(percentage: Int) {
                // Distance and slope both run from -0.3 to 0.3 together and are 0 at 50%.
                filter.setDistance(range(percentage, -.3f, .3f))
                filter.setSlope(range(percentage, -.3f, .3f))
            }
        }

        private inner class GlassSphereAdjuster(filter: GPUImageGlassSphereFilter) : Adjuster<GPUImageGlassSphereFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setRadius(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class BulgeDistortionAdjuster(filter: GPUImageBulgeDistortionFilter) : Adjuster<GPUImageBulgeDistortionFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setRadius(range(percentage, 0.0f, 1.0f))
                // Radius (0 to 1) and scale (-1 to 1) move together; at 50% the radius is 0.5 and
                // the scale 0.
                filter.setScale(range(percentage, -1f, 1f))
            }
        }

        private inner class CrosshatchBlurAdjuster(filter: GPUImageCrosshatchFilter) : Adjuster<GPUImageCrosshatchFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setCrossHatchSpacing(range(percentage, 0.0f, 0.06f))
                filter.setLineWidth(range(percentage, 0.0f, 0.006f))
            }
        }

        private inner class GaussianBlurAdjuster(filter: GPUImageGaussianBlurFilter) : Adjuster<GPUImageGaussianBlurFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setBlurSize(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class DissolveBlendAdjuster(filter: GPUImageDissolveBlendFilter) : Adjuster<GPUImageDissolveBlendFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setMix(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class VignetteAdjuster(filter: GPUImageVignetteFilter) : Adjuster<GPUImageVignetteFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setVignetteStart(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class WhiteBalanceAdjuster(filter: GPUImageWhiteBalanceFilter) : Adjuster<GPUImageWhiteBalanceFilter>(filter) {
            override fun adjust(percentage: Int) {
                // Temperature runs from 2000 to 8000; 50% gives 5000.
                filter.setTemperature(range(percentage, 2000.0f, 8000.0f))
            }
        }

        private inner class RGBAdjuster(filter: GPUImageRGBFilter) : Adjuster<GPUImageRGBFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setRed(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class OpacityAdjuster(filter: GPUImageOpacityFilter) : Adjuster<GPUImageOpacityFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setOpacity(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class MonochromeAdjuster(filter: GPUImageMonochromeFilter) : Adjuster<GPUImageMonochromeFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setIntensity(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class HighlightShadowAdjuster(filter: GPUImageHighlightShadowFilter) : Adjuster<GPUImageHighlightShadowFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setShadows(range(percentage, 0.0f, 1.0f))
                filter.setHighlights(range(percentage, 0.0f, 1.0f))
            }
        }

        private inner class ExposureAdjuster(filter: GPUImageExposureFilter) : Adjuster<GPUImageExposureFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setExposure(range(percentage, -10.0f, 10.0f))
            }
        }

        private inner class SaturationAdjuster(filter: GPUImageSaturationFilter) : Adjuster<GPUImageSaturationFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setSaturation(range(percentage, 0.0f, 2.0f))
            }
        }

        private inner class GPU3x3TextureAdjuster(filter: GPUImage3x3TextureSamplingFilter) : Adjuster<GPUImage3x3TextureSamplingFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setLineSize(range(percentage, 0.0f, 5.0f))
            }
        }

        private inner class PosterizeAdjuster(filter: GPUImagePosterizeFilter) : Adjuster<GPUImagePosterizeFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setColorLevels(range(percentage, 1, 50))
            }
        }

        private inner class EmbossAdjuster(filter: GPUImageEmbossFilter) : Adjuster<GPUImageEmbossFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setIntensity(range(percentage, 0.0f, 4.0f))
            }
        }

        private inner class ThreeXThreeConvolutionAjuster(filter: GPUImage3x3ConvolutionFilter) : Adjuster<GPUImage3x3ConvolutionFilter>(filter) {
            override fun adjust(percentage: Int) {
                // Sets a fixed horizontal-gradient kernel, whatever the percentage.
                filter.setConvolutionKernel(floatArrayOf(
                        -1.0f, 0.0f, 1.0f,
                        -2.0f, 0.0f, 2.0f,
                        -1.0f, 0.0f, 1.0f))
            }
        }

        private inner class ThresholdAdjuster(filter: GPUImageThresholdEdgeDetectionFilter) : Adjuster<GPUImageThresholdEdgeDetectionFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setLineSize(range(percentage, 0.0f, 5.0f))
                // Line size follows the percentage, while the threshold is fixed at 0.9.
                filter.setThreshold(.9f)
            }
        }

        private inner class SobelAdjuster(filter: GPUImageSobelEdgeDetectionFilter) : Adjuster<GPUImageSobelEdgeDetectionFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setLineSize(range(percentage, 0.0f, 5.0f))
            }
        }

        private inner class BrightnessAdjuster(filter: GPUImageBrightnessFilter) : Adjuster<GPUImageBrightnessFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setBrightness(range(percentage, -1.0f, 1.0f))
            }
        }

        private inner class GammaAdjuster(filter: GPUImageGammaFilter) : Adjuster<GPUImageGammaFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setGamma(range(percentage, 0.0f, 3.0f))
            }
        }

        private inner class SepiaAdjuster(filter: GPUImageSepiaToneFilter) : Adjuster<GPUImageSepiaToneFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setIntensity(range(percentage, 0.0f, 2.0f))
            }
        }

        private inner class ContrastAdjuster(filter: GPUImageContrastFilter) : Adjuster<GPUImageContrastFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setContrast(range(percentage, 0.0f, 2.0f))
            }
        }

        private inner class HueAdjuster(filter: GPUImageHueFilter) : Adjuster<GPUImageHueFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setHue(range(percentage, 0.0f, 360.0f))
            }
        }

        private inner class PixelationAdjuster(filter: GPUImagePixelationFilter) : Adjuster<GPUImagePixelationFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setPixel(range(percentage, 1.0f, 100.0f))
            }
        }

        private inner class SharpnessAdjuster(filter: GPUImageSharpenFilter) : Adjuster<GPUImageSharpenFilter>(filter) {
            override fun adjust(percentage: Int) {
                filter.setSharpness(range(percentage, -4.0f, 4.0f))
            }
        }

        init {
            // The first matching is-branch wins, so the order matters wherever one listed filter
            // class extends another.
            adjuster = when (filter) {
                is GPUImageSharpenFilter -> SharpnessAdjuster(filter)
                is GPUImageSepiaToneFilter -> SepiaAdjuster(filter)
                is GPUImageContrastFilter -> ContrastAdjuster(filter)
                is GPUImageGammaFilter -> GammaAdjuster(filter)
                is GPUImageBrightnessFilter -> BrightnessAdjuster(filter)
                is GPUImageSobelEdgeDetectionFilter -> SobelAdjuster(filter)
                is GPUImageThresholdEdgeDetectionFilter -> ThresholdAdjuster(filter)
                is GPUImage3x3ConvolutionFilter -> ThreeXThreeConvolutionAjuster(filter)
                is GPUImageEmbossFilter -> EmbossAdjuster(filter)
                is GPUImage3x3TextureSamplingFilter -> GPU3x3TextureAdjuster(filter)
                is GPUImageHueFilter -> HueAdjuster(filter)
                is GPUImagePosterizeFilter -> PosterizeAdjuster(filter)
                is GPUImagePixelationFilter -> PixelationAdjuster(filter)
                is GPUImageSaturationFilter -> SaturationAdjuster(filter)
                is GPUImageExposureFilter -> ExposureAdjuster(filter)
                is GPUImageHighlightShadowFilter -> HighlightShadowAdjuster(filter)
                is GPUImageMonochromeFilter -> MonochromeAdjuster(filter)
                is GPUImageOpacityFilter -> OpacityAdjuster(filter)
                is GPUImageRGBFilter -> RGBAdjuster(filter)
                is GPUImageWhiteBalanceFilter -> WhiteBalanceAdjuster(filter)
                is GPUImageVignetteFilter -> VignetteAdjuster(filter)
                is GPUImageDissolveBlendFilter -> DissolveBlendAdjuster(filter)
                is GPUImageGaussianBlurFilter -> GaussianBlurAdjuster(filter)
                is GPUImageCrosshatchFilter -> CrosshatchBlurAdjuster(filter)
                is GPUImageBulgeDistortionFilter -> BulgeDistortionAdjuster(filter)
                is GPUImageGlassSphereFilter -> GlassSphereAdjuster(filter)
                is GPUImageHazeFilter -> HazeAdjuster(filter)
                is GPUImageSphereRefractionFilter -> SphereRefractionAdjuster(filter)
                is GPUImageSwirlFilter -> SwirlAdjuster(filter)
                is GPUImageColorBalanceFilter -> ColorBalanceAdjuster(filter)
                is GPUImageLevelsFilter -> LevelsMinMidAdjuster(filter)
                is GPUImageBilateralBlurFilter -> BilateralAdjuster(filter)
                is GPUImageTransformFilter -> RotateAdjuster(filter)
                else -> null
            }
        }
    }
}
