/*
 * Filterable RecyclerView adapter for ModelClientList cards. Each card shows a name, an optional
 * sub name, a third text line, a status colour and a circular image loaded with Glide. It keeps
 * two lists: masterList is shown and indexed, and masterListFull is what the filter searches.
 * Filtering and setNewList both replace only masterList. Taps on four views in each row go through
 * the holder to one ClickListener, which receives the row's layout position and the tapped view.
 */
package com.hms.hmspatient.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hms.hmspatient.R;
import com.hms.hmspatient.models.ModelClientList;
import com.hms.hmspatient.utils.CircleTransform;

import java.util.ArrayList;
import java.util.List;

public class Adapter_Masters extends RecyclerView.Adapter<Adapter_Masters.MyViewHolder>

        implements Filterable {
    private Activity mActivity;
    public ClickListener clickListener;
    private ArrayList<ModelClientList> masterList;
    /**
     * Set once in the constructor to the same list object as masterList and never reassigned, so
     * every filter searches the constructor's list, even after setNewList.
     */
    private ArrayList<ModelClientList> masterListFull;

    public Adapter_Masters(ArrayList<ModelClientList> mastersList, Activity mActivity) {


        this.mActivity = mActivity;
        masterList = new ArrayList<>();
        masterList = mastersList;
        masterListFull=mastersList;
        notifyDataSetChanged();
    }

    /**
     * Indexes the displayed list, so after filtering, a position reported by the click listener
     * maps to the filtered row.
     */
    public ModelClientList get(int position) {
        return masterList.get(position);
    }


    public void setNewList(ArrayList<ModelClientList> list) {
        masterList = list;
        notifyDataSetChanged();
    }

    public List<ModelClientList> gethospitalList(){
        return masterList;
    }

    @Override
    public Adapter_Masters.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from
                (parent.getContext()).inflate(R.layout.raw_pm_my_hospital, parent, false);
        return new Adapter_Masters.MyViewHolder(itemView);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(Adapter_Masters.MyViewHolder holder, int position) {

        final ModelClientList modelmymaster = masterList.get(position);


        holder.iv_groupIcon.setVisibility(View.VISIBLE);

        holder.tv_hospitalName.setText(modelmymaster.getDName());

        // A non-empty code is passed to Color.parseColor, which throws IllegalArgumentException
        // for a string it cannot parse; an empty code falls back to white.
        if (!modelmymaster.getStatusColorCode().equals("")) {
            holder.cvMain.setCardBackgroundColor(Color.parseColor(modelmymaster.getStatusColorCode()));
        } else {
            holder.cvMain.setCardBackgroundColor(Color.parseColor("#ffffff"));
        }

        // An empty sub name hides tv_status; a sub name shows it again, also in a recycled holder.
        if (!modelmymaster.getDSubName().equals("")) {
            holder.tv_status.setText(modelmymaster.getDSubName());
            holder.tv_status.setVisibility(View.VISIBLE);
        } else {
            holder.tv_status.setVisibility(View.GONE);
        }
        holder.tvMobNo.setText(modelmymaster.getDSubSubName());
        // The host part of the image URL is rewritten by plain string replacement before loading;
        // URLs without that substring load unchanged.
        String imgPath = modelmymaster.getImgUrl().replace("192.168.0.6:5152", "www.clinic-portal.example");
        // The image is drawn as a circle through CircleTransform, and Glide's AUTOMATIC disk cache
        // strategy chooses what to store.
        Glide.with(mActivity).load(imgPath).apply(RequestOptions.
                diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC).dontAnimate().dontTransform()
                .transform(new CircleTransform(mActivity))).into(holder.iv_groupIcon);



        // All four views call the same holder method, so the listener must tell them apart by the
        // View it receives, for example by its id.
        holder.ivEdit.setOnClickListener(v -> holder.onClick(v));

        holder.ivDelete.setOnClickListener(v -> holder.onClick(v));

        holder.tvMenu.setOnClickListener(v -> holder.onClick(v));

        holder.llMain.setOnClickListener(v -> holder.onClick(v));



    }

    @Override
    public int getItemCount() {
        return masterList.size();
    }

    @Override
    public Filter getFilter() {
        return getListFilter();
    }
    private Filter getListFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<ModelClientList> filterList = new ArrayList<>();
                // A null or empty query restores every item from masterListFull.
                if (constraint == null || constraint.length() == 0) {
                    filterList.addAll(masterListFull);
                } else {
                    // Matching is a case-insensitive substring test on getDName with the query
                    // lowercased and trimmed; for example, "  Eye" becomes "eye" and matches "City
                    // Eye Care".
                    String filter = constraint.toString().toLowerCase().trim();
                    for (ModelClientList item : masterListFull) {
                        if (item.getDName().toLowerCase().contains(filter)) {
                            filterList.add(item);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filterList;
                results.count = filterList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter calls publishResults on the main thread after running performFiltering on
                // a worker thread; the cast relies on performFiltering storing an ArrayList.
                if (results.values != null) {
                    masterList = (ArrayList<ModelClientList>) results.values;
                } else {
                    masterList = new ArrayList<>();
                }
                notifyDataSetChanged();
            }
        };
    }


    public class MyViewHolder extends RecyclerView.ViewHolder  {
        TextView tv_hospitalName, tv_status, tvMobNo,tvMenu,tvConvertedToCall;
        ImageView iv_groupIcon, ivEdit;
        ImageButton ivDelete;
        LinearLayout llConvertedToCall,llMain,llMenu;
        CardView cvMain;

        public MyViewHolder(View itemView){

            super(itemView);

            tv_hospitalName = itemView.findViewById(R.id.raw_pm_my_hospital_tv_hospitalName);
            iv_groupIcon = itemView.findViewById(R.id.raw_pm_my_hospital_iv_groupIcon);
            tv_status = itemView.findViewById(R.id.raw_pm_my_hospital_tv_hospitalStatus);
            ivEdit = itemView.findViewById(R.id.ivEdit);
            ivDelete = itemView.findViewById(R.id.ivDelete);
            tvMobNo = itemView.findViewById(R.id.tvMobNo);
            llConvertedToCall = itemView.findViewById(R.id.llConvertedToCall);
            tvMenu=itemView.findViewById(R.id.tvMenu);
            llMain=itemView.findViewById(R.id.llMain);
            tvConvertedToCall=itemView.findViewById(R.id.tvConvertedToCall);
            cvMain=itemView.findViewById(R.id.cvMain);

        }
        /**
         * getLayoutPosition gives the position in the latest layout, which can differ from the
         * adapter position while updates are pending; clickListener must be set before the first
         * tap.
         */
        public void onClick(View v) {
            clickListener.onItemClick(getLayoutPosition(), v);
        }
    }

    public interface ClickListener {
        void onItemClick(int position, View v);
    }
}
