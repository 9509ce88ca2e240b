/*
 * Lists the phone contacts as a searchable RecyclerView and turns a tap on one into a friend
 * request. Names and numbers live in paired lists: the full set, and the subset the current search
 * shows. The filter copies each match into new lists and swaps them in on the UI thread. A tap
 * normalises the contact's number into digits and stores it with the name in fields, then asks for
 * confirmation. Confirming stamps the local time and runs SendFriendRequest. Its JSON reply picks
 * between a toast, the update dialog, session-out, the subscription screen and an SMS invite.
 * These fields are shared by every row, so each tap overwrites the previous values.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.support.ButtonFlat;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone contacts of AddFriends, with letter headers as in ContactsAdapter. A tap sends a friend
 * request to the contact's number; a number that belongs to no user (202) is invited by SMS.
 */
public class Fragment_AddFriends_Phone_Adapter extends RecyclerView.Adapter<Fragment_AddFriends_Phone_Adapter.MyViewHolder> implements Filterable {
    private Activity activity;
    // all the contacts, and the ones the search shows (names and numbers paired by index)
    ArrayList<String> allname, allno, listname, listno;
    /**
     * Filled in by the row tap (phone, friend_displayname) and the confirm button
     * (created_datetime), then read by SendFriendRequest in the background.
     */
    String phone, friend_displayname, created_datetime;
    CommonFunction cf;
    Shared_Preference shardPreference;

    /**
     * The full lists are kept by reference and the visible lists start as copies. Both pairs must
     * be the same length, because a name and its number are matched only by index.
     */
    public Fragment_AddFriends_Phone_Adapter(Activity activity, ArrayList<String> listname, ArrayList<String> listno) {
        this.activity = activity;
        this.allname = listname;
        this.allno = listno;
        this.listname = new ArrayList<>(listname);
        this.listno = new ArrayList<>(listno);
        cf = new CommonFunction(activity);
        shardPreference = new Shared_Preference(activity);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                // Both sides are lower-cased with the default locale, so "al" matches "Alice" and
                // "alan". An empty prefix matches every contact because startsWith("") is true.
                String prefix_small = prefix.toString().toLowerCase(Locale.getDefault());
                // Index 0 collects matching names and index 1 the numbers at the same positions,
                // keeping the pairing intact.
                ArrayList<ArrayList<String>> found = new ArrayList<>();
                found.add(new ArrayList<String>());
                found.add(new ArrayList<String>());
                for (int i = 0; i < allname.size(); i++) {
                    if (allname.get(i).toLowerCase(Locale.getDefault()).startsWith(prefix_small)) {
                        found.get(0).add(allname.get(i));
                        found.get(1).add(allno.get(i));
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                // The count is the number of matching contacts.
                results.count = found.get(0).size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence prefix, FilterResults results) {
                // Runs on the UI thread and replaces both visible lists at once, so a bind never
                // sees a name list and a number list from different searches; notifyDataSetChanged
                // then rebinds every row.
                ArrayList<ArrayList<String>> found = (ArrayList<ArrayList<String>>) results.values;
                listname = found.get(0);
                listno = found.get(1);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactslist_customview, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.tvname.setText(listname.get(position));
        // the letter header shows only where the first letter changes
        String header = listname.get(position).substring(0, 1).toUpperCase(Locale.getDefault());
        // The first row has "" as its previous header, so it always shows one. For "Adam",
        // "Alice", "Bob", the A shows at 0, is hidden at 1, and B shows at 2. This only groups
        // correctly when the list arrives sorted by name.
        String prevheader = position >= 1 ? listname.get(position - 1).substring(0, 1).toUpperCase(Locale.getDefault()) : "";
        holder.tvheader.setText(header);
        holder.tvheader.setVisibility(header.equals(prevheader) ? View.GONE : View.VISIBLE);

        // The listener looks up the visible lists when clicked, using the position bound with this
        // holder.
        holder.rlheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                friend_displayname = listname.get(position);
                phone = listno.get(position);
                // an international number keeps its national part, then only digits are sent
                try {
                    // With region "", only numbers written in international form parse, for
                    // example "+1 415-555-0100" gives 4155550100. Any other form throws, and the
                    // original string is kept.
                    phone = String.valueOf(PhoneNumberUtil.getInstance().parse(phone, "").getNationalNumber());
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
                // Removes every non-digit, so "(415) 555-0100" becomes "4155550100".
                phone = phone.replaceAll("\\D+", "");
                Confirm_Add_Friend();
            }
        });
    }

    @Override
    public int getItemCount() {
        return listname.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tvname, tvheader;
        public RelativeLayout rlheader;

        public MyViewHolder(View view) {
            super(view);
            tvname = (TextView) view.findViewById(R.id.tvname);
            tvheader = (TextView) view.findViewById(R.id.tvheader);
            rlheader = (RelativeLayout) view.findViewById(R.id.rlheader);
            tvname.setTypeface(cf.tfmedium);
            tvheader.setTypeface(cf.tfmedium);
        }
    }

    private void Confirm_Add_Friend() {
        // The dialog is shown before its window content is replaced, because show() runs the
        // dialog's own layout setup, which would overwrite a view set earlier.
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_addfriend, null));
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        ButtonFlat btnconfirm = (ButtonFlat) window.findViewById(R.id.btnconfirm);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);
        tvtitle.setTypeface(cf.tfregular);
        tvtitle.setText("Send a friend request to " + friend_displayname + "?");

        btnconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                Calendar c = Calendar.getInstance();
                // Builds a local "year-month-day hour:minute:second" stamp from each field passed
                // through checkDigit. Calendar.MONTH counts from zero, hence the +1, so March (2)
                // becomes 3.
                created_datetime = cf.checkDigit(c.get(Calendar.YEAR)) + "-" + cf.checkDigit(c.get(Calendar.MONTH) + 1)
                        + "-" + cf.checkDigit(c.get(Calendar.DAY_OF_MONTH)) + " " + cf.checkDigit(c.get(Calendar.HOUR_OF_DAY))
                        + ":" + cf.checkDigit(c.get(Calendar.MINUTE)) + ":" + cf.checkDigit(c.get(Calendar.SECOND));
                new SendFriendRequest().execute();
            }
        });
        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
    }

    class SendFriendRequest extends AsyncTask<Void, String, String> {
        /**
         * Same "error" sentinel scheme as the other request tasks; the value returned by
         * doInBackground is not used.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                }
                HttpPost httpPost = new HttpPost(AppConfig.sendfriendrequest);
                MultipartEntity reqEntity = new MultipartEntity();
                // The request is tied to the stored session: the access token and user id come
                // from Shared_Preference.
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("phone", new StringBody(phone));
                // The display name is sent as UTF-8 explicitly, while the other parts use
                // StringBody's default charset.
                reqEntity.addPart("friend_displayname", new StringBody(friend_displayname, Charset.forName("UTF-8")));
                reqEntity.addPart("created_datetime", new StringBody(created_datetime));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httpPost.setEntity(reqEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                InputStream in = httpResponse.getEntity().getContent();
                response = in != null ? CommonFunction.convertInputStreamToString(in) : "error";
            } catch (Exception e) {
                response = "error";
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before any branch, so every outcome, including a parse failure, clears the
            // progress dialog.
            cf.progressdialog.dismiss("");
            if (response.equals("error")) {
                cf.show_toast(activity.getResources().getString(R.string.lbl_serverdown));
                return;
            }
            try {
                JSONObject json = new JSONObject(response);
                // All three keys are required, even on success. If any one is missing, getString
                // throws and the catch shows the generic toast instead.
                String status = json.getString("status");
                String status_code = json.getString("status_code");
                String error_msg = json.getString("error_msg");
                if (status.equals("true")) {
                    cf.show_toast(error_msg);
                } else if (status_code.equals("403")) {
                    new UpdateAppDialog(activity).DialogUpdate();
                } else if (status_code.equals("204")) {
                    // 204 ends the session through InvalidAccessToken.
                    new InvalidAccessToken(activity).ShowSessionOut();
                } else if (status_code.equals("402")) {
                    String subscription_message = json.getString("subscription_message");
                    // expiry_datetime is only required to be present; if it is absent, the
                    // JSONException path runs instead of opening the subscription screen.
                    json.getString("expiry_datetime");
                    Intent m = new Intent(activity, ExpiryDialog.class);
                    // An empty classname makes ExpiryDialog close the whole task with
                    // finishAffinity when the user cancels. It is started without a request code,
                    // so its result is not read here.
                    m.putExtra("classname", "");
                    m.putExtra("subscription_message", subscription_message);
                    activity.startActivity(m);
                } else if (status_code.equals("202")) {
                    // not on the app yet: offer an SMS invite
                    cf.Send_Message_To_Friend(phone);
                } else {
                    // Any other code shows the server's error_msg.
                    cf.show_toast(error_msg);
                }
            } catch (JSONException e) {
                // Covers a body that is not JSON and any missing required key.
                cf.show_toast(activity.getResources().getString(R.string.lbl_addfriend_sendrequest));
                e.printStackTrace();
            }
        }
    }

}
