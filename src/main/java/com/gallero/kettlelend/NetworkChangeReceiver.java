/*
 * Reacts to each broadcast it receives by checking the active network and, only when there is no
 * connection, showing an "Internet connection not available" toast. The toast is further limited
 * to times when this app's package is in the foreground and the top activity of the most recent
 * task is not SplashScreen. The && chain short-circuits, so the two ActivityManager lookups run
 * only when the device is offline.
 */
package com.gallero.kettlelend;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "NetworkChangeReceiver";
    CommonFunction cf;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.v(TAG, "");
        boolean isConnected = isNetworkConnected(context);
        // A new CommonFunction is built on every broadcast, from the context passed to this call.
        cf=new CommonFunction(context);
        // Compares against the fully qualified class name returned by GetActivityName, so only
        // that exact name suppresses the toast.
        if (!isConnected && !isAppIsInBackground(context) && !GetActivityName(context).equals("com.gallero.kettlelend.SplashScreen")) {

            cf.show_toast("Internet connection not available");

        }

    }

    public static boolean isNetworkConnected(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no default network and is reported as not connected, as is
        // a network that exists but is not yet connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected()) {

            return true;

        } else {

            return false;

        }

    }
    private boolean isAppIsInBackground(Context context) {

        // Assumed to be in the background until one of the checks below finds the package in
        // front.
        boolean isInbcakground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // Only processes at foreground importance count; any of them listing this package
                // in pkgList marks the app as being in front.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            isInbcakground = false;
                        }
                    }
                }
            }
        } else {
            // Before Lollipop, the top activity of the single most recent task decides, and its
            // package must equal this app's package.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                isInbcakground = false;
            }
        }

        return isInbcakground;
    }
    @SuppressWarnings("deprecation")
    private String GetActivityName(Context context) {
        String activityName = null;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The first in the list of RunningTasks is always the foreground task.

        List<ActivityManager.RunningTaskInfo> alltask = activityManager.getRunningTasks(1);
        Log.d("topActivity", "CURRENT Activity ::" + alltask.get(0).topActivity.getClassName());
        String packageName = alltask.get(0).topActivity.getPackageName();
        System.out.println("The activity name is " + alltask.get(0).topActivity.getClassName().toString());
        ActivityManager.RunningTaskInfo foregroundTaskInfo =alltask.get(0);
        // Returns the class name rather than the package, for example
        // com.gallero.kettlelend.SplashScreen, which is the form onReceive compares against.
        activityName =foregroundTaskInfo.topActivity.getClassName();
        return activityName;
    }
}
