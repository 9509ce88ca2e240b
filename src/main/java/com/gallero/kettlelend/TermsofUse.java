/*
 * Shows the terms-of-use screen in one of two modes, chosen by the optional "classname" intent
 * extra. With no extra, or an empty one, the screen is a top-level page: it has the navigation
 * drawer, and leaving needs two back presses within five seconds. With a non-empty value, the
 * toolbar gets a back arrow, the drawer is locked shut, and back simply finishes. onCreate must
 * read the extra before calling initToolbar, because both initToolbar and onBackPressed branch on
 * classname. After that it binds every heading and paragraph view and applies the typefaces held
 * by CommonFunction.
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

public class TermsofUse extends AppCompatActivity {
    CommonFunction cf;
    Toolbar toolbar;
    /**
     * Headings get the medium typeface and body views the regular one. Body fields run tv1 to tv38
     * but skip 35. Each field here must have a matching termsofuse_ id in the termsofuse layout;
     * otherwise findViewById returns null and the setTypeface call in onCreate throws.
     */
    TextView tvheader1, tv1, tvheader2, tv2, tvheader3, tv3, tvheader4, tv4, tvheader5, tv5, tvheader6, tv6, tvheader7, tv7, tvheader8, tv8, tvheader9, tv9, tvheader10, tv10, tvheader11, tv11, tvheader12, tv12, tvheader13,tv13, tvheader14, tv14,tv15, tv16, tv17, tv18,tv19,tv20, tv21, tv22, tv23, tv24, tv25,tv26, tv27, tv28, tv29, tv30,tv31, tv32, tv33, tv34,tv36, tv37, tv38;

    /**
     * Set by the first back press in drawer mode and cleared by a Handler 5000 ms later; a second
     * press while it is true exits.
     */
    private boolean backPressedToExitOnce = false;
    /**
     * Empty means drawer mode and anything else means back-arrow mode; it stays empty unless
     * onCreate finds a "classname" key in the extras.
     */
    String classname = "";

    /**
     * Builds the toolbar for the current mode; it reads classname, so it has to run after onCreate
     * has parsed the intent.
     */
    private void initToolbar() {
        // Drawer mode: the toolbar carries the drawer toggle and the navigation menu is live.
        if (classname.equals("")) {

            toolbar = (Toolbar) findViewById(R.id.toolbar);

            toolbar.setTitle("Terms of Use");

            setSupportActionBar(toolbar);

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon
            // match whether the drawer is open right now.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            // The listener is given this screen's own menu id, nav_terms, together with the view
            // and drawer it works on.
            CustomNavigationListener navListener = new CustomNavigationListener(this, navigationView, drawer, R.id.nav_terms);
            navigationView.setNavigationItemSelectedListener(navListener);
        }

        else {
            // Back-arrow mode: there is no drawer toggle, and the navigation icon closes this
            // screen instead.
            toolbar = (Toolbar) findViewById(R.id.toolbar);

            toolbar.setTitle("Terms of Use");

            setSupportActionBar(toolbar);

            toolbar.setNavigationIcon(R.drawable.back);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ends only this activity, so the user returns to whichever screen started it.
                    finish();
                }
            });

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Locking closed stops an edge swipe from opening the drawer in this mode, since no
            // navigation listener is attached here.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout set here has to contain the toolbar, the drawer and every termsofuse_ id
        // bound below.
        setContentView(R.layout.termsofuse);

        /** Avoiding activity animation */
        getWindow().setWindowAnimations(0);

        // cf has to exist before the typeface calls below and before onBackPressed, which uses it
        // to show a toast.
        cf = new CommonFunction(TermsofUse.this);
        
        /** Getting intent extra */
        Bundle IB = getIntent().getExtras();
        // When there are no extras at all, the if is skipped and classname keeps its initial "".
        // For example, extras {"classname":"Signup"} give back-arrow mode, while a missing key
        // gives drawer mode.
        if(IB != null) {
            boolean flag = IB.containsKey("classname");
            if (flag) {
                classname = IB.getString("classname");
            } else {
                classname = "";
            }
        }

        /** Loading navigation bar */
        initToolbar();

        // These lookups only work after setContentView has inflated the layout.
        tvheader1 = (TextView) findViewById(R.id.termsofuse_tvheader1);
        tvheader2 = (TextView) findViewById(R.id.termsofuse_tvheader2);
        tvheader3 = (TextView) findViewById(R.id.termsofuse_tvheader3);
        tvheader4 = (TextView) findViewById(R.id.termsofuse_tvheader4);
        tvheader5 = (TextView) findViewById(R.id.termsofuse_tvheader5);
        tvheader6 = (TextView) findViewById(R.id.termsofuse_tvheader6);
        tvheader7 = (TextView) findViewById(R.id.termsofuse_tvheader7);
        tvheader8 = (TextView) findViewById(R.id.termsofuse_tvheader8);
        tvheader9 = (TextView) findViewById(R.id.termsofuse_tvheader9);
        tvheader10 = (TextView) findViewById(R.id.termsofuse_tvheader10);
        tvheader11 = (TextView) findViewById(R.id.termsofuse_tvheader11);
        tvheader12 = (TextView) findViewById(R.id.termsofuse_tvheader12);
        tvheader13 = (TextView) findViewById(R.id.termsofuse_tvheader13);
        tvheader14 = (TextView) findViewById(R.id.termsofuse_tvheader14);

        tv1 = (TextView) findViewById(R.id.termsofuse_tv1);
        tv2 = (TextView) findViewById(R.id.termsofuse_tv2);
        tv3 = (TextView) findViewById(R.id.termsofuse_tv3);
        tv4 = (TextView) findViewById(R.id.termsofuse_tv4);
        tv5 = (TextView) findViewById(R.id.termsofuse_tv5);
        tv6 = (TextView) findViewById(R.id.termsofuse_tv6);
        tv7 = (TextView) findViewById(R.id.termsofuse_tv7);
        tv8 = (TextView) findViewById(R.id.termsofuse_tv8);
        tv9 = (TextView) findViewById(R.id.termsofuse_tv9);
        tv10 = (TextView) findViewById(R.id.termsofuse_tv10);
        tv11 = (TextView) findViewById(R.id.termsofuse_tv11);
        tv12 = (TextView) findViewById(R.id.termsofuse_tv12);
        tv13 = (TextView) findViewById(R.id.termsofuse_tv13);
        tv14 = (TextView) findViewById(R.id.termsofuse_tv14);
        tv15 = (TextView) findViewById(R.id.termsofuse_tv15);
        tv16 = (TextView) findViewById(R.id.termsofuse_tv16);
        tv17 = (TextView) findViewById(R.id.termsofuse_tv17);
        tv18 = (TextView) findViewById(R.id.termsofuse_tv18);
        tv19 = (TextView) findViewById(R.id.termsofuse_tv19);
        tv20 = (TextView) findViewById(R.id.termsofuse_tv20);
        tv21 = (TextView) findViewById(R.id.termsofuse_tv21);
        tv22 = (TextView) findViewById(R.id.termsofuse_tv22);
        tv23 = (TextView) findViewById(R.id.termsofuse_tv23);
        tv24 = (TextView) findViewById(R.id.termsofuse_tv24);
        tv25 = (TextView) findViewById(R.id.termsofuse_tv25);
        tv26 = (TextView) findViewById(R.id.termsofuse_tv26);
        tv27 = (TextView) findViewById(R.id.termsofuse_tv27);
        tv28 = (TextView) findViewById(R.id.termsofuse_tv28);
        tv29 = (TextView) findViewById(R.id.termsofuse_tv29);
        tv30 = (TextView) findViewById(R.id.termsofuse_tv30);
        tv31 = (TextView) findViewById(R.id.termsofuse_tv31);
        tv32 = (TextView) findViewById(R.id.termsofuse_tv32);
        tv33 = (TextView) findViewById(R.id.termsofuse_tv33);
        tv34 = (TextView) findViewById(R.id.termsofuse_tv34);
        tv36 = (TextView) findViewById(R.id.termsofuse_tv36);
        tv37 = (TextView) findViewById(R.id.termsofuse_tv37);
        tv38 = (TextView) findViewById(R.id.termsofuse_tv38);

        // Section headings use the medium weight.
        tvheader1.setTypeface(cf.tfmedium);
        tvheader2.setTypeface(cf.tfmedium);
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

        // Paragraph text uses the regular weight.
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
        tv33.setTypeface(cf.tfregular);
        tv34.setTypeface(cf.tfregular);
        tv36.setTypeface(cf.tfregular);
        tv37.setTypeface(cf.tfregular);
        tv38.setTypeface(cf.tfregular);
    }

    
    /**
     * In drawer mode a back press first closes an open drawer, then starts the double-press timer,
     * and exits only on a second press inside it. For example: a first press at t shows the toast
     * and sets the flag; a press at t+3 s exits; a press at t+6 s instead finds the flag already
     * reset and shows the toast again.
     */
    @Override
    public void onBackPressed() {
        if (classname.equals("")) {

            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // Closing the drawer uses up the press without touching the exit flag.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
                return;
            } else {
                if (backPressedToExitOnce) {
                    super.onBackPressed();
                } else {
                    backPressedToExitOnce = true;
                    cf.show_toast(getResources().getString(R.string.lbl_backpressed));
                    // The no-argument Handler is bound to the looper of the calling thread, which
                    // here is the UI thread, so the reset runs where the flag is read.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            backPressedToExitOnce = false;
                        }
                    }, 5000);
                }
            }
        } else {
            // Back-arrow mode leaves at once, with no confirmation, just as the toolbar arrow
            // does.
            finish();
        }
    }
}
