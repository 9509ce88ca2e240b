/*
 * Displays the profile stored in Shared_Preference (full name, email, phone and a profile image
 * loaded with Glide) inside a navigation drawer set up by initToolbar. onCreate looks up the views
 * and applies the medium and regular typefaces from CommonFunction. It wires three tap targets to
 * the edit, items and change-password screens, then fills in the views. onBackPressed closes an
 * open drawer first; otherwise it needs a second back press within five seconds to leave, using a
 * flag that a delayed Handler clears.
 */
package com.gallero.kettlelend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.support.ButtonFlat;

public class MyProfile extends AppCompatActivity {
    CommonFunction cf;
    Shared_Preference shardPreference = null;
    /**
     * Set by the first back press and cleared by a Runnable posted 5000 ms later; a second press
     * while it is true lets the activity close.
     */
    private boolean backPressedToExitOnce = false;
    TextView tvname, tvemailtitle, tvemail, tvphonetitle, tvphone, tvaccount, tvmyitems, tvchangepassword;
    ProgressBar progressBar;
    com.support.ButtonFlat btnedit;
    com.gallero.kettlelend.RoundedImageView ivprofileimage;
    RelativeLayout rlchangepassword, rlmyitems;

    /**
     * Must run after setContentView, since it looks up the toolbar, drawer and navigation view in
     * the inflated layout. The toggle ties the toolbar's home button to the drawer, and syncState
     * aligns the indicator with the drawer's current open or closed state.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("My Profile");
        setSupportActionBar(toolbar);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The listener receives this screen's own menu item id along with the drawer and the
        // navigation view.
        navigationView.setNavigationItemSelectedListener(new CustomNavigationListener(this,navigationView,drawer,R.id.nav_myprofile));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myprofile);
        getWindow().setWindowAnimations(0);
        cf = new CommonFunction(MyProfile.this);
        shardPreference = new Shared_Preference(MyProfile.this);
        // The toolbar and drawer are set up before the views below are looked up, and cf must
        // exist before the typeface calls that read its fields.
        initToolbar();

        tvname = (TextView) findViewById(R.id.tvname);
        tvemailtitle = (TextView) findViewById(R.id.tvemailtitle);
        tvemail = (TextView) findViewById(R.id.tvemail);
        tvphonetitle = (TextView) findViewById(R.id.tvphonetitle);
        tvphone = (TextView) findViewById(R.id.tvphone);
        tvaccount = (TextView) findViewById(R.id.tvaccount);
        tvmyitems = (TextView) findViewById(R.id.tvmyitems);
        tvchangepassword = (TextView) findViewById(R.id.tvchangepassword);
        ivprofileimage = (RoundedImageView) findViewById(R.id.ivprofileimage);
        btnedit = (ButtonFlat) findViewById(R.id.btnedit);
        rlmyitems = (RelativeLayout) findViewById(R.id.rlmyitems);
        rlchangepassword = (RelativeLayout) findViewById(R.id.rlchangepassword);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        tvname.setTypeface(cf.tfmedium);
        tvemailtitle.setTypeface(cf.tfregular);
        tvemail.setTypeface(cf.tfmedium);
        tvphonetitle.setTypeface(cf.tfregular);
        tvphone.setTypeface(cf.tfmedium);
        tvaccount.setTypeface(cf.tfmedium);
        tvmyitems.setTypeface(cf.tfmedium);
        tvchangepassword.setTypeface(cf.tfmedium);

        btnedit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike the other two targets, this one finishes MyProfile after launching
                // EditProfile, so this instance is not left on the back stack behind the editor.
                Intent profileintent = new Intent(MyProfile.this, EditProfile.class);
                startActivity(profileintent);
                finish();
            }
        });

        rlmyitems.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent ii = new Intent(MyProfile.this, MyItems.class);
                startActivity(ii);


            }
        });

        rlchangepassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent cpintent = new Intent(MyProfile.this, ChangePassword.class);
                startActivity(cpintent);

            }
        });

        // The values are read from Shared_Preference once, in onCreate, so later changes to the
        // stored profile appear only when a new instance of this activity is created.
        tvname.setText(shardPreference.getfirstname()+" "+shardPreference.getlastname());
        tvemail.setText(shardPreference.getemail());
        tvphone.setText(shardPreference.getphone());
        // DiskCacheStrategy.ALL keeps both the source and the transformed image on disk, so a
        // repeat visit can load the picture from the cache.
        Glide.with(this).load(shardPreference.getprofileimage())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {

                        // The spinner is hidden on failure as well as on success, so it does not
                        // stay visible after a failed load; returning false lets Glide go on with
                        // its default error handling.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {

                        // Returning false leaves Glide to place the drawable into ivprofileimage
                        // itself.
                        progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(ivprofileimage);

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer consumes the back press and is closed, and the exit flag is left
        // unchanged.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (backPressedToExitOnce) {
                // This is the second press within the 5000 ms window, so the default handling
                // finishes the activity.
                super.onBackPressed();
            } else {
                this.backPressedToExitOnce = true;
                cf.show_toast(getResources().getString(R.string.lbl_backpressed));
                /**
                 * After 5 sec we will reset the boolean variable
                 */
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        backPressedToExitOnce = false;
                    }
                }, 5000);
            }
        }
    }

}
