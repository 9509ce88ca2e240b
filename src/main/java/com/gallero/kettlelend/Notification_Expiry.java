/*
 * Shows a notice from its intent extras: message as the title and, when days is present, a
 * formatted days line below it. The OK button and back both run onBackPressed. It starts Items2
 * with classname "splashscreen", finishes SplashScreen through its static act field when that is
 * set, then finishes itself.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.support.ButtonFlat;

/**
 * A push notice opened by SplashScreen (extras message and, for a subscription notice, days).
 * Closing it goes on to Items2 as SplashScreen would, and closes SplashScreen.
 */
public class Notification_Expiry extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_alert);
        setFinishOnTouchOutside(false);
        CommonFunction cf = new CommonFunction(this);

        TextView tvtitle = (TextView) findViewById(R.id.tvtitle);
        TextView tvdetails = (TextView) findViewById(R.id.tvdetails);
        tvtitle.setTypeface(cf.tfmedium);
        tvdetails.setTypeface(cf.tfregular);
        tvtitle.setText(getIntent().getStringExtra("message"));
        String days = getIntent().getStringExtra("days");
        // Without days, the details text stays as the layout sets it.
        if (days != null) {
            tvdetails.setText(getString(R.string.lbl_notification_expiry_days, days));
        }

        ((ButtonFlat) findViewById(R.id.btnok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, Items2.class);
        i.putExtra("classname", "splashscreen");
        startActivity(i);
        // Finishing SplashScreen here as well means back from Items2 does not land on it.
        if (SplashScreen.act != null) {
            SplashScreen.act.finish();
        }
        finish();
    }
}
