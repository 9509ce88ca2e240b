/*
 * Collects a new item's name, quantity, brand, description, trade options, prices, date range,
 * photos and sharing choice on one screen, then posts them to the server as one multipart request.
 * onCreate binds the views and wires listeners that keep the trade flags as "0"/"1" strings. It
 * also sets the price hints from a currency symbol and starts GetLoops, which fills the loop
 * spinner and the comma-joined loops string. Photos from the gallery, the album picker or the
 * camera pass through ImageCompression, which writes a scaled JPEG, appends an Images_Model to the
 * static mImages list and calls Show_Image once its batch is done. The save button runs
 * Check_Validation, which turns field text and flags into the str fields that AddItemsServer reads
 * on a worker thread; on a "true" status it sets resultcode on Items2 or LoopDetails and finishes.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the listener for MultichoiceSpinner: GetLoops registers it with setListener, and
 * the spinner then reports the chosen positions through selectedIndices, which rebuilds loops.
 */
public class AddItems extends AppCompatActivity implements MultichoiceSpinner.OnMultipleItemsSelectedListener {
    TextView tviownthisitem,tvsharewith,tvselectloops;
    EditText etitemname,etquantity,etsaleprice,etrentalprice,etbrand,etshortdescription,etfrom,etto;
    LinearLayout llsaleprice, llrentalprice, llimage, llimage1, llimage2, lligot, lliwant, llsliderbox,card_duration,llselectloops;
    ScrollView sv;
    CheckBox cbborrow, cbbuy, cbrent, cbsell, cblend, cbrentout, cbgiveaway;
    ImageView ivimage1, ivimage2, ivimage3, ivimage4, ivimage5;
    ButtonFlat btnsave;
    Switch switchiownthisitem;
    CommonFunction cf;
    /**
     * Supplies the access token and user id that AddItemsServer and GetLoops send with their
     * requests.
     */
    Shared_Preference shardPreference = null;
    MultichoiceSpinner multichoiceSpinner;
    RadioGroup rgsharewith;
    RadioButton rbeveryone, rbloops, rbnone;

    /**
     * Static, so it outlives one instance of the screen; onCreate clears it, the upload reads it,
     * and ImageListing is opened while it is non-empty. Photos decoded by ImageCompression are
     * appended as "local" entries holding the compressed file path, and Show_Image fills up to
     * five preview slots from it in list order.
     */
    static List<Images_Model> mImages = new ArrayList<>();
    /**
     * Request codes compared only with permission replies in onRequestPermissionsResult, so they
     * may share values with the activity-result codes 1, 2, 10 and 2000 without conflict.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;
    private static final int PERMISSIONS_REQUEST_CAMERA = 102;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 103;
    /**
     * Used for the camera-plus-write-storage request; the handler opens the camera only when
     * grantResults holds two grants, in the order CAMERA then WRITE_EXTERNAL_STORAGE.
     * PERMISSION_ALL_GALLERY does the same for read and write storage.
     */
    private static final int PERMISSION_ALL = 104;
    private static final int PERMISSION_ALL_GALLERY = 105;
    /**
     * MediaStore row created by Camera_Open before the camera starts; its DATA column later gives
     * the captured file's path. It is saved and restored with the instance state so the path
     * survives the activity being recreated while the camera app is in front.
     */
    public Uri CapturedImageURI;
    /**
     * Name of the screen that opened this one, from the "classname" extra. GetLoops compares it to
     * "LoopDetails" and AddItemsServer to "Items2" or "LoopDetails"; onCreate calls equals on it,
     * so callers that pass extras must include this key.
     */
    String classname;
    /**
     * Bottom sheet built by Image_Picker_Dialog, kept in a field so row clicks can dismiss it and
     * dismissDialog can tell whether one is already open.
     */
    BottomSheetDialog dialog;

    /**
     * Values the upload posts. Each trade flag (borrow, buy, rent, sell, lend, rentout, giveaway)
     * is "1" when chosen and "0" otherwise; share_item_with is "1" for everyone, "2" for chosen
     * loops and "3" for none; imagecheck turns "true" once a photo is added. The show-date strings
     * hold picker text that parsed as "MMM-dd-yyyy", the insert-date strings a year-month-day
     * form, and etidentifier names the date field whose picker is open.
     */
    String strborrow = "0", strbuy = "0", strrent = "0", strsell = "0", strlend = "0", strrentout = "0", strgiveaway = "0",
            strnotavailable = "0", etidentifier = "", fromshowdate = "", frominsertdate = "", toshowdate = "", toinsertdate = "",
            imagecheck = "false", stritemname = "", strquantity = "", strbrand = "", strshortdescription = "", strsaleprice = "",
            strrentalprice = "", strfrom = "", strto = "", strmaxtime = "",
            created_datetime = "", share_item_with = "1", strcurrencysymbol = "";
    /**
     * Set by each control's touch listener before its checked-change callback runs, so the
     * callbacks react only to the user's own taps. When one listener calls setChecked on another
     * box, that box's flag is still false and its callback does nothing, which is why a listener
     * that unchecks other boxes also resets their str flags itself. The checkbox callbacks clear
     * their flag after use.
     */
    boolean borrowtouch = false, buytouch = false, renttouch = false, selltouch = false, lendtouch = false, rentouttouch = false, giveawaytouch = false, iownthisitemtouch = false;
    boolean saleprice = true, rentalprice = true;
    /**
     * Loop count from the last GetLoops reply; choosing the loops radio button is accepted only
     * while it is above zero.
     */
    int loopscount = 0;
    /**
     * Images of the current batch whose compressed file could not be decoded. ImageCompression
     * adds it to mImages.size() so a batch still completes when some of its images fail.
     */
    int batchfailed = 0;

    Toolbar toolbar;
    TextInputLayout textInputLayoutsaleprice, textInputLayoutrentalprice;

    /**
     * Set from extras when opened from LoopDetails; GetLoops uses loopid to preselect that loop
     * and to make it the only shared loop.
     */
    String loopid, loopname;

    /**
     * loops holds the selected loop ids joined by commas. Check_Validation copies it into
     * strloops, which is sent to the server, only when sharing with chosen loops.
     */
    String loops = "";
    String strloops = "";

    /**
     * Sets the title, a back arrow that closes the screen without setting a result, and the status
     * bar colour.
     */
    public void initToolBar() {

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle("Add Items");

        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.back);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();

            }

        });

        // setStatusBarColor exists from API 21, and the window paints that colour only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            getWindow().setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightBlue_Dark));

        }

    }


    /**
     * Builds the form: binds views, sets fonts and input watchers, wires the controls' listeners,
     * then sets the currency hints and starts GetLoops.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.additems);

        cf = new CommonFunction(this);
        shardPreference = new Shared_Preference(AddItems.this);
        initToolBar();

        // The static list may still hold photos from an earlier opening of this screen; clearing
        // it keeps them out of this upload and makes the first tap on llimage open the source
        // picker.
        mImages.clear();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            classname = b.getString("classname");
            // Only a LoopDetails caller passes loopid and loopname; for other callers both stay
            // null and GetLoops skips the preselection.
            if (classname.equals("LoopDetails")) {
                loopid = b.getString("loopid");
                loopname = b.getString("loopname");
            }
        }
        /*Declaration*/
        {
            tviownthisitem = (TextView) findViewById(R.id.tviownthisitem);
            tvsharewith = (TextView) findViewById(R.id.tvsharewith);
            tvselectloops = (TextView) findViewById(R.id.tvselectloops);
            etbrand = (EditText) findViewById(R.id.etbrand);
            etfrom = (EditText) findViewById(R.id.etfromduration);
            etitemname = (EditText) findViewById(R.id.etitemname);
            etquantity = (EditText) findViewById(R.id.etquantity);
            etrentalprice = (EditText) findViewById(R.id.etrentalprice);
            etsaleprice = (EditText) findViewById(R.id.etsaleprice);
            etshortdescription = (EditText) findViewById(R.id.etshortdescription);
            etto = (EditText) findViewById(R.id.ettoduration);
            textInputLayoutsaleprice = (TextInputLayout) findViewById(R.id.tilsaleprice);
            textInputLayoutrentalprice = (TextInputLayout) findViewById(R.id.tilrentalprice);

            multichoiceSpinner = (MultichoiceSpinner) findViewById(R.id.spinnerloops);

            rgsharewith = (RadioGroup) findViewById(R.id.rgsharewith);
            rbeveryone = (RadioButton) findViewById(R.id.rbeveryone);
            rbloops = (RadioButton) findViewById(R.id.rbloops);
            rbnone = (RadioButton) findViewById(R.id.rbnone);
            llselectloops = (LinearLayout) findViewById(R.id.llselectloops);

            llsaleprice = (LinearLayout) findViewById(R.id.llsaleprice);
            llrentalprice = (LinearLayout) findViewById(R.id.llrentalprice);
            lligot = (LinearLayout) findViewById(R.id.lligot);
            lliwant = (LinearLayout) findViewById(R.id.lliwant);
            llsliderbox = (LinearLayout) findViewById(R.id.llsliderbox);
            cbborrow = (CheckBox) findViewById(R.id.cbborrow);
            cbbuy = (CheckBox) findViewById(R.id.cbbuy);
            cbrent = (CheckBox) findViewById(R.id.cbrent);
            cbsell = (CheckBox) findViewById(R.id.cbsell);
            cblend = (CheckBox) findViewById(R.id.cblend);
            cbrentout = (CheckBox) findViewById(R.id.cbrentout);
            cbgiveaway = (CheckBox) findViewById(R.id.cbgiveaway);
            llimage = (LinearLayout) findViewById(R.id.llimage);
            llimage1 = (LinearLayout) findViewById(R.id.llimage1);
            llimage2 = (LinearLayout) findViewById(R.id.llimage2);
            ivimage1 = (ImageView) findViewById(R.id.ivimage1);
            ivimage2 = (ImageView) findViewById(R.id.ivimage2);
            ivimage3 = (ImageView) findViewById(R.id.ivimage3);
            ivimage4 = (ImageView) findViewById(R.id.ivimage4);
            ivimage5 = (ImageView) findViewById(R.id.ivimage5);
            btnsave = (ButtonFlat) findViewById(R.id.btnsave);
            card_duration = (LinearLayout) findViewById(R.id.card_duration);
            switchiownthisitem = (Switch) findViewById(R.id.switchiownthisitem);
            sv = (ScrollView) findViewById(R.id.sv);
        }

        /** Set Font Style **/
        {
            tviownthisitem.setTypeface(cf.tfmedium);
            tvsharewith.setTypeface(cf.tfmedium);
            tvselectloops.setTypeface(cf.tfregular);
        }

        etitemname.addTextChangedListener(new CustomTextWatcher(etitemname));
        etquantity.addTextChangedListener(new CustomTextWatcherNumber(etquantity));
        etbrand.addTextChangedListener(new CustomTextWatcher(etbrand));
        etshortdescription.addTextChangedListener(new CustomTextWatcher(etshortdescription));
        etsaleprice.addTextChangedListener(new CustomTextWatcherNumberDecimal(etsaleprice));
        etrentalprice.addTextChangedListener(new CustomTextWatcherNumberDecimal(etrentalprice));

        /*------->Popup to show From Date<-------*/
        {
            etfrom.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Set before opening the picker because showDialogDate picks the minimum date
                    // and onDateSet picks which strings to fill by this value.
                    etidentifier = "etfrom";
                    showDialogDate(etfrom);
                }
            });
        }
        /*------->Popup to show To Date<-------*/
        {
            etto.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // An end date needs a start date first: both the end picker's minimum and
                    // onDateSet's comparison read the start values.
                    if (fromshowdate.equals("")) {
                        cf.show_toast(getResources().getString(R.string.lbl_date_from));
                    } else {
                        etidentifier = "etto";
                        showDialogDate(etto);
                    }
                }
            });
        }

        /*------->Click Product Image Option<-------*/
        {
            // With no photos yet, a tap opens the source picker; once photos exist it opens
            // ImageListing, and its return under request code 10 redraws the previews from
            // mImages.
            llimage.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    /** Gallery and Camera Option **/
                    if (mImages.size() == 0) {

                        Image_Picker_Dialog();
                    } else {
                        Intent in = new Intent(AddItems.this, ImageListing.class);
                        in.putExtra("classname", "AddItems");
                        startActivityForResult(in, 10);
                    }
                }
            });
        }

        /*------->I Own This Item Switch<->I Want This Item Switch Option<-------*/
        {
            // Returning false leaves the touch to the switch itself; the flag only marks that a
            // user touch happened. Unlike the checkbox flags it is not cleared afterwards, so
            // after the first touch later checked changes also run the block.
            switchiownthisitem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    iownthisitemtouch = true;
                    return false;
                }
            });
            switchiownthisitem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (iownthisitemtouch) {
                        if (buttonView.isChecked()) {
                            lligot.setVisibility(View.VISIBLE);
                            lliwant.setVisibility(View.GONE);
                            llsliderbox.setVisibility(View.VISIBLE);
                            cbborrow.setChecked(false);
                            cbbuy.setChecked(false);
                            cbrent.setChecked(false);
                            cbsell.setChecked(false);
                            cblend.setChecked(false);
                            cbrentout.setChecked(false);
                            cbgiveaway.setChecked(false);
                            strsell = "0";
                            strlend = "0";
                            strrentout = "0";
                            strborrow = "0";
                            strbuy = "0";
                            strrent = "0";
                            strgiveaway = "0";
                            card_duration.setVisibility(View.GONE);
                            llsaleprice.setVisibility(View.GONE);
                            llrentalprice.setVisibility(View.GONE);
                            etsaleprice.setText("");
                            etrentalprice.setText("");
                            etfrom.setText("");
                            etto.setText("");
                            tviownthisitem.setText(getString(R.string.lbl_iownthisitem));
                            cbsell.setEnabled(true);
                            cblend.setEnabled(true);
                            cbrentout.setEnabled(true);
                        } else {
                            lligot.setVisibility(View.GONE);
                            lliwant.setVisibility(View.VISIBLE);
                            llsliderbox.setVisibility(View.GONE);
                            cbborrow.setChecked(false);
                            cbbuy.setChecked(false);
                            cbrent.setChecked(false);
                            cbsell.setChecked(false);
                            cblend.setChecked(false);
                            cbrentout.setChecked(false);
                            cbgiveaway.setChecked(false);
                            strsell = "0";
                            strlend = "0";
                            strrentout = "0";
                            strborrow = "0";
                            strbuy = "0";
                            strrent = "0";
                            strgiveaway = "0";
                            card_duration.setVisibility(View.GONE);
                            llsaleprice.setVisibility(View.GONE);
                            llrentalprice.setVisibility(View.GONE);
                            etsaleprice.setText("");
                            etrentalprice.setText("");
                            etfrom.setText("");
                            etto.setText("");
                            tviownthisitem.setText(getString(R.string.lbl_iwantthisitem));
                        }
                    }
                }
            });
        }

        /*------->I Own This Item-Borrow CheckBox Option<-------*/
        {
            cbborrow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    borrowtouch = true;
                    return false;
                }
            });
            // Borrow, buy and rent form one group and sell, lend, rent out and give away the
            // other; checking a box of the first group unchecks the whole second group and clears
            // prices and dates.
            cbborrow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (borrowtouch) {
                        if (buttonView.isChecked()) {
                            strborrow = "1";
                            cbsell.setChecked(false);
                            cblend.setChecked(false);
                            cbrentout.setChecked(false);
                            cbgiveaway.setChecked(false);
                            strsell = "0";
                            strlend = "0";
                            strrentout = "0";
                            strgiveaway = "0";
                            etrentalprice.setText("");
                            etsaleprice.setText("");
                            // Non-focusable price fields take no typing; a tap reaches their click
                            // listener, which shows Dialog_Price_Popup instead.
                            etrentalprice.setFocusable(false);
                            etsaleprice.setFocusable(false);
                            card_duration.setVisibility(View.GONE);
                            llsaleprice.setVisibility(View.GONE);
                            llrentalprice.setVisibility(View.GONE);
                            etsaleprice.setText("");
                            etrentalprice.setText("");
                            etfrom.setText("");
                            etto.setText("");
                        } else {
                            strborrow = "0";
                        }
                        // Cleared so a later programmatic setChecked on this box skips the block.
                        borrowtouch = false;
                    }
                }
            });
        }

        /*------->I Own This Item-Buy CheckBox Option<-------*/
        {
            cbbuy.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    buytouch = true;
                    return false;
                }
            });
            // Same rules as borrow, applied to buy.
            cbbuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (buytouch) {
                        if (buttonView.isChecked()) {
                            strbuy = "1";
                            cbsell.setChecked(false);
                            cblend.setChecked(false);
                            cbrentout.setChecked(false);
                            cbgiveaway.setChecked(false);
                            strsell = "0";
                            strlend = "0";
                            strrentout = "0";
                            strgiveaway = "0";
                            etrentalprice.setText("");
                            etsaleprice.setText("");
                            etrentalprice.setFocusable(false);
                            etsaleprice.setFocusable(false);
                            card_duration.setVisibility(View.GONE);
                            llsaleprice.setVisibility(View.GONE);
                            llrentalprice.setVisibility(View.GONE);
                            etsaleprice.setText("");
                            etrentalprice.setText("");
                            etfrom.setText("");
                            etto.setText("");
                        } else {
                            strbuy = "0";
                        }
                        buytouch = false;
                    }
                }
            });
        }

        /*------->I Own This Item-Rent CheckBox Option<-------*/
        {
            cbrent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    renttouch = true;
                    return false;
                }
            });
            // Same rules as borrow, applied to rent.
            cbrent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (renttouch) {
                        if (buttonView.isChecked()) {
                            strrent = "1";
                            cbsell.setChecked(false);
                            cblend.setChecked(false);
                            cbrentout.setChecked(false);
                            cbgiveaway.setChecked(false);
                            strsell = "0";
                            strlend = "0";
                            strrentout = "0";
                            strgiveaway = "0";
                            etrentalprice.setText("");
                            etsaleprice.setText("");
                            etrentalprice.setFocusable(false);
                            etsaleprice.setFocusable(false);
                            card_duration.setVisibility(View.GONE);
                            llsaleprice.setVisibility(View.GONE);
                            llrentalprice.setVisibility(View.GONE);
                            etsaleprice.setText("");
                            etrentalprice.setText("");
                            etfrom.setText("");
                            etto.setText("");
                        } else {
                            strrent = "0";
                        }
                        renttouch = false;
                    }
                }
            });
        }

        /*------->I Own This Item-Sell CheckBox Option<-------*/
        {
            cbsell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    selltouch = true;
                    return false;
                }
            });
            cbsell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (selltouch) {
                        // Sell unchecks the borrow/buy/rent group and makes both price fields
                        // focusable again, undoing what that group set, then shows an empty
                        // sale-price field.
                        if (buttonView.isChecked()) {
                            strsell = "1";
                            cbborrow.setChecked(false);
                            cbbuy.setChecked(false);
                            cbrent.setChecked(false);
                            strborrow = "0";
                            strbuy = "0";
                            strrent = "0";
                            etrentalprice.setFocusableInTouchMode(true);
                            etrentalprice.setFocusable(true);
                            etsaleprice.setFocusableInTouchMode(true);
                            etsaleprice.setFocusable(true);
                            etsaleprice.setText("");
                            llsaleprice.setVisibility(View.VISIBLE);
                        } else {
                            strsell = "0";
                            llsaleprice.setVisibility(View.GONE);
                            etsaleprice.setText("");
                        }
                        selltouch = false;
                    }
                }
            });
        }


        /*------->I Want This Item-GiveAway CheckBox Option<-------*/
        {
            cbgiveaway.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    giveawaytouch = true;
                    return false;
                }
            });
            cbgiveaway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (giveawaytouch) {
                        // Give away unchecks all six other options, disables sell, lend and rent
                        // out so they cannot be added alongside it, and hides the prices and the
                        // duration card.
                        if (buttonView.isChecked()) {
                            strgiveaway = "1";
                            cbborrow.setChecked(false);
                            cbbuy.setChecked(false);
                            cbrent.setChecked(false);
                            strborrow = "0";
                            strbuy = "0";
                            strrent = "0";
                            cbsell.setChecked(false);
                            cblend.setChecked(false);
                            cbrentout.setChecked(false);
                            cbsell.setEnabled(false);
                            cblend.setEnabled(false);
                            cbrentout.setEnabled(false);
                            strsell = "0";
                            strlend = "0";
                            strrentout = "0";
                            etsaleprice.setText("");
                            etrentalprice.setText("");
                            llsaleprice.setVisibility(View.GONE);
                            llrentalprice.setVisibility(View.GONE);
                            card_duration.setVisibility(View.GONE);
                            etfrom.setText("");
                            etto.setText("");
                        } else {
                            strgiveaway = "0";
                            cbsell.setChecked(false);
                            cblend.setChecked(false);
                            cbrentout.setChecked(false);
                            cbsell.setEnabled(true);
                            cblend.setEnabled(true);
                            cbrentout.setEnabled(true);
                            strsell = "0";
                            strlend = "0";
                            strrentout = "0";
                        }
                        giveawaytouch = false;
                    }
                }
            });
        }

        /*------->I Want This Item-Lend CheckBox Option<-------*/
        {
            cblend.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    lendtouch = true;
                    return false;
                }
            });
            cblend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (lendtouch) {
                        // Lend shows the duration card. The card is shared with rent out, so the
                        // dates are cleared only when rent out is not already using them.
                        if (buttonView.isChecked()) {
                            strlend = "1";
                            cbborrow.setChecked(false);
                            cbbuy.setChecked(false);
                            cbrent.setChecked(false);
                            strborrow = "0";
                            strbuy = "0";
                            strrent = "0";
                            etsaleprice.setFocusableInTouchMode(true);
                            etsaleprice.setFocusable(true);
                            if (!cbrentout.isChecked()) {
                                etfrom.setText("");
                                etto.setText("");
                            }
                            card_duration.setVisibility(View.VISIBLE);
                        } else {
                            strlend = "0";
                            if (!cbrentout.isChecked()) {
                                card_duration.setVisibility(View.GONE);
                                etfrom.setText("");
                                etto.setText("");
                            }
                        }
                        lendtouch = false;
                    }
                }
            });
        }

        /*------->I Want This Item-RentOut CheckBox Option<-------*/
        {
            cbrentout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    rentouttouch = true;
                    return false;
                }
            });
            cbrentout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (rentouttouch) {
                        // Rent out shows the duration card and an empty rental price; as with
                        // lend, existing dates are kept when lend already shows the card.
                        if (buttonView.isChecked()) {
                            strrentout = "1";
                            cbborrow.setChecked(false);
                            cbbuy.setChecked(false);
                            cbrent.setChecked(false);
                            strborrow = "0";
                            strbuy = "0";
                            strrent = "0";
                            etrentalprice.setFocusableInTouchMode(true);
                            etrentalprice.setFocusable(true);
                            etsaleprice.setFocusableInTouchMode(true);
                            etsaleprice.setFocusable(true);
                            etrentalprice.setText("");
                            if (!cblend.isChecked()) {
                                etfrom.setText("");
                                etto.setText("");
                            }
                            card_duration.setVisibility(View.VISIBLE);
                            llrentalprice.setVisibility(View.VISIBLE);
                        } else {
                            strrentout = "0";
                            etrentalprice.setText("");
                            llrentalprice.setVisibility(View.GONE);
                            if (!cblend.isChecked()) {
                                card_duration.setVisibility(View.GONE);
                                etfrom.setText("");
                                etto.setText("");
                            }
                        }
                        rentouttouch = false;
                    }
                }
            });
        }

        /*------->Set Sale Price<-------*/
        {
            etsaleprice.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only a non-focusable field, as left by borrow, buy or rent, shows the popup;
                    // a focusable one is simply edited.
                    if (!etsaleprice.isFocusable()) {
                        Dialog_Price_Popup();
                    }
                }
            });
        }

        /*------->Set Rental Price<-------*/
        {
            etrentalprice.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!etrentalprice.isFocusable()) {
                        Dialog_Price_Popup();
                    }
                }
            });
        }

        /*------->Radiogroup Option<-------*/
        {
        rgsharewith.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the radio choice to share_item_with: everyone "1", loops "2", none "3";
                // only the loops choice shows the loop selector.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.rbeveryone:
                        share_item_with = "1";
                        llselectloops.setVisibility(View.GONE);
                        break;
                    case R.id.rbloops:
                        // With no loops from GetLoops the choice is refused: a toast explains it
                        // and everyone is checked again. That setChecked re-enters this listener
                        // with rbeveryone, which sets the same values.
                        if (loopscount > 0) {
                            share_item_with = "2";
                            llselectloops.setVisibility(View.VISIBLE);
                            // requestChildFocus travels up the parents, and the enclosing
                            // ScrollView responds by scrolling the newly shown loop selector into
                            // view.
                            llselectloops.getParent().requestChildFocus(llselectloops, llselectloops);
                        } else {
                            cf.show_toast(getResources().getString(R.string.lbl_additems_sharewith));
                            rbeveryone.setChecked(true);
                            share_item_with = "1";
                            llselectloops.setVisibility(View.GONE);
                        }
                        break;
                    case R.id.rbnone:
                        share_item_with = "3";
                        llselectloops.setVisibility(View.GONE);
                        break;

                }
            }
        });
    }

        // Saving only validates here; the upload starts from Check_Validation when every check
        // passes.
        btnsave.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Check_Validation();
            }
        });

        // Sets strcurrencysymbol, which Check_Validation prefixes to both prices.
        Get_Country_Code();

        // Loads the user's loops asynchronously; until the reply arrives loopscount is 0 and the
        // loops choice is refused.
        new GetLoops().execute();

    }

    /**
     * Attaches a keyboard-hiding touch listener to the given view and, recursively, to each
     * descendant that is not an EditText, so touching outside text fields hides the keyboard. The
     * listener returns false so the touch is still handled normally.
     */
    public void setupUI(View view) {
        if(!(view instanceof EditText)){
            view.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(AddItems.this);
                    return false;
                }

            });
        }
        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the keyboard through the window token of the currently focused view.
     */
    private void hideSoftKeyboard(Activity activity) {

        InputMethodManager inputMethodManager = (InputMethodManager)

                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(
                activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Turns spinner positions into the comma-joined id string in loops and the labels shown in the
     * spinner. Positions index the parallel lists arrayListloopid and arrayListloopname, where
     * position 0 is "All Loops" with id "0". With ids ["0","7","9"]: [0] gives "7,9", [2] gives
     * "9" and [1,2] gives "7,9"; an empty list clears loops, which Check_Validation rejects when
     * sharing with loops.
     */
    @Override
    public void selectedIndices(List<Integer> indices) {
        if (indices.size() == 0) {
            String list[] = new String[]{};
            multichoiceSpinner.setSelection(list);
            loops = "";
        } else {
            loops = "";
            String list[] = new String[indices.size()];

            if (indices.size() == 1) {
                // A lone "All Loops" expands to the real ids from position 1 on, skipping the "0";
                // the last id gets no trailing comma.
                if (indices.get(0) == 0) {
                    for(int p=1;p<arrayListloopid.size();p++){
                        if (p == arrayListloopid.size() - 1) {
                            loops = loops + arrayListloopid.get(p);
                        } else {
                            loops = loops + arrayListloopid.get(p) + ",";
                        }
                    }
                    list[0] = arrayListloopname.get(indices.get(0));
                } else {
                    loops = loops + arrayListloopid.get(indices.get(0));
                    list[0] = arrayListloopname.get(indices.get(0));
                }
            } else {
                // Several positions are joined in the order given, each id followed by a comma
                // except the last; position 0, when it is one of several, contributes its "0" like
                // any other entry.
                for (int i = 0; i < indices.size(); i++) {
                    if (i == indices.size() - 1) {
                        loops = loops + arrayListloopid.get(indices.get(i));
                    } else {
                        loops = loops + arrayListloopid.get(indices.get(i)) + ",";
                    }
                    list[i] = arrayListloopname.get(indices.get(i));
                }
            }
            multichoiceSpinner.setSelection(list);

        }

        System.out.println("The loops is " + loops);
    }

    /**
     * Left empty; selections are handled in selectedIndices.
     */
    @Override
    public void selectedStrings(List<String> strings) {

    }

    /**
     * Chooses the currency symbol for the price hints. The network country code from
     * TelephonyManager is paired with "EN" into a Locale and passed to Currency; without a code
     * the default locale's currency is used, and the rental hint adds " Per Day".
     * Currency.getInstance throws IllegalArgumentException for a country it does not support, and
     * getSymbol renders the symbol for the default locale.
     */
    private void Get_Country_Code() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = manager.getNetworkCountryIso();
        System.out.println("The country code is " + countryCodeValue);
        if (!countryCodeValue.equals("") && countryCodeValue != null) {
            Currency c = Currency.getInstance(new Locale("EN", countryCodeValue));
            strcurrencysymbol = c.getSymbol();
            System.out.println("Currency Symbol:" + strcurrencysymbol);
            textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) + " (" + strcurrencysymbol + ")");
            textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol + " Per Day)");
        } else {
            Currency c = Currency.getInstance(Locale.getDefault());
            strcurrencysymbol = c.getSymbol();
            System.out.println("Currency Symbol:" + strcurrencysymbol);
            textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) + " (" + strcurrencysymbol + ")");
            textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol + " Per Day)");
        }

    }

    /**
     * Checks the form in this order: item name, quantity, at least one trade flag, the date range,
     * then the share choice; the first failure shows its toast and stops. datecheck,
     * sharewithvalue and both prices are worked out first. When every check passes it copies the
     * trimmed fields, stamps created_datetime and starts AddItemsServer.
     */
    private void Check_Validation() {
        boolean sharewithvalue = false, datecheck = false;
        /**************** checking date ****************/
        {
            // These strings are set by onDateSet. An empty end field clears the end string here,
            // while the upload sends the field text. Having no dates, or only a start date, passes.
            if (etto.getText().toString().trim().equals("")) {
                toshowdate = "";
            }
            // Outcomes: no dates passes, start only passes, end only fails, and both set passes
            // only when the start is strictly before the end.
            if (fromshowdate.equals("") && toshowdate.equals("")) {
                datecheck = true;
            } else if (!fromshowdate.equals("") && toshowdate.equals("")) {
                datecheck = true;
            } else if (fromshowdate.equals("") && !toshowdate.equals("")) {
                datecheck = false;
            } else if (!fromshowdate.equals("") && !toshowdate.equals("")) {

                // onDateSet stores these strings only after parsing them with this same pattern,
                // so parsing here normally succeeds; a ParseException is treated as passing.
                SimpleDateFormat format = new SimpleDateFormat("MMM-dd-yyyy");

                Date fromdate = null, todate = null;
                try {

                    fromdate = format.parse(fromshowdate);
                    todate = format.parse(toshowdate);
                    System.out.println("from date " + fromdate);
                    System.out.println("to date " + todate);
                    if (fromdate.compareTo(todate) < 0) {
                        System.out.println("inside date if");
                        datecheck = true;
                    } else {
                        datecheck = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                    datecheck = true;
                }
            }
        }
        System.out.println("The strmaxtime is " + strmaxtime);

        // Everyone and none post an empty loops string; the loops choice needs a non-empty
        // selection, which is then posted as strloops.
        if(rgsharewith.getCheckedRadioButtonId()==R.id.rbeveryone){
            sharewithvalue=true;
            strloops = "";
        } else if(rgsharewith.getCheckedRadioButtonId() == R.id.rbnone) {
            sharewithvalue=true;
            strloops = "";
        } else {
            if(loops.equals("")){
                sharewithvalue=false;
            } else{
                sharewithvalue=true;
                strloops = loops;
            }
        }

        System.out.println("The loops is " + loops);

        /** Sale Price **/
        {
            // Empty prices are posted empty. Otherwise one trailing '.' is dropped and the
            // currency symbol prefixed: with symbol "$", "12." becomes "$12" and "12.5" becomes
            // "$12.5".
            if (etsaleprice.getText().toString().trim().equals("")) {
                strsaleprice = etsaleprice.getText().toString().trim();
            } else {
                strsaleprice = etsaleprice.getText().toString().trim();
                if (strsaleprice.charAt(strsaleprice.length() - 1) == '.') {
                    strsaleprice = strsaleprice.substring(0, strsaleprice.length() - 1);
                }
                strsaleprice = strcurrencysymbol + strsaleprice;
            }
        }

        /** Rental Price **/
        {
            // Same formatting as the sale price.
            if (etrentalprice.getText().toString().trim().equals("")) {
                strrentalprice = etrentalprice.getText().toString().trim();
            } else {
                strrentalprice = etrentalprice.getText().toString().trim();
                if (strrentalprice.charAt(strrentalprice.length() - 1) == '.') {
                    strrentalprice = strrentalprice.substring(0, strrentalprice.length() - 1);
                }
                strrentalprice = strcurrencysymbol + strrentalprice;
            }
        }

        if (!etitemname.getText().toString().trim().equals("")) {
            if (!etquantity.getText().toString().trim().equals("")) {
                // All seven flags at "0" means no trade option was chosen.
                if (strborrow.equals("0") && strbuy.equals("0") && strrent.equals("0") && strsell.equals("0") && strlend.equals("0") && strrentout.equals("0") && strgiveaway.equals("0")) {
                    cf.show_toast(getResources().getString(R.string.lbl_additems_itemtype1));
                } else {
                    if (datecheck) {
                        if (sharewithvalue) {
                                stritemname = etitemname.getText().toString().trim();
                                strquantity = etquantity.getText().toString().trim();
                                strbrand = etbrand.getText().toString().trim();
                                strshortdescription = etshortdescription.getText().toString().trim();
                                strfrom = etfrom.getText().toString().trim();
                                strto = etto.getText().toString().trim();
                        /** Get Current Date,Month,Year,Hour,Mins and Seconds **/
                                {
                                    // created_datetime is year-month-day hour:minute:second from
                                    // the device clock, each part passed through cf.checkDigit;
                                    // Calendar.MONTH counts from 0, hence the +1.
                                    final Calendar c = Calendar.getInstance();
                                    int year = c.get(Calendar.YEAR);
                                    int month = c.get(Calendar.MONTH) + 1;
                                    int day = c.get(Calendar.DAY_OF_MONTH);
                                    int hour = c.get(Calendar.HOUR_OF_DAY);
                                    int min = c.get(Calendar.MINUTE);
                                    int sec = c.get(Calendar.SECOND);
                                    created_datetime = cf.checkDigit(year) + "-" + cf.checkDigit(month) + "-"
                                            + cf.checkDigit(day) + " " + cf.checkDigit(hour)
                                            + ":" + cf.checkDigit(min) + ":"
                                            + cf.checkDigit(sec);
                                }
                                // The str fields set above are read later by the task on its
                                // worker thread.
                                new AddItemsServer().execute();

                        } else {
                            cf.show_toast(getResources().getString(R.string.lbl_additems_selectloops));
                        }
                    } else {
                        cf.show_toast(getResources().getString(R.string.lbl_additems_duration));
                    }
                }
            } else {
                cf.show_toast(getResources().getString(R.string.lbl_additems_quantity));
            }
        } else {
            cf.show_toast(getResources().getString(R.string.lbl_additems_itemname));
        }

    }

    /**
     * Reads the stream line by line and concatenates the lines without their breaks, so a reply
     * "{\n\"status\":...}" arrives as one line. InputStreamReader here uses the platform's default
     * charset, and the stream is closed in finally even when reading fails.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {

        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));

        String line = "";

        String result = "";

        try {
            while ((line = bufferedReader.readLine()) != null)

                result += line;
        } finally {
            inputStream.close();
        }

        return result;

    }

    /** Popup regarding Change Bucket Type **/
    private void Dialog_BucketType_Change() {
        // One-button message popup from the dialog_bucktype_change_popup layout. show() comes
        // first because the dialog builds its window content on show; setContentView afterwards
        // replaces that with the custom layout.
        final AlertDialog alertDialog = new AlertDialog.Builder(AddItems.this).create();
        alertDialog.show();

        //Declare the popup message
        alertDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // With NOT_FOCUSABLE and ALT_FOCUSABLE_IM cleared, views in the custom layout can take
        // keyboard input; this line asks for the keyboard to appear.
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = alertDialog.getWindow();
        LayoutInflater inflater = LayoutInflater.from(AddItems.this);
        View view = inflater.inflate(R.layout.dialog_bucktype_change_popup, null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(view);

        //Declare Layout
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        TextView tvtitle1 = (TextView) window.findViewById(R.id.tvtitle1);
        ButtonFlat btndismiss = (ButtonFlat) window.findViewById(R.id.btndismiss);

        //layout Font
        tvtitle.setTypeface(cf.tfmedium);
        tvtitle1.setTypeface(cf.tfregular);

        btndismiss.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }

    /** Popup regarding Price **/
    private void Dialog_Price_Popup() {
        // Same window setup as the bucket-type popup, with the dialog_price_popup layout; opened
        // by a tap on a price field that is not focusable.
        final AlertDialog alertDialog = new AlertDialog.Builder(AddItems.this).create();
        alertDialog.show();

        //Declare the popup message
        alertDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = alertDialog.getWindow();
        LayoutInflater inflater = LayoutInflater.from(AddItems.this);
        View view = inflater.inflate(R.layout.dialog_price_popup, null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(view);

        //Declare Layout
        TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
        TextView tvtitle1 = (TextView) window.findViewById(R.id.tvtitle1);
        ButtonFlat btndismiss = (ButtonFlat) window.findViewById(R.id.btndismiss);

        //layout Font
        tvtitle.setTypeface(cf.tfmedium);
        tvtitle1.setTypeface(cf.tfregular);

        btndismiss.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }

    /** Gallery and Camera Picker Popup Option **/
    private void Gallery_Camera_Picker_Dialog() {
        // Two-row popup for gallery or camera. On API 23 and later the gallery row asks for read
        // storage and the reply, under PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, opens the
        // gallery; the camera row asks for camera and write storage together under PERMISSION_ALL.
        final AlertDialog alertDialog = new AlertDialog.Builder(AddItems.this).create();
        alertDialog.show();

        //Declare the popup message
        alertDialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertDialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Window window = alertDialog.getWindow();
        LayoutInflater inflater = LayoutInflater.from(AddItems.this);
        View view = inflater.inflate(R.layout.dialog_gallery_camera_picker, null);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
        window.setContentView(view);

        //Declare Layout
        TextView tvgallery = (TextView) window.findViewById(R.id.tvgallery);
        TextView tvcamera = (TextView) window.findViewById(R.id.tvcamera);

        //layout Font
        tvgallery.setTypeface(cf.tfmedium);
        tvcamera.setTypeface(cf.tfmedium);

        tvgallery.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // shouldShowRequestPermissionRationale is false both before the first
                        // request and after the user has chosen not to be asked again; in that
                        // case a note is shown and the request is made from its OK button.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            showMessageOKCancel("You need to allow access to Storage",
                                    new DialogInterface.OnClickListener() {
                                        @TargetApi(Build.VERSION_CODES.M)
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (Build.VERSION.SDK_INT >= 23)
                                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                                        }
                                    });
                            // The request is left to the note's OK button, so this click ends
                            // here.
                            return;
                        }
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        return;
                    } else {
                        Gallery_Open();
                    }
                } else {
                    Gallery_Open();
                }

            }
        });

        tvcamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                if (Build.VERSION.SDK_INT >= 23) {
                    String[] PERMISSIONS = {android.Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!hasPermissions(AddItems.this, PERMISSIONS)) {
                        ActivityCompat.requestPermissions(AddItems.this, PERMISSIONS, PERMISSION_ALL);
                    }
                } else {
                    Camera_Open();
                }
            }

        });
    }

    /** *****************Image Picker Layout************************** **/
    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23 permissions are granted at install, so the check returns true; a null
        // context or array also returns true. Otherwise the first ungranted permission returns
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Bottom-sheet source picker with two rows, the album picker and the camera. Each row is a
     * TellaFriend_Model whose package-name string serves as a routing key: the click handler
     * dispatches by substring on it. A call while the sheet is showing just closes it.
     */
    private void Image_Picker_Dialog() {
        final List<TellaFriend_Model> pickerItems = new ArrayList<>();
        pickerItems.clear();
        TellaFriend_Model assign = new TellaFriend_Model();
        assign.setItem("Gallery");
        assign.setPackageName("com.darsh.multipleimageselect");
        pickerItems.add(assign);

        TellaFriend_Model camera = new TellaFriend_Model();
        camera.setItem("Camera");
        camera.setPackageName("com.android.camera");
        pickerItems.add(camera);


        // Toggle: an open sheet is dismissed and no new one is built.
        if (dismissDialog()) {
            return;
        }

    final TellaFriend_Adapter adapter = new TellaFriend_Adapter(this,pickerItems);
        View v =getLayoutInflater().inflate(R.layout.tellafriend_bottomsheet, null);
        TextView tvshare = (TextView)v.findViewById(R.id.tvshare);
        tvshare.setText("Complete using");
        tvshare.setTypeface(cf.tfmedium);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(AddItems.this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                String packagename = pickerItems.get(position).getPackageName();
                System.out.println("The packagename is " + packagename);
                if (packagename.contains("com.android.gallery")) {
                    dialog.dismiss();
                    if (Build.VERSION.SDK_INT >= 23) {
                        String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (!hasPermissions(AddItems.this, PERMISSIONS)) {
                            ActivityCompat.requestPermissions(AddItems.this, PERMISSIONS, PERMISSION_ALL_GALLERY);
                        } else {
                            Gallery_Open();
                        }
                    } else {
                        Gallery_Open();
                    }
                } else if (packagename.contains("com.android.camera")) {
                    // Camera row: on API 23 and later it opens the camera directly when both
                    // permissions are held; otherwise it requests them under PERMISSION_ALL, and
                    // onRequestPermissionsResult opens the camera once both are granted.
                    dialog.dismiss();
                    if (Build.VERSION.SDK_INT >= 23) {
                        String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (!hasPermissions(AddItems.this, PERMISSIONS)) {
                            ActivityCompat.requestPermissions(AddItems.this, PERMISSIONS, PERMISSION_ALL);
                        } else {
                            Camera_Open();
                        }
                    } else {
                        Camera_Open();
                    }
                }else if (packagename.contains("com.darsh.multipleimageselect")) {
                    // Album row: starts AlbumSelectActivity under request code 2000, capped at 5
                    // minus the photos held, matching the five preview slots. The sheet is reached
                    // from llimage only while mImages is empty, so the cap is 5.
                    dialog.dismiss();

                    Intent intent = new Intent(AddItems.this, AlbumSelectActivity.class);
                    //set limit on number of images that can be selected
                    intent.putExtra("limit", 5- mImages.size());
                    startActivityForResult(intent, 2000);

                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // Built after the adapter and click listener, into the field those row clicks dismiss.
        dialog = new BottomSheetDialog(AddItems.this);
        dialog.setContentView(v);
        dialog.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns true when it closed an open sheet, false when there was none.
     */
    private boolean dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return true;
        } else {
            return false;
        }
    }


    /**
     * OK runs okListener; Cancel only closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new android.support.v7.app.AlertDialog.Builder(AddItems.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Routes permission replies by request code. grantResults is empty when the user cancels,
     * hence the length checks, and its order follows the requested permissions, which is why the
     * two-permission cases test indices 0 and 1. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Gallery_Open();
                } else {
                    // Permission denied.
                    cf.show_toast(getResources().getString(R.string.lbl_additems_storage_permission));
                }
                break;
            case PERMISSIONS_REQUEST_CAMERA:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Camera_Open();
                } else {
                    // Permission denied.
                    cf.show_toast(getResources().getString(R.string.lbl_additems_camera_permission));
                }
                break;

            case PERMISSION_ALL:
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Camera_Open();
                } else {
                    cf.show_toast(getResources().getString(R.string.lbl_additems_permissions));
                }
                return;

            case PERMISSION_ALL_GALLERY:
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Gallery_Open();
                } else {
                    cf.show_toast(getResources().getString(R.string.lbl_additems_storage_permission));
                }
                return;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Returns the backing bitmap of a BitmapDrawable as is; another drawable is drawn into a new
     * ARGB_8888 bitmap of its intrinsic size, which must be positive for createBitmap to succeed.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /** Gallery option **/
    private void Gallery_Open() {
        // Picks one image; the reply returns under request code 1, where its MediaStore DATA
        // column gives the file path.
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        i.setType("image/*");
        startActivityForResult(i, 1);
    }

    /** Camera Option **/
    private void Camera_Open() {
        // Inserts an empty MediaStore image row titled temp.jpg and passes its URI as
        // EXTRA_OUTPUT, so the camera writes the full-size photo into that row; request code 2
        // then reads the row's DATA path. Each call inserts a new row.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
        CapturedImageURI = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // create Intent to take a picture and return control to the calling
        // application
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, CapturedImageURI);

        startActivityForResult(intent, 2);
    }

    /**
     * Stores CapturedImageURI as a string so a recreated activity can still find the captured
     * photo.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (CapturedImageURI != null) {
            state.putString("cameraImageUri", CapturedImageURI.toString());
        }
    }

    /**
     * Without this, a recreated activity would hold a null CapturedImageURI when the camera result
     * arrives.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if (state.containsKey("cameraImageUri")) {
            CapturedImageURI = Uri.parse(state.getString("cameraImageUri"));
        }
    }

    /**********************************Select Single Image Start**********************************************/

    public class ImageCompression extends AsyncTask<String, Void, String> {

        /**
         * Longest allowed side of the compressed image, in pixels; images within 1280x1280 keep
         * their size.
         */
        private static final float maxHeight = 1280.0f;
        private static final float maxWidth = 1280.0f;
        /**
         * Number of images in the batch this task belongs to; the task that brings mImages.size()
         * + batchfailed up to it draws the previews.
         */
        int size;

        /**
         * Resets the failure count. In a multi-image batch every task is constructed in the
         * onActivityResult loop before any onPostExecute runs on the main thread, so the resets
         * are done before counting starts.
         */
        public ImageCompression(int size) {
            this.size = size;
            batchfailed = 0;
        }

        /**
         * Runs on a worker thread and returns the compressed file path, or null when there is no
         * path or the subsampled decode gives no bitmap.
         */
        @Override
        protected String doInBackground(String... strings) {
            System.out.println("The strings[0] is " + strings[0]);
            if (strings.length == 0 || strings[0] == null)
                return null;

            return compressImage(strings[0]);
        }

        /**
         * Runs on the main thread. A small preview decoded from the compressed file decides
         * success: a null bitmap counts as a failed image with a toast, otherwise the image is
         * added to mImages.
         */
        @Override
        protected void onPostExecute(String imagePath) {
            // updating UI from Background Thread
            System.out.println("The image path is " + imagePath);

            try {

                Bitmap bitmapOrg = imagePath == null ? null : decodeFile(imagePath);

                if (bitmapOrg == null) {
                    cf.show_toast(getResources().getString(R.string.lbl_additems_filecorrupted));
                    batchfailed++;
                    // Failures count toward the batch total too, so a batch whose last image fails
                    // still redraws the previews.
                    if (size == mImages.size() + batchfailed) {
                        Show_Image();
                    }
                } else {
                    File imgFile = new File(imagePath);

                    try {
                        // Reads the compressed file's EXIF orientation and rotates the preview to
                        // match: 90, 180 or 270 degrees, and 0 for other values.
                        ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationAngle = 0;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                            rotationAngle = 90;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                            rotationAngle = 180;
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                            rotationAngle = 270;

                        bitmapOrg = rotateBmp(bitmapOrg, rotationAngle);

                        Images_Model im = new Images_Model();
                        im.set_filepath(imagePath);
                        im.set_bitmap(bitmapOrg);
                        im.set_type("local");
                        im.set_imageurl("");
                        // Local id built from the list size before adding: the third photo (size
                        // 2) gets "local21".
                        im.set_imageid("local" + String.valueOf(mImages.size()) + "1");

                        mImages.add(im);

                        // size is the number of images in this batch. Previews are rebuilt only
                        // when the total list plus the failed images reaches it. This works because
                        // the picker opens only while mImages is empty.
                        if (size == mImages.size() + batchfailed) {
                            Show_Image();
                        }


                        // Tells AddItemsServer to attach the local files.
                        imagecheck = "true";
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Writes a JPEG of at most 1280 pixels on the longer side into the Compressed folder and
         * returns its path. It reads the size without pixels, works out a target size that keeps
         * the aspect ratio, decodes a subsampled bitmap, stretches it onto a canvas of the target
         * size, rotates it per EXIF and saves it at quality 80. It returns null only when the
         * subsampled decode yields no bitmap.
         */
        public String compressImage(String filePath) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the decoder fills outWidth and outHeight without allocating
            // pixels, and bmp stays null.
            options.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;
//       max dimension of the compressed image
            float imgRatio = (float) actualWidth / (float) actualHeight;
            // Example: 4000x3000 has a ratio above 1, so width becomes 1280 and height 3000 x 0.32
            // = 960; 3000x4000 becomes 960x1280 through the other branch, and a square 2000x2000
            // becomes 1280x1280.
            if (actualHeight > maxHeight || actualWidth > maxWidth) {
                if (imgRatio < 1) {
                    imgRatio = maxHeight / actualHeight;
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                } else if (imgRatio > 1) {
                    imgRatio = maxWidth / actualWidth;
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                } else {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;
                }
            }

//  setting inSampleSize value allows to load a scaled down version of the original image

            options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight);
//   inJustDecodeBounds set to false to load the actual bitmap
            options.inJustDecodeBounds = false;
//  inPurgeable is used to free up memory while required
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];
            // The second decode reuses options with the sample size set, and afterwards outWidth
            // and outHeight hold the decoded bitmap's size. An OutOfMemoryError is caught and
            // leaves bmp null, so the method returns null.
            try {
                //  load the bitmap from its path
                bmp = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }
            if (bmp == null) {
                return null;
            }
            Bitmap scaledBitmap = null;
            try {
                // RGB_565 takes two bytes per pixel, half of ARGB_8888, and has no alpha, which
                // the JPEG output cannot keep anyway.
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.RGB_565);
            } catch (OutOfMemoryError exception) {
                exception.printStackTrace();
            }
            // The decoder subsamples by whole factors, so the decoded size rarely equals the
            // target; these ratios stretch it to fit. Example: 4000x3000 decoded at factor 2 is
            // 2000x1500, so both ratios are 0.64 and the canvas is 1280x960.
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;
            Matrix scaleMatrix = new Matrix();
            // Scaling about the canvas centre, with the bitmap drawn so its own centre sits there,
            // maps it onto the whole canvas: in the example the 2000-wide bitmap is drawn from x =
            // 640 - 1000 = -360, which maps to 640 - 1000 x 0.64 = 0, and its right edge to 1280.
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
            if (bmp != null) {
                bmp.recycle();
            }

// check the rotation of the image and display it properly
            ExifInterface exif;
            try {
                // Orientation tags 6, 3 and 8 are EXIF's rotate-90, rotate-180 and rotate-270
                // values; other tags leave the matrix as identity. The pixels are turned here, and
                // Bitmap.compress writes no EXIF orientation into the new file.
                exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Matrix matrix = new Matrix();
                if (orientation == 6) {
                    matrix.postRotate(90);
                } else if (orientation == 3) {
                    matrix.postRotate(180);
                } else if (orientation == 8) {
                    matrix.postRotate(270);
                }
                // When the EXIF read fails it is only logged and the unrotated bitmap is written.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream out = null;
            String filename = getFilename();
            try {
                // A failed open is logged and the filename is still returned; decodeFile then
                // finds no file, so onPostExecute counts the image as failed.
                out = new FileOutputStream(filename);
//    write the compressed bitmap at the destination specified by filename.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    closeStream(out);
                }
            }
            return filename;

        }

        /**
         * Starts from the smaller of the rounded height and width ratios, then raises the factor
         * by one until the decoded pixel count is at most twice the target's. Example: 4000x3000
         * for 1280x960 gives round(3.125) = 3 for both; 12,000,000 / 9 = 1,333,333 is below 2 x
         * 1,228,800, so 3 is returned.
         */
        public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;
            int reqPixels = reqWidth * reqHeight;

            if (height > reqHeight || width > reqWidth) {
                final int heightRatio = Math.round((float) height / (float) reqHeight);
                final int widthRatio = Math.round((float) width / (float) reqWidth);
                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            }

            float inputPixels = width * height;

            // grow the sample size until the decoded image has at most twice the requested pixels
            while (inputPixels / (inSampleSize * inSampleSize) > 2 * reqPixels) {
                inSampleSize++;
            }

            return inSampleSize;
        }

        public String getFilename() {
            // Output folder Kettle/Files/Compressed under external storage, created on first use;
            // file names carry the current time in milliseconds.
            File file = new File(Environment.getExternalStorageDirectory() + "/Kettle/Files/Compressed");
            if (!file.exists()) {
                file.mkdirs();
            }
            return file.getAbsolutePath() + "/" + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        }

    }

    /**
     * Reads the ORIENTATION column of a MediaStore image; returns 0 when the query gives no
     * cursor, no row or a null value.
     */
    public int getOrientation(Uri selectedImage) {
        int orientation = 0;
        final String[] projection = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
        final Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
        if (cursor != null) {
            final int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
            if (cursor.moveToFirst()) {
                if (!cursor.isNull(orientationColumnIndex)) {
                    orientation = cursor.getInt(orientationColumnIndex);
                }
            }
            cursor.close();
        }
        return orientation;
    }

    /**
     * Returns a copy of bmp rotated by the given degrees; on an exception it logs and returns bmp
     * unchanged.
     */
    public Bitmap rotateBmp(Bitmap bmp, int orientation) {

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        } catch (Exception e) {
            e.printStackTrace();
            return bmp;
        }


    }


    /**
     * Decodes a preview-size bitmap. A bounds pass reads the size, then the scale doubles while
     * halving once more would leave both sides at 150 or more. Example: 1280x960 gives 640x480 at
     * scale 1 and 320x240 at 2, while at 4 the halves 160x120 fall below, so scale is 4 and the
     * preview is 320x240. A missing file returns null.
     */
    private static Bitmap decodeFile(String imgPath) {

        try {
            // Decode image size
            File f = new File(imgPath);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(fis, null, o);
            } finally {
                closeStream(fis);
            }


            // The new size we want to scale to
            final int REQUIRED_SIZE = 150;

            // Find the correct scale value. It should be the power of 2.
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE
                        || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // The second pass uses fresh options whose only setting is the sample size.
            o2.inSampleSize = scale;
            o.inJustDecodeBounds = false;
            FileInputStream fis2 = new FileInputStream(f);
            try {
                return BitmapFactory.decodeStream(fis2, null, o2);
            } finally {
                closeStream(fis2);
            }
        } catch (FileNotFoundException e) {
        }
        return null;
    }

    /**
     * Closes c and logs an IOException instead of throwing it, so the finally blocks that call it
     * do not throw from closing.
     */
    private static void closeStream(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the preview area from mImages. When empty, the camera icon returns, both rows hide
     * and imagecheck is "false". Otherwise the first row shows, the second from three photos up,
     * and each photo fills the first ImageView still GONE, in list order. Visible slots are
     * skipped, so callers hide them first when the list has changed, as the request-10 branch of
     * onActivityResult does; photos beyond five get no slot.
     */
    private void Show_Image() {
        if (mImages.size() == 0) {
            llimage.setBackgroundResource(0);
            llimage.setBackgroundResource(R.drawable.ic_camera_alt_grey600_48dp);
            llimage1.setVisibility(View.GONE);
            llimage2.setVisibility(View.GONE);
            imagecheck = "false";
        } else {
            imagecheck = "true";
            llimage.setBackgroundResource(0);

            if (mImages.size() < 3) {
                llimage.setBackgroundResource(0);
                llimage1.setVisibility(View.VISIBLE);
                llimage2.setVisibility(View.GONE);
            } else {
                llimage.setBackgroundResource(0);
                llimage1.setVisibility(View.VISIBLE);
                llimage2.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < mImages.size(); i++) {
                final Images_Model im = mImages.get(i);
                    if (ivimage1.getVisibility() == View.GONE) {
                        ivimage1.setVisibility(View.VISIBLE);
                        // Local photos load from the compressed file with centre crop; other
                        // entries load from their image URL with full disk caching.
                        if (im.get_type().equals("local")) {

                            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(ivimage1);
                            Glide.with(AddItems.this).load(im.get_filepath()).centerCrop().into(imageViewTarget);

                        } else {

                            // Both callbacks return false, so Glide still sets the result or its
                            // error handling on the view.
                            Glide.with(AddItems.this).load(im.get_imageurl()).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(ivimage1);

                        }
                    } else if (ivimage2.getVisibility() == View.GONE) {
                        ivimage2.setVisibility(View.VISIBLE);
                        if (im.get_type().equals("local")) {

                            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(ivimage2);
                            Glide.with(AddItems.this).load(im.get_filepath()).centerCrop().into(imageViewTarget);

                        } else {

                            Glide.with(AddItems.this).load(im.get_imageurl()).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(ivimage2);

                        }
                    } else if (ivimage3.getVisibility() == View.GONE) {
                        ivimage3.setVisibility(View.VISIBLE);
                        if (im.get_type().equals("local")) {

                            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(ivimage3);
                            Glide.with(AddItems.this).load(im.get_filepath()).centerCrop().into(imageViewTarget);

                        } else {

                            Glide.with(AddItems.this).load(im.get_imageurl()).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(ivimage3);

                        }
                    } else if (ivimage4.getVisibility() == View.GONE) {
                        ivimage4.setVisibility(View.VISIBLE);
                        if (im.get_type().equals("local")) {

                            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(ivimage4);
                            Glide.with(AddItems.this).load(im.get_filepath()).centerCrop().into(imageViewTarget);

                        } else {

                            Glide.with(AddItems.this).load(im.get_imageurl()).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(ivimage4);

                        }
                    } else if (ivimage5.getVisibility() == View.GONE) {
                        ivimage5.setVisibility(View.VISIBLE);
                        if (im.get_type().equals("local")) {

                            GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(ivimage5);
                            Glide.with(AddItems.this).load(im.get_filepath()).centerCrop().into(imageViewTarget);

                        } else {

                            Glide.with(AddItems.this).load(im.get_imageurl()).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    return false;
                                }
                            }).into(ivimage5);

                        }
                    }

            }
        }
    }

    /**********************************Select Single Image End**********************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles returns from the gallery (1), the camera (2), the album picker (2000) and
        // ImageListing (10). The first three pass file paths to ImageCompression; 10 hides every
        // preview slot and redraws from mImages whatever the result code.
        super.onActivityResult(requestCode, resultCode, data);
        // here we will handle the result of our intent
        if (requestCode == 1 && resultCode == RESULT_OK) {

            // The picked content URI is resolved to a file path through its MediaStore DATA
            // column.
            Uri uri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            String filepath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
            cursor.close();

            File file = new File(filepath);
            // The size in KB and MB is only logged; no limit is applied.
            double filelength = file.length();
            double fileSizeInKB = filelength / 1024;
            System.out.println("The file path is" + filepath);
            System.out.println("The file length is" + filelength);
            System.out.println("The file length in kb is" + fileSizeInKB);
            //Convert the KB to MegaBytes (1 MB = 1024 KBytes)
            double fileSizeInMB = fileSizeInKB / 1024;
            System.out.println("The file length in mb is" + fileSizeInMB);
                // A single picked image is a batch of one.
                new ImageCompression(1).execute(filepath);

        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // Reads the DATA path of the row Camera_Open inserted, where the camera has written
            // the photo.
            Cursor cursor = managedQuery(CapturedImageURI, projection, null, null, null);
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String capturedImageFilePath = cursor.getString(column_index_data);
            new ImageCompression(1).execute(capturedImageFilePath);
        }else if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            //The array list has the image paths of the selected images
            ArrayList<Image> images = data.getParcelableArrayListExtra("images");

            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0, l = images.size(); i < l; i++) {
                stringBuffer.append(images.get(i).path + "\n");
                String filepath = images.get(i).path;
                System.out.print("The filepath is "+filepath);
                // Each selected path starts its own task carrying the batch size, so the previews
                // are drawn when the count of finished images reaches it.
                new ImageCompression(images.size()).execute(filepath);

            }
        } else if (requestCode == 10) {
            // Slots are hidden first because Show_Image fills only ImageViews that are GONE.
            llimage.setBackgroundResource(0);
            llimage.setBackgroundResource(R.drawable.ic_camera_alt_grey600_48dp);
            llimage1.setVisibility(View.GONE);
            llimage2.setVisibility(View.GONE);
            ivimage1.setVisibility(View.GONE);
            ivimage2.setVisibility(View.GONE);
            ivimage3.setVisibility(View.GONE);
            ivimage4.setVisibility(View.GONE);
            ivimage5.setVisibility(View.GONE);
            Show_Image();
        }
    }

    /**
     * Opens a date picker preset to today for etText. For the start field the earliest date is now
     * minus 10 seconds, so today itself stays pickable. For the end field it is the chosen start
     * day, or tomorrow when no start has been stored.
     */
    public void showDialogDate(EditText etText) {
        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        System.out.println("the selected " + day);
        DatePickerDialog dpd = new DatePickerDialog(AddItems.this,
                new mDateSetListener(etText), year, month, day);

        if (etidentifier.equals("etfrom")) {
            if (Build.VERSION.SDK_INT >= 11) {
                Calendar c = Calendar.getInstance();
                // add minimum date user can choose
                dpd.getDatePicker().setMinDate(c.getTimeInMillis() - 10000);
            }
        } else if (etidentifier.equals("etto")) {
            if (Build.VERSION.SDK_INT >= 11) {
                if (!frominsertdate.contains("-")) {
                    Calendar c = Calendar.getInstance();
                    // Calendar.roll moves only the day field by one, keeping month and year.
                    c.roll(Calendar.DATE, 1);
                    // add minimum date user can choose
                    dpd.getDatePicker().setMinDate(c.getTimeInMillis() - 10000);
                } else {
                    // frominsertdate is year-month-day, so the parts are year, 1-based month
                    // (hence the -1) and day; the time of day stays the current one.
                    String[] separated = frominsertdate.split("-");
                    String year1 = separated[0];
                    String month1 = separated[1];
                    String day1 = separated[2];

                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.YEAR, Integer.parseInt(year1));
                    c.set(Calendar.MONTH, Integer.parseInt(month1) - 1);
                    c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day1));
                    // add minimum date user can choose
                    dpd.getDatePicker().setMinDate(c.getTimeInMillis() - 10000);
                }
            }
        }
        dpd.show();
    }

    // the callback received when the user "sets" the Date in the
    // DatePickerDialog
    class mDateSetListener implements DatePickerDialog.OnDateSetListener {
        /**
         * The EditText that receives the chosen date.
         */
        EditText v;

        mDateSetListener(EditText v) {
            this.v = v;
        }

        /**
         * Builds the chosen date and today as month/day/year, passes both through cf.FormatDate1
         * and parses them as "MMM-dd-yyyy", so FormatDate1 must produce that pattern. A start must
         * not be before today, and an end must be strictly after the start; a valid choice fills
         * the field and both string forms, an invalid one toasts and clears them. Any exception, a
         * parse failure included, is swallowed and changes nothing.
         */
        public void onDateSet(DatePicker datePicker, int selectyear,
                              int selectmonthOfYear, int selectdayOfMonth) {
            String temp = cf.checkDigit(selectmonthOfYear + 1) + "/"
                    + cf.checkDigit(selectdayOfMonth) + "/"
                    + cf.checkDigit(selectyear);
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            String currentdate = cf.checkDigit(month + 1) + "/"
                    + cf.checkDigit(day) + "/" + cf.checkDigit(year);
            currentdate = cf.FormatDate1(currentdate);
            temp = cf.FormatDate1(temp);

            try {
                System.out.println("Inside try");
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM-dd-yyyy");

                Date currentdatetime = dateFormat.parse(currentdate);

                Date selecteddatetime = dateFormat.parse(temp);
                System.out.println("current date " + currentdatetime);
                System.out.println("selected date " + selecteddatetime);

                if (etidentifier.equals("etfrom")) {
                    if (currentdatetime.compareTo(selecteddatetime) <= 0) {
                        System.out.println("inside date if");
                        v.setText(temp);
                        fromshowdate = temp;
                        // Year-month-day form that showDialogDate splits on "-" to set the end
                        // picker's minimum.
                        frominsertdate = cf.checkDigit(selectyear) + "-" + cf.checkDigit(selectmonthOfYear + 1) + "-" + cf.checkDigit(selectdayOfMonth);
                    } else {
                        System.out.println("inside date else");
                        cf.show_toast(getResources().getString(R.string.lbl_additems_fromdate));
                        v.setText("");
                        fromshowdate = "";
                        frominsertdate = "";
                    }
                } else if (etidentifier.equals("etto")) {
                    // Needs fromshowdate set; the end field's click listener refuses to open the
                    // picker without it.
                    Date fromshowdate1 = dateFormat.parse(fromshowdate);

                    Date toshowdate1 = dateFormat.parse(temp);
                    System.out.println("purchased date " + fromshowdate1);
                    System.out.println("selected date " + toshowdate1);

                    // The same day is rejected: compareTo must be negative, matching the strict
                    // check in Check_Validation.
                    if (fromshowdate1.compareTo(toshowdate1) < 0) {
                        System.out.println("inside date if");
                        v.setText(temp);
                        toshowdate = temp;
                        toinsertdate = cf.checkDigit(selectyear) + "-" + cf.checkDigit(selectmonthOfYear + 1) + "-" + cf.checkDigit(selectdayOfMonth);
                    } else {
                        System.out.println("inside date else");
                        cf.show_toast(getResources().getString(R.string.lbl_additems_todate));
                        v.setText("");
                        toshowdate = "";
                        toinsertdate = "";
                    }
                }

            } catch (Exception ex) {

            }
        }
    }

    /**
     * Hides the keyboard when a finger lifts or moves outside the focused EditText; web views are
     * excluded by class name. The event then continues to normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {

            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the view's parent coordinates so it can be
            // compared with getLeft, getRight, getTop and getBottom. Example: a view at screen x
            // 100 with left 20, touched at raw x 90, gives x = 90 + 20 - 100 = 10, left of 20, so
            // outside.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];

            // touch outside the focused EditText hides the keyboard
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom()) {

                hideKeyboard(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Uses the decor view's window token, so it also works when no view has focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Scrolls vertically to the offset that getDeepChildOffset sums up, with x held at 0.
     */
    private void scrollToView(ScrollView scrollViewParent, View view) {
        // Get deepChild Offset
        Point childOffset = new Point();
        getDeepChildOffset(scrollViewParent, view.getParent(), view, childOffset);
        // scroll to child deep Offset
        scrollViewParent.smoothScrollTo(0, childOffset.y);

    }

    /**
     * Adds the view's left and bottom to the point and repeats with each parent until it reaches
     * the ScrollView; the view must lie inside that ScrollView, since each parent on the way is
     * cast to ViewGroup.
     */
    private void getDeepChildOffset(final ViewGroup parent, final ViewParent child, final View view, final Point accumulatedOffset) {
        // finds if we found the end of hierarchy
        ViewGroup parentGroup = (ViewGroup) child;

        accumulatedOffset.x += view.getLeft();
        accumulatedOffset.y += view.getBottom();

        // if true mean we find the top most parentView
        // so return the totalOffset
        if (parentGroup.equals(parent)) {
            return;
        }
        // recursively get the Parent Offset
        getDeepChildOffset(parent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * Closes without setting a result on the caller.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /****************** Upload Item Start****************/
    class AddItemsServer extends AsyncTask<Void, String, String> {
        /**
         * Raw reply, or "error" when the request failed; written on the worker thread and read in
         * onPostExecute.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog covers the upload until onPostExecute dismisses it.
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                // Relaxes the StrictMode thread policy for the thread running this task.
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost post = new HttpPost(AppConfig.additemsmultipleimages);
                MultipartEntity entity = new MultipartEntity();

                Charset chars = Charset.forName("UTF-8");
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("name", new StringBody(stritemname));
                entity.addPart("quantity", new StringBody(strquantity));
                entity.addPart("brand", new StringBody(strbrand));
                entity.addPart("description", new StringBody(strshortdescription));
                entity.addPart("borrow", new StringBody(strborrow));
                entity.addPart("buy", new StringBody(strbuy));
                entity.addPart("rent", new StringBody(strrent));
                entity.addPart("sell", new StringBody(strsell));
                entity.addPart("lend", new StringBody(strlend));
                entity.addPart("rentout", new StringBody(strrentout));
                entity.addPart("giveaway", new StringBody(strgiveaway));
                entity.addPart("notavailable", new StringBody(strnotavailable));
                // The prices use UTF-8 explicitly because they start with the currency symbol,
                // which may be non-ASCII; the other parts use StringBody's default charset.
                entity.addPart("sale_price", new StringBody(strsaleprice, chars));
                entity.addPart("rental_price", new StringBody(strrentalprice, chars));
                entity.addPart("from_duration", new StringBody(strfrom));
                entity.addPart("to_duration", new StringBody(strto));
                entity.addPart("max_time", new StringBody(strmaxtime));
                entity.addPart("created_datetime", new StringBody(created_datetime));
                entity.addPart("imagecheck", new StringBody(imagecheck));
                entity.addPart("share_item_with", new StringBody(share_item_with));
                entity.addPart("loops", new StringBody(strloops));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));


                // Only "local" entries are attached, each as a repeated "uploaded_file[]" part
                // holding the compressed JPEG.
                if (imagecheck.equals("true")) {
                    for (int i = 0; i < mImages.size(); i++) {
                        final Images_Model im = mImages.get(i);
                        if (im.get_type().equals("local")) {
                            File ifile = new File(im.get_filepath());


                            entity.addPart("uploaded_file[]", new FileBody(ifile));
                        }
                    }
                }

                //setting multi parts
                post.setEntity(entity);
                // Runs synchronously on the worker thread; an exception anywhere from building the
                // parts to reading the reply leaves response as "error".
                HttpResponse response1 = httpclient.execute(post);
                //for getting responses
                HttpEntity r_entity = response1.getEntity();
                InputStream inputStream = r_entity.getContent();

                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                // Releases the client's connections whatever the outcome.
                httpclient.getConnectionManager().shutdown();
            }
            // The outcome travels through the response field rather than the return value.
            return null;
        }

        /**
         * Main thread. "error" shows the server-down toast. Otherwise status, status_code and
         * error_msg are read first, so a reply lacking any of them goes to the JSONException
         * toast. On success error_msg is shown as the message, and for Items2 or LoopDetails
         * callers the static resultcode becomes RESULT_OK and the screen finishes; codes 403, 204
         * and 402 open the update, session-out and expiry screens.
         */
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            cf.progressdialog.dismiss("");

            /**************** check the value from json  ****************/

            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String statuscode = json.getString("status_code");
                    String errormsg = json.getString("error_msg");
                    if (status.equals("true")) {
                        cf.show_toast(errormsg);

                        // Other callers get the toast but the screen stays open.
                        if (classname.equals("Items2")) {
                            Items2.resultcode = RESULT_OK;
                            finish();
                        } else if (classname.equals("LoopDetails")) {
                            LoopDetails.resultcode = RESULT_OK;
                            finish();
                        }


                    } else {
                        if (statuscode.equals("403")) {
                            UpdateAppDialog update = new UpdateAppDialog(AddItems.this);
                            update.DialogUpdate();
                        } else if (statuscode.equals("204")) {
                            InvalidAccessToken token = new InvalidAccessToken(AddItems.this);
                            token.ShowSessionOut();
                        } else if (statuscode.equals("402")) {
                            // The expiry screen receives subscription_message and an empty
                            // classname.
                            String subscription_message = json.getString("subscription_message");
                            String expiry_datetime = json.getString("expiry_datetime");
                            Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                            intent.putExtra("classname", "");
                            intent.putExtra("subscription_message", subscription_message);
                            startActivity(intent);
                        } else {
                            cf.show_toast(errormsg);
                        }
                    }


                } catch (JSONException e) {
                    // Reached on malformed JSON or a missing key.
                    cf.show_toast(getResources().getString(R.string.lbl_additems_item));
                    e.printStackTrace();
                }
            }
        }

    }
    /****************** Upload Item End****************/

    class GetCountryCode extends AsyncTask<Void, String, String> {
        /**
         * Looks up the country from a public IP-lookup endpoint and sets the currency symbol and
         * price hints from its countryCode field, falling back to the default locale; these hints
         * have no " Per Day". An exception in the request leaves response empty, which JSONObject
         * rejects, so the fallback in the catch runs.
         */
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... arg0) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }

                HttpGet get = new HttpGet("http://ip-api.com/json");
                HttpResponse response1 = httpclient.execute(get);
                //for getting responses
                HttpEntity r_entity = response1.getEntity();
                InputStream inputStream = r_entity.getContent();

                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            cf.progressdialog.dismiss("");

            /**************** check the value from json  ****************/

            if (response.equals("error")) {
                Currency c = Currency.getInstance(Locale.getDefault());
                strcurrencysymbol = c.getSymbol();
                System.out.println("Currency Symbol:" + strcurrencysymbol);
                textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) + " (" + strcurrencysymbol + ")");
                textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol + ")");
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    String countrycode = json.getString("countryCode");

                    // Same Locale("EN", code) lookup as Get_Country_Code.
                    Currency c = Currency.getInstance(new Locale("EN", countrycode));
                    strcurrencysymbol = c.getSymbol();
                    System.out.println("Currency Symbol:" + strcurrencysymbol);
                    textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) + " (" + strcurrencysymbol + ")");
                    textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol + ")");

                } catch (JSONException e) {
                    e.printStackTrace();

                    Currency c = Currency.getInstance(Locale.getDefault());
                    strcurrencysymbol = c.getSymbol();
                    System.out.println("Currency Symbol:" + strcurrencysymbol);
                    textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) + " (" + strcurrencysymbol + ")");
                    textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol + ")");
                }
            }
        }

    }

    /****************** Get Loops Start****************/

    ArrayList<String> arrayListloopid = new ArrayList<>();
    /**
     * Parallel to arrayListloopid, holding loop names at the same positions; position 0 of both is
     * the added "All Loops" entry with id "0".
     */
    static ArrayList<String> arrayListloopname = new ArrayList<>();
    /**
     * Raw data array from the last successful GetLoops reply.
     */
    JSONArray jarr;

    /**
     * Posts the token, user id and app version and fills the loop lists on a "true" status;
     * started from onCreate.
     */
    class GetLoops extends AsyncTask<Void, String, String> {
        String response = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cf.progressdialog.show("");
        }

        @Override
        protected String doInBackground(Void... arg0) {
            HttpClient httpclient = new DefaultHttpClient();
            try {
                System.out.println("In Background...");
                if (android.os.Build.VERSION.SDK_INT > 9) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);
                }
                HttpPost post = new HttpPost(AppConfig.getloops2);
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
                entity.addPart("userid", new StringBody(shardPreference.getuserid()));
                entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
                entity.addPart("osname", new StringBody("android"));

                post.setEntity(entity);
                HttpResponse response1 = httpclient.execute(post);
                //for getting responses
                HttpEntity r_entity = response1.getEntity();
                InputStream inputStream = r_entity.getContent();

                if (inputStream != null) {
                    response = convertInputStreamToString(inputStream);
                    System.out.println("the result is " + response);
                } else {
                    response = "error";
                    System.out.println("The result is " + response);
                }

            } catch (Exception e) {
                e.printStackTrace();
                response = "error";
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            cf.progressdialog.dismiss("");

            /**************** check the value from json  ****************/

            if (response.equals("error")) {
                cf.show_toast(getResources().getString(R.string.lbl_serverdown));
            } else {
                try {
                    JSONObject json = new JSONObject(response);
                    String status = json.getString("status");
                    String statuscode = json.getString("status_code");
                    if (status.equals("true")) {
                        String count = json.getString("count");
                        // Stored before the radio change below, so rbloops.setChecked(true) passes
                        // the loopscount check in the radio listener.
                        loopscount = Integer.parseInt(count);
                        jarr = json.getJSONArray("data");
                        arrayListloopid.clear();
                        arrayListloopname.clear();
                        // The lists stay empty when the count or the data array is zero, and the
                        // spinner is left untouched.
                        if (Integer.parseInt(count) >= 1 && jarr.length() >= 1) {
                            // Position 0 stands for every loop; selectedIndices expands it into
                            // the real ids.
                            arrayListloopid.add("0");
                            arrayListloopname.add("All Loops");
                            for (int i = 0; i < jarr.length(); i++) {
                                JSONObject objindividual = jarr.getJSONObject(i);

                                String loopid = objindividual.getString("loopid");
                                String loopname = objindividual.getString("loopname");

                                arrayListloopid.add(loopid);
                                arrayListloopname.add(loopname);
                            }
                            // setListener makes this activity receive selectedIndices.
                            multichoiceSpinner.setItems(arrayListloopname);
                            multichoiceSpinner.setListener(AddItems.this);
                            String list[] = new String[]{"All Loops"};
                            // The default selection is "All Loops", matching the loops string
                            // built below.
                            multichoiceSpinner.setSelection(list);

                            // loops becomes every real id joined by commas, e.g. "7,9" for ids
                            // ["0","7","9"].
                            for(int p=1;p<arrayListloopid.size();p++){
                                if (p == arrayListloopid.size() - 1) {
                                    loops = loops + arrayListloopid.get(p);
                                } else {
                                    loops = loops + arrayListloopid.get(p) + ",";
                                }
                            }

                            // Opened from a loop: share with loops and preselect that one loop.
                            // loopid must be among the returned ids, since indexOf gives -1
                            // otherwise and get(-1) throws.
                            if (classname.equals("LoopDetails")) {
                                rbloops.setChecked(true);
                                llselectloops.setVisibility(View.VISIBLE);

                                int position = arrayListloopid.indexOf(loopid);
                                String list1[] = new String[1];
                                list1[0] = arrayListloopname.get(position);
                                multichoiceSpinner.setSelection(list1);

                                // Replaces the all-loops string with the caller's loop id.
                                loops = loopid;
                            }
                        }
                    } else {
                        // Same failure handling as AddItemsServer, except that error_msg is read
                        // only in the last branch.
                        if (statuscode.equals("403")) {
                            UpdateAppDialog update = new UpdateAppDialog(AddItems.this);
                            update.DialogUpdate();
                        } else if (statuscode.equals("204")) {
                            InvalidAccessToken token = new InvalidAccessToken(AddItems.this);
                            token.ShowSessionOut();
                        } else if (statuscode.equals("402")) {
                            String subscription_message = json.getString("subscription_message");
                            String expiry_datetime = json.getString("expiry_datetime");
                            Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
                            intent.putExtra("classname", "");
                            intent.putExtra("subscription_message", subscription_message);
                            startActivity(intent);
                        } else {
                            String errormsg = json.getString("error_msg");
                            cf.show_toast(errormsg);
                        }
                    }


                } catch (JSONException e) {
                    // Reached on malformed JSON or a missing key in either the success or the
                    // failure path.
                    cf.show_toast(getResources().getString(R.string.lbl_additems_loops));
                    e.printStackTrace();
                }
            }
        }

    }

    /****************** Get Loops End****************/
}
