/*
 * Shows a fixed privacy policy screen and styles its text views with fonts taken from a
 * CommonFunction helper. The optional "classname" intent extra chooses between two modes. When it
 * is missing or empty, the screen is a drawer destination: it has a hamburger toggle, and the back
 * button must be pressed twice to exit. When it is non-empty, the drawer is locked shut, and both
 * the toolbar arrow and the back button simply finish the activity. onCreate must read the extra
 * before initToolbar runs, and onBackPressed reads the same field later.
 */
package com.gallero.kettlelend;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class PrivacyPolicy extends AppCompatActivity
{
    /**
     * Stays "" unless the launching intent carries a "classname" extra, so a plain launch gets
     * drawer mode.
     */
    String classname="";
    /**
     * Built in onCreate; it supplies the tfmedium and tfregular typefaces and the show_toast
     * helper used on back press.
     */
    CommonFunction cf;
    Toolbar toolbar;
    /**
     * Header views get the medium typeface and body views the regular one, all in onCreate.
     */
    TextView tvheader1, tvheader3, tvheader4, tvheader5, tvheader6, tvheader7, tvheader8, tvheader9, tvheader10, tvheader11,
            tvheader12, tvheader13, tvheader14, tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tv10, tv11, tv12, tv13, tv14, tv15,
            tv16, tv17, tv18, tv19, tv20, tv21, tv22, tv23, tv24, tv25, tv26, tv27, tv28, tv29, tv30, tv31, tv32;
    /**
     * Set by the first back press in drawer mode and reset by a delayed runnable after 5000 ms; a
     * second press while it is true exits.
     */
    private boolean backPressedToExitOnce = false;
    /**
     * Configures the toolbar for whichever mode classname selects, so it must run after classname
     * has been read from the extras.
     */
    private void initToolbar()
    {
        if (classname.equals(""))
        {
            // This local variable shadows the toolbar field, so the field stays null in drawer
            // mode.
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("Privacy Policy");
            setSupportActionBar(toolbar);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle links the drawer to the toolbar's navigation icon; syncState then draws
            // the icon to match the drawer's current open or closed state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle( this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // The listener receives this activity, the navigation view, the drawer and this
            // screen's menu item id.
            navigationView.setNavigationItemSelectedListener(new CustomNavigationListener(PrivacyPolicy.this, navigationView, drawer, R.id.nav_privacy));
        }
        else
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("Privacy Policy");
            setSupportActionBar(toolbar);
            // The back arrow replaces the hamburger, and tapping it finishes the activity,
            // returning to the screen beneath it.
            toolbar.setNavigationIcon(R.drawable.back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Locking the drawer closed stops a swipe from opening it while the screen is shown as
            // a pushed page.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacypolicy);
		// Passing resource 0 gives the window no animation style.
		getWindow().setWindowAnimations(0);
        cf = new CommonFunction(this);

        // With no extras at all, classname keeps its "" default.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            if (extras.containsKey("classname"))
            {
                classname = extras.getString("classname");
            }
            else
            {
                classname="";
            }
        }

        initToolbar();

        // These lookups work only after setContentView has inflated the privacypolicy layout; an
        // id missing from that layout would return null and fail at its setTypeface call.
        tvheader1 = (TextView) findViewById(R.id.privacypolicy_tvheader1);
        tvheader3 = (TextView) findViewById(R.id.privacypolicy_tvheader3);
        tvheader4 = (TextView) findViewById(R.id.privacypolicy_tvheader4);
        tvheader5 = (TextView) findViewById(R.id.privacypolicy_tvheader5);
        tvheader6 = (TextView) findViewById(R.id.privacypolicy_tvheader6);
        tvheader7 = (TextView) findViewById(R.id.privacypolicy_tvheader7);
        tvheader8 = (TextView) findViewById(R.id.privacypolicy_tvheader8);
        tvheader9 = (TextView) findViewById(R.id.privacypolicy_tvheader9);
        tvheader10 = (TextView) findViewById(R.id.privacypolicy_tvheader10);
        tvheader11 = (TextView) findViewById(R.id.privacypolicy_tvheader11);
        tvheader12 = (TextView) findViewById(R.id.privacypolicy_tvheader12);
        tvheader13 = (TextView) findViewById(R.id.privacypolicy_tvheader13);
        tvheader14 = (TextView) findViewById(R.id.privacypolicy_tvheader14);
        tv1 = (TextView) findViewById(R.id.privacypolicy_tv1);
        tv2 = (TextView) findViewById(R.id.privacypolicy_tv2);
        tv3 = (TextView) findViewById(R.id.privacypolicy_tv3);
        tv4 = (TextView) findViewById(R.id.privacypolicy_tv4);
        tv5 = (TextView) findViewById(R.id.privacypolicy_tv5);
        tv6 = (TextView) findViewById(R.id.privacypolicy_tv6);
        tv7 = (TextView) findViewById(R.id.privacypolicy_tv7);
        tv8 = (TextView) findViewById(R.id.privacypolicy_tv8);
        tv9 = (TextView) findViewById(R.id.privacypolicy_tv9);
        tv10 = (TextView) findViewById(R.id.privacypolicy_tv10);
        tv11 = (TextView) findViewById(R.id.privacypolicy_tv11);
        tv12 = (TextView) findViewById(R.id.privacypolicy_tv12);
        tv13 = (TextView) findViewById(R.id.privacypolicy_tv13);
        tv14 = (TextView) findViewById(R.id.privacypolicy_tv14);
        tv15 = (TextView) findViewById(R.id.privacypolicy_tv15);
        tv16 = (TextView) findViewById(R.id.privacypolicy_tv16);
        tv17 = (TextView) findViewById(R.id.privacypolicy_tv17);
        tv18 = (TextView) findViewById(R.id.privacypolicy_tv18);
        tv19 = (TextView) findViewById(R.id.privacypolicy_tv19);
        tv20 = (TextView) findViewById(R.id.privacypolicy_tv20);
        tv21 = (TextView) findViewById(R.id.privacypolicy_tv21);
        tv22 = (TextView) findViewById(R.id.privacypolicy_tv22);
        tv23 = (TextView) findViewById(R.id.privacypolicy_tv23);
        tv24 = (TextView) findViewById(R.id.privacypolicy_tv24);
        tv25 = (TextView) findViewById(R.id.privacypolicy_tv25);
        tv26 = (TextView) findViewById(R.id.privacypolicy_tv26);
        tv27 = (TextView) findViewById(R.id.privacypolicy_tv27);
        tv28 = (TextView) findViewById(R.id.privacypolicy_tv28);
        tv29 = (TextView) findViewById(R.id.privacypolicy_tv29);
        tv30 = (TextView) findViewById(R.id.privacypolicy_tv30);
        tv31 = (TextView) findViewById(R.id.privacypolicy_tv31);
        tv32 = (TextView) findViewById(R.id.privacypolicy_tv32);

        // Headings use the medium face and every body paragraph uses the regular face.
        tvheader1.setTypeface(cf.tfmedium);
        tvheader3.setTypeface(cf.tfmedium);
        tvheader4.setTypeface(cf.tfmedium);
        tvheader5.setTypeface(cf.tfmedium);
        tvheader6.setTypeface(cf.tfmedium);
        tvheader7.setTypeface(cf.tfmedium);
        tvheader8.setTypeface(cf.tfmedium);
        tvheader9.setTypeface(cf.tfmedium);
        tvheader10.setTypeface(cf.tfmedium);
        tvheader11.setTypeface(cf.tfmedium);
        tvheader12.setTypeface(cf.tfmedium);
        tvheader13.setTypeface(cf.tfmedium);
        tvheader14.setTypeface(cf.tfmedium);
        tv1.setTypeface(cf.tfregular);
        tv2.setTypeface(cf.tfregular);
        tv3.setTypeface(cf.tfregular);
        tv4.setTypeface(cf.tfregular);
        tv5.setTypeface(cf.tfregular);
        tv6.setTypeface(cf.tfregular);
        tv7.setTypeface(cf.tfregular);
        tv8.setTypeface(cf.tfregular);
        tv9.setTypeface(cf.tfregular);
        tv10.setTypeface(cf.tfregular);
        tv11.setTypeface(cf.tfregular);
        tv12.setTypeface(cf.tfregular);
        tv13.setTypeface(cf.tfregular);
        tv14.setTypeface(cf.tfregular);
        tv15.setTypeface(cf.tfregular);
        tv16.setTypeface(cf.tfregular);
        tv17.setTypeface(cf.tfregular);
        tv18.setTypeface(cf.tfregular);
        tv19.setTypeface(cf.tfregular);
        tv20.setTypeface(cf.tfregular);
        tv21.setTypeface(cf.tfregular);
        tv22.setTypeface(cf.tfregular);
        tv23.setTypeface(cf.tfregular);
        tv24.setTypeface(cf.tfregular);
        tv25.setTypeface(cf.tfregular);
        tv26.setTypeface(cf.tfregular);
        tv27.setTypeface(cf.tfregular);
        tv28.setTypeface(cf.tfregular);
        tv29.setTypeface(cf.tfregular);
        tv30.setTypeface(cf.tfregular);
        tv31.setTypeface(cf.tfregular);
        tv32.setTypeface(cf.tfregular);
    }

    /**
     * In drawer mode, the press closes an open drawer, or else needs a second press within five
     * seconds to leave; in pushed mode it finishes at once.
     */
    @Override
    public void onBackPressed() {
        if (classname.equals(""))
        {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // If the drawer is open, this press only closes it and does not count toward exiting.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                // For example, a press at 0 s shows the toast and sets the flag, a press at 3 s
                // exits, and a press at 6 s instead counts as a new first press.
                if (backPressedToExitOnce) {
                    super.onBackPressed();
                } else {
                    this.backPressedToExitOnce = true;
                    cf.show_toast(getResources().getString(R.string.lbl_backpressed));
                    // The Handler is created on the UI thread, so the reset runs there without
                    // extra synchronization.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            backPressedToExitOnce = false;
                        }
                    }, 5000);
                }
            }
        }
        else
        {
            // In pushed mode the double-press guard is skipped and the activity closes
            // immediately.
            finish();
        }
    }

}
