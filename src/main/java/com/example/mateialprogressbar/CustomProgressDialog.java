package com.example.mateialprogressbar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A spinner dialog that the user cannot cancel, shown while a server call runs. The dialog is
 * made on the first show, so a CommonFunction built from a non-activity context (a receiver) may
 * hold one; dismiss is harmless when nothing shows.
 */
public class CustomProgressDialog {
    private final Context context;
    private Dialog dialog;

    public CustomProgressDialog(Context context) {
        this.context = context;
    }

    public void show(String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(context));
            dialog.setCancelable(false);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss(String message) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException notAttached) {
                // the activity is already gone
            }
        }
    }
}
