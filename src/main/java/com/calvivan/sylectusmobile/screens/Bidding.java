/*
 * Shows the driver's awarded and active bidding orders. onCreateView shows a spinner and starts a
 * background thread that posts a request and stores the reply in Response. The thread then sends a
 * result code to a main-thread handler. On success the handler parses the XML into two lists and
 * fills two recycler views. Each failure code shows a toast and swaps in a Tracking fragment
 * through MainActivity. Swipe-to-refresh reruns the same thread body, and populateView is the only
 * place that hides the spinners again.
 */
package com.calvivan.sylectusmobile.screens;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvivan.sylectusmobile.MainActivity;
import com.calvivan.sylectusmobile.R;
import com.calvivan.sylectusmobile.data.DriverBidSession;
import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.network.AsyncHttpPost;
import com.calvivan.sylectusmobile.utils.ActiveOrdersAdapter;
import com.calvivan.sylectusmobile.utils.AwardedOrdersAdapter;
import com.calvivan.sylectusmobile.utils.Log;
import com.calvivan.sylectusmobile.utils.Toaster;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MultipartBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Bidding extends Fragment {

    public final String TAG = "BIDDING";



    private ProgressBar bar;
    /**
     * Kept across onCreateView calls on the same instance, so the layout is inflated only once.
     * Later calls reuse it along with any dividers already added to its recycler views.
     */
    private View fragmentView;
    private NestedScrollView scrollview;
    public Context mContext;
    private SwipeRefreshLayout swiperefresh;



    private RecyclerView awardedrecyclerview;
    private RecyclerView biddingrecyclerView;
    /**
     * Scratch list holding the sessions of the section being parsed. It is copied into
     * AwardedOrdersList or ActiveOrdersList when that section's end tag is reached.
     */
    private ArrayList<DriverBidSession> DriverBidSessionList = new ArrayList<>();
    private ArrayList<DriverBidSession> AwardedOrdersList = new ArrayList<>();
    private ArrayList<DriverBidSession> ActiveOrdersList = new ArrayList<>();

    private AwardedOrdersAdapter awardedOrdersAdapter;
    private ActiveOrdersAdapter activeordersadapter;
    private TextView zeroactiveOrdersStr;
    private TextView activeorderlbl;
    private TextView awardedorderlbl;
    private Runnable fetchOrders;
    /**
     * Written by the fetch thread and read by the parser on the main thread only after the
     * Orders_Retrieved message is sent.
     */
    public String Response;

    /**
     * Static, so it is shared by every Bidding instance and replaced by each onCreateView. A fetch
     * thread reads it at send time, so its message reaches the handler most recently created.
     */
    private static Handler mHandler;
    /**
     * These codes only need to differ from one another, because handleMessage matches them
     * exactly.
     */
    private static final int Orders_Retrieved=1;
    private static final int Orders_NotRetrieved=2;
    private static final int DriverBiddingDisabled=6;
    private static final int NotReachable=7;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "Bidding screen created");
        // Kept for the fetch thread and for switchContent. If it is null when the fragment is
        // detached, switchContent does nothing.
        mContext = getContext();
        try {

            if (fragmentView == null) {
                fragmentView = inflater.inflate(R.layout.screen_bidding, container, false);
            }

            DriverBidSessionList.clear();
            bar = fragmentView.findViewById(R.id.progressBar);
            swiperefresh = fragmentView.findViewById(R.id.swiperefresh);
            scrollview = fragmentView.findViewById(R.id.scrollview_orderlist);
            biddingrecyclerView = fragmentView.findViewById(R.id.biddingrecyclerview);
            awardedrecyclerview = fragmentView.findViewById(R.id.awardedrecyclerview);
            zeroactiveOrdersStr = fragmentView.findViewById(R.id.zeroactiveOrdersStr);
            awardedorderlbl = fragmentView.findViewById(R.id.awardedorders_lbl);
            activeorderlbl = fragmentView.findViewById(R.id.activeorders_lbl);

            // On first load only the progress bar shows, and everything else waits for the
            // handler's message.
            bar.setVisibility(View.VISIBLE);
            scrollview.setVisibility(View.GONE);
            awardedorderlbl.setVisibility(View.GONE);
            activeorderlbl.setVisibility(View.GONE);
            biddingrecyclerView.setVisibility(View.GONE);
            awardedrecyclerview.setVisibility(View.GONE);
            zeroactiveOrdersStr.setVisibility(View.GONE);
            Log.d(TAG, "Recycler started");

            // Bound to the main looper, so the view changes in handleMessage run on the UI thread
            // even though the fetch thread sends the message.
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    // The fetch runs on its own thread: a reply that comes after the driver left
                    // this screen is dropped.
                    if (!isAdded()) return;
                    // Only Orders_Retrieved keeps this screen and fills the lists. The three
                    // failure codes each toast and replace the screen with Tracking.
                    switch (inputMessage.what) {
                        case Orders_Retrieved:
                            ActiveOrdersParser();
                            populateView();
                            break;
                        case Orders_NotRetrieved:
                            fragmentJump(true);
                            Toaster.makeToast(getActivity(), "Not able to get Active Orders. Contact Calvivan");
                            break;
                        case DriverBiddingDisabled:
                            Toaster.makeToast(getActivity(), "Bidding feature turned-off. Contact your dispatcher");
                            fragmentJump(true);
                            break;
                        case NotReachable:
                            Toaster.makeToast(getActivity(), "Not able to reach Calvivan. Contact Calvivan");
                            fragmentJump(true);
                            break;
                        default:
                            super.handleMessage(inputMessage);
                    }
                }
            };

            // The checks run in order: unreachable marker, then the bidding-disabled text, then
            // any non-blank reply counts as orders. For example, a reply of only spaces, or the ""
            // that getActiveOrders returns on an error, leads to Orders_NotRetrieved.
            fetchOrders = new Runnable() {
                @Override
                public void run() {
                    Response=getActiveOrders(mContext);
                    if(Response.contains(AsyncHttpPost.UNREACHABLE)) {
                        mHandler.sendEmptyMessage(NotReachable);
                    } else if(Response.contains("Driver Bidding Not Enabled")) {
                        mHandler.sendEmptyMessage(DriverBiddingDisabled);
                    } else if(Response.trim().length()>0) {
                        mHandler.sendEmptyMessage(Orders_Retrieved);
                    } else {
                        mHandler.sendEmptyMessage(Orders_NotRetrieved);
                    }
                }
            };

            // Each fetch, on opening and on every refresh, runs on a new thread.
            new Thread(fetchOrders).start();
            // A refresh shows the bar and hides the lists but leaves scrollview visible, unlike
            // first load. It starts a fresh thread with the same runnable, and the refresh spinner
            // stays on until populateView clears it.
            swiperefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            bar.setVisibility(View.VISIBLE);
                            awardedorderlbl.setVisibility(View.GONE);
                            activeorderlbl.setVisibility(View.GONE);
                            biddingrecyclerView.setVisibility(View.GONE);
                            awardedrecyclerview.setVisibility(View.GONE);
                            zeroactiveOrdersStr.setVisibility(View.GONE);
                            new Thread(fetchOrders).start();
                            swiperefresh.setRefreshing(true);
                        }
                    }
            );
            Log.d(TAG, "Bidding screen completed");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Toast.makeText(mContext, "Not able to show Active Orders", Toast.LENGTH_SHORT).show();
            fragmentJump(true);
        }
        return fragmentView;
    }

    /**
     * true gives a new Tracking fragment and false a fresh Bidding. Every call in this class
     * passes true.
     */
    private void fragmentJump(boolean isMovingToTracking) {
        Fragment newFragment = new Tracking();
        if (!isMovingToTracking) {
            newFragment = new Bidding();
        }
        switchContent(R.id.content_frame, newFragment);
    }

    /**
     * Works only when the context is a MainActivity, which then places the fragment in the given
     * container id.
     */
    public void switchContent(int id, Fragment fragment) {

        if (mContext == null) return;
        if (mContext instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) mContext;
            mainActivity.switchContent(id, fragment);
        }
    }

    /**
     * There are four display cases. For example, 2 awarded and 0 active shows the awarded list,
     * plus the active label with the zero-orders message under it and a toast. 0 and 0 shows only
     * the zero-orders message and no toast.
     */
    private void populateView() {
        scrollview.setVisibility(View.VISIBLE);
        if (AwardedOrdersList.size()+ActiveOrdersList.size()>0) {

            zeroactiveOrdersStr.setVisibility(View.GONE);
            if(AwardedOrdersList.size()>0) {
                awardedorderlbl.setVisibility(View.VISIBLE);
                awardedrecyclerview.setVisibility(View.VISIBLE);
                initAwardedOrdersRecyclerView();
            } else {
                awardedorderlbl.setVisibility(View.GONE);
                awardedrecyclerview.setVisibility(View.GONE);
            }

            if(ActiveOrdersList.size()>0) {
                activeorderlbl.setVisibility(View.VISIBLE);
                biddingrecyclerView.setVisibility(View.VISIBLE);
                initActiveOrdersRecyclerView();
            } else {
                activeorderlbl.setVisibility(View.VISIBLE);
                biddingrecyclerView.setVisibility(View.GONE);
                zeroactiveOrdersStr.setVisibility(View.VISIBLE);
            }
            Toast.makeText(mContext, "Active orders updated", Toast.LENGTH_SHORT).show();
        } else {

            zeroactiveOrdersStr.setVisibility(View.VISIBLE);
            awardedorderlbl.setVisibility(View.GONE);
            activeorderlbl.setVisibility(View.GONE);
            biddingrecyclerView.setVisibility(View.GONE);
            awardedrecyclerview.setVisibility(View.GONE);
        }

        // Runs in every branch, so both spinners stop once a result is shown.
        bar.setVisibility(View.GONE);
        swiperefresh.setRefreshing(false);
    }

    /**
     * Parses Response, which holds sections named awardedorders and activeorders containing
     * DriverBidSession elements. Each session is added to the scratch list at its start tag, and
     * its child tags then set its fields. At a section's end tag the scratch list is copied into
     * that section's output list. An awardedorders start tag does not clear the scratch list, so
     * sessions parsed before it are copied into AwardedOrdersList along with its own.
     */
    private void ActiveOrdersParser() {

        Log.d(TAG, "Recycler started -- initActiveOrders");
        // Stays null until the first DriverBidSession tag, so field tags before any session are
        // ignored.
        DriverBidSession driverBidSession = null;
        DriverBidSessionList.clear();
        AwardedOrdersList.clear();
        ActiveOrdersList.clear();

        try {
            // Dates carry no zone and are read in the device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(Response));

            int eventType = xpp.getEventType();
            String name;
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = xpp.getName();

                        // The BR root tag is skipped, and any other tag not named below falls
                        // through with no effect.
                        if ("BR".equals(name)) { // Skip root element

                        } else {
                            if("activeorders".equals(name)){
                                DriverBidSessionList.clear();
                            }
                            if ("DriverBidSession".equals(name)) {
                                driverBidSession = new DriverBidSession();
                                DriverBidSessionList.add(driverBidSession);
                            } else if (driverBidSession != null) {
                                if ("BidSessionID".equals(name)) {
                                    // A non-numeric or empty value throws here, which ends the
                                    // whole parse in the catch below. The output lists then hold
                                    // only the sections whose end tags were already reached.
                                    driverBidSession.BidSessionID = Integer.parseInt(xpp.nextText());
                                } else if ("MABCode".equals(name)) {
                                    driverBidSession.MABCode = Integer.parseInt(xpp.nextText());
                                } else if ("ProNumUK".equals(name)) {
                                    driverBidSession.ProNumUK = Integer.parseInt(xpp.nextText());
                                } else if ("ProNum".equals(name)) {
                                    driverBidSession.ProNum = Integer.parseInt(xpp.nextText());
                                } else if ("BidSessionStatus".equals(name)) {
                                    driverBidSession.BidSessionStatus = xpp.nextText();
                                } else if ("BidSessionEnd".equals(name)) {
                                    driverBidSession.BidSessionEnd = formatter.parse(xpp.nextText());
                                } else if ("TimeToBid".equals(name)) {
                                    // Seconds become a short label using integer division. For
                                    // example, 7300 gives 7300/3600 = 2 and "2 hrs". 3600 is not
                                    // over 3600, so it gives 60 and "60 mins". 90 gives "1 min",
                                    // and 45 gives "45 secs".
                                    driverBidSession.TimeToBid = Integer.parseInt(xpp.nextText());
                                    driverBidSession.TimeToBidStr = "-";
                                    if (driverBidSession.TimeToBid > 3600) {
                                        int hrs = driverBidSession.TimeToBid / 3600;
                                        if (hrs == 1) {
                                            driverBidSession.TimeToBidStr = hrs + " hr";
                                        } else {
                                            driverBidSession.TimeToBidStr = hrs + " hrs";
                                        }
                                    } else if (driverBidSession.TimeToBid > 60) {
                                        int min = driverBidSession.TimeToBid / 60;
                                        if (min > 1) {
                                            driverBidSession.TimeToBidStr = min + " mins";
                                        } else {
                                            driverBidSession.TimeToBidStr = min + " min";
                                        }
                                    } else {
                                        driverBidSession.TimeToBidStr = driverBidSession.TimeToBid + " secs";
                                    }
                                } else if ("TargetRate".equals(name)) {
                                    driverBidSession.TargetRate = Double.parseDouble(xpp.nextText());
                                } else if ("BidRateDescription".equals(name)) {
                                    driverBidSession.BidRateDescription = xpp.nextText();
                                } else if ("BidRateType".equals(name)) {
                                    driverBidSession.BidRateType = Integer.parseInt(xpp.nextText());
                                } else if ("BidRateTypeStr".equals(name)) {
                                    driverBidSession.BidRateTypeStr = xpp.nextText();
                                } else if ("OriginCity".equals(name)) {
                                    driverBidSession.OriginCity = xpp.nextText();
                                } else if ("OriginState".equals(name)) {
                                    driverBidSession.OriginState = xpp.nextText();
                                } else if ("DestinationCity".equals(name)) {
                                    driverBidSession.DestinationCity = xpp.nextText();
                                } else if ("DestinationState".equals(name)) {
                                    driverBidSession.DestinationState = xpp.nextText();
                                } else if ("ShipDateTime".equals(name)) {
                                    driverBidSession.ShipDateTime = formatter.parse(xpp.nextText());
                                } else if ("DeliverDateTime".equals(name)) {
                                    driverBidSession.DeliverDateTime = formatter.parse(xpp.nextText());
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = xpp.getName();
                        if ("BR".equals(name)) { // Skip root element

                        } else if ("awardedorders".equals(name)) {
                            for (DriverBidSession e : DriverBidSessionList) {
                                AwardedOrdersList.add(e);
                            }
                        } else if ("activeorders".equals(name)) {
                            for (DriverBidSession e : DriverBidSessionList) {
                                ActiveOrdersList.add(e);
                            }
                        }
                        break;
                }
                // nextText has already moved the parser to a field's end tag, and this call steps
                // past it, so field end tags never reach the switch.
                eventType = xpp.next();
            }
        } catch (Exception ex) {
            Log.d(TAG, " StackTrace:" + ex.getMessage());
        }
    }

    /**
     * A new adapter over the same list object is made on each fill. Nested scrolling is off so the
     * outer NestedScrollView scrolls the whole page.
     */
    private void initActiveOrdersRecyclerView() {
        Log.d(TAG, "Active Orders Recycler started -- initActiveOrdersRecyclerView");

        activeordersadapter = new ActiveOrdersAdapter(ActiveOrdersList);
        biddingrecyclerView.setAdapter(activeordersadapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        biddingrecyclerView.setLayoutManager(layoutManager);

        ViewCompat.setNestedScrollingEnabled(biddingrecyclerView, false);
        DividerItemDecoration itemdecor = new DividerItemDecoration(biddingrecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        // The kept view keeps its divider from an earlier fill, so it is added only once.
        if (biddingrecyclerView.getItemDecorationCount() == 0)
            biddingrecyclerView.addItemDecoration(itemdecor);
    }

    private void initAwardedOrdersRecyclerView() {
        Log.d(TAG, "Awarded Orders Recycler started -- initAwardedOrdersRecyclerView");

        awardedOrdersAdapter = new AwardedOrdersAdapter(AwardedOrdersList);
        awardedrecyclerview.setAdapter(awardedOrdersAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        awardedrecyclerview.setLayoutManager(layoutManager);

        ViewCompat.setNestedScrollingEnabled(awardedrecyclerview, false);
        DividerItemDecoration itemdecor = new DividerItemDecoration(awardedrecyclerview.getContext(), DividerItemDecoration.VERTICAL);
        // The kept view keeps its divider from an earlier fill, so it is added only once.
        if (awardedrecyclerview.getItemDecorationCount() == 0)
            awardedrecyclerview.addItemDecoration(itemdecor);

    }

    /**
     * Runs on the fetch thread and returns only after asyncTask.get() gives back the reply. A
     * reply containing ">UNAUTHORIZED<" marks setup as not done and ends the process with
     * System.exit. The bidding-disabled text is saved in Preferences and still returned so the
     * runnable can report it. Any exception, including a null reply reaching contains, returns "".
     */
    public String getActiveOrders(Context context) {

        try {

///////////////////////////////////////////////////////////////
// Gathering variables from preferences
///////////////////////////////////////////////////////////////
            String webURL = Preferences.getWebURL(context);
            Integer corpID = Preferences.getCorpID(context);
            Integer deviceID = Preferences.getDeviceID(context);
            // Unlike the position report, debug is always sent here, as "true" or "false".
            String debugMode = "false";
            if (Preferences.getDebugMode(context))
                debugMode = "true";


///////////////////////////////////////////////////////////////
// Adding main parameters and extra parameters
///////////////////////////////////////////////////////////////

            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action", "requestactiveorders")
                    .addFormDataPart("phoneid", deviceID.toString())
                    .addFormDataPart("mabcode", corpID.toString())
                    .addFormDataPart("usercode", "52")
                    .addFormDataPart("debug", debugMode)
                    .build();

            AsyncHttpPost asyncTask = new AsyncHttpPost(context, formBody);
            asyncTask.execute("https://"+webURL+"/GPS/mobileapi.aspx");

            String response = asyncTask.get();
            if (response.contains(">UNAUTHORIZED<")) {
                Preferences.setSetup(context, false);
                System.exit(0);
            } else if(response.contains("Driver Bidding Not Enabled")){
                Preferences.setDriverBidding(context, false);

            }

            return response;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
}
