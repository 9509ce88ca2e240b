/*
 * Reads every phone number in the device's contacts, sorted by display name, into parallel name
 * and number lists and shows them through ContactsAdapter. On API 23 and up it first needs
 * READ_CONTACTS. If the permission is already granted it loads at once; otherwise it loads from
 * onRequestPermissionsResult. Each edit of the search field runs a new ListFilter, which matches
 * names by prefix against the full lists and swaps in a fresh adapter holding the matches and
 * their numbers. Back and the toolbar arrow both open Friends and finish this screen.
 */
package com.gallero.kettlelend;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsList extends AppCompatActivity {
    /**
     * Parallel lists filled by GetContactsList. ListFilter always searches these full lists, never
     * the filtered lists held by the current adapter.
     */
    ArrayList<String> listname=new ArrayList<String>();
    ArrayList<String> listno=new ArrayList<String>();
    ContactsAdapter adapter;
    CommonFunction cf;
    RecyclerView recyclerView;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    EditText etsearch;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_contactslist);
        cf = new CommonFunction(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Add/Invite Friends");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ContactsList.this,
                        Friends.class);
                startActivity(intent);
                finish();

            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        etsearch = (EditText) findViewById(R.id.etsearch);
        String[] tnames = new String[listname.size()];
        String[] names = (String[]) listname.toArray(tnames);
        etsearch.addTextChangedListener(filterTextWatcher);
        // Below API 23 the permission is granted at install time, so contacts are read directly.
        if(Build.VERSION.SDK_INT>=23) {
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (!shouldShowRequestPermissionRationale(
                        android.Manifest.permission.READ_CONTACTS)) {
                    // When no rationale is called for, an OK/Cancel message is shown instead of
                    // the system prompt, and OK makes the request. onCreate returns without
                    // loading here, so the list stays empty unless the grant reaches
                    // onRequestPermissionsResult.
                    showMessageOKCancel("You need to allow access to Contacts",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(Build.VERSION.SDK_INT>=23) {
                                        requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS},
                                                PERMISSIONS_REQUEST_READ_CONTACTS);
                                    }
                                }
                            });
                    return;

                }

                // Otherwise the system prompt is shown directly, and its answer also arrives in
                // onRequestPermissionsResult.
                requestPermissions(
                        new String[]{android.Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);

            } else {
                GetContactsList(getContentResolver());
            }
        }
        else{
            GetContactsList(getContentResolver());
        }

    }
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ContactsList.this)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Loads only when the first grant result is a grant. A cancelled request arrives with
            // empty arrays and falls to the toast.
            case PERMISSIONS_REQUEST_READ_CONTACTS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GetContactsList(getContentResolver());
                } else {
                    // permission denied
                    cf.show_toast(getResources().getString(R.string.lbl_contactlist_contactpermission));
                }
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    private void GetContactsList(ContentResolver cr){
        // Queries phone rows, not contacts, so a contact with two numbers appears twice under the
        // same name. Sorting by display_name keeps those rows together and gives ContactsAdapter
        // the order its letter headers depend on.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null,null, "display_name ASC");
        // Clearing first keeps a repeated load, such as one after a permission grant, from
        // duplicating rows.
        listname.clear();
        listno.clear();
        // Name and number are read from the same row, which keeps index i of both lists paired.
        while (phones.moveToNext())
        {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            listname.add(name);
            String phoneno = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            listno.add(phoneno);
            System.out.println("Name and Number " + name + "-" + phoneno);

        }
        phones.close();

        // The adapter gets the activity's own list objects, so the unfiltered view shows exactly
        // what ListFilter searches.
        adapter = new ContactsAdapter(ContactsList.this, listname, listno);
        LinearLayoutManager mlayoutmanager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mlayoutmanager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

    }
    private TextWatcher filterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            String strtext = s.toString();

            // Until contacts are loaded, adapter is null and typing does nothing. After that, each
            // change asks the current adapter for a new filter, which still runs on the full
            // lists.
            if (adapter != null && strtext != null) {
                adapter.getFilter().filter(strtext);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
    };
    public class ListFilter extends Filter {
        /**
         * Numbers of the matching names, appended in the same order as the names so publishResults
         * can pair them. The list starts empty because getFilter builds a new ListFilter for each
         * search.
         */
        ArrayList<String> filterItemsNo = new ArrayList<String>();
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Initiate our results object
            FilterResults results = new FilterResults();
            String lowername ;
            // Both the prefix and each name are lower-cased with the default locale, so the match
            // ignores case.
            String prefix_small=prefix.toString().toLowerCase((Locale.getDefault()));
            // An empty prefix returns the full name list itself and leaves filterItemsNo empty.
            if (prefix == null || prefix.toString().length() <= 0) {
                // No prefix is sent to filter by so we're going to send back the original array
                synchronized (this) {
                    results.values = listname;
                    results.count = listname.size();
                }
            } else {
                // Compare lower case strings
                String filterString = prefix_small;
                final List<String> list = listname;
                List<String> nlist = new ArrayList<String>(list.size());

                synchronized (this) {
                    int count = 0;
                    int position = 0;
                    // count follows the index in the full list, so the number taken from listno is
                    // the one paired with the matched name. For Anna, Ben, Bella and the prefix b,
                    // Ben and Bella are collected along with the numbers at indexes 1 and 2.
                    for (String strName : list) {
                        lowername= strName.toLowerCase(Locale.getDefault());
                        if (lowername.startsWith(filterString)) {
                            nlist.add(strName);
                            position=count;
                            filterItemsNo.add(listno.get(position));
                        }

                        count++;
                    }
                    // Set and return
                    results.values = nlist;
                    results.count = nlist.size();
                }

            }

            return results;

        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Any match leaves filterItemsNo non-empty, and the new adapter gets the matched names
            // with their numbers. With no match, or an empty prefix, it gets results.values with
            // the full listno. That is either the full name list or an empty one that shows no
            // rows.
            if (filterItemsNo.size() > 0) {
                // Each search replaces the adapter, and the adapter field now points to the new
                // one for the next keystroke.
                adapter = new ContactsAdapter((ContactsList)ContactsList.this, (ArrayList<String>)results.values,(ArrayList<String>) filterItemsNo);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = new ContactsAdapter((ContactsList) ContactsList.this, (ArrayList<String>)results.values, listno);
                recyclerView.setAdapter(adapter);


            }
        }
    }

    @Override
    public void onBackPressed() {
        // Like the toolbar arrow, Back opens Friends and finishes this screen.
        Intent intent = new Intent(ContactsList.this,
                Friends.class);
        startActivity(intent);
        finish();
    }
}
