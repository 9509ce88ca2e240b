/*
 * Lists the signed-in user's loops and lets them create new ones. onCreate sets up the drawer
 * toolbar, starts GetLoops and hooks row taps and the floating button. GetLoops posts the stored
 * token and user id, then either fills jarr and the adapter or shows the empty-state layout. The
 * floating button opens New_Loop_Dialog, which stores the name and admin choice in fields that
 * CreateLoops reads on its worker thread. A successful create calls recreate(), so GetLoops runs
 * again. Both tasks send status_code 403, 204 and 402 to the same update, session-out and expiry
 * screens.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.IdRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loops extends AppCompatActivity
{
    /**
     * Only read and written on the main thread: onBackPressed sets it, and the Handler runnable it
     * posts clears it.
     */
    private boolean backPressedToExitOnce = false;

    RecyclerView recyclerView;
    FloatingActionButton fab;
    /**
     * llnorecord is shown in place of recyclerView and rlheader, and the three are always switched
     * together, so only the list or the no-records message is visible.
     */
    LinearLayout llnorecord;
    RelativeLayout rlheader;
    
    TextView tvnorecord,tvnameheader,tvownernameheader;

    Shared_Preference shardPreference = null;
    /**
     * loopid is set by row taps. loopname and loop_admin_value are set by the create dialog and
     * then read by CreateLoops. Only loop_admin_value starts as an empty string; the other two are
     * null until assigned.
     */
    String loopid,loopname,loop_admin_value="";
    /**
     * The open create dialog. CreateLoops.onPostExecute dismisses it, so CreateLoops must only run
     * after New_Loop_Dialog has assigned it.
     */
    AlertDialog dialog1;
    Loops_Adapter adapter;
    /**
     * Rows from the last successful GetLoops response. The tap handler indexes it by adapter
     * position, so it has to be the same array the adapter was built from. It is null until such a
     * response arrives.
     */
    JSONArray jarr;
    CommonFunction cf;

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Loops");
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // After the listener is attached, syncState makes the toggle icon match the drawer's
        // current open or closed state.
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new CustomNavigationListener(this, navigationView, drawer,R.id.nav_loops));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loops);
        // An animation resource of 0 gives the window no enter or exit animation.
        getWindow().setWindowAnimations(0);
        // cf must exist before the typeface calls below and before GetLoops is executed, because
        // its onPreExecute runs at once and shows cf.progressdialog.
        cf = new CommonFunction(Loops.this);
        // Supplies the access token and user id that both tasks send.
        shardPreference = new Shared_Preference(Loops.this);
        initToolbar();

        tvnorecord = (TextView)findViewById(R.id.tvnorecords);
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        llnorecord = (LinearLayout)findViewById(R.id.llnorecords);
        rlheader = (RelativeLayout)findViewById(R.id.rlheader);
        tvnameheader = (TextView)findViewById(R.id.tvnameheader);
        tvownernameheader = (TextView)findViewById(R.id.tvownernameheader);
        
        tvnorecord.setTypeface(cf.tfmedium);
        tvnameheader.setTypeface(cf.tfmedium);
        tvownernameheader.setTypeface(cf.tfmedium);

        // Load the user's loops in the background
        new GetLoops().execute();

        // Taps are caught by a touch listener on the RecyclerView rather than in the adapter. The
        // position it reports is used to index jarr.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener()
        {
            @Override
            public void onClick(View view, final int position)
            {
                // Open the details of the tapped loop
                try
                {
                    JSONObject jobj = jarr.getJSONObject(position);
                    // loopid is kept in the field as well as passed on. If either key is missing,
                    // the JSONException is only printed and nothing opens.
                    loopid = jobj.getString("loopid");
                    String loopNameValue = jobj.getString("loopname");

                    Intent i = new Intent(Loops.this,LoopDetails.class);
                    i.putExtra("loopid", loopid);
                    i.putExtra("loopname", loopNameValue);
                    startActivity(i);
                    // finish() closes this activity after starting LoopDetails, so it is not kept
                    // below it.
                    finish();
                }
                 catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Long presses are received but do nothing.
            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                New_Loop_Dialog();
            }
        });

    }
    /**
     * Shows an empty AlertDialog first and then swaps its window content for dialog_new_loop.
     * show() must come first, because the dialog builds its own content when first shown and would
     * replace a layout set earlier.
     */
    private void New_Loop_Dialog()
    {
        dialog1 = new AlertDialog.Builder(this).create();
        dialog1.show();
        // Clearing these two flags lets the AutoCompleteTextView inside the AlertDialog take focus
        // and bring up the soft keyboard.
        dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Because the dialog is not cancelable, back and outside taps do nothing. Only the cancel
        // button or CreateLoops closes it.
        dialog1.setCancelable(false);
        Window window = dialog1.getWindow();
        View dialoglayout = LayoutInflater.from(Loops.this).inflate(R.layout.dialog_new_loop, null);
        dialoglayout.setFocusable(true);
        dialoglayout.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(dialoglayout);
        final AutoCompleteTextView et = (AutoCompleteTextView) window.findViewById(R.id.edittext);
        final TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        final TextView tvtitle1 = (TextView) window.findViewById(R.id.tvtitle1);
        final ButtonFlat btnadd = (ButtonFlat) window.findViewById(R.id.btnadd);
        final ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);
        final RadioGroup rgaddmember = (RadioGroup) window.findViewById(R.id.rgaddmember);
        final RadioButton rbonlyme = (RadioButton)window.findViewById(R.id.rbonlyme);
        final RadioButton rbanymember = (RadioButton)window.findViewById(R.id.rbanymember);

        // Show the cancel button
        btncancel.setVisibility(View.VISIBLE);
        
        // Set Alertdialog title font
        tvtitle.setTypeface(cf.tfmedium);
        tvtitle1.setTypeface(cf.tfmedium);

        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // A keyboard shown with SHOW_FORCED stays up until it is hidden explicitly, which is why
        // both buttons hide it before leaving.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        et.addTextChangedListener(new CustomTextWatcher(et));

        // Reset on every opening. Otherwise a dialog opened after an earlier anymember choice
        // would keep that choice unless the user picked again.
        loop_admin_value = "admin";
        rgaddmember.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId)
            {
                // An unknown id falls to default and leaves the current value unchanged.
                switch(checkedId)
                {
                    case R.id.rbonlyme:
                        loop_admin_value = "admin";
                        break;

                    case R.id.rbanymember:
                        loop_admin_value = "anymember";
                        break;

                    default:
                        break;
                }
            }
        });

        // Add & Cancel button click on AlertDialog
        btnadd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // A blank or whitespace-only name is rejected with a toast, and the dialog stays
                // open.
                if(!et.getText().toString().trim().equals(""))
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                    // Stored in a field because CreateLoops takes no parameters and reads it on
                    // its worker thread.
                    loopname = et.getText().toString().trim();
                    // The dialog stays open while the request runs. CreateLoops dismisses it on
                    // success, on a transport error and on codes 403 and 204.
                    new CreateLoops().execute();
                }
                else
                {
                    cf.show_toast(getResources().getString(R.string.lbl_loops_loopname));
                }
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                dialog1.dismiss();
            }
        });
    }

    // Asynctask used to Create Loops
    class CreateLoops extends AsyncTask<Void,String, String>
    {
        /**
         * Written on the worker thread and read in onPostExecute. If the request throws, it is
         * "error", which shows the server-down toast.
         */
        String response = "";
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Every path through onPostExecute dismisses this progress dialog before doing
            // anything else.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Unlike in GetLoops, this client is built without explicit timeouts, so the request
            // uses the client's defaults.
            HttpClient httpClient = new DefaultHttpClient();
            try
            {
                System.out.println("In Background...");
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                // loopname and loop_admin_value are read here on the worker thread. They were
                // written on the main thread before execute().
                HttpPost httpPost = new HttpPost(AppConfig.createloops);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("loopname",new StringBody(loopname));
                reqEntity.addPart("loop_admin",new StringBody(loop_admin_value));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httpPost.setEntity(reqEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity resEntity = httpResponse.getEntity();
                InputStream inputStream = resEntity.getContent();
                // A null content stream is handled the same way as a thrown exception.
                if (inputStream != null)
                {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                }
                else {
                    response = "error";
                    System.out.println("The result is "+ response);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                response = "error";
            }
            finally
            {
                // Runs whether the request succeeded or not. Each task builds its own client, so
                // shutting it down affects no other request.
                httpClient.getConnectionManager().shutdown();
            }
            // The return value goes unused; onPostExecute reads the response field instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            cf.progressdialog.dismiss("");

            if(response.equals("error"))
            {
                // On a transport error the dialog closes, and the user must reopen it and retype
                // the name to retry.
                dialog1.dismiss();
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            }
            else
            {
                try
                {
                    // error_msg is read before any branching. So a body that is not JSON, or that
                    // lacks status, status_code or error_msg, goes to the catch and leaves the
                    // dialog open.
                    JSONObject jobj = new JSONObject(response);
                    String status = jobj.getString("status");
                    String statuscode = jobj.getString("status_code");
                    String errormsg = jobj.getString("error_msg");

                    if(status.equals("true"))
                    {
                        dialog1.dismiss();
                        // On success the server's error_msg is used as the confirmation text.
                        // recreate() then rebuilds the activity, so onCreate runs GetLoops again
                        // and the new loop appears.
                        cf.show_toast(errormsg);
                        recreate();
                    }
                    else if(statuscode.equals("403"))
                    {
                        dialog1.dismiss();
                        new UpdateAppDialog(Loops.this).DialogUpdate();
                    }
                    else if (statuscode.equals("204"))
                    {
                        dialog1.dismiss();
                        new InvalidAccessToken(Loops.this).ShowSessionOut();
                    }
                    else if(statuscode.equals("402"))
                    {
                        String message = jobj.getString("subscription_message");
                        // The value is discarded. A 402 body without expiry_datetime therefore
                        // throws and shows the create-failure toast instead of opening
                        // ExpiryDialog.
                        jobj.getString("expiry_datetime");

                        Intent go = new Intent(getBaseContext(), ExpiryDialog.class);
                        go.putExtra("classname", "");
                        go.putExtra("subscription_message", message);
                        startActivity(go);
                    }
                    else
                    {
                        // Any other code keeps the dialog open with the typed name, so the user
                        // can edit it and try again.
                        cf.show_toast(errormsg);
                    }
                }
                catch (JSONException e)
                {
                    // A malformed body also leaves the dialog open.
                    cf.show_toast(getResources().getString(R.string.lbl_loops_createloops));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the whole body line by line with the default charset and joins the lines with no
     * separator, so "a\nb" becomes "ab". The stream is closed even if reading throws, and the
     * IOException goes to the caller's catch.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException
    {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try
        {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        }
        finally
        {
            inputStream.close();
        }
        return result;

    }

    /**
     * Loads the user's loops on a worker thread and then, on the main thread, shows either the
     * list or the no-records layout.
     */
    class GetLoops extends AsyncTask<Void,String, String>
    {
        String response = "";
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params)
        {
            // Stays null if setup throws before the client is built, which is why finally checks
            // it.
            HttpClient httpClient = null;
            try
            {
                System.out.println("In Background...");
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                // The connection must open within 3000 ms, and each read may then wait up to 5000
                // ms for data.
                int timeoutConnection = 3000;
                int timeoutSocket = 5000;
                HttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established. 
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data. 
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                httpClient = new DefaultHttpClient(httpParameters);
                HttpPost httpPost = new HttpPost(AppConfig.getloops2);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httpPost.setEntity(reqEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity resEntity = httpResponse.getEntity();
                InputStream inputStream = resEntity.getContent();
                if (inputStream != null)
                {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                }
                else {
                    response = "error";
                    System.out.println("The result is "+ response);
                }
            }
            catch (ConnectTimeoutException e)
            {
                // The timeout toast is posted to the main thread, and response is left as ""
                // rather than "error". onPostExecute's parse of "" then throws, so the
                // load-failure toast follows this one.
                runOnUiThread(new Runnable() { public void run() { cf.show_toast("Connection timed out"); } });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                response = "error";
            }
            finally
            {
                if (httpClient != null)
                {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            // As in CreateLoops, the result travels through the response field.
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            cf.progressdialog.dismiss("");

            // This is also reached when the content stream was null.
            if(response.equals("error"))
            {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            }
            else
            {
                try
                {
                    JSONObject jobj = new JSONObject(response);
                    String status = jobj.getString("status");
                    // Unlike CreateLoops, error_msg is read only in the final branch, so a success
                    // body does not need it.
                    String statuscode = jobj.getString("status_code");

                    if(status.equals("true"))
                    {
                        String count = jobj.getString("count");
                        // jarr is assigned before the count checks, so it holds this response's
                        // array even when the empty state is shown.
                        jarr = jobj.getJSONArray("data");

                        // Rows appear only when count and the length of data are both at least 1.
                        // For example, count "2" with two objects shows two rows, while count "0"
                        // or an empty data array shows llnorecord.
                        if(Integer.parseInt(count)>=1)
                        {
                            if(jarr.length()>=1)
                            {
                                recyclerView.setVisibility(View.VISIBLE);
                                rlheader.setVisibility(View.VISIBLE);
                                llnorecord.setVisibility(View.GONE);

                                // Each successful load builds a new adapter and layout manager.
                                // Row taps still index jarr, which is the same array passed here.
                                adapter = new Loops_Adapter(Loops.this, jarr);
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                                recyclerView.setLayoutManager(mLayoutManager);
                                recyclerView.setItemAnimator(new DefaultItemAnimator());
                                recyclerView.setAdapter(adapter);
                            }
                            else
                            {
                                // A positive count with an empty data array also shows the empty
                                // state.
                                recyclerView.setVisibility(View.GONE);
                                rlheader.setVisibility(View.GONE);
                                llnorecord.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            recyclerView.setVisibility(View.GONE);
                            rlheader.setVisibility(View.GONE);
                            llnorecord.setVisibility(View.VISIBLE);
                        }
                    }
                    else if(statuscode.equals("403"))
                    {
                        new UpdateAppDialog(Loops.this).DialogUpdate();
                    }
                    else if (statuscode.equals("204"))
                    {
                        new InvalidAccessToken(Loops.this).ShowSessionOut();
                    }
                    else if(statuscode.equals("402"))
                    {
                        String message = jobj.getString("subscription_message");
                        jobj.getString("expiry_datetime");

                        Intent go = new Intent(getBaseContext(), ExpiryDialog.class);
                        go.putExtra("classname", "");
                        go.putExtra("subscription_message", message);
                        startActivity(go);
                    }
                    else
                    {
                        String errormsg = jobj.getString("error_msg");
                        cf.show_toast(errormsg);
                    }
                }
                catch (JSONException e)
                {
                    // A body that is not JSON, or that lacks status, status_code, count or data,
                    // ends here.
                    cf.show_toast(getResources().getString(R.string.lbl_loops_myloops));
                    e.printStackTrace();
                }
            }
        }
    }

    // Close the drawer if open, otherwise require a second back press within 5 seconds to leave.
    @Override
    public void onBackPressed()
    {
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            if (backPressedToExitOnce)
            {
                // The second press within the window goes to the default handling, which finishes
                // the activity.
                super.onBackPressed();
            }
            else
            {
                backPressedToExitOnce = true;
                cf.show_toast(getResources().getString(R.string.lbl_backpressed));

                // The Handler is created on the main thread, so it posts there. After 5000 ms the
                // flag clears, and the next single press only warns again.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        backPressedToExitOnce = false;
                    }
                }, 5000);
            }
        }
    }
}
