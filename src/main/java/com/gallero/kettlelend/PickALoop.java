/*
 * Lets the user put the friend named by friend_id into one of their loops or into a new loop made
 * for that friend. On start, PickALoopServer fetches the loop list, and RecyclerTouchListener
 * turns a row tap into a confirm dialog. The floating button opens the new-loop dialog instead.
 * Each confirmed choice runs PickALoopServer again with its own endpoint and name/value pairs. A
 * successful add or create, like Back, ends in Done, which hands the screen back to whichever
 * caller classname names.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.support.ButtonFlat;

import java.io.InputStream;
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

/**
 * Adds the friend friend_id to one of the user's loops, or to a new loop. Opened by FriendDetails
 * (for a result) and after a friend is added from the contacts (classname "ContactsList").
 */
public class PickALoop extends AppCompatActivity {

    /**
     * Both start empty and are replaced from the launching Intent's extras in onCreate.
     */
    String friend_id = "", classname = "";
    /**
     * Set from the loop-list response; a tapped row's position indexes this same array, which also
     * backs the adapter.
     */
    JSONArray jarr;
    RecyclerView recyclerView;
    LinearLayout llnorecord;
    CommonFunction cf;
    Shared_Preference shardPreference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pickaloop);
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            friend_id = extras.getString("friend_id");
            classname = extras.getString("classname");
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Pick a Loop");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        llnorecord = (LinearLayout) findViewById(R.id.llnorecords);
        ((TextView) findViewById(R.id.tvnorecords)).setTypeface(cf.tfmedium);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The loop list needs no pairs beyond the session and version parts that every request
        // carries.
        new PickALoopServer(AppConfig.getloops2).execute();

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    // The row's loopid goes to the server; loopname is used only in the dialog
                    // title.
                    Confirm_Add_To_Loop(jarr.getJSONObject(position).getString("loopid"), jarr.getJSONObject(position).getString("loopname"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        ((FloatingActionButton) findViewById(R.id.fab)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                New_Loop_Dialog();
            }
        });
    }

    private void Confirm_Add_To_Loop(final String loopid, String loopname) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(LayoutInflater.from(this).inflate(R.layout.dialog_confirm_addfriend, null));
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        tvtitle.setTypeface(cf.tfregular);
        tvtitle.setText("Add your friend to " + loopname + "?");
        ((ButtonFlat) window.findViewById(R.id.btnconfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the request starts, so only the progress dialog
                // shows while it runs.
                new PickALoopServer(AppConfig.addfriendstoloops, "loopid", loopid, "friend_id", friend_id,
                        "created_datetime", Now()).execute();
            }
        });
        ((ButtonFlat) window.findViewById(R.id.btncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The same dialog as Loops' new loop: a name and who may add members.
     */
    private void New_Loop_Dialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(LayoutInflater.from(this).inflate(R.layout.dialog_new_loop, null));
        final AutoCompleteTextView et = (AutoCompleteTextView) window.findViewById(R.id.edittext);
        final RadioGroup rgaddmember = (RadioGroup) window.findViewById(R.id.rgaddmember);
        ((TextView) window.findViewById(R.id.tvtitle)).setTypeface(cf.tfmedium);
        ((TextView) window.findViewById(R.id.tvtitle1)).setTypeface(cf.tfmedium);
        ((ButtonFlat) window.findViewById(R.id.btnadd)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only name shows a toast and returns early, leaving the
                // dialog open for another try.
                if (et.getText().toString().trim().equals("")) {
                    cf.show_toast(getResources().getString(R.string.lbl_loops_loopname));
                    return;
                }
                dialog.dismiss();
                // Only the "any member" button maps to "anymember"; any other checked button, or
                // none checked (id -1), sends "admin".
                String loop_admin = rgaddmember.getCheckedRadioButtonId() == R.id.rbanymember ? "anymember" : "admin";
                new PickALoopServer(AppConfig.createloopsandaddfriends, "loopname", et.getText().toString().trim(),
                        "loop_admin", loop_admin, "friend_id", friend_id, "created_datetime", Now()).execute();
            }
        });
        ((ButtonFlat) window.findViewById(R.id.btncancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds a year-month-day hour:minute:second timestamp and passes each field through
     * cf.checkDigit. Calendar.MONTH counts from zero, so March reads as 2 and is sent as 3.
     */
    private String Now() {
        Calendar c = Calendar.getInstance();
        return cf.checkDigit(c.get(Calendar.YEAR)) + "-" + cf.checkDigit(c.get(Calendar.MONTH) + 1)
                + "-" + cf.checkDigit(c.get(Calendar.DAY_OF_MONTH)) + " " + cf.checkDigit(c.get(Calendar.HOUR_OF_DAY))
                + ":" + cf.checkDigit(c.get(Calendar.MINUTE)) + ":" + cf.checkDigit(c.get(Calendar.SECOND));
    }

    /**
     * FriendDetails gets the result; after adding a contact the friends list opens.
     */
    private void Done(int resultCode) {
        // Only the exact value "FriendDetails" returns a result code; any other value, including
        // the empty default, opens Friends instead.
        if (classname.equals("FriendDetails")) {
            setResult(resultCode);
        } else {
            startActivity(new Intent(PickALoop.this, Friends.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED; only a successful add or create reaches Done with
        // RESULT_OK.
        Done(RESULT_CANCELED);
    }

    /**
     * Posts the session parts and the given name/value pairs to endpoint. The loop list fills the
     * screen; the other calls toast the server's message and close the screen.
     */
    class PickALoopServer extends AsyncTask<Void, String, String> {
        /**
         * The background thread fills response and onPostExecute reads it, so the result travels
         * through this field rather than through the task's return value.
         */
        String endpoint, response = "";
        /**
         * Holds alternating names and values, so it needs an even length; an odd count makes
         * parts[i + 1] go out of bounds, and the catch turns that into "error".
         */
        String[] parts;

        PickALoopServer(String endpoint, String... parts) {
            this.endpoint = endpoint;
            this.parts = parts;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                }
                HttpPost httpPost = new HttpPost(endpoint);
                MultipartEntity reqEntity = new MultipartEntity();
                // The session parts go first, then the caller's pairs in order, then the version
                // and OS parts.
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                for (int i = 0; i < parts.length; i += 2) {
                    reqEntity.addPart(parts[i], new StringBody(parts[i + 1]));
                }
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httpPost.setEntity(reqEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream in = httpResponse.getEntity().getContent();
                // "error" is the marker that onPostExecute treats as an unreachable server. A null
                // body also produces it.
                response = in != null ? CommonFunction.convertInputStreamToString(in) : "error";
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                // Runs whether the request succeeds or throws, so the client's connections are
                // released on every path.
                httpClient.getConnectionManager().shutdown();
            }
            // Always null, because the body has already been stored in response.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cf.progressdialog.dismiss("");
            // Only the exact "error" marker counts as a failure here; any other text goes on to
            // JSON parsing.
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                String status = json.getString("status");
                String status_code = json.getString("status_code");
                // When status is "true", a list call fills the screen, while an add or create call
                // shows the server's error_msg text and closes with RESULT_OK.
                if (status.equals("true") && endpoint.equals(AppConfig.getloops2)) {
                    jarr = json.getJSONArray("data");
                    // Both the server's count and the array must be at least 1. For example, count
                    // "0" with a non-empty array still shows the no-records view.
                    boolean any = Integer.parseInt(json.getString("count")) >= 1 && jarr.length() >= 1;
                    recyclerView.setVisibility(any ? View.VISIBLE : View.GONE);
                    llnorecord.setVisibility(any ? View.GONE : View.VISIBLE);
                    recyclerView.setAdapter(new Loops_Adapter(PickALoop.this, jarr));
                } else if (status.equals("true")) {
                    cf.show_toast(json.getString("error_msg"));
                    Done(RESULT_OK);
                } else if (status_code.equals("403")) {
                    new UpdateAppDialog(PickALoop.this).DialogUpdate();
                } else if (status_code.equals("204")) {
                    new InvalidAccessToken(PickALoop.this).ShowSessionOut();
                } else if (status_code.equals("402")) {
                    String subscription_message = json.getString("subscription_message");
                    json.getString("expiry_datetime");
                    Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                    intent.putExtra("classname", "");
                    intent.putExtra("subscription_message", subscription_message);
                    startActivity(intent);
                } else {
                    cf.show_toast(json.getString("error_msg"));
                }
            } catch (JSONException e) {
                // A response that is not valid JSON, or that lacks a key read above, gets a toast
                // chosen by which call was made.
                cf.show_toast(getResources().getString(endpoint.equals(AppConfig.getloops2) ? R.string.lbl_loops_myloops
                        : endpoint.equals(AppConfig.addfriendstoloops) ? R.string.lbl_addfriends_user : R.string.lbl_loops_createloops));
                e.printStackTrace();
            }
        }
    }

}
