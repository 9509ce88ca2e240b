/*
 * Shows device contacts, passed in as parallel name and number lists, in a RecyclerView, and turns
 * a tap on a row into an add-friend request to the server. A tap reduces the row's number to
 * digits and opens a confirm dialog. Confirming stamps the local time and runs AddFriends, whose
 * multipart POST carries the adapter's phone, friend_displayname and created_datetime fields. On
 * success onPostExecute stores friend_id and friend_username and opens a second dialog, which
 * either moves to PickALoop with that friend_id or goes back to Friends. Filtering is handed to a
 * ContactsList.ListFilter, so the hosting activity must be a ContactsList.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.MyViewHolder> implements Filterable {
    /**
     * Parallel lists: the name at an index belongs with the number at the same index. getItemCount
     * uses only the name list's size, so the number list must be at least as long.
     */
    ArrayList<String> listname,listno;
    private LayoutInflater inflater = null;
    private Activity activity;
    /**
     * State shared by a row tap, the confirm dialog and AddFriends. phone and friend_displayname
     * are set on tap and created_datetime on confirm. friend_id and friend_username come from the
     * server reply, and they are set before Confirm_Add_To_Loops reads friend_id.
     */
    String friend_id,friend_displayname,friend_username,phone,created_datetime;
    CommonFunction cf;
Context context;
    Shared_Preference shardPreference = null;
    public ContactsAdapter(Activity activity, ArrayList listname, ArrayList listno) {
        this.activity = activity;
        this.listname = listname;
        this.listno = listno;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        cf = new CommonFunction(this.activity);
        shardPreference = new Shared_Preference(this.activity);
    }

    @Override
    public Filter getFilter() {
        // A new ListFilter is built on each call, so its filterItemsNo list starts empty for every
        // search. The cast throws ClassCastException unless the adapter was built with a
        // ContactsList.
        ContactsList.ListFilter listFilter = ((ContactsList) activity).new ListFilter();
        return listFilter;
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

        // Show the letter header only where the first letter changes
        String header_first = listname.get(position).substring(0, 1);
        // Upper-casing with the default locale lets "anna" and "Alex" share one "A" header.
        header_first=header_first.toUpperCase(Locale.getDefault());
        String header_second="";
        // Comparing with the previous row's letter only groups rows because ContactsList loads
        // names sorted by display_name. For Anna, Alex, Ben: row 0 shows A, row 1 hides its header
        // because A equals A, and row 2 shows B.
        if(position >= 1) {
            header_second = listname.get(position - 1).substring(0, 1);
            header_second=header_second.toUpperCase(Locale.getDefault());
        }else{
            holder.tvheader.setText(header_first);
            holder.tvheader.setVisibility(View.VISIBLE);
        }
        // At position 0 header_second stays empty, so it never equals a one-letter header, and
        // this else keeps row 0's header visible as well.
        if(header_second.equals(header_first)) {
            holder.tvheader.setText(header_first);
            holder.tvheader.setVisibility(View.GONE);
        }else{
            holder.tvheader.setText(header_first);
            holder.tvheader.setVisibility(View.VISIBLE);

        }
        // The listener captures the position this holder was bound to. Rows are rebound as they
        // scroll, so each binding replaces the listener with one for the holder's current
        // position.
        holder.rlheader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("The position is " + position + " the name is " + listname.get(position) + " the no is " + listno.get(position));
                friend_displayname = listname.get(position);
                phone = listno.get(position);
                System.out.println("The phone before formatting is "+phone);
                try {
                    // phone must begin with '+'
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // With an empty default region the parser accepts only numbers in
                    // international form. For +1 415-555-0100 the country code is 1 and the
                    // national number 4155550100, which replaces phone. A number without '+'
                    // throws NumberParseException, and phone keeps its raw text.
                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phone, "");
                    int countryCode = numberProto.getCountryCode();
                    long nationalNumber = numberProto.getNationalNumber();
                    Log.i("Callingcode", "code " + countryCode);
                    Log.i("code","national number "+nationalNumber);
                    Log.i("code", "International_Number_Format"+phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

                    phone= String.valueOf(nationalNumber);
                    System.out.println("The phone after formatting is "+phone);
                } catch (NumberParseException e) {
                    e.printStackTrace();
                    System.err.println("NumberParseException was thrown: " + e.toString());
                    System.out.println("The phone after formatting is "+phone);

                }

                // Removing every non-digit means the unparsed case also ends as digits only: (415)
                // 555-0100 becomes 4155550100. A parsed national number is already all digits and
                // passes through unchanged.
                phone=phone.replaceAll("\\D+","");
                System.out.println("The formatted no after digits extraction is "+phone);
                Confirm_Add_Friend();
            }
        });

    }

    @Override
    public int getItemCount() {
        return listname.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
         public TextView tvname,tvheader;
         public RelativeLayout rlheader;
        public MyViewHolder(View view) {
            super(view);
             tvname = (TextView) view.findViewById(R.id.tvname);
             tvheader = (TextView) view.findViewById(R.id.tvheader);
            rlheader = (RelativeLayout)view.findViewById(R.id.rlheader);
            tvname.setTypeface(cf.tfmedium);
            tvheader.setTypeface(cf.tfmedium);

        }
    }

    /**
     * The dialog is shown first and its window's content is then replaced with the inflated
     * layout. That is why tvtitle and both buttons are looked up in the window only after
     * setContentView.
     */
    private void Confirm_Add_Friend(){
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .create();
        dialog.show();
        // Clearing these two flags lets views in the dialog take focus and receive the soft
        // keyboard that the visible soft-input mode asks for.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window window = dialog.getWindow();
        View dialogview = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_addfriend,null);
        dialogview.setFocusable(true);
        dialogview.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(dialogview);
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        ButtonFlat btnconfirm = (ButtonFlat) window.findViewById(R.id.btnconfirm);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);
        tvtitle.setTypeface(cf.tfregular);

        btnconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                int mYear = calendar.get(Calendar.YEAR);
                int monthOfYear = calendar.get(Calendar.MONTH);
                // Calendar.MONTH counts from 0, so January's 0 becomes 1 in the timestamp.
                int Month = monthOfYear + 1;
                int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                int mHour = calendar.get(Calendar.HOUR_OF_DAY);
                int mMin = calendar.get(Calendar.MINUTE);
                int mSec = calendar.get(Calendar.SECOND);
                // Builds year-month-day hour:minute:second from the device's local time, with each
                // part passed through cf.checkDigit, for the created_datetime form field.
                created_datetime = cf.checkDigit(mYear) + "-" + cf.checkDigit(Month)
                        + "-" + cf.checkDigit(mDay) + " " + cf.checkDigit(mHour)
                        + ":" + cf.checkDigit(mMin) + ":" + cf.checkDigit(mSec);

                // A fresh AddFriends is created per confirmation, since an AsyncTask instance can
                // be executed only once.
                new AddFriends().execute();
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
            }
        });

    }
    /**
     * Opened only after the server accepts the friend. Both buttons dismiss the dialog and finish
     * the activity. Confirm goes on to PickALoop with the friend_id just received and the class
     * name ContactsList; cancel goes to Friends.
     */
    private void Confirm_Add_To_Loops(){
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .create();
        dialog.show();
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window window = dialog.getWindow();
        View dialogview = LayoutInflater.from(activity).inflate(R.layout.dialog_add_newfriend_to_loops,null);
        dialogview.setFocusable(true);
        dialogview.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(dialogview);
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        ButtonFlat btnconfirm = (ButtonFlat) window.findViewById(R.id.btnconfirm);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);
        tvtitle.setTypeface(cf.tfregular);

        btnconfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                dialog.dismiss();
                Intent intent =new Intent(activity,PickALoop.class);
                intent.putExtra("friend_id",friend_id);
                intent.putExtra("classname","ContactsList");
                activity.startActivity(intent);
                activity.finish();
            }
        });

        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                Intent intent = new Intent(activity,Friends.class);
                activity.startActivity(intent);
                activity.finish();

            }
        });

    }
	 /*Call AsyncTask to perform Background Operation*/

    class AddFriends extends AsyncTask<Void, String,String> {
        /**
         * The outcome reaches onPostExecute through this field, not the result parameter, which
         * doInBackground sets to null. If the request throws, the field is set to "error" and
         * onPostExecute shows the server-down toast.
         */
        String response="";
 /*Before Background Operation*/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog stays up until onPostExecute dismisses it, on both the success
            // path and the error path.
            cf.progressdialog.show("");
        }
        @Override
        protected String doInBackground(Void... arg0) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                // The permit-all StrictMode policy is set on the worker thread that runs this
                // request.
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost httpPost = new HttpPost(AppConfig.addfriends);
                MultipartEntity reqEntity = new MultipartEntity();
                // Each form field is a StringBody. Only friend_displayname is given UTF-8
                // explicitly, so names outside ASCII are sent in that charset.
                reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                reqEntity.addPart("phone", new StringBody(phone));
                reqEntity.addPart("friend_displayname",new StringBody(friend_displayname, Charset.forName("UTF-8")));
                reqEntity.addPart("created_datetime", new StringBody(created_datetime));
                reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                reqEntity.addPart("osname", new StringBody("android"));
                httpPost.setEntity(reqEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity resEntity = httpResponse.getEntity();
                InputStream in = null;
                // Get response data
                in = resEntity.getContent();
                // A reply with no content stream is also recorded as error, and onPostExecute
                // treats it like a thrown exception.
                if (in != null) {
                    response = convertInputStreamToString(in);
                    System.out.println("the result is " + response);
                } else {
                    response="error";
                    System.out.println("The result is "+response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response="error";
            } finally {
                // The client is created per request, and its connection manager is shut down
                // whether the request succeeds or throws.
                httpClient.getConnectionManager().shutdown();
            }


            return null;

        }
/*After completion of background task*/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            cf.progressdialog.dismiss("");
            // The error marker is the only case that skips JSON parsing. Any other text, including
            // an empty body, goes on to the parser.
            if(response.equals("error")){
                cf.show_toast(activity.getResources().getString(R.string.lbl_serverdown));
            }
            else{
                /* Parse the response data */
                try {
                    // The reply must carry status, status_code and error_msg even on success. If
                    // any of them is missing, or the body is not JSON, the catch shows the
                    // contact-list toast instead.
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String status_code = json.getString("status_code");
                    String error_msg = json.getString("error_msg");
                    // status is compared as the string "true". On success, friend_id and
                    // friend_username must also be present, or the catch runs before the second
                    // dialog can open.
                    if(status.equals("true")){
                        friend_id = json.getString("friend_id");
                        friend_username = json.getString("friend_username");
                        Confirm_Add_To_Loops();
                    }
                    else{
                        // Failures are told apart by status_code. 403, 204, 402 and 202 each get
                        // their own handling, and 202 passes the digits-only phone to
                        // cf.Send_Message_To_Friend. Any other code shows the server's error_msg.
                        if( status_code.equals("403")){/*Version checking*/
                            new UpdateAppDialog(activity).DialogUpdate();
                        }else if( status_code.equals("204")){
                            /*Invalid access token  */
                            new InvalidAccessToken(activity).ShowSessionOut();
                        }else if( status_code.equals("402")){
							/*subscription message  */
                            String subscription_message  = json.getString("subscription_message");
                            // The value is not stored, but getString throws JSONException when
                            // expiry_datetime is absent. A 402 reply without it therefore ends in
                            // the catch rather than opening ExpiryDialog.
                            json.getString("expiry_datetime");
                            Intent m = new Intent(activity, ExpiryDialog.class);
                            m.putExtra("classname", "");
                            m.putExtra("subscription_message",subscription_message);
                            activity.startActivity(m);
                        }
                        else if( status_code.equals("202")){
                            /*ask for send message*/
                            cf.Send_Message_To_Friend(phone);

                        }
                        else{
                            // Any status_code not matched above shows error_msg exactly as the
                            // server sent it.
                            cf.show_toast(error_msg);
                        }
                    }
                }catch (JSONException e) {
                    cf.show_toast(activity.getResources().getString(R.string.lbl_contactadapter_friendslist));
                    e.printStackTrace();
                }
            }
        }

    }
/*Convert the input data as string format*/
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Lines are joined with no separator, so a body split as {, "status":"true", } becomes one
        // string. Breaks between JSON tokens are only whitespace, so parsing is unaffected. The
        // stream is closed even if reading throws, and InputStreamReader decodes with the platform
        // default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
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

}
