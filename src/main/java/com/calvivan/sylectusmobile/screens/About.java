/*
 * Builds a static about screen whose two text views show HTML string resources as links that
 * respond to taps.
 */
package com.calvivan.sylectusmobile.screens;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvivan.sylectusmobile.R;

public class About extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.screen_about, container, false);

        // Hyperlinks for about
        TextView calvivanTextView = rootView.findViewById(R.id.calvivan_com);
        // Html.fromHtml turns the markup into styled text with link spans. Without
        // LinkMovementMethod those links would show but not respond to taps.
        calvivanTextView.setText(Html.fromHtml(getResources().getString(R.string.calvivan_com)));
        calvivanTextView.setMovementMethod(LinkMovementMethod.getInstance());
        TextView fleetvisionTextView = rootView.findViewById(R.id.fleetvision_com);
        fleetvisionTextView.setText(Html.fromHtml(getResources().getString(R.string.fleetvision_com)));
        fleetvisionTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }
}
