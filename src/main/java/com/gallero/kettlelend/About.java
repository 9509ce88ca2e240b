/*
 * Shows the app's name and its version: the package's version name plus the text
 * CommonFunction.GetVersionInfo returns. A back arrow in the toolbar closes the screen.
 */
package com.gallero.kettlelend;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

/**
 * Opened on top of a drawer screen: the app's name and version, with a back arrow.
 */
public class About extends AppCompatActivity {
    CommonFunction cf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Turns off window animations, so the screen appears and closes without a transition.
        getWindow().setWindowAnimations(0);
        cf = new CommonFunction(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("About");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvappname = (TextView) findViewById(R.id.tvappname);
        TextView tvversion = (TextView) findViewById(R.id.tvversion);
        tvappname.setTypeface(cf.tfmedium);
        tvversion.setTypeface(cf.tfregular);
        // If the package lookup fails, this stays empty and the line reads "Version  (" followed
        // by GetVersionInfo's text and ")".
        String versionname = "";
        try {
            versionname = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvversion.setText("Version " + versionname + " (" + cf.GetVersionInfo() + ")");
    }
}
