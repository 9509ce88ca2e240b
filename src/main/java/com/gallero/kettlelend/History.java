/*
 * Shows the user's history of item requests as a paged list that can be filtered by month, person,
 * loop or item. onCreate starts one drop-down request, and its reply fills the filter spinners.
 * Once the sort-by spinner gets its adapter it reports position 0, and that loads the first
 * unfiltered page. Each filter choice clears the shared mItems, sets start to 0 and runs the
 * matching list task. Scrolling to the end adds a placeholder row and, after a delay, fetches the
 * next page from offset mItems.size(). The generation counter lets a new first page make replies
 * from the requests it replaced discard themselves.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All paging and filter state lives in fields. The listeners and each task's onPreExecute and
 * onPostExecute read and write them on the main thread. doInBackground reads start and the filter
 * values on a worker thread when it builds its request.
 */
public class History extends AppCompatActivity {

    /**
     * Shared helper that this screen uses for typefaces, the progress dialog, toasts and the
     * version string sent with each request.
     */
    CommonFunction cf;
    /**
     * Supplies the access token and user id that each of the six request tasks posts.
     */
    Shared_Preference shardPreference = null;
    /**
     * Set by the first back press that finds the drawer closed, and cleared again 5000 ms later. A
     * second press while it is set leaves the screen.
     */
    private boolean backPressedToExitOnce = false;
    /**
     * llby holds the filter label and the four filter spinners and is hidden for the unfiltered
     * list. llsortby is shown only when the drop-down reply reports at least one record.
     * llnorecord carries the empty-state message.
     */
    LinearLayout llby, llnorecord, llsortby;
    TextView tvnorecord, tvsortby, tvby;

    /**
     * spinnersortby picks the filter. The sort-by listener keeps only one of the other four
     * visible, and that one supplies the value the list request sends.
     */
    Spinner spinnersortby, spinnermonth, spinnerperson, spinnerloop, spinneritems;

    /**
     * Sort-by labels in position order: 0 most recent, 1 month, 2 person, 3 loop, and 4 item only
     * when items exist. The sort-by listener branches on these positions, so the order here must
     * match it.
     */
    ArrayList<String> arrayListsortby = new ArrayList<String>();
    /**
     * The three month lists run in parallel. Index i holds a label such as "March" followed by the
     * year, then the month number and the year string for the same drop-down entry.
     */
    ArrayList<String> arrayListdisplaymonth = new ArrayList<String>();
    ArrayList<String> arrayListmonth = new ArrayList<String>();
    ArrayList<String> arrayListyear = new ArrayList<String>();
    /**
     * Person labels and friend ids are filled together from the same friends entries, so a
     * spinnerperson position indexes arrayListfriendid directly.
     */
    ArrayList<String> arrayListperson = new ArrayList<String>();
    ArrayList<String> arrayListfriendid = new ArrayList<String>();
    /**
     * Loop names and ids, filled in step and only when the drop-down reply reports at least one
     * loop.
     */
    ArrayList<String> arrayListloop = new ArrayList<>();
    ArrayList<String> arrayListloopid = new ArrayList<>();
    /**
     * Item names and ids, filled in step and only when the reply reports at least one item, which
     * is also the only case in which the Item sort option exists.
     */
    ArrayList<String> arrayListitem = new ArrayList<>();
    ArrayList<String> arrayListitemid = new ArrayList<>();

    /**
     * Spinner adapters over the lists above. Each is created at most once, while the single
     * drop-down reply is handled.
     */
    ArrayAdapter adaptersortby, adaptermonth, adapterperson, adapterloop, adapteritem;
    /**
     * Month names indexed by month number minus one, so a MONTH value of "1" maps to January and
     * "12" to December.
     */
    String[] array_month = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    /**
     * Counts parsed from the drop-down reply. count decides whether any history UI is shown;
     * loopcount and itemcount decide whether the loop and item filters get entries.
     */
    int count = 0, loopcount = 0, itemcount = 0;
    /**
     * Each touch flag is set by a touch on its spinner and consumed by the next selection that
     * spinner reports. Selections the spinner reports on its own, such as after setAdapter,
     * therefore do not reload the list. loop_history_availability chooses between loading and the
     * no-loops message in the sort-by listener.
     */
    boolean monthtouch = false, persontouch = false, looptouch = false, loop_history_availability = false, itemtouch = false;
    /**
     * Current filter values. They are set from the parallel lists when a filter is chosen and read
     * by the matching task each time it builds a request, later pages included, so paging stays on
     * the same filter.
     */
    String month = "", year = "", friend_id = "", loopid = "", itemid = "";
    RecyclerView recyclerView;
    LinearLayoutManager mLayoutManager;
    /**
     * Rows backing the list, shared by every adapter this screen creates. A null entry is the
     * temporary load-more placeholder.
     */
    List<History_Model> mItems = new ArrayList<>();
    /**
     * Replaced by a new instance on every successful first page. The load-more code reads this
     * field at call time, so it always acts on the current adapter.
     */
    History_Adapter adapter;
    /**
     * start is the number of real rows already loaded and is posted as the page offset. 0 marks a
     * first page, which advances generation in onPreExecute.
     */
    int start = 0, end = 20;
    /**
     * Created on the main thread with the activity. It delays each load-more request, and the same
     * instance is used to cancel that request.
     */
    Handler handler = new Handler();
    /**
     * Most recent load-more callback, kept so that a new filter choice can remove it from handler
     * before it runs.
     */
    Runnable runnable;
    /**
     * Advanced by each first-page list request. A list task whose value no longer matches drops
     * its reply.
     */
    int generation = 0;

    /**
     * Sets the title, makes the toolbar the action bar and wires the navigation drawer. It looks
     * views up by id, so it must run after setContentView.
     */
    private void initToolbar() {
        /*
         * This is toolbar for navigation bar
         * */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("History");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle follows drawer open and close events and draws the drawer button on the
        // toolbar.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Brings the toggle's icon in line with the drawer's current open or closed state.
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Menu taps go to CustomNavigationListener, which receives this activity, the view, the
        // drawer and this screen's own menu id.
        navigationView.setNavigationItemSelectedListener(new CustomNavigationListener(History.this, navigationView, drawer, R.id.nav_history));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        // Passing 0 clears the window animation style for this activity's window.
        getWindow().setWindowAnimations(0);
        // cf and shardPreference are created before the typeface calls and the tasks below, all of
        // which use them.
        cf = new CommonFunction(History.this);
        shardPreference = new Shared_Preference(History.this);
        initToolbar();
        // One layout manager instance is kept and reassigned to the RecyclerView on each first
        // page.
        mLayoutManager = new LinearLayoutManager(History.this);
        tvnorecord = (TextView) findViewById(R.id.tvnorecords);
        tvsortby = (TextView) findViewById(R.id.tvsortby);
        tvby = (TextView) findViewById(R.id.tvby);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        llnorecord = (LinearLayout) findViewById(R.id.llnorecords);
        llsortby = (LinearLayout) findViewById(R.id.llsortby);
        llby = (LinearLayout) findViewById(R.id.llby);
        spinnersortby = (Spinner) findViewById(R.id.spinnersortby);
        spinnermonth = (Spinner) findViewById(R.id.spinnermonth);
        spinnerperson = (Spinner) findViewById(R.id.spinnerperson);
        spinnerloop = (Spinner) findViewById(R.id.spinnerloop);
        spinneritems = (Spinner) findViewById(R.id.spinneritems);
        tvnorecord.setTypeface(cf.tfmedium);
        tvsortby.setTypeface(cf.tfmedium);
        tvby.setTypeface(cf.tfmedium);

        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a full
        // relayout when items change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(mLayoutManager);
        // Starts empty; every list request appends to this list.
        mItems.clear();


        // Taps and long presses on rows reach this listener, but both handlers are empty, so they
        // have no effect.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {

            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // This listener decides the whole list. Each position resets paging and runs its own list
        // task, taking the filter value from the current selection of the matching filter spinner.
        spinnersortby.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int selectedItemPosition, long id) {
                // Position 0 is the unfiltered most-recent list. It is also the selection the
                // spinner reports on its own after the drop-down reply sets its adapter, which is
                // how the first page gets loaded.
                if (spinnersortby.getSelectedItemPosition() == 0) {
                    start = 0;
                    cf.progressdialog.show("");
                    // This cancels only a load-more still waiting in the handler. A request that
                    // has already started is dropped when it finishes, because the new first page
                    // advances generation.
                    if (runnable != null)
                        handler.removeCallbacks(runnable);
                    mItems.clear();
                    // adapter stays null until a first page succeeds, so this block is skipped on
                    // the first load. Otherwise the old adapter shows the cleared list, and a
                    // fresh adapter without a load-more listener takes over until the reply
                    // installs one.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        adapter.setLoading();
                        adapter = new History_Adapter(History.this, mItems, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    // execute runs onPreExecute right away on this thread. Because start is
                    // already 0 at that point, the task opens a new generation.
                    new Get_History().execute();
                    llby.setVisibility(View.GONE);
                } else if (spinnersortby.getSelectedItemPosition() == 1) {
                    llby.setVisibility(View.VISIBLE);
                    spinnermonth.setVisibility(View.VISIBLE);
                    spinnerperson.setVisibility(View.GONE);
                    spinnerloop.setVisibility(View.GONE);
                    spinneritems.setVisibility(View.GONE);
                    tvby.setText("Month");
                    // The callback parameter is reused to hold the month spinner's position. It
                    // indexes both arrayListmonth and arrayListyear, which were filled together.
                    selectedItemPosition = spinnermonth.getSelectedItemPosition();
                    month = arrayListmonth.get(selectedItemPosition);
                    year = arrayListyear.get(selectedItemPosition);
                    if (runnable != null)
                        handler.removeCallbacks(runnable);
                    mItems.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        adapter.setLoading();
                        adapter = new History_Adapter(History.this, mItems, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    // Must come before execute. If start were still positive, onPreExecute would
                    // keep the old generation, and a reply from the previous filter could still be
                    // accepted.
                    start = 0;
                    cf.progressdialog.show("");
                    new Get_History_By_Month().execute();
                } else if (spinnersortby.getSelectedItemPosition() == 2) {
                    llby.setVisibility(View.VISIBLE);
                    spinnermonth.setVisibility(View.GONE);
                    spinnerperson.setVisibility(View.VISIBLE);
                    spinnerloop.setVisibility(View.GONE);
                    spinneritems.setVisibility(View.GONE);
                    tvby.setText("Name");
                    selectedItemPosition = spinnerperson.getSelectedItemPosition();
                    // Valid because arrayListperson and arrayListfriendid were appended in the
                    // same loop.
                    friend_id = arrayListfriendid.get(selectedItemPosition);
                    if (runnable != null)
                        handler.removeCallbacks(runnable);
                    mItems.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        adapter.setLoading();
                        adapter = new History_Adapter(History.this, mItems, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    start = 0;
                    cf.progressdialog.show("");
                    new Get_History_By_Friend().execute();
                } else if (spinnersortby.getSelectedItemPosition() == 3) {
                    // With no loops, this branch only shows the message. No request is made, and
                    // the list from the previous choice stays on screen.
                    if (loop_history_availability) {
                        // Loops exist, so this runs like the other filters with the loop id at
                        // spinnerloop's current position. The label shown is "Name".
                        llby.setVisibility(View.VISIBLE);
                        spinnermonth.setVisibility(View.GONE);
                        spinnerperson.setVisibility(View.GONE);
                        spinnerloop.setVisibility(View.VISIBLE);
                        spinneritems.setVisibility(View.GONE);
                        tvby.setText("Name");
                        selectedItemPosition = spinnerloop.getSelectedItemPosition();
                        loopid = arrayListloopid.get(selectedItemPosition);
                        if (runnable != null)
                            handler.removeCallbacks(runnable);
                        mItems.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            adapter.setLoading();
                            adapter = new History_Adapter(History.this, mItems, recyclerView);
                            recyclerView.setAdapter(adapter);
                        }
                        start = 0;
                        cf.progressdialog.show("");
                        new Get_History_By_Loop().execute();
                    } else {
                        llby.setVisibility(View.VISIBLE);
                        llnorecord.setVisibility(View.VISIBLE);
                        tvnorecord.setText(getString(R.string.lbl_history_loops_all));
                    }
                } else if (spinnersortby.getSelectedItemPosition() == 4) {
                    llby.setVisibility(View.VISIBLE);
                    spinnermonth.setVisibility(View.GONE);
                    spinnerperson.setVisibility(View.GONE);
                    spinnerloop.setVisibility(View.GONE);
                    spinneritems.setVisibility(View.VISIBLE);
                    tvby.setText("Name");
                    selectedItemPosition = spinneritems.getSelectedItemPosition();
                    itemid = arrayListitemid.get(selectedItemPosition);
                    if (runnable != null)
                        handler.removeCallbacks(runnable);
                    mItems.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        adapter.setLoading();
                        adapter = new History_Adapter(History.this, mItems, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    start = 0;
                    cf.progressdialog.show("");
                    new Get_History_By_Items().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Returning false leaves the touch to the spinner, so it still opens its list; the flag
        // only marks that the next selection comes from the user.
        spinnermonth.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                monthtouch = true;
                return false;
            }
        });
        // Reloads month history when the user picks another month. Spinner does not report picking
        // the same entry again, so that causes no reload, and the flag stays set until the next
        // reported selection.
        spinnermonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int selectedItemPosition, long id) {
                // The flag is cleared before the reload, so one touch allows exactly one reload. A
                // selection reported with no touch behind it, such as the one after the month
                // adapter is set, is ignored.
                if (monthtouch) {
                    monthtouch = false;
                    selectedItemPosition = spinnermonth.getSelectedItemPosition();
                    month = arrayListmonth.get(selectedItemPosition);
                    year = arrayListyear.get(selectedItemPosition);
                    if (runnable != null)
                        handler.removeCallbacks(runnable);
                    mItems.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        adapter.setLoading();
                        adapter = new History_Adapter(History.this, mItems, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    // Reset before execute so the month task opens a new generation and replies
                    // from the previous list are dropped.
                    start = 0;
                    cf.progressdialog.show("");
                    new Get_History_By_Month().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Same touch flag pattern as the month spinner, for the person spinner.
        spinnerperson.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                persontouch = true;
                return false;
            }
        });
        // Reloads from offset 0, filtered by the friend id at the picked position, when the pick
        // came from a touch.
        spinnerperson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int selectedItemPosition, long id) {
                if (persontouch) {
                    persontouch = false;
                    selectedItemPosition = spinnerperson.getSelectedItemPosition();
                    friend_id = arrayListfriendid.get(selectedItemPosition);
                    if (runnable != null)
                        handler.removeCallbacks(runnable);
                    mItems.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        adapter.setLoading();
                        adapter = new History_Adapter(History.this, mItems, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    start = 0;
                    cf.progressdialog.show("");
                    new Get_History_By_Friend().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Touch flag for the loop spinner, read by its selection listener.
        spinnerloop.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                looptouch = true;
                return false;
            }
        });
        // This spinner reports selections only after its adapter is set, and that happens only
        // when loops exist, so arrayListloopid holds entries whenever this runs.
        spinnerloop.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int selectedItemPosition, long id) {
                if (looptouch) {
                    looptouch = false;
                    selectedItemPosition = spinnerloop.getSelectedItemPosition();
                    loopid = arrayListloopid.get(selectedItemPosition);
                    if (runnable != null)
                        handler.removeCallbacks(runnable);
                    mItems.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        adapter.setLoading();
                        adapter = new History_Adapter(History.this, mItems, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    start = 0;
                    cf.progressdialog.show("");
                    new Get_History_By_Loop().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Touch flag for the item spinner, read by its selection listener.
        spinneritems.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                itemtouch = true;
                return false;
            }
        });
        // Reloads item history from offset 0 when the user picks an item, using the item id at the
        // chosen position.
        spinneritems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int selectedItemPosition, long id) {
                if (itemtouch) {
                    itemtouch = false;
                    selectedItemPosition = spinneritems.getSelectedItemPosition();
                    itemid = arrayListitemid.get(selectedItemPosition);
                    if (runnable != null)
                        handler.removeCallbacks(runnable);
                    mItems.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        adapter.setLoading();
                        adapter = new History_Adapter(History.this, mItems, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                    start = 0;
                    cf.progressdialog.show("");
                    new Get_History_By_Items().execute();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Loads the filter options. The first history page follows from the sort-by spinner once
        // this reply sets its adapter.
        new Get_History_DropDown_Records().execute();




    }

    /**
     * Reads the whole body line by line and joins the lines with no separator, using the platform
     * default charset. For example, the lines {, "a":1 and } become {"a":1}. JSON parsing is
     * unaffected because line breaks there are only whitespace.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            // Each line is appended with string concatenation, so a long body builds a new String
            // per line.
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            // The stream is closed whether reading finishes or throws. An IOException still
            // reaches the calling task, whose catch turns it into "error".
            inputStream.close();
        }
        return result;

    }

    /**
     * Back closes an open drawer first. Otherwise leaving needs two presses within 5000 ms, and
     * the first press only shows a toast.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (backPressedToExitOnce) {
            super.onBackPressed();
        } else {
            this.backPressedToExitOnce = true;
            cf.show_toast(getResources().getString(R.string.lbl_backpressed));
            // A new main-thread Handler clears the flag after 5000 ms, so a later single press
            // only warns again.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    backPressedToExitOnce = false;
                }
            }, 5000);

        }
    }

    /**
     * Fetches the filter options once. It posts the user's credentials and fills the sort-by list
     * and the person, month, loop and item spinners from the reply. It never touches mItems, start
     * or generation.
     */
    class Get_History_DropDown_Records extends AsyncTask<Void, String, String> {
        /**
         * Carries the body from doInBackground to onPostExecute. doInBackground returns null, so
         * result is never read, and "error" marks a failed call.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog shown here is dismissed at the start of onPostExecute, before any branch,
            // on every path.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            // A fresh client for each call. Its connection manager is shut down in finally on
            // success and failure alike.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                // Sets the StrictMode thread policy of the worker thread this runs on to permit
                // everything.
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.gethistorydropdownrecords);
                // Form fields are sent as multipart text parts: the access token and user id from
                // shared preferences, the version string from cf and a fixed os name.
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                // A null content stream is handled the same way as a failed request.
                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception ex) {
                // Any exception from building, sending or reading the request ends up as "error",
                // and onPostExecute shows the server-down toast.
                ex.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            cf.progressdialog.dismiss("");
            // A failed request or a null content stream both give "error" and the server-down toast.
            if (response.equals("error"))
            {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            }
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    // status_code is read before status is checked, so a reply must carry both
                    // keys. If status_code is missing, even a true status lands in the JSON catch.
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    if(status.equals("true")) {
                        String count1 = json.getString("count");
                        String loopcount1 = json.getString("loopcount");
                        String itemcount1 = json.getString("itemcount");
                        count = Integer.parseInt(count1);
                        loopcount = Integer.parseInt(loopcount1);
                        itemcount = Integer.parseInt(itemcount1);
                        // With at least one record, the list and sort-by row are shown and every
                        // option list is built. Otherwise only the no-records message appears.
                        if (count >= 1) {
                            recyclerView.setVisibility(View.VISIBLE);
                            llsortby.setVisibility(View.VISIBLE);
                            llnorecord.setVisibility(View.GONE);
                            // The Loop label is added whether or not loops exist.
                            // loop_history_availability, set just below, tells the sort-by
                            // listener which of the two cases holds.
                            arrayListsortby.add("Most Recent");
                            arrayListsortby.add("Month");
                            arrayListsortby.add("Person");
                            arrayListsortby.add("Loop");
                            if (loopcount >= 1) {
                                loop_history_availability = true;
                            } else {
                                loop_history_availability = false;
                            }
                            // Item is appended last, so it can only ever be position 4.
                            if (itemcount >= 1) {
                                arrayListsortby.add("Item");
                            }
                            adaptersortby = new ArrayAdapter(History.this, android.R.layout.simple_spinner_item, arrayListsortby);
                            adaptersortby.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // Setting this adapter leads the spinner to report position 0, which
                            // starts the first history page through the sort-by listener.
                            spinnersortby.setAdapter(adaptersortby);

                            JSONArray jarrayfriendlist = json.getJSONArray("friendslist");
                            for (int i = 0; i < jarrayfriendlist.length(); i++) {
                                JSONObject jsonobj = jarrayfriendlist.getJSONObject(i);
                                String friend_username = jsonobj.getString("friend_username");
                                String friend_displayname = jsonobj.getString("friend_displayname");
                                // This local friend_id hides the field of the same name, so
                                // filling the list leaves the current filter value untouched.
                                String friend_id = jsonobj.getString("friend_id");
                                // A display name equal to "N/A" is replaced by the username in the
                                // label. The id is added in both cases, which keeps the two lists
                                // the same length.
                                if (friend_displayname.equals("N/A")) {
                                    arrayListperson.add(friend_username);
                                    arrayListfriendid.add(friend_id);
                                } else {
                                    arrayListperson.add(friend_displayname);
                                    arrayListfriendid.add(friend_id);
                                }
                            }

                            adapterperson = new ArrayAdapter(History.this, android.R.layout.simple_spinner_item, arrayListperson);
                            adapterperson.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnerperson.setAdapter(adapterperson);

                            JSONArray jarraydateyear = json.getJSONArray("dateyear");
                            for (int i = 0; i < jarraydateyear.length(); i++) {
                                JSONObject jsonobj = jarraydateyear.getJSONObject(i);
                                // The local year hides the field year, which is set only when a
                                // month is chosen.
                                String year = jsonobj.getString("YEAR");
                                String month_now = jsonobj.getString("MONTH");
                                // MONTH must be a number from 1 to 12. For example, "3" gives
                                // array_month[2], so the label is "March", a space, then the YEAR
                                // string.
                                String displayMonth = array_month[Integer.parseInt(month_now) - 1] + " " + year;
                                arrayListdisplaymonth.add(displayMonth);
                                arrayListmonth.add(month_now);
                                arrayListyear.add(year);
                            }

                            adaptermonth = new ArrayAdapter(History.this, android.R.layout.simple_spinner_item, arrayListdisplaymonth);
                            adaptermonth.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinnermonth.setAdapter(adaptermonth);

                            // Loop entries and the loop spinner's adapter are created only when
                            // loopcount is at least 1; otherwise spinnerloop has no adapter and
                            // reports nothing.
                            if (loopcount >= 1) {
                                JSONArray jarrayloops = json.getJSONArray("loops");
                                for (int i = 0; i < jarrayloops.length(); i++) {
                                    JSONObject jsonobj = jarrayloops.getJSONObject(i);
                                    String loopname = jsonobj.getString("loopname");
                                    // Local loopid hides the field; the filter value changes only
                                    // when a loop is selected.
                                    String loopid = jsonobj.getString("loopid");
                                    arrayListloop.add(loopname);
                                    arrayListloopid.add(loopid);
                                }
                                adapterloop = new ArrayAdapter(History.this, android.R.layout.simple_spinner_item, arrayListloop);
                                adapterloop.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinnerloop.setAdapter(adapterloop);
                            }

                            // Item entries are built under the same itemcount test that added the
                            // Item label, so sort position 4 and arrayListitemid always appear
                            // together.
                            if (itemcount >= 1) {
                                JSONArray jsonArrayItems = json.getJSONArray("items");
                                for (int i = 0; i < jsonArrayItems.length(); i++) {
                                    JSONObject jsonobj = jsonArrayItems.getJSONObject(i);
                                    String itemname = jsonobj.getString("itemname");
                                    // Local itemid hides the field, which the item branches set
                                    // from arrayListitemid on selection.
                                    String itemid = jsonobj.getString("itemid");
                                    arrayListitem.add(itemname);
                                    arrayListitemid.add(itemid);
                                }
                                adapteritem = new ArrayAdapter(History.this, android.R.layout.simple_spinner_item, arrayListitem);
                                adapteritem.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                spinneritems.setAdapter(adapteritem);
                            }
                        }else{
                            // No adapter is set on spinnersortby on this path, so no selection
                            // fires and no history page is requested.
                            recyclerView.setVisibility(View.GONE);
                            llsortby.setVisibility(View.GONE);
                            llnorecord.setVisibility(View.VISIBLE);
                            tvnorecord.setText(getString(R.string.lbl_history_records));
                        }
                    }else if (status_code.equals("403")) {
                        // A false status is dispatched on status_code: 403 opens the update
                        // dialog, 204 the session-out handling, 402 the expiry screen, and
                        // anything else shows the server's error_msg as a toast.
                        new UpdateAppDialog(History.this).DialogUpdate();
                    } else if (status_code.equals("204")) {
                        new InvalidAccessToken(History.this).ShowSessionOut();
                    } else if (status_code.equals("402")) {
                        // A 402 reply must carry both subscription_message and expiry_datetime, or
                        // it falls into the JSON catch.
                        String subscription_message = json.getString("subscription_message");
                        String expiry_datetime = json.getString("expiry_datetime");
                        // ExpiryDialog is started as an activity, with the subscription message
                        // passed as an extra.
                        Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                        intent.putExtra("classname", "");
                        intent.putExtra("subscription_message", subscription_message);
                        startActivity(intent);
                    } else {
                        // The error branch needs error_msg in the reply; without it the JSON catch
                        // shows the drop-down error toast instead.
                        String errormessage = json.getString("error_msg");
                        cf.show_toast(errormessage);
                    }
                }catch (JSONException jsonException){
                    // A missing key or malformed body ends here with the drop-down error toast.
                    // Entries appended before the failure stay in their lists.
                    cf.show_toast(getResources()
                            .getString(R.string.lbl_history_dropdownrecords));
                    jsonException.printStackTrace();
                }

            }
        }
    }

    /**
     * Requests one page of unfiltered history from offset start and appends it to mItems. A first
     * page installs a fresh adapter whose load-more listener re-runs this task; later pages notify
     * the existing adapter. The four filtered tasks below follow the same flow, each with one
     * extra filter field.
     */
    class Get_History extends AsyncTask<Void, String, String> {
        String response = "";
        /**
         * Generation captured before the request starts and compared with the field when the reply
         * arrives.
         */
        int gen;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only a first page starts a new generation; a later page keeps the current one, so it
            // is accepted while the same filter is active. For example, the first page runs with 1
            // and a load-more also gets 1. Choosing a month then makes 2, and replies carrying 1
            // are dropped.
            if (start == 0)
                generation++;
            gen = generation;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                // Posts the common fields plus the page offset and the device's default time zone
                // ID to the unfiltered history endpoint.
                HttpPost httppost = new HttpPost(AppConfig.gethistory);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // start is read here on the worker thread, at the moment the request is built.
                multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
                // Sends the zone ID string of the device's default time zone with every page
                // request.
                multipartEntity.addPart("time_zone", new StringBody(TimeZone.getDefault().getID()));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A reply from a replaced generation is dropped before anything else, including the
            // dialog dismissal, because the open dialog belongs to the newer request.
            if (gen != generation)
                return;
            cf.progressdialog.dismiss("");
            if (response.equals("error"))
            {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                // A failed later page calls setLoaded, as a successful later page does. A failed
                // first page leaves the list as it was cleared.
                if (start > 0)
                    adapter.setLoaded();
            }
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    // Both status and status_code must be present before any branch runs.
                    String status_code = json.getString("status_code");
                    if (status.equals("true")) {
                        String responseCount = json.getString("count");
                        JSONArray jarraydata = json.getJSONArray("data");
                        // A count below 1 shows the empty message only on a first page; on a later
                        // page nothing changes on screen.
                        if(Integer.parseInt(responseCount) < 1) {
                            if (start == 0) {
                                recyclerView.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                                tvnorecord.setText(getString(R.string.lbl_history_items_mostrecent));
                            }
                        } else {
                            // An empty data array is handled like a zero count, but it returns at
                            // once, before any adapter call.
                            if (jarraydata.length() < 1) {
                                if (start == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText(getString(R.string.lbl_history_items_mostrecent));
                                }
                                return;
                            }else {
                                // A non-empty page makes the list visible again in case an earlier
                                // empty reply hid it.
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                            }
                            History_Model historyModel = null;
                            // Each object becomes one History_Model appended to mItems. Every
                            // listed key must be present, or the JSON catch ends the parse and the
                            // remaining objects are skipped.
                            for (int i = 0; i < jarraydata.length(); i++) {
                                JSONObject jsonObject = jarraydata.getJSONObject(i);
                                String requestid = jsonObject.getString("requestid");
                                String itemid = jsonObject.getString("itemid");
                                String senderid = jsonObject.getString("senderid");
                                String receiverid = jsonObject.getString("receiverid");
                                String requesttype = jsonObject.getString("request_type");
                                String status1 = jsonObject.getString("status");
                                String fromduration = jsonObject.getString("from_duration");
                                String toduration = jsonObject.getString("to_duration");
                                String requestdatetime = jsonObject.getString("request_datetime");
                                String responsedatetime = jsonObject.getString("response_datetime");
                                String formattedresponsedatetime = jsonObject.getString("formatted_response_datetime");
                                String friendusername = jsonObject.getString("friend_username");
                                String frienddisplayname = jsonObject.getString("friend_displayname");
                                String itemname = jsonObject.getString("itemname");
                                String quantity = jsonObject.getString("quantity");
                                historyModel = new History_Model();
                                historyModel.set_requestid(requestid);
                                historyModel.set_itemid(itemid);
                                historyModel.set_senderid(senderid);
                                historyModel.set_receiverid(receiverid);
                                historyModel.set_request_type(requesttype);
                                historyModel.set_status(status1);
                                historyModel.set_from_duration(fromduration);
                                historyModel.set_to_duration(toduration);
                                historyModel.set_request_datetime(requestdatetime);
                                historyModel.set_response_datetime(responsedatetime);
                                historyModel.set_formatted_response_datetime(formattedresponsedatetime);
                                historyModel.set_friend_username(friendusername);
                                historyModel.set_friend_displayname(frienddisplayname);
                                historyModel.set_itemname(itemname);
                                historyModel.set_quantity(quantity);
                                mItems.add(historyModel);
                            }
                            // First page: a new adapter over mItems replaces whatever was set, and
                            // the load-more listener is attached to this instance only.
                            if (start == 0) {
                                adapter = new History_Adapter(History.this, mItems, recyclerView);
                                // The same layout manager instance is reassigned together with a
                                // new DefaultItemAnimator each time a first page arrives.
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                                // Runs when the adapter invokes its load-more listener. It adds a
                                // null row at the end and schedules the next page.
                                adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        Log.e("LoadMore", "Load More");
                                        // The null row is the placeholder. The runnable removes it
                                        // before the next request so that start counts only real
                                        // rows.
                                        mItems.add(null);
                                        adapter.notifyItemInserted(mItems.size() - 1);

                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("LoadMore", "Load More2");

                                                //Remove loading item
                                                try {
                                                    // Removes the placeholder; start then becomes the
                                                    // real row count. For example, 20 rows plus the
                                                    // placeholder make 21: removing index 20 leaves 20,
                                                    // notifyItemRemoved(20) reports that row, and the
                                                    // next request asks for offset 20. On an empty list
                                                    // remove(-1) throws, the catches log it, and no
                                                    // request is made.
                                                    mItems.remove(mItems.size() - 1);
                                                    adapter.notifyItemRemoved(mItems.size());
                                                    //Load data
                                                    start = mItems.size();
                                                    new Get_History().execute();
                                                }catch(ArrayIndexOutOfBoundsException arrayindexexception){
                                                    arrayindexexception.printStackTrace();
                                                }catch(Exception exception){
                                                    exception.printStackTrace();
                                                }
                                            }
                                        };
                                        // The page request waits 2000 ms; until then a filter
                                        // change can still cancel it through removeCallbacks.
                                        handler.postDelayed(runnable, 2000);
                                    }
                                });
                            } else {
                                // Later page: reports only the new rows. For example, 20 rows
                                // before and 20 received give size 40, so the range starts at 40 -
                                // 20 = 20 with length 20.
                                adapter.notifyItemRangeInserted(mItems.size() - jarraydata.length(), jarraydata.length());
                                adapter.setLoaded();
                            }
                        }
                    } else if (status_code.equals("403")) {
                        // Dialogs are opened only while the activity is not finishing, because the
                        // reply can arrive after the user has left.
                        if (!isFinishing()) {
                            new UpdateAppDialog(History.this).DialogUpdate();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("204")) {
                        if (!isFinishing()) {
                            new InvalidAccessToken(History.this).ShowSessionOut();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("402")) {
                        // Same expiry handling as the drop-down task: ExpiryDialog opens with the
                        // subscription message as an extra.
                        String subscription_message = json.getString("subscription_message");
                        String expiry_datetime = json.getString("expiry_datetime");
                        Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                        intent.putExtra("classname", "");
                        intent.putExtra("subscription_message", subscription_message);
                        startActivity(intent);
                    } else {
                        // Any other failure code shows the server's error_msg, which must itself
                        // be present in the reply.
                        String errormessage = json.getString("error_msg");
                        cf.show_toast(errormessage);
                    }
                } catch (JSONException jsonException) {
                    // A malformed reply shows the list error toast. Rows parsed before the failure
                    // remain in mItems.
                    cf.show_toast(getResources()
                            .getString(R.string.lbl_history_items));
                    jsonException.printStackTrace();
                }

            }
        }
    }

    /**
     * Month-filtered page request with the same paging, generation check and reply handling as
     * Get_History; month and year are added to the form.
     */
    class Get_History_By_Month extends AsyncTask<Void, String, String> {
        String response = "";
        int gen;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (start == 0)
                generation++;
            // Captured after any increment, so a first month page carries the generation it just
            // opened.
            gen = generation;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.gethistorybymonthandyear);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // month and year hold the values set when the month was chosen. They are read each
                // time a request is built, so later pages keep the same month.
                multipartEntity.addPart("month", new StringBody(String.valueOf(month)));
                multipartEntity.addPart("year", new StringBody(String.valueOf(year)));
                multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
                multipartEntity.addPart("time_zone", new StringBody(TimeZone.getDefault().getID()));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Drops a reply whose generation was replaced by a newer first page.
            if (gen != generation)
                return;
            cf.progressdialog.dismiss("");
            // Reached only by the current generation, so this dismisses the dialog of the request
            // that is actually being shown.
            if (response.equals("error"))
            {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                if (start > 0)
                    adapter.setLoaded();
            }
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");

                    if (status.equals("true")) {
                        String responseCount = json.getString("count");
                        JSONArray jarraydata = json.getJSONArray("data");
                        // A count below 1 shows the month-specific empty message on a first page
                        // only.
                        if(Integer.parseInt(responseCount) < 1)
                        {
                            if (start == 0) {
                                recyclerView.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                                tvnorecord.setText(getString(R.string.lbl_history_items_month));
                            }
                        } else {
                            // An empty month page returns before any adapter call.
                            if (jarraydata.length() < 1) {
                                if (start == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText(getString(R.string.lbl_history_items_month));
                                }
                                return;
                            }else{
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                            }
                            History_Model historyModel = null;
                            for (int i = 0; i < jarraydata.length(); i++) {
                                JSONObject jsonObject = jarraydata.getJSONObject(i);
                                String requestid = jsonObject.getString("requestid");
                                String itemid = jsonObject.getString("itemid");
                                String senderid = jsonObject.getString("senderid");
                                String receiverid = jsonObject.getString("receiverid");
                                String requesttype = jsonObject.getString("request_type");
                                String status1 = jsonObject.getString("status");
                                String fromduration = jsonObject.getString("from_duration");
                                String toduration = jsonObject.getString("to_duration");
                                String requestdatetime = jsonObject.getString("request_datetime");
                                String responsedatetime = jsonObject.getString("response_datetime");
                                String formattedresponsedatetime = jsonObject.getString("formatted_response_datetime");
                                String friendusername = jsonObject.getString("friend_username");
                                String frienddisplayname = jsonObject.getString("friend_displayname");
                                String itemname = jsonObject.getString("itemname");
                                String quantity = jsonObject.getString("quantity");
                                historyModel = new History_Model();
                                historyModel.set_requestid(requestid);
                                historyModel.set_itemid(itemid);
                                historyModel.set_senderid(senderid);
                                historyModel.set_receiverid(receiverid);
                                historyModel.set_request_type(requesttype);
                                historyModel.set_status(status1);
                                historyModel.set_from_duration(fromduration);
                                historyModel.set_to_duration(toduration);
                                historyModel.set_request_datetime(requestdatetime);
                                historyModel.set_response_datetime(responsedatetime);
                                historyModel.set_formatted_response_datetime(formattedresponsedatetime);
                                historyModel.set_friend_username(friendusername);
                                historyModel.set_friend_displayname(frienddisplayname);
                                historyModel.set_itemname(itemname);
                                historyModel.set_quantity(quantity);
                                mItems.add(historyModel);
                            }
                            // The first month page installs the adapter whose load-more listener
                            // re-runs this month task.
                            if (start == 0) {
                                adapter = new History_Adapter(History.this, mItems, recyclerView);
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                                adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        Log.e("LoadMore", "Load More");
                                        mItems.add(null);
                                        adapter.notifyItemInserted(mItems.size() - 1);

                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("LoadMore", "Load More2");

                                                //Remove loading item
                                                try {
                                                    // Same placeholder removal and offset rule as the
                                                    // unfiltered list: start ends up equal to the real
                                                    // row count.
                                                    mItems.remove(mItems.size() - 1);
                                                    adapter.notifyItemRemoved(mItems.size());
                                                    //Load data
                                                    start = mItems.size();
                                                    // A new task instance is needed for each page,
                                                    // because an AsyncTask can be executed only once.
                                                    new Get_History_By_Month().execute();
                                                }catch(ArrayIndexOutOfBoundsException arrayindexexception){
                                                    arrayindexexception.printStackTrace();
                                                }catch(Exception exception){
                                                    exception.printStackTrace();
                                                }
                                            }
                                        };
                                        handler.postDelayed(runnable, 2000);
                                    }
                                });
                            } else {
                                // Appends the later month page to the existing adapter, starting
                                // at the old row count.
                                adapter.notifyItemRangeInserted(mItems.size() - jarraydata.length(), jarraydata.length());
                                adapter.setLoaded();
                            }
                        }
                    } else if (status_code.equals("403")) {
                        // The update dialog needs a live activity, so it is skipped once the
                        // activity is finishing.
                        if (!isFinishing()) {
                            new UpdateAppDialog(History.this).DialogUpdate();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("204")) {
                        if (!isFinishing()) {
                            new InvalidAccessToken(History.this).ShowSessionOut();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("402")) {
                        String subscription_message = json.getString("subscription_message");
                        String expiry_datetime = json.getString("expiry_datetime");
                        Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                        intent.putExtra("classname", "");
                        intent.putExtra("subscription_message", subscription_message);
                        startActivity(intent);
                    } else {
                        String errormessage = json.getString("error_msg");
                        cf.show_toast(errormessage);
                    }
                } catch (JSONException jsonException) {
                    cf.show_toast(getResources()
                            .getString(R.string.lbl_history_items));
                    jsonException.printStackTrace();
                }


            }
        }
    }

    /**
     * Person-filtered page request keyed by friend_id. Paging, the generation check and reply
     * handling match the other list tasks.
     */
    class Get_History_By_Friend extends AsyncTask<Void, String, String> {
        String response = "";
        int gen;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (start == 0)
                generation++;
            gen = generation;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.gethistorybyfriend);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // friend_id is the id at the person spinner's chosen position, read when the
                // request is built.
                multipartEntity.addPart("friend_id", new StringBody(String.valueOf(friend_id)));
                multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
                multipartEntity.addPart("time_zone", new StringBody(TimeZone.getDefault().getID()));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Replies from requests started before the latest first page stop here.
            if (gen != generation)
                return;
            cf.progressdialog.dismiss("");
            if (response.equals("error"))
            {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                if (start > 0)
                    adapter.setLoaded();
            }
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");

                    if (status.equals("true")) {
                        String responseCount = json.getString("count");
                        JSONArray jarraydata = json.getJSONArray("data");
                        if(Integer.parseInt(responseCount) < 1)
                        {
                            if (start == 0) {
                                recyclerView.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                                // Person-specific empty message, shown only for a first page.
                                tvnorecord.setText(getString(R.string.lbl_history_items_person));
                            }
                        } else {
                            if (jarraydata.length() < 1) {
                                if (start == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText(getString(R.string.lbl_history_items_person));
                                }
                                return;
                            }else{
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                            }
                            History_Model historyModel = null;
                            for (int i = 0; i < jarraydata.length(); i++) {
                                JSONObject jsonObject = jarraydata.getJSONObject(i);
                                String requestid = jsonObject.getString("requestid");
                                String itemid = jsonObject.getString("itemid");
                                String senderid = jsonObject.getString("senderid");
                                String receiverid = jsonObject.getString("receiverid");
                                String requesttype = jsonObject.getString("request_type");
                                String status1 = jsonObject.getString("status");
                                String fromduration = jsonObject.getString("from_duration");
                                String toduration = jsonObject.getString("to_duration");
                                String requestdatetime = jsonObject.getString("request_datetime");
                                String responsedatetime = jsonObject.getString("response_datetime");
                                String formattedresponsedatetime = jsonObject.getString("formatted_response_datetime");
                                String friendusername = jsonObject.getString("friend_username");
                                String frienddisplayname = jsonObject.getString("friend_displayname");
                                String itemname = jsonObject.getString("itemname");
                                String quantity = jsonObject.getString("quantity");
                                historyModel = new History_Model();
                                historyModel.set_requestid(requestid);
                                historyModel.set_itemid(itemid);
                                historyModel.set_senderid(senderid);
                                historyModel.set_receiverid(receiverid);
                                historyModel.set_request_type(requesttype);
                                historyModel.set_status(status1);
                                historyModel.set_from_duration(fromduration);
                                historyModel.set_to_duration(toduration);
                                historyModel.set_request_datetime(requestdatetime);
                                historyModel.set_response_datetime(responsedatetime);
                                historyModel.set_formatted_response_datetime(formattedresponsedatetime);
                                historyModel.set_friend_username(friendusername);
                                historyModel.set_friend_displayname(frienddisplayname);
                                historyModel.set_itemname(itemname);
                                historyModel.set_quantity(quantity);
                                mItems.add(historyModel);
                            }
                            if (start == 0) {
                                // The first person page attaches a listener that runs
                                // Get_History_By_Friend for each further page.
                                adapter = new History_Adapter(History.this, mItems, recyclerView);
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                                adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        Log.e("LoadMore", "Load More");
                                        mItems.add(null);
                                        adapter.notifyItemInserted(mItems.size() - 1);

                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("LoadMore", "Load More2");

                                                //Remove loading item
                                                try {
                                                    // Takes the placeholder out; start is then set to
                                                    // the remaining row count.
                                                    mItems.remove(mItems.size() - 1);
                                                    adapter.notifyItemRemoved(mItems.size());
                                                    //Load data
                                                    start = mItems.size();
                                                    // Each further person page runs in a new task
                                                    // instance with the same friend_id.
                                                    new Get_History_By_Friend().execute();
                                                }catch(ArrayIndexOutOfBoundsException arrayindexexception){
                                                    arrayindexexception.printStackTrace();
                                                }catch(Exception exception){
                                                    exception.printStackTrace();
                                                }
                                            }
                                        };
                                        handler.postDelayed(runnable, 2000);
                                    }
                                });
                            } else {
                                // New person rows start at the size minus the page length.
                                adapter.notifyItemRangeInserted(mItems.size() - jarraydata.length(), jarraydata.length());
                                adapter.setLoaded();
                            }
                        }
                    } else if (status_code.equals("403")) {
                        if (!isFinishing()) {
                            new UpdateAppDialog(History.this).DialogUpdate();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("204")) {
                        if (!isFinishing()) {
                            new InvalidAccessToken(History.this).ShowSessionOut();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("402")) {
                        String subscription_message = json.getString("subscription_message");
                        String expiry_datetime = json.getString("expiry_datetime");
                        Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                        intent.putExtra("classname", "");
                        intent.putExtra("subscription_message", subscription_message);
                        startActivity(intent);
                    } else {
                        String errormessage = json.getString("error_msg");
                        cf.show_toast(errormessage);
                    }
                } catch (JSONException jsonException) {
                    cf.show_toast(getResources()
                            .getString(R.string.lbl_history_items));
                    jsonException.printStackTrace();
                }

            }
        }
    }

    /**
     * Loop-filtered page request keyed by loopid. It is reached only when loops exist, since both
     * callers need a populated loop spinner.
     */
    class Get_History_By_Loop extends AsyncTask<Void, String, String> {
        String response = "";
        int gen;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (start == 0)
                generation++;
            gen = generation;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.gethistorybyloop);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // loopid comes from arrayListloopid, which is filled only for a positive
                // loopcount.
                multipartEntity.addPart("loopid", new StringBody(String.valueOf(loopid)));
                multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
                multipartEntity.addPart("time_zone", new StringBody(TimeZone.getDefault().getID()));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Drops replies from superseded generations before the dialog is dismissed.
            if (gen != generation)
                return;
            cf.progressdialog.dismiss("");
            if (response.equals("error"))
            {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                if (start > 0)
                    adapter.setLoaded();
            }
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    if (status.equals("true")) {
                        String responseCount = json.getString("count");
                        JSONArray jarraydata = json.getJSONArray("data");
                        if(Integer.parseInt(responseCount) < 1)
                        {
                            if (start == 0) {
                                recyclerView.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                                // Loop-specific empty message, shown only for a first page.
                                tvnorecord.setText(getString(R.string.lbl_history_loops));
                            }
                        } else {
                            if (jarraydata.length() < 1) {
                                if (start == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText(getString(R.string.lbl_history_loops));
                                }
                                return;
                            }else{
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                            }
                            History_Model historyModel = null;
                            for (int i = 0; i < jarraydata.length(); i++) {
                                JSONObject jsonObject = jarraydata.getJSONObject(i);
                                String requestid = jsonObject.getString("requestid");
                                String itemid = jsonObject.getString("itemid");
                                String senderid = jsonObject.getString("senderid");
                                String receiverid = jsonObject.getString("receiverid");
                                String requesttype = jsonObject.getString("request_type");
                                String status1 = jsonObject.getString("status");
                                String fromduration = jsonObject.getString("from_duration");
                                String toduration = jsonObject.getString("to_duration");
                                String requestdatetime = jsonObject.getString("request_datetime");
                                String responsedatetime = jsonObject.getString("response_datetime");
                                String formattedresponsedatetime = jsonObject.getString("formatted_response_datetime");
                                String friendusername = jsonObject.getString("friend_username");
                                String frienddisplayname = jsonObject.getString("friend_displayname");
                                String itemname = jsonObject.getString("itemname");
                                String quantity = jsonObject.getString("quantity");
                                historyModel = new History_Model();
                                historyModel.set_requestid(requestid);
                                historyModel.set_itemid(itemid);
                                historyModel.set_senderid(senderid);
                                historyModel.set_receiverid(receiverid);
                                historyModel.set_request_type(requesttype);
                                historyModel.set_status(status1);
                                historyModel.set_from_duration(fromduration);
                                historyModel.set_to_duration(toduration);
                                historyModel.set_request_datetime(requestdatetime);
                                historyModel.set_response_datetime(responsedatetime);
                                historyModel.set_formatted_response_datetime(formattedresponsedatetime);
                                historyModel.set_friend_username(friendusername);
                                historyModel.set_friend_displayname(frienddisplayname);
                                historyModel.set_itemname(itemname);
                                historyModel.set_quantity(quantity);
                                mItems.add(historyModel);
                            }
                            if (start == 0) {
                                // The first loop page attaches a listener that pages through
                                // Get_History_By_Loop.
                                adapter = new History_Adapter(History.this, mItems, recyclerView);
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                                adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        Log.e("LoadMore", "Load More");
                                        mItems.add(null);
                                        adapter.notifyItemInserted(mItems.size() - 1);

                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("LoadMore", "Load More2");

                                                //Remove loading item
                                                try {
                                                    mItems.remove(mItems.size() - 1);
                                                    adapter.notifyItemRemoved(mItems.size());
                                                    //Load data
                                                    start = mItems.size();
                                                    // Each further loop page runs in a new task
                                                    // instance, using start as its offset.
                                                    new Get_History_By_Loop().execute();
                                                }catch(ArrayIndexOutOfBoundsException arrayindexexception){
                                                    arrayindexexception.printStackTrace();
                                                }catch(Exception exception){
                                                    exception.printStackTrace();
                                                }
                                            }
                                        };
                                        handler.postDelayed(runnable, 2000);
                                    }
                                });
                            } else {
                                // Reports only the rows this loop page added.
                                adapter.notifyItemRangeInserted(mItems.size() - jarraydata.length(), jarraydata.length());
                                adapter.setLoaded();
                            }
                        }
                    } else if (status_code.equals("403")) {
                        if (!isFinishing()) {
                            new UpdateAppDialog(History.this).DialogUpdate();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("204")) {
                        if (!isFinishing()) {
                            new InvalidAccessToken(History.this).ShowSessionOut();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("402")) {
                        String subscription_message = json.getString("subscription_message");
                        String expiry_datetime = json.getString("expiry_datetime");
                        Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                        intent.putExtra("classname", "");
                        intent.putExtra("subscription_message", subscription_message);
                        startActivity(intent);
                    } else {
                        String errormessage = json.getString("error_msg");
                        cf.show_toast(errormessage);
                    }
                } catch (JSONException jsonException) {
                    cf.show_toast(getResources()
                            .getString(R.string.lbl_history_items));
                    jsonException.printStackTrace();
                }

            }
        }
    }

    /**
     * Item-filtered page request keyed by itemid. It is reachable only through sort position 4 or
     * the item spinner, and both exist only when items exist.
     */
    class Get_History_By_Items extends AsyncTask<Void, String, String> {
        String response = "";
        int gen;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (start == 0)
                generation++;
            gen = generation;
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.gethistorybyitem);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // itemid is the id at the item spinner's chosen position.
                multipartEntity.addPart("itemid", new StringBody(String.valueOf(itemid)));
                multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
                multipartEntity.addPart("time_zone", new StringBody(TimeZone.getDefault().getID()));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpclient.execute(httppost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Stale-reply check against generation, as in the other list tasks.
            if (gen != generation)
                return;
            cf.progressdialog.dismiss("");
            if (response.equals("error"))
            {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                if (start > 0)
                    adapter.setLoaded();
            }
            else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    if (status.equals("true")) {
                        String responseCount = json.getString("count");
                        JSONArray jarraydata = json.getJSONArray("data");
                        if(Integer.parseInt(responseCount) < 1)
                        {
                            if (start == 0) {
                                recyclerView.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                                // Item-specific empty message, shown only for a first page.
                                tvnorecord.setText(getString(R.string.lbl_history_itemslist));
                            }
                        } else {
                            if (jarraydata.length() < 1) {
                                if (start == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText(getString(R.string.lbl_history_itemslist));
                                }
                                return;
                            }else{
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                            }
                            History_Model historyModel = null;
                            for (int i = 0; i < jarraydata.length(); i++) {
                                JSONObject jsonObject = jarraydata.getJSONObject(i);
                                String requestid = jsonObject.getString("requestid");
                                String itemid = jsonObject.getString("itemid");
                                String senderid = jsonObject.getString("senderid");
                                String receiverid = jsonObject.getString("receiverid");
                                String requesttype = jsonObject.getString("request_type");
                                String status1 = jsonObject.getString("status");
                                String fromduration = jsonObject.getString("from_duration");
                                String toduration = jsonObject.getString("to_duration");
                                String requestdatetime = jsonObject.getString("request_datetime");
                                String responsedatetime = jsonObject.getString("response_datetime");
                                String formattedresponsedatetime = jsonObject.getString("formatted_response_datetime");
                                String friendusername = jsonObject.getString("friend_username");
                                String frienddisplayname = jsonObject.getString("friend_displayname");
                                String itemname = jsonObject.getString("itemname");
                                String quantity = jsonObject.getString("quantity");
                                historyModel = new History_Model();
                                historyModel.set_requestid(requestid);
                                historyModel.set_itemid(itemid);
                                historyModel.set_senderid(senderid);
                                historyModel.set_receiverid(receiverid);
                                historyModel.set_request_type(requesttype);
                                historyModel.set_status(status1);
                                historyModel.set_from_duration(fromduration);
                                historyModel.set_to_duration(toduration);
                                historyModel.set_request_datetime(requestdatetime);
                                historyModel.set_response_datetime(responsedatetime);
                                historyModel.set_formatted_response_datetime(formattedresponsedatetime);
                                historyModel.set_friend_username(friendusername);
                                historyModel.set_friend_displayname(frienddisplayname);
                                historyModel.set_itemname(itemname);
                                historyModel.set_quantity(quantity);
                                mItems.add(historyModel);
                            }
                            if (start == 0) {
                                // The first item page installs its adapter and the load-more
                                // listener that re-runs this item task.
                                adapter = new History_Adapter(History.this, mItems, recyclerView);
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                                adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                                    @Override
                                    public void onLoadMore() {
                                        Log.e("LoadMore", "Load More");
                                        mItems.add(null);
                                        adapter.notifyItemInserted(mItems.size() - 1);

                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.e("LoadMore", "Load More2");

                                                //Remove loading item
                                                try {
                                                    mItems.remove(mItems.size() - 1);
                                                    adapter.notifyItemRemoved(mItems.size());
                                                    //Load data
                                                    start = mItems.size();
                                                    // Requests the next item page from the current row
                                                    // count.
                                                    new Get_History_By_Items().execute();
                                                }catch(ArrayIndexOutOfBoundsException arrayindexexception){
                                                    arrayindexexception.printStackTrace();
                                                }catch(Exception exception){
                                                    exception.printStackTrace();
                                                }
                                            }
                                        };
                                        handler.postDelayed(runnable, 2000);
                                    }
                                });
                            } else {
                                // Reports only the new item rows and then calls setLoaded on the
                                // adapter.
                                adapter.notifyItemRangeInserted(mItems.size() - jarraydata.length(), jarraydata.length());
                                adapter.setLoaded();
                            }
                        }
                    } else if (status_code.equals("403")) {
                        if (!isFinishing()) {
                            new UpdateAppDialog(History.this).DialogUpdate();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("204")) {
                        if (!isFinishing()) {
                            new InvalidAccessToken(History.this).ShowSessionOut();
                        } else {
                            Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running History");
                        }
                    } else if (status_code.equals("402")) {
                        String subscription_message = json.getString("subscription_message");
                        String expiry_datetime = json.getString("expiry_datetime");
                        Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                        intent.putExtra("classname", "");
                        intent.putExtra("subscription_message", subscription_message);
                        startActivity(intent);
                    } else {
                        // error_msg is shown as the server sent it.
                        String errormessage = json.getString("error_msg");
                        cf.show_toast(errormessage);
                    }
                } catch (JSONException jsonException) {
                    // A malformed item reply shows the list error toast; rows parsed before it
                    // remain in mItems.
                    cf.show_toast(getResources()
                            .getString(R.string.lbl_history_items));
                    jsonException.printStackTrace();
                }

            }
        }
    }


}
