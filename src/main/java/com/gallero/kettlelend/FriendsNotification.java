/*
 * Activity that fetches the user's friend notifications from the server and lists them. onCreate
 * reads an optional "classname" extra, sets up the toolbar and views, then starts
 * GetFriendsNotification. That task posts the stored access token, user id, device time zone, app
 * version and OS name on a worker thread, then parses the JSON reply on the UI thread. A
 * successful reply zeroes the stored friend count and shows either a list backed by
 * FriendsNotification_Adapter or the no-record layout; other replies branch on status_code.
 * Toolbar back and system back share one navigation rule driven by classname and the static
 * Items2.resultcode.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsNotification extends AppCompatActivity {

    Toolbar toolbar;
    Shared_Preference shardPreference = null;
    CommonFunction cf;
    /**
     * Caller's "classname" extra, or empty when absent. A non-empty value changes back navigation
     * and is forwarded to the adapter, which passes it on when it relaunches this screen.
     */
    String classname = "";
    TextView tvnorecord;
    /**
     * Assigned only after a successful reply, so it stays null until then.
     */
    JSONArray jarr;
    RecyclerView recyclerView;
    FriendsNotification_Adapter adapter;
    LinearLayout llnorecord;

    /**
     * Must run after setContentView, because it looks up R.id.toolbar in the inflated layout.
     * onCreate calls it before classname is read, which still works because the click listener
     * reads classname at click time.
     */
    public void initToolBar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("Friends Notification");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty classname with Items2.resultcode equal to RESULT_OK restarts Items2
                // with NEW_TASK and CLEAR_TASK, which replaces the whole task; otherwise
                // updateNotificationCount is called on a new Items2 instance and only this screen
                // finishes. An empty classname starts Items2 normally and finishes this screen.
                if (!classname.equals("")) {
                    if (Items2.resultcode == RESULT_OK) {
                        Intent intent = new Intent(FriendsNotification.this, Items2.class);
                        intent.putExtra("classname", "FriendsNotification");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        new Items2().updateNotificationCount();
                        finish();
                    }
                } else {
                    Intent intent = new Intent(FriendsNotification.this, Items2.class);
                    intent.putExtra("classname", "FriendsNotification");
                    startActivity(intent);
                    FriendsNotification.this.finish();
                }
            }
        });
        // setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21, hence
        // the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colour the status bar
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightBlue_Dark));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friendnotification);
        // An animation resource of 0 turns off window transition animations for this screen.
        this.getWindow().setWindowAnimations(0);

        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);
        initToolBar();

        // Both a missing extras bundle and a missing key leave classname as "", so later equals
        // checks never see null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("classname"))
                classname = extras.getString("classname");
            else
                classname = "";
        } else
            classname = "";

        tvnorecord  = (TextView)findViewById(R.id.tvnorecords);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        llnorecord = (LinearLayout)findViewById(R.id.llnorecords);

        // cf must be built before this line, since tfmedium is read from it.
        tvnorecord.setTypeface(cf.tfmedium);

        // Started last so that the views, cf and shardPreference already exist when onPostExecute
        // uses them.
        new GetFriendsNotification().execute();
    }


    /**
     * Joins lines with their terminators dropped, so "{\"a\":\n1}" becomes "{\"a\":1}", which is
     * harmless for JSON. Closing the reader in finally also closes the underlying stream, even
     * when a read throws.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            bufferedReader.close();
        }
        return result;

    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * The reply travels through the response field rather than through the task's return value.
     */
    class GetFriendsNotification extends AsyncTask<Void, String, String> {

        /**
         * "error" if the request throws or has no body, which shows the server-down toast.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown before the request; onPostExecute dismisses it on every path.
            cf.progressdialog.show("");
        }


        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                // Relaxes the StrictMode thread policy for the thread running this task.
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.getfriendsnotification);
                MultipartEntity entity = new MultipartEntity();
                // Five multipart form fields; the server's reply decides what onPostExecute shows.
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("time_zone", new StringBody(TimeZone.getDefault().getID()));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));
                httppost.setEntity(entity);

                // Any HTTP status that comes with a body reaches the JSON parsing in
                // onPostExecute.
                HttpResponse httpresponse = httpclient.execute(httppost);
                InputStream in = httpresponse.getEntity().getContent();
                if (in != null) {
                    response = convertInputStreamToString(in);
                    System.out.println("the result is " + response);

                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                // Runs after success and after any exception, releasing the client's connections.
                httpclient.getConnectionManager().shutdown();
            }
            // onPostExecute ignores this null and reads the response field instead.
            return null;
        }

        protected void onPostExecute(final String str1) {
            super.onPostExecute(str1);
            cf.progressdialog.dismiss("");
            // "error" is the sentinel set in doInBackground; every other value is parsed as JSON.
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    // Both keys are read before branching, so a reply without status_code throws
                    // even when status is "true" and ends in the generic toast.
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    if (status.equals("true")) {

                        // Reset before the count check, so every successful reply clears the
                        // stored friend count, even one with no rows.
                        shardPreference.setfriendcount(0);//make count to 0
                        String count = json.getString("count");
                        jarr = json.getJSONArray("data");
                        // The list shows only when count parses to at least 1 and data is
                        // non-empty. For example, count "3" with an empty data array shows the
                        // no-record layout. A non-numeric count throws NumberFormatException,
                        // which the JSONException handler below does not catch.
                        if(Integer.parseInt(count)>=1) {
                            if (jarr.length() >= 1) {
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                                adapter = new FriendsNotification_Adapter(FriendsNotification.this, jarr,classname);
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                // Each call adds another divider, but this task runs only once per
                                // activity instance from onCreate.
                                recyclerView.addItemDecoration(new DividerItemDecoration(FriendsNotification.this, LinearLayoutManager.VERTICAL));
                                recyclerView.setAdapter(adapter);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                            }
                        } else {
                            recyclerView.setVisibility(View.GONE);
                            llnorecord.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 403 opens the update dialog, 204 the session-out flow, 402 the expiry
                        // screen, and any other code toasts the server's error_msg.
                        if (status_code.equals("403")) {
                            new UpdateAppDialog(FriendsNotification.this).DialogUpdate();
                        } else if (status_code.equals("204")) {
                            new InvalidAccessToken(FriendsNotification.this).ShowSessionOut();
                        } else if (status_code.equals("402")) {
                            String subscription_message = json.getString("subscription_message");
                            // The value is discarded, but the key must exist: without it getString
                            // throws and the generic toast appears instead of the expiry screen.
                            json.getString("expiry_datetime");
                            Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                            intent.putExtra("classname", "");
                            intent.putExtra("subscription_message", subscription_message);
                            startActivity(intent);
                        } else {
                            String msg = json.getString("error_msg");
                            cf.show_toast(msg);
                        }
                    }
                } catch (JSONException e) {
                    // Reached for a body that is not JSON and for any required key that is
                    // missing.
                    cf.show_toast(getResources().getString(R.string.lbl_friendnotification));
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar navigation listener, so the two must be changed together. The
        // RESULT_OK branch does not call finish() because CLEAR_TASK already removes this
        // activity.
        if (!classname.equals("")) {
            if (Items2.resultcode == RESULT_OK) {
                Intent intent = new Intent(FriendsNotification.this, Items2.class);
                intent.putExtra("classname", "FriendsNotification");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                new Items2().updateNotificationCount();
                finish();
            }
        } else {
            Intent intent = new Intent(FriendsNotification.this, Items2.class);
            intent.putExtra("classname", "FriendsNotification");
            startActivity(intent);
            finish();
        }
    }
}
