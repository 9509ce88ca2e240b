package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.support.ButtonFlat;

public class UpdateAppDialog {
    Shared_Preference shardPreference = null;
    CommonFunction cf;

    Context context;
    Activity act;

    /**
     * The context must be an Activity; the cast throws ClassCastException for any other Context,
     * such as an application context.
     */
    public UpdateAppDialog(Context ctx) {
        context = ctx;
        act = (Activity) ctx;
        cf = new CommonFunction(context);
        shardPreference = new Shared_Preference(ctx);
    }

    /**
     * The dialog is shown first, and its window content is then replaced by the custom layout, so
     * the dialog's built-in title and buttons are not used.
     */
    public void DialogUpdate() {
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.show();
        // Clearing these flags lets the window take focus and bring up the soft keyboard.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Back presses and taps outside do not dismiss the dialog, so the update button is its
        // only exit.
        alertDialog.setCancelable(false);

        Window window = alertDialog.getWindow();

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_appupdate, null);

        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);

        window.setContentView(view);

        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        TextView tvtitle1 = (TextView) window.findViewById(R.id.tvtitle1);
        ButtonFlat btnupdate = (ButtonFlat) window.findViewById(R.id.btnupdate);

        tvtitle.setTypeface(cf.tfmedium);
        tvtitle1.setTypeface(cf.tfregular);

        /** Update button click listener */
        btnupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the store is launched; after the launch, the
                // handler calls finishAffinity, which finishes this activity and the ones below it
                // in the same task.
                alertDialog.dismiss();

                String packageName = act.getPackageName();
                Log.i("PACKAGE NAME", packageName);

                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    act.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //if Google Play Store application is not present, open url in mobile browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    act.startActivity(intent);
                }

                // finishing all activities
                act.finishAffinity();
            }
        });
    }

}
