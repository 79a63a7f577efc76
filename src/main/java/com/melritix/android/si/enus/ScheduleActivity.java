/*
 * Lists events from the local database, with one tab for each distinct index value and a star on
 * each starred event. onCreate builds the toolbar and views, then starts GetEventListTask. Its
 * callback sorts the events by start time and calls setupTab before setupList, because setupList
 * selects the first entry of tabList. That selection filters the adapter to one tab's events, and
 * refreshCollections then loads the starred list. Clicking a tab calls updateDateSelection to
 * filter again, clicking a row opens ScheduleContentActivity, and a broadcast makes the next
 * onResume reload the stars.
 */
package com.melritix.android.si.enus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ScheduleActivity extends ParentActivity {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;

    /**
     * One Tab for each distinct index, in the order the indexes first appear in the sorted events;
     * setupTab fills it, and updateDateSelection and setupList read it.
     */
    ArrayList<Tab> tabList;
    /**
     * Container that setupTab appends one tab view to for each index.
     */
    LinearLayout dateTab;

    ListView scheduleListView;
    ScheduleListAdapter mAdapter;

    private TextView noSchedule;
    /**
     * Holds the thread most recently started by getItemList or getItemListVersion; each retry
     * replaces it with a new thread.
     */
    Thread dataObtain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        logShowEvents(null,null,"Event List");

        initialViews();
        getEventListFromDB();
    }

    /**
     * Set by refreshReceiver and cleared by onResume, so the star reload waits until this screen
     * is back in front.
     */
    boolean refreshList=false;

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver stays registered while the activity is paused, so a broadcast sent while
        // another screen is in front still sets the flag for the next resume.
        registerReceiver(refreshReceiver,new IntentFilter("action_refresh_schedule_list"));
        if(refreshList)
        {
            refreshList=false;
            // mAdapter stays null when no events were loaded, because setupList never ran.
            if (mAdapter!=null) {
                mAdapter.refreshCollections();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is printed and ignored, so onDestroy still completes.
        try {
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    BroadcastReceiver refreshReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList=true;
        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        // If an open search view was collapsed, the screen stays; only when there was nothing to
        // collapse does up navigation finish the activity.
        if (!handleBackAction()) {
            finish();
        }
        return super.onSupportNavigateUp();
    }

    @Override
    public void onBackPressed() {
        if (!handleBackAction()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when it used the back action to collapse an expanded search view, and false
     * when there was nothing to collapse.
     */
    public boolean handleBackAction() {
        boolean actionDone=true;
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
        } else {
            actionDone=false;
        }
        return actionDone;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        initialMenuSearch(menu);
        setSearchTypeFilter("event");

        return true;
    }

    private void initialViews() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Cleared so the toolbar's built-in title does not show beside the custom toolbar_title
        // text.
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.schedule);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        dateTab=(LinearLayout)findViewById(R.id.dateTab);
        scheduleListView=(ListView)findViewById(R.id.scheduleListView);

        noSchedule=(TextView)findViewById(R.id.noSchedule);
    }

    /**
     * Resets every tab to the default text color with its underline hidden, then highlights the
     * tab whose index equals the argument. If no tab matches, tempIndex stays 0 and the first tab
     * is highlighted, while the adapter is still filtered by the given index.
     */
    private void updateDateSelection(String index) {
        int tempIndex=0;

        for(Tab eachTab:tabList){
            eachTab.title.setTextColor(ContextCompat.getColor(this, android.R.color.tab_indicator_text));
            eachTab.selection.setVisibility(View.GONE);

            if(eachTab.index.equals(index))
                tempIndex=tabList.indexOf(eachTab);
        }

        tabList.get(tempIndex).title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
        tabList.get(tempIndex).selection.setVisibility(View.VISIBLE);

        if(mAdapter!=null)
            mAdapter.filterIndex(index);
    }

    /**
     * Collects the distinct indexes in the order they occur in the already sorted list, so the
     * tabs follow each index's earliest start time, then builds one clickable tab per index.
     */
    private void setupTab(ArrayList<ScheduleObject> list) {

        ArrayList<String> indexList=new ArrayList<>();
        tabList=new ArrayList<>();

        for(ScheduleObject scheduleObject:list){
            if(!indexList.contains(scheduleObject.getIndex())){
                indexList.add(scheduleObject.getIndex());
            }
        }

        // Up to four tabs share the screen width; with more than four, each tab is a quarter wide
        // and the strip runs past the screen edge. With a width of 1080, three indexes give 360
        // each and six give 270 each. The list is not empty here, because setupTab runs only for a
        // non-empty result.
        int tabWidth;
        if(indexList.size()>4)
            tabWidth=StaticVarRestore.screenWidth/4;
        else
            tabWidth=StaticVarRestore.screenWidth/indexList.size();


        for(final String mIndex:indexList){
            RelativeLayout relative=new RelativeLayout(this);

            LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(tabWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            relative.setLayoutParams(params1);

            // Each tab keeps its own index, so a click filters the list to that index.
            relative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDateSelection(mIndex);
                }
            });

            TextView title=new TextView(this);
            title.setText(mIndex);
            title.setTextSize(16f);

            RelativeLayout.LayoutParams params2=new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
            title.setLayoutParams(params2);
            relative.addView(title);

            // A 2 dp bar at the bottom of the tab, made visible only on the selected tab.
            View selection=new View(this);
            selection.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

            RelativeLayout.LayoutParams params3=new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, (int)BitmapUtils.convertDpToPixel(this,2));
            params3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            selection.setLayoutParams(params3);
            selection.setVisibility(View.GONE);
            relative.addView(selection);

            dateTab.addView(relative);

            tabList.add(new Tab(mIndex,relative,title,selection));
        }


    }

    /**
     * Links an index to its clickable container, its title and its underline, so a selection can
     * restyle them.
     */
    class Tab{
        String index;
        View click,selection;
        TextView title;

        Tab(String index,View click,TextView title,View selection){
            this.index=index;
            this.click=click;
            this.title=title;
            this.selection=selection;
        }
    }

    /**
     * Loads the events in the background; the callback is called from onPostExecute on the UI
     * thread.
     */
    private void getEventListFromDB() {
        new GetEventListTask(ScheduleActivity.this, new PostExecutionList() {
            @Override
            public void onPostExecution(ArrayList<ScheduleObject> result) {
                if(result!=null){
                    // Start times are expected as yyyyMMddHHmm; "00" is appended for the seconds,
                    // so "201805201430" parses as 2018-05-20 14:30:00. A value that fails to parse
                    // sorts after every one that parses.
                    Collections.sort(result, new Comparator<ScheduleObject>() {
                        @Override
                        public int compare(ScheduleObject s1, ScheduleObject s2) {
                            int result=0;
                            try {

                                // The ParsePosition form of parse returns null on a bad value
                                // instead of throwing. A null start time becomes "null00", which
                                // also fails to parse, and two values that both fail compare as
                                // equal.
                                SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMddHHmmss");
                                String START_TIME_1=s1.getStartTime()+"00";
                                Date startDate1=dateFormat.parse(START_TIME_1, new ParsePosition(0));
                                String START_TIME_2=s2.getStartTime()+"00";
                                Date startDate2=dateFormat.parse(START_TIME_2, new ParsePosition(0));
                                if(startDate1==null || startDate2==null)
                                    result=(startDate1==null ? 1 : 0)-(startDate2==null ? 1 : 0);
                                else
                                    result=startDate1.compareTo(startDate2);

                            }catch (Exception e){

                            }
                            // Any other exception leaves result at 0, so the pair counts as equal.
                            return result;
                        }
                    });


                    // The callback already runs on the UI thread, so runOnUiThread runs the block
                    // at once. An empty list gets the same no-schedule view as a null one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(result!=null && result.size()>0){
                                // Order matters: setupList reads tabList, which setupTab creates.
                                setupTab(result);
                                setupList(result);
                            }else{
                                findViewById(R.id.dateScroll).setVisibility(View.GONE);
                                noSchedule.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }else{
                    // A null result, as from a failed read that cancelled the task, hides the date
                    // strip and shows the no-schedule message.
                    findViewById(R.id.dateScroll).setVisibility(View.GONE);
                    noSchedule.setVisibility(View.VISIBLE);
                }
            }
        }).execute();
    }

    /**
     * Reads the full event list from the database in the background while a progress dialog is
     * shown.
     */
    private class GetEventListTask extends AsyncTask<Void, Void, ArrayList<ScheduleObject>> {
        PostExecutionList postExecution;
        Context mContext;

        GetEventListTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected ArrayList<ScheduleObject> doInBackground(Void... ignored) {
            try {
                return CallDBSQLMethod.getEventListData(mContext);
            } catch (Exception e) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the
                // null returned here is not delivered by onPostExecute.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ScheduleObject> output) {
            closeProgressDialog();
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
            // A failed read is handed on as no events.
            if (postExecution != null) {
                postExecution.onPostExecution(null);
            }
        }
    }

    interface PostExecutionList {
        void onPostExecution(ArrayList<ScheduleObject> result);
    }

    /**
     * Reads the starred events. Unlike GetEventListTask, its onCancelled makes no callback, so
     * after a failed read the adapter keeps its previous collection list.
     */
    private class GetEventCollectionTask extends AsyncTask<Void, Void, ArrayList<ScheduleObject>> {
        PostExecutionList postExecution;
        Context mContext;

        GetEventCollectionTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected ArrayList<ScheduleObject> doInBackground(Void... ignored) {
            try {
                return CallDBSQLMethod.getEventCollectionData(mContext);
            } catch (Exception e) {
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ScheduleObject> output) {
            closeProgressDialog();
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }

    /**
     * originalList holds every event, and displayList holds the rows shown for the current tab.
     */
    class ScheduleListAdapter extends BaseAdapter{
        private Context mContext;
        private LayoutInflater inflator;

        List<ScheduleObject> displayList;
        /**
         * collectionList stays null until refreshCollections gets a result, and until then every
         * row shows no star.
         */
        ArrayList<ScheduleObject> collectionList,originalList;

        ScheduleListAdapter(Context context, List<ScheduleObject> itemList){
            mContext=context;
            inflator=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // displayList is the caller's list itself, so filtering rewrites that list in place.
            // originalList is a separate copy made first, so clearing displayList loses no events.
            displayList=itemList;


            originalList=new ArrayList<>();
            originalList.addAll(itemList);
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public ScheduleObject getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v=convertView;
            final MainListHolder mHolder;
            // On first use the row is inflated and its child views are cached in a holder; a
            // recycled row reuses the holder stored in its tag.
            if(convertView==null){
                mHolder= new MainListHolder();
                v=inflator.inflate(R.layout.view_schedule_list_item,null);
                mHolder.title=(TextView)v.findViewById(R.id.title);
                mHolder.time=(TextView)v.findViewById(R.id.time);
                mHolder.place=(TextView)v.findViewById(R.id.place);
                mHolder.collect=(ImageView)v.findViewById(R.id.collect);
                mHolder.scheduleFrame=v.findViewById(R.id.scheduleFrame);
                mHolder.scheduleFrame.setVisibility(View.VISIBLE);
                mHolder.placeFrame=v.findViewById(R.id.placeFrame);
                v.setTag(mHolder);
            }else{
                mHolder=(MainListHolder)v.getTag();
            }

            // Cleared because a recycled row may still show another event's text; the time also
            // stays empty when a time value is too short.
            mHolder.title.setText("");
            mHolder.time.setText("");
            mHolder.place.setText("");

            ScheduleObject mSchedule=displayList.get(position);

            // Both times need at least 12 characters in the yyyyMMddHHmm layout; for example,
            // 201805201430 becomes 2018-05-20 14:30, shown as start ~ end. Characters after the
            // 12th are not shown.
            if(mSchedule.getStartTime().length()>=12 && mSchedule.getEndTime().length()>=12){
                String START_TIME=mSchedule.getStartTime();
                String END_TIME=mSchedule.getEndTime();

                String year_start=START_TIME.substring(0,4);
                String month_start=START_TIME.substring(4,6);
                String day_start=START_TIME.substring(6,8);
                String hour_start=START_TIME.substring(8,10);
                String minute_start=START_TIME.substring(10,12);

                String startTime =year_start+"-"+month_start+"-"+day_start+" "+hour_start+":"+minute_start;

                String year_end=END_TIME.substring(0,4);
                String month_end=END_TIME.substring(4,6);
                String day_end=END_TIME.substring(6,8);
                String hour_end=END_TIME.substring(8,10);
                String minute_end=END_TIME.substring(10,12);

                String endTime =year_end+"-"+month_end+"-"+day_end+" "+hour_end+":"+minute_end;

                mHolder.time.setText(startTime+" ~ "+endTime);
            }
            mHolder.title.setText(mSchedule.getTitle());
            String mPlace=mSchedule.getPlace();
            // A blank place sets its frame to INVISIBLE, so the row keeps the space the frame
            // takes up.
            if(mPlace!=null && mPlace.trim().toString().length()>0){
                mHolder.place.setText(mSchedule.getPlace());
                mHolder.placeFrame.setVisibility(View.VISIBLE);
            }else{
                mHolder.placeFrame.setVisibility(View.INVISIBLE);
            }

            boolean collected=false;
            if(collectionList!=null){
                for(ScheduleObject scheduleObject:collectionList){
                    // A collected id equal to the row id stars the row.
                    if(scheduleObject.getId().equals(mSchedule.getId())){
                        collected=true;
                        break;
                    }
                }
            }
            if(collected) {
                mHolder.collect.setImageBitmap(GetRecyclableBitmap.img_catch(mContext,R.drawable.icon_star_blue_on));
            }else{
                // Clearing the image matters because a recycled row may still show a star.
                mHolder.collect.setImageBitmap(null);
            }

            return v;
        }

        class MainListHolder {
            private TextView title,time,place;
            private ImageView collect;
            private View scheduleFrame,placeFrame;
        }

        /**
         * A null or empty index shows every event; any other index shows only the events whose
         * index equals it. notifyDataSetChanged then redraws the rows from displayList.
         */
        public void filterIndex(String index){
            displayList.clear();

            if(index!=null && index.length()>0){
                for(ScheduleObject item:originalList){
                    if(index.equals(item.getIndex())){
                        displayList.add(item);
                    }
                }
            }else{
                displayList.addAll(originalList);
            }

            notifyDataSetChanged();
        }

        /**
         * Runs a new collection query on each call, then replaces collectionList with the
         * delivered result and redraws, so the stars match the database.
         */
        public void refreshCollections(){
            new GetEventCollectionTask(mContext, new PostExecutionList() {
                @Override
                public void onPostExecution(ArrayList<ScheduleObject> result) {
                    collectionList=result;
                    notifyDataSetChanged();
                }
            }).execute();
        }
    }

    /**
     * Must run after setupTab, because it selects the first tab, which filters the new adapter to
     * that tab's events; it then loads the starred events.
     */
    private void setupList(ArrayList<ScheduleObject> list){
        mAdapter=new ScheduleListAdapter(this,list);
        scheduleListView.setAdapter(mAdapter);
        scheduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(mAdapter!=null){
                    // Positions refer to displayList, the filtered rows currently shown.
                    ScheduleObject scheduleObject=mAdapter.displayList.get(position);

                    if(scheduleObject!=null){
                        Intent contentDisplay=new Intent(ScheduleActivity.this,ScheduleContentActivity.class);
                        // The event id is put under "event_id" in a Bundle, and that Bundle is
                        // sent as the "data" extra.
                        Bundle data=new Bundle();
                        data.putString("event_id",scheduleObject.getId());
                        contentDisplay.putExtra("data",data);
                        startActivity(contentDisplay);
                    }

                }


            }
        });

        updateDateSelection(tabList.get(0).index);
        mAdapter.refreshCollections();
    }

    /**
     * Fetches the event list over the network on a new thread. A null or empty response tries
     * again on another new thread. Once retry reaches 5, the response is passed on even if empty,
     * so starting at 0 makes at most six requests. The callback runs on the worker thread.
     */
    private void getItemList(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry){
        dataObtain=new Thread(new Runnable() {
            @Override
            public void run() {

                String url="https://events-api.example/api/event/list";
                String data=InternetHandler.sendGetDataToInternet(url,null,getApplicationContext());

                boolean connectToInternet=true;
                if(data==null || data.equals(""))
                    connectToInternet=false;

                if(connectToInternet || retry>=5){
                    onDataObtain.afterMatching(data);
                }else{
                    getItemList(onDataObtain,(retry+1));
                }
            }
        });
        dataObtain.start();
    }

    /**
     * Uses the same retry scheme as getItemList, for the data version endpoint.
     */
    private void getItemListVersion(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry){
        dataObtain=new Thread(new Runnable() {
            @Override
            public void run() {

                String url="https://events-api.example/api/data/version";
                String data=InternetHandler.sendGetDataToInternet(url,null,getApplicationContext());

                boolean connectToInternet=true;
                if(data==null || data.equals(""))
                    connectToInternet=false;

                if(connectToInternet || retry>=5){
                    onDataObtain.afterMatching(data);
                }else{
                    getItemListVersion(onDataObtain,(retry+1));
                }
            }
        });
        dataObtain.start();
    }

    interface PostExecutionInt {
        void onPostExecution(int versionCode);
    }

    /**
     * Reads the stored event list version. A negative value leads to createVersionList, and 0 is
     * reported.
     */
    private class GetEventListVersionTask extends AsyncTask<Void, Void, Integer> {
        PostExecutionInt postExecution;
        Context mContext;

        GetEventListVersionTask(Context context, PostExecutionInt onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected Integer doInBackground(Void... ignored) {
            try {
                int version=CallDBSQLMethod.getListVersion(mContext,"version_event_list");
                if(version<0){
                    CallDBSQLMethod.createVersionList(mContext);
                    version=0;
                }
                return version;
            } catch (Exception e) {
                e.printStackTrace();
                // Once cancelled, the task does not deliver the -1 to the callback; onCancelled
                // only closes the dialog.
                cancel(true);
                return -1;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(Integer output) {
            closeProgressDialog();
            if (postExecution != null) {
                postExecution.onPostExecution(output);
            }
        }

        @Override
        protected void onCancelled() {
            closeProgressDialog();
        }
    }




}
