/*
 * Handles a rejected session. It shows a blocking dialog, signs out of Google or Facebook
 * according to the stored login type, and clears every stored account and subscription field. The
 * dialog's Login button then starts Login in a fresh task. The context passed in must be an
 * Activity, and for Google sign-out it must also be a FragmentActivity.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.support.ButtonFlat;

public class InvalidAccessToken implements GoogleApiClient.OnConnectionFailedListener {
    Context context;
    Activity act;
    Shared_Preference shardPreference = null;
    CommonFunction cf;
    /**
     * Set only by SignOutFromGoogle and kept so the sign-out callback can disconnect it.
     */
    GoogleApiClient mGoogleApiClient;

    public InvalidAccessToken(Context c) {
        context = c;
        // The cast throws ClassCastException when the context is not an Activity. act is what the
        // Google client is built and auto-managed on.
        act = (Activity) c;
        cf = new CommonFunction(c);
        shardPreference = new Shared_Preference(c);
    }

    /**
     * Shows a non-cancelable dialog, signs out of the social provider and wipes the stored session
     * at once, before any tap. The Login button then starts Login.
     */
    public void ShowSessionOut() {

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The dialog is shown before its window is changed, so setContentView below replaces the
        // builder's own layout. Clearing the two flags lets the dialog window take focus and the
        // soft keyboard.
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Non-cancelable: back and outside touches are ignored, so the Login button is the only
        // way out.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        View popupView = LayoutInflater.from(context).inflate(
                com.gallero.kettlelend.R.layout.popup, null);
        popupView.setFocusable(true);
        popupView.setFocusableInTouchMode(true);

        window.setBackgroundDrawableResource(com.gallero.kettlelend.R.drawable.material_dialog_window);
        window.setContentView(popupView);

        TextView tvtitle = (TextView) window.findViewById(com.gallero.kettlelend.R.id.tvtitle);
        ButtonFlat btncancel = (ButtonFlat) window.findViewById(com.gallero.kettlelend.R.id.btncancel);

        tvtitle.setTypeface(cf.tfmedium);

        tvtitle.setText("Session expired, Please login again to continue.");
        btncancel.setText("Login");

        // The login type is read here, before it is blanked below; reversed, neither provider
        // would be signed out.
        if (shardPreference.getlogintype().equals("google")) {
            SignOutFromGoogle();
        } else if (shardPreference.getlogintype().equals("facebook")) {
            LoginManager.getInstance().logOut();
        }

        // Clears every stored session field to an empty string and both counts to 0. This happens
        // as soon as the dialog appears, whether or not Login is ever tapped.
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
        shardPreference.setitemcount(0);
        shardPreference.setfriendcount(0);
        shardPreference.setSubscriptionStatus("");
        shardPreference.setSubscriptionMessage("");
        shardPreference.setSubscriptionExpiryDate("");
        shardPreference.setSubscriptionNotification("");
        shardPreference.setSubscriptionNotificationDays("");


        btncancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                Intent i = new Intent(context, Login.class);
                // NEW_TASK with CLEAR_TASK makes Login the root of a fresh task, so back from
                // Login cannot return to screens from the expired session.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(i);

            }
        });

    }

    /**
     * Failures are ignored; this object is passed to enableAutoManage only to satisfy its listener
     * argument.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Builds a new client bound to the activity's lifecycle through enableAutoManage, which needs
     * a FragmentActivity.
     */
    private void SignOutFromGoogle() {

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.

        mGoogleApiClient = new GoogleApiClient.Builder(act)
                .enableAutoManage((FragmentActivity) act, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Sign-out is sent only if the client reports connected at this check, right after build;
        // otherwise nothing is sent.
        if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {

                @Override
                public void onResult(Status status) {
                    // The connection is dropped only after Google reports the sign-out result.
                    mGoogleApiClient.disconnect();
                }
            });
        }
    }
}
