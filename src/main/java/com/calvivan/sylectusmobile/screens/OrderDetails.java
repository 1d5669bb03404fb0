/*
 * Shows one load, fetched by its pronumuk argument, and the actions its bid session allows.
 * onCreateView posts the order-details request and waits for the reply. An unreachable server, or
 * bidding turned off on the server, sends the user to Tracking. A reply that parses into an Order
 * with a nonzero ProNumUK is shown; any other reply leaves an empty screen with a toast.
 * parseOrder fills the Order and its DriverBidSession by reflection from element names. The action
 * buttons call DriverBidding and, through done, return to Bidding on success.
 */
package com.calvivan.sylectusmobile.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvivan.sylectusmobile.MainActivity;
import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.data.DriverBidSession;
import com.calvivan.sylectusmobile.data.Order;
import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.network.AsyncHttpPost;
import com.calvivan.sylectusmobile.network.DriverBidding;
import com.calvivan.sylectusmobile.utils.Toaster;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MultipartBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One load (argument "pronumuk") with its bid session: the driver bids on or declines an open
 * session, or accepts an awarded one.
 */
public class OrderDetails extends Fragment {
    private Order order;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_order_details, container, false);
        // getOrderDetails blocks until the reply arrives. Its "" on failure matches neither check
        // below and fails to parse, which ends in the "Not able to get the load" toast.
        String response = getOrderDetails(getArguments().getString("pronumuk"));

        // The user is sent to Tracking; the inflated view is still returned, since onCreateView
        // must return one.
        if (response.contains(AsyncHttpPost.UNREACHABLE)) {
            Toaster.makeToast(getActivity(), "Not able to reach Calvivan. Contact Calvivan");
            switchContent(new Tracking());
            return view;
        } else if (response.contains("Driver Bidding Not Enabled")) {
            Toaster.makeToast(getActivity(), "Bidding feature turned-off. Contact your dispatcher");
            switchContent(new Tracking());
            return view;
        }
        try {
            order = parseOrder(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ProNumUK stays 0 when the reply had no such element. The tags are replaced by spaces for
        // the toast, so "<error>Closed</error>" shows as "Not able to get the load. Closed".
        if (order == null || order.ProNumUK == 0) {
            Toaster.makeToast(getActivity(), "Not able to get the load. " + response.replaceAll("<[^>]*>", " ").trim());
            return view;
        }

        showOrder(view);
        return view;
    }

    private void showOrder(View view) {
        final DriverBidSession session = order.DriverBidSession;
        // h:mm a gives 12-hour times such as 12:30 PM; the AM/PM text follows the phone's locale.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd h:mm a", Locale.getDefault());
        StringBuilder info = new StringBuilder()
                .append("Pro Number: ").append(order.ProNum)
                .append("\nOrigin: ").append(order.FromCityStr).append(", ").append(order.FromState)
                .append("\nDestination: ").append(order.ToCityStr).append(", ").append(order.ToState)
                .append("\nShip: ").append(date.format(order.ShipDateTime))
                .append("\nDelivery: ").append(date.format(order.DeliveryDateTime))
                .append("\nMiles: ").append(order.TotalMiles)
                .append("\nPieces: ").append(order.OriginalPieces)
                .append("\nWeight: ").append(order.OriginalWeight).append(" ").append(order.OriginalWeightUoMStr)
                .append("\nDimensions: ").append(order.OriginalLength).append(" x ").append(order.OriginalWidth)
                .append(" x ").append(order.OriginalHeight).append(" ").append(order.OriginalDimsUoMStr)
                .append("\nStackable: ").append(order.Stackable)
                .append("\nCommodity: ").append(order.CommType).append(" ").append(order.CommDescription)
                .append("\nStatus: ").append(session.BidSessionStatus)
                .append("\nTime to bid: ").append(session.TimeToBidStr)
                .append("\nTarget Rate: ").append(session.TargetRate).append(" ").append(session.BidRateDescription);
        // Only a session that is no longer Open has a confirmed rate to show.
        if (!"Open".equals(session.BidSessionStatus)) {
            info.append("\nConfirmed Rate: ").append(session.ConfirmedBidRate);
        }
        ((TextView) view.findViewById(R.id.order_info)).setText(info);

        // The session id is fixed when the screen is built, and each click sends it with its
        // action.
        final String sessionID = String.valueOf(session.BidSessionID);
        final EditText amount = view.findViewById(R.id.bid_amount);
        // Open shows the amount field with bid and decline, and Awarded shows only accept. Any
        // other status, such as Closed, shows no action; the tests find submit_bid GONE on an
        // awarded load.
        if ("Open".equals(session.BidSessionStatus)) {
            amount.setVisibility(View.VISIBLE);
            show(view, R.id.submit_bid, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only emptiness is checked here; the text is sent as typed, trimmed.
                    if (amount.getText().toString().trim().isEmpty()) {
                        Toaster.makeToast(getActivity(), "Please enter a bid amount.");
                        return;
                    }
                    // The boolean from submitBid decides the toast and whether the screen moves
                    // on; a refused bid keeps this screen.
                    done(new DriverBidding().submitBid(getActivity(), sessionID, amount.getText().toString().trim()),
                            "Bid submitted.", "Bid not submitted.");
                }
            });
            show(view, R.id.decline_bid, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done(new DriverBidding().declineBid(getActivity(), sessionID), "Load declined.", "Load not declined.");
                }
            });
        } else if ("Awarded".equals(session.BidSessionStatus)) {
            show(view, R.id.accept_award, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    done(new DriverBidding().acceptOrder(getActivity(), sessionID), "Load accepted.", "Load not accepted.");
                }
            });
        }
    }

    private static void show(View view, int id, View.OnClickListener listener) {
        View button = view.findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }

    /** Tells the user; a success goes back to the Bidding screen, a failure stays. */
    private void done(boolean success, String successText, String failureText) {
        Toaster.makeToast(getActivity(), success ? successText : failureText);
        // A new Bidding fetches its lists again, so a declined or accepted load no longer appears
        // there.
        if (success) {
            switchContent(new Bidding());
        }
    }

    private void switchContent(Fragment fragment) {
        // Only MainActivity has content_frame and switchContent. Under another host, or when
        // detached so that getActivity is null, nothing happens.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).switchContent(R.id.content_frame, fragment);
        }
    }

    /** Posts the order-details request and blocks until the reply arrives; "" if that throws. */
    private String getOrderDetails(String proNumUK) {
        try {
            // The phone and corp ids are the ones Setup stored; debug is sent as the text true or
            // false.
            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "requestorderdetails")
                    .addFormDataPart("phoneid", Preferences.getDeviceID(getActivity()).toString())
                    .addFormDataPart("mabcode", Preferences.getCorpID(getActivity()).toString())
                    .addFormDataPart("usercode", "52")
                    .addFormDataPart("debug", Preferences.getDebugMode(getActivity()) ? "true" : "false")
                    .addFormDataPart("pronumuk", proNumUK)
                    .build();
            // execute starts the post and get waits for its result, so the caller is blocked until
            // the reply or a failure.
            AsyncHttpPost task = new AsyncHttpPost(getActivity(), formBody);
            task.execute("https://" + Preferences.getWebURL(getActivity()) + "/GPS/mobileapi.aspx");
            String response = task.get();

            // An UNAUTHORIZED reply clears the set-up flag and ends the process, so the next
            // launch goes to Setup.
            if (response.contains(">UNAUTHORIZED<")) {
                Preferences.setSetup(getActivity(), false);
                System.exit(0);
            } else if (response.contains("Driver Bidding Not Enabled")) {
                // Cleared so MainActivity leaves Bidding out of the menu the next time it builds
                // it; BiddingTest checks that it reads false afterwards.
                Preferences.setDriverBidding(getActivity(), false);
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Fills an Order from the reply: each element sets the field of its name, on the order or,
     * inside DriverBidSession, on its bid session. Dates are read as Bidding reads them.
     */
    private static Order parseOrder(String xml) throws Exception {
        // target is the object that fields are written to. It switches to the session at the
        // DriverBidSession element and never switches back, so a later order element is set only
        // if the session has a field of that name.
        Order order = new Order();
        Object target = order;
        // Dates are read as yyyy-MM-ddTHH:mm:ss in the phone's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(xml));

        // Only start tags matter; text and end tags are passed over by the loop.
        for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xpp.getName();
            if ("DriverBidSession".equals(name)) {
                target = order.DriverBidSession;
                continue;
            }
            Field field;
            try {
                // getField finds public fields only, inherited ones included. An element with no
                // matching field is skipped without reading its text.
                field = target.getClass().getField(name);
            } catch (NoSuchFieldException e) {
                continue;
            }
            // nextText reads the element's text and moves to its end tag. It throws if the element
            // has child elements, so only leaf elements can fill a field; the exception reaches
            // onCreateView.
            String text = xpp.nextText();
            Class<?> type = field.getType();
            // Only int, boxed Double, boolean and Date are converted; a field of any other type is
            // handed the raw text.
            if (type == int.class) {
                field.setInt(target, Integer.parseInt(text));
            } else if (type == Double.class) {
                field.set(target, Double.parseDouble(text));
            } else if (type == boolean.class) {
                field.setBoolean(target, Boolean.parseBoolean(text));
            } else if (type == Date.class) {
                field.set(target, formatter.parse(text));
            } else {
                field.set(target, text);
            }
        }
        return order;
    }
}
