/*
 * Shows a list of eye diseases in a RecyclerView, with a bottom sheet that two icons expand and
 * collapse. onCreate fills the shared listDisease from string resources and hands that list to
 * Adapter_Select_Disease. onResume wires the sheet toggles and sets the fonts. When a permission
 * request with code 1 returns both results granted, the adapter's clickedIndex goes to
 * CameraActivity as the diseaseIndex extra.
 */
package com.hms.hmspatient.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import melberel.hms.hmspatient.models.ModelDisease
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.hms.hmspatient.R
import com.hms.hmspatient.adapter.Adapter_Select_Disease
import kotlinx.android.synthetic.main.activity_select_disease.*

class Activity_Select_Disease : Activity() {

    companion object{
        var listDisease = ArrayList<ModelDisease>()

        /** Builds the ten diseases, with their texts from the three string arrays, in list order. */
        fun buildListDisease(context: Context) {
            // getStringArray throws rather than returning null when an array is missing. Each
            // array needs at least ten entries or the indexing below throws, and entry i of each
            // array belongs to the i-th disease added.
            val infoArray: Array<String>? = context.resources.getStringArray(R.array.info_array)
            val symptomsArray: Array<String>? = context.resources.getStringArray(R.array.symptoms_array)
            val treatmentArray: Array<String>? = context.resources.getStringArray(R.array.treatment_array)

            // Replaced on every call, so a later instance of this screen discards the list an
            // earlier one built. Being in the companion object, it stays reachable after the activity
            // goes away.
            listDisease = ArrayList()

            // The fourth argument does not follow list position: DME, added eighth, gets 1, while
            // Dry AMD gets 0 and CRVO gets 2.
            listDisease.add(ModelDisease("Dry AMD", R.drawable.img__dry_amd, true, 0, infoArray!![0], symptomsArray!![0], treatmentArray!![0]))
            listDisease.add(ModelDisease("CRVO", R.drawable.img_crvo, true, 2, infoArray!![1], symptomsArray!![1], treatmentArray!![1]))
            listDisease.add(ModelDisease("Wet AMD", R.drawable.img_wet_amd, true, 3, infoArray!![2], symptomsArray!![2], treatmentArray!![2]))
            listDisease.add(ModelDisease("BRVO", R.drawable.img_brvo, true, 4, infoArray!![3], symptomsArray!![3], treatmentArray!![3]))
            listDisease.add(ModelDisease("Myopic CNV", R.drawable.img_myopica_cnv, true, 5, infoArray!![4], symptomsArray!![4], treatmentArray!![4]))
            listDisease.add(ModelDisease("Diabetic Retinopathy", R.drawable.img_diabetic_retinography, true, 6, infoArray!![5], symptomsArray!![5], treatmentArray!![5]))
            listDisease.add(ModelDisease("VMT", R.drawable.img_vmt, true, 7, infoArray!![6], symptomsArray!![6], treatmentArray!![6]))
            listDisease.add(ModelDisease("DME", R.drawable.img_dme, true, 1, infoArray!![7], symptomsArray!![7], treatmentArray!![7]))
            listDisease.add(ModelDisease("Glaucoma", R.drawable.img_glaucoma, true, 8, infoArray!![8], symptomsArray!![8], treatmentArray!![8]))
            listDisease.add(ModelDisease("Cataract", R.drawable.img_cataract, true, 9, infoArray!![9], symptomsArray!![9], treatmentArray!![9]))
        }
    }

    // Set in init during onCreate, so it is non-null by the time a permission result arrives and
    // its clickedIndex is read.
    var adapter: Adapter_Select_Disease? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_disease)

        init()
    }

    fun init() {
        buildListDisease(this)

        rvSelect.layoutManager = LinearLayoutManager(this)
        // The adapter receives the list object current at this moment, and a later
        // buildListDisease call assigns a new list to listDisease without changing this one.
        adapter = Adapter_Select_Disease(this, listDisease)
        rvSelect.adapter = adapter

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the click listeners below are set again each time and replace
        // the earlier ones.
        val sheetBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(nsvBottom)
        sheetBehavior.isHideable = false

        ivShowHideBottom.setOnClickListener {
            // Any state other than expanded, such as collapsed or dragging, expands the sheet. The
            // outer icon is then hidden, which leaves ivShowHideBottomInside as the way to
            // collapse it.
            if (sheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED) {
                sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                ivShowHideBottom.visibility = View.GONE
                sheetBehavior.isHideable = false
            } else {
                sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                // With a peek height of 0 the collapsed sheet shows nothing, so the outer icon is
                // made visible again to reopen it.
                sheetBehavior.peekHeight = 0
                ivShowHideBottom.visibility = View.VISIBLE
            }
        }
        ivShowHideBottomInside.setOnClickListener {
            sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            sheetBehavior.peekHeight = 0
            ivShowHideBottom.visibility = View.VISIBLE
        }


        tvHospital.typeface = ResourcesCompat.getFont(this, R.font.roboto_light_italic)
        tvInstruction.typeface = ResourcesCompat.getFont(this, R.font.roboto_light)

    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Both results must be granted. For example, GRANTED then DENIED, or a single entry, skips
        // the camera and goes to super.
        if (requestCode == 1 && grantResults.size == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
            startActivity(Intent(this,CameraActivity::class.java).putExtra("diseaseIndex",adapter!!.clickedIndex))
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
