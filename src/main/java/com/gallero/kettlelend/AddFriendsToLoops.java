/*
 * Lets the user add members to a loop from two tabs, Friends and Contacts, which toggle the
 * visibility of two containers. On creation the static friend state is reset and GetFriendsList
 * posts to the server. On success it fills jarr, count and status, then tells the Fragment_Friends
 * instance to display them. The Contacts tab reads the phone's contacts the first time it opens,
 * asking for READ_CONTACTS if needed. The search field's text goes to the contacts adapter's
 * filter. Back, from the toolbar or the device, opens LoopDetails for the same loop.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds members to the loop named in the extras: the "Friends" tab (Fragment_Friends) lists the
 * user's friends, the "Contacts" tab the phone's contacts (FromContactsList_Adapter). The friends
 * list is kept in the static fields that Fragment_Friends reads.
 */
public class AddFriendsToLoops extends AppCompatActivity {

    /**
     * Static, so Fragment_Friends can read the fetched list without holding this activity. Each
     * onCreate resets these fields and GetFriendsList fills them.
     */
    static JSONArray jarr = new JSONArray();
    static String status = "", count = "0", loopid;
    String loopname;
    CommonFunction cf;
    Shared_Preference shardPreference = null;
    Fragment_Friends frag;
    RecyclerView recyclerView;
    EditText etsearch;
    FromContactsList_Adapter adapter;
    /**
     * listname and listno are parallel: entry i of each belongs to the same phone row.
     * GetContactsList and ListFilter both keep them aligned.
     */
    ArrayList<String> listname = new ArrayList<>();
    ArrayList<String> listno = new ArrayList<>();
    /**
     * The request code that onRequestPermissionsResult matches to tell the contacts request apart
     * from any other.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addfriendstoloops);
        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            loopid = extras.getString("loopid");
            loopname = extras.getString("loopname");
        }
        // A list left from an earlier loop must not show while this one loads.
        status = "";
        count = "0";
        jarr = new JSONArray();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Add Friends To Loops");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(getResources().getColor(R.color.PrimaryColor_Orange_Dark));
        }

        // The friends fragment is added now, before the server answers, so it exists when
        // onPostExecute calls Display_FriendsList.
        frag = new Fragment_Friends();
        getSupportFragmentManager().beginTransaction().add(R.id.flfriends, frag).commit();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_contacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        etsearch = (EditText) findViewById(R.id.etsearch_contacts);
        etsearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (adapter != null) {
                    adapter.getFilter().filter(s.toString());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText("Friends"));
        tabLayout.addTab(tabLayout.newTab().setText("Contacts"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows the friends container and tab 1 the contacts block; exactly one of
                // the two is visible after any selection.
                findViewById(R.id.flfriends).setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
                findViewById(R.id.llcontacts).setVisibility(tab.getPosition() == 1 ? View.VISIBLE : View.GONE);
                // adapter stays null until a contact read succeeds. After a refusal, opening the
                // Contacts tab again asks again.
                if (tab.getPosition() == 1 && adapter == null) {
                    // The contacts are read the first time their tab opens.
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        GetContactsList();
                    } else {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        new GetFriendsList().execute();
    }

    /**
     * Android delivers an empty grantResults when the request is cancelled; the length check
     * treats that as a refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GetContactsList();
            } else {
                cf.show_toast(getResources().getString(R.string.lbl_contactlist_contactpermission));
            }
        } else {
            // Codes other than the contacts request are passed to the superclass unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * One row per phone number, sorted by name for the adapter's letter headers. Contacts without
     * a name are skipped (the adapter reads each name's first letter).
     */
    private void GetContactsList() {
        // Sorting by display name at query time gives the adapter the name order its letter
        // headers rely on.
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");
        listname.clear();
        listno.clear();
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            // A contact with several numbers yields one row per number, so its name appears once
            // for each of them.
            if (name != null && name.trim().length() > 0) {
                listname.add(name);
                listno.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            }
        }
        phones.close();
        adapter = new FromContactsList_Adapter(this, listname, listno);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Case-insensitive prefix filter over all contacts' names; each kept name keeps its number.
     */
    public class ListFilter extends Filter {
        /**
         * The matches are built as parallel lists, keeping each number with its name when the
         * filtered adapter is built.
         */
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Compares lower-cased prefixes: "an" keeps "Anna" and "andrew" but drops "Dan". An
            // empty prefix keeps every contact.
            String prefix_small = prefix.toString().toLowerCase(Locale.getDefault());
            for (int i = 0; i < listname.size(); i++) {
                if (listname.get(i).toLowerCase(Locale.getDefault()).startsWith(prefix_small)) {
                    names.add(listname.get(i));
                    numbers.add(listno.get(i));
                }
            }
            FilterResults results = new FilterResults();
            results.values = names;
            results.count = names.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // The new adapter's own filter again works on the full lists.
            adapter = new FromContactsList_Adapter(AddFriendsToLoops.this, names, numbers);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Fetches the user's friends. The body is kept in response, and "error" marks any failure to
     * reach the server or read the reply.
     */
    class GetFriendsList extends AsyncTask<Void, String, String> {

        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient client = new DefaultHttpClient();
            try {
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost post = new HttpPost(AppConfig.getfriendslist);
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));
                post.setEntity(entity);
                // Any exception here, including a failed post, is caught below and turns into the
                // "error" marker.
                InputStream inputStream = client.execute(post).getEntity().getContent();
                if (inputStream != null) {
                    response = CommonFunction.convertInputStreamToString(inputStream);
                } else {
                    response = "error";
                }
            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                client.getConnectionManager().shutdown();
            }
            // onPostExecute reads the response field, not this return value.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject j1 = new JSONObject(response);
                    // A reply missing status_code, status or the fields read for its branch throws
                    // JSONException and shows the friend-list toast.
                    String status_code = j1.getString("status_code");
                    // status "true" wins over any status_code. The other codes are checked in
                    // order: 403, then 204, then 402, and anything else shows the server's
                    // error_msg.
                    if (j1.getString("status").equals("true")) {
                        jarr = j1.getJSONArray("data");
                        count = j1.getString("count");
                        status = "true";
                        // The static fields are set first, because the fragment reads them when
                        // asked to display.
                        frag.Display_FriendsList();
                    } else if (status_code.equals("403")) {
                        new UpdateAppDialog(AddFriendsToLoops.this).DialogUpdate();
                    } else if (status_code.equals("204")) {
                        new InvalidAccessToken(AddFriendsToLoops.this).ShowSessionOut();
                    } else if (status_code.equals("402")) {
                        String subscription_message = j1.getString("subscription_message");
                        // The value is unused, but reading it makes a 402 reply without
                        // expiry_datetime fail into the JSONException branch.
                        j1.getString("expiry_datetime");
                        Intent i = new Intent(getBaseContext(), ExpiryDialog.class);
                        i.putExtra("classname", "");
                        i.putExtra("subscription_message", subscription_message);
                        startActivity(i);
                    } else {
                        cf.show_toast(j1.getString("error_msg"));
                    }
                } catch (JSONException je) {
                    cf.show_toast(getResources().getString(R.string.lbl_addfriends_friendlist));
                    je.printStackTrace();
                }
            }
        }
    }


    /**
     * Back returns to the loop's details, as AddFriendsToLoops2 does.
     */
    @Override
    public void onBackPressed() {
        // loopid and loopname come back from the extras, so LoopDetails reopens the same loop.
        Intent i = new Intent(AddFriendsToLoops.this, LoopDetails.class);
        i.putExtra("loopid", loopid);
        i.putExtra("loopname", loopname);
        startActivity(i);
        finish();
    }
}
