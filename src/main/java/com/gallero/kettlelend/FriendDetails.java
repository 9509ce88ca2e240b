/*
 * Shows one friend's profile picture, name and the loops they are in, and lets the user unfriend
 * them. onCreate reads the friend from the intent extras and starts GetFriendDetails. The same
 * task runs again when PickALoop returns RESULT_OK. Unfriending first asks for confirmation, then
 * runs UnFriend, which on success goes back to Friends. Both tasks post the same multipart fields
 * and store the body in their response field, using "error" for a failed request. They then branch
 * on the JSON status and status_code.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.support.ButtonFlat;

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

public class FriendDetails extends AppCompatActivity {

    CommonFunction cf;
    RecyclerView recyclerView;
    FriendDetails_Adapter adapter;
    /**
     * Filled from intent extras. The requests send the user id from shared preferences, and the
     * loop count shown comes from the response rather than these fields.
     */
    String userid, friend_id, friend_username, friend_displayname,loop_count;
    TextView tvname, tvnorecord,tvinloop, tvaddfriendstoloops;
    LinearLayout llnorecord;
    ButtonFlat btnunfriend;
    RelativeLayout rladdfriendstoloops;
    /**
     * The "data" array from the last successful details response, handed to the adapter.
     */
    JSONArray jarr;
    Shared_Preference shardPreference = null;
    RoundedImageView ivprofileimage;
    ProgressBar progressBar;
    Toolbar toolbar;

    /**
     * Sets up the toolbar. Its back icon acts like onBackPressed: it starts Friends and finishes
     * this screen.
     */
    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Friend Details");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FriendDetails.this, Friends.class);
                startActivity(intent);
                finish();
            }
        });
        // setStatusBarColor exists only from Lollipop, so older devices keep the theme's status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightGreen_Dark));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frienddetails);

        cf = new CommonFunction(FriendDetails.this);
        shardPreference = new Shared_Preference(FriendDetails.this);
        initToolBar();
        Bundle extras = getIntent().getExtras();
        // With no extras, every friend field stays null, including the friend_id sent in both
        // requests.
        if (extras != null) {

            userid=extras.getString("userid");
            friend_id = extras.getString("friend_id");
            friend_username = extras.getString("friend_username");
            friend_displayname = extras.getString("friend_displayname");
            loop_count=extras.getString("loop_count");
        }
        tvname = (TextView) findViewById(R.id.tvname);
        tvinloop = (TextView) findViewById(R.id.tvinloop);
        tvnorecord = (TextView) findViewById(R.id.tvnorecords);
        ivprofileimage = (RoundedImageView) findViewById(R.id.ivprofileimage);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        llnorecord = (LinearLayout) findViewById(R.id.llnorecords);
        tvaddfriendstoloops = (TextView) findViewById(R.id.tvaddfriendstoloops);
        rladdfriendstoloops = (RelativeLayout) findViewById(R.id.rladdfriendstoloops);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        btnunfriend = (ButtonFlat) findViewById(R.id.btnunfriend);

        tvname.setTypeface(cf.tfmedium);
        tvinloop.setTypeface(cf.tfmedium);
        tvnorecord.setTypeface(cf.tfmedium);
        tvaddfriendstoloops.setTypeface(cf.tfmedium);
        tvname.setText(friend_displayname);

        // The load runs as soon as the views are set up. Its results fill the views later, in
        // onPostExecute.
        new GetFriendDetails().execute();
        rladdfriendstoloops.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the loop picker for this friend under request code 1. "classname" tells
                // the picker which screen called it.
                Intent intent=new Intent(FriendDetails.this,PickALoop.class);
                intent.putExtra("friend_id",friend_id);
                intent.putExtra("classname","FriendDetails");
                startActivityForResult(intent,1);
            }
        });
        btnunfriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog_Unfriend();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 with RESULT_OK reloads, so the loop list shows any loop just added. A
        // cancelled pick leaves the screen as it is.
        if (requestCode==1) {
            if (resultCode==RESULT_OK){

            new GetFriendDetails().execute();
            }
        }
    }

    /**
     * Fetches the friend's details. The body goes through the response field, not the return
     * value: doInBackground returns null, so onPostExecute ignores its result argument.
     */
    class GetFriendDetails extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown before the request and dismissed at the start of onPostExecute, on every path.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg0) {

            HttpClient client = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                // Replaces the thread policy of the background thread with one that permits
                // everything.
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httppost;
                // Posts the access token and user id from shared preferences, the friend id, the
                // app version and "android".
                httppost = new HttpPost(AppConfig.getfrienddetails);
                MultipartEntity mEntity = new MultipartEntity();

                mEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                mEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                mEntity.addPart("friend_id", new StringBody(friend_id));
                mEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                mEntity.addPart("osname", new StringBody("android"));

                httppost.setEntity(mEntity);


                HttpResponse httpresponse = client.execute(httppost);
                HttpEntity httpentity = httpresponse.getEntity();

                InputStream is = httpentity.getContent();

                // A null content stream or a failed request is turned into the "error" marker,
                // which shows the server-down toast.
                if (is != null) {
                    response = convertInputStreamToString(is);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                // Runs on success and on failure, shutting down this task's client.
                client.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            cf.progressdialog.dismiss("");
            // Any exception or missing body produces "error". A body that is literally "error"
            // takes this path too.
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    // The body must be a JSON object with string fields status and status_code. If
                    // a key is missing, getString throws JSONException, which shows the
                    // lbl_frienddetais toast below.
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    if (status.equals("true")) {
                        String profile_image=json.getString("profile_image");
                        // Glide fetches the picture, caching it on disk. Both listener callbacks
                        // hide the progress bar. Returning false lets Glide go on with its default
                        // handling.
                        Glide.with(FriendDetails.this)
                                .load(profile_image)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .listener(new RequestListener<String, GlideDrawable>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                        progressBar.setVisibility(ProgressBar.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        progressBar.setVisibility(ProgressBar.GONE);
                                        return false;
                                    }
                                })
                                .into(ivprofileimage);
                        String loop_count=json.getString("loop_count");
                        jarr = json.getJSONArray("data");
                        // The list appears only if the loop count is at least 1 and "data" has
                        // items. Example: count "2" with an empty array, or count "0", shows the
                        // empty state. A non-numeric count throws NumberFormatException, which the
                        // JSONException handler does not catch.
                        if (Integer.parseInt(loop_count)>=1)
                        {
                            if (jarr.length() >= 1) {
                                recyclerView.setVisibility(View.VISIBLE);
                                tvinloop.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);
                                // A new adapter and layout manager are made on each load, so a
                                // reload replaces the list entirely.
                                adapter = new FriendDetails_Adapter(FriendDetails.this, jarr,friend_id);
                                RecyclerView.LayoutManager mLayoutManager=new LinearLayoutManager(getApplicationContext());
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                            } else {
                                recyclerView.setVisibility(View.GONE);
                                tvinloop.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            recyclerView.setVisibility(View.GONE);
                            tvinloop.setVisibility(View.GONE);
                            llnorecord.setVisibility(View.VISIBLE);
                        }
                    } else {

                        // On failure, 403 asks the user to update the app and 204 ends the
                        // session. 402 opens ExpiryDialog with the server's subscription message.
                        // Any other code toasts error_msg.
                        if (status_code.equals("403")) {
                            new UpdateAppDialog(FriendDetails.this).DialogUpdate();

                        } else if (status_code.equals("204")) {
                            new InvalidAccessToken(FriendDetails.this).ShowSessionOut();

                        } else if (status_code.equals("402")) {
                            String subscription_message = json.getString("subscription_message");
                            json.getString("expiry_datetime");
                            // ExpiryDialog gets an empty classname along with the subscription
                            // message.
                            Intent in = new Intent(getBaseContext(),
                                    ExpiryDialog.class);
                            in.putExtra("classname","");
                            in.putExtra("subscription_message",subscription_message);
                            startActivity(in);
                        } else {
                            String error_msg = json.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException jsone) {
                    cf.show_toast(getResources().getString(R.string.lbl_frienddetais));
                    jsone.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the stream line by line and joins the lines without their breaks: "a\nb" becomes "ab".
     * This is harmless for JSON, where line breaks are only whitespace. The stream is closed even
     * if reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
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
     * Back always opens Friends and finishes this screen instead of returning to whatever screen
     * came before.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(FriendDetails.this, Friends.class);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the unfriend confirmation. The dialog is shown first and its content set afterwards
     * through its window. Clearing the two focus flags lets the window take focus and the soft
     * keyboard. Because it is not cancelable, only Yes or No closes it.
     */
    private void Dialog_Unfriend() {
        final AlertDialog dialog = new AlertDialog.Builder(FriendDetails.this).create();
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        LayoutInflater factory = LayoutInflater.from(FriendDetails.this);
        final View textEntryView = factory.inflate(R.layout.dialog_unfriend, null);
        textEntryView.setFocusable(true);
        textEntryView.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(textEntryView);

        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        ButtonFlat btnyes = (ButtonFlat) window.findViewById(R.id.btnyes);
        ButtonFlat btnno = (ButtonFlat) window.findViewById(R.id.btnno);
        tvtitle.setTypeface(cf.tfmedium);

        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes closes the dialog before starting UnFriend, so only the progress dialog
                // remains on screen.
                dialog.dismiss();
                new UnFriend().execute();
            }
        });
        btnno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Removes the friend by posting the same fields as GetFriendDetails to AppConfig.unfriend. Its
     * result also travels through the response field.
     */
    class UnFriend extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg0) {

            HttpClient client = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httppost;
                httppost = new HttpPost(AppConfig.unfriend);
                MultipartEntity mEntity = new MultipartEntity();

                mEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                mEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                mEntity.addPart("friend_id", new StringBody(friend_id));
                mEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                mEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(mEntity);

                //making server call
                HttpResponse httpresponse = client.execute(httppost);
                HttpEntity httpentity = httpresponse.getEntity();

                InputStream is = httpentity.getContent();

                if (is != null) {
                    response = convertInputStreamToString(is);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                client.getConnectionManager().shutdown();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


            cf.progressdialog.dismiss("");
            if (response.equals("error")) {

                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    // On success the server's error_msg is shown as the confirmation text, then
                    // Friends opens and this screen finishes. If error_msg is missing, the
                    // JSONException handler shows lbl_unfriend and the screen stays open.
                    if (status.equals("true")) {
                        String error_msg = json.getString("error_msg");
                        cf.show_toast(error_msg);
                        Intent intent=new Intent(FriendDetails.this,Friends.class);
                        startActivity(intent);
                        finish();

                    } else {
                        // Failure codes are handled the same way as in GetFriendDetails.
                        if (status_code.equals("403")) {
                            new UpdateAppDialog(FriendDetails.this).DialogUpdate();

                        } else if (status_code.equals("204")) {
                            new InvalidAccessToken(FriendDetails.this).ShowSessionOut();

                        } else if (status_code.equals("402")) {
                            String subscription_message = json.getString("subscription_message");
                            json.getString("expiry_datetime");
                            Intent in = new Intent(getBaseContext(),
                                    ExpiryDialog.class);
                            in.putExtra("classname","");
                            in.putExtra("subscription_message",subscription_message);
                            startActivity(in);
                        } else {
                            String error_msg = json.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException jsone) {
                    cf.show_toast(getResources().getString(R.string.lbl_unfriend));
                    jsone.printStackTrace();
                }
            }
        }
    }
}
