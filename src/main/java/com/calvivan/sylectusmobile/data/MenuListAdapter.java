package com.calvivan.sylectusmobile.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivan.sylectusmobile.R;

/**
 * Adapter for the drawer menu over a fixed array of titles. Item ids are simply the positions.
 */
public class MenuListAdapter extends BaseAdapter {

    // Declare Variables
    Context context;
    String[] mTitle;
    LayoutInflater inflater;
    public MenuListAdapter(Context context, String[] title) {
        this.context = context;
        this.mTitle = title;
    }
    @Override
    public int getCount() {
        return mTitle.length;
    }
    @Override
    public Object getItem(int position) {
        return mTitle[position];
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txtTitle;
        View itemView;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //set up menuList for image list rows otherwise the first 5 are a text list
        if(position<5) {
            // Positions 0 to 4 use the plain layout and every position from 5 on uses the icon
            // layout, so inserting titles before the fifth changes which rows get an icon.
            itemView = inflater.inflate(R.layout.drawer_list_item_noicon, parent,
                    false);
            // Locate the TextViews in drawer_list_item_noicon.xml
            txtTitle = itemView.findViewById(R.id.text);
            // Capture position and set results to the TextViews
            txtTitle.setText(mTitle[position]);
        }else {
            itemView = inflater.inflate(R.layout.drawer_list_item_icon, parent,
                    false);
            // Locate the TextViews in drawer_list_item_icon.xml
            txtTitle = itemView.findViewById(R.id.text);
            // Capture position and set results to the TextViews
            txtTitle.setText("  "+mTitle[position]);
            // The two leading spaces in the title keep a gap between the text and this left
            // drawable.
            txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_settings,0,0,0);
            // The separator line is shown on every icon row, not only on the final one.
            itemView.findViewById(R.id.last_item_line).setVisibility(View.VISIBLE);

        }

        return itemView;
    }
}
