/*
 * Lets the user pick one friend and add them to a loop whose id and name arrive as launch extras.
 * onCreate starts GetFriendsList, whose onPostExecute keeps the returned data array in jarr and
 * binds it to a FromFriendsList_Adapter. A row tap reads jarr at that position, saves friend_id
 * and opens the confirm dialog. Confirming stamps created_datetime and starts
 * AddFriendsToLoopsServer, which posts loopid, friend_id and that timestamp. Both tasks pass their
 * outcome through a response field, and the toolbar back arrow and the back key both reopen
 * LoopDetails with the same loop extras.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendsToLoops2 extends AppCompatActivity {

    TextView tvnorecord;
    CommonFunction cf;
    Shared_Preference shardPreference = null;
    Toolbar toolbar;
    RecyclerView recyclerView;
    /**
     * Data array from the last successful friends-list reply, and null until then. The row click
     * handler indexes it with the adapter position. This works because the same array is handed to
     * the adapter, so row order and array order match.
     */
    JSONArray jarr = null;
    /**
     * Filled from the friends-list reply. count is parsed as an integer to choose between the list
     * and the no-records view, and status selects the success branch.
     */
    String count="",status="";
    LinearLayout llnorecord;
    /**
     * loopid and loopname come from the launch extras and are handed back to LoopDetails on back
     * navigation. friend_id and created_datetime are written on the UI thread just before
     * AddFriendsToLoopsServer starts, and are read from its worker thread.
     */
    String loopid, loopname, friend_id, created_datetime;
    FromFriendsList_Adapter adapter;

    public void initToolBar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Add Friends To Loops");

        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        // Mirrors onBackPressed: it reopens LoopDetails with the same loop extras and finishes
        // this screen rather than simply popping it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddFriendsToLoops2.this,LoopDetails.class);
                i.putExtra("loopid",loopid);
                i.putExtra("loopname",loopname);
                startActivity(i);
                finish();
            }
        });

        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar. The system-bar flag is needed for the color to be drawn.
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.PrimaryColor_Orange_Dark));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addfriendstoloops2);
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);
        initToolBar();

        Bundle extras = this.getIntent().getExtras();
        // Without extras, loopid and loopname stay null, and they are passed on as null to
        // LoopDetails on back navigation.
        if (extras != null){
            loopid = extras.getString("loopid");
            loopname = extras.getString("loopname");
        }

        tvnorecord = (TextView) findViewById(R.id.tvnorecords);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        llnorecord = (LinearLayout) findViewById(R.id.llnorecords);

        tvnorecord.setTypeface(cf.tfmedium);

        // The list loads asynchronously. Until its reply is handled, jarr is null and the
        // RecyclerView has no adapter, so there are no rows to tap.
        new GetFriendsList().execute();

        recyclerView.addOnItemTouchListener(
                new RecyclerTouchListener(AddFriendsToLoops2.this, recyclerView, new ClickListener() {
                    @Override
                    public void onClick(View view, int position) {
                        try {
                            // getString throws JSONException when a key is missing, so a row
                            // lacking any of these six keys ends in the catch below and no dialog
                            // opens. Only friend_id outlives this handler; it is kept in the field
                            // that the add task reads.
                            JSONObject obj = jarr.getJSONObject(position);
                            /*friend_id, friend_username,userid,id,loop_count,friend_displayname*/
                            String id = obj.getString("id");
                            String userid = obj.getString("userid");
                            friend_id = obj.getString("friend_id");
                            String friend_username = obj.getString("friend_username");
                            String friend_displayname = obj.getString("friend_displayname");
                            String loop_count = obj.getString("loop_count");

                            Confirm_Add_To_Loops();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                })
        );

    }

    private void Confirm_Add_To_Loops() {

        // show() runs before the window content is replaced because the AlertDialog installs its
        // own layout when first shown, which would otherwise overwrite the custom view.
        final AlertDialog dialog = new AlertDialog.Builder(AddFriendsToLoops2.this).create();
        dialog.show();
        // Clearing these two flags lets views in the dialog take focus and receive the soft
        // keyboard, which SOFT_INPUT_STATE_VISIBLE then asks to open.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = dialog.getWindow();
        View view = LayoutInflater.from(AddFriendsToLoops2.this).inflate(R.layout.dialog_confirm_addtoloops, null);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(view);
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);

        ButtonFlat btnconfirm = (ButtonFlat) window.findViewById(R.id.btnconfirm);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);

        tvtitle.setTypeface(cf.tfregular);

        /*Click Event Call Here*/

        btnconfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The confirm dialog closes before the request starts, so only the task's progress
                // dialog is left on screen.
                dialog.dismiss();

                Calendar c = Calendar.getInstance();
                int year1 = c.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so adding 1 maps January from 0 to 1 and December
                // from 11 to 12. HOUR_OF_DAY gives the 24-hour value, 0 to 23.
                int month1 = c.get(Calendar.MONTH) + 1;
                int day1 = c.get(Calendar.DAY_OF_MONTH);

                int hr24 = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                int sec = c.get(Calendar.SECOND);
                // Builds a local-time stamp shaped year-month-day hour:minute:second, with each
                // part passed through cf.checkDigit. The device clock and time zone decide the
                // value sent to the server.
                created_datetime = cf.checkDigit(year1) + "-" + cf.checkDigit(month1)
                        + "-" + cf.checkDigit(day1) + " " + cf.checkDigit(hr24)
                        + ":" + cf.checkDigit(min) + ":" + cf.checkDigit(sec);

                // Must stay after created_datetime is set, because doInBackground reads that field
                // and friend_id when it builds the request.
                new AddFriendsToLoopsServer().execute();

            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /*Call Webservice*/

    class GetFriendsList extends AsyncTask<Void,String,String> {

        /**
         * Carries the outcome between the task's two threads. doInBackground stores either the raw
         * reply or the marker "error", and onPostExecute reads it back, since doInBackground
         * itself returns null.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                // Posts a multipart form with the stored access token and user id to the
                // friends-list endpoint from AppConfig.
                HttpPost post = new HttpPost(AppConfig.getfriendslist);

                MultipartEntity entity = new MultipartEntity();
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                post.setEntity(entity);
                HttpResponse response1 = client.execute(post);
                InputStream inputStream = response1.getEntity().getContent();
                // A missing body stream is reported the same way as any exception: through the
                // "error" marker, which onPostExecute turns into the server-down toast.
                if (inputStream != null)
                {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                }
                else
                {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                response = "error";
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, releasing the client's connections after each
                // request.
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    // status_code is read before status is checked, so a reply without it throws
                    // and falls to the generic toast even when status is "true". The branches are:
                    // "true" shows the list, 204 runs the session-out flow, 402 opens
                    // ExpiryDialog, and anything else toasts error_msg.
                    JSONObject j1 = new JSONObject(response);
                    status = j1.getString("status");
                    String status_code = j1.getString("status_code");

                    if (status.equals("true")) {

                        count = j1.getString("count");

                        jarr = j1.getJSONArray("data");

                        // The list shows only when both the count field and the data array length
                        // are at least one. A reply with count "3" but an empty array, or with
                        // count "0", gets the no-records view.
                        if(Integer.parseInt(count) >= 1)
                        {
                            if(jarr.length() >= 1)
                            {
                                recyclerView.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                                // The adapter receives the same jarr that the click handler reads,
                                // which keeps positions aligned.
                                adapter=new FromFriendsList_Adapter(AddFriendsToLoops2.this,jarr);

                                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AddFriendsToLoops2.this);

                                recyclerView.setLayoutManager(linearLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                            }
                            else{
                                recyclerView.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                            }
                        }
                        else{
                            recyclerView.setVisibility(View.GONE);
                            llnorecord.setVisibility(View.VISIBLE);
                        }
                    }
                    else if(status_code.equals("204")){
                        InvalidAccessToken iat = new InvalidAccessToken(AddFriendsToLoops2.this);
                        iat.ShowSessionOut();
                    }
                    else if(status_code.equals("402")){
                        // Both keys are required here, since getString throws when one is missing.
                        // Only subscription_message, with an empty classname, is passed to
                        // ExpiryDialog.
                        String subscription_message = j1.getString("subscription_message");
                        String expiry_datetime = j1.getString("expiry_datetime");
                        Intent i = new Intent(getBaseContext(),ExpiryDialog.class);
                        i.putExtra("classname","");
                        i.putExtra("subscription_message",subscription_message);
                        startActivity(i);
                    }
                    else {
                        String errormsg = j1.getString("error_msg");
                        cf.show_toast(errormsg);
                    }

                } catch (JSONException je) {
                    // Any malformed or incomplete reply ends here with the friends-list error
                    // text.
                    cf.show_toast(getResources().getString(R.string.lbl_addfriends_friendlist));
                    je.printStackTrace();
                }
            }
        }
    }

    /*Call Webservice*/

    class AddFriendsToLoopsServer extends AsyncTask<Void,String,String> {

        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                // Follows the same request pattern as GetFriendsList, adding the loop id, chosen
                // friend, timestamp and app version fields to the form.
                HttpPost post = new HttpPost(AppConfig.addfriendstoloops);

                MultipartEntity entity = new MultipartEntity();
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("loopid", new StringBody(loopid));
                entity.addPart("friend_id", new StringBody(friend_id));
                entity.addPart("created_datetime", new StringBody(created_datetime));
                // The version code and OS name go with the request, and a 403 reply to it opens
                // the app-update dialog below.
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));

                post.setEntity(entity);
                HttpResponse response1 = client.execute(post);
                InputStream inputStream = response1.getEntity().getContent();
                if (inputStream != null)
                {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                }
                else
                {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                response = "error";
                e.printStackTrace();
            } finally {
                client.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject j1 = new JSONObject(response);
                    String status = j1.getString("status");
                    String status_code = j1.getString("status_code");
                    // error_msg is required in every reply, success or not, because it is also the
                    // text shown on success.
                    String error_msg = j1.getString("error_msg");

                    // On success only the server's message is toasted. The screen and its list
                    // stay as they are, so the user can add another friend.
                    if (status.equals("true")) {
                        cf.show_toast(error_msg);
                    } else {
                        if (status_code.equals("403")) {
                            UpdateAppDialog uad = new UpdateAppDialog(AddFriendsToLoops2.this);
                            uad.DialogUpdate();
                        }
                        else if (status_code.equals("204")) {
                            InvalidAccessToken iat = new InvalidAccessToken(AddFriendsToLoops2.this);
                            iat.ShowSessionOut();
                        }
                        else if(status_code.equals("402")){
                            String subscription_message = j1.getString("subscription_message");
                            String expiry_datetime = j1.getString("expiry_datetime");
                            Intent i = new Intent(getBaseContext(),ExpiryDialog.class);
                            i.putExtra("classname","");
                            i.putExtra("subscription_message",subscription_message);
                            startActivity(i);
                        }
                        else {
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException je) {
                    cf.show_toast(getResources().getString(R.string.lbl_addfriends_user));
                    je.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the body line by line and concatenates the lines, closing the stream in finally even
     * when reading fails. readLine strips line breaks, so a body of the three lines "{", "\"a\":1"
     * and "}" comes back as the single line {"a":1}. The reader decodes with the platform default
     * charset.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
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

    /**
     * Replaces the default back behaviour. Instead of returning to whatever launched this screen,
     * it opens a fresh LoopDetails for the same loop and finishes.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(AddFriendsToLoops2.this, LoopDetails.class);
        i.putExtra("loopid",loopid);
        i.putExtra("loopname",loopname);
        startActivity(i);
        finish();
    }
}
