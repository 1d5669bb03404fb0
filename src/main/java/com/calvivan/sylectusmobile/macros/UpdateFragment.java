/*
 * Shows a dialog where the user fills in one of several numbered macro forms, sends it, and then
 * sees the server's reply in the same dialog. onCreate takes the macro number and name from the
 * arguments, or from saved state, and onCreateDialog makes visible only the fields that macro
 * uses. If a reply was already saved, onCreateDialog shows that reply with a single Ok button
 * instead. onStart attaches SendListener to the Send button. SendListener checks the required
 * fields, posts them through Messages (as a multipart body with the signature image for macro 3)
 * and parses the XML reply. A signature picked in SigActivity returns through onActivityResult
 * into the shared file field, which is saved with the reply across recreation.
 */
package com.calvivan.sylectusmobile.macros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.SigActivity;
import com.calvivan.sylectusmobile.network.Messages;
import com.calvivan.sylectusmobile.utils.Toaster;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * A DialogFragment, so the AlertDialog built in onCreateDialog is recreated with the fragment,
 * using the state kept in the fields below.
 */
public class UpdateFragment extends DialogFragment {

    /**
     * Selects both the field layout in onCreateDialog and the server macro code in SendListener;
     * for example 2 shows the multi-BOL form and is sent as macro "40".
     */
    private Integer macroNumber;
    /**
     * Shown as "Send " plus this name while the form is open, and alone as the title once a
     * success reply replaces the form.
     */
    private String macroName;
    /**
     * Null while the form is showing; non-null once a success reply arrived, which makes
     * onCreateDialog rebuild the dialog as a reply view rather than the form.
     */
    private Spanned macroResponse = null;
    /**
     * Assigned in onCreateDialog and read by onStart to reach the real Send button after the
     * dialog is shown.
     */
    private AlertDialog alertDialog;
    /**
     * Signature image set by onActivityResult and kept across recreation as a path string under
     * "image"; macro 3 attaches it only when it is non-null and the file exists.
     */
    private File file;
    /**
     * Kept as a field because onActivityResult and SendListener update the signature button
     * after the dialog is built.
     */
    private ImageButton button;

    /**
     * Restores the fields before onCreateDialog runs, so the dialog is always built from the
     * latest state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments bundle must be present; a missing "MacroNumber" key yields 0 through
        // Bundle.getInt, which selects the stop-number form.
        macroNumber = getArguments().getInt("MacroNumber");
        macroName = getArguments().getString("MacroName");

        // Saved values take precedence over the arguments, because they carry what
        // onSaveInstanceState wrote, including any signature file and any reply.
        if (savedInstanceState != null) {
            macroNumber = savedInstanceState.getInt("macroNumber");
            macroName = savedInstanceState.getString("macroName");

            // Only rebuilds the File when a path was saved, so an unsigned form keeps file null
            // and macro 3 falls back to sending without an image.
            if (savedInstanceState.getString("image") != null) {
                file = new File(savedInstanceState.getString("image"));
            }
            if (savedInstanceState.getString("macroResponse") != null) {
                // The reply was stored as HTML by Html.toHtml, so fromHtml turns it back into
                // styled text for the reply view.
                macroResponse = Html.fromHtml(savedInstanceState.getString("macroResponse"));
            }
        }
        // Theme 0 lets DialogFragment use its default theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }

    /**
     * The Send listener given to the builder is an empty placeholder, because AlertDialog
     * dismisses itself after any builder-supplied button click. onStart swaps in SendListener on
     * the real button, so failed validation and the server reply can stay in this same dialog.
     */
    @SuppressWarnings("ConstantConditions")
    // OnClickListener is overridden after Dialog is shown
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The view is inflated with no parent because AlertDialog.Builder.setView attaches it to
        // the dialog later.
        LayoutInflater i = getActivity().getLayoutInflater();
        View view = i.inflate(R.layout.prompt_macro, null);

        // All twenty label and input pairs plus both check boxes are looked up here even though
        // each macro shows only some of them; the switch below makes just the needed ones visible.
        TextView macroTitle = view.findViewById(R.id.macro_title);
        TextView editLabel1 = view.findViewById(R.id.macro_label_1);
        EditText editText1 = view.findViewById(R.id.macro_input_1);
        TextView editLabel2 = view.findViewById(R.id.macro_label_2);
        EditText editText2 = view.findViewById(R.id.macro_input_2);
        TextView editLabel3 = view.findViewById(R.id.macro_label_3);
        EditText editText3 = view.findViewById(R.id.macro_input_3);
        TextView editLabel4 = view.findViewById(R.id.macro_label_4);
        EditText editText4 = view.findViewById(R.id.macro_input_4);
        TextView editLabel5 = view.findViewById(R.id.macro_label_5);
        EditText editText5 = view.findViewById(R.id.macro_input_5);
        TextView editLabel6 = view.findViewById(R.id.macro_label_6);
        EditText editText6 = view.findViewById(R.id.macro_input_6);
        TextView editLabel7 = view.findViewById(R.id.macro_label_7);
        EditText editText7 = view.findViewById(R.id.macro_input_7);
        TextView editLabel8 = view.findViewById(R.id.macro_label_8);
        EditText editText8 = view.findViewById(R.id.macro_input_8);
        TextView editLabel9 = view.findViewById(R.id.macro_label_9);
        EditText editText9 = view.findViewById(R.id.macro_input_9);
        TextView editLabel10 = view.findViewById(R.id.macro_label_10);
        EditText editText10 = view.findViewById(R.id.macro_input_10);
        TextView editLabel11 = view.findViewById(R.id.macro_label_11);
        EditText editText11 = view.findViewById(R.id.macro_input_11);
        TextView editLabel12 = view.findViewById(R.id.macro_label_12);
        EditText editText12 = view.findViewById(R.id.macro_input_12);
        TextView editLabel13 = view.findViewById(R.id.macro_label_13);
        EditText editText13 = view.findViewById(R.id.macro_input_13);
        TextView editLabel14 = view.findViewById(R.id.macro_label_14);
        EditText editText14 = view.findViewById(R.id.macro_input_14);
        TextView editLabel15 = view.findViewById(R.id.macro_label_15);
        EditText editText15 = view.findViewById(R.id.macro_input_15);
        TextView editLabel16 = view.findViewById(R.id.macro_label_16);
        EditText editText16 = view.findViewById(R.id.macro_input_16);
        TextView editLabel17 = view.findViewById(R.id.macro_label_17);
        EditText editText17 = view.findViewById(R.id.macro_input_17);
        TextView editLabel18 = view.findViewById(R.id.macro_label_18);
        EditText editText18 = view.findViewById(R.id.macro_input_18);
        TextView editLabel19 = view.findViewById(R.id.macro_label_19);
        EditText editText19 = view.findViewById(R.id.macro_input_19);
        TextView editLabel20 = view.findViewById(R.id.macro_label_20);
        EditText editText20 = view.findViewById(R.id.macro_input_20);
        CheckBox checkBox1 = view.findViewById(R.id.macro_checkbox_1);
        CheckBox checkBox2 = view.findViewById(R.id.macro_checkbox_2);
        // Stored in the field rather than a local so onActivityResult and the success branch of
        // SendListener can reach the same button instance.
        button = view.findViewById(R.id.sig_button);
        // After recreation with a signature already taken, the thumbnail is redrawn at a fixed 120
        // by 120 pixels, without filtering, so the button shows the saved signature again.
        if (file != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
            button.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 120, 120, false));
        }

        // Set Popup Title
        macroTitle.setText("Send " + macroName);

        // Form mode: each case turns on a set of slots and gives them labels, hints and keyboard
        // types; SendListener must read the same slot numbers for the same macro.
        if (macroResponse == null) {
            // Set Visible Views
            switch (macroNumber) {
                // Stop number in slot 1, both check boxes, and a new trailer ID in slot 8;
                // SendListener sends this as macro "1" with only the stop number required.
                case 0:
                    editLabel1.setVisibility(View.VISIBLE);
                    editLabel1.setText("Stop Number:");
                    editText1.setVisibility(View.VISIBLE);
                    // Number input type gives a numeric keyboard only; content is not checked
                    // beyond being non-empty in SendListener.
                    editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText1.setHint("Stop Number");
                    checkBox1.setVisibility(View.VISIBLE);
                    checkBox1.setText("Unhook Trailer");
                    checkBox2.setVisibility(View.VISIBLE);
                    checkBox2.setText("Freight on Board");
                    editLabel8.setVisibility(View.VISIBLE);
                    editLabel8.setText("New Trailer ID:");
                    editText8.setVisibility(View.VISIBLE);
                    // Suggestions are turned off for the trailer ID so the keyboard does not
                    // autocorrect what is typed.
                    editText8.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editText8.setHint("New Trailer ID");
                    break;
                // Stop, BOL, pieces and weight in slots 1 to 4 (all required on send), three
                // references in slots 5 to 7, the check boxes and a trailer ID in slot 8; sent as
                // macro "2".
                case 1:
                    editLabel1.setVisibility(View.VISIBLE);
                    editLabel1.setText("Stop Number:");
                    editText1.setVisibility(View.VISIBLE);
                    editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText1.setHint("Stop Number");
                    editLabel2.setVisibility(View.VISIBLE);
                    editLabel2.setText("BOL Number:");
                    editText2.setVisibility(View.VISIBLE);
                    editText2.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText2.setHint("BOL Number");
                    editLabel3.setVisibility(View.VISIBLE);
                    editLabel3.setText("Pieces:");
                    editText3.setVisibility(View.VISIBLE);
                    editText3.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText3.setHint("Pieces");
                    editLabel4.setVisibility(View.VISIBLE);
                    editLabel4.setText("Weight:");
                    editText4.setVisibility(View.VISIBLE);
                    editText4.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText4.setHint("Weight");
                    editLabel5.setVisibility(View.VISIBLE);
                    editLabel5.setText("Reference 1:");
                    editText5.setVisibility(View.VISIBLE);
                    editText5.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText5.setHint("Reference 1");
                    editLabel6.setVisibility(View.VISIBLE);
                    editLabel6.setText("Reference 2:");
                    editText6.setVisibility(View.VISIBLE);
                    editText6.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText6.setHint("Reference 2");
                    editLabel7.setVisibility(View.VISIBLE);
                    editLabel7.setText("Reference 3:");
                    editText7.setVisibility(View.VISIBLE);
                    editText7.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText7.setHint("Reference 3");
                    checkBox1.setVisibility(View.VISIBLE);
                    checkBox1.setText("Unhook Trailer");
                    checkBox2.setVisibility(View.VISIBLE);
                    checkBox2.setText("Freight on Board");
                    editLabel8.setVisibility(View.VISIBLE);
                    editLabel8.setText("New Trailer ID:");
                    editText8.setVisibility(View.VISIBLE);
                    editText8.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editText8.setHint("New Trailer ID");
                    break;
                // This macro has no checkboxes. Slot 5 is skipped, slots 6–8 hold the three
                // references, and slots 9–20 hold four more BOL, pieces and weight triples.
                // SendListener reads the same slots for macro 2.
                case 2:
                    editLabel1.setVisibility(View.VISIBLE);
                    editLabel1.setText("Stop Number:");
                    editText1.setVisibility(View.VISIBLE);
                    editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText1.setHint("Stop Number");
                    editLabel2.setVisibility(View.VISIBLE);
                    editLabel2.setText("BOL Number:");
                    editText2.setVisibility(View.VISIBLE);
                    editText2.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText2.setHint("BOL Number");
                    editLabel3.setVisibility(View.VISIBLE);
                    editLabel3.setText("Pieces:");
                    editText3.setVisibility(View.VISIBLE);
                    editText3.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText3.setHint("Pieces");
                    editLabel4.setVisibility(View.VISIBLE);
                    editLabel4.setText("Weight:");
                    editText4.setVisibility(View.VISIBLE);
                    editText4.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText4.setHint("Weight");
                    editLabel6.setVisibility(View.VISIBLE);
                    editLabel6.setText("Reference 1:");
                    editText6.setVisibility(View.VISIBLE);
                    editText6.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText6.setHint("Reference 1");
                    editLabel7.setVisibility(View.VISIBLE);
                    editLabel7.setText("Reference 2:");
                    editText7.setVisibility(View.VISIBLE);
                    editText7.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText7.setHint("Reference 2");
                    // Slot 8 is relabelled as a reference here, so for this macro it carries
                    // reference text rather than a trailer ID.
                    editLabel8.setVisibility(View.VISIBLE);
                    editLabel8.setText("Reference 3:");
                    editText8.setVisibility(View.VISIBLE);
                    editText8.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText8.setHint("Reference 3");
                    editLabel9.setVisibility(View.VISIBLE);
                    editLabel9.setText("BOL Number 2:");
                    editText9.setVisibility(View.VISIBLE);
                    editText9.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText9.setHint("BOL Number 2");
                    editLabel10.setVisibility(View.VISIBLE);
                    editLabel10.setText("Pieces 2:");
                    editText10.setVisibility(View.VISIBLE);
                    editText10.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText10.setHint("Pieces 2");
                    editLabel11.setVisibility(View.VISIBLE);
                    editLabel11.setText("Weight 2:");
                    editText11.setVisibility(View.VISIBLE);
                    editText11.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText11.setHint("Weight 2");
                    editLabel12.setVisibility(View.VISIBLE);
                    editLabel12.setText("BOL Number 3:");
                    editText12.setVisibility(View.VISIBLE);
                    editText12.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText12.setHint("BOL Number 3");
                    editLabel13.setVisibility(View.VISIBLE);
                    editLabel13.setText("Pieces 3:");
                    editText13.setVisibility(View.VISIBLE);
                    editText13.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText13.setHint("Pieces 3");
                    editLabel14.setVisibility(View.VISIBLE);
                    editLabel14.setText("Weight 3:");
                    editText14.setVisibility(View.VISIBLE);
                    editText14.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText14.setHint("Weight 3");
                    editLabel15.setVisibility(View.VISIBLE);
                    editLabel15.setText("BOL Number 4:");
                    editText15.setVisibility(View.VISIBLE);
                    editText15.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText15.setHint("BOL Number 4");
                    editLabel16.setVisibility(View.VISIBLE);
                    editLabel16.setText("Pieces 4:");
                    editText16.setVisibility(View.VISIBLE);
                    editText16.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText16.setHint("Pieces 4");
                    editLabel17.setVisibility(View.VISIBLE);
                    editLabel17.setText("Weight 4:");
                    editText17.setVisibility(View.VISIBLE);
                    editText17.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText17.setHint("Weight 4");
                    editLabel18.setVisibility(View.VISIBLE);
                    editLabel18.setText("BOL Number 5:");
                    editText18.setVisibility(View.VISIBLE);
                    editText18.setInputType(InputType.TYPE_CLASS_TEXT);
                    editText18.setHint("BOL Number 5");
                    editLabel19.setVisibility(View.VISIBLE);
                    editLabel19.setText("Pieces 5:");
                    editText19.setVisibility(View.VISIBLE);
                    editText19.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText19.setHint("Pieces 5");
                    editLabel20.setVisibility(View.VISIBLE);
                    editLabel20.setText("Weight 5:");
                    editText20.setVisibility(View.VISIBLE);
                    editText20.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText20.setHint("Weight 5");
                    break;
                // Stop number and signer name in slots 1 and 2, plus the signature button beside
                // the third label; sent as macro "3", with the image attached when a signature
                // file exists.
                case 3:
                    editLabel1.setVisibility(View.VISIBLE);
                    editLabel1.setText("Stop Number:");
                    editText1.setVisibility(View.VISIBLE);
                    editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText1.setHint("Stop Number");
                    editLabel2.setVisibility(View.VISIBLE);
                    editLabel2.setText("Signed By:");
                    editText2.setVisibility(View.VISIBLE);
                    editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    editText2.setHint("Signed By");
                    editLabel3.setVisibility(View.VISIBLE);
                    editLabel3.setText("Signature:");
                    // The signature button is made visible only for this macro, and the success
                    // branch of SendListener hides it again.
                    button.setVisibility(View.VISIBLE);
                    // Tapping opens the signature screen with request code 99, which
                    // onActivityResult checks.
                    button.setOnClickListener(new SignatureListener(alertDialog));
                    checkBox1.setVisibility(View.VISIBLE);
                    checkBox1.setText("Unhook Trailer");
                    checkBox2.setVisibility(View.VISIBLE);
                    checkBox2.setText("Freight on Board");
                    editLabel8.setVisibility(View.VISIBLE);
                    editLabel8.setText("New Trailer ID:");
                    editText8.setVisibility(View.VISIBLE);
                    editText8.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    editText8.setHint("New Trailer ID");
                    break;
                // Stop number plus up to five signer names in slots 2 to 6; SendListener requires
                // only the stop number and the first name, and sends as macro "41".
                case 4:
                    editLabel1.setVisibility(View.VISIBLE);
                    editLabel1.setText("Stop Number:");
                    editText1.setVisibility(View.VISIBLE);
                    editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText1.setHint("Stop Number");
                    editLabel2.setVisibility(View.VISIBLE);
                    editLabel2.setText("Signed By:");
                    editText2.setVisibility(View.VISIBLE);
                    editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    editText2.setHint("Signed By");
                    editLabel3.setVisibility(View.VISIBLE);
                    editLabel3.setText("Signed By 2:");
                    editText3.setVisibility(View.VISIBLE);
                    editText3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    editText3.setHint("Signed By 2");
                    editLabel4.setVisibility(View.VISIBLE);
                    editLabel4.setText("Signed By 3:");
                    editText4.setVisibility(View.VISIBLE);
                    editText4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    editText4.setHint("Signed By 3");
                    editLabel5.setVisibility(View.VISIBLE);
                    editLabel5.setText("Signed By 4:");
                    editText5.setVisibility(View.VISIBLE);
                    editText5.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    editText5.setHint("Signed By 4");
                    editLabel6.setVisibility(View.VISIBLE);
                    editLabel6.setText("Signed By 5:");
                    editText6.setVisibility(View.VISIBLE);
                    editText6.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    editText6.setHint("Signed By 5");
                    break;
                // A single numeric field for free space in linear feet, sent as macro "10".
                case 7:
                    editLabel1.setVisibility(View.VISIBLE);
                    editLabel1.setText("Free space available in unit/trailer:");
                    editText1.setVisibility(View.VISIBLE);
                    editText1.setInputType(InputType.TYPE_CLASS_NUMBER);
                    editText1.setHint("Linear Feet");
                    break;
                // A free-text message with no label, sent as macro "0"; it is set to wrap over
                // several lines and show at most six before scrolling.
                case 8:
                    editText1.setVisibility(View.VISIBLE);
                    editText1.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText1.setMaxLines(6);
                    editText1.setHorizontalScrollBarEnabled(false);
                    // Called after setInputType so the field is explicitly multi-line with no
                    // horizontal scrolling.
                    editText1.setSingleLine(false);
                    editText1.setGravity(Gravity.START);
                    editText1.setHint("Type Message...");
                    break;
                // Macros 5 and 6 show no fields and send only their macro code; any number not
                // handled in SendListener closes the dialog when Send is tapped.
                default:
                    break;
            }

            // Build Dialog
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setCancelable(false)

                            // Add action buttons
                    .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel closes the dialog without sending anything.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create();
        } else {
            // Reply mode after recreation: label 1 shows the saved reply and the only button is
            // Ok, so the form cannot be sent again.
            editLabel1.setText(macroResponse);
            editLabel1.setVisibility(View.VISIBLE);

            // Build Dialog
            alertDialog = new AlertDialog.Builder(getActivity())
                    .setView(view)
                    .setCancelable(false)

                            // Add action buttons
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        // Ok simply closes the dialog.
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .create();
        }

        // Set WindowAnimation
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.MacroDialogAnimation;

        // Disable touch off
        alertDialog.setCanceledOnTouchOutside(false);

        // The returned dialog is shown by DialogFragment in onStart, which is when its buttons
        // become available.
        return alertDialog;
    }

    /**
     * Runs on every start, so each time the fragment starts, a fresh SendListener replaces
     * whatever listener the button held.
     */
    @Override
    public void onStart() {
        // Must come first: super.onStart shows the dialog, and AlertDialog creates its buttons
        // only once shown, so getButton works only after this call.
        super.onStart();

        // Replacing the listener directly on the button bypasses AlertDialog's auto-dismiss,
        // letting SendListener keep the dialog open on validation errors and turn it into the
        // reply view on success.
        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new SendListener(alertDialog));
    }

    /**
     * Writes the keys that onCreate reads back, so a rotation keeps the macro, the signature path
     * and any reply already shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save State
        savedInstanceState.putInt("macroNumber", macroNumber);
        // The file and reply are written only when present, which keeps their absence meaning
        // "unsigned" and "form mode" after restore.
        savedInstanceState.putString("macroName", macroName);
        if (file != null) {
            savedInstanceState.putString("image", file.toString());
        }
        if (macroResponse != null) {
            // A Spanned cannot go into a Bundle as is, so it is stored as HTML and rebuilt with
            // Html.fromHtml in onCreate.
            savedInstanceState.putString("macroResponse", Html.toHtml(macroResponse));
        }
    }

    /**
     * Receives the result of the signature screen, routed here because SignatureListener starts it
     * through this fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (resultCode == Activity.RESULT_OK && requestCode == 99) {
            // The signature screen returns a Uri extra; only its path is kept, so a later macro 3
            // send reads the image straight from that file.
            if (data.hasExtra("imageurl")) {
                Log.v("log_tag", "imageurl: " + data.getExtras().getParcelable("imageurl"));
                file = new File(((Uri) data.getExtras().getParcelable("imageurl")).getPath());
                Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
                // The new signature replaces any earlier one and is drawn as the same 120 by 120
                // thumbnail used in onCreateDialog.
                button.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 120, 120, false));
            }
        }
    }

    /**
     * Click handler for the signature button; it stores the dialog it was given but opens the
     * signature screen on its own.
     */
    class SignatureListener implements View.OnClickListener {
        private final AlertDialog dialog;

        public SignatureListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), SigActivity.class);
            // Starting from the fragment rather than the activity makes the result arrive in this
            // fragment's onActivityResult with code 99.
            startActivityForResult(i, 99);
        }
    }

    /**
     * Send handler that validates the visible fields, sends them, and then reuses the same dialog
     * to show the reply or leaves it open with a toast.
     */
    class SendListener implements View.OnClickListener {
        private final AlertDialog dialog;

        public SendListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Views are looked up again through the dialog, because the references found in
         * onCreateDialog were locals; the ids must match those set up there.
         */
        @Override
        public void onClick(View v) {

            // Views
            TextView macroTitle = dialog.findViewById(R.id.macro_title);
            TextView editLabel1 = dialog.findViewById(R.id.macro_label_1);
            TextView editLabel2 = dialog.findViewById(R.id.macro_label_2);
            TextView editLabel3 = dialog.findViewById(R.id.macro_label_3);
            TextView editLabel4 = dialog.findViewById(R.id.macro_label_4);
            TextView editLabel5 = dialog.findViewById(R.id.macro_label_5);
            TextView editLabel6 = dialog.findViewById(R.id.macro_label_6);
            TextView editLabel7 = dialog.findViewById(R.id.macro_label_7);
            TextView editLabel8 = dialog.findViewById(R.id.macro_label_8);
            EditText editText9 = dialog.findViewById(R.id.macro_input_9);
            EditText editText10 = dialog.findViewById(R.id.macro_input_10);
            EditText editText11 = dialog.findViewById(R.id.macro_input_11);
            EditText editText12 = dialog.findViewById(R.id.macro_input_12);
            EditText editText13 = dialog.findViewById(R.id.macro_input_13);
            EditText editText14 = dialog.findViewById(R.id.macro_input_14);
            EditText editText15 = dialog.findViewById(R.id.macro_input_15);
            EditText editText16 = dialog.findViewById(R.id.macro_input_16);
            EditText editText17 = dialog.findViewById(R.id.macro_input_17);
            EditText editText18 = dialog.findViewById(R.id.macro_input_18);
            EditText editText19 = dialog.findViewById(R.id.macro_input_19);
            EditText editText20 = dialog.findViewById(R.id.macro_input_20);
            EditText editText1 = dialog.findViewById(R.id.macro_input_1);
            EditText editText2 = dialog.findViewById(R.id.macro_input_2);
            EditText editText3 = dialog.findViewById(R.id.macro_input_3);
            EditText editText4 = dialog.findViewById(R.id.macro_input_4);
            EditText editText5 = dialog.findViewById(R.id.macro_input_5);
            EditText editText6 = dialog.findViewById(R.id.macro_input_6);
            EditText editText7 = dialog.findViewById(R.id.macro_input_7);
            EditText editText8 = dialog.findViewById(R.id.macro_input_8);
            TextView editLabel9 = dialog.findViewById(R.id.macro_label_9);
            TextView editLabel10 = dialog.findViewById(R.id.macro_label_10);
            TextView editLabel11 = dialog.findViewById(R.id.macro_label_11);
            TextView editLabel12 = dialog.findViewById(R.id.macro_label_12);
            TextView editLabel13 = dialog.findViewById(R.id.macro_label_13);
            TextView editLabel14 = dialog.findViewById(R.id.macro_label_14);
            TextView editLabel15 = dialog.findViewById(R.id.macro_label_15);
            TextView editLabel16 = dialog.findViewById(R.id.macro_label_16);
            TextView editLabel17 = dialog.findViewById(R.id.macro_label_17);
            TextView editLabel18 = dialog.findViewById(R.id.macro_label_18);
            TextView editLabel19 = dialog.findViewById(R.id.macro_label_19);
            TextView editLabel20 = dialog.findViewById(R.id.macro_label_20);
            CheckBox checkBox1 = dialog.findViewById(R.id.macro_checkbox_1);
            CheckBox checkBox2 = dialog.findViewById(R.id.macro_checkbox_2);

            // CheckBoxes
            String unhookTrailer = "N";
            String freightOnBoard = "N";
            if (checkBox1.isChecked()) {
                unhookTrailer = "Y";
            }
            if (checkBox2.isChecked()) {
                freightOnBoard = "Y";
            }

            // API Call
            HashMap<String, String> inputs = new HashMap<String, String>();
            // Stays empty when a required field is missing, in which case no request is made and
            // the parse below fails and is caught.
            String response = "";

            // Maps the form number to the server macro code: 0 to "1", 1 to "2", 2 to "40", 3 to
            // "3", 4 to "41", 5 to "4", 6 to "5", 7 to "10", 8 to "0".
            switch (macroNumber) {
                case 0:
                    // Only the stop number is required; an empty trailer ID is still sent as an
                    // empty input2.
                    if (editText1.getText().length() > 0) {
                        inputs.put("macro", "1");
                        inputs.put("input1", editText1.getText().toString());
                        inputs.put("input3", unhookTrailer);
                        inputs.put("input4", freightOnBoard);
                        inputs.put("input2", editText8.getText().toString());

                        // Call API
                        response = Messages.sendMessage(getActivity(), inputs);
                    } else {
                        Toaster.makeToast(getActivity(), "Please Enter a Stop Number.");
                    }
                    break;
                case 1:
                    // Checks run in field order and stop at the first empty one, e.g. a filled
                    // stop number with an empty BOL toasts "Please Enter BOL Number." and sends
                    // nothing.
                    if (editText1.getText().length() > 0) {
                        if (editText2.getText().length() > 0) {
                            if (editText3.getText().length() > 0) {
                                if (editText4.getText().length() > 0) {
                                    inputs.put("macro", "2");
                                    inputs.put("input1", editText1.getText().toString());
                                    inputs.put("input2", editText2.getText().toString());
                                    inputs.put("input3", editText3.getText().toString());
                                    inputs.put("input4", editText4.getText().toString());
                                    // The references in slots 5 to 7 go to input6 to input8, and
                                    // the trailer ID in slot 8 goes to input5, so input numbers do
                                    // not follow slot numbers here.
                                    inputs.put("input6", editText5.getText().toString());
                                    inputs.put("input7", editText6.getText().toString());
                                    inputs.put("input8", editText7.getText().toString());
                                    inputs.put("input9", unhookTrailer);
                                    inputs.put("input10", freightOnBoard);
                                    inputs.put("input5", editText8.getText().toString());

                                    // Call API
                                    response = Messages.sendMessage(getActivity(), inputs);
                                } else {
                                    Toaster.makeToast(getActivity(), "Please Enter Weight.");
                                }
                            } else {
                                Toaster.makeToast(getActivity(), "Please Enter Pieces.");
                            }
                        } else {
                            Toaster.makeToast(getActivity(), "Please Enter BOL Number.");
                        }
                    } else {
                        Toaster.makeToast(getActivity(), "Please Enter a Stop Number.");
                    }
                    break;
                case 2:
                    // Same four required fields as macro 1; slot 5 is never sent, so input5 is
                    // absent, and slots 6 to 20 map one to one onto input6 to input20, empty or
                    // not.
                    if (editText1.getText().length() > 0) {
                        if (editText2.getText().length() > 0) {
                            if (editText3.getText().length() > 0) {
                                if (editText4.getText().length() > 0) {
                                    inputs.put("macro", "40");
                                    inputs.put("input1", editText1.getText().toString());
                                    inputs.put("input2", editText2.getText().toString());
                                    inputs.put("input3", editText3.getText().toString());
                                    inputs.put("input4", editText4.getText().toString());
                                    inputs.put("input6", editText6.getText().toString());
                                    inputs.put("input7", editText7.getText().toString());
                                    inputs.put("input8", editText8.getText().toString());
                                    inputs.put("input9", editText9.getText().toString());
                                    inputs.put("input10", editText10.getText().toString());
                                    inputs.put("input11", editText11.getText().toString());
                                    inputs.put("input12", editText12.getText().toString());
                                    inputs.put("input13", editText13.getText().toString());
                                    inputs.put("input14", editText14.getText().toString());
                                    inputs.put("input15", editText15.getText().toString());
                                    inputs.put("input16", editText16.getText().toString());
                                    inputs.put("input17", editText17.getText().toString());
                                    inputs.put("input18", editText18.getText().toString());
                                    inputs.put("input19", editText19.getText().toString());
                                    inputs.put("input20", editText20.getText().toString());

                                    // Call API
                                    response = Messages.sendMessage(getActivity(), inputs);
                                } else {
                                    Toaster.makeToast(getActivity(), "Please Enter Weight.");
                                }
                            } else {
                                Toaster.makeToast(getActivity(), "Please Enter Pieces.");
                            }
                        } else {
                            Toaster.makeToast(getActivity(), "Please Enter BOL Number.");
                        }
                    } else {
                        Toaster.makeToast(getActivity(), "Please Enter a Stop Number.");
                    }
                    break;
                case 3:
                    // With a signature file on disk the form goes out as multipart with the image
                    // part; without one the same fields are sent as plain inputs, so the signature
                    // itself is optional.
                    if (file != null && file.exists()) {
                        if (editText1.getText().length() > 0) {
                            if (editText2.getText().length() > 0) {
                                // Field names match the plain branch below: input1 stop, input2
                                // signer, input3 trailer ID, input4 and input5 the check box
                                // flags, plus the image sent as image/jpeg under its file name.
                                MultipartBody.Builder builder = new MultipartBody.Builder()
                                        .setType(MultipartBody.FORM)
                                        .addFormDataPart("macro", "3")
                                        .addFormDataPart("input1", editText1.getText().toString())
                                        .addFormDataPart("input2", editText2.getText().toString())
                                        .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                                        .addFormDataPart("input4", unhookTrailer)
                                        .addFormDataPart("input5", freightOnBoard)
                                        .addFormDataPart("input3", editText8.getText().toString());

                                // Call API
                                response = Messages.sendMessageWithImage(getActivity(), builder);
                            } else {
                                Toaster.makeToast(getActivity(), "Please Enter a POD Signed By.");
                            }
                        } else {
                            Toaster.makeToast(getActivity(), "Please Enter a Stop Number.");
                        }
                    } else {
                        if (editText1.getText().length() > 0) {
                            if (editText2.getText().length() > 0) {
                                inputs.put("macro", "3");
                                inputs.put("input1", editText1.getText().toString());
                                inputs.put("input2", editText2.getText().toString());
                                inputs.put("input4", unhookTrailer);
                                inputs.put("input5", freightOnBoard);
                                inputs.put("input3", editText8.getText().toString());

                                // Call API
                                response = Messages.sendMessage(getActivity(), inputs);
                            } else {
                                Toaster.makeToast(getActivity(), "Please Enter a POD Signed By.");
                            }
                        } else {
                            Toaster.makeToast(getActivity(), "Please Enter a Stop Number.");
                        }
                    }
                    break;
                case 4:
                    // Only the stop number and the first signer are required; signers 2 to 5 are
                    // sent even when empty.
                    if (editText1.getText().length() > 0) {
                        if (editText2.getText().length() > 0) {
                            inputs.put("macro", "41");
                            inputs.put("input1", editText1.getText().toString());
                            inputs.put("input2", editText2.getText().toString());
                            inputs.put("input3", editText3.getText().toString());
                            inputs.put("input4", editText4.getText().toString());
                            inputs.put("input5", editText5.getText().toString());
                            inputs.put("input6", editText6.getText().toString());

                            // Call API
                            response = Messages.sendMessage(getActivity(), inputs);
                        } else {
                            Toaster.makeToast(getActivity(), "Please Enter a POD Signed By.");
                        }
                    } else {
                        Toaster.makeToast(getActivity(), "Please Enter a Stop Number.");
                    }
                    break;
                // No fields are shown or checked for this macro; the request carries only its
                // macro code.
                case 5:
                    inputs.put("macro", "4");

                    // Call API
                    response = Messages.sendMessage(getActivity(), inputs);
                    break;
                case 6:
                    inputs.put("macro", "5");

                    // Call API
                    response = Messages.sendMessage(getActivity(), inputs);
                    break;
                case 7:
                    // The free-space value must be non-empty; the numeric keyboard is the only
                    // check on its content.
                    if (editText1.getText().length() > 0) {
                        inputs.put("macro", "10");
                        inputs.put("input1", editText1.getText().toString());

                        // Call API
                        response = Messages.sendMessage(getActivity(), inputs);
                    } else {
                        Toaster.makeToast(getActivity(), "Please Enter Free Space in Feet.");
                    }
                    break;
                case 8:
                    if (editText1.getText().length() > 0) {
                        inputs.put("macro", "0");
                        inputs.put("input1", editText1.getText().toString());

                        // Call API
                        response = Messages.sendMessage(getActivity(), inputs);
                    } else {
                        Toaster.makeToast(getActivity(), "Please Enter a Message.");
                    }
                    break;
                // Unhandled macro numbers close the dialog; response stays empty, so the parse
                // below throws and the catch swallows it.
                default:
                    dialog.dismiss();
                    break;
            }

            // Response Parsing
            try {
                // A literal <BR /> inside the reply would be parsed as a child element and lost
                // from getTextContent, so it is swapped for a text marker before parsing.
                response = response.replace("<BR />", "|BR|");
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // The reply string is encoded as UTF-8 bytes and handed to the DOM parser; empty
                // or malformed text throws and ends in the catch block.
                Document doc = dBuilder.parse(new InputSource(new ByteArrayInputStream(response.getBytes("utf-8"))));

                // Handle Result
                NodeList nList = doc.getElementsByTagName("success");
                // Any success element means the send worked; only the text of the first one is
                // shown.
                if (nList.getLength() > 0) {

                    // Hide Views
                    editLabel2.setVisibility(View.GONE);
                    editLabel3.setVisibility(View.GONE);
                    editLabel4.setVisibility(View.GONE);
                    editLabel5.setVisibility(View.GONE);
                    editLabel6.setVisibility(View.GONE);
                    editLabel7.setVisibility(View.GONE);
                    editLabel8.setVisibility(View.GONE);
                    editText9.setVisibility(View.GONE);
                    editText10.setVisibility(View.GONE);
                    editText11.setVisibility(View.GONE);
                    editText12.setVisibility(View.GONE);
                    editText13.setVisibility(View.GONE);
                    editText14.setVisibility(View.GONE);
                    editText15.setVisibility(View.GONE);
                    editText16.setVisibility(View.GONE);
                    editText17.setVisibility(View.GONE);
                    editText18.setVisibility(View.GONE);
                    editText19.setVisibility(View.GONE);
                    editText20.setVisibility(View.GONE);
                    editText1.setVisibility(View.GONE);
                    editText2.setVisibility(View.GONE);
                    editText3.setVisibility(View.GONE);
                    editText4.setVisibility(View.GONE);
                    editText5.setVisibility(View.GONE);
                    editText6.setVisibility(View.GONE);
                    editText7.setVisibility(View.GONE);
                    editText8.setVisibility(View.GONE);
                    editLabel9.setVisibility(View.GONE);
                    editLabel10.setVisibility(View.GONE);
                    editLabel11.setVisibility(View.GONE);
                    editLabel12.setVisibility(View.GONE);
                    editLabel13.setVisibility(View.GONE);
                    editLabel14.setVisibility(View.GONE);
                    editLabel15.setVisibility(View.GONE);
                    editLabel16.setVisibility(View.GONE);
                    editLabel17.setVisibility(View.GONE);
                    editLabel18.setVisibility(View.GONE);
                    editLabel19.setVisibility(View.GONE);
                    editLabel20.setVisibility(View.GONE);
                    checkBox1.setVisibility(View.GONE);
                    checkBox2.setVisibility(View.GONE);
                    button.setVisibility(View.GONE);

                    // Update Views
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                    dialog.getButton(Dialog.BUTTON_NEGATIVE).setText("OK");
                    macroTitle.setText(macroName);
                    // The markers are turned back into <BR /> so Html.fromHtml renders them as
                    // line breaks.
                    response = nList.item(0).getTextContent().replace("|BR|", "<BR />");
                    // Setting the field here makes a later recreation rebuild the dialog in reply
                    // mode instead of the empty form.
                    macroResponse = Html.fromHtml(response);
                    editLabel1.setText(macroResponse);
                    editLabel1.setVisibility(View.VISIBLE);
                } else {
                    // Handle error
                    NodeList errors = doc.getElementsByTagName("error");
                    // The first error element's text is shown with markers replaced by spaces, as
                    // a toast cannot render HTML breaks; the form stays open for correction, and a
                    // reply with neither element changes nothing.
                    if (errors.getLength() > 0) {
                        Toaster.makeToast(getActivity(), errors.item(0).getTextContent().replace("|BR|", " "));
                    }
                }
            } catch (Exception e) {
                // Parse failures, including the empty response after a validation toast, are only
                // printed, leaving the dialog as it was.
                e.printStackTrace();
            }
        }
    }
}
