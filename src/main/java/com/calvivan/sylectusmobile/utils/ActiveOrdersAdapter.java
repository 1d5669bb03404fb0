/*
 * Shows driver bid sessions as rows with the order number, origin, destination and time-to-bid
 * text, and opens an order detail screen when a row is tapped. onCreateViewHolder inflates each
 * row and records the parent's context. onBindViewHolder fills the row through the holder's
 * setItem and wires the tap. A tap goes from fragmentJump to switchContent and then to the hosting
 * MainActivity. The adapter keeps the list reference it was given, so getItemCount and every bind
 * read that same list.
 */
package com.calvivan.sylectusmobile.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvivan.sylectusmobile.MainActivity;
import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.data.DriverBidSession;
import com.calvivan.sylectusmobile.screens.OrderDetails;

import java.util.ArrayList;

public class ActiveOrdersAdapter extends RecyclerView.Adapter<ActiveOrdersAdapter.ViewHolder>{

    private static final String TAG = "RecyclerViewAdapter";

    private ArrayList<DriverBidSession> DriverBidSessionList;
    /**
     * Set each time a row is inflated. It stays null until the first row is created, and until
     * then switchContent does nothing.
     */
    private Context mContext;
    /**
     * Rebuilt on every tap, so only the most recent detail fragment and its arguments are held.
     */
    private Fragment fragment;
    private Bundle mBundle;


    public ActiveOrdersAdapter(ArrayList<DriverBidSession> DriverBidSessionList) {
        this.DriverBidSessionList = DriverBidSessionList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_orders, parent, false );
        mContext = parent.getContext();
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Resolves to this package's Log class, whose methods are empty, so this call has no
        // effect.
        Log.d(TAG, "onBindViewHolder called");
        // Declared final so the click listener below opens the item from this bind, not whatever
        // the holder shows later.
        final DriverBidSession DriverBidSessionVal = DriverBidSessionList.get(position);
        holder.setItem(DriverBidSessionVal);
        // Rows are recycled, so each bind resets the background to white, which clears any grey
        // left on the holder by an earlier tap.
        holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));

        holder.ordersparentlayout.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                // Greys the tapped row before the screen switches.
                holder.itemView.setBackgroundColor(Color.parseColor("#d4d5d6"));
                fragmentJump(DriverBidSessionVal);
            }
        });
    }

    @Override
    public int getItemCount() {
        return DriverBidSessionList.size();
    }

    private void fragmentJump(DriverBidSession DriverBidSessionVal) {

        fragment = new OrderDetails();
        mBundle = new Bundle();
        // The detail screen receives only ProNumUK, as a string under the key "pronumuk". The
        // ProNum shown in the row is not passed.
        mBundle.putString("pronumuk", String.valueOf(DriverBidSessionVal.ProNumUK));
        fragment.setArguments(mBundle);

        switchContent(R.id.content_frame, fragment);
    }

    /**
     * Navigation needs the row context to be MainActivity. With a null context or any other
     * context, the call returns quietly and no screen change happens.
     */
    public void switchContent(int id, Fragment fragment) {
        if (mContext == null)
            return;
        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mContext;
            mainActivity.switchContent(id, fragment);}
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView ordernum;
        TextView originlbl;
        TextView destlbl;
        TextView originval;
        TextView destval;
        TextView expirylbl;
        TextView expiryval;
        RelativeLayout ordersparentlayout;

        DriverBidSession DriverBidSessionVal;

        public ViewHolder(@NonNull View itemView) {
            super (itemView);

            ordernum = itemView.findViewById(R.id.ordernum);
            originlbl = itemView.findViewById(R.id.originlbl);
            destlbl = itemView.findViewById(R.id.destlbl);
            originval = itemView.findViewById(R.id.originval);
            destval = itemView.findViewById(R.id.destval);
            expirylbl = itemView.findViewById(R.id.expirylbl);
            expiryval = itemView.findViewById(R.id.expiryval);
            // The tap listener is attached to this inner layout rather than to itemView.
            ordersparentlayout = itemView.findViewById(R.id.orderrelativelayout);
        }

        public void setItem(DriverBidSession DriverBidSessionVal){
            this.DriverBidSessionVal = DriverBidSessionVal;
            ordernum.setText(String.valueOf(this.DriverBidSessionVal.ProNum));
            // String concatenation turns a null city or state into the text "null", for example
            // "Dallas, null".
            originval.setText(this.DriverBidSessionVal.OriginCity + ", "  +  this.DriverBidSessionVal.OriginState);
            destval.setText(this.DriverBidSessionVal.DestinationCity + ", "  +  this.DriverBidSessionVal.DestinationState);
            expiryval.setText(this.DriverBidSessionVal.TimeToBidStr);
        }
    }
}
