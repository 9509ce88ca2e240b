/*
 * Shows the friends that can be added to a loop and sends the chosen one to the server.
 * Display_FriendsList fills a RecyclerView from the static AddFriendsToLoops.status, count and
 * jarr, or shows the no-record panel instead. Tapping a row stores that row's friend_id and opens
 * a confirmation dialog. Confirming stamps created_datetime and runs AddFriendsToLoopsServer,
 * which reads both fields, posts a multipart form and turns the JSON reply into a toast, dialog or
 * screen. The row click and confirm button set friend_id and created_datetime before the task
 * starts.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purpose - Display the friends list under the FriendsList Tab
 *
 * */
public class Fragment_Friends extends Fragment {
    View view = null;
    Activity act;
    Context context;
    CommonFunction cf;
    FromFriendsList_Adapter adapter;
    RecyclerView recyclerView;
    TextView tvnorecord;
    LinearLayout llnorecord;
    Shared_Preference shardPreference = null;
    /**
     * Written on the UI thread by the row click and the confirm button, then read by
     * doInBackground; each request sends the values held when it runs.
     */
    String friend_id, created_datetime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // container must be non-null here, or getContext throws a NullPointerException.
        context = container.getContext();
        act = getActivity();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_friends, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        act = getActivity();
        cf = new CommonFunction(act);
        shardPreference = new Shared_Preference(act);

        // Reference for the Controls
        tvnorecord = (TextView) act.findViewById(R.id.tvnorecords);
        // Lookups go through the whole activity, so these ids must resolve to this fragment's
        // views; Fragment_LoopsFriendsList looks up the same three ids.
        recyclerView = (RecyclerView) act.findViewById(R.id.recycler_view);
        llnorecord = (LinearLayout) act.findViewById(R.id.llnorecords);
        tvnorecord.setTypeface(cf.tfmedium);
        // The tapped position indexes AddFriendsToLoops.jarr directly, so jarr must be the same
        // array the adapter was given in Display_FriendsList.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(act, recyclerView,
                new ClickListener() {
                    @Override
                    public void onClick(View view, final int position) {
                        try {
                            // Common Variables
                            JSONObject jsonObject = AddFriendsToLoops.jarr.getJSONObject(position);

                            // getString throws if a key is missing, so all six keys must exist in
                            // the row before friend_id is kept and the dialog opens.
                            String id = jsonObject.getString("id");
                            String userid = jsonObject.getString("userid");
                            friend_id = jsonObject.getString("friend_id");
                            String friend_username = jsonObject.getString("friend_username");
                            String friend_displayname = jsonObject.getString("friend_displayname");
                            String loop_count = jsonObject.getString("loop_count");

                            Confirm_Add_To_Loops();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {

                    }
                }));

        // The list is built once, when the activity is created; later changes to jarr are not
        // redrawn here.
        Display_FriendsList();
    }

    /**
     * Purpose are,
     * 1. Display the FriendsList
     *
     * */
    public void Display_FriendsList() {
        // Only the string "true" builds anything; any other status leaves both views as the layout
        // defines them. count must parse as an integer or parseInt throws NumberFormatException.
        // Example: status "true", count "3" and an empty jarr still show the no-record panel.
        if (AddFriendsToLoops.status.equals("true")) {
            if (Integer.parseInt(AddFriendsToLoops.count) >= 1) {
                if (AddFriendsToLoops.jarr.length() >= 1) {
                    recyclerView.setVisibility(View.VISIBLE);
                    llnorecord.setVisibility(View.GONE);
                    // The adapter gets the static array itself, the same one the click handler
                    // reads by position.
                    adapter = new FromFriendsList_Adapter(act, AddFriendsToLoops.jarr);
                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(act);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    recyclerView.setAdapter(adapter);
                } else {
                    recyclerView.setVisibility(View.GONE);
                    llnorecord.setVisibility(View.VISIBLE);
                }
            } else {
                recyclerView.setVisibility(View.GONE);
                llnorecord.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * AlertDialog for AddtoLoops Confirmation
     */
    private void Confirm_Add_To_Loops() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(act);
        // The dialog is shown before its content is set; setContentView on the shown window
        // replaces the builder's empty default content.
        final AlertDialog dialog = alert.create();

        dialog.show();

        // Clearing these two flags lets the dialog window take focus and use the soft keyboard,
        // which SOFT_INPUT_STATE_VISIBLE then asks to show.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = dialog.getWindow();
        LayoutInflater inflater = LayoutInflater.from(act);
        View dialogLayout = inflater.inflate(R.layout.dialog_confirm_addtoloops, null);
        dialogLayout.setFocusable(true);
        dialogLayout.setFocusableInTouchMode(true);

        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(dialogLayout);

        // Reference for the Controls
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        ButtonFlat btnconfirm = (ButtonFlat) window.findViewById(R.id.btnconfirm);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);

        tvtitle.setTypeface(cf.tfregular);

        // Apply Click Event for the Button
        btnconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Calendar mcurrentTime = Calendar.getInstance();
                int year = mcurrentTime.get(Calendar.YEAR);
                // Calendar.MONTH is zero-based, so 0 becomes month 1.
                int month = mcurrentTime.get(Calendar.MONTH) + 1;
                int day = mcurrentTime.get(Calendar.DAY_OF_MONTH);

                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                int second = mcurrentTime.get(Calendar.SECOND);

                // Builds "year-month-day hour:minute:second" from device local time, each part
                // passed through cf.checkDigit.
                created_datetime = cf.checkDigit(year) + "-" + cf.checkDigit(month) + "-" + cf.checkDigit(day)
                        + " " + cf.checkDigit(hour) + ":" + cf.checkDigit(minute) +
                        ":" + cf.checkDigit(second);

                // A new task is needed for each confirm, because an AsyncTask instance can run
                // only once.
                new AddFriendsToLoopsServer().execute();
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * AsynchTask to send the selected friend to the server
     */
    class AddFriendsToLoopsServer extends AsyncTask<Void, String, String> {

        /**
         * This carries the outcome to onPostExecute. It becomes "error" if the request throws or
         * the body stream is null.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog opens on the UI thread and is dismissed in onPostExecute on
            // every path, success or error.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            // A new client per request; its connection manager is shut down in finally, whether
            // the call succeeds or throws.
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");

                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpPost httppost = new HttpPost(AppConfig.addfriendstoloops);

                MultipartEntity entity = new MultipartEntity();
                // Access token and user id come from shared preferences, loopid from the static
                // AddFriendsToLoops, and friend_id and created_datetime from the outer fragment.
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("loopid", new StringBody(AddFriendsToLoops.loopid));
                entity.addPart("friend_id", new StringBody(friend_id));
                entity.addPart("created_datetime", new StringBody(created_datetime));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));

                httppost.setEntity(entity);

                // Making server call
                InputStream inputStream = httpclient.execute(httppost).getEntity().getContent();

                // Server Response
                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            // The result travels through the response field, so onPostExecute reads response and
            // ignores its result argument.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            cf.progressdialog.dismiss("");
            // "error" shows the server-down toast. Anything else is parsed as JSON.
            if (response.equals("error")) {
                cf.show_toast(act.getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    // A body that is not JSON, including an empty one, throws JSONException and
                    // ends in the lbl_fragfriends_user toast.
                    JSONObject jobj = new JSONObject(response);
                    String status = jobj.getString("status");
                    String status_code = jobj.getString("status_code");
                    String error_msg = jobj.getString("error_msg");

                    // While status is true
                    if (status.equals("true")) {
                        // On success the server's error_msg text is shown as the confirmation
                        // message.
                        cf.show_toast(error_msg);
                    } else {
                        // While Status is false
                        if (status_code.equals("403")) {
                            // To show the update app play store link
                            new UpdateAppDialog(act).DialogUpdate();
                        } else if (status_code.equals("204")) {
                            // To show the Invalid access token session out alert and redirect to login page
                            new InvalidAccessToken(act).ShowSessionOut();
                        } else if (status_code.equals("402")) {
                            // To show the users account expiry date over dialog to redirect to the dashboard
                            String subscription_message = jobj.getString("subscription_message");
                            String expiry_datetime = jobj.getString("expiry_datetime");

                            Intent intent = new Intent(act, ExpiryDialog.class);
                            intent.putExtra("classname", "");
                            intent.putExtra("subscription_message", subscription_message);
                            act.startActivity(intent);
                        } else {
                            cf.show_toast(error_msg);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(act.getResources().getString(R.string.lbl_fragfriends_user));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * To convert response to string
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Lines are joined with no separator, so a body read as "{\"a\":" and "1}" becomes
        // "{\"a\":1}"; the stream is closed in finally even if a read fails.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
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
}
