/*
 * Shows a long-duration toast message on the given activity.
 */
package com.calvivan.sylectusmobile.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivan.sylectusmobile.R;

public class Toaster {

    public static void makeToast(Activity activity, String msg) {
        // From API 19 on, the platform's standard text toast is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        } else {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Below API 19, the custom toaster layout is inflated with the activity's toast root
            // view as its parent, and the message is put into its label.
            View layout = inflater.inflate(R.layout.toaster,
                    activity.findViewById(R.id.toast_layout_root));

            TextView toastText = layout.findViewById(R.id.toasterLabel);
            toastText.setText(msg);

            Toast toast = new Toast(activity);
            // Places the toast at the bottom centre, raised 100 pixels from the edge.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 100);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
        }
    }
}
