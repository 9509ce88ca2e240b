/*
 * Sends a password-reset request and reports the server's answer. A tap on submit reads the
 * trimmed username or e-mail into a field, checks that it is not empty and that the device is
 * online, and then starts ForgotPasswordServer. That task posts the value as a multipart form in
 * the background. Back on the UI thread it turns the JSON reply into a toast, the update dialog or
 * a return to Login. Network failures are carried as the string "error" in the task's response
 * field.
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
 * Password reset by username or e-mail (Login's forgot-password link). Back and success both return
 * to the login screen.
 */
public class ForgotPassword extends AppCompatActivity {
    CommonFunction cf;
    EditText etemail;
    /**
     * Written by the submit click just before the task starts and read later by doInBackground, so
     * it holds whatever was submitted last.
     */
    String stremail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgotpassword);
        cf = new CommonFunction(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.lbl_forgotpassword_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        etemail = (EditText) findViewById(R.id.etemail);
        etemail.addTextChangedListener(new CustomTextWatcher(etemail));
        ((ButtonRectangle) findViewById(R.id.btnsubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so input that is only spaces counts as empty and never reaches
                // the server.
                stremail = etemail.getText().toString().trim();
                if (stremail.equals("")) {
                    cf.show_toast(getString(R.string.lbl_forgotpassword_empty));
                } else if (!cf.isInternetOn()) {
                    cf.show_toast(getString(R.string.lbl_internet_connection));
                } else {
                    new ForgotPasswordServer().execute();
                }
            }
        });
    }

    class ForgotPasswordServer extends AsyncTask<Void, String, String> {
        /**
         * Carries the body from doInBackground to onPostExecute; "error" marks a failed request,
         * and the task's return value is ignored.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            // A new client is made for each request, and its connection manager is shut down in
            // finally whether or not the post succeeded.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                HttpPost httppost = new HttpPost(AppConfig.forgotpassword);
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("email", new StringBody(stremail));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));
                httppost.setEntity(entity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                InputStream inputstream = httpresponse.getEntity().getContent();
                // A missing body stream is treated the same as an exception and becomes the
                // "error" sentinel.
                response = inputstream != null ? CommonFunction.convertInputStreamToString(inputstream) : "error";
            } catch (Exception e) {
                response = "error";
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed before any branch, so it also closes on the sentinel path
            // and when parsing fails.
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getString(R.string.lbl_serverdown));
                return;
            }
            try {
                JSONObject jobject = new JSONObject(response);
                // On success the server's message also comes in error_msg. getString throws if
                // status or error_msg is missing, and that lands in the catch below.
                if (jobject.getString("status").equals("true")) {
                    cf.show_toast(jobject.getString("error_msg"));
                    onBackPressed();
                } else if (jobject.optString("status_code").equals("403")) {
                    new UpdateAppDialog(ForgotPassword.this).DialogUpdate();
                } else {
                    cf.show_toast(jobject.getString("error_msg"));
                }
            } catch (JSONException e) {
                cf.show_toast(getString(R.string.lbl_forgotpassword_error));
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back always starts Login again and closes this screen; the success path calls this too,
        // so both end on the login screen.
        startActivity(new Intent(ForgotPassword.this, Login.class));
        finish();
    }
}
