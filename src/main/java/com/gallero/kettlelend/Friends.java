/*
 * Shows the signed-in user's friends in a RecyclerView on a navigation-drawer screen. onCreate
 * sets up the toolbar, drawer and views, then starts GetFriendsList, which posts the stored access
 * token, user id and version info to AppConfig.getfriendslist. A successful reply's "data" array
 * is kept in jarr and handed to Friends_Adapter, and the row touch listener reads that same jarr
 * to open FriendDetails. Failure codes lead to an update dialog, a session-out notice, an expiry
 * screen or a toast. A back press first closes an open drawer; otherwise leaving needs a second
 * press within five seconds.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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

public class Friends extends AppCompatActivity {

    TextView tvnameheader, tvloopheader, tvnorecord;
    LinearLayout llnorecord;
    RelativeLayout rlheader;
    FloatingActionButton fab;
    RecyclerView recyclerView;
    Friends_Adapter adapter;
    /**
     * Set only by a successful load; the click handler indexes into this same array, so row
     * positions must match the adapter built from it.
     */
    JSONArray jarr;
    CommonFunction cf;
    Shared_Preference shardPreference = null;
    /**
     * True for five seconds after the first back press; a second press in that window leaves the
     * screen.
     */
    private boolean backPressedToExitOnce = false;


    /**
     * Must run after setContentView, since it finds the toolbar, drawer and navigation view by id.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Friends");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        // Set the drawer toggle as the DrawerListener
        drawer.setDrawerListener(toggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        toggle.syncState();

        // Customize NavigationView View
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new CustomNavigationListener(this,
                navigationView, drawer, R.id.nav_friends));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends);
        getWindow().setWindowAnimations(0);

        // Both are created before GetFriendsList starts, since the task reads them on its worker
        // and UI threads.
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);

        initToolbar();

        tvloopheader = (TextView) findViewById(R.id.tvloopsheader);
        tvnameheader = (TextView) findViewById(R.id.tvnameheader);
        tvnorecord = (TextView) findViewById(R.id.tvnorecords);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        rlheader = (RelativeLayout) findViewById(R.id.rlheader);

        llnorecord = (LinearLayout) findViewById(R.id.llnorecords);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        //typeface
        tvloopheader.setTypeface(cf.tfmedium);
        tvnameheader.setTypeface(cf.tfmedium);
        tvnorecord.setTypeface(cf.tfmedium);

        // Rows appear only once onPostExecute installs the adapter, so no click reaches the
        // listener below before jarr is set.
        new GetFriendsList().execute();

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(),
                recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // All six fields must be present, or getString throws before the intent is built
                // and the tap only logs it; "id" is read without keeping its value, so a missing
                // id also stops the tap.
                try {
                    JSONObject json = jarr.getJSONObject(position);
                    json.getString("id");
                    String userid = json.getString("userid");
                    String friend_id = json.getString("friend_id");
                    String friend_username = json.getString("friend_username");
                    String friend_displayname = json.getString("friend_displayname");
                    String loop_count = json.getString("loop_count");

                    Intent i1 = new Intent(Friends.this, FriendDetails.class);
                    i1.putExtra("userid", userid);
                    i1.putExtra("friend_id", friend_id);
                    i1.putExtra("friend_username", friend_username);
                    i1.putExtra("friend_displayname", friend_displayname);
                    i1.putExtra("loop_count", loop_count);
                    startActivity(i1);
                    // finish() takes this list off the back stack, so it is not left underneath
                    // FriendDetails.
                    finish();


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Long presses are ignored.
            @Override
            public void onLongClick(View view, int position) {

            }
        }));


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike a row tap, this leaves Friends open beneath AddFriends.
                Intent i1 = new Intent(Friends.this, AddFriends.class);
                startActivity(i1);
            }
        });
    }

    /**
     * Fetches the friend list; doInBackground always returns null, so onPostExecute reads the
     * response field, which holds the body text or "error".
     */
    class GetFriendsList extends AsyncTask<Void, String, String> {

        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... voids) {

            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httppost = new HttpPost(AppConfig.getfriendslist);
                MultipartEntity reqEntity = new MultipartEntity();
                // Credentials come from Shared_Preference; no friend- or row-specific field is
                // sent.
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(reqEntity);
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                InputStream in = resEntity.getContent();
                if (in != null) {

                    this.response = convertInputStreamToString(in);
                    System.out.println("the result is " + this.response);
                } else {
                    this.response = "error";
                    System.out.println("The result is " + this.response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // This assigns the task's String field, since the local HttpResponse is scoped to
                // the try block.
                response = "error";
            } finally {
                // Shuts the client down on success and failure alike, releasing its connections.
                httpclient.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cf.progressdialog.dismiss("");
            // "error" is set when the request threw or the reply had no body stream.
            if (response.equals("error")) {

                cf.show_toast(getResources().getString(R.string.lbl_serverdown));

            } else {
                try {

                    JSONObject json = new JSONObject(response);

                    // status and status_code are required on every reply; error_msg is read only
                    // in the final fallback branch.
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    if (status.equals("true")) {
                        String count = json.getString("count");
                        jarr = json.getJSONArray("data");
                        // count is parsed as an int; for example "3" with a three-element data
                        // array shows the list, while "0" shows the empty state even if data has
                        // entries.
                        if (Integer.parseInt(count) >= 1) {

                            // Both the count and the array length must be at least one; otherwise
                            // the header and list are hidden and the no-records view is shown.
                            if (jarr.length() >= 1) {
                                recyclerView.setVisibility(View.VISIBLE);
                                rlheader.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);

                                // Each successful load sets a new adapter and layout manager,
                                // replacing any earlier ones.
                                adapter = new Friends_Adapter(Friends.this, jarr);
                                final LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                                recyclerView.setLayoutManager(layoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                rlheader.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                            }
                        } else {

                            recyclerView.setVisibility(View.GONE);
                            rlheader.setVisibility(View.GONE);
                            llnorecord.setVisibility(View.VISIBLE);

                        }
                    } else {
                        // getString turns a numeric code into its text, so both 403 and "403"
                        // match these comparisons.
                        if (status_code.equals("403")) {
                            new UpdateAppDialog(Friends.this).DialogUpdate();
                        } else if (status_code.equals("204")) {
                            new InvalidAccessToken(Friends.this).ShowSessionOut();
                        } else if (status_code.equals("402")) {
                            // A 402 reply must carry subscription_message and expiry_datetime; the
                            // expiry value is discarded, but if it is missing, getString throws
                            // into the catch.
                            String subscription_message = json.getString("subscription_message");
                            json.getString("expiry_datetime");

                            Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                            intent.putExtra("classname", "");
                            intent.putExtra("subscription_message", subscription_message);
                            startActivity(intent);

                        } else {
                            String error_msg = json.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }


                } catch (JSONException e) {
                    // A missing field or an unparsable body ends here with the friends-list toast.
                    cf.show_toast(getResources().getString(R.string.lbl_friends_friendslist));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins the body's lines with their line breaks dropped; an empty body gives "" and the stream
     * is closed even if reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } finally {
            inputStream.close();
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press without arming the exit flag.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedToExitOnce) {
                super.onBackPressed();
            } else {
                backPressedToExitOnce = true;
                cf.show_toast(getResources().getString(R.string.lbl_backpressed));
                // A no-argument Handler posts to the current thread's looper, here the UI thread,
                // so the flag is reset on the same thread that reads it, 5000 ms after the first
                // press.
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
