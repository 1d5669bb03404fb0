/*
 * Shows awarded driver bid sessions as rows with order number, origin and destination, and opens
 * the order detail screen on a tap. Rows are inflated from the awarded-orders layout, which
 * captures the parent's context. Binding fills the row through the holder's setItem and attaches a
 * click listener. The click builds an OrderDetails fragment keyed by ProNumUK and hands it to
 * MainActivity.switchContent. The list given to the constructor is kept as is and read for both
 * the count and each bind.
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

public class AwardedOrdersAdapter extends RecyclerView.Adapter<AwardedOrdersAdapter.ViewHolder>{
        private static final String TAG = "RecyclerViewAdapter";

        private ArrayList<DriverBidSession> DriverBidSessionList;
        /**
         * Taken from the parent on each inflation. It is null before any row exists, and
         * navigation is then skipped.
         */
        private Context mContext;
        /**
         * Overwritten on every tap, so only the most recent fragment and its bundle are held.
         */
        private Fragment fragment;
        private Bundle mBundle;


        public AwardedOrdersAdapter(ArrayList<DriverBidSession> DriverBidSessionList) {
            this.DriverBidSessionList = DriverBidSessionList;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_awardedorders, parent, false );
            mContext = parent.getContext();
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // This Log is the package's own class with empty methods, so nothing is logged.
            Log.d(TAG, "onBindViewHolder called");

            final DriverBidSession DriverBidSessionVal = DriverBidSessionList.get(position);
            holder.setItem(DriverBidSessionVal);
            // Recycled holders may still be grey from an earlier tap, so every bind resets the
            // background to white first.
            holder.itemView.setBackgroundColor(Color.parseColor("#ffffff"));

            holder.ordersparentlayout.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    // Grey marks the tapped row just before navigation.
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
            // Only ProNumUK reaches the detail screen, stored as a string under "pronumuk".
            mBundle.putString("pronumuk", String.valueOf(DriverBidSessionVal.ProNumUK));
            fragment.setArguments(mBundle);

            switchContent(R.id.content_frame, fragment);
        }

        /**
         * Works only when the captured context is a MainActivity. Any other context, or a null
         * one, makes the tap do nothing beyond the grey highlight.
         */
        public void switchContent(int id, Fragment fragment) {
            if (mContext == null)
                return;
            if (mContext instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) mContext;
                mainActivity.switchContent(id, fragment);
            }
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
                // The click target is this inner layout, not the whole itemView.
                ordersparentlayout = itemView.findViewById(R.id.orderrelativelayout);
            }

            /**
             * Sets only order number, origin and destination. No bid-time text is written for
             * awarded rows.
             */
            public void setItem(DriverBidSession DriverBidSessionVal){
                this.DriverBidSessionVal = DriverBidSessionVal;
                ordernum.setText(String.valueOf(this.DriverBidSessionVal.ProNum));
                // A null city or state appears as "null" in the text, because string concatenation
                // converts null that way.
                originval.setText(this.DriverBidSessionVal.OriginCity + ", "  +  this.DriverBidSessionVal.OriginState);
                destval.setText(this.DriverBidSessionVal.DestinationCity + ", "  +  this.DriverBidSessionVal.DestinationState);
            }
        }
    }
