/*
 * Signs up a new account from the filled-in form. The register button trims the fields into the
 * str fields and checks them in a fixed order; the first failing check shows a toast and stops.
 * Only when every check passes does it run SignupServer. SignupServer posts the fields to the
 * signup endpoint off the UI thread and handles the reply on it. Success, like Back and the
 * toolbar arrow, goes through onBackPressed, which opens Login and finishes this screen.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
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
 * Sign-up with username and password (Login's register link). A new account then logs in on the
 * login screen, so Back and success both return there.
 */
public class Register extends AppCompatActivity {
    CommonFunction cf;
    EditText etfirstname, etlastname, etemail, etphone, etusername, etpassword, etconfirmpassword;
    /**
     * These are written on the UI thread before SignupServer starts and are read by its background
     * thread, so they must be set before execute.
     */
    String strfirstname, strlastname, stremail, strphone, strusername, strpassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        cf = new CommonFunction(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.lbl_register_title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        etfirstname = (EditText) findViewById(R.id.etfirstname);
        etlastname = (EditText) findViewById(R.id.etlastname);
        etemail = (EditText) findViewById(R.id.etemail);
        etphone = (EditText) findViewById(R.id.etphone);
        etusername = (EditText) findViewById(R.id.etusername);
        etpassword = (EditText) findViewById(R.id.etpassword);
        etconfirmpassword = (EditText) findViewById(R.id.etconfirmpassword);
        // Each field gets its own watcher bound to that field.
        for (EditText et : new EditText[]{etfirstname, etlastname, etemail, etphone, etusername, etpassword, etconfirmpassword}) {
            et.addTextChangedListener(new CustomTextWatcher(et));
        }

        ((ButtonRectangle) findViewById(R.id.btnregister)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every value is trimmed, so a field of only spaces counts as empty. The last name
                // is never checked and may be sent empty.
                strfirstname = etfirstname.getText().toString().trim();
                strlastname = etlastname.getText().toString().trim();
                stremail = etemail.getText().toString().trim();
                strphone = etphone.getText().toString().trim();
                strusername = etusername.getText().toString().trim();
                strpassword = etpassword.getText().toString().trim();
                if (strfirstname.equals("")) {
                    cf.show_toast(getString(R.string.lbl_register_firstname));
                } else if (!cf.eMailValidation(stremail)) {
                    cf.show_toast(getString(R.string.lbl_register_email));
                } else if (strphone.equals("")) {
                    cf.show_toast(getString(R.string.lbl_register_phone));
                } else if (strusername.equals("")) {
                    cf.show_toast(getString(R.string.lbl_register_username));
                } else if (strpassword.equals("")) {
                    cf.show_toast(getString(R.string.lbl_register_password));
                } else if (!strpassword.equals(etconfirmpassword.getText().toString().trim())) {
                    cf.show_toast(getString(R.string.lbl_register_mismatch));
                } else if (!cf.isInternetOn()) {
                    cf.show_toast(getString(R.string.lbl_internet_connection));
                } else {
                    new SignupServer().execute();
                }
            }
        });
    }

    class SignupServer extends AsyncTask<Void, String, String> {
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
                HttpPost httppost = new HttpPost(AppConfig.signup);
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("firstname", new StringBody(strfirstname));
                entity.addPart("lastname", new StringBody(strlastname));
                entity.addPart("email", new StringBody(stremail));
                entity.addPart("phone", new StringBody(strphone));
                entity.addPart("username", new StringBody(strusername));
                entity.addPart("password", new StringBody(strpassword));
                // Sends the device's Firebase instance token as device_id, alongside fixed device
                // and login type values.
                entity.addPart("device_id", new StringBody(FirebaseInstanceId.getInstance().getToken()));
                entity.addPart("device_type", new StringBody("android"));
                entity.addPart("login_type", new StringBody("custom"));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));
                httppost.setEntity(entity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                InputStream inputstream = httpresponse.getEntity().getContent();
                // "error" is the marker that onPostExecute treats as an unreachable server.
                response = inputstream != null ? CommonFunction.convertInputStreamToString(inputstream) : "error";
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            // The body has already been stored in response, so nothing needs returning.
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
                // On success the server's message arrives in error_msg, which is toasted before
                // moving to Login.
                if (jobject.getString("status").equals("true")) {
                    cf.show_toast(jobject.getString("error_msg"));
                    onBackPressed();
                } else if (jobject.optString("status_code").equals("403")) {
                    new UpdateAppDialog(Register.this).DialogUpdate();
                } else {
                    cf.show_toast(jobject.getString("error_msg"));
                }
            } catch (JSONException e) {
                // Reached when the body is not valid JSON, or when status or error_msg is missing.
                cf.show_toast(getString(R.string.lbl_register_error));
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Every way out of this screen, including success, lands on Login and removes this screen.
        startActivity(new Intent(Register.this, Login.class));
        finish();
    }
}
