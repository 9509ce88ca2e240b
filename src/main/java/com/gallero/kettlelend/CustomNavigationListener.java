/*
 * Runs the app's side drawer. On construction it marks and colors the current screen's entry and
 * fills the header with the stored name and profile image. Each tap then starts the chosen screen
 * and closes the drawer. Items, friends, loops, history, terms, privacy and my profile finish the
 * current activity; settings, tell a friend, feedback and about open on top of it. Logout posts
 * the stored access token and user id in a background task, then signs out of Google or Facebook
 * by the stored login type, blanks the stored profile fields and opens login. Shared_Preference
 * holds the state that is read and cleared, and the static act is the activity every step acts on.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because SignOutFromGoogle passes this listener to
 * enableAutoManage; its handler does nothing.
 */
public class CustomNavigationListener implements NavigationView.OnNavigationItemSelectedListener,GoogleApiClient.OnConnectionFailedListener{


    /**
     * Must be an Activity, since the constructor casts it. Google sign-out further casts it to
     * FragmentActivity.
     */
    Context context;
    /**
     * Static; set to the host activity at construction and again on each drawer click. The logout
     * task and Google sign-out act on that one.
     */
    static Activity act;
    /**
     * A new client is built on each Google sign-out; nothing else reads it.
     */
    GoogleApiClient mGoogleApiClient;

    NavigationView navigationView;
    DrawerLayout drawer;
    /**
     * Menu item id of the screen that hosts the drawer. It is highlighted on construction, and
     * tapping it only closes the drawer.
     */
    int id;

    /**
     * Supplies the progress dialog and the toasts used during logout.
     */
    CommonFunction cf;

    //Define Variable
    Shared_Preference shardPreference;

    /**
     * refreshNavMenu must run before setNavMenuItemColor, because it paints every title black and
     * would erase the highlight if it ran second.
     */
    public CustomNavigationListener(Context context, NavigationView navigationView, DrawerLayout drawer, int id) {

        this.context=context;
        this.navigationView=navigationView;
        this.drawer=drawer;
        this.id=id;

        act=(Activity)context;
        cf=new CommonFunction(context);
        shardPreference=new Shared_Preference(context);

        navigationView.setCheckedItem(id);
        // A null tint list makes the icons keep their own drawable colors instead of the view's
        // tint.
        navigationView.setItemIconTintList(null);

        SetProfileDetails();
        refreshNavMenu();
        setNavMenuItemColor(this.id);
    }

    /**
     * The header name is first and last name joined by one space, so two empty stored names show a
     * single space.
     */
    private void SetProfileDetails() {
        View header= navigationView.getHeaderView(0);

        // Only the first header view is used, and it must contain these three ids.
        RoundedImageView imageView_profile=(RoundedImageView)header.findViewById(R.id.ivprofileimage);

        TextView textView_profilename=(TextView)header.findViewById(R.id.tvusername);

        textView_profilename.setText(shardPreference.getfirstname() + " " + shardPreference.getlastname());

        final ProgressBar progressBar = (ProgressBar)header.findViewById(R.id.progress);

        // Both listener methods return false, so Glide still places the image or error drawable
        // itself. The progress bar is hidden once an image is ready or the load fails.
        Glide.with(context).load(shardPreference.getprofileimage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(imageView_profile);

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        act=(Activity)context;
        int id1=item.getItemId();

        // Every branch is guarded by id != id1, so choosing the current screen starts nothing and
        // only closes the drawer.
        if (id1 == R.id.nav_items) {
            //Intent
            if(id!=id1)
            {
                Intent intent=new Intent(act,Items2.class);
                act.startActivity(intent);
                // Finishing here lets drawer navigation replace the current screen instead of
                // stacking it, so Back does not return to it.
                act.finish();
            }
        } else if (id1 == R.id.nav_friends) {
            //Intent
            if(id!=id1)
            {
                Intent intent=new Intent(act,Friends.class);
                act.startActivity(intent);
                act.finish();
            }
        } else if (id1 == R.id.nav_loops) {
            //Intent
            if(id!=id1)
            {
                Intent intent=new Intent(act,Loops.class);
                act.startActivity(intent);
                act.finish();
            }
        } else if (id1 == R.id.nav_history) {
            //Intent
            if(id!=id1)
            {
                Intent intent=new Intent(act,History.class);
                act.startActivity(intent);
                act.finish();
            }
        } else if (id1 == R.id.nav_settings) {
            //SettingsAct
            if(id!=id1)
            {
                // Not finished, so Back from settings returns to this screen.
                Intent intent=new Intent(act,SettingsAct.class);
                act.startActivity(intent);
            }
        } else if (id1 == R.id.nav_tellafriend) {
            //TellAFriend
            if(id!=id1)
            {
                Intent intent=new Intent(act,TellAFriend.class);
                act.startActivity(intent);
            }
        } else if (id1 == R.id.nav_terms) {
            //TermsofUse
            if(id!=id1)
            {
                Intent intent=new Intent(act,TermsofUse.class);
                act.startActivity(intent);
                act.finish();
            }
        } else if (id1 == R.id.nav_privacy) {
            //PrivacyPolicy
            if(id!=id1)
            {
                Intent intent=new Intent(act,PrivacyPolicy.class);
                act.startActivity(intent);
                act.finish();
            }
        } else if (id1 == R.id.nav_feedback) {

            if(id!=id1)
            {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@company.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Kettle");
                i.setType("text/plain");

                // Lists every installed activity able to handle this send intent, so one can be
                // picked explicitly below.
                List<ResolveInfo> matches = act.getPackageManager().queryIntentActivities(i, 0);

                // Prefer the Gmail app when it is installed
                ResolveInfo best = null;
                // When several activities match, the last matching one in the list wins. When none
                // match, the intent stays implicit and the system resolves it as usual.
                for (ResolveInfo info : matches)
                    if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                        best = info;
                if (best != null)
                    i.setClassName(best.activityInfo.packageName, best.activityInfo.name);
                act.startActivity(i);
            }

        } else if (id1 == R.id.nav_about) {

            if(id!=id1)
            {
                //About
                Intent intent=new Intent(act,About.class);
                act.startActivity(intent);
            }

        } else if (id1 == R.id.nav_myprofile) {
            //MyProfile
            if(id!=id1)
            {
                Intent intent=new Intent(act,MyProfile.class);
                act.startActivity(intent);
                act.finish();
            }

        } else if (id1 == R.id.nav_logout) {

            if(id!=id1)
            {
                //Logout
                new LogoutServer().execute();
            }
        }
        // The drawer is looked up again from act's layout rather than taken from the field.
        // Returning true marks the tapped item as selected.
        DrawerLayout drawer = (DrawerLayout) act.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Concatenates lines with no separator, because readLine strips line ends: "a\nb" becomes
     * "ab". The finally block closes the stream even when a read fails.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            while((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }

    //Server Code Logout
    class LogoutServer extends AsyncTask<Void, String, String> {
        /**
         * Stays empty if the request throws. That empty value then reaches the JSON branch in
         * onPostExecute.
         */
        String response = "";

        protected void onPreExecute (){
            super.onPreExecute();
            // Shown before the request starts and dismissed first thing in onPostExecute.
            cf.progressdialog.show("");
        }

        protected String doInBackground(Void...arg0) {

            //http client
            HttpClient httpClient = new DefaultHttpClient();
            try{

                System.out.println( "In Background..." );
                if (Build.VERSION.SDK_INT > 9)
                {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                // The multipart form sends two text parts, accesstoken and userid, both read from
                // the stored preferences.
                HttpPost httpPost = new HttpPost(AppConfig.logout);
                //Post Data
                MultipartEntity multipartEntity=new MultipartEntity();
                multipartEntity.addPart("accesstoken",new StringBody(shardPreference.getaccesstoken()));
                multipartEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
                httpPost.setEntity(multipartEntity);

                HttpResponse httpResponse = httpClient.execute(httpPost);

                HttpEntity httpEntity = httpResponse.getEntity();

                //Read data..
                InputStream inputStream = httpEntity.getContent();
                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    // "error" is set only when the entity gives no content stream; that value
                    // alone leads to the server-down toast.
                    response = "error";
                    System.out.println("The result is " + response);
                }

            } catch (Exception e){
                e.printStackTrace();
            } finally {
                // Releases the client's connections after both success and failure.
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            cf.progressdialog.dismiss("");
            //Handle data

            if(response.equals("error"))
            {
                cf.show_toast(act.getResources().getString(R.string.lbl_serverdown));
            }
            else
            {
                try
                {
                    // An empty or non-JSON body, or a missing key in the getString calls, throws
                    // JSONException. The catch runs the same local logout, so any reply other than
                    // "error" logs the user out locally.
                    JSONObject jobjs=new JSONObject(response);
                    jobjs.getString("status");
                    jobjs.getString("status_code");
                    jobjs.getString("error_msg");

                    // The login type must be read here, before it is cleared a few lines down.
                    if (shardPreference.getlogintype().equals("google")) {
                        SignOutFromGoogle();
                    } else if (shardPreference.getlogintype().equals("facebook")) {
                        LoginManager.getInstance().logOut();
                    }
                    shardPreference.setuserid("");
                    shardPreference.setusername("");
                    shardPreference.setpassword("");
                    shardPreference.setfirstname("");
                    shardPreference.setlastname("");
                    shardPreference.setphone("");
                    shardPreference.setemail("");
                    shardPreference.setaccesstoken("");
                    shardPreference.setprofileimage("");
                    shardPreference.setdeviceid("");
                    shardPreference.setlogintype("");
                    // 00 is an octal literal with the value 0, so both counts reset to zero.
                    shardPreference.setitemcount(00);
                    shardPreference.setfriendcount(00);
                    shardPreference.setSubscriptionStatus("");
                    shardPreference.setSubscriptionMessage("");
                    shardPreference.setSubscriptionExpiryDate("");
                    shardPreference.setSubscriptionNotification("");
                    shardPreference.setSubscriptionNotificationDays("");

                    //Login Activity
                    Intent intent=new Intent(act,Login.class);
                    act.startActivity(intent);
                    // Finishing removes the logged-out screen, so Back from login cannot return to
                    // it.
                    act.finish();
                    cf.show_toast(act.getResources().getString(R.string.lbl_logout_success));
                }catch (JSONException e)
                {
                    e.printStackTrace();
                    // Mirrors the try branch step for step, so a change to logout must be made in
                    // both places.
                    if (shardPreference.getlogintype().equals("google")) {
                        SignOutFromGoogle();
                    } else if (shardPreference.getlogintype().equals("facebook")) {
                        LoginManager.getInstance().logOut();
                    }
                    shardPreference.setuserid("");
                    shardPreference.setusername("");
                    shardPreference.setpassword("");
                    shardPreference.setfirstname("");
                    shardPreference.setlastname("");
                    shardPreference.setphone("");
                    shardPreference.setemail("");
                    shardPreference.setaccesstoken("");
                    shardPreference.setprofileimage("");
                    shardPreference.setdeviceid("");
                    shardPreference.setlogintype("");
                    shardPreference.setitemcount(00);
                    shardPreference.setfriendcount(00);
                    shardPreference.setSubscriptionStatus("");
                    shardPreference.setSubscriptionMessage("");
                    shardPreference.setSubscriptionExpiryDate("");
                    shardPreference.setSubscriptionNotification("");
                    shardPreference.setSubscriptionNotificationDays("");

                    //Login Activity
                    Intent intent=new Intent(act,Login.class);
                    act.startActivity(intent);
                    act.finish();
                    cf.show_toast(act.getResources().getString(R.string.lbl_logout_success));
                }
            }

        }
    }

    //Google Sign Out
    private void SignOutFromGoogle()  {

        // The options request the email scope, and enableAutoManage ties the client to act's
        // lifecycle and routes failures to onConnectionFailed. Sign-out is requested only if the
        // client reports connected at the check below.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(act)
                .enableAutoManage((FragmentActivity)act, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        if (mGoogleApiClient.isConnected()) {

            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {

                            // Disconnects only after the sign-out result arrives.
                            mGoogleApiClient.disconnect();

                        }
                    });

        }

    }

    /**
     * Rebuilds each top-level item's title as a span colored black for its whole length; items
     * inside submenus are not reached by getItem.
     */
    private void refreshNavMenu() {
        for (int i = 0; i < navigationView.getMenu().size(); i++) {
            MenuItem menuItem = navigationView.getMenu().getItem(i);
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(Color.BLACK), 0, mNewTitle.length(), 0);
            menuItem.setTitle(mNewTitle);
        }
    }

    /**
     * Checks the item with this id and recolors its title with one of three colors that repeat
     * across the branches. For example, nav_loops gets 0xFFFF9800 while the others stay black from
     * refreshNavMenu. An id matching no branch changes nothing.
     */
    private void setNavMenuItemColor(int id)
    {
        MenuItem menuItem=navigationView.getMenu().findItem(id);

        if(id==R.id.nav_items)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFF03A9F4), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_friends)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFF8BC34A), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_loops)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFFFF9800), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_history)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFF03A9F4), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_settings)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFF8BC34A), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_tellafriend)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFFFF9800), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_terms)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFF8BC34A), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_privacy)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFFFF9800), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_feedback)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFFFF9800), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_about)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFF03A9F4), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_myprofile)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFF8BC34A), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
        else if(id==R.id.nav_logout)
        {
            SpannableString mNewTitle=new SpannableString(menuItem.getTitle());
            mNewTitle.setSpan(new ForegroundColorSpan(0xFFFF9800), 0, mNewTitle.length(), 0);
            menuItem.setChecked(true);
            menuItem.setTitle(mNewTitle);
        }
    }
}
