/*
 * Hosts the app's screens as fragments in content_frame, picked from a drawer list. onCreate first
 * checks that set-up was done; if not, it hands over to Setup and ends. Otherwise it builds the
 * menu titles, adding Bidding only when driver bidding is enabled, and shows the first entry.
 * selectItem maps a title to a new fragment and passes it to switchContent, which screens such as
 * OrderDetails also call through this activity to change what is shown.
 */
package com.calvivan.sylectusmobile;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.calvivan.sylectusmobile.data.MenuListAdapter;
import com.calvivan.sylectusmobile.data.Preferences;
import com.calvivan.sylectusmobile.network.DriverBidding;
import com.calvivan.sylectusmobile.screens.About;
import com.calvivan.sylectusmobile.screens.Bidding;
import com.calvivan.sylectusmobile.screens.PickImage;
import com.calvivan.sylectusmobile.screens.RequestInfo;
import com.calvivan.sylectusmobile.screens.SendMessages;
import com.calvivan.sylectusmobile.screens.Settings;
import com.calvivan.sylectusmobile.screens.Tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: a drawer menu of the screens, shown one at a time in content_frame. A phone
 * that is not set up is sent to Setup.
 */
public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private String[] menuTitles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without set-up there is no phone id, corp or web URL for any request. finish removes
        // this activity so Back does not return to it, and the return skips the drawer set-up,
        // which leaves drawerToggle null.
        if (!Preferences.isSetup(this)) {
            startActivity(new Intent(this, Setup.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);

        // The menu is a list of titles, not fixed positions, because Bidding may be absent: with
        // it Settings is position 5, without it position 4. That is why selectItem dispatches on
        // the title string.
        List<String> titles = new ArrayList<>();
        titles.add("Tracking");
        titles.add("Send Messages");
        titles.add("Request Info");
        titles.add("Images");
        if (DriverBidding.isEnabled(this)) {
            titles.add("Bidding");
        }
        titles.add("Settings");
        titles.add("About");
        menuTitles = titles.toArray(new String[0]);

        drawerList.setAdapter(new MenuListAdapter(this, menuTitles));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // The toggle listens to the drawer so the home icon follows it opening and closing.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On a recreation the fragment manager restores the shown fragment, so the first entry
        // (Tracking) is forced only on a fresh start.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Null when onCreate left early for Setup.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes taps on the home icon to open or close the drawer; any other item falls
        // through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Shows the screen of the menu entry at this position and puts its name in the title. */
    private void selectItem(int position) {
        // The position comes from the drawer list, whose items are exactly menuTitles.
        String title = menuTitles[position];
        Fragment fragment;
        switch (title) {
            case "Tracking":
                fragment = new Tracking();
                break;
            case "Send Messages":
                fragment = new SendMessages();
                break;
            // Only Request Info gets an argument: the corp id stored by Setup, under the key
            // MABCode.
            case "Request Info":
                fragment = new RequestInfo();
                Bundle arguments = new Bundle();
                arguments.putInt("MABCode", Preferences.getCorpID(this));
                fragment.setArguments(arguments);
                break;
            case "Images":
                fragment = new PickImage();
                break;
            case "Bidding":
                fragment = new Bidding();
                break;
            case "Settings":
                fragment = new Settings();
                break;
            // About is the fallback, so any title not matched above also shows About.
            default:
                fragment = new About();
                break;
        }
        switchContent(R.id.content_frame, fragment);
        setTitle(title);
        // Checking the row here keeps the drawer's highlight in step when the switch came from
        // code, as with selectItem(0) at start.
        drawerList.setItemChecked(position, true);
        drawerLayout.closeDrawer(drawerList);
    }

    /** Replaces what the container with this id shows with the fragment. */
    public void switchContent(int id, Fragment fragment) {
        // Bidding may switch when its reply comes, which can be after the app went to the background.
        getSupportFragmentManager().beginTransaction().replace(id, fragment).commitAllowingStateLoss();
    }
}
