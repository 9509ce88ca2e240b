/*
 * Collects the user's first name, last name and e-mail, saves them on the server, and stores them
 * locally together with a username. The fields start from the stored profile. A tap on save trims
 * the three values into fields, which UpdateUserInfo later reads in the background. It requires a
 * first name and an e-mail that passes cf.eMailValidation before posting with the session's token
 * and user id. On success it writes the profile to Shared_Preference and continues to Items2 with
 * classname "splashscreen". Error codes lead to the update dialog, session-out or the subscription
 * screen.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.support.ButtonRectangle;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opened by SplashScreen while the session has no username. Saves the user's name and e-mail and
 * must leave a username behind, or SplashScreen comes back here; then it goes on as SplashScreen
 * would.
 */
public class GetUserDetails extends AppCompatActivity {
    CommonFunction cf;
    Shared_Preference shardPreference;
    EditText etfirstname, etlastname, etemail;
    String strfirstname, strlastname, stremail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getuserdetails);
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.lbl_getuserdetails_title);
        setSupportActionBar(toolbar);

        etfirstname = (EditText) findViewById(R.id.etfirstname);
        etlastname = (EditText) findViewById(R.id.etlastname);
        etemail = (EditText) findViewById(R.id.etemail);
        // Prefilled from the stored profile, so the user only has to complete what is missing.
        etfirstname.setText(shardPreference.getfirstname());
        etlastname.setText(shardPreference.getlastname());
        etemail.setText(shardPreference.getemail());
        for (EditText et : new EditText[]{etfirstname, etlastname, etemail}) {
            et.addTextChangedListener(new CustomTextWatcher(et));
        }

        ((ButtonRectangle) findViewById(R.id.btnsave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three are trimmed and kept in fields for the background task; the last name
                // may stay empty, since only the first name and e-mail are checked.
                strfirstname = etfirstname.getText().toString().trim();
                strlastname = etlastname.getText().toString().trim();
                stremail = etemail.getText().toString().trim();
                // The checks run in order and only the first failure shows a toast; the request
                // starts only when all three pass.
                if (strfirstname.equals("")) {
                    cf.show_toast(getString(R.string.lbl_register_firstname));
                } else if (!cf.eMailValidation(stremail)) {
                    cf.show_toast(getString(R.string.lbl_register_email));
                } else if (!cf.isInternetOn()) {
                    cf.show_toast(getString(R.string.lbl_internet_connection));
                } else {
                    new UpdateUserInfo().execute();
                }
            }
        });
    }

    class UpdateUserInfo extends AsyncTask<Void, String, String> {
        /**
         * Holds the body, or "error" when the request failed or had no body stream; onPostExecute
         * reads this instead of the task's result.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(AppConfig.updateuserinfo);
                MultipartEntity entity = new MultipartEntity();
                // Authenticated with the stored access token and user id, which is why a 204 reply
                // ends the session below.
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("firstname", new StringBody(strfirstname));
                entity.addPart("lastname", new StringBody(strlastname));
                entity.addPart("email", new StringBody(stremail));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));
                httppost.setEntity(entity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                InputStream inputstream = httpresponse.getEntity().getContent();
                response = inputstream != null ? CommonFunction.convertInputStreamToString(inputstream) : "error";
            } catch (Exception e) {
                e.printStackTrace();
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
            if (response.equals("error")) {
                cf.show_toast(getString(R.string.lbl_serverdown));
                return;
            }
            try {
                JSONObject jobject = new JSONObject(response);
                // status_code is read with getString before status is checked, so a reply without
                // it throws and shows the generic error, even on success.
                String status_code = jobject.getString("status_code");
                if (jobject.getString("status").equals("true")) {
                    // optJSONObject gives null when data is missing or not an object, and
                    // optString gives "" when there is no username; both cases leave the username
                    // empty here.
                    JSONObject data = jobject.optJSONObject("data");
                    String username = data != null ? data.optString("username") : "";
                    shardPreference.setfirstname(strfirstname);
                    shardPreference.setlastname(strlastname);
                    shardPreference.setemail(stremail);
                    shardPreference.setusername(username.equals("") ? stremail : username);
                    // Continues as if launched from the splash flow; finish() removes this screen
                    // so back cannot return to it.
                    Intent i = new Intent(GetUserDetails.this, Items2.class);
                    i.putExtra("classname", "splashscreen");
                    startActivity(i);
                    finish();
                } else if (status_code.equals("403")) {
                    new UpdateAppDialog(GetUserDetails.this).DialogUpdate();
                } else if (status_code.equals("204")) {
                    new InvalidAccessToken(GetUserDetails.this).ShowSessionOut();
                } else if (status_code.equals("402")) {
                    // An empty classname makes ExpiryDialog close the whole task if the user
                    // cancels; this screen stays below it otherwise.
                    Intent i = new Intent(GetUserDetails.this, ExpiryDialog.class);
                    i.putExtra("classname", "");
                    i.putExtra("subscription_message", jobject.getString("subscription_message"));
                    startActivity(i);
                } else {
                    // Any other code shows the server's error_msg and leaves the form open for
                    // another try.
                    cf.show_toast(jobject.getString("error_msg"));
                }
            } catch (JSONException e) {
                // Covers a body that is not JSON and any missing status, status_code, error_msg or
                // subscription_message.
                cf.show_toast(getString(R.string.lbl_getuserdetails_error));
                e.printStackTrace();
            }
        }
    }
}
