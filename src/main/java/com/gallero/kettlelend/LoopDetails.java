/*
 * Shows one loop's members and shared items in a two-tab pager, and lets the user rename, leave or
 * delete the loop. onCreate reads loopid and loopname from the intent, builds the pager and starts
 * GetLoopFriends; a successful friends load chains into GetLoopsItems, which fills the static
 * mItems list page by page through the grid adapter's load-more callback. Every server call is an
 * AsyncTask that posts a multipart form with the access token, user id, loop id, version code and
 * OS name. Each task keeps the raw body in its response field and parses the JSON on the main
 * thread in onPostExecute. The admin flags returned by the friends call decide the floating
 * button, the menu variant and the rename dialog's options.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.IdRes;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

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

public class LoopDetails extends AppCompatActivity {
    /**
     * The rename dialog. It is kept as a field so that EditLoopName can dismiss it once the server
     * answers. Confirm_LeaveLoop and Confirm_Delete declare their own local dialog with the same
     * name, so they never touch this field.
     */
    AlertDialog dialog1;
    Toolbar toolbar;
    /**
     * Both are read from the launching intent's extras and passed on to every request and child
     * screen. They stay null if the intent carries no extras. loopname is replaced by the new name
     * after a successful rename.
     */
    String loopid, loopname;
    /**
     * edit_loopname holds the trimmed name typed in the rename dialog, for EditLoopName to send.
     * loop_admin_value is the "admin" or "anymember" choice sent with it. admin_access holds the
     * server's "true"/"false" string, always compared with equals; it starts empty and is
     * rewritten locally after a rename.
     */
    String edit_loopname = "", loop_admin_value = "", admin_access = "";
    Shared_Preference shardPreference = null;
    CommonFunction cf;
    FloatingActionButton fab;
    ViewPager viewPager;
    TabLayout tabLayout;
    ViewPagerAdapter viewPagerAdapter;
    LoopDetails_Adapter adapter;
    /**
     * Static, so it is shared by every instance of this activity and keeps its value between them
     * until GetLoopFriends stores the server's "true"/"false" string again.
     */
    static String loop_admin = "";
    Fragment_LoopsFriendsList frag;
    Fragment_LoopsItemsList frag1;
    JSONArray jarr;
    /**
     * Backing list for the items grid. It is static, and it is cleared in onCreate and whenever
     * page 0 arrives. A null entry stands for the load-more row while the next page is pending, so
     * code reading items must allow for it.
     */
    static List<Items_Model> mItems = new ArrayList<>();
    Items_Adapter_Grid adapter2;
    /**
     * Paging window for GetLoopsItems. start is the offset sent with each request: 0 for the first
     * page, a refresh or a reload, otherwise the number of items already in mItems. end is never
     * changed here, so every request sends 20.
     */
    int start = 0, end = 20;
    /**
     * The main-thread handler and the most recent delayed load-more runnable. refreshItems removes
     * that runnable, so a pending next-page fetch does not fire after a refresh has reset the
     * list.
     */
    Handler handler = new Handler();
    Runnable runnable;
    /**
     * Static flag that onActivityResult tests for request 201, in place of the resultCode
     * argument. It is reset to RESULT_CANCELED in onCreate and just before AddItems is launched.
     * The items reload therefore runs only when the field holds RESULT_OK at the moment the result
     * arrives.
     */
    static int resultcode = 0;
    /**
     * Request code matched in onRequestPermissionsResult, where a denial of the call-phone
     * permission shows a toast.
     */
    public static final int PERMISSIONS_REQUEST_CALL_PHONE = 101;

    /**
     * Makes the toolbar the action bar, with a back icon that opens Loops and finishes this
     * screen, the same route as onBackPressed. On Lollipop and later it also colours the status
     * bar; the window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for setStatusBarColor to take
     * effect.
     */
    public void initToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Loop Details");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goBack = new Intent(LoopDetails.this, Loops.class);
                startActivity(goBack);
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.PrimaryColor_Orange_Dark));
        }
    }

    /**
     * Wires the screen in a fixed order. GetLoopFriends is started before the pager exists, which
     * works because its onPostExecute runs on the main thread only after onCreate has returned, by
     * which time viewPagerAdapter and both fragments are set. The fab listener reads viewPager,
     * which is assigned further down; this is fine because a click can only come after onCreate
     * ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loopdetails);
        cf = new CommonFunction(LoopDetails.this);
        shardPreference = new Shared_Preference(LoopDetails.this);
        initToolBar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loopid = extras.getString("loopid");
            loopname = extras.getString("loopname");
        }
        // Reset on every creation, so a RESULT_OK left in the static field by an earlier instance
        // does not carry over into this one.
        resultcode = RESULT_CANCELED;
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // mItems is static, so it is cleared here to drop items left over from a previously opened
        // loop before any page is fetched.
        mItems.clear();
        toolbar.setTitle("Details for " + loopname);
        new GetLoopFriends().execute();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Page 0 is Friends and page 1 is Items, following the order in setupViewPager.
                // Adding friends finishes this screen, so nothing here refreshes the friends list
                // on return. Adding an item keeps the screen and waits for request 201 in
                // onActivityResult.
                if (viewPager.getCurrentItem() == 0) {
                    Intent addfriends = new Intent(LoopDetails.this, AddFriendsToLoops.class);
                    addfriends.putExtra("loopid", loopid);
                    addfriends.putExtra("loopname", loopname);
                    startActivity(addfriends);
                    finish();
                } else if (viewPager.getCurrentItem() == 1) {
                    // Cleared before launching, so that a RESULT_OK set earlier cannot trigger the
                    // items reload when AddItems returns.
                    resultcode = RESULT_CANCELED;
                    Intent i = new Intent(LoopDetails.this, AddItems.class);
                    i.putExtra("loopid", loopid);
                    i.putExtra("loopname", loopname);
                    i.putExtra("classname", "LoopDetails");
                    startActivityForResult(i, 201);
                }

            }

        });
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // The listener moves the pager to the tapped tab itself and then sets the fab. On the
        // Friends tab the fab shows only for a loop admin or when admin_access is "true", the same
        // rule GetLoopFriends applies. On the Items tab it is shown for every user.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                if (tab.getPosition() == 0) {
                    if (loop_admin.equals("true")) {
                        fab.setVisibility(View.VISIBLE);
                    } else if (admin_access.equals("true")) {
                        fab.setVisibility(View.VISIBLE);
                    } else {
                        fab.setVisibility(View.GONE);
                    }

                } else {
                    fab.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }

    /**
     * Registers the two pages in order, so index 0 is the friends fragment and index 1 the items
     * fragment. The tasks later fetch these same instances with getItem(0) and getItem(1) to reach
     * their views. An offscreen limit of 1 keeps the page beside the current one alive, which with
     * only two pages keeps both.
     */
    private void setupViewPager(ViewPager viewpager) {

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPagerAdapter.addFragment(new Fragment_LoopsFriendsList(), "Friends");
        viewPagerAdapter.addFragment(new Fragment_LoopsItemsList(), "Items");
        viewpager.setAdapter(viewPagerAdapter);
        viewpager.setOffscreenPageLimit(1);
    }

    /**
     * Request 10 with RESULT_OK restarts this activity with the same loop, reloading everything.
     * Request 201 resets paging to page 0, shows the progress dialog and fetches items again.
     * GetLoopsItems dismisses that dialog and, since start is 0, clears mItems before adding the
     * new page and binds a fresh grid adapter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        System.out.println("The resultCode is " + resultcode);
        if ((requestCode == 10) && (resultCode == RESULT_OK)) {
            Intent reload = new Intent(LoopDetails.this, LoopDetails.class);
            reload.putExtra("loopid", loopid);
            reload.putExtra("loopname", loopname);
            startActivity(reload);
            finish();

        } else if ((requestCode == 201) && (resultcode == RESULT_OK)) {
            start = 0;
            cf.progressdialog.show("");
            new GetLoopsItems().execute();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CALL_PHONE:
                // An empty or ungranted result means denied; only the first permission in the
                // request is checked.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    cf.show_toast(getResources().getString(R.string.lbl_loopdetails_phone_permission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Pull-to-refresh entry point for the items list. A pending load-more runnable is cancelled
     * first, then page 0 is fetched again. If no items adapter exists yet (nothing loaded so far),
     * only the refresh spinner is stopped. This branch takes frag1 from the pager adapter.
     */
    public void refreshItems() {
        if (adapter2 != null) {
            if (runnable != null) {
                handler.removeCallbacks(runnable);
            }
            // Marks the adapter as loading before page 0 is requested. The matching setLoaded call
            // comes in GetLoopsItems when the new rows arrive.
            adapter2.setLoading();
            // Offset 0 makes GetLoopsItems clear mItems first. Because the swipe spinner is still
            // running, it then takes its refresh branch and notifies the existing adapter instead
            // of building a new one.
            start = 0;
            new GetLoopsItems().execute();
        } else {
            // With no adapter there are no rows to reload, so only the spinner started by the
            // swipe is stopped. The fragment is read from the pager adapter because frag1 may not
            // have been set by any earlier load.
            frag1 = (Fragment_LoopsItemsList) viewPagerAdapter.getItem(1);
            if (frag1.swipeRefreshLayout.isRefreshing()) {
                frag1.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Asks the server to remove the current user from the loop. doInBackground returns null, so
     * the body, or the marker "error" on an exception or missing content, travels to onPostExecute
     * through the response field. On success the server's error_msg text is shown as a toast, and
     * the user is sent back to Loops with this screen finished.
     */
    class LeaveLoopServer extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                // Sets a permit-all StrictMode thread policy on the worker thread before the
                // request. On API level 9 and below this step is skipped.
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
                    android.os.StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.leaveloop);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("loopid", new StringBody(loopid));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(reqEntity);
                // Any exception from building the body, sending the request or reading the stream
                // lands in the catch below and becomes "error". onPostExecute therefore only ever
                // sees a body or that marker.
                HttpResponse httpresponse = httpclient.execute(httppost);
                HttpEntity resEntity = httpresponse.getEntity();
                InputStream content = resEntity.getContent();
                if (content != null) {
                    response = convertInputStreamToString(content);
                    System.out.println("the result is " + response);

                } else {
                    response = "error";
                    System.out.println("The result is " + response);

                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                // Shuts down this task's own client connection manager whether or not the request
                // succeeded. Each task creates a new DefaultHttpClient per run.
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // Dismissed before any parsing, so the progress dialog closes on every outcome,
            // including a transport error or bad JSON.
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject objectresponse = new JSONObject(response);
                    // status, status_code and error_msg are all read before branching. A body
                    // missing any of them, even error_msg on a successful call, goes to the
                    // JSONException handler and shows the leave-loop error string.
                    String commonstatus = objectresponse.getString("status");
                    String commonstatuscode = objectresponse.getString("status_code");
                    String commonerrormessage = objectresponse.getString("error_msg");
                    if (commonstatus.equals("true")) {
                        // error_msg is shown on success as well, since it is the only message the
                        // response provides.
                        cf.show_toast(commonerrormessage);
                        Intent i = new Intent(LoopDetails.this, Loops.class);
                        startActivity(i);
                        finish();

                    } else {
                        // Failure codes are routed by value: 403 opens the app-update dialog, 204
                        // the session-out dialog, and 402 starts ExpiryDialog with the server's
                        // subscription message. Any other code just shows error_msg. The other
                        // tasks here use the same routing.
                        if (commonstatuscode.equals("403")) {
                            new UpdateAppDialog(LoopDetails.this).DialogUpdate();
                        } else if (commonstatuscode.equals("204")) {
                            new InvalidAccessToken(LoopDetails.this).ShowSessionOut();
                        } else if (commonstatuscode.equals("402")) {
                            // Both subscription fields are read with getString, so a 402 body
                            // lacking either one ends in the JSONException handler instead of
                            // opening ExpiryDialog.
                            String subscription_message = objectresponse.getString("subscription_message");
                            String expiry_datetime = objectresponse.getString("expiry_datetime");
                            Intent expiryintent = new Intent(getBaseContext(), ExpiryDialog.class);
                            expiryintent.putExtra("classname", "");
                            expiryintent.putExtra("subscription_message", subscription_message);
                            startActivity(expiryintent);
                        } else {
                            cf.show_toast(commonerrormessage);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_loopdetails_leaveloop));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows one of two overflow groups: menu_more for a loop admin or when admin_access is "true",
     * and menu_more1 otherwise. The flags come from GetLoopFriends, which calls
     * invalidateOptionsMenu after storing them so this method runs again with the server's values.
     * Until then, admin_access is empty and loop_admin holds whatever value the static field had.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_loopdetails2, menu);
        MenuItem home = menu.findItem(R.id.menu_more);
        MenuItem home1 = menu.findItem(R.id.menu_more1);
        if (loop_admin.equals("true")) {
            home.setVisible(true);
            home1.setVisible(false);
        } else if (admin_access.equals("true")) {
            home.setVisible(true);
            home1.setVisible(false);
        } else {
            home.setVisible(false);
            home1.setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Paired ids, such as menu_leave and menu_leave1 or menu_update and menu_update1, lead to
        // the same dialog, so either menu group reaches the same actions.
        switch (item.getItemId()) {
            case R.id.menu_leave1:
                Confirm_LeaveLoop();
                return true;
            case R.id.menu_leave:
                Confirm_LeaveLoop();
                return true;
            case R.id.menu_delete:
                Confirm_Delete();
                return true;
            case R.id.menu_update1:
                Edit_Loop_Dialog();
                return true;
            case R.id.menu_update:
                Edit_Loop_Dialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }


    }

    /**
     * Builds the rename dialog in the dialog1 field and decides which loop_admin_value the update
     * will send. The dialog is shown before its content is set, because AlertDialog installs its
     * own layout when first shown and would replace one set earlier. The focus flags are cleared
     * so the EditText inside the dialog can receive the soft keyboard.
     */
    private void Edit_Loop_Dialog() {
        dialog1 = new AlertDialog.Builder(this).create();
        dialog1.show();
        dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Not cancelable, so the dialog closes only through the cancel button or through
        // EditLoopName's result handling.
        dialog1.setCancelable(false);
        Window window = dialog1.getWindow();
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_new_loop, null);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(layout);
        final AutoCompleteTextView et_loopname = (AutoCompleteTextView) window
                .findViewById(R.id.edittext);
        TextView tvtitle1 = (TextView) window.findViewById(R.id.tvtitle);
        TextView tvtitle2 = (TextView) window.findViewById(R.id.tvtitle1);
        ButtonFlat btnadd = (ButtonFlat) window.findViewById(R.id.btnadd);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);
        RadioGroup rg_addmember = (RadioGroup) window.findViewById(R.id.rgaddmember);
        RadioButton rb_onlyme = (RadioButton) window.findViewById(R.id.rbonlyme);
        RadioButton rb_anymember = (RadioButton) window.findViewById(R.id.rbanymember);
        LinearLayout ll_addmember = (LinearLayout) window.findViewById(R.id.llradiogroup);

        btncancel.setVisibility(View.VISIBLE);
        tvtitle1.setTypeface(cf.tfmedium);
        tvtitle2.setTypeface(cf.tfmedium);
        tvtitle1.setText("Edit Loop Name");
        btnadd.setText("UPDATE");
        // Prefilled with the current name. requestFocus and the forced keyboard toggle put the
        // cursor in the field straight away.
        et_loopname.setText(loopname);
        et_loopname.requestFocus();

        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        et_loopname.addTextChangedListener(new CustomTextWatcher(et_loopname));
        // Default choice before the radio group is read. It stays in place for a loop admin only
        // if no button ends up checked.
        loop_admin_value = "admin";

        // The listener is attached before the setChecked calls below, so those calls fire it and
        // loop_admin_value follows whichever button is preselected.
        rg_addmember.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId) {

                    case R.id.rbanymember:
                        loop_admin_value = "anymember";
                        break;
                    case R.id.rbonlyme:
                        loop_admin_value = "admin";

                        break;


                    default:
                        break;

                }
            }
        });
        // A loop admin sees the member-permission choice, preselected from admin_access: "true"
        // checks any-member, anything else checks only-me. Other users never see the choice, and
        // the value sent repeats the current admin_access, so a rename leaves that setting
        // unchanged. For example, a non-admin with admin_access "true" sends "anymember".
        if (loop_admin.equals("true")) {
            ll_addmember.setVisibility(View.VISIBLE);
            if (admin_access.equals("true")) {
                rb_anymember.setChecked(true);
            } else {
                rb_onlyme.setChecked(true);
            }
        } else {
            ll_addmember.setVisibility(View.GONE);
            if (admin_access.equals("true")) {
                loop_admin_value = "anymember";
            } else {
                loop_admin_value = "admin";
            }
        }
        btnadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trim check rejects empty and whitespace-only names with a toast. An accepted
                // name is stored trimmed, so "  Tools " is sent as "Tools".
                if (!et_loopname.getText().toString().trim().equals("")) {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.hideSoftInputFromWindow(
                            et_loopname.getWindowToken(), 0);
                    edit_loopname = et_loopname.getText().toString().trim();
                    new EditLoopName().execute();
                } else {
                    cf.show_toast(getResources().getString(R.string.lbl_loops_loopname));
                }
            }
        });
        // Cancel only hides the keyboard and dismisses the dialog; no request is sent.
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(
                        et_loopname.getWindowToken(), 0);
                dialog1.dismiss();

            }
        });

    }

    /**
     * Sends the new name and the member-permission choice. On success it dismisses dialog1,
     * updates loopname and the toolbar title, and derives admin_access from the choice: "admin"
     * gives "false" and "anymember" gives "true". The dialog stays open on a 402, on other
     * server-reported failures and on a parse failure, so the user can correct the name and retry.
     */
    class EditLoopName extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
                    android.os.StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.updateloopname);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("loopid", new StringBody(loopid));
                reqEntity.addPart("loopname", new StringBody(edit_loopname));
                reqEntity.addPart("loop_admin", new StringBody(loop_admin_value));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(reqEntity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                HttpEntity resEntity = httpresponse.getEntity();
                InputStream content = resEntity.getContent();
                if (content != null) {
                    response = convertInputStreamToString(content);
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
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            cf.progressdialog.dismiss("");
            // A transport error closes the dialog. A server-reported failure other than 403 or 204
            // leaves it open.
            if (response.equals("error")) {
                dialog1.dismiss();
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject objectresponse = new JSONObject(response);
                    String commonstatus = objectresponse.getString("status");
                    String commonstatuscode = objectresponse.getString("status_code");
                    String commonerrormessage = objectresponse.getString("error_msg");
                    if (commonstatus.equals("true")) {
                        dialog1.dismiss();
                        cf.show_toast(commonerrormessage);
                        // loopname feeds the toolbar title, the confirm dialogs and the extras of
                        // later intents, so updating it here keeps them matched with the server.
                        loopname = edit_loopname;
                        // The local flag is set from the value that was just sent, so the fab and
                        // menu rules can use it without another friends request.
                        if (loop_admin_value.equals("admin")) {
                            admin_access = "false";
                        } else {
                            admin_access = "true";
                        }

                        toolbar.setTitle("Details for " + loopname);

                    } else {
                        if (commonstatuscode.equals("403")) {
                            dialog1.dismiss();
                            new UpdateAppDialog(LoopDetails.this).DialogUpdate();
                        } else if (commonstatuscode.equals("204")) {
                            dialog1.dismiss();
                            new InvalidAccessToken(LoopDetails.this).ShowSessionOut();
                        } else if (commonstatuscode.equals("402")) {
                            String subscription_message = objectresponse.getString("subscription_message");
                            String expiry_datetime = objectresponse.getString("expiry_datetime");
                            Intent expiryintent = new Intent(getBaseContext(), ExpiryDialog.class);
                            expiryintent.putExtra("classname", "");
                            expiryintent.putExtra("subscription_message", subscription_message);
                            startActivity(expiryintent);
                        } else {
                            cf.show_toast(commonerrormessage);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_loopdetails_editloopname));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the loop on the server with the same request shape and response routing as
     * LeaveLoopServer, returning to Loops on success. A parse failure shows the same string
     * resource that EditLoopName uses for its own parse failure.
     */
    class DeleteLoopServer extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
                    android.os.StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.deleteloops);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("loopid", new StringBody(loopid));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(reqEntity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                HttpEntity resEntity = httpresponse.getEntity();
                InputStream content = resEntity.getContent();
                if (content != null) {
                    response = convertInputStreamToString(content);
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
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject objectresponse = new JSONObject(response);
                    String commonstatus = objectresponse.getString("status");
                    String commonstatuscode = objectresponse.getString("status_code");
                    String commonerrormessage = objectresponse.getString("error_msg");
                    if (commonstatus.equals("true")) {
                        cf.show_toast(commonerrormessage);
                        Intent i = new Intent(LoopDetails.this, Loops.class);
                        startActivity(i);
                        finish();

                    } else {
                        if (commonstatuscode.equals("403")) {
                            new UpdateAppDialog(LoopDetails.this).DialogUpdate();
                        } else if (commonstatuscode.equals("204")) {
                            new InvalidAccessToken(LoopDetails.this).ShowSessionOut();
                        } else if (commonstatuscode.equals("402")) {
                            String subscription_message = objectresponse.getString("subscription_message");
                            String expiry_datetime = objectresponse.getString("expiry_datetime");
                            Intent expiryintent = new Intent(getBaseContext(), ExpiryDialog.class);
                            expiryintent.putExtra("classname", "");
                            expiryintent.putExtra("subscription_message", subscription_message);
                            startActivity(expiryintent);
                        } else {
                            cf.show_toast(commonerrormessage);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_loopdetails_editloopname));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks for confirmation in a non-cancelable dialog held in a local variable, not the dialog1
     * field. The prompt ends with the loop name, styled by a TextAppearanceSpan over its whole
     * length, which requires loopname to be non-null here.
     */
    private void Confirm_LeaveLoop() {
        final AlertDialog dialog1 = new AlertDialog.Builder(this).create();
        dialog1.show();
        dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog1.setCancelable(false);
        Window window = dialog1.getWindow();
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_confirmleaveloop, null);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(layout);
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        ButtonFlat btnyes = (ButtonFlat) window
                .findViewById(R.id.btnconfirm);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);
        btncancel.setVisibility(View.VISIBLE);
        tvtitle.setTypeface(cf.tfmedium);
        tvtitle.setText("Are you sure you want to leave from this loop? All items in this loop will no longer be shared with ");
        final SpannableString loopname_value = new SpannableString(loopname);
        loopname_value.setSpan(
                new TextAppearanceSpan(this, R.style.text_view_style2),
                0, loopname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvtitle.append(loopname_value);
        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog is dismissed before LeaveLoopServer shows its progress
                // dialog, so the two are never on screen together.
                dialog1.dismiss();
                new LeaveLoopServer().execute();

            }

        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }

        });
    }

    /**
     * Uses the same dialog pattern as Confirm_LeaveLoop, with the delete layout and prompt text;
     * confirming dismisses it and starts DeleteLoopServer.
     */
    private void Confirm_Delete() {
        final AlertDialog dialog1 = new AlertDialog.Builder(this).create();
        dialog1.show();
        dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog1.setCancelable(false);
        Window window = dialog1.getWindow();
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_confirmdeleteloop, null);
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(layout);
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        ButtonFlat btnyes = (ButtonFlat) window
                .findViewById(R.id.btnconfirm);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);
        btncancel.setVisibility(View.VISIBLE);
        tvtitle.setTypeface(cf.tfmedium);
        tvtitle.setText("Are you sure you want to delete this loop? All items in this loop will no longer be shared with ");
        final SpannableString loopname_value = new SpannableString(loopname);
        loopname_value.setSpan(
                new TextAppearanceSpan(this, R.style.text_view_style2),
                0, loopname.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvtitle.append(loopname_value);
        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
                new DeleteLoopServer().execute();

            }

        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog1.dismiss();
            }

        });
    }

    /**
     * The screen's first request. Besides the member list, the response carries the loop_admin and
     * admin_access flags that drive the fab and the menu. The progress dialog shown here is left
     * open on success, because the task chains straight into GetLoopsItems, whose onPostExecute
     * dismisses it; every failure path dismisses it here.
     */
    class GetLoopFriends extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
                    android.os.StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.getfriendslistfromloops2);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("loopid", new StringBody(loopid));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(reqEntity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                HttpEntity resEntity = httpresponse.getEntity();
                InputStream content = resEntity.getContent();
                if (content != null) {
                    response = convertInputStreamToString(content);
                    System.out.println("the GetLoopFriends result is " + response);

                } else {
                    response = "error";
                    System.out.println("The GetLoopFriends result is " + response);

                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // A transport error shows the server-down toast and stops the chain, so no items
            // request is made.
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
                cf.progressdialog.dismiss("");
            } else {
                try {
                    JSONObject objectresponse = new JSONObject(response);
                    String commonstatus = objectresponse.getString("status");
                    String commonstatuscode = objectresponse.getString("status_code");
                    if (commonstatus.equals("true")) {
                        String count = objectresponse.getString("count");
                        // Stored before the checks below. invalidateOptionsMenu then rebuilds the
                        // menu from these values.
                        loop_admin = objectresponse.getString("loop_admin");
                        admin_access = objectresponse.getString("admin_access");
                        if (loop_admin.equals("true")) {
                            fab.setVisibility(View.VISIBLE);
                        } else if (admin_access.equals("true")) {
                            fab.setVisibility(View.VISIBLE);
                        } else {
                            fab.setVisibility(View.GONE);
                        }
                        invalidateOptionsMenu();
                        jarr = objectresponse.getJSONArray("data");
                        // The friends fragment's recyclerView and llnorecord are assumed to exist
                        // by this point.
                        frag = (Fragment_LoopsFriendsList) viewPagerAdapter.getItem(0);
                        // count arrives as a string and is parsed to an int. A count below 1 or an
                        // empty data array both show the no-record view. Otherwise a new
                        // LoopDetails_Adapter is built over the whole array, with a fresh linear
                        // layout manager.
                        if (Integer.parseInt(count) < 1) {
                            frag.recyclerView.setVisibility(View.GONE);
                            frag.llnorecord.setVisibility(View.VISIBLE);

                        } else {
                            if (jarr.length() < 1) {
                                frag.recyclerView.setVisibility(View.GONE);
                                frag.llnorecord.setVisibility(View.VISIBLE);
                            } else {
                                frag.recyclerView.setVisibility(View.VISIBLE);
                                frag.llnorecord.setVisibility(View.GONE);
                                adapter = new LoopDetails_Adapter(LoopDetails.this, jarr, loopid, loopname);
                                LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
                                frag.recyclerView.setLayoutManager(mLayoutManager);
                                frag.recyclerView.setItemAnimator(new DefaultItemAnimator());
                                frag.recyclerView.setAdapter(adapter);
                            }
                        }
                        // Started only after a successful friends load, using the current start
                        // value, which is 0 on first entry because start is initialised to 0.
                        new GetLoopsItems().execute();
                    } else {
                        cf.progressdialog.dismiss("");
                        if (commonstatuscode.equals("403")) {
                            new UpdateAppDialog(LoopDetails.this).DialogUpdate();
                        } else if (commonstatuscode.equals("204")) {
                            new InvalidAccessToken(LoopDetails.this).ShowSessionOut();
                        } else if (commonstatuscode.equals("402")) {
                            String subscription_message = objectresponse.getString("subscription_message");
                            String expiry_datetime = objectresponse.getString("expiry_datetime");
                            Intent expiryintent = new Intent(getBaseContext(), ExpiryDialog.class);
                            expiryintent.putExtra("classname", "");
                            expiryintent.putExtra("subscription_message", subscription_message);
                            startActivity(expiryintent);
                        } else {
                            // error_msg is read only on this path, so responses with codes 403,
                            // 204 or 402 do not need it.
                            String commonerrormessage = objectresponse.getString("error_msg");
                            cf.show_toast(commonerrormessage);
                        }

                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_loopdetails_friendlist));
                    e.printStackTrace();
                    cf.progressdialog.dismiss("");
                }
            }
        }
    }

    /**
     * Fetches one page of the loop's items from offset start and appends it to mItems. It serves
     * the first load, pull-to-refresh, the reload after AddItems and each load-more step. Which
     * case applies is decided by whether start is 0 and whether the swipe spinner is running. It
     * shows no progress dialog of its own but dismisses the one opened by GetLoopFriends or
     * onActivityResult.
     */
    class GetLoopsItems extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
                    android.os.StrictMode.setThreadPolicy(policy);
                }
                HttpPost httppost = new HttpPost(AppConfig.getitemsbyloops);
                MultipartEntity reqEntity = new MultipartEntity();
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                // start and end go out as decimal strings. For example, after a 20-item first
                // page, load-more sends start "20" and end "20".
                reqEntity.addPart("start", new StringBody(String.valueOf(start)));
                reqEntity.addPart("end", new StringBody(String.valueOf(end)));
                reqEntity.addPart("loopid", new StringBody(String.valueOf(loopid)));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httppost.setEntity(reqEntity);
                HttpResponse httpresponse = httpclient.execute(httppost);
                HttpEntity resEntity = httpresponse.getEntity();
                InputStream content = resEntity.getContent();
                if (content != null) {
                    response = convertInputStreamToString(content);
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
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // Dismissed first, so the dialog from the chained friends load closes even when this
            // request fails.
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));

            } else {
                try {
                    List<Images_Model> arraylist_images = null;
                    Images_Model item_model_two;
                    JSONObject objectresponse = new JSONObject(response);
                    String commonstatus = objectresponse.getString("status");
                    String commonstatuscode = objectresponse.getString("status_code");

                    if (commonstatus.equals("true")) {
                        String count = objectresponse.getString("count");
                        JSONObject objectresponse2 = null;
                        JSONArray jarr = objectresponse.getJSONArray("data");

                        frag1 = (Fragment_LoopsItemsList) viewPagerAdapter.getItem(1);
                        // Page 0 replaces the list: mItems is cleared and any existing adapter is
                        // told at once, before the new rows are parsed.
                        if (start == 0) {
                            mItems.clear();
                            if (adapter2 != null) {
                                adapter2.notifyDataSetChanged();
                            }
                        }
                        // Empty results change the view only on page 0, where the no-record view
                        // replaces the grid and any refresh spinner stops. An empty later page
                        // leaves the grid as it is.
                        if (Integer.parseInt(count) < 1) {
                            if (start == 0) {
                                frag1.recyclerView.setVisibility(View.GONE);
                                frag1.llnorecord.setVisibility(View.VISIBLE);
                                frag1.swipeRefreshLayout.setRefreshing(false);
                            }

                        } else {
                            if (jarr.length() < 1) {
                                if (start == 0) {
                                    frag1.recyclerView.setVisibility(View.GONE);
                                    frag1.llnorecord.setVisibility(View.VISIBLE);
                                    frag1.swipeRefreshLayout.setRefreshing(false);
                                }

                            } else {
                                frag1.recyclerView.setVisibility(View.VISIBLE);
                                frag1.llnorecord.setVisibility(View.GONE);
                                // Every field below is read with getString and must be present.
                                // One missing field sends the whole page to the outer
                                // JSONException handler, leaving the items parsed so far in
                                // mItems.
                                for (int i = 0; i < jarr.length(); i++) {
                                    JSONObject jsonobject_one = jarr.getJSONObject(i);
                                    String itemid = jsonobject_one.getString("itemid");
                                    String userid = jsonobject_one.getString("userid");
                                    String name = jsonobject_one.getString("name");
                                    String quantity = jsonobject_one.getString("quantity");
                                    String brand = jsonobject_one.getString("brand");
                                    String description = jsonobject_one.getString("description");
                                    String borrow = jsonobject_one.getString("borrow");
                                    String buy = jsonobject_one.getString("buy");
                                    String rent = jsonobject_one.getString("rent");
                                    String sell = jsonobject_one.getString("sell");
                                    String lend = jsonobject_one.getString("lend");
                                    String rentout = jsonobject_one.getString("rentout");
                                    String giveaway = jsonobject_one.getString("giveaway");
                                    String notavailable = jsonobject_one.getString("notavailable");
                                    String sale_price = jsonobject_one.getString("sale_price");
                                    String rental_price = jsonobject_one.getString("rental_price");
                                    String from_duration = jsonobject_one.getString("from_duration");
                                    String to_duration = jsonobject_one.getString("to_duration");
                                    String max_time = jsonobject_one.getString("max_time");
                                    String image_url = jsonobject_one.getString("image_url");
                                    String created_datetime = jsonobject_one.getString("created_datetime");
                                    String friend_username = jsonobject_one.getString("friend_username");
                                    String friend_displayname = jsonobject_one.getString("friend_displayname");
                                    String friend_profile_image = jsonobject_one.getString("friend_profile_image");
                                    String friend_phone = jsonobject_one.getString("friend_phone");
                                    String share_item_with = jsonobject_one.getString("share_item_with");
                                    String loops = jsonobject_one.getString("loops");
                                    String sold = jsonobject_one.getString("sold");
                                    String gave = jsonobject_one.getString("gave");
                                    String pending_request = jsonobject_one.getString("pending_request");
                                    JSONArray jarray_one = jsonobject_one.getJSONArray("images");
                                    // The images array is turned into a string, kept on the model
                                    // through set_images, and parsed again into Images_Model
                                    // entries. A bad image entry is caught locally, so the item is
                                    // still added with the images read before it.
                                    String jsonarray = jarray_one.toString();
                                    arraylist_images = new ArrayList<>();
                                    try {
                                        JSONArray jsonarray1 = new JSONArray(jsonarray);

                                        for (int j = 0; j < jsonarray1.length(); j++) {
                                            objectresponse2 = jsonarray1.getJSONObject(j);
                                            String id1 = objectresponse2.getString("id");
                                            String userid1 = objectresponse2.getString("userid");
                                            String itemid1 = objectresponse2.getString("itemid");
                                            String imageurl2 = objectresponse2.getString("image_url");
                                            item_model_two = new Images_Model();
                                            item_model_two.set_filepath("");
                                            item_model_two.set_bitmap(null);
                                            // Entries are marked as server images with an empty
                                            // file path and no bitmap; only the URL and the image
                                            // id are filled in.
                                            item_model_two.set_type("server");
                                            item_model_two.set_imageurl(imageurl2);
                                            item_model_two.set_imageid(id1);
                                            arraylist_images.add(item_model_two);

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Items_Model item_model = new Items_Model();
                                    item_model.set_itemid(itemid);
                                    item_model.set_userid(userid);
                                    item_model.set_name(name);
                                    item_model.set_quantity(quantity);
                                    item_model.set_brand(brand);
                                    item_model.set_description(description);
                                    item_model.set_borrow(borrow);
                                    item_model.set_buy(buy);
                                    item_model.set_rent(rent);
                                    item_model.set_sell(sell);
                                    item_model.set_lend(lend);
                                    item_model.set_rentout(rentout);
                                    item_model.set_giveaway(giveaway);
                                    item_model.set_notavailable(notavailable);
                                    item_model.set_sale_price(sale_price);
                                    item_model.set_rental_price(rental_price);
                                    item_model.set_from_duration(from_duration);
                                    item_model.set_to_duration(to_duration);
                                    item_model.set_max_time(max_time);
                                    item_model.set_image_url(image_url);
                                    item_model.set_created_datetime(created_datetime);
                                    item_model.set_friend_username(friend_username);
                                    item_model.set_friend_displayname(friend_displayname);
                                    item_model.set_friend_profile_image(friend_profile_image);
                                    item_model.set_friend_phone(friend_phone);
                                    item_model.set_share_item_with(share_item_with);
                                    item_model.set_loops(loops);
                                    item_model.set_sold(sold);
                                    item_model.set_gave(gave);
                                    item_model.set_pending_request(pending_request);
                                    item_model.set_images(jsonarray);
                                    item_model.set_arraylistimages(arraylist_images);
                                    // Items are appended, so pages build on each other unless page
                                    // 0 cleared the list above.
                                    mItems.add(item_model);
                                }
                                // A running swipe spinner means this page came from refreshItems,
                                // which only fetches when adapter2 already exists. The existing
                                // adapter is therefore notified instead of a new one being built.
                                if (frag1.swipeRefreshLayout.isRefreshing()) {
                                    System.out.println("The items size is " + mItems.size());
                                    frag1.swipeRefreshLayout.setRefreshing(false);
                                    adapter2.notifyDataSetChanged();
                                    adapter2.setLoaded();
                                } else {
                                    // On a first load, or a reload from onActivityResult, a new
                                    // grid adapter is bound to mItems and the load-more listener
                                    // is installed. Later pages only notify the current adapter.
                                    if (start == 0) {
                                        adapter2 = new Items_Adapter_Grid(LoopDetails.this, mItems, frag1.recyclerView);
                                        frag1.recyclerView.setAdapter(adapter2);
                                        // On load-more, a null placeholder is appended and
                                        // announced, then after 2000 ms it is removed and the next
                                        // page is requested from offset mItems.size(). For
                                        // example, with 20 items the placeholder goes in at index
                                        // 20; the runnable removes it, reports removal at index
                                        // 20, sets start to 20 and starts GetLoopsItems.
                                        adapter2.setOnLoadMoreListener(new OnLoadMoreListener() {
                                            @Override
                                            public void onLoadMore() {
                                                Log.e("LoadMore", "Load More");
                                                // null entry shows the loading row until the next page arrives
                                                mItems.add(null);
                                                adapter2.notifyItemInserted(mItems.size() - 1);
                                                runnable = new Runnable() {
                                                    public void run() {
                                                        Log.e("LoadMore", "Load More2");
                                                        try {
                                                            // notify data changed in list adapter
                                                            Log.e("LoadMore", "Load More2");
                                                            mItems.remove(mItems.size() - 1);
                                                            // After the removal, mItems.size() equals the index
                                                            // the placeholder had, which is the position
                                                            // reported as removed.
                                                            adapter2.notifyItemRemoved(mItems.size());
                                                            start = mItems.size();
                                                            new GetLoopsItems().execute();
                                                        } catch (ArrayIndexOutOfBoundsException e) {
                                                            e.printStackTrace();
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                };
                                                // Kept in the runnable field so that refreshItems
                                                // can cancel it before it fires.
                                                handler.postDelayed(runnable, 2000);
                                            }
                                        });
                                        adapter2.setLoaded();
                                    } else {
                                        adapter2.notifyDataSetChanged();
                                        adapter2.setLoaded();
                                    }
                                }
                            }
                        }

                    } else {
                        // Uses the same status-code routing as the other tasks; only the fallback
                        // branch reads error_msg.
                        if (commonstatuscode.equals("403")) {
                            new UpdateAppDialog(LoopDetails.this).DialogUpdate();
                        } else if (commonstatuscode.equals("204")) {
                            new InvalidAccessToken(LoopDetails.this).ShowSessionOut();
                        } else if (commonstatuscode.equals("402")) {
                            String subscription_message = objectresponse.getString("subscription_message");
                            String expiry_datetime = objectresponse.getString("expiry_datetime");
                            Intent expiryintent = new Intent(getBaseContext(), ExpiryDialog.class);
                            expiryintent.putExtra("classname", "");
                            expiryintent.putExtra("subscription_message", subscription_message);
                            startActivity(expiryintent);
                        } else {

                            String commonerrormessage = objectresponse.getString("error_msg");
                            cf.show_toast(commonerrormessage);
                        }
                    }
                } catch (JSONException e) {
                    cf.show_toast(getResources().getString(R.string.lbl_loopdetails_itemlist));
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Back opens Loops explicitly and finishes this screen, matching the toolbar arrow, instead of
     * using the default back behaviour.
     */
    @Override
    public void onBackPressed() {

        Intent subscribefriend = new Intent(LoopDetails.this, Loops.class);
        startActivity(subscribefriend);
        finish();

    }

    /**
     * Reads the whole body line by line with the platform default charset. readLine drops line
     * breaks, so the lines are joined with no separator, which JSON tolerates. The stream is
     * always closed; an IOException goes to the caller.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null) {
                result += line;
            }
        } finally {
            bufferedReader.close();
        }
        return result;

    }

    /**
     * Pager adapter over a fixed list of fragment instances added in order. getItem returns the
     * stored instance rather than creating one, which is why the activity can call it directly to
     * reach the fragments' views. Titles are kept in a parallel list at the same index and serve
     * as page titles for the tab layout.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance. An index beyond the two pages added here throws
            // IndexOutOfBoundsException from the list.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * The fragment and its title are added together, so both lists stay aligned by index;
         * nothing ever removes entries.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }


}
