/*
 * Lists the device's phone contacts in a RecyclerView and filters them as the user types in the
 * search box. In onActivityCreated the search watcher is attached, then contacts are either loaded
 * directly or READ_CONTACTS is requested on API 23 and above; onRequestPermissionsResult loads
 * them once that request is granted. GetContactsList fills the shared listname and listno lists in
 * parallel and builds the adapter over them. The watcher passes typed text to that adapter's
 * filter, and setupUI makes taps outside text fields close the keyboard.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

public class Fragment_AddFriends_Phone extends Fragment {


    EditText etsearch;
    View view = null;
    Activity act;
    Context context;
    CommonFunction cf;

    /**
     * Request code that links the permission callback back to this fragment's contacts request.
     */
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    public RecyclerView recyclerView;
    public Fragment_AddFriends_Phone_Adapter adapter;
    /**
     * Parallel lists: index i in listname and in listno describes the same contact row. Both are
     * cleared and refilled on each load.
     */
    public ArrayList<String> listname = new ArrayList<>();
    public ArrayList<String> listno = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        context = container.getContext();
        act = getActivity();

        view = inflater.inflate(R.layout.fragment_addfriend_phone, container, false);


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        act = getActivity();
        cf = new CommonFunction(act);

        // These lookups go through the activity rather than this fragment's view, so the ids must
        // resolve in the activity's current view hierarchy.
        recyclerView = (RecyclerView) act.findViewById(R.id.recycler_view);
        etsearch = (EditText) act.findViewById(R.id.etsearch);

        final String[] fromMappingNew = new String[listname.size()];
        String[] fromMapping = listname.toArray(fromMappingNew);

        // The watcher is attached before contacts load; until then adapter is null and typing has
        // no effect.
        etsearch.addTextChangedListener(filterTextWatcher);

        // Runtime permission checks apply only from API 23; on older versions READ_CONTACTS is
        // granted at install, so contacts are read directly.
        if (Build.VERSION.SDK_INT >= 23) {
            int hasPermission = act.checkSelfPermission(Manifest.permission.READ_CONTACTS);

            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                // shouldShowRequestPermissionRationale is false both before the first request and
                // after the user has chosen not to be asked again. In that case an explanation
                // dialog appears, and the request is made only if OK is pressed.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    showMessageOKCancel("You need to allow access to Contacts",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                            PERMISSIONS_REQUEST_READ_CONTACTS);
                                }
                            });
                    // Both request paths return before setupUI, so the keyboard-hiding listeners
                    // are attached only when contacts load in this method.
                    return;
                }

                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        PERMISSIONS_REQUEST_READ_CONTACTS);
                return;
            } else {
                GetContactsList(act.getContentResolver());
            }
        } else {
            GetContactsList(act.getContentResolver());
        }

        // Starts the recursive walk at the layout root whose id is parent.
        setupUI(view.findViewById(R.id.parent));
    }


    /**
     * Walks the view tree depth first. Every non-EditText view gets touch and click listeners that
     * close the keyboard, and every ViewGroup's children are visited in turn, so deeply nested
     * views are covered too.
     */
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(act);
                    // Returning false leaves the touch unconsumed, so the view's own touch
                    // handling still runs.
                    return false;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideSoftKeyboard(act);
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {

                View innerView = ((ViewGroup) view).getChildAt(i);

                setupUI(innerView);
            }
        }
    }


    /**
     * Nothing happens when no view has focus, since hideSoftInputFromWindow needs the focused
     * view's window token.
     */
    private void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    focus.getWindowToken(), 0);
        }
    }

    /**
     * Cancel has a null listener, so it only dismisses the dialog and no permission request is
     * made.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new android.support.v7.app.AlertDialog.Builder(act)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before index 0 is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    GetContactsList(act.getContentResolver());


                } else {
                    cf.show_toast(getResources().getString(R.string.lbl_addfriend_contactpermission));

                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
    }


    private void GetContactsList(ContentResolver cr) {
        ContentResolver cr1 = cr;
        // Queries every phone-number row with all columns, sorted by display name, so a contact
        // with several numbers yields several adjacent rows.
        Cursor cur1 = cr1.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, "display_name ASC");


        listname.clear();
        listno.clear();
        // Deduplication compares only against the last kept number and uses contains, which is a
        // substring test. After 5551234 is kept, a next row of 5551234 or 1234 is skipped, while
        // 5559999 is added and becomes the new comparison value.
        String oldContactNumber = "";
        while (cur1.moveToNext()) {
            String contactName = cur1
                    .getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String contactNumber = cur1.getString(cur1
                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (!oldContactNumber.contains(contactNumber)) {
                listname.add(contactName);
                listno.add(contactNumber);
                System.out.println("Name and Number " + contactName + "-" + contactNumber);
                oldContactNumber = contactNumber;
            }
        }
        // The cursor is closed once all rows have been read.
        cur1.close();
        // A new adapter is built on each load, over the same two lists this fragment owns.
        adapter = new Fragment_AddFriends_Phone_Adapter(act, listname, listno);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(act);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // 1 is DividerItemDecoration's vertical orientation, which draws a divider between stacked
        // rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(act, 1));
        recyclerView.setAdapter(adapter);


    }


    /**
     * The filter Text watcher
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {

        // Filters on the full text after every edit; nothing is filtered until GetContactsList has
        // created the adapter.
        public void afterTextChanged(Editable s) {
            String ss = s.toString();
            if (adapter != null) {
                if (ss != null) {
                    adapter.getFilter().filter(ss);
                }

            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {


        }

    };


}
