/*
 * Sets the phone up from a code the user types. The code is sent with SetupRequest, and the reply
 * is parsed as XML with DOM. A setup element supplies the corp id, phone id, device name, web URL
 * and three flags, which are written to Preferences before the set-up flag; then MainActivity
 * starts and this activity ends. Otherwise the text of an error element, or else the raw reply, is
 * shown in a toast and the user can try again.
 */
package com.calvivan.sylectusmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.network.SetupRequest;
import com.calvivan.sylectusmobile.utils.Toaster;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sets the phone up from the code its fleet gave it: the server answers with the phone's
 * identity, web URL and flags, which are stored in Preferences.
 */
public class Setup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_setup);

        final EditText setupCode = findViewById(R.id.setup_code);
        findViewById(R.id.setup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so spaces around a pasted code do not count.
                sendSetup(setupCode.getText().toString().trim());
            }
        });
    }

    private void sendSetup(String code) {
        // An empty code sends nothing.
        if (code.isEmpty()) {
            Toaster.makeToast(this, "Please enter the set-up code.");
            return;
        }

        HashMap<String, String> request = new HashMap<>();
        request.put("action", "setup");
        request.put("setupcode", code);
        String response = SetupRequest.sendRequest(this, request);

        Document doc = null;
        try {
            // Removes <BR /> markers so they do not end up in values. A reply that is not
            // well-formed XML throws here; doc then stays null and the last branch shows the reply
            // as text.
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                    new ByteArrayInputStream(response.replace("<BR />", "").getBytes("utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (doc != null && doc.getElementsByTagName("setup").getLength() > 0) {
            Element setup = (Element) doc.getElementsByTagName("setup").item(0);
            // value() throws NullPointerException when a tag is absent, and parseInt throws
            // NumberFormatException on non-numeric text. Neither is caught, so a partial setup
            // element can leave earlier preferences written while the set-up flag stays unset.
            Preferences.setCorpID(this, Integer.parseInt(value(setup, "mabcode")));
            Preferences.setDeviceCode(this, Integer.parseInt(value(setup, "phoneid")));
            Preferences.setDeviceName(this, value(setup, "devicename"));
            Preferences.setWebURL(this, value(setup, "weburl"));
            // parseBoolean is true only for "true" in any letter case; text such as 1 or yes
            // stores false.
            Preferences.setPartnerLoad(this, Boolean.parseBoolean(value(setup, "smpl")));
            Preferences.setVLVLoad(this, Boolean.parseBoolean(value(setup, "vlv")));
            Preferences.setDriverBidding(this, Boolean.parseBoolean(value(setup, "driverbidding")));
            // Written last, after every value it guards, since MainActivity checks only this flag.
            Preferences.setSetup(this, true);

            Toaster.makeToast(this, "Calvivan Mobile is set up.");
            // finish keeps Back from returning to the set-up screen.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (doc != null && doc.getElementsByTagName("error").getLength() > 0) {
            Toaster.makeToast(this, doc.getElementsByTagName("error").item(0).getTextContent());
        } else {
            Toaster.makeToast(this, response);
        }
    }

    private static String value(Element parent, String name) {
        // Trimmed text of the first descendant with that name; item(0) is null when there is none,
        // so a missing tag throws here.
        return parent.getElementsByTagName(name).item(0).getTextContent().trim();
    }
}
