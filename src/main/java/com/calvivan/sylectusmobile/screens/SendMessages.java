package com.calvivan.sylectusmobile.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.macros.UpdateFragment;

/**
 * List of status messages. The tapped row's index and label are passed to an UpdateFragment
 * dialog.
 */
public class SendMessages extends ListFragment {
    // create variables for the listFragment
    String[] send_message_types;

    // onCreate override from fragment, includes the layout we want to inflate
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fetch macro list
        send_message_types = new String[] {
                "Arrived",
                "Loaded",
                "Multi Loaded",
                "Empty",
                "Multi Empty",
                "Arrived Border",
                "Depart Border",
                "Free Space",
                "Message",
        };

        // The array is filled before the view is returned, so onActivityCreated can bind it to the
        // adapter.
        return inflater.inflate(R.layout.screen_send_messages, container, false);
    }

    // after the layout has been inflated
    public void onActivityCreated(Bundle savedInstanceState) {
        // parent onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // bind to our ListFragment
        setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, send_message_types));
    }

    // create an onClick event for the List Items
    public void onListItemClick(ListView l, View v, int position, long id) {
        // popup the dialog box
        UpdateFragment newFragment = newDialog(position, send_message_types[position]);
        newFragment.show(getFragmentManager(), "MyDialog");
    }

    // pop-up
    private static UpdateFragment newDialog(int number, String name) {
        // init fragment
        UpdateFragment f = new UpdateFragment();

        // pass values to UpdateFragment
        Bundle args = new Bundle();
        // The row position is the macro number, from Arrived at 0 through Message at 8. Inserting
        // or reordering entries changes the number sent for every later row.
        args.putInt("MacroNumber", number);
        args.putString("MacroName", name);
        f.setArguments(args);

        return f;
    }
}
