/*
 * Shows one event from the local schedule database, lets the user add it to or remove it from
 * their collection, and sets a reminder alarm for it. Startup is a chain of callbacks: the visitor
 * record loads first, then the event id is read from the launching intent, the event row is
 * fetched, its fields and HTML body are shown, and the star's state is read from the collection
 * list. Toggling the star writes the new status, logs a collection record and re-reads the star
 * from the database; after an add, it opens the reminder dialog. The reminder dialog picks a lead
 * time, gives the event a reminder index that no other collected event uses, and schedules a
 * one-shot broadcast that many minutes before the start. The fields mSchedule, mVisitor and
 * contentUrl are filled by these callbacks and read by the later steps.
 */
package com.melritix.android.si.enus;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

import im.delight.android.webview.AdvancedWebView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class ScheduleContentActivity extends ParentActivity implements AdvancedWebView.Listener {

    /**
     * Index of the chosen reminder lead time: 0, 1 and 2 map to 10, 30 and 60 minutes in the
     * positive button's switch. It is reset to 0 each time the reminder dialog opens.
     */
    int timeSelection = 0;

    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    /**
     * Loading indicator, shown from view setup until the event row loads and again while the
     * WebView loads a page.
     */
    View progressView;
    /**
     * The event being shown. It stays null until GetSingleItemTask returns and is then read by the
     * collection, reminder and update tasks.
     */
    ScheduleObject mSchedule;
    LayoutInflater inflater;

    /**
     * Reminder dialog, built on first use and reused on later openings.
     */
    Dialog settingDialog;

    TextView name;
    TextView date;
    TextView place;
    TextView web;
    TextView organizer;
    TextView contact;

    View placeFrame;
    View organizationFrame;
    View contactFrame;

    /**
     * Star in the toolbar, looked up and rebound each time the collection state is refreshed.
     */
    ImageView collectBtn;

    //Webview
    WebView mWebView;
    final String TAG = "WebView";
    String urlLoaded = "";
    /**
     * True while a page load is under way, so the indicator is shown once on the first start
     * callback and hidden once on the next finish callback. Both sets of page callbacks below
     * share this flag.
     */
    boolean load = false;
    /**
     * Event content from the database. It is rendered in the WebView as HTML data and compared
     * against URLs the WebView tries to open.
     */
    String contentUrl;
    /**
     * Visitor loaded at startup; its id is written as user_id in each collection record.
     */
    VisitorObject mVisitor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_schedule_content);

        initialViews();


        // The event is fetched only after the visitor record arrives, so mVisitor is already set
        // by the time the star can first be tapped. A null visitor is stored as is.
        new GetVisitorDataTask(ScheduleContentActivity.this, new GetVisitorDataTask.PostExecution() {
            @Override
            public void onPostExecution(VisitorObject result) {
                mVisitor = result;
                getScheduleData();

            }
        }).execute();


    }


    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        // mWebView stays null until the event has loaded, so lifecycle forwarding is skipped
        // before then.
        if (mWebView != null) {
            mWebView.onResume();
        }

    }


    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        if (mWebView != null) {
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {

        finish();

        return super.onSupportNavigateUp();
    }


    /**
     * Binds the toolbar and detail views and shows the loading indicator. It must run before any
     * task callback writes to these views.
     */
    private void initialViews(){
        //initial toolbar
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        // The title goes into a custom TextView inside the toolbar, so the built-in title is
        // blanked.
        mToolbar.setTitle("");
        mToolbarTitle = (TextView)mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.schedule_content);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        name = (TextView) findViewById(R.id.name);
        date = (TextView) findViewById(R.id.time);
        place = (TextView) findViewById(R.id.place);
        web = (TextView) findViewById(R.id.website);
        organizer = (TextView) findViewById(R.id.organization);
        contact = (TextView) findViewById(R.id.contact);

        progressView = findViewById(R.id.progressLinear);
        progressView.setVisibility(View.VISIBLE);
        placeFrame = findViewById(R.id.placeFrame);
        organizationFrame = findViewById(R.id.organizationFrame);
        contactFrame = findViewById(R.id.contactFrame);
    }

    /**
     * Opens the reminder dialog, building it on first use. The lead-time picker is reset to 10
     * minutes on each call. The positive button reads the collected list, makes sure the event has
     * a reminder index, and schedules the alarm.
     */
    public void initialNoticeSettingDialog() {

        if (inflater == null) {
            inflater = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        if (settingDialog == null) {
            settingDialog = new Dialog(this);
            View v = inflater.inflate(R.layout.dialog_schedule_notice_settings, null);
            Button positiveBtn = (Button) v.findViewById(R.id.positive);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The collected list is read fresh, so the reminder index can be checked
                    // against every other collected event.
                    new GetEventListTask(ScheduleContentActivity.this, new PostExecutionList() {
                        @Override
                        public void onPostExecution(ArrayList<ScheduleObject> result) {

                            // Picks the collected row with mSchedule's id. A null match makes the
                            // next line throw.
                            ScheduleObject scheduleObject = getScheduleById(result, mSchedule.getId());
                            int pendingId = scheduleObject.getReminderIndex();

                            if (pendingId < 0) { // Find the not exist pendingId and update to the DB
                                // Example: if collected events hold indices -1, 0, 1 and 3, this
                                // event gets 2, which is stored in event_reminder_index. The
                                // update runs in the background while the alarm below uses the new
                                // value at once.
                                pendingId = generatePendingId(result);
                                ContentValues scheduleData = new ContentValues();
                                scheduleData.put("event_reminder_index", pendingId);

                                new UpdateEventTask(ScheduleContentActivity.this, null, scheduleData).execute();
                            }

                                    try {
                                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                                        // The broadcast goes out with this action, and the event
                                        // details travel in a nested Bundle under the data extra.
                                        Intent intent = new Intent("com.popworld.taitra.EVENT_REMINDER");

                                        // The first twelve characters of both times are read as
                                        // yyyyMMddHHmm. Shorter values get the server-error toast,
                                        // and no alarm is set.
                                        if (mSchedule.getStartTime().length() >= 12 && mSchedule.getEndTime().length() >= 12) {

                                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                                            // Seconds are appended to fit the yyyyMMddHHmmss
                                            // pattern, so a time ending in 1430 becomes one ending
                                            // in 143000. It is parsed as 14:30:00 in the device's
                                            // time zone.
                                            String START_TIME = mSchedule.getStartTime() + "00";

                                            Date startDate = dateFormat.parse(START_TIME);

                                            Bundle extras = new Bundle();
                                            extras.putString("event_title", scheduleObject.getTitle());
                                            extras.putString("event_place", scheduleObject.getPlace());

                                            // Characters 8-9 and 10-11 give the hour and minute,
                                            // so 1430 is shown as 14:30.
                                            String hourStart = START_TIME.substring(8, 10);
                                            String minuteStart = START_TIME.substring(10, 12);

                                            extras.putString("event_start_time", hourStart + ":" + minuteStart);

                                            intent.putExtra("data", extras);

                                            // The request code is the event's reminder index,
                                            // which keeps the PendingIntents of different events
                                            // distinct so that one event's alarm does not replace
                                            // another's. FLAG_ONE_SHOT lets it be used only once.
                                            PendingIntent pi = PendingIntent.getBroadcast(ScheduleContentActivity.this, pendingId, intent, PendingIntent.FLAG_ONE_SHOT);

                                            // Default lead time; any index outside 0-2 falls
                                            // through the switch to these same 10 minutes.
                                            int mins = 10;

                                            switch (timeSelection) {
                                                case 0:
                                                    mins = 10;
                                                    break;

                                                case 1:
                                                    mins = 30;
                                                    break;

                                                case 2:
                                                    mins = 60;
                                                    break;
                                            }

                                            // Example: a 14:30 start with timeSelection 1 gives 30
                                            // minutes and a trigger time of 14:00.
                                            long timeMillis = startDate.getTime() - TimeUnit.MINUTES.toMillis(mins);

                                            // An alarm time already in the past is not scheduled.
                                            // Instead the user is told the event is over, even if
                                            // only the lead time has passed and the event itself
                                            // has not started.
                                            if (System.currentTimeMillis() < timeMillis) {

                                                // From API 19 the system may defer a set() alarm, so
                                                // setExact() keeps the reminder on time. RTC_WAKEUP
                                                // wakes the device at that wall-clock time.
                                                if (Build.VERSION.SDK_INT >= 19) {
                                                    am.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pi);
                                                } else {
                                                    am.set(AlarmManager.RTC_WAKEUP, timeMillis, pi);
                                                }



                                            } else {

                                                Utils.customToast(ScheduleContentActivity.this, R.string.event_over, Toast.LENGTH_SHORT);

                                            }


                                        } else {
                                            Utils.customToast(ScheduleContentActivity.this, R.string.message_server_error, Toast.LENGTH_SHORT);
                                        }

                                    } catch (ParseException e) {
                                        // An unparsable start time leaves no alarm and no message,
                                        // only a stack trace.
                                        e.printStackTrace();
                                    }

                                    // The dialog closes after every outcome of the attempt,
                                    // including the parse failure.
                                    if (settingDialog != null) {
                                        settingDialog.cancel();
                                    }
                                }

                            ;
                    }).execute();
                }
            });

            Button negativeBtn = (Button) v.findViewById(R.id.negative);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel closes the dialog without touching the reminder index or any alarm.
                    if (settingDialog != null) {
                        settingDialog.cancel();
                    }
                }


            });

            // The window feature must be requested before setContentView, or Dialog throws.
            // setCancelable(false) means only the two buttons close the dialog, and the
            // transparent background lets the layout draw its own frame.
            settingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            settingDialog.setContentView(v);
            settingDialog.setCancelable(false);
            settingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // These steps run on every call, including reuse, so each opening starts at 10 minutes
        // whatever was chosen last time.
        final TextView numberPicker = (TextView) settingDialog.findViewById(R.id.numberPicker);

        numberPicker.setText("10");
        timeSelection = 0;

        // Choices shown to the user, in the same order as the minutes in the positive button's
        // switch, so the two must change together.
        final String[] choices = { "10", "30", "60"};

        numberPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // show() returns at once, so the picker is disabled only while the chooser is
                // being built.
                view.setEnabled(false);

                new MaterialDialog.Builder(ScheduleContentActivity.this)
                        .title(R.string.notice_setting_time_title)
                        .items(choices)
                        .dividerColor(getResources().getColor(R.color.gray11))
                        .widgetColor(ContextCompat.getColor(ScheduleContentActivity.this, R.color.colorPrimary))
                        .itemsCallbackSingleChoice(timeSelection, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // which is the index into choices, stored for the positive
                                // button's switch; returning true accepts the pick.
                                timeSelection = which;

                                numberPicker.setText(text);
                                dialog.cancel();
                                return true;
                            }
                        })


                        .itemsGravity(GravityEnum.START)
                        .titleGravity(GravityEnum.START)


                        .show();

                view.setEnabled(true);

            }
        });

        settingDialog.show();
    }



    /**
     * Returns the collected schedule with the given id, or null when the list is null or has no
     * match.
     */
    private ScheduleObject getScheduleById (ArrayList<ScheduleObject> list, String id) {

        ScheduleObject match = null;

        if (list != null) {
            for (ScheduleObject object : list) {
                // Each listed object must have a non-null id. A null id argument matches nothing.
                if (object.getId().equals(id)) {
                    match = object;
                    break;
                }
            }
        }

        return match;
    }

    /**
     * Returns the smallest reminder index from 0 upward that no event in the list uses, rescanning
     * the whole list after each increment. A null or empty list gives 0. Negative indices, which
     * mark events without a reminder, never block a value.
     */
    private int generatePendingId(ArrayList<ScheduleObject> list) {

        boolean isExist = false;

        int id = 0;

        if (list != null) {

            // Example: indices 0, 2 and 1 make 0, 1 and 2 taken and 3 free, so the result is 3
            // after four passes over the list.
            do {
                isExist = false;

                for (ScheduleObject scheduleObject : list) {
                    if (scheduleObject.getReminderIndex() == id) {
                        isExist = true;
                        break;
                    }
                }

                if (isExist) id++;

            } while (isExist);

        }

        return id;
    }



//////////// Collection ///////////////////////////



    private void updateCollectionFromDB() {

        // The collection state is derived from the local collection list: the event counts as
        // collected if a row has this event's id.
        new GetEventListTask(ScheduleContentActivity.this, new PostExecutionList() {
            @Override
            public void onPostExecution(ArrayList<ScheduleObject> result) {

                // The list holds only collected events, so a matching id alone marks this one as
                // collected. A null list shows it as not collected.
                boolean isCollected = false;

                if (result != null) {
                    for (ScheduleObject scheduleObject : result) {
                        if (scheduleObject.getId().equals(mSchedule.getId())) {
                            isCollected = true;
                            break;
                        }
                    }
                }

                updateCollection(isCollected);

            }
        }).execute();

    }

    /**
     * Sets the star icon for the given state and rebinds its click handler, which captures that
     * state as the one to toggle away from. It is called after each database read, so a tap always
     * acts on the last state read.
     */
    private void updateCollection(final boolean collect) {

        collectBtn = (ImageView) mToolbar.findViewById(R.id.collectBtn);

        collectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The star stays disabled until the toggle's task reports back, which stops a
                // second tap from starting another task in the meantime.
                view.setEnabled(false);

                new EventCollectionIOTask(ScheduleContentActivity.this, new PostExecution() {
                    @Override
                    public void onPostExecution(boolean result) {
                        // The star is re-read from the database rather than flipped, so it shows
                        // the stored state even when the write did not succeed.
                        updateCollectionFromDB();
                        view.setEnabled(true);

                        if (collect) { // The old collect status
                            // The message and the reminder dialog follow the earlier state, not
                            // the task's boolean result.
                            Utils.customToast(ScheduleContentActivity.this, R.string.remove_from_collection, Toast.LENGTH_SHORT);
                        } else {
                            Utils.customToast(ScheduleContentActivity.this, R.string.add_to_collection, Toast.LENGTH_SHORT);
                            // Only a fresh add offers the reminder dialog.
                            initialNoticeSettingDialog();
                        }

                        // Lets any screen registered for this action reload its schedule list.
                        sendBroadcast(new Intent("action_refresh_schedule_list"));
                    }
                }, collect).execute();

            }
        });

        if (collect) {

            // The on icon marks a collected event and the off icon an uncollected one.
            collectBtn.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_white_on));
        } else {

            collectBtn.setImageBitmap(GetRecyclableBitmap.img_catch(this, R.drawable.icon_star_white_off));

        }

        collectBtn.setVisibility(View.VISIBLE);

    }

    /**
     * Reads the event id from the launching intent and loads that event. A search launch carries
     * event_id directly, and any other launch carries it inside the data Bundle. With no id the
     * screen closes at once with a no-data message. With an id, the task's callback either shows
     * the event or closes the screen the same way.
     */
    private void getScheduleData() {
        boolean hasUrl = false;

        Intent intent = this.getIntent();


        if(intent != null){

            Boolean fromSearch = intent.getBooleanExtra("from_search", false);

            if (fromSearch) {
                String id = intent.getStringExtra("event_id");

                if (id != null) {

                    // hasUrl only records that an id was found; the lookup itself finishes later,
                    // in the callback.
                    hasUrl = true;

                    new GetSingleItemTask(ScheduleContentActivity.this, id, new PostExecutionSingleItem() {
                        @Override
                        public void onPostExecution(ScheduleObject result) {

                            if (result != null) {
                                contentUrl = result.getContent();
                                mSchedule = result;

                                // The event must be stored in mSchedule before loadEventData runs,
                                // because that method reads it throughout.
                                loadEventData();

                                if (progressView != null) {
                                    progressView.setVisibility(View.GONE);
                                }
                            } else {
                                ScheduleContentActivity.this.finish();
                                Utils.customToast(ScheduleContentActivity.this, R.string.item_no_data, Toast.LENGTH_SHORT);
                            }

                        }
                    }).execute();

                }
            } else {

                // A missing Bundle or a missing id inside it both count as no event.
                Bundle data = intent.getBundleExtra("data");
                String id = data != null ? data.getString("event_id") : null;

                if(data != null && id != null){
                    hasUrl = true;
                    new GetSingleItemTask(ScheduleContentActivity.this, id, new PostExecutionSingleItem() {
                        @Override
                        public void onPostExecution(ScheduleObject result) {

                            if (result != null) {
                                contentUrl = result.getContent();
                                mSchedule = result;

                                loadEventData();

                                if (progressView != null) {
                                    progressView.setVisibility(View.GONE);
                                }
                            } else {
                                ScheduleContentActivity.this.finish();
                                Utils.customToast(ScheduleContentActivity.this, R.string.item_no_data, Toast.LENGTH_SHORT);
                            }

                        }
                    }).execute();

                }

            }


        }

        // This runs right after the task starts, so it only catches the missing-id case; a failed
        // lookup closes the screen from its callback instead.
        if (!hasUrl) {
            ScheduleContentActivity.this.finish();
            Utils.customToast(this, R.string.item_no_data, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Fills the detail views from mSchedule, sets up the WebView, queues the HTML body and then
     * reads the collection state. Optional text fields hide their rows when they are null, empty
     * or only whitespace.
     */
    private void loadEventData() {
        logShowEvents(mSchedule.getId(), mSchedule.getTitle(), "Event Content");
        name.setText(mSchedule.getTitle());


        // Both times need at least twelve characters laid out as yyyyMMddHHmm; otherwise the date
        // line keeps its layout text.
        if (mSchedule.getStartTime().length() >= 12 && mSchedule.getEndTime().length() >= 12) {
            String START_TIME = mSchedule.getStartTime();
            String END_TIME = mSchedule.getEndTime();
            String yearStart = START_TIME.substring(0, 4);

            String monthStart = START_TIME.substring(4, 6);
            String dayStart = START_TIME.substring(6, 8);
            String hourStart = START_TIME.substring(8, 10);
            String minuteStart = START_TIME.substring(10, 12);

            // Example: date digits followed by 1430 become a yyyy-MM-dd 14:30 line, and the start
            // and end are joined with a tilde.
            String startTime = yearStart + "-" + monthStart + "-" + dayStart + " " + hourStart + ":" + minuteStart;

            String yearEnd = END_TIME.substring(0, 4);
            String monthEnd = END_TIME.substring(4, 6);
            String dayEnd = END_TIME.substring(6, 8);
            String hourEnd = END_TIME.substring(8, 10);
            String minuteEnd = END_TIME.substring(10, 12);

            String endTime = yearEnd + "-" + monthEnd + "-" + dayEnd + " " + hourEnd + ":" + minuteEnd;

            date.setText(startTime + " ~ " + endTime);
        }

        String placeText = mSchedule.getPlace();

        // Null, empty or whitespace-only text hides the whole place row.
        if (placeText != null && placeText.trim().toString().length() > 0) {
            place.setText(placeText);
        } else {
            placeFrame.setVisibility(View.GONE);
        }

        // The link's label comes from an HTML string resource, not from the event's own URL.
        web.setText(Html.fromHtml(getString(R.string.schedule_web_text)));
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    if (!mSchedule.getWebUrl().contains("http")) {
                        String url = "http://" + mSchedule.getWebUrl();
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(myIntent);
                    } else {
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mSchedule.getWebUrl()));
                        startActivity(myIntent);
                    }
                }catch(Exception e){
                    Utils.customToast(ScheduleContentActivity.this, R.string.invalid_url, Toast.LENGTH_SHORT);
                }
            }
        });

        String organizerText = mSchedule.getOrganizer();

        if (organizerText != null && organizerText.trim().toString().length() > 0) {
            organizer.setText(organizerText);
            organizationFrame.setVisibility(View.VISIBLE);
        } else {
            organizationFrame.setVisibility(View.GONE);
        }

        String contactText = mSchedule.getContact();

        if (contactText != null && contactText.trim().toString().length() > 0) {
            contact.setText(contactText);
            contactFrame.setVisibility(View.VISIBLE);
        } else {
            contactFrame.setVisibility(View.GONE);
        }



        // The WebView is bound only here, which is why the lifecycle methods check it for null.
        mWebView = ( WebView ) findViewById(R.id.webview);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setBuiltInZoomControls(false);

        mWebView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the content URL loads inside the WebView. Every other link is handed to an
                // external viewer; a link that no app opens is left alone.
                if( url.equals(contentUrl)){
                    view.loadUrl(url);
                }
                else {
                    Intent a = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(a);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true tells the WebView that this method handled the navigation, so it
                // does not load the URL itself.
                return true;
            }


            // Shares the load flag with the listener callbacks below, so either path shows the
            // indicator only once per load.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e(TAG, "started: " + url);
                if(!load){
                    load = true;
                    if(progressView !=null)
                        progressView.setVisibility(View.VISIBLE);
                }
            };

            public void onPageFinished( WebView view, String url ) {
                super.onPageFinished(view, url);
                Log.e(TAG, "finished: " + url);
                if(load){
                    if(progressView !=null)
                        progressView.setVisibility(View.GONE);
                    load = false;
                }
            }

        });

        // These later settings override the earlier setBuiltInZoomControls(false): pinch zoom is
        // on and the on-screen zoom buttons stay hidden.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // The body loads one second later through handler. contentUrl is passed as page data, so
        // it is rendered as an HTML document rather than fetched, and with a null base URL any
        // relative links in it have no base.
        handler.postDelayed(new Runnable() {
            public void run() {
                mWebView.loadDataWithBaseURL(null, contentUrl, "text/html", "utf-8", null);
            }
        }, 1000);

        // The star appears only after this read returns.
        updateCollectionFromDB();



    }

    /**
     * Listener version of the page-start callback, using the same flag logic as the WebViewClient
     * version above.
     */
    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        Log.e(TAG, "started: " + url);
        if(!load){
            load = true;
            if(progressView !=null)
                progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(String url) {
        Log.e(TAG, "finished: " + url);
        if(load){
            if(progressView !=null)
                progressView.setVisibility(View.GONE);
            load = false;
        }

    }

    @Override
    public void onPageError(int errorCode, String description, String failingUrl) {
        Log.e(TAG, "error");
        if(progressView !=null)
            progressView.setVisibility(View.GONE);
    }

    @Override
    public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {
        Log.e(TAG, "download requested");
    }

    @Override
    public void onExternalPageRequest(String url) {
        Log.e(TAG, "external page request");
    }

    /**
     * Reads one event from the local database off the main thread and hands it, or null, to the
     * callback on the main thread.
     */
    private class GetSingleItemTask extends AsyncTask<Void, Void, ScheduleObject>{

        Context mContext;
        String id;

        PostExecutionSingleItem postExecution;

        GetSingleItemTask(Context context, String id, PostExecutionSingleItem onPost){
            this.mContext = context;
            this.id = id;

            this.postExecution = onPost;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ScheduleObject doInBackground(Void... params) {

            ScheduleObject scheduleObject = null;

            try {
                scheduleObject = CallDBSQLMethod.getEventData (mContext, id);


            } catch (Exception e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
                // callback still runs once.
                this.cancel(true);
            }

            return scheduleObject;
        }

        @Override
        protected void onPostExecute(ScheduleObject output) {

            if(postExecution != null){
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            // A failed read is handed on as no event, which closes the screen.
            if(postExecution != null){
                postExecution.onPostExecution(null);
            }
        }
    }

    interface PostExecutionSingleItem{
        void onPostExecution(ScheduleObject ScheduleObject);
    }

    /**
     * Reads the list of collected events while a progress dialog is shown.
     */
    private class GetEventListTask extends AsyncTask<Void, Void, ArrayList<ScheduleObject>>{

        Context mContext;

        PostExecutionList postExecution;

        GetEventListTask(Context context, PostExecutionList onPost){
            this.mContext = context;
            this.postExecution = onPost;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected ArrayList<ScheduleObject> doInBackground(Void... params) {

            ArrayList<ScheduleObject> list = null;

            try {


                list = CallDBSQLMethod.getEventCollectionData(mContext);

            } catch (Exception e) {
                this.cancel(true);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<ScheduleObject> output) {

            closeProgressDialog();

            if(postExecution != null){
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            // Unlike GetSingleItemTask, a failure here skips the callback, so the reminder or star
            // refresh that asked for the list does not run.
            closeProgressDialog();


        }
    }

    interface PostExecutionList{
        void onPostExecution(ArrayList<ScheduleObject> list);
    }

    /**
     * Writes the given column values to this event's row in the schedule list. The row is chosen
     * by mSchedule's id, not by any constructor argument.
     */
    private class UpdateEventTask extends AsyncTask<Void, Void, Boolean>{

        Context mContext;

        PostExecution postExecution;

        String id;

        ContentValues cv;



        UpdateEventTask(Context context, PostExecution onPost, ContentValues cv) {
            this.mContext = context;
            this.postExecution = onPost;
            this.id = id;
            this.cv = cv;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean b = false;

            try {


                // sqlEscapeString wraps the id in quotes and escapes any quotes inside it, so the
                // id becomes a SQL string literal in the where clause.
                b = CallDBSQLMethod.UpdateDataBaseData(mContext, cv, "db_name_schedule_list", "id = " + DatabaseUtils.sqlEscapeString(mSchedule.getId()));

            } catch (Exception e) {
                this.cancel(true);
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean output) {

            closeProgressDialog();

            // The reminder dialog passes no callback, so there the result is dropped.
            if(postExecution != null){
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();


        }
    }

    interface PostExecution{
        void onPostExecution(boolean b);
    }

    /**
     * Flips this event's collection status in the schedule list and, when that write succeeds,
     * appends a collection record. collect is the state before the tap: true removes the event,
     * false adds it.
     */
    private class EventCollectionIOTask extends AsyncTask<Void, Void, Boolean>{

        Handler handler = new Handler();
        Context mContext;
        PostExecution postExecution;
        boolean collect;

        EventCollectionIOTask(Context context, PostExecution onPost, boolean collect) {
            this.mContext = context;
            this.postExecution = onPost;
            this.collect = collect;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean b = false;

            try {


                if (collect) {

                    // Removal sets status 0 in the schedule list, and the record below logs that 0
                    // with the visitor id, event id and title.
                    b = sendRemoveRequest();

                    if (b) {

                        // The record time is the device's local time, formatted as yyyy-MM-dd
                        // HH:mm:ss.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String currentDateTime = sdf.format(new Date());

                        ContentValues cv = new ContentValues();
                        cv.put("user_id", mVisitor.getId());
                        cv.put("target_id", mSchedule.getId());
                        cv.put("target_name", mSchedule.getTitle());
                        cv.put("target_type", "event");
                        cv.put("time", currentDateTime);
                        cv.put("status", 0);

                        // The insert's result is not checked; b reflects only the status update.
                        CallDBSQLMethod.InsertDataBaseData(mContext, "db_name_collection_record", cv);

                    }


                } else {

                    // Adding sets status 1, and the record below logs a 1.
                    b = sendInsertRequest();

                    if (b) {

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String currentDateTime = sdf.format(new Date());

                        ContentValues cv = new ContentValues();
                        cv.put("user_id", mVisitor.getId());
                        cv.put("target_id", mSchedule.getId());
                        cv.put("target_name", mSchedule.getTitle());
                        cv.put("target_type", "event");
                        cv.put("time", currentDateTime);
                        cv.put("status", 1);

                        CallDBSQLMethod.InsertDataBaseData(mContext, "db_name_collection_record", cv);

                    }
                }

            } catch (Exception e) {
                // Any exception, including one from a null visitor, ends in onCancelled rather
                // than the callback.
                this.cancel(true);
            }
            return b;
        }

        @Override
        protected void onPostExecute(final Boolean output) {


            closeProgressDialog();

            if(postExecution != null){
                postExecution.onPostExecution(output);
            }

        }

        @Override
        protected void onCancelled() {
            // A failed toggle closes the dialog, enables the star again and shows the stored state.
            closeProgressDialog();
            collectBtn.setEnabled(true);
            updateCollectionFromDB();
        }

        /**
         * Marks the event as collected by setting status 1 on its schedule-list row. It returns
         * false without touching the database when no event is loaded.
         */
        private Boolean sendInsertRequest() {

            Boolean b = false;

            if (mSchedule == null) {


                b = false;
            } else {
                ContentValues scheduleData = new ContentValues();
                scheduleData.put("status", 1);

                b = CallDBSQLMethod.UpdateDataBaseData(mContext, scheduleData, "db_name_schedule_list", " id = " + DatabaseUtils.sqlEscapeString(mSchedule.getId()));

            }

            return b;
        }

        /**
         * Marks the event as uncollected with status 0. A missing event or event id returns false
         * without any write.
         */
        private Boolean sendRemoveRequest() {

            Boolean b = false;

            if (mSchedule == null) {

            } else {
                String eventId = mSchedule.getId();

                if (eventId == null) {

                    b = false;

                } else {
                    ContentValues scheduleData = new ContentValues();
                    scheduleData.put("status", 0);

                    b = CallDBSQLMethod.UpdateDataBaseData(mContext, scheduleData, "db_name_schedule_list", " id = " + DatabaseUtils.sqlEscapeString(eventId));



                }
            }

            return b;


        }
    }


}
