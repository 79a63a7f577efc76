/*
 * Builds the home list from two parallel arrays: a row's position selects both its label and the
 * activity it opens. News and login rows are special cases. News needs HTML fetched in the
 * background, and the login screens start for a result. onCreate also records screen metrics that
 * other screens read, starts the indoor map data fetch, schedules the periodic news alarm and
 * registers the news receiver. The news receiver lives from onCreate to onDestroy. The
 * push-message receiver is registered only between onResume and onPause, so a message opens its
 * dialog only while this screen is in front.
 */
package com.melritix.android.si.enus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.Response;

/**
 * The home screen: one entry for every screen that nothing else opens.
 */
public class MainActivity extends ParentActivity {

    /**
     * The request codes distinguish the two screens started for a result.
     */
    static final int REQUEST_LOGIN = 1;
    static final int REQUEST_LOGIN_SCANNER = 2;

    /** Where the indoor map's venue data is served, and the show's key to it. */
    static final String MAP_HOST_PATH = "https://map.example/perfectmap/";
    /**
     * Passed to the map module with the host path and beacon UUID in prepareMapData.
     */
    static final String MAP_ACCESS_KEY = "SI2017";
    /** The proximity UUID of the venue's beacons. */
    static final String MAP_BEACON_UUID = "FDA50693-A4E2-4FB1-AFCF-C6EB07647825";

    /**
     * Each index must match entryScreens, because openEntry uses the clicked position for both
     * arrays. Add or remove entries at the same index in both.
     */
    final int[] entryNames = {R.string.drawer_exhibitor_list, R.string.drawer_product_list, R.string.schedule, R.string.drawer_map,
            R.string.my_collection, R.string.my_card, R.string.my_ticket, R.string.personal_information,
            R.string.drawer_msg_notify, R.string.drawer_news, R.string.log_in, R.string.badge_scanner,
            R.string.login_scanner};
    /**
     * Thirteen screens, one per label above, in the same order.
     */
    final Class<?>[] entryScreens = {ExhibitorListActivity.class, ProductListActivity.class, ScheduleActivity.class, MapActivity.class,
            CollectionActivity.class, CardCollectionActivity.class, TicketActivity.class, PersonalInfoActivity.class,
            PushNotificationActivity.class, NewsActivity.class, LoginActivity.class, ScannerActivity.class,
            LoginScanner.class};

    Toolbar mToolbar;
    TextView mToolbarTitle;
    ListView homeList;
    String newsHtml;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Done first on every creation, so the shared sizes are set before the user can open a
        // screen that reads them.
        recordScreenSize();

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The empty title keeps the toolbar's own title out of the way of the custom TextView that
        // shows the app name.
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.app_name);
        setSupportActionBar(mToolbar);

        ArrayList<String> names = new ArrayList<>();
        for (int name : entryNames) {
            names.add(getString(name));
        }
        homeList = (ListView) findViewById(R.id.homeList);
        homeList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        homeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes directly into entryScreens, with no reordering or
                // filtering.
                openEntry(position);
            }
        });
        // Fetching starts at once, so by the time the user taps News the HTML is usually ready.
        obtainNews();
        prepareMapData();
        NewsObtainReceiver.startAlarm(this);
        // This stays registered while the screen is paused, so fresh news is fetched even when
        // another screen is in front.
        registerReceiver(newsReceiver, new IntentFilter("action_news_update"));
    }

    /** NewsObtainReceiver's periodic broadcast: the news page is fetched again. */
    BroadcastReceiver newsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            obtainNews();
        }
    };

    /** A message pushed while the home screen is in front is shown at once, as a dialog. */
    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // -1 remains when the list is null or empty, so nothing opens. Otherwise the
                    // highest id is treated as the newest message.
                    int newest = -1;
                    ArrayList<PushNotification> messages = CallDBSQLMethod.getPushNotificationList(MainActivity.this);
                    if (messages != null) {
                        for (PushNotification message : messages) {
                            newest = Math.max(newest, message.getId());
                        }
                    }
                    if (newest >= 0) {
                        // This is called from the worker thread, with the chosen id in extra "id".
                        startActivity(new Intent(MainActivity.this, PushNotificationDisplayer.class).putExtra("id", newest));
                    }
                }
            }).start();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // This is paired with the unregister in onPause; registering it anywhere else would leave
        // it unbalanced.
        registerReceiver(messageReceiver, new IntentFilter("action_push_notification_update"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is paired with the registration in onCreate.
        unregisterReceiver(newsReceiver);
    }

    /**
     * The sizes that the schedule tabs, the scanner bar and the news page scale by.
     */
    void recordScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        StaticVarRestore.screenWidth = metrics.widthPixels;
        StaticVarRestore.screenHeight = metrics.heightPixels;
        TypedValue tv = new TypedValue();
        // If the attribute does not resolve, actionBarHeight keeps whatever value it already held.
        if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            StaticVarRestore.actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
        }
    }

    void openEntry(int position) {
        Intent intent = new Intent(this, entryScreens[position]);
        if (entryScreens[position] == NewsActivity.class) {
            // the news screen shows HTML that it is handed, and cannot open without it
            if (newsHtml == null) {
                // This is the case when no fetch has succeeded yet.
                Utils.customToast(this, R.string.no_news, Toast.LENGTH_SHORT);
                return;
            }
            // The HTML itself, not a link, travels in the "url" extra.
            intent.putExtra("url", newsHtml);
            intent.putExtra("title", getString(R.string.drawer_news));
        }
        if (entryScreens[position] == LoginActivity.class) {
            startActivityForResult(intent, REQUEST_LOGIN);
        } else if (entryScreens[position] == LoginScanner.class) {
            startActivityForResult(intent, REQUEST_LOGIN_SCANNER);
        } else {
            startActivity(intent);
        }
    }

    /** Sets the indoor map module going: it fetches the venue data that the map screen reads. */
    void prepareMapData() {
        PerfectMap.getInstance(this).setHostPath(MAP_HOST_PATH).setAccessKey(MAP_ACCESS_KEY).setBeaconUUID(MAP_BEACON_UUID)
                .startPrepareForDataManager(new PerfectMap.PrepareForDataManagerCallback() {
                    @Override
                    public void callback(Response response) {
                        // The result is only logged; the map screen depends on the module having
                        // finished preparing.
                        Log.i("MainActivity", "map data: " + response.status + " " + response.responseCode);
                    }
                });
    }

    /** Fetches the news page's HTML in the background. */
    void obtainNews() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String html = InternetHandler.sendGetDataToInternet(Constant.URL_API_DOMAIN + Constant.API_NEWS_UPDATE, null, MainActivity.this);
                // InternetHandler signals failure with "", so a failed refresh keeps the last good
                // HTML instead of clearing it.
                if (html != null && html.length() > 0) {
                    newsHtml = html;
                }
            }
        }).start();
    }
}
