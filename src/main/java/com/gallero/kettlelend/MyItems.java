/*
 * Loads the user's own items from the server and lists them. onCreate sets up the toolbar and
 * list, then starts GetUserItems. Its background step posts the access token, user id, an empty
 * sortby, app version and OS name as multipart fields and keeps the raw reply in response.
 * onPostExecute then either fills the list with a MyItems_Adapter over the data array, shows the
 * empty view, or hands a status code to the matching dialog or screen.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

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
 * MyProfile's "My Items": the user's own items (getuseritems) in a list. Back returns to MyProfile.
 */
public class MyItems extends AppCompatActivity {
    CommonFunction cf;
    Shared_Preference shardPreference = null;
    RecyclerView recyclerView;
    LinearLayout llnorecord;
    /**
     * The empty-state views, shown instead of the list when the server returns no items.
     */
    TextView tvnorecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myitems);
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("My Items");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        llnorecord = (LinearLayout) findViewById(R.id.llnorecords);
        tvnorecord = (TextView) findViewById(R.id.tvnorecords);
        tvnorecord.setTypeface(cf.tfmedium);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Items are loaded once, here; coming back to this screen from another does not reload
        // them.
        new GetUserItems().execute();
    }

    class GetUserItems extends AsyncTask<Void, String, String> {
        /**
         * Collects the reply body; "error" marks a missing body or any exception during the
         * request.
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
                HttpPost httpPost = new HttpPost(AppConfig.getuseritems);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // sortby is always sent empty.
                multipartEntity.addPart("sortby", new StringBody(""));
                multipartEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipartEntity.addPart("osname", new StringBody("android"));
                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream is = httpResponse.getEntity().getContent();
                if (is != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    // Lines are joined without separators, which still leaves a JSON reply
                    // parseable.
                    while ((line = reader.readLine()) != null)
                        response += line;
                    is.close();
                } else {
                    response = "error";
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                // Runs on success and on failure, so the client's connections are released either
                // way.
                httpClient.getConnectionManager().shutdown();
            }
            // The reply travels in the response field, not in the return value.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                return;
            }
            try {
                JSONObject jobj = new JSONObject(response);
                String statusString = jobj.getString("status");
                // Read before status is tested, so a reply without status_code goes to the
                // JSON-error toast even when status is "true".
                String statuscode = jobj.getString("status_code");

                if (statusString.equals("true")) {
                    String count = jobj.getString("count");
                    JSONArray jarr = jobj.getJSONArray("data");
                    // Both the server's count and the array length must be at least 1; a count of
                    // "0" or an empty data array shows the empty view instead.
                    if (Integer.parseInt(count) >= 1 && jarr.length() >= 1) {
                        recyclerView.setVisibility(View.VISIBLE);
                        llnorecord.setVisibility(View.GONE);
                        // A fresh adapter is built on each load, straight on the JSONArray.
                        recyclerView.setAdapter(new MyItems_Adapter(MyItems.this, jarr));
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        llnorecord.setVisibility(View.VISIBLE);
                    }
                } else if (statuscode.equals("403")) {
                    new UpdateAppDialog(MyItems.this).DialogUpdate();
                } else if (statuscode.equals("204")) {
                    new InvalidAccessToken(MyItems.this).ShowSessionOut();
                } else if (statuscode.equals("402")) {
                    Intent ii = new Intent(getBaseContext(), ExpiryDialog.class);
                    ii.putExtra("classname", "");
                    ii.putExtra("subscription_message", jobj.getString("subscription_message"));
                    startActivity(ii);
                } else {
                    cf.show_toast(jobj.getString("error_msg"));
                }
            } catch (JSONException e) {
                // Any malformed reply shows the lbl_items2_myitems message.
                cf.show_toast(getResources().getString(R.string.lbl_items2_myitems));
                e.printStackTrace();
            }
        }
    }
}
