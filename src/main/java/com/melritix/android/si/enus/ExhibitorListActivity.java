/*
 * Shows the exhibitor list from the local database under three tabs: by name, by country and by
 * area. onCreate binds the views and starts GetExhibitorListTask; its result builds an
 * ExhibitorListAdapter, which keeps a full copy of the rows and rebuilds one shared display list
 * each time a tab or a group is chosen. Header rows and exhibitor rows sit in one list and are
 * told apart by their filter type. A broadcast sets a flag so the starred collection is reloaded
 * on the next resume, and back and up first undo a collapsed search or a drill-down before
 * leaving.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ExhibitorListActivity extends ParentActivity {

    // element
    private Toolbar mToolbar;
    /**
     * Each tab has a clickable frame, a selection underline and a label; updateTabSelection hides
     * every underline and resets every label colour, then highlights only the chosen tab.
     */
    View filterNameClick, filterCountryClick, filterAreaClick;
    View filterNameSelection, filterCountrySelection, filterAreaSelection;
    TextView mToolbarTitle, filterNameText, filterCountryText, filterAreaText;
    ListView exhibitorListView;
    TextView noExhibitor;

    /**
     * Side index bar and the frame that initialSideNameSearchBar fills with one label per name
     * header; setupList and updateTabSelection keep it hidden.
     */
    View sideNameSearchBar;
    LinearLayout sideNameSearchBarFrame;

    // get data
    Thread dataObtain;

    // define
    final int FILTER_TYPE_NAME = 0;
    /**
     * Filter type codes compared with ExhibitorObject.getFilterType(): 0, 1 and 2 mark name,
     * country and area header rows, and exhibitor rows carry -1.
     */
    final int FILTER_TYPE_COUNTRY = 1;
    final int FILTER_TYPE_AREA = 2;
    /**
     * View codes kept in the adapter's currentView; handleBackAction only steps back from the two
     * CONTENT values, 3 and 4.
     */
    final int VIEW_LIST_NAME = 0;
    final int VIEW_LIST_COUNTRY = 1;
    final int VIEW_LIST_AREA = 2;
    final int VIEW_LIST_COUNTRY_CONTENT = 3;
    final int VIEW_LIST_AREA_CONTENT = 4;
    // adapter
    ExhibitorListAdapter mAdapter;

    // collection
    boolean refreshList = false;
    /**
     * Only sets a flag rather than reloading right away; onResume reads and clears it, so the
     * reload of starred exhibitors waits until this screen is visible again.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList = true;
        }
    };

    /**
     * Initial UI widget and data.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exhibitor_list);

        logShowEvents(null, null, "Exhibitor List");

        // Views must be bound before the load starts, because the load callback and setupList
        // write to noExhibitor, the list view and the tab widgets.
        initialViews();

        getExhibitorListFromDB();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refresh collection
        registerReceiver(refreshReceiver, new IntentFilter("action_refresh_exhibitor_list"));
        // The flag is cleared before the reload starts. If the adapter does not exist yet, the
        // request is dropped, because setupList loads the collection anyway once the list is
        // ready.
        if (refreshList) {
            refreshList = false;
            if (mAdapter != null) {
                mAdapter.refreshCollections();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not currently registered, so the call is
        // wrapped and the error is only logged.
        try {
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back action, which closes the screen, runs only when handleBackAction did
        // not use the press.
        if (!handleBackAction()) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the back action was used up. An expanded search view is collapsed first.
     * Otherwise, inside one country's or area's exhibitors, the list goes back to the group list
     * and the toolbar title is restored. In any other state it returns false.
     */
    public boolean handleBackAction() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.setIconified(true);
            return true;
        } else {
            if (mAdapter != null) {
                // return the parent subitem list
                switch (mAdapter.currentView) {
                    case VIEW_LIST_COUNTRY_CONTENT:
                        mAdapter.filterCountryList();
                        mToolbarTitle.setText(R.string.drawer_exhibitor_list);
                        return true;
                    case VIEW_LIST_AREA_CONTENT:
                        mAdapter.filterAreaList();
                        mToolbarTitle.setText(R.string.drawer_exhibitor_list);
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The search setup runs after inflation because it needs the inflated menu, and the type
        // filter then sets the search to exhibitors.
        initialMenuSearch(menu);
        setSearchTypeFilter("exhibitor");
        return true;
    }

    public void initialViews() {
        // header
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        mToolbarTitle = (TextView) mToolbar.findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(R.string.drawer_exhibitor_list);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // get elements id
        exhibitorListView = (ListView) findViewById(R.id.exhibitorListView);
        filterNameText = (TextView) findViewById(R.id.filterNameText);
        filterCountryText = (TextView) findViewById(R.id.filterCountryText);
        filterAreaText = (TextView) findViewById(R.id.filterAreaText);
        filterNameSelection = findViewById(R.id.filterNameSelection);
        filterCountrySelection = findViewById(R.id.filterCountrySelection);
        filterAreaSelection = findViewById(R.id.filterAreaSelection);
        filterNameClick = findViewById(R.id.filterName);
        filterCountryClick = findViewById(R.id.filterCountry);
        filterAreaClick = findViewById(R.id.filterArea);
        // Each tab click goes through updateTabSelection, which rebuilds the adapter's display
        // list for that filter.
        filterNameClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(FILTER_TYPE_NAME);
            }
        });
        filterCountryClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(FILTER_TYPE_COUNTRY);
            }
        });
        filterAreaClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTabSelection(FILTER_TYPE_AREA);
            }
        });
        sideNameSearchBar = findViewById(R.id.sideNameSearchBar);
        sideNameSearchBarFrame = (LinearLayout) findViewById(R.id.sideNameSearchBarFrame);
        noExhibitor = (TextView) findViewById(R.id.noExhibitor);
    }

    /**
     * Resets every tab to unselected, empties the display list, then highlights the chosen tab and
     * refills the list from the adapter's full copy. Before the adapter exists, only the tab look
     * changes. An unknown tab value leaves everything unselected and the list empty.
     */
    private void updateTabSelection(int tab) {
        mToolbarTitle.setText(R.string.drawer_exhibitor_list);
        filterNameText.setTextColor(ContextCompat.getColor(this, android.R.color.tab_indicator_text));
        filterCountryText.setTextColor(ContextCompat.getColor(this, android.R.color.tab_indicator_text));
        filterAreaText.setTextColor(ContextCompat.getColor(this, android.R.color.tab_indicator_text));
        filterNameSelection.setVisibility(View.GONE);
        filterCountrySelection.setVisibility(View.GONE);
        filterAreaSelection.setVisibility(View.GONE);
        sideNameSearchBar.setVisibility(View.GONE);
        // filterReset runs before the new filter even though each filter also clears the list, so
        // an unknown tab still ends with an empty list.
        if (mAdapter != null) {
            mAdapter.filterReset();
        }
        switch (tab) {
            case FILTER_TYPE_NAME:
                filterNameText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                filterNameSelection.setVisibility(View.VISIBLE);
                if (mAdapter != null) {
                    mAdapter.filterNameList();
                }
                break;
            case FILTER_TYPE_COUNTRY:
                filterCountryText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                filterCountrySelection.setVisibility(View.VISIBLE);
                if (mAdapter != null) {
                    mAdapter.filterCountryList();
                }
                break;
            case FILTER_TYPE_AREA:
                filterAreaText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                filterAreaSelection.setVisibility(View.VISIBLE);
                if (mAdapter != null) {
                    mAdapter.filterAreaList();
                }
                break;
            default:
                break;
        }

        // Three chained posts, each run on a later turn of the UI message queue: refresh the
        // adapter, then scroll back to the top, then refresh again, so the new tab always opens at
        // its first row.
        if (exhibitorListView != null && mAdapter != null) {
            exhibitorListView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                    exhibitorListView.post(new Runnable() {
                        @Override
                        public void run() {
                            exhibitorListView.setSelectionAfterHeaderView();
                            exhibitorListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private void getExhibitorListFromDB() {
        // The task calls back from onPostExecute. If the load threw, the task is cancelled, so
        // only the progress dialog closes and this callback is never invoked.
        new GetExhibitorListTask(this, new PostExecutionList() {
            @Override
            public void onPostExecution(final ArrayList<ExhibitorObject> result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result shows the empty-state text. An empty but non-null list
                        // goes to setupList, where updateDataVisibility shows the same text.
                        if (result != null) {
                            setupList(result);
                        } else {
                            noExhibitor.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).execute();
    }

    /**
     * Builds the adapter on the loaded rows and wires up clicks. It then selects the Name tab,
     * which turns the raw rows into grouped name sections, and starts the star lookup.
     */
    private void setupList(ArrayList<ExhibitorObject> list) {
        mAdapter = new ExhibitorListAdapter(this, list);
        exhibitorListView.setAdapter(mAdapter);
        exhibitorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mAdapter != null) {
                    // The position indexes displayList, so it matches whatever view is shown at
                    // the moment. Name header rows never reach here because isEnabled disables
                    // them.
                    ExhibitorObject mExhibitor = mAdapter.displayList.get(position);
                    // A country or area header drills into that group using the header's filter
                    // index as the id, and its name becomes the toolbar title. For example, a
                    // country header with filter index 7 shows the exhibitors whose country filter
                    // id is 7.
                    if (mExhibitor.getFilterType() == FILTER_TYPE_COUNTRY) {
                        mAdapter.filterCountryList(mExhibitor.getFilterIndex());
                        mToolbarTitle.setText(mExhibitor.getName());
                    } else if (mExhibitor.getFilterType() == FILTER_TYPE_AREA) {
                        mAdapter.filterAreaList(mExhibitor.getFilterIndex());
                        mToolbarTitle.setText(mExhibitor.getName());
                    } else if (mExhibitor.getFilterType() == -1) {
                        Intent viewContent = new Intent(ExhibitorListActivity.this, ExhibitorActivity.class);
                        Bundle data = new Bundle();
                        data.putString("id", mExhibitor.getExhibitorId());
                        data.putString("name", mExhibitor.getName());
                        data.putString("showArea", mExhibitor.getShowArea());
                        data.putString("mainProduct", mExhibitor.getMainProduct());
                        data.putString("brandName", mExhibitor.getBrandName());
                        data.putString("boothNo", mExhibitor.getBoothNo());
                        data.putString("webSite", mExhibitor.getWebsite());
                        data.putString("salesContact", mExhibitor.getConEmail());
                        data.putString("comTel", mExhibitor.getTel());
                        data.putString("comFax", mExhibitor.getFax());
                        data.putString("comAddress", mExhibitor.getAddress());
                        data.putString("logo", mExhibitor.getLogo());
                        data.putString("showVenues", mExhibitor.getShowVenues());
                        viewContent.putExtra("data", data);
                        startActivity(viewContent);
                    }
                }
            }
        });
        updateTabSelection(FILTER_TYPE_NAME);
        mAdapter.refreshCollections();
        sideNameSearchBar.setVisibility(View.GONE);
    }

    /**
     * Adds one 30 dp tall, centred label per name header in the current display list. Tapping a
     * label scrolls the list to that header.
     */
    private void initialSideNameSearchBar() {
        if (mAdapter != null) {
            for (final ExhibitorObject exhibitorObject : mAdapter.displayList) {
                if (exhibitorObject.getFilterType() == FILTER_TYPE_NAME) {
                    TextView tv = new TextView(this);
                    String name = exhibitorObject.getName();
                    // The label is the header name up to the first " ("; for "A (12)" it is "A".
                    tv.setText(name.substring(0, name.indexOf(" (")));
                    // The header's position is captured when the bar is built, so it only matches
                    // the display list that was shown at that moment.
                    final int index = mAdapter.displayList.indexOf(exhibitorObject);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (exhibitorListView != null) {
                                exhibitorListView.setSelection(index);
                            }
                        }
                    });
                    float btnHeight = BitmapUtils.convertDpToPixel(this, 30);
                    tv.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) btnHeight);
                    tv.setLayoutParams(params);
                    sideNameSearchBarFrame.addView(tv);
                }
            }
        }
    }

    /**
     * Loads all list rows, headers included, from the local database on a background thread while
     * the progress dialog is shown.
     */
    private class GetExhibitorListTask extends AsyncTask<Void, Void, ArrayList<ExhibitorObject>> {
        Context mContext;
        PostExecutionList postExecution;

        GetExhibitorListTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected ArrayList<ExhibitorObject> doInBackground(Void... params) {
            try {
                return CallDBSQLMethod.getExhibitorListData(mContext);
            } catch (Exception e) {
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a
                // failed load closes the dialog without calling back.
                cancel(true);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected void onPostExecute(ArrayList<ExhibitorObject> output) {
            // The dialog is closed before the callback, and the callback still runs when the
            // output is null.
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
     * Reads the stored version of the exhibitor list on a background thread.
     */
    private class GetExhibitorListVersionTask extends AsyncTask<Void, Void, Integer> {
        Context mContext;
        PostExecutionInt postExecution;

        GetExhibitorListVersionTask(Context context, PostExecutionInt onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                int version = CallDBSQLMethod.getListVersion(mContext, "version_exhibitor_list");
                // A negative stored version means there is no version record: the version list is
                // created and 0 is returned. A thrown error returns -1, but because the task is
                // cancelled, the callback is not invoked.
                if (version < 0) {
                    CallDBSQLMethod.createVersionList(mContext);
                    version = 0;
                }
                return version;
            } catch (Exception e) {
                e.printStackTrace();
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

    /**
     * Callback for tasks that return a list of exhibitors; it is invoked on the UI thread from
     * onPostExecute.
     */
    interface PostExecutionList {
        void onPostExecution(ArrayList<ExhibitorObject> result);
    }

    /**
     * Callback for the version task; the task's Integer result is unboxed into this int.
     */
    interface PostExecutionInt {
        void onPostExecution(int result);
    }

    /**
     * Loads the starred (collected) exhibitors from the database. The adapter compares exhibitor
     * ids against this list to draw the star.
     */
    private class GetExhibitorCollectionTask extends AsyncTask<Void, Void, ArrayList<ExhibitorObject>> {
        Context mContext;
        PostExecutionList postExecution;

        GetExhibitorCollectionTask(Context context, PostExecutionList onPost) {
            mContext = context;
            postExecution = onPost;
        }

        @Override
        protected ArrayList<ExhibitorObject> doInBackground(Void... params) {
            try {
                return CallDBSQLMethod.getExhibitorCollectionData(mContext);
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
        protected void onPostExecute(ArrayList<ExhibitorObject> output) {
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
     * Runs a GET on a new thread. An empty or null reply is retried by starting another thread
     * with retry + 1, so a first call with retry 0 makes at most six attempts. The callback is
     * invoked on that worker thread with the last reply, which may still be null.
     */
    private void getItemList(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {
        dataObtain = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean gotData;
                // dataObtain only ever holds the most recently started attempt.
                String url = "https://server.example/app/api/exhibitor/list";

                String dataInfo = InternetHandler.sendGetDataToInternet(
                        url, null, getApplicationContext());

                if (dataInfo == null || dataInfo.equals(""))
                    gotData = false;
                else
                    gotData = true;

                if (!gotData && retry < 5) {
                    getItemList(onDataObtain, retry + 1);
                } else {
                    onDataObtain.afterMatching(dataInfo);
                }
            }
        });
        dataObtain.start();
    }

    /**
     * Same retry scheme as getItemList against the version endpoint, with the same six-attempt
     * limit when started at 0.
     */
    private void getItemListVersion(final CaptureActivity.DataMatchingMethod onDataObtain, final int retry) {
        dataObtain = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean gotData;
                String url = "https://server.example/app/api/data/version";

                String dataInfo = InternetHandler.sendGetDataToInternet(
                        url, null, getApplicationContext());

                if (dataInfo == null || dataInfo.equals(""))
                    gotData = false;
                else
                    gotData = true;

                if (!gotData && retry < 5) {
                    getItemListVersion(onDataObtain, retry + 1);
                } else {
                    onDataObtain.afterMatching(dataInfo);
                }
            }
        });
        dataObtain.start();
    }

    /**
     * Holds two lists. originalList is a private copy of every loaded row, and displayList is the
     * list that is shown. Each filter method clears displayList and refills it from originalList,
     * so the copy is never changed.
     */
    class ExhibitorListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater inflator;
        /**
         * displayList is the same list object that was passed in, not a copy, so clearing it also
         * empties the list that setupList received.
         */
        List<ExhibitorObject> displayList;
        ArrayList<ExhibitorObject> originalList, collectionList;
        /**
         * Set only by the filter methods that select a tab or a group; filterReset leaves it
         * unchanged.
         */
        int currentView;

        /**
         * The full row set is copied before any filter clears displayList; without this copy, the
         * first filter would lose every row.
         */
        ExhibitorListAdapter(Context context, List<ExhibitorObject> itemList) {
            mContext = context;
            inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            displayList = itemList;
            originalList = new ArrayList<>();
            originalList.addAll(itemList);
        }

        /**
         * Cached child views of one row layout, stored in the view's tag so recycled rows skip
         * findViewById.
         */
        class MainListHolder {
            private View exhibitorFrame, nameFilterFrame, countryFilterFrame, areaFilterFrame;
            private TextView name, location, nameFilterDisplay, countryFilterDisplay, areaFilterDisplay;
            private ImageView image, collect;
        }

        @Override
        public int getCount() {
            return displayList.size();
        }

        @Override
        public ExhibitorObject getItem(int position) {
            return displayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Name header rows cannot be clicked. The size check keeps an out-of-range position from
         * failing and sends it to the default instead.
         */
        @Override
        public boolean isEnabled(int position) {
            if (displayList.size() > position && displayList.get(position).getFilterType() == FILTER_TYPE_NAME)
                return false;
            else
                return super.isEnabled(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MainListHolder mHolder;
            View v = convertView;

            // A new row is inflated only when no recycled view is offered; otherwise the holder
            // saved in the tag is reused.
            if (convertView == null) {
                mHolder = new MainListHolder();
                v = inflator.inflate(R.layout.view_exhibitorlist_item, null);
                mHolder.exhibitorFrame = v.findViewById(R.id.exhibitorFrame);
                mHolder.nameFilterFrame = v.findViewById(R.id.nameFilterFrame);
                mHolder.countryFilterFrame = v.findViewById(R.id.countryFilterFrame);
                mHolder.areaFilterFrame = v.findViewById(R.id.areaFilterFrame);
                mHolder.name = (TextView) v.findViewById(R.id.name);
                mHolder.location = (TextView) v.findViewById(R.id.location);
                mHolder.image = (ImageView) v.findViewById(R.id.image);
                mHolder.collect = (ImageView) v.findViewById(R.id.collect);
                mHolder.nameFilterDisplay = (TextView) v.findViewById(R.id.nameFilterDisplay);
                mHolder.countryFilterDisplay = (TextView) v.findViewById(R.id.countryFilterDisplay);
                mHolder.areaFilterDisplay = (TextView) v.findViewById(R.id.areaFilterDisplay);
                v.setTag(mHolder);
            } else {
                mHolder = (MainListHolder) v.getTag();
            }

            int filterType = displayList.get(position).getFilterType();
            // All four frames are hidden first because a recycled view may still show the frame of
            // an earlier row type; then only the one for this row is shown.
            mHolder.nameFilterFrame.setVisibility(View.GONE);
            mHolder.exhibitorFrame.setVisibility(View.GONE);
            mHolder.countryFilterFrame.setVisibility(View.GONE);
            mHolder.areaFilterFrame.setVisibility(View.GONE);
            switch (filterType) {
                case FILTER_TYPE_NAME:
                    mHolder.nameFilterDisplay.setText(displayList.get(position).getName());
                    mHolder.nameFilterFrame.setVisibility(View.VISIBLE);
                    break;
                case FILTER_TYPE_COUNTRY:
                    mHolder.countryFilterDisplay.setText(displayList.get(position).getName());
                    mHolder.countryFilterFrame.setVisibility(View.VISIBLE);
                    break;
                case FILTER_TYPE_AREA:
                    mHolder.areaFilterDisplay.setText(displayList.get(position).getName());
                    mHolder.areaFilterFrame.setVisibility(View.VISIBLE);
                    break;
                // Any filter type other than 0, 1 or 2, including the exhibitor code -1, draws a
                // full exhibitor row with name, booth number, logo and star.
                default:
                    mHolder.name.setText(displayList.get(position).getName());
                    mHolder.location.setText(displayList.get(position).getBoothNo());
                    // The logo is loaded with a cache file named after the exhibitor id, so each
                    // exhibitor has one image file in the exhibitor folder.
                    loadImageToFile(mHolder.image, displayList.get(position).getLogo(), Constant.EXHIBITOR_FOLDER_PATH,
                            "exhibitor_" + displayList.get(position).getExhibitorId() + "_image.png");
                    boolean collected = false;
                    if (collectionList != null) {
                        for (ExhibitorObject c : collectionList) {
                            // An exhibitor is starred when its ID equals the ID of any collected
                            // entry. If collectionList is null because it has not loaded yet, no
                            // row is starred.
                            if (displayList.get(position).getExhibitorId().equals(c.getExhibitorId())) {
                                collected = true;
                                break;
                            }
                        }
                    }
                    if (collected) {
                        mHolder.collect.setImageBitmap(GetRecyclableBitmap.img_catch(mContext, R.drawable.icon_star_blue_on));
                    } else {
                        mHolder.collect.setImageBitmap(null);
                    }
                    mHolder.exhibitorFrame.setVisibility(View.VISIBLE);
                    break;
            }

            return v;
        }

        /**
         * Builds the grouped name view. Each name header is followed by every row whose name
         * filter id equals the header's filter index. For example, a header with index 3, followed
         * by exhibitors X and Y whose name filter id is 3, gives header, X, Y before the next
         * header.
         */
        public void filterNameList() {
            displayList.clear();
            for (ExhibitorObject item : originalList) {
                if (item.getFilterType() == FILTER_TYPE_NAME) {
                    displayList.add(item);
                    for (ExhibitorObject innerItem : originalList) {
                        if (innerItem.getNameFilterId() == item.getFilterIndex()) {
                            displayList.add(innerItem);
                        }
                    }
                }
            }
            notifyDataSetChanged();
            // currentView is set after the refresh, which is done synchronously here, so back
            // handling always sees the view that was built last.
            currentView = VIEW_LIST_NAME;
            updateDataVisibility(displayList);
        }

        public void filterCountryList() {
            displayList.clear();
            for (ExhibitorObject item : originalList) {
                if (item.getFilterType() == FILTER_TYPE_COUNTRY) {
                    displayList.add(item);
                }
            }
            notifyDataSetChanged();
            currentView = VIEW_LIST_COUNTRY;
            updateDataVisibility(displayList);
        }

        /**
         * Shows only the exhibitor rows (type -1) of one country; the id is the filter index of
         * the tapped country header.
         */
        public void filterCountryList(int id) {
            displayList.clear();
            for (ExhibitorObject item : originalList) {
                if (item.getFilterType() == -1 && item.getCountryFilterId() == id) {
                    displayList.add(item);
                }
            }
            notifyDataSetChanged();
            currentView = VIEW_LIST_COUNTRY_CONTENT;
        }

        public void filterAreaList() {
            displayList.clear();
            for (ExhibitorObject item : originalList) {
                if (item.getFilterType() == FILTER_TYPE_AREA) {
                    displayList.add(item);
                }
            }
            notifyDataSetChanged();
            currentView = VIEW_LIST_AREA;
            updateDataVisibility(displayList);
        }

        /**
         * Shows only the exhibitor rows of one area, matched on area filter id in the same way as
         * the country drill-down.
         */
        public void filterAreaList(int id) {
            displayList.clear();
            for (ExhibitorObject item : originalList) {
                if (item.getFilterType() == -1 && item.getAreaFilterId() == id) {
                    displayList.add(item);
                }
            }
            notifyDataSetChanged();
            currentView = VIEW_LIST_AREA_CONTENT;
        }

        /**
         * Empties the shown list and leaves originalList and currentView unchanged; the next
         * filter call refills it.
         */
        public void filterReset() {
            displayList.clear();
            notifyDataSetChanged();
        }

        /**
         * Starts a new database load each time; the starred set is replaced as a whole when it
         * returns, and a null result means no row is starred.
         */
        public void refreshCollections() {
            new GetExhibitorCollectionTask(mContext, new PostExecutionList() {
                @Override
                public void onPostExecution(ArrayList<ExhibitorObject> result) {
                    collectionList = result;
                    notifyDataSetChanged();
                }
            }).execute();
        }

    }

    /**
     * Shows the empty-state text when the list is null or empty, and hides it otherwise. It runs
     * through runOnUiThread so it is also safe to call from a worker thread.
     */
    public void updateDataVisibility(final List<ExhibitorObject> list) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (list != null && list.size() > 0) {
                    noExhibitor.setVisibility(View.GONE);
                } else {
                    noExhibitor.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes back one drill-down level in the same way as back, and finishes only when
        // nothing was undone; the superclass is still called afterwards.
        if (!handleBackAction()) {
            finish();
        }
        return super.onSupportNavigateUp();
    }
}
