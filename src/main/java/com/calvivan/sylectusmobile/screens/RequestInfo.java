package com.calvivan.sylectusmobile.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.macros.RequestFragment;

/**
 * List of request macros. The tapped row's index and label are passed to a RequestFragment dialog.
 */
public class RequestInfo extends ListFragment {
    // create variables for the listFragment
    String[] request_info_types;

    // user's mab code
    private Integer MABCode = 0;

    // onCreate override from fragment, includes the layout we want to inflate
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fetch macro list
        request_info_types = new String[] {
                "Routing",
                "Directions",
                "Trip Details",
                "Planned Trips",
                "In Service / Ready",
                "Pay Advance",
        };

        // get extra intent data
        Bundle arguments = getArguments();

        // save MABCode to local variable
        MABCode = arguments.getInt("MABCode", 0);

        // MABCode is read here, before onActivityCreated uses it to choose the list. A missing key
        // gives 0 and the six-entry list.
        return inflater.inflate(R.layout.screen_request_info, container, false);
    }

    // after the layout has been inflated
    public void onActivityCreated(Bundle savedInstanceState) {
        // parent onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // check MABCode
        if (MABCode == 610) {
            // show unitsInArea event
            request_info_types = new String[] {
                    "Routing",
                    "Directions",
                    "Trip Details",
                    "Planned Trips",
                    "In Service / Ready",
                    "Pay Advance",
                    "Units In Area"
            };
        }

        // bind to our ListFragment
        setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, request_info_types));
    }

    // create an onClick event for the List Items
    public void onListItemClick(ListView l, View v, int position, long id) {
        // popup the dialog box
        RequestFragment newFragment = newDialog(position, request_info_types[position]);
        // The label comes from the same array the adapter shows, so it matches the tapped row.
        newFragment.show(getFragmentManager(), "MyDialog");
    }

    // pop-up
    private static RequestFragment newDialog(int number, String name) {
        // init fragment
        RequestFragment f = new RequestFragment();

        // pass values to RequestFragment
        Bundle args = new Bundle();
        // The row position is the macro number, so entries must keep their order. Routing is 0
        // through Pay Advance at 5, and Units In Area is 6, present only when MABCode is 610.
        args.putInt("MacroNumber", number);
        args.putString("MacroName", name);
        f.setArguments(args);

        return f;
    }
}
