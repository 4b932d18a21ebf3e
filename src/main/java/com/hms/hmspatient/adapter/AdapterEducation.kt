/*
 * Shows education videos in a RecyclerView: onCreateViewHolder inflates row_education_vids, and
 * onBindViewHolder passes the entry at each position to ViewHolder.bindVars. bindVars fills in the
 * thumbnail, the bold title and the description. Tapping a row opens ActivityPlayVideo with the
 * video id, title and description as extras.
 */
package com.hms.hmspatient.adapter

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.hms.hmspatient.R
import com.hms.hmspatient.activity.ActivityPlayVideo
import com.hms.hmspatient.models.ModelEducationVid
import kotlinx.android.synthetic.main.row_education_vids.view.*

class AdapterEducation(val listEducation: List<ModelEducationVid>, val mContext: Context) : RecyclerView.Adapter<AdapterEducation.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This runs on every bind, so the click listener is replaced each time and points at the
         * entry this recycled row now shows.
         */
        fun bindVars(modelEducation: ModelEducationVid, mContext: Context) {
            // Glide loads the thumbnail asynchronously, and AUTOMATIC lets it pick the disk
            // caching for each source.
            Glide.with(mContext)
                .load(modelEducation.imgUrl)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC))
                .into(itemView.ivEducationVideo)
            itemView.tvEducationTitle.typeface = ResourcesCompat.getFont(mContext, R.font.roboto_bold)
            itemView.tvEducationTitle.text = modelEducation.vidTitle
            itemView.tvEducationDesc.text = modelEducation.vidDesc

            itemView.setOnClickListener {
                val intent = Intent(mContext, ActivityPlayVideo::class.java)
                // The video id is the watch URL without its YouTube prefix
                intent.putExtra("vidID", modelEducation.vidUrl.replace("https://www.youtube.com/watch?v=", ""))
                intent.putExtra("vidTitle", modelEducation.vidTitle)
                intent.putExtra("vidDesc", modelEducation.vidDesc)
                mContext.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.row_education_vids, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        Log.e("item of education", listEducation[position].vidTitle)
        viewHolder.bindVars(listEducation[position], mContext)
    }

    override fun getItemCount(): Int = listEducation.size

}
