/*
 * Gathers helpers shared across screens, all bound to the Context passed to the constructor.
 * Creating an instance loads eight typefaces from assets and builds a progress dialog, which
 * callers show and dismiss around network work. Other methods check connectivity, validate email
 * and phone text, show toasts, convert dp to pixels, and format numbers and dates. They also
 * report the app's version code, which ChangePassword sends with its request, and offer an SMS
 * invite dialog. A reader helper turns a response stream into one string.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mateialprogressbar.CustomProgressDialog;
import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class CommonFunction {
    public static String loopdetailsthemeidentifier="";
    /**
     * One dialog per instance; ChangePassword calls show before its request and dismiss once the
     * reply has been handled.
     */
    public CustomProgressDialog progressdialog;
    Context con;
    public Typeface tfregular, tfmedium, tflight, tfblack, tfthin, tfmediumitalic, tfbold,tfgloriahallelujah;
    /**
     * Each construction reads all eight font files from the context's assets, so those files must
     * be bundled with the app.
     */
    public CommonFunction(Context con) {
        this.con = con;
        progressdialog = new CustomProgressDialog(this.con);
        tfregular= Typeface.createFromAsset(this.con.getAssets() ,"Roboto-Regular.ttf");
        tfmedium= Typeface.createFromAsset(this.con.getAssets() ,"Roboto-Medium.ttf");
        tflight= Typeface.createFromAsset(this.con.getAssets() ,"Roboto-Light.ttf");
        tfblack= Typeface.createFromAsset(this.con.getAssets() ,"Roboto-Black.ttf");
        tfthin= Typeface.createFromAsset(this.con.getAssets() ,"Roboto-Thin.ttf");
        tfmediumitalic= Typeface.createFromAsset(this.con.getAssets() ,"Roboto-MediumItalic.ttf");
        tfbold= Typeface.createFromAsset(this.con.getAssets() ,"Roboto-Bold.ttf");
        tfgloriahallelujah= Typeface.createFromAsset(this.con.getAssets() ,"gloriahallelujah.ttf");
    }
    /**
     * Returns false when there is no active network at all, as well as when one exists but is not
     * connected.
     */
    public final boolean isInternetOn(){
        ConnectivityManager connectivityManager=(ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
        return (networkInfo!=null&&networkInfo.isConnected());
    }
    public void hidekeyboard(EditText reqEdtxt){
        ((InputMethodManager)con.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(reqEdtxt.getWindowToken(), 0);
    }
    public boolean eMailValidation(CharSequence email) {
        Pattern eMailPattern = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
        return eMailPattern.matcher(email).matches();
    }
    /**
     * Matches exactly ten digits with nothing else: "0123456789" passes, while "+10123456789" or
     * "012 345 6789" fail.
     */
    public boolean isGlobalPhoneNumber(String phone) {
        Pattern ptn = Pattern.compile("\\d{10}");
        return ptn.matcher(phone).matches();
    }
    public void show_toast(String args){
        Toast.makeText(con, args, Toast.LENGTH_SHORT).show();
    }
    public void show_toast_long(String args){
        Toast.makeText(con, args, Toast.LENGTH_LONG).show();
    }
    /**
     * Converts dp to pixels, rounding to the nearest whole pixel by adding 0.5 before truncating:
     * 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public int DP(int p){
        Resources r = con.getResources();
        return (int) (p * r.getDisplayMetrics().density + 0.5f);
    }
    /**
     * Whole values print with no decimal part: 3.0 gives "3" and 2.5 gives "2.5". Values beyond
     * the long range fail the equality test and print in double form, so 1e20 gives "1.0E20".
     */
    public static String fmt(double d){
        if(d == (long) d)
            return String.format("%d",(long)d);
        else
            return String.format("%s",d);
    }
    /**
     * Pads single-digit values to two characters for times and dates: 7 becomes "07" and 12 stays
     * "12".
     */
    public String checkDigit(int number){
        return number<=9?"0"+number:String.valueOf(number);
    }
    /**
     * Converts month/day/year with slashes into a short month name, dash, day, dash, year. The
     * month name follows the default locale, and unparseable text returns null.
     */
    public String FormatDate1(String date) {
        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat("MM/dd/yyyy");
            SimpleDateFormat targetFormat = new SimpleDateFormat("MMM-dd-yyyy");
            Date date1 = originalFormat.parse(date);
            return targetFormat.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Accepts the same pattern that FormatDate1 produces and rewrites it as year-month-day with
     * numeric months. It returns null when parsing fails.
     */
    public String FormatDate2(String date) {
        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat("MMM-dd-yyyy");
            SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = originalFormat.parse(date);
            return targetFormat.format(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Only the numeric versionCode is returned; versionName is just logged.
     */
    public String GetVersionInfo(){
        String versionname="",versioncode="";
        try {
            PackageInfo pInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            versionname=pInfo.versionName;
            versioncode=String.valueOf(pInfo.versionCode);
            Log.i("versionName",versionname);
            Log.i("versionCode",versioncode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails, a fixed "13" is returned instead of the real code.
            return "13";
        }
        return versioncode;
    }

    public void Send_Message_To_Friend(final String phoneno) {
        AlertDialog d= new AlertDialog.Builder(con).create();
        d.show();
        // The dialog is shown before its content is replaced. Clearing these two flags lets the
        // window take focus and bring up the soft keyboard along with the visible input mode.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final Window window=d.getWindow();
        LayoutInflater layoutInflater=LayoutInflater.from(con);
        View view=layoutInflater.inflate(R.layout.dialog_confirm_sendmessageinvite,null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        // Replacing the window content swaps out the AlertDialog's own layout, so the title and
        // buttons are looked up in the window, not in the dialog builder.
        window.setContentView(view);
        final AlertDialog dialog=d;
        TextView tvtitle=(TextView)window.findViewById(R.id.tvtitle);
        ButtonFlat btnyes=(ButtonFlat)window.findViewById(R.id.btnyes);
        ButtonFlat btnno=(ButtonFlat)window.findViewById(R.id.btnno);
        tvtitle.setTypeface(tfregular);
        btnyes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Yes closes the dialog and then opens an SMS compose screen addressed to phoneno,
                // with the invite text prefilled through the sms_body extra.
                dialog.dismiss();
                Uri uri;
                StringBuilder messagetext;
                messagetext=new StringBuilder();
                messagetext.append("You should check out this new app - Kettle.Lend!\n\nThis app comes in super handy to Borrow or Lend items within our trusted network!");
                messagetext.append("\n\n");
                messagetext.append("Google Play Store: \n");
                messagetext.append("https://play.google.com/store/apps/details?id=com.gallero.kettlelend");
                messagetext.append("\n\n");
                messagetext.append("Apple iOS Store: \n");
                messagetext.append("https://itunes.apple.com/us/app/kettle-lend/id1202926469?ls=1&mt=8");
                // The smsto scheme with ACTION_SENDTO targets messaging apps, with phoneno as the
                // recipient.
                uri = Uri.parse("smsto:" + phoneno);
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", String.valueOf(messagetext));
                con.startActivity(it);
            }
        });
        // No only closes the dialog and sends nothing.
        btnno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /** A server reply as one string, its lines joined without line breaks. */
    static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String result = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            // Closing happens in finally, so the caller's stream is closed even when a read
            // throws.
            inputStream.close();
        }
        return result;
    }
}
