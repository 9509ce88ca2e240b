/*
 * Shows three switches for notifications, sound and vibration, each tied to one boolean in
 * Shared_Preference. onCreate loads the stored values into the switches and only then attaches
 * listeners, so every later toggle is saved right away and restoring the state saves nothing. A
 * key that has never been stored reads as true, so on a fresh install all three switches start on.
 * The toolbar back arrow and the device back key both just finish the activity.
 */
package com.gallero.kettlelend;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

public class SettingsAct extends AppCompatActivity {
    /**
     * Gives the shared typefaces used for the labels; it is created in onCreate before any label
     * is styled.
     */
    CommonFunction cf;
    /**
     * Created in onCreate; the switch listeners read this field, so it has to be set before they
     * are attached.
     */
    Shared_Preference shardPreference = null;
    TextView tvpushnotification, tvnotification, tvsound, tvvibrate;
    Switch switchnotification, switchsound, switchvibrate;

    // initialize toolbar
    public void initToolBar() {
        // findViewById only works after setContentView has inflated the layout, which is why
        // onCreate calls this method after it; called earlier, toolbar would be null.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Settings");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    /*
    * status bar color change for LOLLIPOP and above devices
    * */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar color set below is only drawn while the window paints its own system
            // bar backgrounds, which this flag turns on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.PrimaryColor_Orange_Dark));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        getWindow().setWindowAnimations(0); // remove window animation

        cf = new CommonFunction(this); // initialize common class
        shardPreference = new Shared_Preference(this); // initialize shared preference

        // Must follow setContentView, because the toolbar view comes from that layout.
        initToolBar();

        switchnotification = (Switch) findViewById(R.id.switchnotification);
        switchsound = (Switch) findViewById(R.id.switchsound);
        switchvibrate = (Switch) findViewById(R.id.switchvibrate);
        tvpushnotification = (TextView) findViewById(R.id.tvpushnotification);
        tvnotification = (TextView) findViewById(R.id.tvnotification);
        tvsound = (TextView) findViewById(R.id.tvsound);
        tvvibrate = (TextView) findViewById(R.id.tvvibrate);

        // All four labels use the same medium typeface from CommonFunction.
        tvpushnotification.setTypeface(cf.tfmedium);
        tvnotification.setTypeface(cf.tfmedium);
        tvsound.setTypeface(cf.tfmedium);
        tvvibrate.setTypeface(cf.tfmedium);

        // set the notification switch status
        if (shardPreference.getNotificationStatus()) {
            // setChecked runs before any listener is attached, so loading the stored state does
            // not fire onCheckedChanged and write the same value back.
            switchnotification.setChecked(true);
        } else {
            switchnotification.setChecked(false);
        }

        // set the sound switch status
        if (shardPreference.getSoundStatus()) {
            switchsound.setChecked(true);
        } else {
            switchsound.setChecked(false);
        }

        // set the vibrate switch status
        if (shardPreference.getVibrateStatus()) {
            switchvibrate.setChecked(true);
        } else {
            switchvibrate.setChecked(false);
        }

        // Each listener saves the new state as soon as the user flips the switch; the setter
        // commits at once, so there is no separate save step.
        switchnotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    shardPreference.setNotificationStatus(true);
                } else {
                    shardPreference.setNotificationStatus(false);
                }
            }
        });

        switchsound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    shardPreference.setSoundStatus(true);
                } else {
                    shardPreference.setSoundStatus(false);
                }
            }
        });

        switchvibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    shardPreference.setVibrateStatus(true);
                } else {
                    shardPreference.setVibrateStatus(false);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Does the same as the toolbar's back arrow: the screen closes and the stored values stay
        // as they were last toggled.
        finish(); // finish current activity
    }
}
