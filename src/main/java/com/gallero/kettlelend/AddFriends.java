/*
 * Builds a two-tab pager: one tab for adding friends by phone, one that lists the phone contacts'
 * e-mail addresses and lets the user search them. The e-mail list is read only when its tab is
 * selected. GetEmailList loads it into listemail and puts it in the RecyclerView, and emailWatcher
 * hands each edit of the search field to the current adapter's filter. ListFilterEmail always
 * matches against the whole listemail, so a shorter search widens the results again.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds friends from the phone's contacts: the "Phone" tab sends friend requests
 * (Fragment_AddFriends_Phone), the "E-mail" tab invites contacts by e-mail.
 */
public class AddFriends extends AppCompatActivity {

    /**
     * Holds every distinct, trimmed contact e-mail, in address order. It is refilled on each
     * GetEmailList and read by ListFilterEmail.
     */
    ArrayList<String> listemail = new ArrayList<>();
    /**
     * This field and etsearchemail are looked up in GetEmailList, so they stay null until the
     * E-mail tab has been selected once.
     */
    RecyclerView recyclerViewEmail;
    EditText etsearchemail;
    CommonFunction cf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addfriends);
        cf = new CommonFunction(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Add Friends");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new Fragment_AddFriends_Phone(), "Phone");
        adapter.addFragment(new Fragment_Email(), "E-mail");
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        // the e-mails are read when their tab is opened, so a permission granted meanwhile counts
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Position 1 is the E-mail tab, because it is the second fragment added. Reading the
            // contacts on every selection picks up a READ_CONTACTS grant made after the screen
            // opened.
            @Override
            public void onPageSelected(int position) {
                if (position == 1) {
                    GetEmailList();
                }
            }
        });
    }

    /**
     * Without READ_CONTACTS this only shows a toast and never asks for the permission, so the list
     * stays as it was.
     */
    void GetEmailList() {
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            cf.show_toast(getResources().getString(R.string.lbl_addfriend_contactpermission));
            return;
        }
        recyclerViewEmail = (RecyclerView) findViewById(R.id.recycler_view_email);
        etsearchemail = (EditText) findViewById(R.id.etsearch_email);
        // Cleared before each read, so selecting the tab again reloads the contacts instead of
        // adding them twice.
        listemail.clear();
        Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null,
                ContactsContract.CommonDataKinds.Email.ADDRESS + " ASC");
        while (cur.moveToNext()) {
            String email = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
            if (email != null && !email.trim().equals("") && !listemail.contains(email.trim())) {
                listemail.add(email.trim());
            }
        }
        cur.close();
        recyclerViewEmail.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewEmail.setAdapter(new Fragment_AddFriends_Email_Adapter(this, listemail));
        // Taking the watcher off first keeps the reset to an empty field from running a filter.
        // Removing a watcher that was never added does nothing, so the first call is fine.
        etsearchemail.removeTextChangedListener(emailWatcher);
        etsearchemail.setText("");
        etsearchemail.addTextChangedListener(emailWatcher);
    }

    /**
     * Attached only by GetEmailList, after the RecyclerView has an adapter, so the cast below
     * always sees a Fragment_AddFriends_Email_Adapter.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            ((Fragment_AddFriends_Email_Adapter) recyclerViewEmail.getAdapter()).getFilter().filter(s.toString());
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Case-insensitive prefix match over all the e-mails (as ContactsList.ListFilter does for names).
     */
    public class ListFilterEmail extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            String prefix_small = prefix.toString().toLowerCase(Locale.getDefault());
            List<String> nlist = new ArrayList<String>();
            // Scans the full listemail rather than the last result, so deleting characters brings
            // back addresses that had been filtered out.
            for (String email : listemail) {
                if (email.toLowerCase(Locale.getDefault()).startsWith(prefix_small)) {
                    nlist.add(email);
                }
            }
            FilterResults results = new FilterResults();
            results.values = nlist;
            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence prefix, FilterResults results) {
            // Shows the matches by installing a new adapter instead of updating the old one; the
            // next emailWatcher call then filters through this new adapter.
            recyclerViewEmail.setAdapter(new Fragment_AddFriends_Email_Adapter(AddFriends.this, (ArrayList<String>) results.values));
        }
    }

    /**
     * The "E-mail" tab: a search field and the list, filled by AddFriends.GetEmailList.
     */
    public static class Fragment_Email extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_addfriend_email, container, false);
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists; addFragment appends to both, so index i in
     * one always pairs with index i in the other.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        /**
         * setupWithViewPager takes the tab labels from here, giving "Phone" and "E-mail" in the
         * order they were added.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
