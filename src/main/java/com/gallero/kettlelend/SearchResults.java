/*
 * Shows item search results in a two-column staggered grid and lets the user search again through
 * a MaterialSearchView whose suggestions come from the server. Each server call is an AsyncTask
 * that posts a multipart form on a worker thread, saves the raw reply in its own response field,
 * and parses it in onPostExecute on the main thread. onCreate reads the query and caller name from
 * the intent, then starts GetItemsWithQueryAndUserid for notification launches or
 * GetItemsWithQueryInitialLoad, which hands its JSON to Show_Items. Each new search resets start
 * to 0, clears mItems and runs GetItemsWithQuery. Later pages come from the adapter's load-more
 * callback, which adds a null placeholder row, waits two seconds, removes it, sets start to the
 * loaded row count and runs GetItemsWithQuery again.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.materialsearch.library.MaterialSearchView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults extends AppCompatActivity {
    /**
     * Supplies the typeface, the shared progress dialog, toasts and the version string that every
     * request sends as versioncode.
     */
    CommonFunction cf;
    MaterialSearchView searchView;
    Toolbar toolbar;
    /**
     * Gives the access token and userid posted with each request; the userid is also compared with
     * an item's owner when a row is tapped.
     */
    Shared_Preference shardPreference = null;
    /**
     * query is the search text sent to the item endpoints, and queryitem is the partly typed text
     * sent only to the suggestion endpoint. classname is the caller name from the intent and
     * decides back navigation and which first task runs. itemuserid is filled only for
     * MyFirebaseMessagingService launches.
     */
    String query="",queryitem="",classname="",itemuserid="";
    /**
     * Names from the latest suggestion reply; cleared and refilled on each reply that has data.
     */
    ArrayList<String> listname=new ArrayList<String>();
    RecyclerView recyclerView;
    Items_Adapter_Grid adapter;
    /**
     * Rows shared by the adapter, the touch listener and all tasks; a null entry stands for the
     * load-more placeholder, which the touch listener skips.
     */
    List<Items_Model> mItems = new ArrayList<>();
    LinearLayout llnorecord;
    TextView tvnorecord;
    JSONArray jarr;
    /**
     * Static handle to the last SearchResults created, set in onCreate; two tap branches start
     * ItemDetails_View through it.
     */
    static Activity act;
    /**
     * start is the offset of the next page and always equals the number of rows already loaded
     * when a page is requested; end is sent as 20 by GetItemsWithQuery. After a first page of 20
     * rows, load-more sets start to 20.
     */
    int start=0,end=20;
    /**
     * Made while the activity is being built, so it is tied to the main thread's Looper and its
     * delayed load-more runnables run where the adapter and mItems may be touched.
     */
    Handler handler = new Handler();
    /**
     * Pending load-more from the paging listeners, kept so that a new search can remove it from handler.
     */
    Runnable runnable;

    /**
     * Sets the title and back icon, giving the icon the same navigation as onBackPressed, and
     * colours the status bar where the platform allows it.
     */
    public void initToolBar()
    { toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Search Results");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A caller named Items is still on the back stack, so finishing returns to it; any
                // other caller gets a fresh Items2 started with classname SearchResults before
                // this screen closes.
                if(classname.equals("Items")) {
                    finish();
                }
                else
                {
                    Intent it=new Intent(SearchResults.this,Items2.class);
                    it.putExtra("classname","SearchResults");
                    startActivity(it);
                    finish();
                }
            }
        });
        // setStatusBarColor exists only from API 21, and the colour is drawn only when
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set first.
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightBlue_Dark));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Sets up helpers, toolbar, grid, tap handling and the search view, then starts the first
        // load with the progress dialog showing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchresults);
        // Setting window animations to 0 removes the open and close animation of this window.
        getWindow().setWindowAnimations(0);
        cf=new CommonFunction(SearchResults.this);
        shardPreference=new Shared_Preference(SearchResults.this);
        initToolBar();
        act=SearchResults.this;
        Bundle bd=this.getIntent().getExtras();
        // Without extras query and classname stay "", so the first load searches with an empty
        // query and back navigation goes to Items2.
        if(bd!=null)
        {
            query=bd.getString("query");
            classname=bd.getString("classname");
            System.out.println("The query is "+query);
            System.out.println("The classname is "+classname);
            // The userid extra is read only for notification launches; for every other caller
            // itemuserid stays "".
            if(classname.equals("MyFirebaseMessagingService"))
                itemuserid=bd.getString("userid");
        }
        tvnorecord=(TextView)findViewById(R.id.tvnorecords);
        recyclerView=(RecyclerView)findViewById(R.id.recycler_view);
        llnorecord=(LinearLayout)findViewById(R.id.llnorecords);
        tvnorecord.setTypeface(cf.tfmedium);

        // Two columns laid out vertically, so rows of different height fill the columns unevenly.
        RecyclerView.LayoutManager mLayoutManager =new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutManager.setItemPrefetchEnabled(false);

        // The adapter holds this same list object, so later additions to mItems appear once the
        // adapter is notified.
        mItems.clear();
        adapter =new Items_Adapter_Grid(SearchResults.this,mItems,recyclerView);
        recyclerView.setAdapter(adapter);

        // Positions from the touch listener index straight into mItems, so the list and the
        // adapter must stay in step.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Items_Model item = mItems.get(position);
                // The placeholder row (null) and rows whose type is not DATA do nothing when
                // tapped; every row built from server data is DATA.
                if(item!=null && item.get_type().equals("DATA"))
                {
                    String sold=item.get_sold();
                    String gave=item.get_gave();
                    // For both the owner and other users, a sold item or one given away opens the
                    // read-only ItemDetails_View for result 10. Otherwise the owner gets
                    // UpdateItems_Old and everyone else gets ItemDetails.
                    if(shardPreference.getuserid().equals(item.get_userid()))
                    {
                        if(sold.equals("1"))
                        {
                            Intent i = new Intent(SearchResults.this, ItemDetails_View.class);
                            Bundle bd = new Bundle();
                            bd.putParcelable("obj", item);
                            i.putExtras(bd);
                            // Request code 10 makes onActivityResult restart the search if the
                            // details screen returns RESULT_OK.
                            startActivityForResult(i,10);
                        }
                        else
                        if(gave.equals("1"))
                        {
                            Intent i = new Intent(SearchResults.this, ItemDetails_View.class);
                            Bundle bd = new Bundle();
                            bd.putParcelable("obj", item);
                            i.putExtras(bd);
                            // act is this activity unless a newer SearchResults has replaced the
                            // static reference, so the result with code 10 normally comes back to
                            // this onActivityResult.
                            act.startActivityForResult(i,10);
                        }
                        else
                        {
                            // The owner's own unsold, not given item opens the edit screen with
                            // classname SearchResults; it is started without a result, so no
                            // reload follows.
                            Intent i = new Intent(SearchResults.this, UpdateItems_Old.class);
                            Bundle bd = new Bundle();
                            bd.putString("classname","SearchResults");
                            bd.putParcelable("obj", item);
                            i.putExtras(bd);
                            startActivity(i);
                        }
                    }
                    else {
                        if (sold.equals("1")) {
                            Intent i = new Intent(SearchResults.this, ItemDetails_View.class);
                            Bundle bd = new Bundle();
                            bd.putParcelable("obj", item);
                            i.putExtras(bd);
                            startActivityForResult(i,10);
                        }
                        else
                        if(gave.equals("1")) {
                            Intent i = new Intent(SearchResults.this, ItemDetails_View.class);
                            Bundle bd = new Bundle();
                            bd.putParcelable("obj", item);
                            i.putExtras(bd);
                            act.startActivityForResult(i,10);
                        }
                        else {
                            // This static field is set before ItemDetails starts so that screen
                            // can tell it was opened from search results.
                            CommonFunction.loopdetailsthemeidentifier="SearchResults";
                            Intent i = new Intent(SearchResults.this, ItemDetails.class);
                            Bundle bd = new Bundle();
                            bd.putParcelable("obj", item);
                            i.putExtras(bd);
                            startActivity(i);
                        }
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        searchView=(MaterialSearchView)findViewById(R.id.search_view);
        // Voice search is turned off, so the search view offers only typed text.
        searchView.setVoiceSearch(false);
        searchView.setCursorDrawable(R.drawable.custom_cursor);
        searchView.setEllipsize(true);

        // A single empty suggestion fills the list until the first Search_Query reply replaces it.
        String arr[]=new String[]{""};
        searchView.setSuggestions(arr);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                System.out.println("The query is "+query);
                // The parameter query hides the field, so the field is written through
                // SearchResults.this.
                SearchResults.this.query=query;
                start=0;
                // Removes a pending load-more posted by either paging listener, so it cannot fetch the next
                // page after start has been reset for the new query.
                if(runnable!=null)
                    handler.removeCallbacks(runnable);
                // Emptying the list and notifying the adapter clears the grid before the new
                // results arrive.
                mItems.clear();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                    adapter.setLoading();
                }
                cf.progressdialog.show("");
                // Because start is 0, this task's onPostExecute builds a new adapter and attaches
                // the load-more listener for the new query.
                new GetItemsWithQuery().execute();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                System.out.println("The new text is "+newText);
                // Each non-empty change starts a Search_Query. Plain execute runs AsyncTasks one
                // at a time, so replies are applied in typing order; clearing the box keeps the
                // last suggestions.
                queryitem=newText;
                if(!queryitem.equals(""))
                    new Search_Query().execute();
                return false;
            }
        });
        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a suggestion runs the same reset and search as a submit, using the
                // picked text as the new query.
                String item=adapterView.getItemAtPosition(i).toString();
                System.out.println("The item is "+item);
                searchView.setQueryQuietly(item);
                searchView.closeSearch();
                // Same sequence as onQueryTextSubmit: store the query, reset start, cancel any
                // pending load-more, clear the grid and fetch page one.
                SearchResults.this.query=item;
                start=0;
                if(runnable!=null)
                    handler.removeCallbacks(runnable);
                mItems.clear();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                    adapter.setLoading();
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

        // The dialog stays up until the chosen task's onPostExecute, or Show_Items, dismisses it.
        cf.progressdialog.show("");
        // A notification launch asks for results tied to one item owner; all other launches use
        // the general first load.
        if(classname.equals("MyFirebaseMessagingService"))
            new GetItemsWithQueryAndUserid().execute();
        else
            new GetItemsWithQueryInitialLoad().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first recognised phrase is placed in the search box with submit set to false, so no
        // search starts until the user submits.
        if (requestCode == MaterialSearchView.REQUEST_VOICE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                String searchWrd = matches.get(0);
                if (!TextUtils.isEmpty(searchWrd)) {
                    searchView.setQuery(searchWrd, false);
                }
            }
            return;
        }
        else
        if (requestCode == 10 && resultCode == RESULT_OK) {
            Intent i=new Intent(SearchResults.this,SearchResults.class);
            i.putExtra("query",query);
            i.putExtra("classname",classname);
            startActivity(i);
            finish();
            return;
        }
        else {
            return;
        }
    }
    /**
     * Fetches one page of search results from getitemswithquery using the current start and an end
     * of 20, and either builds the grid (first page) or adds to it (later pages).
     */
    class GetItemsWithQuery extends AsyncTask<Void, String, String> {
        /**
         * Holds the raw reply, or "error", written on the worker thread and read in onPostExecute.
         */
        String response="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            /* Creating HTTP client and connection */
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                // Sets a StrictMode policy that permits everything on the thread that runs this
                // task.
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy =
                            new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost postURL = new HttpPost(AppConfig.getitemswithquery);

                MultipartEntity multipart = new MultipartEntity();
                multipart.addPart("accesstoken",new StringBody(shardPreference.getaccesstoken()));
                multipart.addPart("userid",new StringBody(shardPreference.getuserid()));
                // query and start are read from the activity fields when the task runs, so the
                // request carries whatever values they hold at that time.
                multipart.addPart("query",new StringBody(query));
                multipart.addPart("start",new StringBody(String.valueOf(start)));
                multipart.addPart("end",new StringBody(String.valueOf(end)));
                multipart.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipart.addPart("osname", new StringBody("android"));
                postURL.setEntity(multipart);
                HttpResponse res = httpClient.execute(postURL);
                InputStream in=res.getEntity().getContent();
                /* Checking response */
                if(in!=null)
                {
                    response=convertInputStreamToString(in);
                    System.out.println("the result is "+response);
                }
                else
                {
                    response= "error";
                    System.out.println("The result is "+response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                // The client is built per request, so shutting its connection manager releases
                // that request's connections.
                httpClient.getConnectionManager().shutdown();
            }
            // The return value is never used; onPostExecute reads the response field.
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            cf.progressdialog.dismiss("");
            {
                if (response.equals("error")) {
                    cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                } else {
                    try {
                        // status, status_code and later count and data are read with getString or
                        // getJSONArray, so a missing key throws JSONException and leads to the
                        // item-list error toast.
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String statuscode = jsonObject.getString("status_code");
                        if (status.equals("true")) {
                            String count = jsonObject.getString("count");
                            JSONArray jarr=jsonObject.getJSONArray("data");
                            // A count below 1 or an empty data array shows the no-records message
                            // only for the first page; on later pages the grid is left as it is.
                            if(Integer.parseInt(count)<1)
                            {
                                if(start==0)
                                {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText(getResources().getString(R.string.lbl_searchresults_records));
                                }
                            }
                            else
                            if(jarr.length()<1)
                            {
                                if(start==0)
                                {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText(getResources().getString(R.string.lbl_searchresults_records));
                                }
                            }
                            else {
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                                // Each value is read with getString, so a row missing any key
                                // throws and ends the loop; rows added before it stay in mItems.
                                for(int i=0;i<jarr.length();i++)
                                {
                                    JSONObject jsonobjectchild=jarr.getJSONObject(i);
                                    Items_Model mModel=new Items_Model();
                                    mModel.set_itemid(jsonobjectchild.getString("itemid"));
                                    mModel.set_userid(jsonobjectchild.getString("userid"));
                                    mModel.set_name(jsonobjectchild.getString("name"));
                                    mModel.set_quantity(jsonobjectchild.getString("quantity"));
                                    mModel.set_brand(jsonobjectchild.getString("brand"));
                                    mModel.set_description(jsonobjectchild.getString("description"));
                                    mModel.set_borrow(jsonobjectchild.getString("borrow"));
                                    mModel.set_buy(jsonobjectchild.getString("buy"));
                                    mModel.set_rent(jsonobjectchild.getString("rent"));
                                    mModel.set_sell(jsonobjectchild.getString("sell"));
                                    mModel.set_lend(jsonobjectchild.getString("lend"));
                                    mModel.set_rentout(jsonobjectchild.getString("rentout"));
                                    mModel.set_giveaway(jsonobjectchild.getString("giveaway"));
                                    mModel.set_notavailable(jsonobjectchild.getString("notavailable"));
                                    mModel.set_sale_price(jsonobjectchild.getString("sale_price"));
                                    mModel.set_rental_price(jsonobjectchild.getString("rental_price"));
                                    mModel.set_from_duration(jsonobjectchild.getString("from_duration"));
                                    mModel.set_to_duration(jsonobjectchild.getString("to_duration"));
                                    mModel.set_max_time(jsonobjectchild.getString("max_time"));
                                    mModel.set_image_url(jsonobjectchild.getString("image_url"));
                                    mModel.set_created_datetime(jsonobjectchild.getString("created_datetime"));
                                    mModel.set_friend_username(jsonobjectchild.getString("friend_username"));
                                    mModel.set_friend_displayname(jsonobjectchild.getString("friend_displayname"));
                                    mModel.set_friend_profile_image(jsonobjectchild.getString("friend_profile_image"));
                                    mModel.set_friend_phone(jsonobjectchild.getString("friend_phone"));
                                    mModel.set_share_item_with(jsonobjectchild.getString("share_item_with"));
                                    mModel.set_loops(jsonobjectchild.getString("loops"));
                                    mModel.set_sold(jsonobjectchild.getString("sold"));
                                    mModel.set_gave(jsonobjectchild.getString("gave"));
                                    JSONArray jarrloopname=jsonobjectchild.getJSONArray("loopname");
                                    // loopname and images are stored as JSON text; images are also
                                    // parsed below into Images_Model objects.
                                    mModel.set_loopname(jarrloopname.toString());
                                    mModel.set_pending_request(jsonobjectchild.getString("pending_request"));
                                    JSONArray jsonArray = jsonobjectchild.getJSONArray("images");
                                    mModel.set_images(jsonArray.toString());
                                    List<Images_Model> arraylistimages=new ArrayList<>();
                                    try
                                    {
                                        // The images array is parsed again from its text; a bad
                                        // entry ends only this image loop, keeping the images read
                                        // so far, and the item is still added.
                                        JSONArray jsonArraychild=new JSONArray(jsonArray.toString());
                                        for(int j=0;j<jsonArraychild.length();j++)
                                        {
                                            JSONObject jobchild=jsonArraychild.getJSONObject(j);
                                            String imageid=jobchild.getString("id");
                                            // These two values are read and dropped, but getString
                                            // still throws if either key is missing, which ends
                                            // the image loop.
                                            jobchild.getString("userid");
                                            jobchild.getString("itemid");
                                            String imageurl=jobchild.getString("image_url");

                                            Images_Model im=new Images_Model();
                                            // Server images carry no local file path or bitmap;
                                            // type "server" with the URL and id describes them.
                                            im.set_filepath("");
                                            im.set_bitmap(null);
                                            im.set_type("server");
                                            im.set_imageurl(imageurl);
                                            im.set_imageid(imageid);
                                            arraylistimages.add(im);

                                        }
                                    }
                                    catch(JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    mModel.set_arraylistimages(arraylistimages);
                                    // DATA is the type the touch listener requires before it opens
                                    // any screen.
                                    mModel.set_type("DATA");
                                    mItems.add(mModel);
                                }
                                // For the first page a new adapter over the same mItems replaces
                                // the one from onCreate, and only that new adapter gets the
                                // load-more listener.
                                if(start==0)
                                {
                                    adapter=new Items_Adapter_Grid(SearchResults.this,mItems,recyclerView);
                                    recyclerView.setAdapter(adapter);
                                    adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                                        @Override
                                        public void onLoadMore() {
                                            Log.e("LoadMore", "Load More");

                                            // The null placeholder is added at the end and
                                            // announced at its index; with 20 rows it sits at
                                            // index 20.
                                            mItems.add(null);
                                            adapter.notifyItemInserted(mItems.size() - 1);

                                            //Load more data for reyclerview
                                            runnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    Log.e("LoadMore", "Load More2");

                                                    //Remove loading item
                                                    mItems.remove(mItems.size() - 1);
                                                    adapter.notifyItemRemoved(mItems.size());

                                                    //Load data
                                                    start=mItems.size();
                                                    new GetItemsWithQuery().execute();

                                                }
                                            };
                                            // The next page is fetched two seconds after the
                                            // placeholder appears.
                                            handler.postDelayed(runnable, 2000);

                                        }
                                    });
                                }
                                else
                                {
                                    // Later pages only refresh the existing adapter and call
                                    // setLoaded so it can ask for another page.
                                    adapter.notifyDataSetChanged();
                                    adapter.setLoaded();
                                }
                            }
                        }
                        else
                        if(statuscode.equals("403"))
                        {
                            new UpdateAppDialog(SearchResults.this).DialogUpdate();
                        }
                        else
                        if (statuscode.equals("204")) {
                            new InvalidAccessToken(SearchResults.this).ShowSessionOut();
                        }
                        else
                        if(statuscode.equals("402"))
                        {
                            // The 402 reply must carry both subscription_message and
                            // expiry_datetime; the expiry time is read only to require it, and its
                            // absence throws into the catch.
                            String expirymessage=jsonObject.getString("subscription_message");
                            jsonObject.getString("expiry_datetime");
                            // The expiry screen is started with an empty classname and the
                            // server's message.
                            Intent it=new Intent(SearchResults.this.getBaseContext(),ExpiryDialog.class);
                            it.putExtra("classname","");
                            it.putExtra("subscription_message",expirymessage);
                            SearchResults.this.startActivity(it);
                        }
                        else {
                            String result1 = jsonObject.getString("error_msg");
                            cf.show_toast(result1);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing key lands here and shows the item-list error
                        // toast.
                        cf.show_toast(getResources().getString(R.string.lbl_searchresults_itemlist));
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    /**
     * Fetches results for the query filtered by the item owner from the notification, with no
     * start or end, so the whole reply is one batch and no load-more listener is attached.
     */
    class GetItemsWithQueryAndUserid extends AsyncTask<Void, String, String> {
        /**
         * Holds the raw reply, or "error", shared between the worker thread and onPostExecute.
         */
        String response="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            /* Creating HTTP client and connection */
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy =
                            new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost postURL = new HttpPost(AppConfig.getitemswithqueryanduserid);

                MultipartEntity multipart = new MultipartEntity();
                multipart.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipart.addPart("userid", new StringBody(shardPreference.getuserid()));
                multipart.addPart("query",new StringBody(query));
                // itemuserid comes from the notification intent's userid extra.
                multipart.addPart("itemuserid",new StringBody(itemuserid));
                multipart.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipart.addPart("osname",new StringBody("android"));

                postURL.setEntity(multipart);

                HttpResponse res = httpClient.execute(postURL);
                InputStream in=res.getEntity().getContent();
                /* Checking response */
                if(in!=null)
                {
                    response=convertInputStreamToString(in);
                    System.out.println("the result is "+response);
                }
                else
                {
                    response= "error";
                    System.out.println("The result is "+response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog shown in onCreate is dismissed before the reply is handled, whatever its
            // outcome.
            cf.progressdialog.dismiss("");
            {
                if (response.equals("error")) {
                    cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String statuscode = jsonObject.getString("status_code");
                        if (status.equals("true")) {
                            String count = jsonObject.getString("count");
                            JSONArray jarr=jsonObject.getJSONArray("data");
                            // A count below 1 or an empty data array shows a not-found sentence
                            // naming the query.
                            if(Integer.parseInt(count)<1)
                            {
                                // start is 0 here because this task never changes it.
                                if(start==0)
                                {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText("Sorry the item you are looking for ");
                                    // The whole query is styled: for "drill", length 5, the span
                                    // covers 0 to 5, and the text reads "Sorry the item you are
                                    // looking for drill is no longer listed."
                                    int tb=query.length();
                                    SpannableString ss2=  new SpannableString(query);
                                    TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(SearchResults.this, R.style.text_view_style2);
                                    ss2.setSpan(textAppearanceSpan, 0, tb, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tvnorecord.append(ss2);
                                    tvnorecord.append(" is no longer listed.");
                                }
                            }
                            else
                            if(jarr.length()<1)
                            {
                                if(start==0)
                                {
                                    recyclerView.setVisibility(View.GONE);
                                    llnorecord.setVisibility(View.VISIBLE);
                                    tvnorecord.setText("Sorry the item you are looking for ");
                                    int tb=query.length();
                                    SpannableString ss2=  new SpannableString(query);
                                    TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(SearchResults.this, R.style.text_view_style2);
                                    ss2.setSpan(textAppearanceSpan, 0, tb, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tvnorecord.append(ss2);
                                    tvnorecord.append(" is no longer listed.");
                                }
                            }
                            else {
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                                // Rows are parsed as in GetItemsWithQuery, and a missing key
                                // likewise ends the loop.
                                for(int i=0;i<jarr.length();i++)
                                {
                                    JSONObject jsonobjectchild=jarr.getJSONObject(i);
                                    Items_Model mModel=new Items_Model();
                                    mModel.set_itemid(jsonobjectchild.getString("itemid"));
                                    mModel.set_userid(jsonobjectchild.getString("userid"));
                                    mModel.set_name(jsonobjectchild.getString("name"));
                                    mModel.set_quantity(jsonobjectchild.getString("quantity"));
                                    mModel.set_brand(jsonobjectchild.getString("brand"));
                                    mModel.set_description(jsonobjectchild.getString("description"));
                                    mModel.set_borrow(jsonobjectchild.getString("borrow"));
                                    mModel.set_buy(jsonobjectchild.getString("buy"));
                                    mModel.set_rent(jsonobjectchild.getString("rent"));
                                    mModel.set_sell(jsonobjectchild.getString("sell"));
                                    mModel.set_lend(jsonobjectchild.getString("lend"));
                                    mModel.set_rentout(jsonobjectchild.getString("rentout"));
                                    mModel.set_giveaway(jsonobjectchild.getString("giveaway"));
                                    mModel.set_notavailable(jsonobjectchild.getString("notavailable"));
                                    mModel.set_sale_price(jsonobjectchild.getString("sale_price"));
                                    mModel.set_rental_price(jsonobjectchild.getString("rental_price"));
                                    mModel.set_from_duration(jsonobjectchild.getString("from_duration"));
                                    mModel.set_to_duration(jsonobjectchild.getString("to_duration"));
                                    mModel.set_max_time(jsonobjectchild.getString("max_time"));
                                    mModel.set_image_url(jsonobjectchild.getString("image_url"));
                                    mModel.set_created_datetime(jsonobjectchild.getString("created_datetime"));
                                    mModel.set_friend_username(jsonobjectchild.getString("friend_username"));
                                    mModel.set_friend_displayname(jsonobjectchild.getString("friend_displayname"));
                                    mModel.set_friend_profile_image(jsonobjectchild.getString("friend_profile_image"));
                                    mModel.set_friend_phone(jsonobjectchild.getString("friend_phone"));
                                    mModel.set_share_item_with(jsonobjectchild.getString("share_item_with"));
                                    mModel.set_loops(jsonobjectchild.getString("loops"));
                                    mModel.set_sold(jsonobjectchild.getString("sold"));
                                    mModel.set_gave(jsonobjectchild.getString("gave"));
                                    JSONArray jarrloopname=jsonobjectchild.getJSONArray("loopname");
                                    mModel.set_loopname(jarrloopname.toString());
                                    mModel.set_pending_request(jsonobjectchild.getString("pending_request"));
                                    JSONArray jsonArray = jsonobjectchild.getJSONArray("images");
                                    mModel.set_images(jsonArray.toString());
                                    List<Images_Model> arraylistimages=new ArrayList<>();
                                    try
                                    {
                                        JSONArray jsonArraychild=new JSONArray(jsonArray.toString());
                                        for(int j=0;j<jsonArraychild.length();j++)
                                        {
                                            JSONObject jobchild=jsonArraychild.getJSONObject(j);
                                            String imageid=jobchild.getString("id");
                                            jobchild.getString("userid");
                                            jobchild.getString("itemid");
                                            String imageurl=jobchild.getString("image_url");

                                            Images_Model im=new Images_Model();
                                            im.set_filepath("");
                                            im.set_bitmap(null);
                                            im.set_type("server");
                                            im.set_imageurl(imageurl);
                                            im.set_imageid(imageid);
                                            arraylistimages.add(im);

                                        }
                                    }
                                    catch(JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                    mModel.set_arraylistimages(arraylistimages);
                                    mModel.set_type("DATA");
                                    mItems.add(mModel);
                                }
                                // Rows go into the adapter created in onCreate, which is only
                                // notified; no paging is set up.
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        if(statuscode.equals("403"))
                        {
                            new UpdateAppDialog(SearchResults.this).DialogUpdate();
                        }
                        else
                        if(statuscode.equals("204"))
                        {
                            new InvalidAccessToken(SearchResults.this).ShowSessionOut();
                        }
                        else
                        if(statuscode.equals("402"))
                        {
                            String expirymessage=jsonObject.getString("subscription_message");
                            jsonObject.getString("expiry_datetime");
                            Intent it=new Intent(SearchResults.this.getBaseContext(),ExpiryDialog.class);
                            it.putExtra("classname","");
                            it.putExtra("subscription_message",expirymessage);
                            SearchResults.this.startActivity(it);
                        }
                        else {
                            String result1 = jsonObject.getString("error_msg");
                            cf.show_toast(result1);
                        }
                    } catch (JSONException e) {
                        cf.show_toast(getResources().getString(R.string.lbl_searchresults_itemlist));
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Makes the first request for a normal launch against the same getitemswithquery endpoint,
     * with the current start and end set to 1, and passes the parsed reply to Show_Items.
     */
    class GetItemsWithQueryInitialLoad extends AsyncTask<Void, String, String> {
        /**
         * Holds the raw reply, or "error", for onPostExecute.
         */
        String response="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            /* Creating HTTP client and connection */
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy =
                            new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost postURL = new HttpPost(AppConfig.getitemswithquery);
                MultipartEntity multipart = new MultipartEntity();
                multipart.addPart("accesstoken",new StringBody(shardPreference.getaccesstoken()));
                multipart.addPart("userid",new StringBody(shardPreference.getuserid()));
                multipart.addPart("query",new StringBody(query));
                multipart.addPart("start",new StringBody(String.valueOf(start)));
                // Unlike GetItemsWithQuery, this request sends 1 as end.
                multipart.addPart("end",new StringBody(String.valueOf(1)));
                multipart.addPart("versioncode",new StringBody(cf.GetVersionInfo()));
                multipart.addPart("osname",new StringBody("android"));

                postURL.setEntity(multipart);
                HttpResponse res = httpClient.execute(postURL);
                InputStream in=res.getEntity().getContent();
                /* Checking response */
                if(in!=null)
                {
                    response=convertInputStreamToString(in);
                    System.out.println("the result is "+response);
                }
                else
                {
                    response= "error";
                    System.out.println("The result is "+response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        /**
         * Each path dismisses the progress dialog: here on error, at the status branch, in the
         * JSON catch, or inside Show_Items on success.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                cf.progressdialog.dismiss("");
            }
            else
            {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String status = jsonObject.getString("status");
                    String statuscode = jsonObject.getString("status_code");
                    if (status.equals("true"))
                    {
                        // Declared final so the Runnable below can capture them.
                        final String count = jsonObject.getString("count");
                        final JSONArray jarr=jsonObject.getJSONArray("data");

                        // onPostExecute already runs on the main thread, where runOnUiThread runs
                        // the Runnable at once, so Show_Items runs before this method returns.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Show_Items(count,jarr);
                            }
                        });


                    } else
                    {

                        // Dismissed first because none of the status handlers below close it.
                        cf.progressdialog.dismiss("");
                        // Same status handling as the other item tasks: 403 update, 204 session
                        // out, 402 expiry, and any other code toasts error_msg.
                        if(statuscode.equals("403"))
                        {
                            new UpdateAppDialog(SearchResults.this).DialogUpdate();
                        }
                        else
                        if(statuscode.equals("204"))
                        {
                            new InvalidAccessToken(SearchResults.this).ShowSessionOut();
                        }
                        else
                        if(statuscode.equals("402"))
                        {
                            String expirymessage=jsonObject.getString("subscription_message");
                            jsonObject.getString("expiry_datetime");
                            Intent it=new Intent(SearchResults.this.getBaseContext(),ExpiryDialog.class);
                            it.putExtra("classname","");
                            it.putExtra("subscription_message",expirymessage);
                            SearchResults.this.startActivity(it);
                        }
                        else {
                            String result1 = jsonObject.getString("error_msg");
                            cf.show_toast(result1);
                        }
                    }

                } catch (JSONException e) {
                    // Covers malformed JSON and missing keys; the dialog is closed here because
                    // Show_Items will not run.
                    cf.show_toast(getResources().getString(R.string.lbl_searchresults_itemlist));
                    e.printStackTrace();
                    cf.progressdialog.dismiss("");
                }
            }
        }
    }
    /**
     * Turns the first-load reply into rows. It reads every value of a row into locals before
     * filling the model, so a row missing a key throws before it is added. It then attaches the
     * load-more listener to the adapter from onCreate.
     */
    private void Show_Items(String count,JSONArray jarr)
    {
        try {
            // Here the empty case only swaps visibility, so tvnorecord shows whatever text the
            // layout gives it.
            if (Integer.parseInt(count) < 1) {
                if (start == 0)
                {
                    recyclerView.setVisibility(View.GONE);
                    llnorecord.setVisibility(View.VISIBLE);
                }
            } else if (jarr.length() < 1) {
                if (start == 0) {
                    recyclerView.setVisibility(View.GONE);
                    llnorecord.setVisibility(View.VISIBLE);
                }
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                llnorecord.setVisibility(View.GONE);
                // A missing key or bad number anywhere stops the parsing; the outer catch logs it
                // and closes the dialog, and rows added earlier stay in mItems without a notify.
                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject jsonobjectchild = jarr.getJSONObject(i);
                    Items_Model mModel = new Items_Model();
                    String itemid = jsonobjectchild.getString("itemid");
                    String userid = jsonobjectchild.getString("userid");
                    String name = jsonobjectchild.getString("name");
                    String quantity = jsonobjectchild.getString("quantity");
                    String brand = jsonobjectchild.getString("brand");
                    String description = jsonobjectchild.getString("description");
                    String borrow = jsonobjectchild.getString("borrow");
                    String buy = jsonobjectchild.getString("buy");
                    String rent = jsonobjectchild.getString("rent");
                    String sell = jsonobjectchild.getString("sell");
                    String lend = jsonobjectchild.getString("lend");
                    String rentout = jsonobjectchild.getString("rentout");
                    String giveaway = jsonobjectchild.getString("giveaway");
                    String notavailable = jsonobjectchild.getString("notavailable");
                    String sale_price = jsonobjectchild.getString("sale_price");
                    String rental_price = jsonobjectchild.getString("rental_price");
                    String from_duration = jsonobjectchild.getString("from_duration");
                    String to_duration = jsonobjectchild.getString("to_duration");
                    String max_time = jsonobjectchild.getString("max_time");
                    String image_url = jsonobjectchild.getString("image_url");
                    String created_datetime = jsonobjectchild.getString("created_datetime");
                    String friend_username = jsonobjectchild.getString("friend_username");
                    String friend_displayname = jsonobjectchild.getString("friend_displayname");
                    String friend_profile_image = jsonobjectchild.getString("friend_profile_image");
                    String friend_phone = jsonobjectchild.getString("friend_phone");
                    String share_item_with = jsonobjectchild.getString("share_item_with");
                    String loops = jsonobjectchild.getString("loops");
                    String sold = jsonobjectchild.getString("sold");
                    String gave = jsonobjectchild.getString("gave");
                    JSONArray jarrloopname = jsonobjectchild.getJSONArray("loopname");
                    String loopname = jarrloopname.toString();
                    String pending_request = jsonobjectchild.getString("pending_request");
                    JSONArray jsonArray = jsonobjectchild.getJSONArray("images");
                    String images = jsonArray.toString();
                    List<Images_Model> arraylistimages = new ArrayList<>();
                    // A bad image entry ends only the image loop; the images read so far are kept
                    // and the item is still added.
                    try {
                        JSONArray jsonArraychild = new JSONArray(jsonArray.toString());
                        for (int j = 0; j < jsonArraychild.length(); j++) {
                            JSONObject jobchild = jsonArraychild.getJSONObject(j);
                            String imageid = jobchild.getString("id");
                            // Read only to require the keys; a missing one throws and ends the
                            // image loop.
                            jobchild.getString("userid");
                            jobchild.getString("itemid");
                            String imageurl = jobchild.getString("image_url");

                            Images_Model im = new Images_Model();
                            im.set_filepath("");
                            im.set_bitmap(null);
                            im.set_type("server");
                            im.set_imageurl(imageurl);
                            im.set_imageid(imageid);
                            arraylistimages.add(im);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mModel.set_itemid(itemid);
                    mModel.set_userid(userid);
                    mModel.set_name(name);
                    mModel.set_quantity(quantity);
                    mModel.set_brand(brand);
                    mModel.set_description(description);
                    mModel.set_borrow(borrow);
                    mModel.set_buy(buy);
                    mModel.set_rent(rent);
                    mModel.set_sell(sell);
                    mModel.set_lend(lend);
                    mModel.set_rentout(rentout);
                    mModel.set_giveaway(giveaway);
                    mModel.set_notavailable(notavailable);
                    mModel.set_sale_price(sale_price);
                    mModel.set_rental_price(rental_price);
                    mModel.set_from_duration(from_duration);
                    mModel.set_to_duration(to_duration);
                    mModel.set_max_time(max_time);
                    mModel.set_image_url(image_url);
                    mModel.set_created_datetime(created_datetime);
                    mModel.set_friend_username(friend_username);
                    mModel.set_friend_displayname(friend_displayname);
                    mModel.set_friend_profile_image(friend_profile_image);
                    mModel.set_friend_phone(friend_phone);
                    mModel.set_share_item_with(share_item_with);
                    mModel.set_loops(loops);
                    mModel.set_sold(sold);
                    mModel.set_gave(gave);
                    mModel.set_loopname(loopname);
                    mModel.set_pending_request(pending_request);
                    mModel.set_images(images);
                    mModel.set_arraylistimages(arraylistimages);
                    // DATA marks the row as tappable for the touch listener.
                    mModel.set_type("DATA");

                    mItems.add(mModel);


                }
                // Unlike GetItemsWithQuery's first page, this keeps the adapter from onCreate and
                // adds the load-more listener to it.
                adapter.notifyDataSetChanged();
                adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        Log.e("LoadMore", "Load More");

                        // The placeholder and delayed fetch work as in GetItemsWithQuery: one null
                        // row, removed after two seconds, then start becomes the row count.
                        mItems.add(null);
                        adapter.notifyItemInserted(mItems.size() - 1);

                        //Load more data for reyclerview
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                Log.e("LoadMore", "Load More2");
                                // If removing the placeholder or starting the task throws, the
                                // error is only logged and no further page is requested.
                                try {
                                    //Remove loading item
                                    mItems.remove(mItems.size() - 1);
                                    adapter.notifyItemRemoved(mItems.size());

                                    //Load data
                                    start = mItems.size();
                                    new GetItemsWithQuery().execute();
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
            }
            } catch(Exception e){
                e.printStackTrace();
                cf.progressdialog.dismiss("");
            }
            // Runs on every path, so after an exception dismiss is called a second time.
            cf.progressdialog.dismiss("");
            System.out.println("The get items completed time is "+System.currentTimeMillis());
    }

    /**
     * Asks searchquery for names matching the partly typed text and, when rows come back, makes
     * them the search view's suggestions. It shows no dialog and reports no errors other than 403.
     */
    class Search_Query extends AsyncTask<Void, String, String> {
        /**
         * Holds the raw reply, or "error", for onPostExecute.
         */
        String response="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            /* Creating HTTP client and connection */
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy =
                            new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost postURL = new HttpPost(AppConfig.searchquery);

                MultipartEntity multipart = new MultipartEntity();
                multipart.addPart("accesstoken",new StringBody(shardPreference.getaccesstoken()));
                multipart.addPart("userid",new StringBody(shardPreference.getuserid()));
                // queryitem is the text as typed, not the last submitted query.
                multipart.addPart("query",new StringBody(queryitem));
                multipart.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipart.addPart("osname", new StringBody("android"));
                postURL.setEntity(multipart);
                HttpResponse res = httpClient.execute(postURL);
                InputStream in=res.getEntity().getContent();
                /* Checking response */
                if(in!=null)
                {
                    response=convertInputStreamToString(in);
                    System.out.println("the result is "+response);
                }
                else
                {
                    response= "error";
                    System.out.println("The result is "+response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            {
                // A reply of "error" is ignored, leaving the current suggestions in place.
                if (!response.equals("error")) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("status");
                        String statuscode = jsonObject.getString("status_code");
                        if (status.equals("true")) {
                            String count = jsonObject.getString("count");
                            JSONArray jarr=jsonObject.getJSONArray("data");
                            // Suggestions are replaced only when count is at least 1 and data has
                            // rows; otherwise the previous list stays.
                            if(Integer.parseInt(count)>=1 && jarr.length()>=1)
                            {
                                listname.clear();
                                for(int i=0;i<jarr.length();i++)
                                {
                                    JSONObject jsonobjectchild=jarr.getJSONObject(i);
                                    String name=jsonobjectchild.getString("name");
                                    listname.add(name);
                                }
                                // The array is sized to the list, so toArray fills it and returns
                                // that same array.
                                String listCopy[] = new String[listname.size()];
                                listCopy = listname.toArray(listCopy);
                                searchView.setSuggestions(listCopy);
                            }
                        }
                        else
                        if(statuscode.equals("403"))
                        {
                            new UpdateAppDialog(SearchResults.this).DialogUpdate();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
    /**
     * readLine strips line breaks and the lines are joined without separators, so "a\nb" becomes
     * "ab". A JSON reply still parses, because raw line breaks can appear only as whitespace
     * between tokens. The stream is closed whether or not reading throws.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException
    {
        // InputStreamReader without a charset uses the platform default, which is UTF-8 on
        // Android.
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }
    @Override
    public void onBackPressed() {
        // Same rule as the toolbar back icon: an Items caller is returned to by finishing, and any
        // other caller gets a new Items2 first.
        if(classname.equals("Items")) {
            finish();
        }
        else
        {
            Intent it=new Intent(SearchResults.this,Items2.class);
            it.putExtra("classname","SearchResults");
            startActivity(it);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the menu whose menu_search item opens the search view.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item opens the MaterialSearchView overlay; other items go to the default
        // handling.
        if (id == R.id.menu_search) {
            searchView.showSearch();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
