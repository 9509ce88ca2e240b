/*
 * An Android screen that lists items from a remote service in two tabs, the friends' items and the
 * user's own items, plus a separate search-results pager that takes their place while a search is
 * open. onCreate picks a first request from the "classname" extra; GetItemsUserItemsCount fetches
 * both lists in one call and hands the JSON to Show_Items, which fills tab 0 and then calls
 * Show_UserItems for tab 1, the badge counts and the welcome dialog. Later fetches reuse the
 * static lists and the start, end, sortby and query fields: GetItems pages tab 0, GetUserItems
 * reloads tab 1, Search_Query feeds suggestions and GetItemsWithQuery pages search results. Each
 * request is an AsyncTask that posts a multipart form, keeps the body or the sentinel "error" in
 * its own response field and parses it in onPostExecute, where status_code 403, 204 and 402 open
 * the update, session-out and expiry screens.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.materialsearch.library.MaterialSearchView;
import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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
 * The activity keeps most of its state in fields that the nested AsyncTasks read and write
 * directly, so a task started now uses whatever start, sortby or query values the fields hold when
 * its doInBackground runs, not when it was created.
 */
public class Items2 extends AppCompatActivity {

    /**
     * Source of the access token, user id, badge counts and the welcome-dialog flag sent with or
     * applied after every request; it is created in onCreate before initToolbar or any task can
     * read it.
     */
    Shared_Preference shardPreference = null;
    /**
     * Set by the first back press in main mode and cleared by a runnable posted 5000 ms later; a
     * second press while it is still true lets the activity close.
     */
    private boolean backPressedToExitOnce = false;
    Toolbar toolbar;
    FloatingActionButton fab;
    ViewPagerAdapter viewPagerAdapter;
    ViewPager viewPager;
    TabLayout tabLayout;
    /**
     * Assigned in onCreate to the instance that ran it most recently; getInstace returns it cast
     * to Items2 and it stays null until the first onCreate.
     */
    static Activity act;
    CommonFunction cf;
    String classname = "";
    /**
     * Backing list of the tab-0 adapter; static, so it outlives any one activity, which is why
     * onCreate clears it. Besides item rows it may hold one null entry while a load-more page is
     * pending.
     */
    static List<Items_Model> mItems = new ArrayList<Items_Model>();
    /**
     * Last user-items array received, set by GetItemsUserItemsCount and GetUserItems; the sort bar
     * on tab 1 only opens the sort dialog when this is non-null and intuseritemcount is at least
     * 1.
     */
    JSONArray jarr;
    /**
     * Backing list of the tab-1 adapter; static like mItems and cleared in onCreate and before
     * each reload of the user's items.
     */
    static List<Items_Model> My_Items = new ArrayList<Items_Model>();
    MyItems_Adapter_Grid_UsingModel myItems_adapter;
    /**
     * Static flag read by onActivityResult for request codes 200 and 201 in place of the
     * resultCode argument; every launcher here sets it to RESULT_CANCELED before starting the
     * child screen.
     */
    static int resultcode = 0;
    Items_Adapter_Grid adapter;
    DrawerLayout drawer;
    Fragment_Items frag;
    Fragment_MyItems frag1;
    LinearLayout llsort;
    TextView tvsort;
    String query = "";
    String sortby = "";
    /**
     * sortcheck is raised when a sort starts a tab-0 reload and lowered when that reload finishes;
     * notificationcountcheck picks the count-returning URL in GetItemsUserItemsCount and tells
     * Show_UserItems to read the unread counts from the response.
     */
    boolean sortcheck = false, notificationcountcheck = false;
    TextView tvnotificationcount, tvfriendrequest;
    MaterialSearchView searchView;
    ArrayList<String> listname = new ArrayList<>();
    /**
     * Paging window for tab 0 sent as "start" and "end"; start becomes the number of loaded rows
     * on each load-more, while end is only ever set to 20.
     */
    int start = 0, end = 20;
    /**
     * Number of the user's own items as reported by the server, parsed from "useritemcount" or
     * "count"; it decides whether the sort bar shows on tab 1.
     */
    int intuseritemcount = 0;
    /**
     * Raised only for the splashscreen and login entry routes; Show_UserItems lowers it the first
     * time it runs so the welcome dialog is considered once per activity.
     */
    boolean thanksdialogcheck = false;
    /**
     * Handler and pending load-more runnable for tab 0; the runnable is kept so sorting and
     * refreshItems can cancel a page request that has not started yet.
     */
    Handler handler = new Handler();
    Runnable runnable;

    /**
     * Paging window for search results, managed the same way as start and end but reset only when
     * a new query is submitted.
     */
    int search_start=0,search_end=20;

    /**
     * Returns the instance stored in act by onCreate, cast to Items2; it gives null before any
     * onCreate has run.
     */
    public static Items2 getInstace() {
        return (Items2) act;
    }

    /**
     * Builds two toolbars: the main one with the drawer toggle and navigation menu, and toolbar1
     * for search-results mode with a back icon and its own search action. Listeners here read
     * searchView, tabLayout, rlitems and viewPager1, which onCreate assigns only after this
     * method, so they must not run before onCreate returns.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Items");
        setSupportActionBar(toolbar);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle draws the drawer icon on the main toolbar; syncState sets that icon to match
        // whether the drawer is open right now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Menu taps in the navigation drawer are handled by CustomNavigationListener, which
        // receives this activity, the view, the drawer and R.id.nav_items.
        navigationView.setNavigationItemSelectedListener(new CustomNavigationListener(this, navigationView, drawer, R.id.nav_items));

        // toolbar1 belongs to search-results mode; it stays hidden until a query is submitted or a
        // suggestion is picked, when it replaces the main toolbar and tabs.
        toolbar1=(Toolbar)findViewById(R.id.toolbar1);
        toolbar1.setTitle("Search Results");
        toolbar1.setNavigationIcon(R.drawable.back);
        toolbar1.inflateMenu(R.menu.menu_search);

        toolbar1.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Lets the user start another search while already viewing results; returning
                // false reports the click as not consumed.
                if (item.getItemId() == R.id.menu_search) {
                    searchView.showSearch();
                }

                return false;
            }
        });

        toolbar1.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves search-results mode by undoing exactly what the submit path did: shows
                // the main toolbar, tabs and item area, unlocks the drawer, and hides toolbar1 and
                // the results pager.
                if(toolbar1.getVisibility()==View.VISIBLE){
                    toolbar.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    rlitems.setVisibility(View.VISIBLE);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    toolbar1.setVisibility(View.GONE);
                    viewPager1.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Adapter for the search-results list, created by GetItemsWithQuery only when the first page
     * of a query (search_start 0) has rows; it stays null until then.
     */
    Items_Adapter_Grid searchresults_adapter;
    /**
     * Static list of search rows; like mItems it may hold a null placeholder while a further page
     * is pending, and it is cleared whenever a new query starts.
     */
    static List<Items_Model> search_mItems = new ArrayList<Items_Model>();
    Fragment_SearchResults frag_searchresults;
    /**
     * Handler and pending runnable for search load-more, kept apart from the tab-0 pair so a new
     * query can cancel only the search page request.
     */
    Handler searchresults_handler=new Handler();
    Runnable searchresults_runnable;
    Toolbar toolbar1;
    ViewPager viewPager1;
    ViewPagerAdapter1 viewPagerAdapter1;

    RelativeLayout rlitems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.items2);
        // Passing 0 sets no window animation style for this activity's window.
        getWindow().setWindowAnimations(0);

        // CommonFunction supplies the fonts, the progress dialog, toasts and the version string
        // used by every request, so it must exist before initToolbar and any task.
        cf = new CommonFunction(Items2.this);
        shardPreference = new Shared_Preference(Items2.this);

        initToolbar();

        // Stored before any request starts so getInstace can already return this instance.
        act = Items2.this;
        resultcode = RESULT_CANCELED;

        fab = (FloatingActionButton) findViewById(R.id.fab);
        llsort = (LinearLayout) findViewById(R.id.llsort);
        tvsort = (TextView) findViewById(R.id.tvsort);

        tvsort.setTypeface(cf.tfmedium);

        // The static lists may still hold rows from an earlier instance; clearing them here keeps
        // the new adapters from showing stale rows. search_mItems is left as is and is cleared
        // when a query is submitted.
        mItems.clear();
        My_Items.clear();

        // The caller's "classname" extra picks the first request further down; without it
        // classname stays empty, which takes the plain GetItemsUserItemsCount branch.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("classname")) {
                classname = extras.getString("classname");
                System.out.println("The classname is " + classname);
            }
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset before launching so onActivityResult for request 200 reloads the user's
                // items only if something sets the static field to RESULT_OK while AddItems is
                // open.
                resultcode = RESULT_CANCELED;
                Intent ii = new Intent(Items2.this, AddItems.class);
                ii.putExtra("classname", "Items2");
                startActivityForResult(ii, 200);
            }
        });

        searchView = (MaterialSearchView) findViewById(R.id.search_view);
        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.custom_cursor);
        searchView.setEllipsize(true);

        // Starts the suggestion list with a one-element placeholder array; Search_Query replaces
        // it with server names as the user types.
        String[] arrsug = {""};
        searchView.setSuggestions(arrsug);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query_str) {
                // Submitting a query restarts search paging: the new query goes into query,
                // search_start returns to 0 and any pending page request for the previous query is
                // dropped.
                System.out.println("The query is " + query_str);
                query=query_str;
                search_start=0;

                // Without this removal a delayed runnable from the old query could fire after the
                // clear below and request page search_mItems.size() with the new query text.
                if(searchresults_runnable!=null){
                    searchresults_handler.removeCallbacks(searchresults_runnable);
                }
                // Clearing and notifying empties the visible results at once, so the old query's
                // rows do not stay on screen while the new request runs.
                search_mItems.clear();
                if(searchresults_adapter!=null){
                    searchresults_adapter.notifyDataSetChanged();
                    searchresults_adapter.setLoading();
                }

                // Switches into search-results mode only from the main mode; if the main toolbar
                // is already hidden, a repeated search just reloads the results in place.
                if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                    rlitems.setVisibility(View.GONE);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    toolbar1.setVisibility(View.VISIBLE);
                    viewPager1.setVisibility(View.VISIBLE);
                }

                // The progress dialog shown here is dismissed at the start of
                // GetItemsWithQuery.onPostExecute, whichever branch it takes.
                cf.progressdialog.show("");
                new GetItemsWithQuery().execute();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("The new text is " + newText);
                // queryitem follows the typed text for suggestions, while query holds only
                // submitted text for GetItemsWithQuery, so typing does not change the results
                // being paged.
                queryitem = newText;
                // Empty text starts no request and leaves the previous suggestions in place. Each
                // non-empty change starts its own task; under the default serial AsyncTask
                // executor on API 11 and later they run one after another, so the last typed text
                // sets the final suggestions.
                if (!queryitem.equals("")) {
                    new Search_Query().execute();
                }
                return false;
            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a suggestion follows the same path as a submit, except that the
                // suggestion text is written into the search box and the search view is closed
                // first.
                String query_str = adapterView.getItemAtPosition(i).toString();
                System.out.println("The item is " + query_str);
                searchView.setQueryQuietly(query_str);
                searchView.closeSearch();
                query=query_str;
                search_start=0;

                if(searchresults_runnable!=null){
                    searchresults_handler.removeCallbacks(searchresults_runnable);
                }
                search_mItems.clear();
                if(searchresults_adapter!=null){
                    searchresults_adapter.notifyDataSetChanged();
                    searchresults_adapter.setLoading();
                }

                if (toolbar.getVisibility() == View.VISIBLE) {
                    toolbar.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                    rlitems.setVisibility(View.GONE);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    toolbar1.setVisibility(View.VISIBLE);
                    viewPager1.setVisibility(View.VISIBLE);
                }

                cf.progressdialog.show("");
                new GetItemsWithQuery().execute();
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {

            }

            @Override
            public void onSearchViewClosed() {

            }
        });

        // Both pagers are built before the tabs are attached, because setupWithViewPager reads the
        // tab titles from the adapter.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        viewPager1=(ViewPager)findViewById(R.id.viewpager1);
        setupViewPager1(viewPager1);

        rlitems=(RelativeLayout)findViewById(R.id.rlitems);

        // Tabs follow the main pager only; the results pager has no tab strip. The FAB starts
        // hidden because tab 0, the friends' items, is shown first.
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        fab.setVisibility(View.GONE);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tab change clears sortby, so a sort picked on one tab is never sent for
                // the other and the sort dialog opens with neither option checked.
                viewPager.setCurrentItem(tab.getPosition());
                sortby = "";
                // The FAB, which adds an item, only shows on tab 1. The sort bar shows on a tab
                // only if its adapter exists and it has data: for example with mItems holding 5
                // rows, tab 0 shows it; with intuseritemcount 0, tab 1 hides it.
                if (tab.getPosition() == 0) {
                    fab.setVisibility(View.GONE);
                    if (adapter != null) {
                        if (mItems != null && mItems.size() >= 1) {
                            llsort.setVisibility(View.VISIBLE);
                        } else {
                            llsort.setVisibility(View.GONE);
                        }
                    } else {
                        llsort.setVisibility(View.GONE);
                    }
                } else {
                    fab.setVisibility(View.VISIBLE);
                    if (myItems_adapter != null) {
                        if (intuseritemcount >= 1) {
                            llsort.setVisibility(View.VISIBLE);
                        } else {
                            llsort.setVisibility(View.GONE);
                        }
                    } else {
                        llsort.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Picks the first load from the launch route. Empty classname loads without the unread
        // counts; splashscreen and login also arm the welcome dialog; the three notification and
        // search routes ask for counts. Any other value starts no request, leaving both tabs empty
        // until a refresh.
        if (classname.equals("")) {
            notificationcountcheck = false;
            new GetItemsUserItemsCount().execute();
        } else if (classname.equals("splashscreen")) {
            thanksdialogcheck = true;
            notificationcountcheck = true;
            new GetItemsUserItemsCount().execute();
        } else if (classname.equals("login")) {
            thanksdialogcheck = true;
            notificationcountcheck = true;
            new GetItemsUserItemsCount().execute();
        } else if (classname.equals("ItemsNotification")) {
            notificationcountcheck = true;
            new GetItemsUserItemsCount().execute();
        } else if (classname.equals("FriendsNotification")) {
            notificationcountcheck = true;
            new GetItemsUserItemsCount().execute();
        } else if (classname.equals("SearchResults")) {
            notificationcountcheck = true;
            new GetItemsUserItemsCount().execute();
        }

        llsort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorting needs something to sort: tab 0 checks the loaded rows, tab 1 the last
                // user-items array and count; otherwise only a toast appears.
                if (viewPager.getCurrentItem() == 0) {
                    if (mItems != null && mItems.size() >= 1) {
                        Dialog_Sort();
                    } else {
                        cf.show_toast("No data to sort");
                    }

                } else if (viewPager.getCurrentItem() == 1) {
                    if (jarr != null && intuseritemcount >= 1) {
                        Dialog_Sort();
                    } else {
                        cf.show_toast("No data to sort");
                    }
                }
            }
        });
    }

    /**
     * Reads the whole stream line by line and joins the lines with no separator, so a body "a\nb"
     * becomes "ab"; the stream is closed in finally even if a read fails. InputStreamReader
     * without a charset uses the platform default.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;
    }

    /**
     * First load for both tabs: one request returns the friends' items page, the user's items and,
     * on one URL, the unread counts, and the results go to Show_Items.
     */
    class GetItemsUserItemsCount extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This dialog stays up through Show_Items and is dismissed in Show_UserItems or on an
            // error path below.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                // SDK_INT > 9 means API level 10 or later; the policy built here permits every
                // operation on the calling worker thread.
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                String url = "";
                // The two URLs differ in whether the response also carries item_unread_count and
                // friends_added_unread_count, which Show_UserItems reads only when this flag is
                // set.
                if (notificationcountcheck) {
                    url = AppConfig.get_items_useritems_notificationcount;
                } else {
                    url = AppConfig.get_items_useritems;
                }

                // Resets the tab-0 window and sort before the body is built, so this request
                // always asks for the first page unsorted; Show_Items relies on start being 0 to
                // clear mItems.
                start = 0;
                end = 20;
                sortby = "";

                HttpPost httpPost = new HttpPost(url);
                MultipartEntity multipartEntity = new MultipartEntity();
                // Every request in this class sends the stored access token and user id, plus
                // versioncode and osname; here start, end and sortby add the paging window and
                // order.
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
                multipartEntity.addPart("end", new StringBody(String.valueOf(end)));
                multipartEntity.addPart("sortby", new StringBody(sortby));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));

                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                // A null content stream and any exception both end in the string "error"; a server
                // body that is exactly "error" is handled the same way.
                if (is != null) {
                    response = Items2.convertInputStreamToString(is);
                    System.out.println("the result is " + response);
                    Log.i("Response", response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                    Log.i("Response", response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                // Shutting the connection manager in finally releases the connection on success
                // and failure alike, since each task builds its own client.
                httpClient.getConnectionManager().shutdown();
            }
            // The result travels through the response field, so the String passed to onPostExecute
            // is always null here.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // On a transport failure the dialog from onPreExecute is dismissed here because
            // Show_Items, which would dismiss it later, never runs.
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                cf.progressdialog.dismiss("");
            } else {
                try {
                    final JSONObject jobj = new JSONObject(response);
                    String statusString = jobj.getString("status");
                    String statuscode = jobj.getString("status_code");

                    System.out.println("The started time is " + System.currentTimeMillis());

                    // status is compared as the string "true"; anything else goes to the
                    // status_code branch below. getString throws JSONException for a missing key,
                    // which lands in the catch with a toast.
                    if (statusString.equals("true")) {
                        final String itemcount = jobj.getString("itemcount");
                        final JSONArray itemjarr = jobj.getJSONArray("itemdata");
                        final String useritemcount = jobj.getString("useritemcount");
                        // The user-item count and array are kept in fields because the sort bar
                        // and tab listeners check them after this call has returned.
                        intuseritemcount = Integer.parseInt(useritemcount);
                        jarr = jobj.getJSONArray("useritemdata");

                        // jobj is passed whole so Show_UserItems can read the unread counts from
                        // the same response.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Show_Items(itemcount, itemjarr, useritemcount, jarr, jobj);
                            }
                        });
                    } else {
                        // A failed status ends the load here: 403 opens the update dialog, 204 the
                        // session-out dialog, 402 starts ExpiryDialog with the subscription
                        // message, and any other code shows error_msg as a toast.
                        cf.progressdialog.dismiss("");
                        if (statuscode.equals("403")) {
                            UpdateAppDialog alert = new UpdateAppDialog(Items2.this);
                            alert.DialogUpdate();
                        } else if (statuscode.equals("204")) {
                            InvalidAccessToken alert = new InvalidAccessToken(Items2.this);
                            alert.ShowSessionOut();
                        } else if (statuscode.equals("402")) {
                            String subscription_message = jobj.getString("subscription_message");
                            String expiry_datetime = jobj.getString("expiry_datetime");

                            Intent ii = new Intent(getBaseContext(), ExpiryDialog.class);
                            ii.putExtra("classname", "");
                            ii.putExtra("subscription_message", subscription_message);
                            startActivity(ii);
                        } else {
                            String error_msg = jobj.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing key shows the items-list error string and closes
                    // the dialog, leaving both tabs as they were.
                    cf.show_toast(getResources().getString(R.string.lbl_items2_itemslist));
                    e.printStackTrace();
                    cf.progressdialog.dismiss("");
                }
            }
        }
    }

    /**
     * The jarr parameter hides the field of the same name: here it is the friends' items page,
     * while the field arrives as userItems. All of tab 0's work happens before Show_UserItems is
     * called at the end.
     */
    private void Show_Items(String itemcount, JSONArray jarr, String useritemcount, JSONArray userItems, JSONObject jobj) {
        try {
            // instantiateItem returns the fragment the pager already created for position 0, taken
            // from the FragmentManager if it exists, so its recyclerView and llnorecord are the
            // views on screen.
            frag = (Fragment_Items) viewPagerAdapter.instantiateItem(viewPager, 0);

            // This path always runs with start 0 because GetItemsUserItemsCount reset it, so the
            // list is always rebuilt from scratch here.
            if (start == 0) {
                mItems.clear();
            }

            // A new adapter is made on every call and bound to the fragment's RecyclerView,
            // replacing any earlier one along with its load-more listener.
            adapter = new Items_Adapter_Grid(Items2.this, mItems, frag.recyclerView);
            frag.recyclerView.setAdapter(adapter);

            // Both the reported count and the array length must be at least 1; a count of 3 with
            // an empty array still shows the no-record view.
            if (Integer.parseInt(itemcount) >= 1) {
                if (jarr.length() >= 1) {
                    frag.recyclerView.setVisibility(View.VISIBLE);
                    frag.llnorecord.setVisibility(View.GONE);
                    llsort.setVisibility(View.VISIBLE);

                    // A missing key in any row throws JSONException, which skips the rest of the
                    // rows and Show_UserItems and falls to the outer catch that only dismisses the
                    // dialog.
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject jsonObject = jarr.getJSONObject(i);

                        String itemid = jsonObject.getString("itemid");
                        String userid = jsonObject.getString("userid");
                        String name = jsonObject.getString("name");
                        String quantity = jsonObject.getString("quantity");
                        String brand = jsonObject.getString("brand");
                        String description = jsonObject.getString("description");
                        String borrow = jsonObject.getString("borrow");
                        String buy = jsonObject.getString("buy");
                        String rent = jsonObject.getString("rent");
                        String sell = jsonObject.getString("sell");
                        String lend = jsonObject.getString("lend");
                        String rentout = jsonObject.getString("rentout");
                        String giveaway = jsonObject.getString("giveaway");
                        String notavailable = jsonObject.getString("notavailable");
                        String sale_price = jsonObject.getString("sale_price");
                        String rental_price = jsonObject.getString("rental_price");
                        String from_duration = jsonObject.getString("from_duration");
                        String to_duration = jsonObject.getString("to_duration");
                        String max_time = jsonObject.getString("max_time");
                        String image_url = jsonObject.getString("image_url");
                        String created_datetime = jsonObject.getString("created_datetime");
                        String friend_username = jsonObject.getString("friend_username");
                        String friend_displayname = jsonObject.getString("friend_displayname");
                        String friend_profile_image = jsonObject.getString("friend_profile_image");
                        String friend_phone = jsonObject.getString("friend_phone");
                        String share_item_with = jsonObject.getString("share_item_with");
                        String loops = jsonObject.getString("loops");
                        String sold = jsonObject.getString("sold");
                        String gave = jsonObject.getString("gave");
                        // loopname and images are kept as JSON text on the model; images is also
                        // parsed into Images_Model objects below.
                        String loopname = jsonObject.getJSONArray("loopname").toString();
                        String pending_request = jsonObject.getString("pending_request");
                        String images = jsonObject.getJSONArray("images").toString();

                        // Each server image becomes an Images_Model of type "server" with its id
                        // and URL and no local file or bitmap. A missing key ends this inner loop
                        // early, keeping the images parsed so far, and the row is still added.
                        List<Images_Model> arraylistimages=new ArrayList<Images_Model>();
                        try {
                            JSONArray jarr2=new JSONArray(images);
                            for(int j=0;j<jarr2.length();j++){
                                JSONObject jsonObject1=jarr2.getJSONObject(j);

                                String imageid=jsonObject1.getString("id");
                                String user_id=jsonObject1.getString("userid");
                                String item_id=jsonObject1.getString("itemid");
                                String image_url1=jsonObject1.getString("image_url");

                                Images_Model model=new Images_Model();
                                model.set_filepath("");
                                model.set_bitmap(null);
                                model.set_type("server");
                                model.set_imageurl(image_url1);
                                model.set_imageid(imageid);
                                arraylistimages.add(model);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        Items_Model model = new Items_Model();
                        model.set_itemid(itemid);
                        model.set_userid(userid);
                        model.set_name(name);
                        model.set_quantity(quantity);
                        model.set_brand(brand);
                        model.set_description(description);
                        model.set_borrow(borrow);
                        model.set_buy(buy);
                        model.set_rent(rent);
                        model.set_sell(sell);
                        model.set_lend(lend);
                        model.set_rentout(rentout);
                        model.set_giveaway(giveaway);
                        model.set_notavailable(notavailable);
                        model.set_sale_price(sale_price);
                        model.set_rental_price(rental_price);
                        model.set_from_duration(from_duration);
                        model.set_to_duration(to_duration);
                        model.set_max_time(max_time);
                        model.set_image_url(image_url);
                        model.set_created_datetime(created_datetime);
                        model.set_friend_username(friend_username);
                        model.set_friend_displayname(friend_displayname);
                        model.set_friend_profile_image(friend_profile_image);
                        model.set_friend_phone(friend_phone);
                        model.set_share_item_with(share_item_with);
                        model.set_loops(loops);
                        model.set_sold(sold);
                        model.set_gave(gave);
                        model.set_loopname(loopname);
                        model.set_pending_request(pending_request);
                        model.set_images(images);
                        model.set_arraylistimages(arraylistimages);
                        // "DATA" marks a real row; the null entry added for load-more is the only
                        // other kind of element in mItems.
                        model.set_type("DATA");
                        mItems.add(model);
                        System.out.println("The mItems size is " +  mItems.size());

                        // Notifying per inserted row keeps each adapter position in step with
                        // mItems as the list grows.
                        adapter.notifyItemInserted(mItems.size() - 1);
                    }
                    // Installed only when the first page had rows, so an empty first load leaves
                    // the new adapter with no load-more handling.
                    adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            Log.e("LoadMore","Load More");
                            // A null element is appended and announced at once as a placeholder
                            // row while the next page is awaited.
                            mItems.add(null);
                            adapter.notifyItemInserted(mItems.size()-1);
                            // Kept in the field so Dialog_Sort and refreshItems can cancel it
                            // during its 2000 ms wait.
                            runnable=new Runnable() {
                                @Override
                                public void run() {
                                    Log.e("LoadMore","Load More2");
                                    try {
                                        // The placeholder is removed before the request and start
                                        // becomes the row count: with 20 rows loaded the null sits
                                        // at index 20, is removed, and the next request asks for
                                        // start 20.
                                        mItems.remove(mItems.size()-1);
                                        adapter.notifyItemRemoved(mItems.size());
                                        start=mItems.size();
                                        new GetItems().execute();
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            handler.postDelayed(runnable, 2000);
                        }
                    });
                } else {
                    frag.recyclerView.setVisibility(View.GONE);
                    frag.llnorecord.setVisibility(View.VISIBLE);
                }
            } else {
                frag.recyclerView.setVisibility(View.GONE);
                frag.llnorecord.setVisibility(View.VISIBLE);
            }

            // Runs even when tab 0 had no rows, so the user's items, badges and welcome dialog are
            // still handled.
            Show_UserItems(useritemcount, userItems, jobj);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in either method lands here, so the dialog from onPreExecute is still
            // closed.
            cf.progressdialog.dismiss("");
        }

        System.out.println("The get items completed time is " + System.currentTimeMillis());
    }

    /**
     * Fills tab 1 from the first-load response, then finishes that load: it dismisses the progress
     * dialog, may show the welcome dialog and updates the badge counts.
     */
    private void Show_UserItems(String useritemcount, JSONArray userItems, JSONObject jobj) {
        try {
            frag1 = (Fragment_MyItems) viewPagerAdapter.instantiateItem(viewPager, 1);

            // The user's list is rebuilt fully each time, never paged, so it is cleared and gets a
            // new adapter.
            My_Items.clear();
            myItems_adapter = new MyItems_Adapter_Grid_UsingModel(Items2.this, My_Items);
            frag1.recyclerView.setAdapter(myItems_adapter);

            // Same double check as tab 0: a reported count of at least 1 and a non-empty array, or
            // the no-record view.
            if (Integer.parseInt(useritemcount) >= 1) {
                if (userItems.length() >= 1) {
                    frag1.recyclerView.setVisibility(View.VISIBLE);
                    frag1.llnorecord.setVisibility(View.GONE);

                    for (int i = 0; i < userItems.length(); i++) {
                        JSONObject jsonObject = userItems.getJSONObject(i);

                        // User items carry fewer fields than friends' items: no friend details,
                        // loopname or pending_request, and no "DATA" type is set.
                        String itemid = jsonObject.getString("itemid");
                        String userid = jsonObject.getString("userid");
                        String name = jsonObject.getString("name");
                        String quantity = jsonObject.getString("quantity");
                        String brand = jsonObject.getString("brand");
                        String description = jsonObject.getString("description");
                        String borrow = jsonObject.getString("borrow");
                        String buy = jsonObject.getString("buy");
                        String rent = jsonObject.getString("rent");
                        String sell = jsonObject.getString("sell");
                        String lend = jsonObject.getString("lend");
                        String rentout = jsonObject.getString("rentout");
                        String giveaway = jsonObject.getString("giveaway");
                        String notavailable = jsonObject.getString("notavailable");
                        String sale_price = jsonObject.getString("sale_price");
                        String rental_price = jsonObject.getString("rental_price");
                        String from_duration = jsonObject.getString("from_duration");
                        String to_duration = jsonObject.getString("to_duration");
                        String max_time = jsonObject.getString("max_time");
                        String image_url = jsonObject.getString("image_url");
                        String created_datetime = jsonObject.getString("created_datetime");
                        String share_item_with = jsonObject.getString("share_item_with");
                        String loops = jsonObject.getString("loops");
                        String sold = jsonObject.getString("sold");
                        String gave = jsonObject.getString("gave");
                        String images=jsonObject.getJSONArray("images").toString();

                        List<Images_Model> arraylistimages=new ArrayList<Images_Model>();
                        try {
                            JSONArray jarr2=new JSONArray(images);
                            for(int j=0;j<jarr2.length();j++){
                                JSONObject jsonObject1=jarr2.getJSONObject(j);

                                String imageid=jsonObject1.getString("id");
                                String user_id=jsonObject1.getString("userid");
                                String item_id=jsonObject1.getString("itemid");
                                String image_url1=jsonObject1.getString("image_url");

                                Images_Model model=new Images_Model();
                                model.set_filepath("");
                                model.set_bitmap(null);
                                model.set_type("server");
                                model.set_imageurl(image_url1);
                                model.set_imageid(imageid);
                                arraylistimages.add(model);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                        Items_Model model = new Items_Model();
                        model.set_itemid(itemid);
                        model.set_userid(userid);
                        model.set_name(name);
                        model.set_quantity(quantity);
                        model.set_brand(brand);
                        model.set_description(description);
                        model.set_borrow(borrow);
                        model.set_buy(buy);
                        model.set_rent(rent);
                        model.set_sell(sell);
                        model.set_lend(lend);
                        model.set_rentout(rentout);
                        model.set_giveaway(giveaway);
                        model.set_notavailable(notavailable);
                        model.set_sale_price(sale_price);
                        model.set_rental_price(rental_price);
                        model.set_from_duration(from_duration);
                        model.set_to_duration(to_duration);
                        model.set_max_time(max_time);
                        model.set_image_url(image_url);
                        model.set_created_datetime(created_datetime);
                        model.set_share_item_with(share_item_with);
                        model.set_loops(loops);
                        model.set_sold(sold);
                        model.set_gave(gave);
                        model.set_images(images);
                        model.set_arraylistimages(arraylistimages);
                        My_Items.add(model);

                        myItems_adapter.notifyItemInserted(My_Items.size() - 1);
                    }
                } else {
                    frag1.recyclerView.setVisibility(View.GONE);
                    frag1.llnorecord.setVisibility(View.VISIBLE);
                }
            } else {
                frag1.recyclerView.setVisibility(View.GONE);
                frag1.llnorecord.setVisibility(View.VISIBLE);
            }

            // Closes the dialog opened in GetItemsUserItemsCount.onPreExecute, which stays up
            // across both tabs' parsing.
            cf.progressdialog.dismiss("");

            // The flag is lowered before the stored preference is checked, so the dialog is
            // considered only once per activity even if this method runs again.
            if (thanksdialogcheck) {
                thanksdialogcheck = false;
                if (shardPreference.getShowDialog()) {
                    Thanks_Dialog();
                }
            }

            try {
                // With counts in the response they are stored and both badges redrawn; otherwise
                // each badge is redrawn from its stored value only when that value is at least 1.
                if (notificationcountcheck) {
                    String item_unread_count = jobj.getString("item_unread_count");
                    String friends_added_unread_count = jobj.getString("friends_added_unread_count");

                    System.out.println("The item_unread_count is " + item_unread_count);
                    System.out.println("The friends_added_unread_count is " + friends_added_unread_count);

                    // parseInt throws NumberFormatException for a non-numeric count, which the
                    // JSONException catch here does not take; the outer catch for Exception does.
                    shardPreference.setitemcount(Integer.parseInt(item_unread_count));
                    shardPreference.setfriendcount(Integer.parseInt(friends_added_unread_count));

                    updateFriendRequestCount();
                    updateNotificationCount();
                } else {
                    if (shardPreference.getfriendcount() >= 1) {
                        updateFriendRequestCount();
                    }

                    if (shardPreference.getitemcount() >= 1) {
                        updateNotificationCount();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            System.out.println("The user items completed time is " + System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
            cf.progressdialog.dismiss("");
        }
    }

    /**
     * Reloads the user's whole item list with the current sortby; it sends no paging window and
     * reuses the tab-1 adapter made in Show_UserItems.
     */
    class GetUserItems extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                // This URL receives no start or end, so the server decides how many of the user's
                // items to return.
                HttpPost httpPost = new HttpPost(AppConfig.getuseritems);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                multipartEntity.addPart("sortby", new StringBody(sortby));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));

                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                if (is != null) {
                    response = Items2.convertInputStreamToString(is);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the dialog shown by the caller first, so every outcome below leaves the
            // screen usable.
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject jobj = new JSONObject(response);
                    String statusString = jobj.getString("status");
                    String statuscode = jobj.getString("status_code");

                    if (statusString.equals("true")) {
                        String count = jobj.getString("count");
                        // Updates the count and array fields that decide whether the sort bar and
                        // sort dialog work on tab 1.
                        intuseritemcount = Integer.parseInt(count);
                        jarr = jobj.getJSONArray("data");

                        // Fetches the live tab-1 fragment again rather than trusting frag1, which
                        // is only set after Show_UserItems has run.
                        frag1 = (Fragment_MyItems) viewPagerAdapter.instantiateItem(viewPager, 1);

                        // Rows are cleared before parsing, so a failure partway leaves only the
                        // rows parsed so far.
                        My_Items.clear();

                        if (Integer.parseInt(count) >= 1) {
                            if (jarr.length() >= 1) {
                                frag1.recyclerView.setVisibility(View.VISIBLE);
                                frag1.llnorecord.setVisibility(View.GONE);
                                System.out.println("Inside If");

                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject jsonObject = jarr.getJSONObject(i);

                                    String itemid = jsonObject.getString("itemid");
                                    String userid = jsonObject.getString("userid");
                                    String name = jsonObject.getString("name");
                                    String quantity = jsonObject.getString("quantity");
                                    String brand = jsonObject.getString("brand");
                                    String description = jsonObject.getString("description");
                                    String borrow = jsonObject.getString("borrow");
                                    String buy = jsonObject.getString("buy");
                                    String rent = jsonObject.getString("rent");
                                    String sell = jsonObject.getString("sell");
                                    String lend = jsonObject.getString("lend");
                                    String rentout = jsonObject.getString("rentout");
                                    String giveaway = jsonObject.getString("giveaway");
                                    String notavailable = jsonObject.getString("notavailable");
                                    String sale_price = jsonObject.getString("sale_price");
                                    String rental_price = jsonObject.getString("rental_price");
                                    String from_duration = jsonObject.getString("from_duration");
                                    String to_duration = jsonObject.getString("to_duration");
                                    String max_time = jsonObject.getString("max_time");
                                    String image_url = jsonObject.getString("image_url");
                                    String created_datetime = jsonObject.getString("created_datetime");
                                    String share_item_with = jsonObject.getString("share_item_with");
                                    String loops = jsonObject.getString("loops");
                                    String sold = jsonObject.getString("sold");
                                    String gave = jsonObject.getString("gave");
                                    String images=jsonObject.getJSONArray("images").toString();

                                    List<Images_Model> arraylistimages=new ArrayList<Images_Model>();
                                    try {
                                        JSONArray jarr2=new JSONArray(images);
                                        for(int j=0;j<jarr2.length();j++){
                                            JSONObject jsonObject1=jarr2.getJSONObject(j);

                                            String imageid=jsonObject1.getString("id");
                                            String user_id=jsonObject1.getString("userid");
                                            String item_id=jsonObject1.getString("itemid");
                                            String image_url1=jsonObject1.getString("image_url");

                                            Images_Model model=new Images_Model();
                                            model.set_filepath("");
                                            model.set_bitmap(null);
                                            model.set_type("server");
                                            model.set_imageurl(image_url1);
                                            model.set_imageid(imageid);
                                            arraylistimages.add(model);
                                        }
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }

                                    Items_Model model = new Items_Model();
                                    model.set_itemid(itemid);
                                    model.set_userid(userid);
                                    model.set_name(name);
                                    model.set_quantity(quantity);
                                    model.set_brand(brand);
                                    model.set_description(description);
                                    model.set_borrow(borrow);
                                    model.set_buy(buy);
                                    model.set_rent(rent);
                                    model.set_sell(sell);
                                    model.set_lend(lend);
                                    model.set_rentout(rentout);
                                    model.set_giveaway(giveaway);
                                    model.set_notavailable(notavailable);
                                    model.set_sale_price(sale_price);
                                    model.set_rental_price(rental_price);
                                    model.set_from_duration(from_duration);
                                    model.set_to_duration(to_duration);
                                    model.set_max_time(max_time);
                                    model.set_image_url(image_url);
                                    model.set_created_datetime(created_datetime);
                                    model.set_share_item_with(share_item_with);
                                    model.set_loops(loops);
                                    model.set_sold(sold);
                                    model.set_gave(gave);
                                    model.set_images(images);
                                    model.set_arraylistimages(arraylistimages);
                                    My_Items.add(model);
                                }

                                // One full refresh after the loop, as opposed to per-row inserts,
                                // since the whole list was replaced.
                                myItems_adapter.notifyDataSetChanged();
                            } else {
                                frag1.recyclerView.setVisibility(View.GONE);
                                frag1.llnorecord.setVisibility(View.VISIBLE);
                            }
                        } else {
                            frag1.recyclerView.setVisibility(View.GONE);
                            frag1.llnorecord.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Same status handling as the first load, without dismissing the dialog
                        // again since that happened at the top.
                        if (statuscode.equals("403")) {
                            UpdateAppDialog alert = new UpdateAppDialog(Items2.this);
                            alert.DialogUpdate();
                        } else if (statuscode.equals("204")) {
                            InvalidAccessToken alert = new InvalidAccessToken(Items2.this);
                            alert.ShowSessionOut();
                        } else if (statuscode.equals("402")) {
                            String subscription_message = jobj.getString("subscription_message");
                            String expiry_datetime = jobj.getString("expiry_datetime");

                            Intent ii = new Intent(getBaseContext(), ExpiryDialog.class);
                            ii.putExtra("classname", "");
                            ii.putExtra("subscription_message", subscription_message);
                            startActivity(ii);
                        } else {
                            String error_msg = jobj.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_items2_myitems));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the welcome dialog once its caller decides to; the "do not show" checkbox writes the
     * stored flag that Show_UserItems checks next time.
     */
    private void Thanks_Dialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(Items2.this).create();
        // The dialog is shown before its content is replaced; clearing these two window flags lets
        // the dialog window take focus and work with the soft keyboard, which the visible input
        // mode then asks for.
        alertDialog.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = alertDialog.getWindow();
        View dialog_layout = LayoutInflater.from(Items2.this).inflate(
                R.layout.dialog_thanks, null);
        dialog_layout.setFocusable(true);
        dialog_layout.setFocusableInTouchMode(true);

        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);

        // Puts the custom layout in place of the dialog's own content, so the views below are
        // looked up through the window.
        window.setContentView(dialog_layout);

        final CheckBox cbdonotshow = (CheckBox) window.findViewById(R.id.cbdonotshow);

        ButtonFlat btndismiss = (ButtonFlat) window.findViewById(R.id.btndismiss);
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        TextView tvtitle1 = (TextView) window.findViewById(R.id.tvtitle1);
        TextView tvtitle2 = (TextView) window.findViewById(R.id.tvtitle2);

        tvtitle.setTypeface(cf.tfregular);
        tvtitle1.setTypeface(cf.tfregular);
        tvtitle2.setTypeface(cf.tfregular);

        tvtitle.setText("Welcome to ");

        // The span runs from 0 to 12, the full length of this twelve-character literal, so the
        // whole appended word takes the text_view_style2 appearance.
        SpannableString ss = new SpannableString("Kettle.Lend!");
        ss.setSpan(new TextAppearanceSpan(Items2.this, R.style.text_view_style2), 0, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvtitle.append(ss);

        btndismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The stored flag is the opposite of the checkbox: checked stores false so the
                // dialog will not appear again, unchecked stores true.
                if (cbdonotshow.isChecked()) {
                    shardPreference.setShowDialog(false);
                } else {
                    shardPreference.setShowDialog(true);
                }
            }
        });
    }

    /**
     * Lets the user choose ascending or descending order and reloads the current tab with that
     * sortby; Cancel only closes the dialog.
     */
    private void Dialog_Sort() {
        AlertDialog alertDialog = new AlertDialog.Builder(Items2.this).create();
        alertDialog.show();
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = alertDialog.getWindow();
        View dialog_layout = LayoutInflater.from(Items2.this).inflate(
                R.layout.dialog_sort, null);
        dialog_layout.setFocusable(true);
        dialog_layout.setFocusableInTouchMode(true);

        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);

        window.setContentView(dialog_layout);

        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        final CheckedTextView tvatoz = (CheckedTextView) window.findViewById(R.id.tvatoz);
        final CheckedTextView tvztoa = (CheckedTextView) window.findViewById(R.id.tvztoa);

        ButtonFlat btnsort = (ButtonFlat) window.findViewById(R.id.btnsort);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);

        tvtitle.setTypeface(cf.tfmedium);
        tvatoz.setTypeface(cf.tfmedium);
        tvztoa.setTypeface(cf.tfmedium);

        // Restores the current choice when reopened; an empty sortby, as after any tab change,
        // leaves both options unchecked.
        if (sortby.equals("asc")) {
            tvatoz.setChecked(true);
        } else if (sortby.equals("desc")) {
            tvztoa.setChecked(true);
        }

        // The two options act as a radio pair; tapping one sets sortby straight away, before Sort
        // is pressed.
        tvatoz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvatoz.setChecked(true);
                tvztoa.setChecked(false);
                sortby = "asc";
            }
        });

        tvztoa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvatoz.setChecked(false);
                tvztoa.setChecked(true);
                sortby = "desc";
            }
        });

        btnsort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // With no option chosen, Sort just closes the dialog and no request is made.
                if (!sortby.equals("")) {
                    if (viewPager.getCurrentItem() == 0) {
                        // On tab 0 the list restarts from the first page: the pending load-more
                        // runnable is removed so it cannot request an old page, mItems is cleared
                        // and start returns to 0.
                        sortcheck = true;

                        frag = (Fragment_Items) viewPagerAdapter.instantiateItem(viewPager, 0);

                        if(runnable!=null){
                            handler.removeCallbacks(runnable);
                        }

                        mItems.clear();
                        if(adapter!=null){
                            adapter.notifyDataSetChanged();
                            adapter.setLoading();
                        }
                        start = 0;

                        cf.progressdialog.show("");
                        new GetItems().execute();
                    } else {
                        // Tab 1 is reloaded in one request, so clearing My_Items and calling
                        // GetUserItems is enough.
                        My_Items.clear();
                        if (myItems_adapter != null) {
                            myItems_adapter.notifyDataSetChanged();
                        }

                        cf.progressdialog.show("");
                        new GetUserItems().execute();
                    }
                }
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes things in order: an open drawer, then the open search view, then
        // search-results mode, and only then the activity itself.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (searchView.isSearchOpen()) {
                searchView.closeSearch();
            } else {
                if(toolbar1.getVisibility()==View.VISIBLE){
                    toolbar.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    rlitems.setVisibility(View.VISIBLE);
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    toolbar1.setVisibility(View.GONE);
                    viewPager1.setVisibility(View.GONE);
                }else {
                    // Two presses within 5000 ms close the activity; the first press only shows
                    // the toast and arms the flag.
                    if (backPressedToExitOnce) {
                        super.onBackPressed();
                    } else {
                        this.backPressedToExitOnce = true;
                        cf.show_toast(getResources().getString(R.string.lbl_backpressed));

                        // Each first press posts its own reset runnable 5000 ms later, which
                        // lowers the flag whatever happened in between.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                backPressedToExitOnce = false;
                            }
                        }, 5000);
                    }
                }
            }
        }
    }

    /**
     * Order matters: both fragments must be added before setAdapter, and position 0 must be the
     * friends' items and 1 the user's items, as the instantiateItem casts elsewhere assume.
     */
    private void setupViewPager(ViewPager viewPager) {
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(new Fragment_Items(), "Friends Items");
        viewPagerAdapter.addFragment(new Fragment_MyItems(), "My Items");
        viewPager.setAdapter(viewPagerAdapter);
        // A limit of 1 keeps the one neighbouring page alive, so with two pages both fragments
        // stay created and their views can be filled while the other tab is showing.
        viewPager.setOffscreenPageLimit(1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping also clears sortby, matching the tab listener, so both ways of changing
                // page drop the sort.
                sortby = "";
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * The results pager has a single page holding Fragment_SearchResults, reached through
     * viewPagerAdapter1.instantiateItem(viewPager1, 0).
     */
    private void setupViewPager1(ViewPager viewPager){
        viewPagerAdapter1=new ViewPagerAdapter1(getSupportFragmentManager());
        viewPagerAdapter1.addFragment(new Fragment_SearchResults(),"Search Results");
        viewPager.setAdapter(viewPagerAdapter1);
        viewPager.setOffscreenPageLimit(1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                sortby = "";
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Hands out the fragment instances added through addFragment. FragmentPagerAdapter calls
     * getItem only when the FragmentManager holds no fragment for that position, so code that
     * needs the live fragment uses instantiateItem instead of the list.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * The two lists grow together, so a fragment and its tab title share the same index.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Same structure as ViewPagerAdapter, kept as a separate class for the search-results pager.
     */
    class ViewPagerAdapter1 extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter1(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    //region getItems
    String itemuserid = "";

    /**
     * Loads one page of the friends' items using the current start, end and sortby; callers set
     * start first, 0 for a fresh list or the row count for load-more.
     */
    class GetItems extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httpPost = new HttpPost(AppConfig.getitems);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                multipartEntity.addPart("start", new StringBody(String.valueOf(start)));
                multipartEntity.addPart("end", new StringBody(String.valueOf(end)));
                multipartEntity.addPart("sortby", new StringBody(sortby));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));

                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                if (is != null) {
                    response = Items2.convertInputStreamToString(is);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Every outcome dismisses the dialog first; on a load-more page, which showed no
            // dialog, this has nothing to close.
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));

                // Stops the swipe-to-refresh spinner when a refresh started this request, so a
                // failed refresh does not keep spinning.
                if (frag.swipeRefreshLayout.isRefreshing()) {
                    frag.swipeRefreshLayout.setRefreshing(false);
                }
            } else {
                try {
                    JSONObject jobj = new JSONObject(response);
                    String statusString = jobj.getString("status");
                    String statuscode = jobj.getString("status_code");

                    if (statusString.equals("true")) {
                        String count = jobj.getString("count");
                        JSONArray jarr = jobj.getJSONArray("data");

                        // Refetches the live tab-0 fragment, since frag may be unset or belong to
                        // a fragment that is no longer attached.
                        frag = (Fragment_Items) viewPagerAdapter.instantiateItem(viewPager, 0);

                        // A fresh list (start 0) replaces the rows; a load-more page (start above
                        // 0) is appended after the existing ones.
                        if (start == 0) {
                            mItems.clear();
                        }

                        // For example, with 20 rows shown and start 20, an empty page keeps those
                        // 20 rows and returns early, while with start 0 the no-record view
                        // replaces the list.
                        if (Integer.parseInt(count) >= 1) {
                            if (jarr.length() >= 1) {
                                frag.recyclerView.setVisibility(View.VISIBLE);
                                frag.llnorecord.setVisibility(View.GONE);
                                llsort.setVisibility(View.VISIBLE);

                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject jsonObject = jarr.getJSONObject(i);

                                    String itemid = jsonObject.getString("itemid");
                                    String userid = jsonObject.getString("userid");
                                    String name = jsonObject.getString("name");
                                    String quantity = jsonObject.getString("quantity");
                                    String brand = jsonObject.getString("brand");
                                    String description = jsonObject.getString("description");
                                    String borrow = jsonObject.getString("borrow");
                                    String buy = jsonObject.getString("buy");
                                    String rent = jsonObject.getString("rent");
                                    String sell = jsonObject.getString("sell");
                                    String lend = jsonObject.getString("lend");
                                    String rentout = jsonObject.getString("rentout");
                                    String giveaway = jsonObject.getString("giveaway");
                                    String notavailable = jsonObject.getString("notavailable");
                                    String sale_price = jsonObject.getString("sale_price");
                                    String rental_price = jsonObject.getString("rental_price");
                                    String from_duration = jsonObject.getString("from_duration");
                                    String to_duration = jsonObject.getString("to_duration");
                                    String max_time = jsonObject.getString("max_time");
                                    String image_url = jsonObject.getString("image_url");
                                    String created_datetime = jsonObject.getString("created_datetime");
                                    String friend_username = jsonObject.getString("friend_username");
                                    String friend_displayname = jsonObject.getString("friend_displayname");
                                    String friend_profile_image = jsonObject.getString("friend_profile_image");
                                    String friend_phone = jsonObject.getString("friend_phone");
                                    String share_item_with = jsonObject.getString("share_item_with");
                                    String loops = jsonObject.getString("loops");
                                    String sold = jsonObject.getString("sold");
                                    String gave = jsonObject.getString("gave");
                                    String loopname = jsonObject.getJSONArray("loopname").toString();
                                    String pending_request = jsonObject.getString("pending_request");
                                    String images = jsonObject.getJSONArray("images").toString();

                                    List<Images_Model> arraylistimages=new ArrayList<Images_Model>();
                                    try {
                                        JSONArray jarr2=new JSONArray(images);
                                        for(int j=0;j<jarr2.length();j++){
                                            JSONObject jsonObject1=jarr2.getJSONObject(j);

                                            String imageid=jsonObject1.getString("id");
                                            String user_id=jsonObject1.getString("userid");
                                            String item_id=jsonObject1.getString("itemid");
                                            String image_url1=jsonObject1.getString("image_url");

                                            Images_Model model=new Images_Model();
                                            model.set_filepath("");
                                            model.set_bitmap(null);
                                            model.set_type("server");
                                            model.set_imageurl(image_url1);
                                            model.set_imageid(imageid);
                                            arraylistimages.add(model);
                                        }
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }

                                    Items_Model model = new Items_Model();
                                    model.set_itemid(itemid);
                                    model.set_userid(userid);
                                    model.set_name(name);
                                    model.set_quantity(quantity);
                                    model.set_brand(brand);
                                    model.set_description(description);
                                    model.set_borrow(borrow);
                                    model.set_buy(buy);
                                    model.set_rent(rent);
                                    model.set_sell(sell);
                                    model.set_lend(lend);
                                    model.set_rentout(rentout);
                                    model.set_giveaway(giveaway);
                                    model.set_notavailable(notavailable);
                                    model.set_sale_price(sale_price);
                                    model.set_rental_price(rental_price);
                                    model.set_from_duration(from_duration);
                                    model.set_to_duration(to_duration);
                                    model.set_max_time(max_time);
                                    model.set_image_url(image_url);
                                    model.set_created_datetime(created_datetime);
                                    model.set_friend_username(friend_username);
                                    model.set_friend_displayname(friend_displayname);
                                    model.set_friend_profile_image(friend_profile_image);
                                    model.set_friend_phone(friend_phone);
                                    model.set_share_item_with(share_item_with);
                                    model.set_loops(loops);
                                    model.set_sold(sold);
                                    model.set_gave(gave);
                                    model.set_loopname(loopname);
                                    model.set_pending_request(pending_request);
                                    model.set_images(images);
                                    model.set_arraylistimages(arraylistimages);
                                    model.set_type("DATA");
                                    mItems.add(model);

                                    // Runs once per appended row, after each add, on the adapter
                                    // created in Show_Items.
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                if (start == 0) {
                                    frag.recyclerView.setVisibility(View.GONE);
                                    frag.llnorecord.setVisibility(View.VISIBLE);
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }
                                if (frag.swipeRefreshLayout.isRefreshing()) {
                                    frag.swipeRefreshLayout.setRefreshing(false);
                                }
                                return;
                            }
                        } else {
                            if (start == 0) {
                                frag.recyclerView.setVisibility(View.GONE);
                                frag.llnorecord.setVisibility(View.VISIBLE);
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                            if (frag.swipeRefreshLayout.isRefreshing()) {
                                frag.swipeRefreshLayout.setRefreshing(false);
                            }
                            return;
                        }

                        // A refresh and a sort can both end here: the refresh spinner is stopped
                        // if running, otherwise a pending sort flag is lowered.
                        if (frag.swipeRefreshLayout.isRefreshing()) {
                            frag.swipeRefreshLayout.setRefreshing(false);
                        } else if (sortcheck) {
                            sortcheck = false;
                        }

                        System.out.println("The items size is " + mItems.size());

                        // Called only after rows were appended; the two early returns above leave
                        // the adapter as they found it.
                        adapter.setLoaded();
                    } else {
                        if (frag.swipeRefreshLayout.isRefreshing()) {
                            frag.swipeRefreshLayout.setRefreshing(false);
                        }
                        if (statuscode.equals("403")) {
                            // Dialogs are only shown while the activity is not finishing;
                            // otherwise the status is just logged.
                            if (!Items2.this.isFinishing()) {
                                UpdateAppDialog alert = new UpdateAppDialog(Items2.this);
                                alert.DialogUpdate();
                            } else {
                                Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running Items2");
                            }
                        } else if (statuscode.equals("204")) {
                            if (!Items2.this.isFinishing()) {
                                InvalidAccessToken alert = new InvalidAccessToken(Items2.this);
                                alert.ShowSessionOut();
                            } else {
                                Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running Items2");
                            }
                        } else if (statuscode.equals("402")) {
                            String subscription_message = jobj.getString("subscription_message");
                            String expiry_datetime = jobj.getString("expiry_datetime");

                            Intent ii = new Intent(getBaseContext(), ExpiryDialog.class);
                            ii.putExtra("classname", "");
                            ii.putExtra("subscription_message", subscription_message);
                            startActivity(ii);
                        } else {
                            String error_msg = jobj.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException e) {
                    // Bad JSON shows the items-list error string, keeps the rows already present
                    // and stops any refresh spinner.
                    cf.show_toast(getResources().getString(R.string.lbl_items2_itemslist));
                    e.printStackTrace();

                    if (frag.swipeRefreshLayout.isRefreshing()) {
                        frag.swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }
    }
    //endregion


    //region refreshItems
    public void refreshItems() {
        // Reloads tab 0 from the first page in its default order, for example after a swipe
        // refresh. With no adapter yet there is nothing to reload, so only the spinner is stopped.
        if (adapter != null) {
            sortby = "";

            // The pending load-more runnable is removed so it cannot append an old page after the
            // list restarts at start 0.
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }

            adapter.setLoading();

            start = 0;
            new GetItems().execute();
        } else {
            if (frag.swipeRefreshLayout.isRefreshing()) {
                frag.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }
    //endregion

    //region onActivityResult()
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles results from several child screens; codes 200 and 201 are checked against the
        // static resultcode field, not the resultCode argument.
        System.out.println("The resultCode is " + this.resultcode);
        // Voice search results fill the search box with the first recognised phrase; returning
        // here keeps the request-code checks below from running.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                String query = results.get(0);
                if (!TextUtils.isEmpty(query)) {
                    searchView.setQuery(query, false);
                }
            }
            return;
        }

        // Request 10 with success restarts this screen as a new Items2 with no extras, which takes
        // the empty-classname first load.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            Intent ii = new Intent(Items2.this, Items2.class);
            startActivity(ii);
            finish();
        } else if (requestCode == 199) {
            if (resultCode == RESULT_OK) {
                shardPreference.setShowDialog(false);
                Intent ii = new Intent(Items2.this, Items2.class);
                ii.putExtra("classname", "login");
                startActivity(ii);
                finish();
            } else {
                finish();
            }
        } else if (requestCode == 200 && this.resultcode == RESULT_OK) {
            My_Items.clear();
            if (myItems_adapter != null) {
                myItems_adapter.notifyDataSetChanged();
            }

            cf.progressdialog.show("");
            new GetUserItems().execute();
        } else if (requestCode == 201 && this.resultcode == RESULT_OK) {
            System.out.println("Inside request code 201");

            cf.progressdialog.show("");
            new GetItems().execute();
        }
    }
    //endregion

    //region onCreateOptionsMenu()
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the two badge icons as custom action views and keeps their count TextViews in
        // fields; until this runs those fields are null and the update methods do nothing.
        getMenuInflater().inflate(R.menu.menu_search_notification, menu);

        MenuItem notificationItem = menu.findItem(R.id.menu_notificationid);
        MenuItemCompat.setActionView(notificationItem, R.layout.toolbar_bar_notifitcation_icon);
        RelativeLayout notificationView = (RelativeLayout) MenuItemCompat.getActionView(notificationItem);
        tvnotificationcount = (TextView) notificationView.findViewById(R.id.tvnotificationcount);
        RelativeLayout rlnotification = (RelativeLayout) notificationView.findViewById(R.id.rlnotification);

        rlnotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the item notifications for result 200, so that screen can trigger a reload
                // of the user's items.
                resultcode = RESULT_CANCELED;
                Intent ii = new Intent(Items2.this, ItemsNotification.class);
                ii.putExtra("classname", "Items2");
                startActivityForResult(ii, 200);
            }
        });

        MenuItem friendrequestItem = menu.findItem(R.id.menu_friendrequestid);
        MenuItemCompat.setActionView(friendrequestItem, R.layout.toolbar_bar_people_icon);
        RelativeLayout friendRequestView = (RelativeLayout) MenuItemCompat.getActionView(friendrequestItem);
        tvfriendrequest = (TextView) friendRequestView.findViewById(R.id.tvfriendrequest);
        RelativeLayout rlfriendrequest = (RelativeLayout) friendRequestView.findViewById(R.id.rlfriendrequest);

        rlfriendrequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friend notifications screen starts without a request code, so its close
                // triggers no reload here.
                resultcode = RESULT_CANCELED;
                Intent ii = new Intent(Items2.this, FriendsNotification.class);
                ii.putExtra("classname", "Items2");
                startActivity(ii);
            }
        });

        // Draws both badges from the stored counts now that their views exist.
        updateFriendRequestCount();
        updateNotificationCount();

        return super.onCreateOptionsMenu(menu);
    }
    //endregion

    //region onOptionsItemSelected()
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the search view with its current suggestions and consumes the click.
        if(id == R.id.menu_search){
            searchView.showSearch();
            searchView.showSuggestions();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region onResume()
    @Override
    protected void onResume() {
        // Redraws the badges from stored counts each time the screen returns, so counts changed
        // elsewhere show here.
        super.onResume();
        updateFriendRequestCount();
        updateNotificationCount();
    }
    //endregion

    //region updateNotificationCount()
    public void updateNotificationCount() {
        // Shows the stored item count on its badge, or hides the badge when it is 0; the view
        // stays INVISIBLE, not GONE, so the icon's layout does not shift.
        if (tvnotificationcount == null)
            return;
        // Posting through runOnUiThread lets this be called from any thread, since the view is
        // touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shardPreference.getitemcount() == 0) {
                    tvnotificationcount.setVisibility(View.INVISIBLE);
                } else {
                    tvnotificationcount.setVisibility(View.VISIBLE);
                    tvnotificationcount.setText(Integer.toString(shardPreference.getitemcount()));
                }
            }
        });
    }
    //endregion

    //region updateFriendRequestCount()
    public void updateFriendRequestCount() {
        // Same scheme as updateNotificationCount, using the stored friend count and the
        // friend-request badge.
        if (tvfriendrequest == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shardPreference.getfriendcount() == 0) {
                    tvfriendrequest.setVisibility(View.INVISIBLE);
                } else {
                    tvfriendrequest.setVisibility(View.VISIBLE);
                    tvfriendrequest.setText(Integer.toString(shardPreference.getfriendcount()));
                }
            }
        });
    }
    //endregion

    String queryitem = "";

    /**
     * Fetches suggestion names for the text in queryitem as it stands when doInBackground runs; it
     * shows no dialog and reports no errors to the user.
     */
    class Search_Query extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httpPost = new HttpPost(AppConfig.searchquery);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // Sends the typed text, not the submitted query, and no paging window.
                multipartEntity.addPart("query", new StringBody(queryitem));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));

                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                if (is != null) {
                    response = Items2.convertInputStreamToString(is);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // On a transport failure nothing happens, so the previous suggestions stay.
            if (!response.equals("error")) {
                try {
                    JSONObject jobj = new JSONObject(response);
                    String statusString = jobj.getString("status");
                    String statuscode = jobj.getString("status_code");

                    if (statusString.equals("true")) {
                        String count = jobj.getString("count");
                        JSONArray jarr = jobj.getJSONArray("data");

                        // Suggestions are replaced only when there is at least one name; a
                        // response with no matches keeps the previous list.
                        if (Integer.parseInt(count) >= 1) {
                            if (jarr.length() >= 1) {
                                listname.clear();
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject jsonObject = jarr.getJSONObject(i);

                                    String name = jsonObject.getString("name");

                                    listname.add(name);
                                }

                                // toArray fills the presized array, so for 3 names a 3-element
                                // String array holding them in server order goes to the search
                                // view.
                                String[] arrcommon = new String[listname.size()];
                                String[] outputStrArr = listname.toArray(arrcommon);
                                searchView.setSuggestions(outputStrArr);
                            }
                        }
                    } else {
                        // Only the 403 status is handled here; session or expiry codes are left
                        // for the list requests to report.
                        if (statuscode.equals("403")) {
                            UpdateAppDialog alert = new UpdateAppDialog(Items2.this);
                            alert.DialogUpdate();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //region Get Items With Search Query

    class GetItemsWithQuery extends AsyncTask<Void, String, String> {
        /**
         * Loads one page of search results for the submitted query, paged with search_start and
         * search_end and shown in the results pager.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httpPost = new HttpPost(AppConfig.getitemswithquery);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // query holds the last submitted text; search_start is 0 for a new query and the
                // loaded row count for a further page.
                multipartEntity.addPart("query", new StringBody(query));
                multipartEntity.addPart("start", new StringBody(String.valueOf(search_start)));
                multipartEntity.addPart("end", new StringBody(String.valueOf(search_end)));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));

                httpPost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                if (is != null) {
                    response = Items2.convertInputStreamToString(is);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Closes the dialog shown at submit; a load-more page showed none, so this has nothing
            // to close then.
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject jobj = new JSONObject(response);
                    String statusString = jobj.getString("status");
                    String statuscode = jobj.getString("status_code");

                    if (statusString.equals("true")) {
                        String count = jobj.getString("count");
                        JSONArray jarr = jobj.getJSONArray("data");

                        // Gets the live results fragment from the single-page results pager.
                        frag_searchresults = (Fragment_SearchResults) viewPagerAdapter1.instantiateItem(viewPager1, 0);

                        // A new query (search_start 0) drops earlier rows; a further page is
                        // appended.
                        if (search_start == 0) {
                            search_mItems.clear();
                        }

                        if (Integer.parseInt(count) >= 1) {
                            if (jarr.length() >= 1) {
                                frag_searchresults.recyclerView.setVisibility(View.VISIBLE);
                                frag_searchresults.llnorecord.setVisibility(View.GONE);


                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject jsonObject = jarr.getJSONObject(i);

                                    String itemid = jsonObject.getString("itemid");
                                    String userid = jsonObject.getString("userid");
                                    String name = jsonObject.getString("name");
                                    String quantity = jsonObject.getString("quantity");
                                    String brand = jsonObject.getString("brand");
                                    String description = jsonObject.getString("description");
                                    String borrow = jsonObject.getString("borrow");
                                    String buy = jsonObject.getString("buy");
                                    String rent = jsonObject.getString("rent");
                                    String sell = jsonObject.getString("sell");
                                    String lend = jsonObject.getString("lend");
                                    String rentout = jsonObject.getString("rentout");
                                    String giveaway = jsonObject.getString("giveaway");
                                    String notavailable = jsonObject.getString("notavailable");
                                    String sale_price = jsonObject.getString("sale_price");
                                    String rental_price = jsonObject.getString("rental_price");
                                    String from_duration = jsonObject.getString("from_duration");
                                    String to_duration = jsonObject.getString("to_duration");
                                    String max_time = jsonObject.getString("max_time");
                                    String image_url = jsonObject.getString("image_url");
                                    String created_datetime = jsonObject.getString("created_datetime");
                                    String friend_username = jsonObject.getString("friend_username");
                                    String friend_displayname = jsonObject.getString("friend_displayname");
                                    String friend_profile_image = jsonObject.getString("friend_profile_image");
                                    String friend_phone = jsonObject.getString("friend_phone");
                                    String share_item_with = jsonObject.getString("share_item_with");
                                    String loops = jsonObject.getString("loops");
                                    String sold = jsonObject.getString("sold");
                                    String gave = jsonObject.getString("gave");
                                    String loopname = jsonObject.getJSONArray("loopname").toString();
                                    String pending_request = jsonObject.getString("pending_request");
                                    String images = jsonObject.getJSONArray("images").toString();

                                    List<Images_Model> arraylistimages=new ArrayList<Images_Model>();
                                    try {
                                        JSONArray jarr2=new JSONArray(images);
                                        for(int j=0;j<jarr2.length();j++){
                                            JSONObject jsonObject1=jarr2.getJSONObject(j);

                                            String imageid=jsonObject1.getString("id");
                                            String user_id=jsonObject1.getString("userid");
                                            String item_id=jsonObject1.getString("itemid");
                                            String image_url1=jsonObject1.getString("image_url");

                                            Images_Model model=new Images_Model();
                                            model.set_filepath("");
                                            model.set_bitmap(null);
                                            model.set_type("server");
                                            model.set_imageurl(image_url1);
                                            model.set_imageid(imageid);
                                            arraylistimages.add(model);
                                        }
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }

                                    Items_Model model = new Items_Model();
                                    model.set_itemid(itemid);
                                    model.set_userid(userid);
                                    model.set_name(name);
                                    model.set_quantity(quantity);
                                    model.set_brand(brand);
                                    model.set_description(description);
                                    model.set_borrow(borrow);
                                    model.set_buy(buy);
                                    model.set_rent(rent);
                                    model.set_sell(sell);
                                    model.set_lend(lend);
                                    model.set_rentout(rentout);
                                    model.set_giveaway(giveaway);
                                    model.set_notavailable(notavailable);
                                    model.set_sale_price(sale_price);
                                    model.set_rental_price(rental_price);
                                    model.set_from_duration(from_duration);
                                    model.set_to_duration(to_duration);
                                    model.set_max_time(max_time);
                                    model.set_image_url(image_url);
                                    model.set_created_datetime(created_datetime);
                                    model.set_friend_username(friend_username);
                                    model.set_friend_displayname(friend_displayname);
                                    model.set_friend_profile_image(friend_profile_image);
                                    model.set_friend_phone(friend_phone);
                                    model.set_share_item_with(share_item_with);
                                    model.set_loops(loops);
                                    model.set_sold(sold);
                                    model.set_gave(gave);
                                    model.set_loopname(loopname);
                                    model.set_pending_request(pending_request);
                                    model.set_images(images);
                                    model.set_arraylistimages(arraylistimages);
                                    model.set_type("DATA");
                                    search_mItems.add(model);
                                }

                                // Only a first page with rows creates the adapter and its
                                // load-more listener; later pages reuse it and notify once after
                                // the loop.
                                if (search_start == 0) {
                                    searchresults_adapter = new Items_Adapter_Grid(Items2.this, search_mItems, frag_searchresults.recyclerView);
                                    frag_searchresults.recyclerView.setAdapter(searchresults_adapter);

                                    searchresults_adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                                        @Override
                                        public void onLoadMore() {
                                            Log.e("LoadMore", "Load More");
                                            // The null placeholder row announces that another page
                                            // is on its way, as in tab 0.
                                            search_mItems.add(null);
                                            searchresults_adapter.notifyItemInserted(search_mItems.size() - 1);
                                            searchresults_runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.e("LoadMore", "Load More2");
                                                    try {
                                                        search_mItems.remove(search_mItems.size() - 1);
                                                        searchresults_adapter.notifyItemRemoved(search_mItems.size());
                                                        // The placeholder is removed first, so with 20
                                                        // result rows search_start becomes 20 and the next
                                                        // request continues after them.
                                                        search_start = search_mItems.size();
                                                        new GetItemsWithQuery().execute();
                                                    } catch (ArrayIndexOutOfBoundsException e) {
                                                        e.printStackTrace();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            };
                                            // The 2000 ms delay is cancelled by a new submit,
                                            // which removes this runnable before clearing the
                                            // list.
                                            searchresults_handler.postDelayed(searchresults_runnable, 2000);
                                        }
                                    });
                                } else {
                                    searchresults_adapter.notifyDataSetChanged();
                                    searchresults_adapter.setLoaded();
                                }
                            } else {
                                // An empty later page keeps the rows already shown; only an empty
                                // first page switches to the no-record view.
                                if (search_start == 0) {
                                    frag_searchresults.recyclerView.setVisibility(View.GONE);
                                    frag_searchresults.llnorecord.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            if (search_start == 0) {
                                frag_searchresults.recyclerView.setVisibility(View.GONE);
                                frag_searchresults.llnorecord.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // Same status handling as GetItems, guarded so no dialog opens on a
                        // finishing activity.
                        if (statuscode.equals("403")) {
                            if (!Items2.this.isFinishing()) {
                                UpdateAppDialog alert = new UpdateAppDialog(Items2.this);
                                alert.DialogUpdate();
                            } else {
                                Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running Items2");
                            }
                        } else if (statuscode.equals("204")) {
                            if (!Items2.this.isFinishing()) {
                                InvalidAccessToken alert = new InvalidAccessToken(Items2.this);
                                alert.ShowSessionOut();
                            } else {
                                Log.i("ACTIVITY NOT RUNNING ", "Activity destroyed not running Items2");
                            }
                        } else if (statuscode.equals("402")) {
                            String subscription_message = jobj.getString("subscription_message");
                            String expiry_datetime = jobj.getString("expiry_datetime");

                            Intent ii = new Intent(getBaseContext(), ExpiryDialog.class);
                            ii.putExtra("classname", "");
                            ii.putExtra("subscription_message", subscription_message);
                            startActivity(ii);
                        } else {
                            String error_msg = jobj.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_searchresults_itemlist));
                    e.printStackTrace();
                }
            }
        }
    }
    //endregion

    //region Notification Count Implementation

    class GetNotificationCount extends AsyncTask<Void, String, String> {
        /**
         * Fetches only the unread counts, stores them and redraws the badges, then chains
         * GetUserItems, whose onPostExecute closes the progress dialog.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httpPost = new HttpPost(AppConfig.getnotificationcount);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));

                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                if (is != null) {
                    response = Items2.convertInputStreamToString(is);
                    System.out.println("the get notification count result is " + response);
                } else {
                    response = "error";
                    System.out.println("The get notification count result is " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // On failure the dialog is closed here, since the chained GetUserItems that would
            // close it never starts.
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                cf.progressdialog.dismiss("");
            } else {
                try {
                    JSONObject jobj = new JSONObject(response);
                    String statusString = jobj.getString("status");
                    String statuscode = jobj.getString("status_code");

                    if (statusString.equals("true")) {
                        String item_unread_count = jobj.getString("item_unread_count");
                        String friends_added_unread_count = jobj.getString("friends_added_unread_count");

                        // Stored first so the badge updates that follow read the new values.
                        shardPreference.setitemcount(Integer.parseInt(item_unread_count));
                        shardPreference.setfriendcount(Integer.parseInt(friends_added_unread_count));

                        updateFriendRequestCount();
                        updateNotificationCount();

                        // Starting GetUserItems here leaves the progress dialog open until the
                        // user's items have loaded.
                        new GetUserItems().execute();
                    } else {
                        cf.progressdialog.dismiss("");

                        if (statuscode.equals("403")) {
                            UpdateAppDialog alert = new UpdateAppDialog(Items2.this);
                            alert.DialogUpdate();
                        } else if (statuscode.equals("204")) {
                            InvalidAccessToken alert = new InvalidAccessToken(Items2.this);
                            alert.ShowSessionOut();
                        } else if (statuscode.equals("402")) {
                            String subscription_message = jobj.getString("subscription_message");
                            String expiry_datetime = jobj.getString("expiry_datetime");

                            Intent ii = new Intent(getBaseContext(), ExpiryDialog.class);
                            ii.putExtra("classname", "");
                            ii.putExtra("subscription_message", subscription_message);
                            startActivity(ii);
                        } else {
                            String error_msg = jobj.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_notificationcount));
                    e.printStackTrace();
                    cf.progressdialog.dismiss("");
                }
            }
        }
    }
    //endregion

    //region Login

    class LoginServer extends AsyncTask<Void, String, String> {
        /**
         * Logs in again with the stored username, password and device id, stores the returned
         * profile and token, and then either loads the counts or shows the expiry screen.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httpPost = new HttpPost(AppConfig.login);
                MultipartEntity multipartEntity = new MultipartEntity();
                // Unlike the other requests, this one sends stored credentials and device details
                // in place of the access token and user id.
                multipartEntity.addPart("username", new StringBody(shardPreference.getusername()));
                multipartEntity.addPart("password", new StringBody(shardPreference.getpassword()));
                multipartEntity.addPart("device_id", new StringBody(shardPreference.getdeviceid()));
                multipartEntity.addPart("device_type", new StringBody("android"));
                multipartEntity.addPart("login_type", new StringBody("custom"));

                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();

                if (is != null) {
                    response = Items2.convertInputStreamToString(is);
                    // The login response carries credentials and the access token, so it is not printed.
                    System.out.println("the login result is received");
                } else {
                    response = "error";
                    System.out.println("The login result is " + response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (response.equals("error")) {
                cf.progressdialog.dismiss("");

                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject jobj = new JSONObject(response);
                    String statusString = jobj.getString("status");

                    // Any status other than "true" is treated as a lost session and shows the
                    // session-out dialog.
                    if (statusString.equals("true")) {
                        JSONObject objres = jobj.getJSONObject("data");

                        String userid = objres.getString("userid");
                        String username = objres.getString("username");
                        String password = objres.getString("password");
                        String firstname = objres.getString("firstname");
                        String lastname = objres.getString("lastname");
                        String phone = objres.getString("phone");
                        String email = objres.getString("email");
                        String accesstoken = objres.getString("accesstoken");
                        String profile_image = objres.getString("profile_image");
                        String subscription_status = objres.getString("subscription_status");
                        String subscription_message = objres.getString("subscription_message");
                        String expiry_datetime = objres.getString("expiry_datetime");

                        // Every profile field, including the new access token, is written back, so
                        // requests made after this use the refreshed values.
                        shardPreference.setuserid(userid);
                        shardPreference.setusername(username);
                        shardPreference.setpassword(password);
                        shardPreference.setfirstname(firstname);
                        shardPreference.setlastname(lastname);
                        shardPreference.setphone(phone);
                        shardPreference.setemail(email);
                        shardPreference.setaccesstoken(accesstoken);
                        shardPreference.setprofileimage(profile_image);

                        // Badge counts are zeroed here and filled again only if
                        // GetNotificationCount succeeds.
                        shardPreference.setitemcount(0);
                        shardPreference.setfriendcount(0);

                        shardPreference.setSubscriptionStatus(subscription_status);
                        shardPreference.setSubscriptionMessage(subscription_message);
                        shardPreference.setSubscriptionExpiryDate(expiry_datetime);

                        // An active subscription chains GetNotificationCount and then
                        // GetUserItems, which ends with the dialog closed; otherwise ExpiryDialog
                        // starts for request 199, handled in onActivityResult.
                        if (subscription_status.equals("true")) {
                            new GetNotificationCount().execute();
                        } else {
                            cf.progressdialog.dismiss("");

                            Intent ii = new Intent(Items2.this, ExpiryDialog.class);
                            ii.putExtra("subscription_message", subscription_message);
                            startActivityForResult(ii, 199);
                        }
                    } else {
                        cf.progressdialog.dismiss("");

                        InvalidAccessToken alert = new InvalidAccessToken(Items2.this);
                        alert.ShowSessionOut();
                    }
                } catch (JSONException e) {
                    // Malformed JSON closes the dialog and shows the login error string, leaving
                    // stored values as they were.
                    cf.progressdialog.dismiss("");
                    cf.show_toast(getResources().getString(R.string.lbl_loginerror));
                    e.printStackTrace();
                }
            }
        }
    }
    //endregion
}
