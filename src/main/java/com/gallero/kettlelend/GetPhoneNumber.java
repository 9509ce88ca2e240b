/*
 * Lets the user enter or confirm a phone number, checks it with the app server and, if the server
 * accepts it, opens the SMS verification screen. The number comes from a "phone" intent extra or,
 * when there is no extras bundle, from the device line number after the READ_PHONE_STATE
 * permission is granted. A country spinner sets mCountryIso, which drives live formatting, the
 * validity check that enables the button, and the E.164 conversion. The button reduces the text to
 * a national number in strphone, and CheckPhoneExists posts it and reads the JSON reply. A
 * verified number from VerificationActivity is passed back to this activity's caller.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sinch.verification.Logger;
import com.sinch.verification.PhoneNumberFormattingTextWatcher;
import com.sinch.verification.PhoneNumberUtils;
import com.sinch.verification.SinchVerification;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

public class GetPhoneNumber extends AppCompatActivity{

    /**
     * Extra keys under which openActivity passes the E.164 number and the method (SMS) to
     * VerificationActivity.
     */
    public static final String INTENT_PHONENUMBER = "phonenumber";
    public static final String INTENT_METHOD = "method";
    public static final String SMS = "sms";

    /**
     * The one formatting watcher attached to mPhoneNumber; resetNumberTextWatcher replaces it so
     * that no two watchers format the same text.
     */
    private TextWatcher mNumberTextWatcher;

    private Button mSmsButton;

    private EditText mPhoneNumber;
    /**
     * Region code used for formatting, the possibility check and E.164 conversion; it starts from
     * the library default and changes when the spinner reports a new country.
     */
    private String mCountryIso;
    /**
     * Request code matched in onRequestPermissionsResult to find the phone-state request.
     */
    private static final int PERMISSIONS_READ_PHONE_STATE = 100;
    CommonFunction cf;
    Toolbar toolbar;
    static {
        // Sends the verification library's log output to Android's Log with the same priority, tag
        // and message.
        SinchVerification.setLogger(new Logger() {
            @Override
            public void println(int i, String s, String s1) {
                Log.println(i, s, s1);
            }
        });
    }

    /**
     * Sets the toolbar as the action bar, with a back icon that closes the activity with no result
     * set; on Lollipop and later it also colours the status bar.
     */
    public void initToolBar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Verify your phone number");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Let the window draw the status bar background in the app color
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(
                    getResources().getColor(R.color.DarkPrimaryColor));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.getphonenumber);

        cf = new CommonFunction(GetPhoneNumber.this);

        initToolBar();

        mPhoneNumber = (EditText) findViewById(R.id.etphone);
        mSmsButton = (Button) findViewById(R.id.btnnext);

        // The default country ISO is turned into a localized country name so that the spinner can
        // start on that entry.
        mCountryIso = PhoneNumberUtils.getDefaultCountryIso(this);
        String country = new Locale("", mCountryIso).getDisplayName();

        CountrySpinner spinner = (CountrySpinner) findViewById(R.id.spinner);
        spinner.init(country);
        spinner.addCountryIsoSelectedListener(new CountrySpinner.CountryIsoSelectedListener() {
            @Override
            public void onCountryIsoSelected(String iso) {
                // A null ISO is ignored, so the previous country and watcher stay in effect.
                if (iso != null) {
                    mCountryIso = iso;
                    resetNumberTextWatcher(mCountryIso);
                    // Runs the new watcher once on the current text so that the colour and button
                    // state match the new country without waiting for a keystroke.
                    mNumberTextWatcher.afterTextChanged(mPhoneNumber.getText());
                }
            }
        });


        // Attaches the first watcher before any text is set, so prefilled text is formatted and
        // validated too.
        resetNumberTextWatcher(mCountryIso);

        Bundle extras = getIntent().getExtras();
        // A caller that passes a number skips the permission prompt; without an extras bundle the
        // number is read from the device.
        if (extras != null) {
            strphone = extras.getString("phone");
            mPhoneNumber.setText(strphone);

        } else {
            Mobile_Number_Permission();
        }

        mSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is re-read on each tap, because the text may have changed since it
                // was prefilled.
                strphone = mPhoneNumber
                        .getText()
                        .toString().trim();

                System.out.println("The phone before formatting is " + strphone);
                //Fix the phone number with proper format
                try {
                    // On a successful parse strphone keeps only the national significant number,
                    // e.g. "+1 650 555 0100" gives country code 1 and strphone 6505550100; on
                    // NumberParseException it keeps the trimmed text.
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    //Numberproto has phoneNumber, conuntry code, nationnal number stored.

                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(strphone, "");

                    int countryCode = numberProto.getCountryCode();
                    long nationalNumber = numberProto.getNationalNumber();
                    Log.i("Callingcode", "code " + countryCode);
                    Log.i("code", "national number " + nationalNumber);
                    Log.i("code", "International_Number_Format" + phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

                    //Get phone number with national number.
                    strphone = String.valueOf(nationalNumber);
                    System.out.println("The phone after formatting is " + strphone);

                } catch (NumberParseException e) {
                    e.printStackTrace();
                    System.err.println("NumberParseException was thrown: " + e.toString());
                    System.out.println("The phone after formatting is " + strphone);
                }

                //Check the phone exists or not in our server
                CheckPhoneExists checkphoneexists = new CheckPhoneExists();
                // The task reads strphone when it runs, while the E.164 number later sent to
                // verification is rebuilt from the EditText and mCountryIso.
                checkphoneexists.execute();

            }
        });
    }

    /**
     * On API 23 and above the runtime permission must be held before the line number is read;
     * below that, install-time permission applies and the number is read at once.
     */
    private void Mobile_Number_Permission(){
        if(Build.VERSION.SDK_INT >= 23){
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    !=  PackageManager.PERMISSION_GRANTED) {
                // When the system says no rationale is needed, an OK/Cancel dialog is shown first
                // and only OK sends the request; otherwise the request goes out directly.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    showMessageOKCancel("You need to allow access to Phone",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= 23) {
                                        requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},
                                                PERMISSIONS_READ_PHONE_STATE);
                                    }
                                }
                            });
                    return;
                }
                requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},
                        PERMISSIONS_READ_PHONE_STATE);
                return;
            }else{
                //Permission Granted
                Get_Phone_Number();
            }
        }else{
            //Permission Granted
            Get_Phone_Number();
        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog and nothing is requested.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(GetPhoneNumber.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_READ_PHONE_STATE:
                // An empty grantResults array means the request was interrupted and is handled the
                // same as a denial, with a toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Get_Phone_Number();
                } else {
                    cf.show_toast(getResources().getString(R.string.lbl_login_phonepermission));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
        }
    }

    /**
     * Shared by the click handler, Get_Phone_Number, CheckPhoneExists and onActivityResult; each
     * overwrites it, so it holds the latest number from any of them.
     */
    String strphone="";
    private void Get_Phone_Number(){
        try {
            TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // May return null or an empty string when the SIM does not expose the number; a null
            // makes the equals call below throw, and the catch leaves the field empty.
            strphone = tMgr.getLine1Number();
            System.out.println("The phone is "+strphone);

            if(strphone.equals("")){
                System.out.println("Can't able to get phone number");
            }else{
                // Strips every non-digit, including a leading plus sign and separators, before
                // parsing.
                strphone = strphone.replaceAll("\\D+","");
                System.out.println("The phone before formatting is "+strphone);

                //Fix the phone number with proper format
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    //Numberproto has phoneNumber, conuntry code, nationnal number stored.
                    //Parsing the phone number and getting the formatted number
                    Phonenumber.PhoneNumber numberProto = phoneUtil.parse(strphone, "");

                    int countryCode = numberProto.getCountryCode();
                    long nationalNumber = numberProto.getNationalNumber();
                    Log.i("Callingcode", "code " + countryCode);
                    Log.i("code", "national number " + nationalNumber);
                    Log.i("code", "International_Number_Format" + phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

                    //Get phone number with national number.
                    strphone = String.valueOf(nationalNumber);
                    System.out.println("The phone after formatting is "+strphone);

                    // Setting the text fires the formatting watcher, which reformats it and
                    // updates the button state.
                    mPhoneNumber.setText(strphone);

                } catch (NumberParseException e) {
                    e.printStackTrace();
                    System.err.println("NumberParseException was thrown: " + e.toString());
                    System.out.println("The phone after formatting is "+strphone);
                    mPhoneNumber.setText(strphone);
                }
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Request code 0 here is the one checked in onActivityResult.
     */
    private void openActivity(String e164PhoneNumber, String method) {
        Intent intent = new Intent(this, VerificationActivity.class);
        intent.putExtra(INTENT_PHONENUMBER, e164PhoneNumber);
        intent.putExtra(INTENT_METHOD, method);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the "phone" extra from the verification screen is returned as this
        // activity's own result; any other result closes the activity without setting one, so the
        // caller sees RESULT_CANCELED.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                //Return the verified phone number to the caller
                strphone = data.getStringExtra("phone");
                Intent in = new Intent();
                in.putExtra("phone",strphone);
                setResult(RESULT_OK, in);
                finish();
            } else {
                finish();
            }

        }
    }

    private void setButtonsEnabled(boolean isEnabled) {

        mSmsButton.setEnabled(isEnabled);

    }

    /**
     * Removes any old watcher before adding the new one, so formatting for the old country cannot
     * run alongside the new one.
     */
    private void resetNumberTextWatcher(String iso) {
        /*
         * Reformat the phone number according to the selected country when the user changes the
         * selection in the spinner
         */

        if (mNumberTextWatcher != null) {
            mPhoneNumber.removeTextChangedListener(mNumberTextWatcher);
        }

        mNumberTextWatcher = new PhoneNumberFormattingTextWatcher(iso) {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                super.beforeTextChanged(s, start, count, after);
            }

            @Override
            public synchronized void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                // The button is enabled and the text turns black only while the text is a possible
                // number for mCountryIso; otherwise it turns red and the button is disabled.
                if (isPossiblePhoneNumber()) {
                    setButtonsEnabled(true);
                    mPhoneNumber.setTextColor(Color.BLACK);
                } else {
                    setButtonsEnabled(false);
                    mPhoneNumber.setTextColor(Color.RED);
                }
            }
        };

        mPhoneNumber.addTextChangedListener(mNumberTextWatcher);
    }

    private boolean isPossiblePhoneNumber() {
        return PhoneNumberUtils.isPossibleNumber(mPhoneNumber
                .getText()
                .toString(), mCountryIso);
    }

    /**
     * Converts the current text, not strphone, to E.164 using the selected country.
     */
    private String getE164Number() {
        return PhoneNumberUtils.formatNumberToE164(mPhoneNumber
                .getText()
                .toString(), mCountryIso);
    }

    /**
     * Posts the number to the server and acts on the JSON reply. The body goes into the response
     * field, and "error" marks a missing body or any exception.
     */
    class CheckPhoneExists extends AsyncTask<Void, String, String>{
        String response="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shown here stays up until onPostExecute dismisses it.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {

                System.out.println("In Background...");
                if (Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                            .permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                // The multipart form sends three text fields: phone, versioncode and osname
                // ("android").
                HttpPost httpPost = new HttpPost(AppConfig.checkphoneexists);

                MultipartEntity multipart = new MultipartEntity();
                multipart.addPart("phone", new StringBody(strphone));

                multipart.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                multipart.addPart("osname", new StringBody("android"));
                httpPost.setEntity(multipart);


                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();

                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, network or encoding, ends up in the same "error" branch of
                // onPostExecute.
                response = "error";
            } finally {
                // Shutting down the connection manager frees the client's connections on both the
                // success and the failure path.
                httpClient.getConnectionManager().shutdown();
            }
            // The result is passed through the response field, so the returned value is ignored.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            cf.progressdialog.dismiss("");
            // A "status" of "true" opens verification; status_code "403" shows the update dialog;
            // any other code shows the server's error_msg. A missing key or a non-JSON body raises
            // JSONException and shows a generic toast.
            if(response.equals("error")){
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            }else{
                try {
                    JSONObject json_response = new JSONObject(response);

                    String status = json_response.getString("status");
                    String strstatus_code = json_response.getString("status_code");

                    if(status.equals("true")){
                        openActivity(getE164Number(), SMS);
                    }else{
                        if(strstatus_code.equals("403")){
                            UpdateAppDialog updateappdailog = new UpdateAppDialog(GetPhoneNumber.this);
                            updateappdailog.DialogUpdate();
                        }else{
                            String error_msg = json_response.getString("error_msg");
                            cf.show_toast(error_msg);
                        }
                    }

                }catch(JSONException e){
                    cf.show_toast("Phone number verification failed due to Server issues. Please try again.");
                    e.printStackTrace();
                }
            }
        }
    }

    // Converting InputStream to String
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Joins lines with no separator, because readLine drops line endings; the stream is closed
        // even if a read fails.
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
    /**
     * Closes without a result, so the caller receives RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

}
