/*
 * Shows a modal dialog that sends one numbered request to the server, then shows the server's
 * reply in the same dialog. onCreateDialog builds one of two views: the input form for
 * macroNumber, or, when macroResponse already holds a reply, just that reply. onStart takes over
 * the positive button, so a tap runs SendMacro and the dialog stays open. SendMacro maps
 * macroNumber to a server macro code, checks the inputs, sends on a worker thread through
 * Messages.sendMessage and renders the XML reply on the main thread. For macroNumber 4 it may
 * first request a fresh GPS fix, and AwaitLocationUpdate sends again after a preferences change.
 */
package com.calvivan.sylectusmobile.macros;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.network.Messages;
import com.calvivan.sylectusmobile.services.GPSTracking;
import com.calvivan.sylectusmobile.utils.DateHelper;
import com.calvivan.sylectusmobile.utils.Toaster;

import java.io.ByteArrayInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class RequestFragment extends DialogFragment {
    /**
     * Selects both the form shown in onCreateDialog and the macro code SendMacro puts in the map;
     * a number with no case in SendMacro sends no macro key at all.
     */
    private Integer macroNumber;
    private String macroName;
    private AlertDialog alertDialog;
    /**
     * Once set, the dialog shows only this reply. It is kept across recreation by saving it as
     * HTML and parsing it back.
     */
    private Spanned macroResponse = null;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and
     * because onDestroy needs it to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments give the first values; saved state, when present, overrides them below.
        macroNumber = getArguments().getInt("MacroNumber");
        macroName = getArguments().getString("MacroName");

        if(savedInstanceState != null) {
            macroNumber = savedInstanceState.getInt("macroNumber");
            macroName = savedInstanceState.getString("macroName");

            // Only a saved reply is restored, so a dialog recreated before any reply shows the
            // form again.
            if(savedInstanceState.getString("macroResponse") != null)
                macroResponse = Html.fromHtml(savedInstanceState.getString("macroResponse"));
        }

        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.prompt_macro, null);

        TextView macroTitle = v.findViewById(R.id.macro_title);
        TextView macroLabel1 = v.findViewById(R.id.macro_label_1);
        EditText macroInput8 = v.findViewById(R.id.macro_input_8);
        TextView macroLabel8 = v.findViewById(R.id.macro_label_8);
        CheckBox macroCheckbox1 = v.findViewById(R.id.macro_checkbox_1);

        macroTitle.setText("Request " + this.macroName);

        // With a reply already held, for example after the dialog is recreated, only the reply is
        // shown, with one button that closes the dialog.
        if(macroResponse != null) {
            macroLabel1.setText(macroResponse);
            macroLabel1.setVisibility(View.VISIBLE);

            alertDialog = new AlertDialog.Builder(getActivity())
                    .setView(v)
                    .setCancelable(false)
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();
        }
        else {
            // Only 5 and 6 reveal input fields; any other number shows just the title and the two
            // buttons.
            switch (macroNumber) {
                case 5:
                    macroLabel1.setVisibility(View.VISIBLE);
                    macroLabel1.setText("Please Load Money on My Card:");

                    macroCheckbox1.setVisibility(View.VISIBLE);
                    macroCheckbox1.setText("Max Allowed Percent of Load Pay");

                    macroLabel8.setVisibility(View.VISIBLE);
                    macroLabel8.setText("OR This Amount: ");

                    macroInput8.setVisibility(View.VISIBLE);
                    macroInput8.setHint("$0.00");
                    // The keyboard allows signed decimals, but SendMacro still parses the text
                    // itself and turns a comma into a dot.
                    macroInput8.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    break;
                case 6:
                    macroLabel1.setVisibility(View.VISIBLE);
                    macroLabel1.setText("Please Send Me Info Of How Many Units Are Near My Current Location.");

                    macroLabel8.setVisibility(View.VISIBLE);
                    macroLabel8.setText("If Info On Other Locations, Enter Zip Code: ");

                    macroInput8.setVisibility(View.VISIBLE);
                    macroInput8.setHint("Zip/Postal Code");
                    macroInput8.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                    break;
            }

            alertDialog = new AlertDialog.Builder(getActivity())
                    .setView(v)
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Replaced in onStart so the dialog stays open while sending
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();
        }

        alertDialog.getWindow().getAttributes().windowAnimations = R.style.MacroDialogAnimation;
        // With setCancelable(false) as well, the dialog closes only through one of its buttons.
        alertDialog.setCanceledOnTouchOutside(false);

        return alertDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist once the dialog is shown, so here the positive button gets
        // SendListener in place of the builder's listener.
        Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setOnClickListener(new SendListener());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The reply is converted to HTML because a Spanned is stored in the bundle as a plain
        // string.
        outState.putInt("macroNumber", macroNumber);
        outState.putString("macroName", macroName);

        if(macroResponse != null)
            outState.putString("macroResponse", Html.toHtml(macroResponse));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog closed while waiting for a location update must not send when one comes.
        if(sharedPreferenceChangeListener != null)
            getActivity().getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    private class SendListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            SendMacro();
        }
    }

    /**
     * Runs on the main thread, from the button or from AwaitLocationUpdate's delayed post. It
     * reads the dialog's views and builds the form map. It then either returns early (invalid
     * input, or a location refresh started) or sends the map and swaps the buttons.
     */
    private void SendMacro() {
        TextView macroTitle = alertDialog.findViewById(R.id.macro_title);
        final TextView macroLabel1 = alertDialog.findViewById(R.id.macro_label_1);
        final TextView macroLabel8 = alertDialog.findViewById(R.id.macro_label_8);
        final TextView macroInput8 = alertDialog.findViewById(R.id.macro_input_8);
        final CheckBox macroCheckbox1 = alertDialog.findViewById(R.id.macro_checkbox_1);
        // Checkbox state as Y or N; only macro 5 shows the box and sends this value.
        String input1 = macroCheckbox1.isChecked() ? "Y" : "N";
        HashMap<String, String> messageMap = new HashMap<String, String>();


        // Numbers 0 to 3 send a fixed macro code and no inputs.
        switch (macroNumber) {
            case 0:
                messageMap.put("macro", "6");
                break;
            case 1:
                messageMap.put("macro", "7");
                break;
            case 2:
                messageMap.put("macro", "8");
                break;
            case 3:
                messageMap.put("macro", "39");
                break;
            case 4:
                messageMap.put("macro", "24");

                // Defaults to 16 minutes ago, so a last-update string that cannot be parsed counts
                // as stale: a gap of 16 is above 15 and forces a fresh fix.
                DateFormat df = new SimpleDateFormat("yyyy/MM/dd  h:mm a", Locale.getDefault());
                Date positionUpdateTime = new Date(System.currentTimeMillis() - (1000 * 60 * 16));

                try {
                    positionUpdateTime = df.parse(Preferences.getLastUpdate(getActivity()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Example: a last update 10 minutes ago gives 10, the check fails and macro 24 is
                // sent at once. At 20 minutes it gives 20, and a single GPS update is requested
                // first.
                long minuteDiff = DateHelper.getDateDiff(positionUpdateTime, new Date(), TimeUnit.MINUTES);

                if (minuteDiff > 15) {
                    final Intent posService = new Intent(getActivity(), GPSTracking.class);
                    posService.putExtra("singleUpdate", true);
                    getActivity().startService(posService);

                    macroLabel1.setText("Getting Current Location..");
                    macroLabel1.setVisibility(View.VISIBLE);

                    // Returns without sending. The listener calls SendMacro again after the
                    // preferences change, and the 15-minute check then runs afresh.
                    AwaitLocationUpdate();

                    return;
                }
                break;
            case 5:
                // Rejects only an empty amount with the box unchecked. When the box is checked, a
                // typed amount is ignored and input2 is 0.0.
                if(macroInput8.getText().length() <= 0 && !input1.equals("Y")) {
                    Toaster.makeToast(getActivity(), "Please select Request Max Advance or Enter an Amount.");
                    return;
                }

                messageMap.put("macro", "42");
                messageMap.put("input1", input1);

                if(input1.equals("N")) {
                    try
                    {
                        // A comma becomes a dot, so "12,50" sends "12.5". "1,000.50" becomes
                        // "1.000.50", fails to parse and shows the toast, and the dialog stays as
                        // it was.
                        double amt = Double.parseDouble(macroInput8.getText().toString().replace(",", "."));
                        messageMap.put("input2", String.valueOf(amt));
                    }
                    catch (NumberFormatException ex){
                        Toaster.makeToast(getActivity(), "Please enter a Valid Amount.");
                        return;
                    }
                }
                else
                    messageMap.put("input2", "0.0");
                break;
            case 6:
                messageMap.put("macro", "19");
                    // The zip is sent only when typed; otherwise the server gets macro 19 alone.
                    if(!macroInput8.getText().toString().equals(""))
                        messageMap.put("input1", macroInput8.getText().toString());
                break;
        }

        // From here the request goes out. Hiding the positive button stops a second send from this
        // dialog, and Cancel becomes the only button, labelled Ok.
        Button ok = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ok.setVisibility(View.GONE);
        Button cancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancel.setText("Ok");

        // Drops the "Request " prefix that onCreateDialog put in front of the name.
        macroTitle.setText(macroName);

        // A Handler built without a Looper binds to the current thread's Looper, here the main
        // thread, so handleMessage may update views.
        Handler responseHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // AsyncHttpPost joins reply lines with "<BR />". The markers are swapped for a
                // plain placeholder while parsing, then restored as line breaks for a success
                // reply and dropped for an error reply.
                String xmlResponse = ((String)msg.obj).replace("<BR />", "|BR|");
                DocumentBuilderFactory dbf = null;
                DocumentBuilder db = null;
                Document doc = null;

                try {
                    dbf = DocumentBuilderFactory.newInstance();
                    // Do not expand entity references from the response
                    dbf.setExpandEntityReferences(false);
                    db = dbf.newDocumentBuilder();
                    doc = db.parse(new InputSource(new ByteArrayInputStream(xmlResponse.getBytes("utf-8"))));

                    macroLabel8.setVisibility(View.GONE);
                    macroInput8.setVisibility(View.GONE);
                    macroCheckbox1.setVisibility(View.GONE);

                    // The whole reply, tags included, goes to Html.fromHtml, which shows only its
                    // text. A reply with neither element leaves macroResponse and the label as
                    // they were.
                    if(doc.getElementsByTagName("success").getLength() > 0) {
                        macroResponse = Html.fromHtml(xmlResponse.replace("|BR|", "<BR />"));
                        macroLabel1.setText(macroResponse);
                    }
                    else if(doc.getElementsByTagName("error").getLength() > 0)
                    {
                        macroResponse = Html.fromHtml(xmlResponse.replace("|BR|", ""));
                        macroLabel1.setText(macroResponse);
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    // An empty reply, which Messages.sendMessage returns when its call throws,
                    // fails to parse and also lands here.
                    macroLabel1.setText("Unable to read the reply from FleetLink.");
                }

                macroLabel1.setVisibility(View.VISIBLE);

                return true;
            }
        });

        // Messages.sendMessage blocks until the HTTP task finishes, so it runs off the main thread
        // and hands the reply string to responseHandler.
        Thread sendMessage = new Thread()
        {
            public void run() {
                String response = Messages.sendMessage(getActivity(), messageMap);

                Message msg = Message.obtain();
                msg.obj = response;
                responseHandler.sendMessage(msg);
            }
        };
        sendMessage.start();
    }

    /**
     * Waits for any change to Preferences.PREFS_NAME, then sends the macro again. By then a fresh
     * last-update time should pass the 15-minute check.
     */
    private void AwaitLocationUpdate() {
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Preferences.PREFS_NAME, Context.MODE_PRIVATE);
        // Fires on a change to any key, not only the last-update time. It unregisters itself first
        // so it runs once; if the time is still over 15 minutes old, SendMacro starts another fix
        // and registers a new listener.
        sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

                // The callback arrives on the main thread, so this Handler posts SendMacro there
                // 500 ms later.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SendMacro();
                    }
                }, 500);
            }
        };
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }
}
