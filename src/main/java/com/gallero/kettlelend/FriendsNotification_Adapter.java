/*
 * RecyclerView adapter that binds each object of a JSON notifications array to a row and handles
 * accept and reject taps. For each row it renders the message as HTML, loads the profile image
 * with Glide, and shows either the date or the accept/reject buttons, depending on type and
 * status. A tap starts FriendResponse, which posts the notification id, a response status and a
 * local timestamp. On success it sets Items2.resultcode to RESULT_OK, relaunches
 * FriendsNotification with the same classname and finishes the current activity, so the list is
 * reloaded from the server. The Activity passed to the constructor serves Glide, resources,
 * dialogs and navigation.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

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

public class FriendsNotification_Adapter extends RecyclerView.Adapter<FriendsNotification_Adapter.MyViewHolder> {
    private Activity activity;
    JSONArray jarr;
    CommonFunction cf;
    Shared_Preference shardPreference = null;
    private LayoutInflater inflater = null;
    Context context;
    /**
     * Forwarded unchanged when FriendsNotification is relaunched after a response.
     */
    String classname;
    /**
     * One last-accepted-click time per row, indexed by adapter position. It is sized once in the
     * constructor, while getItemCount reads jarr.length() live.
     */
    private long[] mLastClickTime;

    public FriendsNotification_Adapter(Activity activity,JSONArray jarr,String classname) {
        this.activity=activity;
        this.jarr = jarr;
        this.classname = classname;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cf = new CommonFunction(activity);
        shardPreference = new Shared_Preference(activity);
        // Sized to the array length at construction; it must exist before
        // initializeLastClickedTime fills it.
        mLastClickTime = new long[jarr.length()];
        initializeLastClickedTime();
    }

    /**
     * Java already zeroes new long arrays, so this loop only makes the start value explicit. A 0
     * entry lets the first tap through once more than 1000 ms have passed since boot.
     */
    private void initializeLastClickedTime(){

        for(int i=0;i<jarr.length();i++) {
            mLastClickTime[i] = 0L;
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.friendnotification_customview, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // If the lookup fails, json stays null and nothing below is rebound, so a recycled row
        // keeps its previous text, image and visibility.
        JSONObject json = null;
        try {
            json = jarr.getJSONObject(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(json!=null) {
            try {
                // Each getString throws when its key is missing. One absent shown field skips the
                // rest of this row's binding, including the date and image; the keys that are not
                // shown are read optionally.
                json.optString("notificationid");
                json.optString("senderid");
                json.optString("receiverid");
                String type = json.getString("type");
                String status = json.getString("status");
                json.optString("loopid");
                json.optString("notification_type");
                json.optString("created_datetime");
                String formatted_created_datetime = json.getString("formatted_created_datetime");
                json.optString("friend_username");
                json.optString("friend_displayname");
                String profile_image = json.getString("profile_image");
                String message = json.getString("message");

                // Only type "1" with status "1" shows the accept/reject buttons and hides the
                // date. For example, type "1" with status "2" shows the date. Every other type,
                // whether listed or not, gets that same date-only layout.
                if (type.equals("1")) {
                    if (status.equals("1")) {
                        holder.tvdate.setVisibility(View.GONE);
                        holder.llacceptreject.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvdate.setVisibility(View.VISIBLE);
                        holder.llacceptreject.setVisibility(View.GONE);
                    }
                } else if (type.equals("2")) {
                    holder.tvdate.setVisibility(View.VISIBLE);
                    holder.llacceptreject.setVisibility(View.GONE);
                } else if (type.equals("4")) {
                    holder.tvdate.setVisibility(View.VISIBLE);
                    holder.llacceptreject.setVisibility(View.GONE);
                } else if (type.equals("5")) {
                    holder.tvdate.setVisibility(View.VISIBLE);
                    holder.llacceptreject.setVisibility(View.GONE);
                } else {
                    holder.tvdate.setVisibility(View.VISIBLE);
                    holder.llacceptreject.setVisibility(View.GONE);
                }

                // The two-argument fromHtml with FROM_HTML_MODE_COMPACT exists only from API 24;
                // older devices use the one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.tvdetails.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.tvdetails.setText(Html.fromHtml(message));
                }
                // DiskCacheStrategy.ALL keeps both the source and the resized image on disk, so
                // re-binding a row can skip the network.
                Glide
                        .with(activity)
                        .load(profile_image)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                // Returning false from either callback leaves Glide's normal
                                // handling in place. The listener only hides the spinner, on failure
                                // or once the image is ready.
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                holder.progressBar.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(holder.ivimage);

                holder.tvdate.setText(formatted_created_datetime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Both listeners are replaced on every bind and capture this bind's position; the row's
        // JSON is looked up again at click time.
        holder.ivaccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps within 1000 ms of the last accepted tap on the same row. For
                // example, after an accepted tap at 5000 ms, a tap at 5600 gives 600 < 1000 and is
                // dropped, while a tap at 6100 passes.
                if ((SystemClock.elapsedRealtime() - mLastClickTime[position]) < 1000) {
                    return;
                }
                mLastClickTime[position] = SystemClock.elapsedRealtime();

                try {
                    JSONObject json = jarr.getJSONObject(position);
                    String notificationid = json.getString("notificationid");

                    // Uses the device's local time and default zone. MONTH is zero-based in
                    // Calendar, hence the +1, and the parts are joined as year-month-day
                    // hour:min:sec.
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH) + 1;
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int sec = cal.get(Calendar.SECOND);
                    String response_datetime = cf.checkDigit(year)+"-"+cf.checkDigit(month)+"-"+cf.checkDigit(day)+" "+cf.checkDigit(hour)+":"+cf.checkDigit(min)+":"+cf.checkDigit(sec);

                    // "2" is the status sent for accept; the server's reply decides what follows.
                    new FriendResponse(notificationid, "2", response_datetime).execute();
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });

        holder.ivreject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike accept, this has no mLastClickTime check, so each tap starts its own
                // FriendResponse.
                try {
                    JSONObject json = jarr.getJSONObject(position);
                    String notificationid = json.getString("notificationid");
                    Calendar cal = Calendar.getInstance();
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH) + 1;
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min = cal.get(Calendar.MINUTE);
                    int sec = cal.get(Calendar.SECOND);
                    String response_datetime = cf.checkDigit(year)+"-"+cf.checkDigit(month)+"-"+cf.checkDigit(day)+" "+cf.checkDigit(hour)+":"+cf.checkDigit(min)+":"+cf.checkDigit(sec);

                    // "3" is the status sent for reject.
                    new FriendResponse(notificationid, "3", response_datetime).execute();
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Read live from the shared array, so it matches what onBindViewHolder indexes.
        return jarr.length();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivimage;
        public Button ivaccept,ivreject;
        public TextView tvdetails,tvdate;
        public ProgressBar progressBar;
        public LinearLayout llacceptreject;

        public MyViewHolder(View view) {
            super(view);
            ivimage = (ImageView) view.findViewById(R.id.ivimage);
            ivaccept = (Button) view.findViewById(R.id.ivaccept);
            ivreject = (Button) view.findViewById(R.id.ivreject);
            tvdetails=(TextView)view.findViewById(R.id.tvdetails);
            tvdate=(TextView)view.findViewById(R.id.tvdate);
            progressBar = (ProgressBar)view.findViewById(R.id.progress);
            llacceptreject = (LinearLayout)view.findViewById(R.id.llacceptreject);

            // MyViewHolder is an inner class and reads the adapter's cf, which the constructor
            // creates before any holder exists.
            tvdetails.setTypeface(cf.tfregular);
            tvdate.setTypeface(cf.tfregular);
        }
    }

    /**
     * Same line-joining as in FriendsNotification, but the finally block closes the input stream
     * directly instead of the reader.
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
            inputStream.close();
        }
        return result;

    }

    /**
     * Sends one accept or reject response. The server reply is kept in the response field, and the
     * same activity-level dialog and navigation rules apply as for the list fetch.
     */
    class FriendResponse extends AsyncTask<Void, String, String> {

        /**
         * "error" when the request throws or has no body, which shows the server-down toast.
         */
        String response = "";
        String notificationid,status,response_datetime;

        public FriendResponse(String notificationid, String status,String response_datetime){
            this.notificationid = notificationid;
            this.status = status;
            this.response_datetime = response_datetime;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }


        @Override
        protected String doInBackground(Void... params) {
            // Created inside the try, so the finally block checks for null before shutting it
            // down.
            HttpClient httpclient = null;
            try {
                System.out.println("In Background...");
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(AppConfig.friendresponse);
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("notificationid", new StringBody(notificationid));
                entity.addPart("status", new StringBody(status));
                entity.addPart("response_datetime", new StringBody(response_datetime));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));
                httppost.setEntity(entity);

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
                if (httpclient != null) {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            return null;
        }

        protected void onPostExecute(final String str1) {
            super.onPostExecute(str1);
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(activity.getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    // Read before the status check, so error_msg must be present even on success,
                    // where it becomes the success toast text. When it is missing, the catch
                    // block's toast appears instead.
                    String msg = json.getString("error_msg");

                    if (status.equals("true")) {
                        cf.show_toast(msg);
                        // Static flag that the back navigation in FriendsNotification reads to
                        // decide whether Items2 is restarted with a cleared task.
                        Items2.resultcode = Activity.RESULT_OK;
                        // Relaunching and then finishing the current activity reloads the list
                        // from the server with the same classname.
                        Intent intent = new Intent(activity, FriendsNotification.class);
                        intent.putExtra("classname",classname);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        if (status_code.equals("403")) {
                            new UpdateAppDialog(activity).DialogUpdate();
                        } else if (status_code.equals("204")) {
                            new InvalidAccessToken(activity).ShowSessionOut();
                        } else if (status_code.equals("402")) {
                            String subscription_message = json.getString("subscription_message");
                            // The value is discarded, but a missing key throws and leads to the
                            // catch toast instead of the expiry screen.
                            json.getString("expiry_datetime");
                            Intent intent = new Intent(activity, ExpiryDialog.class);
                            intent.putExtra("classname","");
                            intent.putExtra("subscription_message",subscription_message);
                            activity.startActivity(intent);
                        } else {
                            cf.show_toast(msg);
                        }
                    }
                } catch (JSONException e) {
                    // Reached for a body that is not JSON and for any required key that is
                    // missing, including error_msg.
                    cf.show_toast(activity.getResources().getString(R.string.lbl_friendnotification_request));
                    e.printStackTrace();
                }
            }
        }
    }

}
