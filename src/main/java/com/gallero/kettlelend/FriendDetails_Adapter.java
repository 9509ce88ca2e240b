/*
 * Binds a JSON array of loops for one friend into RecyclerView rows and lets the user remove that
 * friend from a loop. Each row shows its "loopname". Tapping the row's delete area reads that
 * row's "loopid" and starts RemoveFriendsFromLoops, which posts the stored access token, user id,
 * loop id, friend id and version info to AppConfig.removefriendsfromloops. The CommonFunction
 * progress dialog is up for the whole request. The reply's status then decides between a toast
 * with recreation of the hosting activity, an update dialog, a session-out notice, an expiry
 * screen or a plain toast.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class FriendDetails_Adapter extends RecyclerView.Adapter<FriendDetails_Adapter.MyViewHolder> {

    Context context;
    /**
     * Id of the friend this screen is about; every removal request sends it unchanged.
     */
    String friend_id;
    /**
     * Backs the list directly: getItemCount and every bind index into it, so it must not be null.
     */
    JSONArray jarr;
    private Activity activity;
    private LayoutInflater inflater = null;
    Shared_Preference shardPreference = null;
    /**
     * Created in the constructor, before any view holder exists, which matters because
     * MyViewHolder reads cf.tfmedium when it is built.
     */
    CommonFunction cf;

    /**
     * Holds one row's name label and delete area; as an inner class it reads the adapter's cf, so
     * holders can only be made after the constructor has run.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvname;
        public LinearLayout lldelete;

        public MyViewHolder(View view) {
            super(view);

            lldelete = (LinearLayout) view
                    .findViewById(R.id.lldelete);
            tvname = (TextView) view.findViewById(R.id.tvname);

            //typeface
            tvname.setTypeface(cf.tfmedium);

        }
    }


    /**
     * The activity is kept for resources, dialogs, startActivity and recreate; jarr is stored by
     * reference, so later changes to that array change what the list shows.
     */
    public FriendDetails_Adapter(Activity activity, JSONArray jarr,
                            String friend_id) {
        this.activity = activity;
        this.jarr = jarr;
        this.friend_id = friend_id;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cf = new CommonFunction(activity);

        shardPreference = new Shared_Preference(activity);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.frienddetails_customview, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // A bad index or non-object entry leaves json null, and the recycled holder then keeps
        // whatever text it showed before.
        JSONObject json=null;
        try {
            json = jarr.getJSONObject(position);

        } catch (Exception e) {
            e.printStackTrace();
        }
        if(json!=null){
        try {
            // Only the shown name is required; "loopid" is read optionally.
            json.optString("loopid");
            // getString throws when "loopname" is missing; the exception is logged and the label
            // is left unchanged.
            String loopname = json.getString("loopname");

            holder.tvname.setText(loopname);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        }

        // The listener captures the bind-time position and re-reads that entry on each tap; if
        // "loopid" or "loopname" is missing, the tap only logs a JSONException and sends nothing.
        holder.lldelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject json=jarr.getJSONObject(position);
                    String loopid=json.getString("loopid");
                    String loopname=json.getString("loopname");


                    new RemoveFriendsFromLoops(loopid,loopname).execute();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });



    }

    @Override
    public int getItemCount() {
        // One row per array element; an empty array gives no rows.
        return jarr.length();
    }


    /**
     * doInBackground always returns null, so the reply travels to onPostExecute through the
     * response field rather than the parameter; that field holds the body text or "error".
     */
    class RemoveFriendsFromLoops extends AsyncTask<Void,String,String> {

        private String loopid,loopname;
        String response="";

        public RemoveFriendsFromLoops(String loopid, String loopname)  {
            this.loopid=loopid;
            this.loopname=loopname;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread here and dismissed in onPostExecute, so it stays up for the
            // whole request.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpClient httpclient = new DefaultHttpClient();
            try{
                System.out.println("In Background...");
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httppost = new HttpPost(AppConfig.removefriendsfromloops);
                MultipartEntity reqEntity = new MultipartEntity();
                // Each form field is a multipart string part; accesstoken and userid come from
                // Shared_Preference, friend_id from the adapter.
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid",new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("loopid", new StringBody(loopid));
                reqEntity.addPart("friend_id", new StringBody(friend_id));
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
                    this.response="error";
                    System.out.println("The result is " + this.response);
                }

            }
            catch (Exception e){
                e.printStackTrace();
                // This assigns the task's String field, because the local HttpResponse named
                // response is scoped to the try block; any exception ends in the server-down
                // toast.
                response="error";
            }
            finally {
                // Runs whether or not the request succeeded, releasing the client's connections.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cf.progressdialog.dismiss("");
            // response is never null here: it starts as "" and is replaced only by the body text
            // or "error".
            if (response.equals("error")) {

                cf.show_toast(activity.getResources().getString(R.string.lbl_serverdown));

            }
            else {
                try {


                    JSONObject json=new JSONObject(response);
                    // status, status_code and error_msg must all be present, even on success; a
                    // missing one lands in the catch and shows the friend-details toast.
                    String status=json.getString("status");
                    String status_code=json.getString("status_code");
                    String error_msg=json.getString("error_msg");

                    if(status.equals("true")){
                        cf.show_toast(error_msg);
                        // Recreating rebuilds the hosting activity from scratch after the server
                        // confirms the removal.
                        activity.recreate();
                    }
                    else{
                        // getString turns a numeric code into its text, so both 403 and "403"
                        // match these comparisons.
                        if(status_code.equals("403")){
                            new UpdateAppDialog(activity).DialogUpdate();
                        }
                        else if(status_code.equals("204")){
                            new InvalidAccessToken(activity).ShowSessionOut();
                        }
                        else if(status_code.equals("402")){
                            // A 402 reply must also carry subscription_message and
                            // expiry_datetime; the expiry value is discarded, but if it is
                            // missing, getString throws into the catch.
                            String subscription_message=json.getString("subscription_message");
                            json.getString("expiry_datetime");

                            Intent intent = new Intent(activity, ExpiryDialog.class);
                            intent.putExtra("classname", "");
                            intent.putExtra("subscription_message", subscription_message);
                            activity.startActivity(intent);

                        }
                        else {
                            cf.show_toast(error_msg);
                        }
                    }


                }
                catch (JSONException e){
                    cf.show_toast(activity.getResources().getString(R.string.lbl_frag_frienddetails));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Joins the body's lines with their line breaks dropped, so a JSON reply split over lines
     * still parses as one string; an empty body gives "" and the stream is closed even if reading
     * fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } finally {
            inputStream.close();
        }
        return result;
    }
}
