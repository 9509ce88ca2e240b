/*
 * Runs the change-password screen: it checks three password fields and, when they pass, posts the
 * trimmed current and new passwords to the server along with the stored access token, user id and
 * app version. Control flows from the update button's handler to Change_Password_Server. That task
 * shows a progress dialog, sends the request off the UI thread, and then reads the JSON reply back
 * on the UI thread. The fields currentpassword and newpassword hold the values taken from the
 * inputs when the button is pressed. On success the new password is saved to Shared_Preference and
 * the screen closes; other status codes lead to an update dialog, a session-out dialog, an expiry
 * screen or a toast.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.support.ButtonRectangle;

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
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends AppCompatActivity {
    /**
     * The confirm field is used only in the match check and is never sent to the server.
     */
    EditText etcurrentpassword,etnewpassword,etconfirmpassword;
    ButtonRectangle btnupdatepassword;
    CommonFunction cf;
    /**
     * Set on the UI thread just before the task starts and read later by the background request.
     * newpassword is read once more in onPostExecute to save it locally.
     */
    String currentpassword,newpassword;
    Shared_Preference shardPreference = null;
    Toolbar toolbar;
    /**
     * The back arrow finishes the activity. The status-bar colour is set only on API 21 and above,
     * because Window.setStatusBarColor does not exist on earlier versions.
     */
    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Change Password");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor has no visible effect unless the window draws the system bar
            // backgrounds, so this flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightGreen_Dark));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changepassword);
        // cf and shardPreference must be ready before any click, since the task reads the progress
        // dialog, version code, token and user id from them.
        cf = new CommonFunction(ChangePassword.this);
        shardPreference = new Shared_Preference(this);
        initToolBar();
        etcurrentpassword = (EditText)findViewById(R.id.etcurrentpassword);
        etnewpassword = (EditText)findViewById(R.id.etnewpassword);
        etconfirmpassword = (EditText)findViewById(R.id.etconfirmpassword);
        btnupdatepassword = (ButtonRectangle)findViewById(R.id.btnupdatepassword);
        // Each field gets its own CustomTextWatcher, bound to that same field.
        etcurrentpassword.addTextChangedListener(new CustomTextWatcher(etcurrentpassword));
        etnewpassword.addTextChangedListener(new CustomTextWatcher(etnewpassword));
        etconfirmpassword.addTextChangedListener(new CustomTextWatcher(etconfirmpassword));
        btnupdatepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: current, new and confirm must each be non-blank after
                // trimming, then new and confirm must match. The first check that fails shows its
                // own toast, and the request starts only when all four pass.
                if(!etcurrentpassword.getText().toString().trim().equals("")){
                    if(!etnewpassword.getText().toString().trim().equals("")){
                        if(!etconfirmpassword.getText().toString().trim().equals("")){
                            // The comparison is made on trimmed text, so "abc " and "abc" count as
                            // a match, and the trimmed value is what gets sent.
                            if(etnewpassword.getText().toString().trim().equals(etconfirmpassword.getText().toString().trim())){
                                currentpassword = etcurrentpassword.getText().toString().trim();
                                newpassword = etnewpassword.getText().toString().trim();
                                new Change_Password_Server().execute();
                            }else cf.show_toast(getResources().getString(R.string.lbl_changepassword_mismatch));
                        }else cf.show_toast(getResources().getString(R.string.lbl_changepassword_confirmpassword));
                    }else cf.show_toast(getResources().getString(R.string.lbl_changepassword_password));
                }else cf.show_toast(getResources().getString(R.string.lbl_changepassword_currentpassword));
            }
        });
    }

    /**
     * Reads the reply line by line and joins the lines with no separator: a body "{\"a\":1}\n" on
     * two lines becomes one string. The stream is closed even if reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null)result += line;
        } finally {
            inputStream.close();
        }
        return result;
    }
    @Override
    public void onBackPressed() {
        // Back simply closes the screen without running any further step.
        finish();
        return;
    }

    /**
     * The outcome reaches onPostExecute through the response field rather than the return value:
     * the field holds either the raw reply body or "error".
     */
    class Change_Password_Server extends AsyncTask<Void, String, String> {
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
                // On SDK levels above 9 the thread policy of the thread running this request is
                // replaced with one that permits all operations.
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httpPost = new HttpPost(AppConfig.changepassword);
                // A multipart form with six text parts: token and user id from preferences, both
                // passwords, the version code from CommonFunction.GetVersionInfo, and a fixed OS
                // name.
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                multipartEntity.addPart("currentpassword", new StringBody(currentpassword));
                multipartEntity.addPart("newpassword", new StringBody(newpassword));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httpPost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream is = httpEntity.getContent();
                // A reply with no content stream is treated the same as a failed request.
                if (is != null) {
                    response = convertInputStreamToString(is);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                response = "error";
                e.printStackTrace();
            } finally {
                // A new client is created on each run, and its connection manager is shut down
                // here whatever the outcome, so connections are not kept between runs.
                httpClient.getConnectionManager().shutdown();
            }
            // The null return is not used; onPostExecute reads response instead.
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The progress dialog is dismissed first, so every branch below runs with the dialog
            // already gone.
            cf.progressdialog.dismiss("");
            if (response.equals("error"))cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            else {
                try {
                    // The reply must be a JSON object with string keys status, status_code and
                    // error_msg. If any of them is missing, or the body is not JSON, the code
                    // jumps to the catch block and shows the generic updating-password toast.
                    JSONObject jsonObjectResponse = new JSONObject(response);
                    String status = jsonObjectResponse.getString("status");
                    String status_code = jsonObjectResponse.getString("status_code");
                    String error_msg = jsonObjectResponse.getString("error_msg");
                    // On success error_msg is shown as the message, and the locally stored
                    // password is replaced before the screen closes.
                    if (status.equals("true")) {
                        cf.show_toast(error_msg);
                        shardPreference.setpassword(newpassword);
                        finish();
                    }else{
                        // status_code "403" opens the update dialog and "204" shows the
                        // session-out dialog. Any other failing code falls through to toasting
                        // error_msg.
                        if(status_code.equals("403"))new UpdateAppDialog(ChangePassword.this).DialogUpdate();
                        else if(status_code.equals("204"))new InvalidAccessToken(ChangePassword.this).ShowSessionOut();
                        else if(status_code.equals("402")){
                            // For "402" both subscription_message and expiry_datetime must be
                            // present, or the catch block runs. Only the message is passed to
                            // ExpiryDialog, together with an empty classname extra.
                            String subscription_message=jsonObjectResponse.getString("subscription_message");
                            String expiry_date=jsonObjectResponse.getString("expiry_datetime");
                            Intent iexpirydialog=new Intent(getBaseContext(),ExpiryDialog.class);
                            iexpirydialog.putExtra("classname","");
                            iexpirydialog.putExtra("subscription_message",subscription_message);
                            startActivity(iexpirydialog);
                        }else cf.show_toast(error_msg);
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_changepassword_updatingpassword));
                    e.printStackTrace();
                }
            }
        }
    }
}
