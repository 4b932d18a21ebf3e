/*
 * RecyclerView adapter that shows one card per ModelUHIDList, with the person's name and UHID. The
 * from string is given once to the constructor and picks the icon and label style. "uhid" shows a
 * user icon and adds a "UHID : " prefix; "appointment" shows an appointment icon and the raw
 * value. A tap on a row goes to an ItemListener set through setOnItemClickListener, which must be
 * set before any row is tapped.
 */
package com.hms.hmspatient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hms.hmspatient.R;
import com.hms.hmspatient.models.ModelUHIDList;

import java.util.List;

public class AdapterUHIDList extends RecyclerView.Adapter<AdapterUHIDList.MyViewHolder> {

    private Context mContext;
    List<ModelUHIDList> listUHID;
    /**
     * Compared with equals on every bind, so it must not be null. Any value other than "uhid" or
     * "appointment" leaves the icon and UHID text as the layout inflated them, or as a recycled
     * row left them.
     */
    String from;


    public AdapterUHIDList(Context mContext, List<ModelUHIDList> listUHID, String from) {
        this.mContext = mContext;
        this.listUHID = listUHID;
        this.from = from;
        notifyDataSetChanged();
    }

    private ItemListener myListener;

    public void setOnItemClickListener(ItemListener myListener) {
        this.myListener = myListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_uhid_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final ModelUHIDList modelUHIDList = listUHID.get(position);

        // Backgrounds cycle yellow, blue, black by position; for example, position 4 gives 4 % 3 =
        // 1, which is blue.
        int i = position % 3;
        if (i == 0) {
            holder.rlRoot.setBackgroundResource(R.drawable.img_shadow_yellow);
            // Padding is set after the background because setting a background resource can
            // replace the view's padding with the drawable's own padding.
            holder.rlRoot.setPadding(50, 50, 50, 50);
        } else if (i == 1) {
            holder.rlRoot.setBackgroundResource(R.drawable.img_shadow_blue);
            holder.rlRoot.setPadding(50, 50, 50, 50);
        } else if (i == 2) {
            holder.rlRoot.setBackgroundResource(R.drawable.img_shadow_black);
            holder.rlRoot.setPadding(50, 50, 50, 50);
        }
        if (from.equals("uhid")) {
            holder.ivUser.setImageResource(R.drawable.ic_user);
        } else if (from.equals("appointment")) {
            holder.ivUser.setImageResource(R.drawable.ic_appointment);
        }
        holder.tvPatientName.setText(modelUHIDList.getPersonName());
        if (from.equals("uhid")) {
            holder.tvPatientUHID.setText("UHID : " + modelUHIDList.getUHID());
        } else if (from.equals("appointment")) {
            holder.tvPatientUHID.setText(modelUHIDList.getUHID());
        }
        // The model is captured at bind time, so a recycled holder reports the item it was most
        // recently bound to.
        holder.itemView.setOnClickListener(v -> {
            myListener.onItemClick(holder.itemView, modelUHIDList);
        });
    }


    public interface ItemListener {
        void onItemClick(View view, ModelUHIDList itemList);
    }


    @Override
    public int getItemCount() {
        return listUHID.size();
    }


    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvPatientName;
        TextView tvPatientUHID;
        ImageView ivUser;
        RelativeLayout rlRoot;

        MyViewHolder(View itemView) {
            super(itemView);
            tvPatientName = itemView.findViewById(R.id.tvPatientName);
            tvPatientUHID = itemView.findViewById(R.id.tvPatientUHID);
            ivUser = itemView.findViewById(R.id.ivUser);
            rlRoot = itemView.findViewById(R.id.rlRoot);
        }


    }
}
