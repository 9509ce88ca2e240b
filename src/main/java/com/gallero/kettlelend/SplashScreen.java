/*
 * Runs at app launch. It sets up crash reporting and analytics, reads an optional "message" extra
 * from the launch intent, then waits three seconds on a background thread. After that it goes back
 * to the UI thread: with an internet connection, OpenActivity picks the next screen from the
 * stored access token, the stored username and the message. Without a connection, a dialog that
 * cannot be cancelled lets the user retry or close the app.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends AppCompatActivity {
    /**
     * Static, and set to the current instance in onCreate.
     */
    static Activity act;
    CommonFunction cf;
    Shared_Preference shardPreference = null;
    /**
     * Holds the launch message. It is null when the extras exist but have no "message" key, and ""
     * when there are no extras or the launch came from history.
     */
    String dataObject = "";
    private FirebaseAnalytics mFirebaseAnalytics;
    AlertDialog dialog1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is set up through Fabric before the layout is inflated.
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).debuggable(true).build());
        setContentView(R.layout.splashscreen);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Asks Firebase for the instance token; the returned value is not kept here.
        FirebaseInstanceId.getInstance().getToken();

        getWindow().setWindowAnimations(0); // remove window animation
        cf = new CommonFunction(this); // initialize common class
        shardPreference = new Shared_Preference(this); // initialize shared preference

        act = this;

    /*
    * status bar color change for LOLLIPOP and above devices
    * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.DarkPrimaryColor));
        }

        // get the bundle data from intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // When the app is reopened from recents, Android redelivers the original intent with
            // its extras. Clearing them and blanking dataObject stops an old notification message
            // from being handled again.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                getIntent().getExtras().clear();
                dataObject = "";
            } else {
                // Bundle.getString returns null when the key is missing, which OpenActivity
                // handles in its first message branch.
                dataObject = extras.getString("message"); // get the message from bundle
                System.out.println("The dataObject is "+dataObject);
            }
        } else {
            dataObject = "";
        }


        // come to main thread after 3 seconds
        Thread splash = new Thread(Splash_Runnable);
        // The wait runs off the UI thread so the splash layout can draw; the runnable returns to
        // the UI thread for navigation.
        splash.start();
    }

    // open appropriate activity on interval
    private void OpenActivity() {
        // No stored access token, that is the empty default, means the user has to log in.
        if (shardPreference.getaccesstoken().equals("")) {
            startActivity(new Intent(SplashScreen.this, Login.class));
            finish(); // finish current activity
        } else {
            // An empty stored username sends the user to GetUserDetails instead of the main
            // screen.
            if (shardPreference.getusername().equals("") && shardPreference.getusername().equals("") && shardPreference.getusername().equals("") && shardPreference.getusername().equals("")) {
                startActivity(new Intent(SplashScreen.this, GetUserDetails.class));
                finish(); // finish current activity
            } else {
                // A null or empty message opens Items2, marked with classname "splashscreen" so
                // the next screen knows where it came from.
                if (dataObject == null) {
                    Intent i = new Intent(SplashScreen.this, Items2.class);
                    i.putExtra("classname", "splashscreen");
                    startActivity(i);
                    finish(); // finish current activity
                } else if (dataObject.equals("")) {
                    dataObject = "";
                    Intent i = new Intent(SplashScreen.this, Items2.class);
                    i.putExtra("classname", "splashscreen");
                    startActivity(i);
                    finish(); // finish current activity
                } else if (dataObject.contains("subscription")) {
                    // The message is split on ':'. For example, "subscription:Ends soon:3" gives
                    // message "Ends soon" and days "3". A missing part is left blank, and a ':'
                    // inside the text shifts the parts.
                    String[] notificationtoken = dataObject.split(":");
                    // Unlike the other branches, this one and the pendingrequest branch do not
                    // finish the splash activity. The "days" extra is null, not blank, when the
                    // message has fewer than three parts. The "subscription" test comes first, so
                    // a message containing both words opens Notification_Expiry.
                    Intent i = new Intent(SplashScreen.this, Notification_Expiry.class);
                    i.putExtra("message", notificationtoken.length > 1 ? notificationtoken[1] : "");
                    i.putExtra("days", notificationtoken.length > 2 ? notificationtoken[2] : null);
                    i.putExtra("classname", "splashscreen");
                    startActivity(i);
                    // Clearing the message makes any later OpenActivity call, such as a retry from
                    // the no-internet dialog, fall through to Items2.
                    dataObject = "";
                } else if (dataObject.contains("pendingrequest")) {
                    // Index 1 of the ':'-separated parts is passed on as the message, blank when
                    // there is none.
                    String[] notificationtoken = dataObject.split(":");
                    Intent i = new Intent(SplashScreen.this, PendingNotificationAlert.class);
                    i.putExtra("message", notificationtoken.length > 1 ? notificationtoken[1] : "");
                    i.putExtra("classname", "splashscreen");
                    startActivity(i);
                    dataObject = "";
                } else {
                    // Any message that matches neither keyword opens the normal Items2 screen.
                    dataObject = "";
                    Intent i = new Intent(SplashScreen.this, Items2.class);
                    i.putExtra("classname", "splashscreen");
                    startActivity(i);
                    finish(); // finish current activity
                }
            }
        }
    }

    /**
     * Started once from onCreate on its own thread; this is the only place navigation is triggered
     * without user input.
     */
    Runnable Splash_Runnable = new Runnable() {

		public void run() {
			try {
				// A 3000 ms splash delay. If the thread is interrupted, or the user has left the
				// splash screen meanwhile, no navigation happens at all.
				Thread.sleep(3000);
				runOnUiThread(new Runnable() {
					public void run() {
						if (isFinishing()) {
							return;
						}
						// The connection is checked only after the delay, so it reflects the
						// network state at that moment rather than at launch.
						if (cf.isInternetOn()) {
							OpenActivity();
						} else {
							No_InternetDialog();
						}
					}
				});
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

    private void No_InternetDialog() {
        // The dialog is shown first and its window content is replaced afterwards, so the inflated
        // dialog_nointernet layout is what ends up on screen.
        dialog1 = new AlertDialog.Builder(SplashScreen.this).create();
		dialog1.show();
		// Clearing these flags lets the dialog window take focus and keyboard input.
		dialog1.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog1.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        Window Dialog_window = dialog1.getWindow();
		LayoutInflater inflate = LayoutInflater.from(SplashScreen.this);
        View promptsView = inflate.inflate(R.layout.dialog_nointernet, null);
		promptsView.setFocusable(true);
		promptsView.setFocusableInTouchMode(true);
        dialog1.setCancelable(false); // for block the back button
		Dialog_window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        Dialog_window.setContentView(promptsView);

		TextView tvtitle = (TextView) Dialog_window.findViewById(R.id.tvtitle);
		TextView tvdetails = (TextView) Dialog_window.findViewById(R.id.tvdetails);
		TextView tvyes = (TextView) Dialog_window.findViewById(R.id.tvyes);
		TextView tvno = (TextView) Dialog_window.findViewById(R.id.tvno);

		tvtitle.setTypeface(cf.tfmedium);
		tvdetails.setTypeface(cf.tfregular);
		tvyes.setTypeface(cf.tfmedium);
		tvno.setTypeface(cf.tfmedium);

		tvyes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry button only acts once a connection is back; otherwise the tap does
				// nothing and the dialog stays open.
				if (cf.isInternetOn()) {
                    dialog1.dismiss();
					OpenActivity();
				}
			}
		});

		tvno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Declining closes the dialog and the splash activity without opening any other
                // screen.
                dialog1.dismiss();
				finish();
			}
		});
	}
}
