/*
 * Edits one existing item listing. It takes the Items_Model passed in the intent, asks the server
 * for the user's loops and fills the form. The user can switch between owning and wanting the
 * item, choose how it is offered and attach or remove a photo, and the screen then posts the
 * update or a deletion as a multipart request. onCreate attaches the listeners and starts
 * GetLoops, whose onPostExecute fills the parallel loop id and name lists and only then calls
 * Get_Show_Values to copy the model into the string fields and widgets. The checkbox listeners
 * keep the "0"/"1" flag strings in step with the boxes, and touch flags let only real taps run
 * those rules, so programmatic setChecked calls during loading or resets do not cascade. Saving
 * goes through Check_Validation and then UpdateItemsServer, while photos pass from a bottom sheet
 * through permission checks, the gallery or camera, onActivityResult and ImageCompression, which
 * leaves strimagepath and imagecheck for the upload.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.support.ButtonFlat;

import java.io.BufferedReader;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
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
 * Implements the multi-choice spinner listener so selectedIndices receives the loop picks once
 * GetLoops registers this activity with setListener.
 */
public class UpdateItems_Old extends AppCompatActivity implements
		MultichoiceSpinner.OnMultipleItemsSelectedListener{

	/**
	 * Supplies the access token and user id that GetLoops, UpdateItemsServer and DeleteItems send
	 * with their requests.
	 */
	Shared_Preference shardPreference = null;
	EditText etbrand,etfrom, etitemname, etrentalprice, etsaleprice,etshortdescription,
            etto;
	LinearLayout lligot,lliwant,llrentalprice,llsaleprice, card_duration, llsliderbox, llselectloops;
	RelativeLayout llimage, rlimage;
	ImageView ivimage;
	ButtonFlat btnsave;
	TextView tvselectloops, tvsharewith, tviownthisitem;
	Toolbar toolbar;
	JSONArray jarr;
	MultichoiceSpinner multichoiceSpinner;
	RadioButton rbeveryone, rbloops, rbnone;
	RadioGroup rgsharewith;
	Switch switchiownthisitem;
	CheckBox cbborrow, cbbuy, cbrent, cbsell, cblend, cbrentout, cbgiveaway, cbnotavailable;
	ScrollView sv;
	ProgressBar progressBar;
	TextInputLayout textInputLayoutsaleprice, textInputLayoutrentalprice;

	private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 101;
	private static final int PERMISSIONS_REQUEST_CAMERA = 102;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 103;
	private static final int PERMISSION_ALL = 104;
	private static final int PERMISSION_ALL_GALLERY = 105;
	public Uri CapturedImageURI;
	/**
	 * The eight flag strings hold "1" when the matching checkbox is on and "0" otherwise, and are
	 * posted as they stand. etidentifier records which date field opened the picker, since
	 * showDialogDate and mDateSetListener both branch on it. The show dates keep the text put in
	 * the fields, which Check_Validation and onDateSet parse as MMM-dd-yyyy; the insert dates are
	 * strings that showDialogDate splits on '-' as year, month and day.
	 */
	String strimagepath = "", strborrow="0", strbuy="0", strrent="0", strsell="0",
			strlend="0", strrentout = "0", strgiveaway = "0", strnotavailable = "0",
			etidentifier = "", fromshowdate = "", frominsertdate = "", toshowdate = "", toinsertdate = "";
	/**
	 * imagecheck turns "true" once ImageCompression has stored a new photo path, which makes
	 * UpdateItemsServer attach the file. share_item_with is "1" for everyone, "2" for loops and
	 * "3" for no one, and loops holds the chosen loop ids joined by commas. added_item_type and
	 * added_share_item_with keep the values as loaded so Check_Validation can tell whether the
	 * user changed them.
	 */
	String imagecheck = "false", itemid, stritemname = "",strbrand = "", strshortdescription = "",strsaleprice = "", strrentalprice = ""
			, strfrom = "",strto = "", strmaxtime = "", created_datetime = "", image_url = "", share_item_with = "1", loops = "",sold = "", item_type_change = "false",
			item_type = "", added_item_type = "", added_share_item_with = "", share_item_with_change = "false",strcurrencysymbol = "";
	/**
	 * The open photo-source bottom sheet; dismissDialog and the sheet's click handler reach it
	 * through this field.
	 */
	BottomSheetDialog dialog;
	// The touch flags separate user taps from programmatic setChecked calls
	boolean borrowtouch = false, buytouch = false, renttouch = false,
			selltouch = false, lendtouch = false, rentouttouch = false,
			giveawaytouch = false, notavailabletouch = false, iownthisitemtouch = false,
			spinnertouch = false, itemtypechange=false;
    /**
     * Filled from the "obj" parcelable extra; Get_Show_Values reads it without a null check, so
     * the screen needs that extra.
     */
    Items_Model item;
	/**
	 * Loop count reported by GetLoops; the share-with listener refuses the loops option while it
	 * is zero.
	 */
	int loopscount = 0;
	CommonFunction cf;
	String classname = "";
	/**
	 * Parallel lists: the name at an index belongs to the id at the same index. When GetLoops gets
	 * at least one loop, index 0 holds id "0" and name "All Loops", and the real loops follow from
	 * index 1.
	 */
	ArrayList<String> arrayListloopid = new ArrayList<String>();
	ArrayList<String> arrayListloopname = new ArrayList<String>();

	/**
	 * Sets up the toolbar with an empty title, a back arrow that closes the screen, and on API 21
	 * and above a status bar tinted with the dark primary colour.
	 */
	public void initToolBar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.back);
		toolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
		});
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightBlue_Dark));
		}

		/* Use a smaller title text on narrow screens */
		DisplayMetrics metrics = new DisplayMetrics();
		// widthPixels is a raw pixel count, so the 480 cut-off below is measured in pixels rather
		// than density-independent units.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int height = metrics.heightPixels;
		int width = metrics.widthPixels;
		System.out.println("the height is " + height);
		System.out.println("the width is " + width);
		if(width<=480) {
			toolbar.setTitleTextAppearance(this, R.style.Toolbar_TitleTextSmall);
		}
	}

	/**
	 * The listeners are attached before GetLoops starts, so they already exist when
	 * Get_Show_Values later calls setChecked on the switch and boxes; their touch flags are false
	 * at that point, which keeps the selection rules from running while the saved state is loaded.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updateitem);
		cf = new CommonFunction(UpdateItems_Old.this);
		shardPreference = new Shared_Preference(UpdateItems_Old.this);
		initToolBar();

		// classname chooses where UpdateItemsServer goes after a successful save; "Items2" and
		// "SearchResults" are the values it handles.
		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
            classname = extras.getString("classname");
            item = getIntent().getParcelableExtra("obj");
		}
		tviownthisitem = (TextView)findViewById(R.id.tviownthisitem);
		tvsharewith = (TextView)findViewById(R.id.tvsharewith);
		tvselectloops = (TextView)findViewById(R.id.tvselectloops);
		etbrand = (EditText)findViewById(R.id.etbrand);
		etfrom = (EditText)findViewById(R.id.etfromduration);
		etitemname = (EditText)findViewById(R.id.etitemname);
		etrentalprice = (EditText)findViewById(R.id.etrentalprice);
		etsaleprice = (EditText)findViewById(R.id.etsaleprice);
		etshortdescription = (EditText)findViewById(R.id.etshortdescription);
		etto = (EditText)findViewById(R.id.ettoduration);
		textInputLayoutsaleprice = (TextInputLayout)findViewById(R.id.tilsaleprice);
		textInputLayoutrentalprice = (TextInputLayout)findViewById(R.id.tilrentalprice);
		multichoiceSpinner = (MultichoiceSpinner)findViewById(R.id.spinnerloops);
		rgsharewith = (RadioGroup)findViewById(R.id.rgsharewith);
		rbeveryone = (RadioButton)findViewById(R.id.rbeveryone);
		rbloops = (RadioButton)findViewById(R.id.rbloops);
		rbnone = (RadioButton)findViewById(R.id.rbnone);
		llselectloops =  (LinearLayout) findViewById(R.id.llselectloops);
		llsaleprice = (LinearLayout)findViewById(R.id.llsaleprice);
		llrentalprice = (LinearLayout)findViewById(R.id.llrentalprice);
		lligot = (LinearLayout)findViewById(R.id.lligot);
		lliwant = (LinearLayout)findViewById(R.id.lliwant);
		llsliderbox = (LinearLayout)findViewById(R.id.llsliderbox);
		cbborrow = (CheckBox)findViewById(R.id.cbborrow);
		cbbuy = (CheckBox)findViewById(R.id.cbbuy);
		cbrent = (CheckBox)findViewById(R.id.cbrent);
		cbsell = (CheckBox)findViewById(R.id.cbsell);
		cblend = (CheckBox)findViewById(R.id.cblend);
		cbrentout = (CheckBox)findViewById(R.id.cbrentout);
		cbgiveaway = (CheckBox)findViewById(R.id.cbgiveaway);
		cbnotavailable = (CheckBox)findViewById(R.id.cbnotavailable);
		llimage = (RelativeLayout)findViewById(R.id.llimage);
		rlimage = (RelativeLayout)findViewById(R.id.rlimage);
		ivimage = (ImageView)findViewById(R.id.ivimage);
		btnsave = (ButtonFlat)findViewById(R.id.btnsave);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		card_duration = (LinearLayout) findViewById(R.id.card_duration);
		switchiownthisitem = (Switch)findViewById(R.id.switchiownthisitem);
		sv = (ScrollView)findViewById(R.id.sv);

		tviownthisitem.setTypeface(cf.tfmedium);
		tvsharewith.setTypeface(cf.tfmedium);
		tvselectloops.setTypeface(cf.tfregular);

		etitemname.addTextChangedListener(new CustomTextWatcher(etitemname));
		etbrand.addTextChangedListener(new CustomTextWatcher(etbrand));
		etshortdescription.addTextChangedListener(new CustomTextWatcher(etshortdescription));
		etsaleprice.addTextChangedListener(new CustomTextWatcherNumberDecimal(etsaleprice));
		etrentalprice.addTextChangedListener(new CustomTextWatcherNumberDecimal(etrentalprice));

		// etidentifier must be set before showDialogDate because both the minimum date and the
		// shared date-set listener depend on which field is being edited.
		etfrom.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				etidentifier = "etfrom";
				showDialogDate(etfrom);
			}
		});

		etto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The to picker takes its minimum from frominsertdate and onDateSet parses
				// fromshowdate, so a from date is needed first; without one the user only sees a
				// toast.
				if(fromshowdate.equals("")){
					cf.show_toast(getResources().getString(R.string.lbl_updateitems_datefrom));
				}
				else{
					etidentifier = "etto";
					showDialogDate(etto);
				}
			}
		});

		llimage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Image_Picker_Dialog();
			}
		});

		// Marks that the next checked-state change comes from a finger. Returning false lets the
		// switch still handle the touch and toggle itself.
		switchiownthisitem.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				iownthisitemtouch = true;
				return false;
			}
		});
		// When itemtypechange is true, which Get_Show_Values sets for an item loaded as wanted and
		// the confirmation dialog sets after Yes, a toggle applies the reset at once; otherwise
		// Dialog_ItemType_Change asks first and then applies or undoes the toggle. Either mode
		// switch sets all eight offer flags to "0", hides the price rows and duration card, and
		// empties the price and date fields.
		switchiownthisitem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(iownthisitemtouch) {
					if (buttonView.isChecked()) {
						if(itemtypechange){
							item_type="igot";
							lligot.setVisibility(View.VISIBLE);
							lliwant.setVisibility(View.GONE);
							llsliderbox.setVisibility(View.VISIBLE);
							tviownthisitem.setText(getString(R.string.lbl_iownthisitem));

							// These setChecked calls run the boxes' own listeners, but with their
							// touch flags false only cbsell's unconditional visibility branch
							// acts.
							cbborrow.setChecked(false);
							cbbuy.setChecked(false);
							cbrent.setChecked(false);

							cbsell.setChecked(false);
							cblend.setChecked(false);
							cbrentout.setChecked(false);
							cbgiveaway.setChecked(false);
							cbnotavailable.setChecked(false);

							strsell = "0";
							strlend = "0";
							strrentout = "0";

							strborrow = "0";
							strbuy = "0";
							strrent = "0";

							strgiveaway = "0";
							strnotavailable = "0";

							card_duration.setVisibility(View.GONE);

							llsaleprice.setVisibility(View.GONE);
							llrentalprice.setVisibility(View.GONE);

							etsaleprice.setText("");
							etrentalprice.setText("");
							etfrom.setText("");
							etto.setText("");
							// Re-enables the three boxes that a give-away selection disables.
							cbsell.setEnabled(true);
							cblend.setEnabled(true);
							cbrentout.setEnabled(true);
						}
						else {
							Dialog_ItemType_Change("checked");
						}
					}
					else {
						if(itemtypechange){
							item_type="iwant";
							lligot.setVisibility(View.GONE);
							lliwant.setVisibility(View.VISIBLE);
							llsliderbox.setVisibility(View.GONE);
							tviownthisitem.setText(getString(R.string.lbl_iwantthisitem));

							cbborrow.setChecked(false);
							cbbuy.setChecked(false);
							cbrent.setChecked(false);

							cbsell.setChecked(false);
							cblend.setChecked(false);
							cbrentout.setChecked(false);
							cbgiveaway.setChecked(false);
							cbnotavailable.setChecked(false);

							strsell = "0";
							strlend = "0";
							strrentout = "0";

							strborrow = "0";
							strbuy = "0";
							strrent = "0";

							strgiveaway = "0";
							strnotavailable = "0";

							card_duration.setVisibility(View.GONE);

							llsaleprice.setVisibility(View.GONE);
							llrentalprice.setVisibility(View.GONE);

							etsaleprice.setText("");
							etrentalprice.setText("");
							etfrom.setText("");
							etto.setText("");
						}
						else {
							Dialog_ItemType_Change("unchecked");
						}
					}
					// Cleared after handling so the programmatic setChecked made by the dialog's
					// No button does not come back into this logic.
					iownthisitemtouch = false;
				}
			}
		});

		// Touch listeners of this form set a per-box flag and return false so the checkbox still
		// toggles; the paired change listener acts only while that flag is set and clears it
		// afterwards.
		cbborrow.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				borrowtouch = true;
				return false;
			}
		});

		// Borrow is a wanted-side choice: checking it clears the five owned-side boxes and flags,
		// empties both prices and makes the price fields non-focusable, so tapping one opens
		// Dialog_Price_Popup instead of editing. Unchecking changes only its own flag.
		cbborrow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(borrowtouch) {
					if (buttonView.isChecked()) {
						strborrow = "1";

						cbsell.setChecked(false);
						cblend.setChecked(false);
						cbrentout.setChecked(false);
						cbgiveaway.setChecked(false);
						cbnotavailable.setChecked(false);

						strsell = "0";
						strlend = "0";
						strrentout = "0";
						strgiveaway = "0";
						strnotavailable = "0";

                        etrentalprice.setText("");
                        etsaleprice.setText("");
						etrentalprice.setFocusable(false);
						etsaleprice.setFocusable(false);
					}
					else {
						strborrow = "0";
					}
					borrowtouch = false;
				}
			}
		});

		cbbuy.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				buytouch = true;
				return false;
			}
		});

		// Buy follows the same rules as borrow: it clears the five owned-side options and locks
		// the price fields behind the price popup.
		cbbuy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(buytouch) {
					if (buttonView.isChecked()) {
						strbuy = "1";

						cbsell.setChecked(false);
						cblend.setChecked(false);
						cbrentout.setChecked(false);
						cbgiveaway.setChecked(false);
						cbnotavailable.setChecked(false);

						strsell = "0";
						strlend = "0";
						strrentout = "0";
						strgiveaway = "0";
						strnotavailable = "0";

                        etrentalprice.setText("");
						etsaleprice.setText("");
						etrentalprice.setFocusable(false);
						etsaleprice.setFocusable(false);
					}
					else {
						strbuy = "0";
					}
					buytouch = false;
				}
			}
		});

		cbrent.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				renttouch = true;
				return false;
			}
		});

		// Rent uses the same exclusion as borrow and buy; the three wanted-side boxes can be on
		// together because none of them clears the others.
		cbrent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(renttouch) {
					if (buttonView.isChecked()) {
						strrent = "1";

						cbsell.setChecked(false);
						cblend.setChecked(false);
						cbrentout.setChecked(false);
						cbgiveaway.setChecked(false);
						cbnotavailable.setChecked(false);

						strsell = "0";
						strlend = "0";
						strrentout = "0";
						strgiveaway = "0";
						strnotavailable = "0";

						etrentalprice.setText("");
						etsaleprice.setText("");
						etrentalprice.setFocusable(false);
						etsaleprice.setFocusable(false);
					}
					else {
						strrent = "0";
					}
					renttouch = false;
				}
			}
		});

		cbsell.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				selltouch = true;
				return false;
			}
		});

		// Sell clears the wanted-side boxes and not-available, makes both price fields editable
		// again and shows an empty sale price row; unchecking hides the row and empties the price.
		cbsell.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(selltouch) {
					if (buttonView.isChecked()) {
						strsell = "1";

						cbborrow.setChecked(false);
						cbbuy.setChecked(false);
						cbrent.setChecked(false);
						strborrow = "0";
						strbuy = "0";
						strrent = "0";

						cbnotavailable.setChecked(false);
						strnotavailable = "0";

						etrentalprice.setFocusableInTouchMode(true);
						etrentalprice.setFocusable(true);
						etsaleprice.setFocusableInTouchMode(true);
						etsaleprice.setFocusable(true);

						etsaleprice.setText("");
						llsaleprice.setVisibility(View.VISIBLE);
					}
					else {
						strsell = "0";
						llsaleprice.setVisibility(View.GONE);
						etsaleprice.setText("");
					}

					selltouch = false;
				}
				// Runs outside the touch check, so programmatic setChecked from Get_Show_Values or
				// the resets still keeps the sale price row shown exactly when the box is checked.
				if(buttonView.isChecked()){
					llsaleprice.setVisibility(View.VISIBLE);
				}
				else{
					llsaleprice.setVisibility(View.GONE);
				}

			}
		});

		cbgiveaway.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				giveawaytouch = true;
				return false;
			}
		});

		// Give-away excludes the wanted side, not-available and the priced offers: sell, lend and
		// rent-out are unchecked and disabled, and both prices and dates are emptied with their
		// rows hidden. Unchecking it unchecks and re-enables those three, so the user picks them
		// again from scratch.
		cbgiveaway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(giveawaytouch) {
					if (buttonView.isChecked()) {
						strgiveaway = "1";

						cbborrow.setChecked(false);
						cbbuy.setChecked(false);
						cbrent.setChecked(false);
						strborrow = "0";
						strbuy = "0";
						strrent = "0";

						cbnotavailable.setChecked(false);
						strnotavailable = "0";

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
					}
					else {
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

		cblend.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lendtouch = true;
				return false;
			}
		});

		// Lend and rent-out share the duration card. Checking lend empties the dates only when
		// rent-out is off, so a range already entered for renting out is kept; unchecking hides
		// the card and clears the dates only when rent-out is off too.
		cblend.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(lendtouch) {
					if (buttonView.isChecked()) {
						strlend = "1";

						cbborrow.setChecked(false);
						cbbuy.setChecked(false);
						cbrent.setChecked(false);
						strborrow = "0";
						strbuy = "0";
						strrent = "0";

						cbnotavailable.setChecked(false);
						strnotavailable = "0";

						etsaleprice.setFocusableInTouchMode(true);
						etsaleprice.setFocusable(true);


						if(!cbrentout.isChecked()){
							etfrom.setText("");
							etto.setText("");
						}
						card_duration.setVisibility(View.VISIBLE);

					}
					else {
						strlend = "0";
						if(!cbrentout.isChecked()){
							card_duration.setVisibility(View.GONE);
							etfrom.setText("");
							etto.setText("");
						}
					}
					lendtouch = false;
				}
			}
		});

		cbrentout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				rentouttouch = true;
				return false;
			}
		});

		// Rent-out shows an empty rental price row plus the shared duration card, keeping existing
		// dates when lend is already on. Unchecking clears and hides the rental price, but the
		// card and dates stay while lend is still checked.
		cbrentout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(rentouttouch) {
					if (buttonView.isChecked()) {
						strrentout = "1";

						cbborrow.setChecked(false);
						cbbuy.setChecked(false);
						cbrent.setChecked(false);
						strborrow = "0";
						strbuy = "0";
						strrent = "0";

						cbnotavailable.setChecked(false);
						strnotavailable = "0";

						etrentalprice.setFocusableInTouchMode(true);
						etrentalprice.setFocusable(true);

						etsaleprice.setFocusableInTouchMode(true);
						etsaleprice.setFocusable(true);

						etrentalprice.setText("");



						if(!cblend.isChecked()){
							etfrom.setText("");
							etto.setText("");
						}
						card_duration.setVisibility(View.VISIBLE);
						llrentalprice.setVisibility(View.VISIBLE);
					}
					else {
						strrentout = "0";
						etrentalprice.setText("");
						llrentalprice.setVisibility(View.GONE);
						if(!cblend.isChecked()){
							card_duration.setVisibility(View.GONE);
							etfrom.setText("");
							etto.setText("");
						}
					}
					rentouttouch = false;
				}
			}
		});

		// Not-available unchecks all seven other boxes, including give-away, and re-enables sell,
		// lend and rent-out; an item marked for give-away has those three disabled, and choosing
		// not-available unlocks them again.
		cbnotavailable.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				notavailabletouch = true;
				return false;
			}
		});

		cbnotavailable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(notavailabletouch) {
					if (buttonView.isChecked()) {
						strnotavailable = "1";

						cbborrow.setChecked(false);
						cbbuy.setChecked(false);
						cbrent.setChecked(false);
						cbsell.setChecked(false);
						cblend.setChecked(false);
						cbrentout.setChecked(false);
						cbgiveaway.setChecked(false);
						cbsell.setEnabled(true);
						cblend.setEnabled(true);
						cbrentout.setEnabled(true);

						strsell = "0";
						strlend = "0";
						strrentout = "0";
						strgiveaway = "0";
						strborrow = "0";
						strbuy = "0";
						strrent = "0";

						etrentalprice.setFocusableInTouchMode(true);
						etrentalprice.setFocusable(true);

						etsaleprice.setFocusableInTouchMode(true);
						etsaleprice.setFocusable(true);

					}
					else {
						strnotavailable = "0";
					}
					notavailabletouch = false;
				}
			}
		});

		// Price fields become non-focusable after a wanted-side choice; a click in that state
		// shows the popup instead of letting the user edit.
		etsaleprice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!etsaleprice.isFocusable()){
					Dialog_Price_Popup();
				}
			}
		});

		etrentalprice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!etrentalprice.isFocusable()){
					Dialog_Price_Popup();
				}
			}
		});

		// Maps the chosen radio button to share_item_with. Choosing loops while loopscount is zero
		// shows a toast and re-checks everyone, which runs this listener again through the
		// everyone case.
		rgsharewith.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (group.getCheckedRadioButtonId())
				{
					case R.id.rbeveryone:
						share_item_with = "1";
						llselectloops.setVisibility(View.GONE);
						break;
					case R.id.rbloops:
						if(loopscount>0){
							share_item_with = "2";
							llselectloops.setVisibility(View.VISIBLE);
							llselectloops.getParent().requestChildFocus(llselectloops,llselectloops);
						}
						else{
							cf.show_toast(getResources().getString(R.string.lbl_updateitems_sharewith));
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

		// The button only validates here; Check_Validation starts the upload once its checks pass.
		btnsave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Check_Validation();
			}
		});

		// Get_Country_Code sets a default currency symbol at once; GetLoops later leads to
		// Get_Show_Values, which can replace it with a prefix taken from the saved prices.
		Get_Country_Code();
		new GetLoops().execute();
	}

	/**
	 * Walks the view tree depth-first and gives each non-EditText view a touch listener that hides
	 * the keyboard; the listener returns false so the touch still reaches the view.
	 */
	public void setupUI(View view) {

		//Set up touch listener for non-text box views to hide keyboard.
		if (!(view instanceof EditText)) {

			view.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard(UpdateItems_Old.this);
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
	 * Takes the window token from the focused view, so it expects some view in the activity to
	 * hold focus.
	 */
	private void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager =
				(InputMethodManager) activity.getSystemService(
						Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				activity.getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Turns spinner positions into the comma-joined loops string and the text shown on the
	 * spinner. A single pick of position 0, the "All Loops" entry, expands to the real loop ids:
	 * with ids "0","7","9","12", picking [0] gives "7,9,12" and the text "All Loops", while
	 * picking [1,3] gives "7,12". With several positions, position 0 gets no special handling and
	 * its "0" is joined like any other. An empty pick leaves loops empty, which Check_Validation
	 * rejects when sharing with loops.
	 */
	@Override
	public void selectedIndices(List<Integer> indices) {
		if(indices.size()==0){
			String txt[] = {};
			multichoiceSpinner.setSelection(txt);
			loops = "";

		}
		else{

			loops = "";
			String txt[] = new String[indices.size()];
			if(indices.size()==1){
				if(indices.get(0) == 0){
					// Starts at 1 to skip the "0" sentinel, and the last-index test keeps a
					// trailing comma off the result.
					for(int i=1;i<arrayListloopid.size();i++){
						if(i == arrayListloopid.size()-1){
							loops += arrayListloopid.get(i);
						}
						else {
							loops += arrayListloopid.get(i) + ",";
						}
					}
					txt[0] = arrayListloopname.get(indices.get(0));
				}
				else{
					loops += arrayListloopid.get(indices.get(0));
					txt[0] = arrayListloopname.get(indices.get(0));
				}
			}
			else {
				for(int i=0;i<indices.size();i++){
					if(i == indices.size()-1){
						loops += arrayListloopid.get(indices.get(i));
					}
					else {
						loops += arrayListloopid.get(indices.get(i)) + ",";
					}
					txt[i] = arrayListloopname.get(indices.get(i));
				}
			}

			multichoiceSpinner.setSelection(txt);
		}
		System.out.println("The loops is " + loops);
	}

	/**
	 * Left empty; the selection is handled by position in selectedIndices.
	 */
	@Override
	public void selectedStrings(List<String> strings) {

    }

	/**
	 * Derives the currency symbol from the network country code through Locale("EN", code), or
	 * from the device's default locale when the code is empty, and writes it into both price
	 * hints, appending " Per Day" to the rental one.
	 */
	private void Get_Country_Code() {
		TelephonyManager tm = ( TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE);
		String countryCodeValue = tm.getNetworkCountryIso();
		System.out.println("The country code is " + countryCodeValue);
		if (!countryCodeValue.equals("") && countryCodeValue != null) {
			Currency currency = Currency.getInstance(new Locale("EN", countryCodeValue));
			strcurrencysymbol = currency.getSymbol();
			System.out.println("Currency Symbol:"+strcurrencysymbol);
			textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) +  " (" + strcurrencysymbol+")");
			textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol+ " Per Day)");
		}
		else{
			Currency currency = Currency.getInstance(Locale.getDefault());
			strcurrencysymbol = currency.getSymbol();
			System.out.println("Currency Symbol:"+strcurrencysymbol);
			textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice)+  " (" + strcurrencysymbol+")");
			textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol+ " Per Day)");
		}
	}

	/**
	 * Copies the model into the string fields and the form. It runs after GetLoops has filled the
	 * loop lists, because the share-with part looks up loop names by id in them.
	 */
	private void Get_Show_Values() {
        itemid = item.get_itemid();
        stritemname = item.get_name();
        strbrand = item.get_brand();
        strshortdescription = item.get_description();
        strborrow = item.get_borrow();
        strbuy = item.get_buy();
        strrent = item.get_rent();
        strsell = item.get_sell();
        strlend = item.get_lend();
        strrentout = item.get_rentout();
        strgiveaway = item.get_giveaway();
        strnotavailable = item.get_notavailable();
        strsaleprice = item.get_sale_price();
        strrentalprice = item.get_rental_price();
        strfrom = item.get_from_duration();
        strto = item.get_to_duration();
        strmaxtime = item.get_max_time();
        image_url = item.get_image_url();
        created_datetime = item.get_created_datetime();
        share_item_with = item.get_share_item_with();
        loops = item.get_loops();
        sold = item.get_sold();

        // Snapshot of the loaded share setting; Check_Validation compares against it to fill
        // share_item_with_change.
        added_share_item_with = share_item_with;

		// A sold item ("1") hides the save button, so the form cannot be saved from this screen.
		if(sold.equals("1"))
		{
		    btnsave.setVisibility(View.GONE);
        }
		else
		{
		    btnsave.setVisibility(View.VISIBLE);
        }

        // Loads the stored photo unless its URL names the placeholder image. Both callbacks only
        // hide the progress bar and return false, so Glide still handles the result or the error
        // itself.
        if (!image_url.contains("imagenotavailable.png")) {
            Glide.with(UpdateItems_Old.this).load(image_url).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(ivimage);
        }
		toolbar.setTitle(stritemname);
		etitemname.setText(stritemname);
        etbrand.setText(strbrand);
        etshortdescription.setText(strshortdescription);
		etsaleprice.setText(strsaleprice);
		etrentalprice.setText(strrentalprice);
		// A saved price may start with the currency symbol it was stored with. The regex test
		// passes on any non-digit, the second pattern finds the first digit, and the text before
		// it becomes strcurrencysymbol: "$12.50" gives "$" and "12.50". For a plain "12.50" the
		// decimal point alone passes the test, the first digit is at 0, and the prefix taken is
		// the empty string.
		if(!strsaleprice.equals("")){
			if(strsaleprice.trim().matches(".*\\D.*")){
				Pattern p = Pattern.compile("^\\D*(\\d)");
				Matcher m = p.matcher(strsaleprice);
				m.find();
				System.out.println("strsaleprice index position "+m.start(1));
				strcurrencysymbol =  strsaleprice.substring( 0, m.start(1));
				System.out.println("The strcurrencysymbol "+strcurrencysymbol);

				// replace removes every occurrence of the prefix, not just the leading one.
				strsaleprice= strsaleprice.replace(strcurrencysymbol,"");
				System.out.println("The sale price is "+strsaleprice);
				etsaleprice.setText(strsaleprice);
				textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) +  " (" + strcurrencysymbol+")");
				textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol+ " Per Day)");
			}
		}
		else{
			etsaleprice.setText("");
		}
		// Same extraction for the rental price; because it runs second, its prefix wins when both
		// prices carry one.
		if(!strrentalprice.equals("")){
			if(strrentalprice.trim().matches(".*\\D.*")){
				Pattern p = Pattern.compile("^\\D*(\\d)");
				Matcher m = p.matcher(strrentalprice);
				m.find();
				System.out.println("strrentalprice index position "+m.start(1));
				strcurrencysymbol =  strrentalprice.substring( 0, m.start(1));
				System.out.println("The strcurrencysymbol "+strcurrencysymbol);

				strrentalprice= strrentalprice.replace(strcurrencysymbol,"");
				System.out.println("The rental price is "+strrentalprice);
				etrentalprice.setText(strrentalprice);
				textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) +  " (" + strcurrencysymbol+")");
				textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol+ " Per Day)");
			}
		}
		else{
			etrentalprice.setText("");
		}
        etfrom.setText(strfrom);
        etto.setText(strto);

		// An empty stored date clears both forms; otherwise cf.FormatDate2 produces the insert
		// form that showDialogDate later splits on '-'.
		if(strfrom.equals("")){
			fromshowdate = "";
			frominsertdate = "";
		}
		else{
			fromshowdate = strfrom;
			frominsertdate = cf.FormatDate2(fromshowdate);
		}
		if(strto.equals("")){
			toshowdate = "";
			toinsertdate = "";
		}
		else{
			toshowdate = strto;
			toinsertdate = cf.FormatDate2(toshowdate);
		}
		// Any owned-side flag set puts the form in owned mode. itemtypechange stays false there,
		// so the first toggle of the switch asks for confirmation; in the wanted branch it is set
		// true and a toggle applies at once.
		if(strsell.equals("1") || strlend.equals("1") || strrentout.equals("1") || strgiveaway.equals("1") || strnotavailable.equals("1")){
			added_item_type="igot";
			item_type = "igot";
			// Set programmatically while iownthisitemtouch is false, so the switch listener does
			// nothing here; the panel changes are made by hand below.
			switchiownthisitem.setChecked(true);
			lligot.setVisibility(View.VISIBLE);
			lliwant.setVisibility(View.GONE);
			llsliderbox.setVisibility(View.VISIBLE);
			tviownthisitem.setText(getString(R.string.lbl_iownthisitem));
			if(strsell.equals("1")){
				etsaleprice.setEnabled(true);
				cbsell.setChecked(true);
				llsaleprice.setVisibility(View.VISIBLE);
			}
			// A saved give-away disables sell, lend and rent-out just as a tap on give-away would.
			if(strgiveaway.equals("1")){
				cbgiveaway.setChecked(true);
				cbsell.setEnabled(false);
				cblend.setEnabled(false);
				cbrentout.setEnabled(false);
			}
			if(strlend.equals("1")){
				cblend.setChecked(true);
				card_duration.setVisibility(View.VISIBLE);
			}
			// Rent-out reopens both the rental price row and the duration card it shares with
			// lend.
			if(strrentout.equals("1")){
				etrentalprice.setEnabled(true);
				cbrentout.setChecked(true);
				card_duration.setVisibility(View.VISIBLE);
				llrentalprice.setVisibility(View.VISIBLE);
			}
			if(strnotavailable.equals("1")){
				cbnotavailable.setChecked(true);
			}
		}
		else{
			itemtypechange = true;
			added_item_type="iwant";
			item_type = "iwant";
			switchiownthisitem.setChecked(false);
			lligot.setVisibility(View.GONE);
			lliwant.setVisibility(View.VISIBLE);
			llsliderbox.setVisibility(View.GONE);
			tviownthisitem.setText(getString(R.string.lbl_iwantthisitem));
			// In wanted mode the price fields start disabled.
			etrentalprice.setEnabled(false);
			etsaleprice.setEnabled(false);
			if(strborrow.equals("1")){
				cbborrow.setChecked(true);
			}
			if(strbuy.equals("1")){
				cbbuy.setChecked(true);
			}
			if(strrent.equals("1")){
				cbrent.setChecked(true);
			}
		}
		// Checking a radio button here runs the share-with listener; if GetLoops reported zero
		// loops, a saved value of "2" is turned back to everyone with a toast.
		if(share_item_with.equals("1")){
			rbeveryone.setChecked(true);
		}
		else if(share_item_with.equals("2")){
			rbloops.setChecked(true);
			llselectloops.setVisibility(View.VISIBLE);
			// Several saved ids are compared with the full id list after putting the "0" sentinel
			// in front; an exact match in order shows "All Loops". With server ids "0","7","9", a
			// saved "7,9" matches, while "9,7" does not and the names are shown one by one.
			if(loops.contains(",")){
				final String[] arrayloops= loops.split(",");
				ArrayList<String> arraylist= new ArrayList<>();
				arraylist.add("0");
				for(int i=0;i<arrayloops.length;i++){
					arraylist.add(arrayloops[i]);
				}
				System.out.println("The arr is "+arrayloops.toString());
				System.out.println("The arraylist size is "+arraylist);
				System.out.println("The arrayListloopid size is "+arrayListloopid);
				if(arrayListloopid.equals(arraylist)){
					String txt[] = {"All Loops"};
					multichoiceSpinner.setSelection(txt);
				}
				else {
					String txt[] = new String[arrayloops.length];
					for(int i=0;i<arrayloops.length;i++){
						int index = arrayListloopid.indexOf(arrayloops[i]);
						// An id not found among the loaded loops yields a null entry in the
						// spinner text.
						txt[i] = index < 0 ? null : arrayListloopname.get(index);
					}
					multichoiceSpinner.setSelection(txt);
				}
			}
			else{
				// A single saved id is shown by name through indexOf. The name list lines up with
				// arrayListloopid, so the same index is used in both. An id that is no longer
				// among the user's loops is shown unselected.
				int index = arrayListloopid.indexOf(loops);
				String txt[] = {index < 0 ? null : arrayListloopname.get(index)};
				multichoiceSpinner.setSelection(txt);
			}

		}
		else if(share_item_with.equals("3")){
			rbnone.setChecked(true);
		}
	}

	/**
	 * The upload needs a name, at least one offer flag, a valid date range and, when sharing with
	 * loops, a chosen loop; failures are reported in that order, one toast per press. The change
	 * flags and price strings are rebuilt before the name check, so they are recomputed on each
	 * press even when saving is refused.
	 */
	private void Check_Validation() {
		boolean validation1=false, validation2=true, validation3=true;
		// With both dates set they are parsed as MMM-dd-yyyy and from must be strictly earlier, so
		// the same day fails. A parse error is treated as passing.
		if(!fromshowdate.equals("") && !toshowdate.equals("")){
			SimpleDateFormat sdfrmt = new SimpleDateFormat("MMM-dd-yyyy");
			try
			{
				Date fromdate = sdfrmt.parse(fromshowdate);
				Date todate = sdfrmt.parse(toshowdate);
				System.out.println("from date "+fromdate);
				System.out.println("to date "+todate);
				if (fromdate.compareTo(todate) < 0)
				{
					System.out.println("inside date if");
					validation2 = true;
				}
				else
				{
					validation2 = false;
				}
			}
			catch (ParseException e2)
			{
				e2.printStackTrace();
				validation2 = true;
			}
		}
		// A to date without a from date fails; a from date alone passes.
		if(fromshowdate.equals("") && !toshowdate.equals("")){
			validation2 = false;
		}
		System.out.println("The strmaxtime is "+strmaxtime);
		// Everyone and none clear loops, so the server gets an empty list for them.
		if(rgsharewith.getCheckedRadioButtonId() == R.id.rbeveryone){
			validation3 = true;
			loops = "";
		}
		else if(rgsharewith.getCheckedRadioButtonId() == R.id.rbnone){
			validation3 = true;
			loops = "";
		}
		else if(loops.equals("")){
			validation3 = false;
		}
		else {
			validation3 = true;
		}
		System.out.println("The loops is "+loops);
		// "true" when the owned or wanted mode differs from the one loaded.
		if(added_item_type.equals(item_type)){
			item_type_change = "false";
		}
		else {
			item_type_change = "true";
		}

		// Only a change that lands on loops ("2") counts: loaded "1" now "2" gives "true", loaded
		// "2" now "3" gives "false".
		if(share_item_with.equals(added_share_item_with)){
			share_item_with_change = "false";
		}
		else{
			if(share_item_with.equals("2")){
				share_item_with_change = "true";
			}
			else {
				share_item_with_change = "false";
			}

		}

        // A filled price is trimmed, loses one trailing '.', and gets the currency symbol in
        // front: "25." with "$" becomes "$25". An empty field stays empty with no symbol.
        if (etsaleprice.getText().toString().trim().equals("")) {
            strsaleprice = etsaleprice.getText().toString().trim();
        } else {
            strsaleprice = etsaleprice.getText().toString().trim();
            if (strsaleprice.charAt(strsaleprice.length() - 1) == '.') {
                strsaleprice = strsaleprice.substring(0, strsaleprice.length() - 1);
            }
            strsaleprice = strcurrencysymbol + strsaleprice;
        }

        if (etrentalprice.getText().toString().trim().equals("")) {
            strrentalprice = etrentalprice.getText().toString().trim();
        } else {
            strrentalprice = etrentalprice.getText().toString().trim();
            if (strrentalprice.charAt(strrentalprice.length() - 1) == '.') {
                strrentalprice = strrentalprice.substring(0, strrentalprice.length() - 1);
            }
            strrentalprice = strcurrencysymbol + strrentalprice;
        }

        if (!etitemname.getText().toString().trim().equals("")) {
            validation1 = true;
        } else {
            cf.show_toast(getResources().getString(R.string.edt_updateitems_itemname));
        }
        if(validation1) {
            // At least one of the eight flags must be "1".
            if(strborrow.equals("0") && strbuy.equals("0") && strrent.equals("0") && strsell.equals("0") && strlend.equals("0") && strrentout.equals("0") && strgiveaway.equals("0") && strnotavailable.equals("0")){
                cf.show_toast(getResources().getString(R.string.lbl_updateitems_select_itemtype1));

            } else {

                if (validation2) {

                    if (validation3) {
                        // Text fields are read only after the checks have passed, just before the
                        // upload.
                        stritemname = etitemname.getText().toString().trim();
                        strbrand = etbrand.getText().toString().trim();
                        strshortdescription = etshortdescription.getText().toString().trim();
                        strfrom = etfrom.getText().toString().trim();
                        strto = etto.getText().toString().trim();

                        // Builds created_datetime from the current calendar fields as
                        // year-month-day hour:minute:second; Calendar.MONTH counts from zero,
                        // hence the +1.
                        Calendar c = Calendar.getInstance();
                        int mYearIni = c.get(Calendar.YEAR);
                        int mMonthIni = c.get(Calendar.MONTH) + 1;
                        int mDayIni = c.get(Calendar.DAY_OF_MONTH);
                        int mHourIni = c.get(Calendar.HOUR_OF_DAY);
                        int mMinuteIni = c.get(Calendar.MINUTE);
                        int mSecondIni = c.get(Calendar.SECOND);
                        created_datetime = cf.checkDigit(mYearIni) + "-" + cf.checkDigit(mMonthIni) + "-" + cf.checkDigit(mDayIni) + " " + cf.checkDigit(mHourIni) + ":" + cf.checkDigit(mMinuteIni) + ":" + cf.checkDigit(mSecondIni);

                        new UpdateItemsServer().execute();

                    } else {
                        cf.show_toast(getResources().getString(R.string.lbl_updateitems_select_loops));
                    }
                } else {
                    cf.show_toast(getResources().getString(R.string.lbl_updateitems_toduration));
                }
            }
        }
	}

	/**
	 * Reads the body line by line and concatenates the lines with the line breaks dropped, closing
	 * the stream in the finally block even on a read error. A body split over three lines as "{",
	 * "\"status\":\"true\"" and "}" comes back as one line, which JSONObject parses the same way.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		try {
			while((line = bufferedReader.readLine()) != null) result += line;
		} finally {
			inputStream.close();
		}
		return result;
	}

	/**
	 * Called while itemtypechange is false to confirm a mode switch: "checked" means the switch
	 * was turned on, "unchecked" that it was turned off. Yes applies the reset and sets
	 * itemtypechange so later toggles skip this dialog; No flips the switch back. The dialog
	 * cannot be cancelled, so one of the two buttons must be used.
	 */
	private void Dialog_ItemType_Change(final String checked) {
		final AlertDialog alertDialog = new AlertDialog.Builder(UpdateItems_Old.this).create();
		alertDialog.show();
		// Clearing these window flags lets the dialog's view take focus and keyboard input.
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.setCancelable(false);
		Window window = alertDialog.getWindow();
		LayoutInflater inflater = LayoutInflater.from(UpdateItems_Old.this);
		View view = inflater.inflate(R.layout.dialog_itemtype_change, null);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(view);
		TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);

		ButtonFlat btnyes = (ButtonFlat) window.findViewById(R.id.btnyes);
		ButtonFlat btnno = (ButtonFlat) window.findViewById(R.id.btnno);


		tvtitle.setTypeface(cf.tfmedium);

		btnyes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if(checked.equals("checked")){
					// Set first so any later toggle goes straight to the reset in the switch
					// listener.
					itemtypechange = true;
					item_type="igot";
					lligot.setVisibility(View.VISIBLE);
					lliwant.setVisibility(View.GONE);
					llsliderbox.setVisibility(View.VISIBLE);
					tviownthisitem.setText(getString(R.string.lbl_iownthisitem));

					cbborrow.setChecked(false);
					cbbuy.setChecked(false);
					cbrent.setChecked(false);

					cbsell.setChecked(false);
					cblend.setChecked(false);
					cbrentout.setChecked(false);
					cbgiveaway.setChecked(false);
					cbnotavailable.setChecked(false);

					strsell = "0";
					strlend = "0";
					strrentout = "0";

					strborrow = "0";
					strbuy = "0";
					strrent = "0";

					strgiveaway = "0";
					strnotavailable = "0";

					card_duration.setVisibility(View.GONE);

					llsaleprice.setVisibility(View.GONE);
					llrentalprice.setVisibility(View.GONE);

					etsaleprice.setText("");
					etrentalprice.setText("");
					etfrom.setText("");
					etto.setText("");

					cbsell.setEnabled(true);
					cblend.setEnabled(true);
					cbrentout.setEnabled(true);
				}
				else if(checked.equals("unchecked")){
					itemtypechange = true;
					item_type="iwant";
					lligot.setVisibility(View.GONE);
					lliwant.setVisibility(View.VISIBLE);
					llsliderbox.setVisibility(View.GONE);
					tviownthisitem.setText(getString(R.string.lbl_iwantthisitem));

					cbborrow.setChecked(false);
					cbbuy.setChecked(false);
					cbrent.setChecked(false);

					cbsell.setChecked(false);
					cblend.setChecked(false);
					cbrentout.setChecked(false);
					cbgiveaway.setChecked(false);
					cbnotavailable.setChecked(false);

					strsell = "0";
					strlend = "0";
					strrentout = "0";

					strborrow = "0";
					strbuy = "0";
					strrent = "0";

					strgiveaway = "0";
					strnotavailable = "0";

					card_duration.setVisibility(View.GONE);

					llsaleprice.setVisibility(View.GONE);
					llrentalprice.setVisibility(View.GONE);

					etsaleprice.setText("");
					etrentalprice.setText("");
					etfrom.setText("");
					etto.setText("");

					cbsell.setEnabled(true);
					cblend.setEnabled(true);
					cbrentout.setEnabled(true);
				}
			}
		});
		btnno.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();

				// The switch is flipped back while iownthisitemtouch is already false, so the
				// listener ignores this change and the form keeps its old mode.
				if(checked.equals("checked")){
					switchiownthisitem.setChecked(false);
				}
				else if(checked.equals("unchecked")){
					switchiownthisitem.setChecked(true);
				}
			}
		});
	}

	/**
	 * Shows an information dialog from its own layout with a single dismiss button; it changes no
	 * state.
	 */
	private void Dialog_BucketType_Change() {
		final AlertDialog alertDialog = new AlertDialog.Builder(UpdateItems_Old.this).create();
		alertDialog.show();
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Window window = alertDialog.getWindow();
		LayoutInflater inflater = LayoutInflater.from(UpdateItems_Old.this);
		View view = inflater.inflate(R.layout.dialog_bucktype_change_popup, null);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(view);
		TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
		TextView tvtitle1 = (TextView) window.findViewById(R.id.tvtitle1);
		ButtonFlat btndismiss = (ButtonFlat) window.findViewById(R.id.btndismiss);

		tvtitle.setTypeface(cf.tfmedium);
		tvtitle1.setTypeface(cf.tfregular);

		btndismiss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Shown when a price field is tapped while locked by a wanted-side choice; it only informs and
	 * changes no state.
	 */
	private void Dialog_Price_Popup() {
		final AlertDialog alertDialog = new AlertDialog.Builder(UpdateItems_Old.this).create();
		alertDialog.show();
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Window window = alertDialog.getWindow();
		LayoutInflater inflater = LayoutInflater.from(UpdateItems_Old.this);
		View view = inflater.inflate(R.layout.dialog_price_popup, null);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(view);
		TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
		TextView tvtitle1 = (TextView) window.findViewById(R.id.tvtitle1);
		ButtonFlat btndismiss = (ButtonFlat) window.findViewById(R.id.btndismiss);

		tvtitle.setTypeface(cf.tfmedium);
		tvtitle1.setTypeface(cf.tfregular);

		btndismiss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	/**
	 * Alternative picker dialog offering gallery and camera as text rows; each row closes the
	 * dialog before its permission check.
	 */
	private void Gallery_Camera_Picker_Dialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(UpdateItems_Old.this).create();
		alertDialog.show();
		alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Window window = alertDialog.getWindow();
		LayoutInflater inflater = LayoutInflater.from(UpdateItems_Old.this);
		View view = inflater.inflate(R.layout.dialog_gallery_camera_picker, null);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(view);
		TextView tvgallery = (TextView) window.findViewById(R.id.tvgallery);
		TextView tvcamera = (TextView) window.findViewById(R.id.tvcamera);

		tvgallery.setTypeface(cf.tfmedium);
		tvcamera.setTypeface(cf.tfmedium);

		tvgallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (Build.VERSION.SDK_INT >= 23) {
					if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED) {
						// When the system would not show a rationale, an explanation dialog comes
						// first and its OK makes the request; otherwise the request is made
						// directly. Either way the answer comes back to onRequestPermissionsResult
						// under PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE.
						if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
							showMessageOKCancel("You need to allow access to Storage",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (Build.VERSION.SDK_INT >= 23) {
												requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
														PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
											}
										}
									});
							return;
						}
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
								PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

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
			public void onClick(View v) {
				alertDialog.dismiss();
				if (Build.VERSION.SDK_INT >= 23) {
					String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
					if (!hasPermissions(UpdateItems_Old.this, PERMISSIONS)) {
						// Camera and storage write are requested together under PERMISSION_ALL;
						// onRequestPermissionsResult opens the camera when both are granted.
						ActivityCompat.requestPermissions(UpdateItems_Old.this, PERMISSIONS, PERMISSION_ALL);
					}
				} else {
					Camera_Open();
				}
			}
		});
	}

	/**
	 * Returns true when it closed a showing sheet; Image_Picker_Dialog then returns, so calling it
	 * again while the sheet is open closes it instead of stacking a second one.
	 */
	private boolean dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			return true;
		} else
			return false;
	}

	/**
	 * Builds the photo-source sheet. The package-name strings only serve as tags that the click
	 * handler matches with contains; they launch nothing. "Remove Photo" is offered when there is
	 * a local photo, or a non-empty stored URL that is not the placeholder: with image_url naming
	 * the placeholder and no local path, the option is left out.
	 */
	private void Image_Picker_Dialog() {
		final List<TellaFriend_Model> mItems = new ArrayList<TellaFriend_Model>();
		mItems.clear();

		TellaFriend_Model cm = new TellaFriend_Model();
		cm.setItem("Gallery");
		cm.setPackageName("com.android.gallery");
		mItems.add(cm);

		cm= new TellaFriend_Model();
		cm.setItem("Camera");
		cm.setPackageName("com.android.camera");
		mItems.add(cm);

		if((!image_url.equals("") || !strimagepath.equals("")) && (!image_url.contains("imagenotavailable.png") || !strimagepath.equals(""))){
			cm= new TellaFriend_Model();
			cm.setItem("Remove Photo");
			cm.setPackageName("com.removephoto");
			mItems.add(cm);
		}

		if (dismissDialog())
			return;

		final TellaFriend_Adapter adapter = new TellaFriend_Adapter(UpdateItems_Old.this, mItems);
		View sheetView = getLayoutInflater().inflate(R.layout.tellafriend_bottomsheet, null);
		TextView tvshare = (TextView)sheetView.findViewById(R.id.tvshare);
		tvshare.setText("Complete using");
		tvshare.setTypeface(cf.tfmedium);
		RecyclerView recyclerView = (RecyclerView) sheetView.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(UpdateItems_Old.this);
		recyclerView.setLayoutManager(mLayoutManager);
		recyclerView.setAdapter(adapter);
		// The position passed to onClick indexes mItems to find the tag of the chosen row.
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
			@Override
			public void onClick(View view, int position) {
				String packname = mItems.get(position).getPackageName();
				System.out.println("The packagename is " + packname);
				if (packname.contains("com.android.gallery")) {
					dialog.dismiss();
					if (Build.VERSION.SDK_INT >= 23) {
						String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
						if (!hasPermissions(UpdateItems_Old.this, PERMISSIONS)) {
							ActivityCompat.requestPermissions(UpdateItems_Old.this, PERMISSIONS, PERMISSION_ALL_GALLERY);
						} else {
							Gallery_Open();
						}
					} else {
						Gallery_Open();
					}
				} else if (packname.contains("com.android.camera")) {

					dialog.dismiss();
					if (Build.VERSION.SDK_INT >= 23) {
						String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
						if (!hasPermissions(UpdateItems_Old.this, PERMISSIONS)) {
							ActivityCompat.requestPermissions(UpdateItems_Old.this, PERMISSIONS, PERMISSION_ALL);
						} else {
							Camera_Open();
						}
					} else {
						Camera_Open();
					}
				}
				else if (packname.contains("com.removephoto")) {
					// Removing resets image_url to empty and imagecheck to "false", so the next
					// update sends an empty image URL and no file.
					dialog.dismiss();
					ivimage.setBackgroundResource(0);
					ivimage.setImageResource(R.drawable.ic_camera_alt_grey600_48dp);
					strimagepath = "";
					imagecheck = "false";
					image_url = "";
				}
			}

			@Override
			public void onLongClick(View view, int position) {

			}
		}));

		// Kept in the field so dismissDialog and the click handler can close it.
		dialog = new BottomSheetDialog(UpdateItems_Old.this);
		dialog.setContentView(sheetView);
		dialog.show();
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Returns false at the first permission not granted; below API 23, or with a null context or
	 * permission list, it returns true without checking.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * OK runs the given listener; Cancel only closes the dialog.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}

	/**
	 * Each request code opens the matching picker when its grants succeed and shows a toast
	 * otherwise. The two-permission codes need both results granted, in the order the arrays were
	 * requested. Handled codes return before super; other codes fall through to it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Gallery_Open();
				} else {
					cf.show_toast(getResources().getString(R.string.lbl_updateitems_storage_permission));
				}
				return;
			}
			case PERMISSIONS_REQUEST_CAMERA: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Camera_Open();
				} else {
					cf.show_toast(getResources().getString(R.string.lbl_updateitems_camera_permission));
				}
				return;
			}
			case PERMISSION_ALL: {
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					Camera_Open();
				} else {
					cf.show_toast(getResources().getString(R.string.lbl_updateitems_permissions));

				}
				return;
			}
			case PERMISSION_ALL_GALLERY:{
				if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					Gallery_Open();
				} else {
					cf.show_toast(getResources().getString(R.string.lbl_updateitems_storage_permission));

				}
				return;
			}
			default:
				break;
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Request code 1 ties the picked image to the gallery branch of onActivityResult.
	 */
	private void Gallery_Open() {
		Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, 1);
	}

	/**
	 * Inserts an empty MediaStore row to get a URI the camera app writes into; the URI is kept in
	 * CapturedImageURI and read back in onActivityResult under request code 2.
	 */
	private void Camera_Open() {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
		CapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, CapturedImageURI);
		startActivityForResult(intent, 2);
	}

	/**
	 * The camera app runs in front of this screen, and if the activity is recreated meanwhile the
	 * URI would be lost unless saved here; onRestoreInstanceState reads it back.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (CapturedImageURI != null) {
			outState.putString("cameraImageUri", CapturedImageURI.toString());
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey("cameraImageUri")) {
			CapturedImageURI = Uri.parse(savedInstanceState.getString("cameraImageUri"));
		}
	}

	/**
	 * Both branches turn the result into a file path through the DATA column and pass it to
	 * ImageCompression; the gallery branch's size figures only go to the log.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		String filePath = "";
		if (requestCode == 1 && resultCode == RESULT_OK) {

			Uri selectedImageUri = imageReturnedIntent.getData();
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
			cursor.moveToFirst();

			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
			cursor.close();

			File origfile = new File(filePath);
			double length_bytes = origfile.length();
			double length_kb = length_bytes / 1024;
			double length_mb = length_kb / 1024;

			System.out.println("The file path is" + filePath);
			System.out.println("The file length is" + length_bytes);
			System.out.println("The file length in kb is" + length_kb);
			System.out.println("The file length in mb is" + length_mb);

			new ImageCompression().execute(filePath);
		} else if (requestCode == 2 && resultCode == RESULT_OK) {
			String[] projection = {MediaStore.Images.Media.DATA};
			// Reads the file path of the row that Camera_Open inserted.
			Cursor cursor = managedQuery(CapturedImageURI, projection, null, null, null);
			int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String picturePath = cursor.getString(column_index_data);
			new ImageCompression().execute(picturePath);
		}
	}

	/**
	 * Reads the ORIENTATION column for a content URI; the result is 0 when the query returns no
	 * cursor, no row or a null value.
	 */
	public int getOrientation(Uri selectedImage) {
		int orientation = 0;
		final String[] projection = new String[]{MediaStore.Images.Media.ORIENTATION};
		final Cursor cursor = getContentResolver().query(selectedImage, projection, null, null, null);
		if (cursor != null) {
			final int orientationColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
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
	 * Returns a rotated copy of the bitmap; on any exception it returns the input bitmap
	 * unchanged.
	 */
	public Bitmap rotateBmp(Bitmap bitmap, int angle) {
		try {

			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);

		} catch (Exception e) {
			e.printStackTrace();
			return bitmap;
		}

	}

	/**
	 * Decodes a small preview in two passes: the first reads only the size, and the second decodes
	 * with a power-of-two sample size that doubles while both halved sides stay at least 150. A
	 * 1280x960 image goes from scale 1 to 2 (halves 640 and 480) and to 4 (halves 320 and 240),
	 * then stops because 960/4/2 is 120, so it decodes at about 320x240. A missing file gives
	 * null.
	 */
	private static Bitmap decodeFile(String picturePath) {
		// Decode image size
		try {
			File f = new File(picturePath);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new FileInputStream(f), null, o);

			// The new size we want to scale to
			final int REQUIRED_SIZE = 150;

			// Find the correct scale value. It should be the power of 2.
			int scale = 1;
			while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE) {
				scale *= 2;
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o.inJustDecodeBounds = false;
			return BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		} catch (FileNotFoundException e) {
		}

		return null;
	}

	/**
	 * Opens the date picker on today. For the from field the minimum is now; for the to field it
	 * is the from date taken from frominsertdate, or one day later when that has no '-'.
	 */
	public void showDialogDate(EditText v) {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		System.out.println("the selected " + mDay);

		DatePickerDialog datepickerdialog = new DatePickerDialog(UpdateItems_Old.this,
				new mDateSetListener(v), mYear, mMonth, mDay);
		if (etidentifier.equals("etfrom")) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

				Calendar c1 = Calendar.getInstance();
				// The 10-second margin keeps the current moment above the minimum, so today stays
				// selectable.
				datepickerdialog.getDatePicker().setMinDate(c1.getTimeInMillis()-10000);
			}
		}
		else if (etidentifier.equals("etto")) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if(frominsertdate.contains("-")){
					String[] dateinsert = frominsertdate.split("-");
					String fromyear = dateinsert[0];
					String frommonth = dateinsert[1];
					String fromday = dateinsert[2];
					Calendar c2 = Calendar.getInstance();
					c2.set(Calendar.YEAR, Integer.parseInt(fromyear));
					// Calendar months count from zero, so the stored month is shifted down by one.
					c2.set(Calendar.MONTH, Integer.parseInt(frommonth) - 1);
					c2.set(Calendar.DAY_OF_MONTH, Integer.parseInt(fromday));
					datepickerdialog.getDatePicker().setMinDate(c2.getTimeInMillis()-10000);
				}
				else{
					Calendar c2 = Calendar.getInstance();
					c2.roll(Calendar.DATE, 1);
					datepickerdialog.getDatePicker().setMinDate(c2.getTimeInMillis()-10000);
				}


			}
		}
		datepickerdialog.show();
	}
	/**
	 * Date-set handler shared by both fields. It builds month/day/year strings for the pick and
	 * for today, converts both through cf.FormatDate1, parses them as MMM-dd-yyyy, and then checks
	 * the pick against today or against the from date depending on etidentifier. A rejected pick
	 * clears the field and its stored dates; a parse error is caught and leaves them as they were.
	 */
	class mDateSetListener implements DatePickerDialog.OnDateSetListener {
		EditText v;

		mDateSetListener(EditText v1) {
			v = v1;
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {
			// monthOfYear is zero-based, hence the +1.
			String pickeddate = cf.checkDigit(monthOfYear+1) + "/" + cf.checkDigit(dayOfMonth)
					+ "/" + cf.checkDigit(year);
			Calendar c = Calendar.getInstance();
			int nowyear = c.get(Calendar.YEAR);
			int nowmonth = c.get(Calendar.MONTH);
			int nowday = c.get(Calendar.DAY_OF_MONTH);
			String date = cf.checkDigit((nowmonth+1))+ "/"+ cf.checkDigit(nowday) + "/" + cf.checkDigit(nowyear);
			String getcurrentdate = cf.FormatDate1(date);
			String getselecteddate = cf.FormatDate1(pickeddate);

			try {
				System.out.println("Inside try");

				SimpleDateFormat sdfrmt = new SimpleDateFormat("MMM-dd-yyyy");
				Date currentdt = sdfrmt.parse(getcurrentdate);
				Date selecteddate = sdfrmt.parse(getselecteddate);
				System.out.println("current date "+currentdt);
				System.out.println("selected date "+selecteddate);
				if(etidentifier.equals("etfrom")){
					// Today itself is accepted as a from date.
					if (currentdt.compareTo(selecteddate) <= 0) {
						System.out.println("inside date if");
						v.setText(getselecteddate);
						fromshowdate = getselecteddate;
						frominsertdate = cf.checkDigit(year) + "-" + cf.checkDigit(monthOfYear+1)
								+ "-" + cf.checkDigit(dayOfMonth);
					} else {
						System.out.println("inside date else");
						cf.show_toast(getResources().getString(R.string.lbl_updateitems_fromdate));
						v.setText("");
						fromshowdate = "";
						frominsertdate = "";
					}
				}

				else if(etidentifier.equals("etto")){
					Date fromdate = sdfrmt.parse(fromshowdate);
					Date selecteddate1 = sdfrmt.parse(getselecteddate);
					System.out.println("from date "+fromdate);
					System.out.println("selected date "+selecteddate1);
					// The to date must be strictly later, so picking the from day again is
					// rejected, matching Check_Validation.
					if (fromdate.compareTo(selecteddate1) < 0) {
						System.out.println("inside date if");
						v.setText(getselecteddate);
						toshowdate = getselecteddate;
						toinsertdate = cf.checkDigit(year) + "-" + cf.checkDigit(monthOfYear+1)
								+ "-" + cf.checkDigit(dayOfMonth);


					} else {
						System.out.println("inside date else");
						cf.show_toast(getResources().getString(R.string.lbl_updateitems_todate));
						v.setText("");
						toshowdate = "";
						toinsertdate = "";
					}
				}
			} catch (Exception e) {

			}
		}
	}
	/**
	 * Compresses the chosen image off the main thread and then shows a preview. The compressed
	 * path becomes strimagepath with imagecheck "true", which UpdateItemsServer reads to attach
	 * the file.
	 */
	public class ImageCompression extends AsyncTask<String, Void, String> {

		private static final float maxHeight = 1280.0f;
		private static final float maxWidth = 1280.0f;

		@Override
		protected String doInBackground(String... strings) {
			System.out.println("The strings[0] is "+strings[0]);
			if (strings.length == 0 || strings[0] == null)
				return null;

			return compressImage(strings[0]);
		}

		/**
		 * decodeFile gives a small preview; a null result means the file could not be read and
		 * shows the corrupted-file toast. The EXIF tag picks a rotation of 90, 180 or 270 degrees,
		 * and any other value leaves 0.
		 */
		protected void onPostExecute(String imagePath) {

			System.out.println("The image path is " + imagePath);

			try {
				Bitmap b = decodeFile(imagePath);
				if (b == null) {
					cf.show_toast(getResources().getString(R.string.lbl_additems_filecorrupted));
				} else {
					int rotate = 0;
					File imageFile = new File(imagePath);
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(imageFile.getAbsolutePath());
						int orientation = exif.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);
						switch (orientation) {
							case ExifInterface.ORIENTATION_ROTATE_270:
								rotate = 270;
								break;
							case ExifInterface.ORIENTATION_ROTATE_180:
								rotate = 180;
								break;
							case ExifInterface.ORIENTATION_ROTATE_90:
								rotate = 90;
								break;
						}
						Bitmap bitmap = rotateBmp(b, rotate);
						ivimage.setBackgroundResource(0);
						ivimage.setImageBitmap(bitmap);
						// The path is recorded only when the EXIF read succeeded; an IOException
						// leaves the previous photo state untouched.
						strimagepath = imagePath;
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
		 * Fits the image into a 1280x1280 box while keeping its aspect ratio. 4000x3000 is wider
		 * than the box's ratio of 1, so it is scaled by 1280/4000 = 0.32 to 1280x960; 3000x4000
		 * becomes 960x1280, and a 2000x2000 square becomes 1280x1280. The scaled, rotated bitmap
		 * is written as a JPEG and its path returned.
		 */
		public String compressImage(String imagePath) {
			Bitmap scaledBitmap = null;

			BitmapFactory.Options options = new BitmapFactory.Options();

			// by setting this field as true, the actual bitmap pixels are not
			// loaded in the memory. Just the bounds are loaded. If
			// you try the use the bitmap here, you will get null.
			options.inJustDecodeBounds = true;
			Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);

			int actualHeight = options.outHeight;
			int actualWidth = options.outWidth;

			// max Height and width values of the compressed image is taken as
			// 1280x1280

			float imgRatio = (float) actualWidth / (float) actualHeight;
			float maxRatio = maxWidth / maxHeight;

			// width and height values are set maintaining the aspect ratio of
			// the image

			if (actualHeight > maxHeight || actualWidth > maxWidth) {
				if (imgRatio < maxRatio) {
					imgRatio = maxHeight / actualHeight;
					actualWidth = (int) (imgRatio * actualWidth);
					actualHeight = (int) maxHeight;
				} else if (imgRatio > maxRatio) {
					imgRatio = maxWidth / actualWidth;
					actualHeight = (int) (imgRatio * actualHeight);
					actualWidth = (int) maxWidth;
				} else {
					actualHeight = (int) maxHeight;
					actualWidth = (int) maxWidth;

				}
			}

			// setting inSampleSize value allows to load a scaled down version of
			// the original image

			options.inSampleSize = calculateInSampleSize(options, actualWidth,
					actualHeight);

			// inJustDecodeBounds set to false to load the actual bitmap
			options.inJustDecodeBounds = false;

			// this options allow android to claim the bitmap memory if it runs low
			// on memory
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[16 * 1024];

			try {
				// load the bitmap from its path
				bmp = BitmapFactory.decodeFile(imagePath, options);
			} catch (OutOfMemoryError exception) {
				exception.printStackTrace();

			}
			try {
				// The target uses RGB_565, two bytes per pixel with no alpha channel.
				scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight,
						Bitmap.Config.RGB_565);
			} catch (OutOfMemoryError exception) {
				exception.printStackTrace();
			}

			// After the full decode, options.outWidth and outHeight describe the sampled bitmap,
			// so these ratios scale it to the target size. The matrix scales around the centre and
			// the bitmap is drawn centred there, so it fills the target exactly.
			float ratioX = actualWidth / (float) options.outWidth;
			float ratioY = actualHeight / (float) options.outHeight;
			float middleX = actualWidth / 2.0f;
			float middleY = actualHeight / 2.0f;

			Matrix scaleMatrix = new Matrix();
			scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

			Canvas canvas = new Canvas(scaledBitmap);
			canvas.setMatrix(scaleMatrix);
			canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2,
					middleY - bmp.getHeight() / 2, new Paint(
							Paint.FILTER_BITMAP_FLAG));

			// The sampled bitmap is recycled once it has been drawn into the target.
			if (bmp != null) {
				bmp.recycle();
			}

			// check the rotation of the image and display it properly
			ExifInterface exif;
			try {
				exif = new ExifInterface(imagePath);

				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, 0);
				Matrix matrix = new Matrix();
				// EXIF values 6, 3 and 8 mean the picture must be turned 90, 180 and 270 degrees
				// to stand upright.
				if (orientation == 6) {
					matrix.postRotate(90);
				} else if (orientation == 3) {
					matrix.postRotate(180);
				} else if (orientation == 8) {
					matrix.postRotate(270);
				}
				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
						scaledBitmap.getWidth(), scaledBitmap.getHeight(),
						matrix, true);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Writes at JPEG quality 80 to a new timestamped file; the path is returned even when
			// opening the file fails.
			FileOutputStream out = null;
			String filename = getFilename();
			try {
				out = new FileOutputStream(filename);
				// write the compressed bitmap at the destination specified by
				// filename.
				scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			return filename;

		}

		/**
		 * Picks a sample size near the ratio of actual to requested size by taking the smaller of
		 * the rounded height and width ratios, then raises it until the sampled pixel count is at
		 * most twice the requested area. For 4000x3000 against 1280x960 both ratios round 3.125 to
		 * 3, and 12,000,000 / 9 = 1,333,333 is below 2,457,600, so 3 is returned.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options,
										 int reqWidth, int reqHeight) {
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				final int heightRatio = Math.round((float) height
						/ (float) reqHeight);
				final int widthRatio = Math
						.round((float) width / (float) reqWidth);
				inSampleSize = (heightRatio < widthRatio) ? heightRatio
						: widthRatio;
			}
			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}

			return inSampleSize;
		}

		/**
		 * Creates the output folder on external storage if needed and names the file after the
		 * current time in milliseconds.
		 */
		public String getFilename() {
			File file = new File(Environment.getExternalStorageDirectory() + "/Kettle/Files/Compressed");
			if (!file.exists()) {
				file.mkdirs();
			}
			return file.getAbsolutePath() + "/" + "IMG_"
					+ String.valueOf(System.currentTimeMillis()) + ".jpg";
		}
	}
	/**
	 * Starts DeleteItems when the view with id lldelete is clicked; other ids do nothing.
	 */
	public void clicker(View v) {
		switch (v.getId()) {
			case R.id.lldelete:
				new DeleteItems().execute();
				break;
		}
	}

	/**
	 * Posts a deletion for itemid. On "status" "true" it shows the server message, closes the
	 * running Items2 through its static act reference, starts a new one and closes this screen.
	 * status_code 403 asks to update the app, 204 shows the session-expired dialog, 402 opens
	 * ExpiryDialog with the subscription message, and other codes show error_msg.
	 */
	class DeleteItems extends AsyncTask<Void, String, String> {
		/**
		 * "error" when the request throws or the body stream is null; that shows the server-down
		 * toast.
		 */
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
				// Relaxes the StrictMode thread policy on this worker thread before the network
				// call.
				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
				HttpPost httppost = new HttpPost(AppConfig.deleteitems);
				MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
				reqEntity.addPart("itemid", new StringBody(itemid));
				reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
				reqEntity.addPart("osname", new StringBody("android"));
				httppost.setEntity(reqEntity);
				org.apache.http.HttpResponse response1 = httpclient.execute(httppost);
				HttpEntity resEntity1 = response1.getEntity();
				InputStream inputStream = resEntity1.getContent();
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
				// Runs whether the request succeeded or threw, so the client's connections are
				// released either way.
				httpclient.getConnectionManager().shutdown();
			}
			// The body travels through the response field, not through the return value.
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");
			if(response.equals("error")){
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			}
			else {
				try {
					JSONObject resJson = new JSONObject(response);
					String status = resJson.getString("status");
					String status_code = resJson.getString("status_code");
					String error_msg = resJson.getString("error_msg");
					if (status.equals("true")) {
						cf.show_toast(error_msg);
						Items2.act.finish();
						Intent i = new Intent(UpdateItems_Old.this,Items2.class);
						startActivity(i);
						finish();
					}
					else if(status_code.equals("403")){
						new UpdateAppDialog(UpdateItems_Old.this).DialogUpdate();
					}
					else if(status_code.equals("204")){
						new InvalidAccessToken(UpdateItems_Old.this).ShowSessionOut();
					}
					else if (status_code.equals("402")) {
						String warning_msg = resJson.getString("subscription_message");
						// The value is discarded, but getString throws when the key is absent, so
						// a 402 reply without expiry_datetime ends in the JSON error toast.
						resJson.getString("expiry_datetime");
						Intent intent = new Intent(getBaseContext(),	ExpiryDialog.class);
						intent.putExtra("classname","");
						intent.putExtra("subscription_message", warning_msg);
						startActivity(intent);
					}
					else {
						cf.show_toast(error_msg);
					}
				} catch (JSONException e) {
					cf.show_toast(getResources().getString(R.string.lbl_updateitems_deleteitems));
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Back closes the screen directly, the same as the toolbar arrow.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Posts the whole edited item, using the fields that Check_Validation filled just before
	 * starting it, and handles the reply codes the same way DeleteItems does.
	 */
	class UpdateItemsServer extends AsyncTask<Void, String, String> {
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
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
				HttpPost httppost = new HttpPost(AppConfig.updateitems);
				Charset chars = Charset.forName("UTF-8");
				MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
				reqEntity.addPart("itemid", new StringBody(itemid));
				reqEntity.addPart("name", new StringBody(stritemname));
				reqEntity.addPart("brand", new StringBody(strbrand));
				reqEntity.addPart("description", new StringBody(strshortdescription));
				reqEntity.addPart("borrow", new StringBody(strborrow));
				reqEntity.addPart("buy", new StringBody(strbuy));
				reqEntity.addPart("rent", new StringBody(strrent));
				reqEntity.addPart("sell", new StringBody(strsell));
				reqEntity.addPart("lend", new StringBody(strlend));
				reqEntity.addPart("rentout", new StringBody(strrentout));
				reqEntity.addPart("giveaway", new StringBody(strgiveaway));
				reqEntity.addPart("notavailable", new StringBody(strnotavailable));
				// Only the price parts get an explicit UTF-8 charset, which keeps the currency
				// symbol prefixed to them intact.
				reqEntity.addPart("sale_price", new StringBody(strsaleprice,chars));
				reqEntity.addPart("rental_price", new StringBody(strrentalprice,chars));
				reqEntity.addPart("from_duration", new StringBody(strfrom));
				reqEntity.addPart("to_duration", new StringBody(strto));
				reqEntity.addPart("max_time", new StringBody(strmaxtime));
				reqEntity.addPart("created_datetime", new StringBody(created_datetime));
				reqEntity.addPart("image_url", new StringBody(image_url));
				reqEntity.addPart("imagecheck", new StringBody(imagecheck));
				reqEntity.addPart("share_item_with", new StringBody(share_item_with));
				reqEntity.addPart("loops", new StringBody(loops));
				reqEntity.addPart("item_type_change", new StringBody(item_type_change));
				reqEntity.addPart("share_item_with_change", new StringBody(share_item_with_change));
				reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
				reqEntity.addPart("osname", new StringBody("android"));
				// The file part is added only for a new compressed photo; otherwise the server
				// gets image_url alone, which is empty if the photo was removed.
				if (imagecheck.equals("true")) {
					File imageFile1 = new File(strimagepath);
					reqEntity.addPart("uploaded_file", new FileBody(imageFile1));
				}
				httppost.setEntity(reqEntity);
				org.apache.http.HttpResponse response1 = httpclient.execute(httppost);
				HttpEntity resEntity1 = response1.getEntity();
				InputStream inputStream = resEntity1.getContent();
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

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");
			if(response.equals("error")){
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			}
			else {
				try {
					JSONObject resJson = new JSONObject(response);
					String status = resJson.getString("status");
					String status_code = resJson.getString("status_code");
					String error_msg = resJson.getString("error_msg");
					if (status.equals("true")) {
						cf.show_toast(error_msg);
						// classname picks the exit: "Items2" sets Items2.resultcode to RESULT_OK
						// and closes; "SearchResults" closes the search screen and opens Items2.
						// Any other value leaves this screen open after the toast.
						if(classname.equals("Items2")){
                            Items2.resultcode = RESULT_OK;
                            finish();
                        }
						else if(classname.equals("SearchResults")){
                            SearchResults.act.finish();
                            Intent i = new Intent(UpdateItems_Old.this,Items2.class);
                            startActivity(i);
                            finish();
                        }

					}
					else if(status_code.equals("403")){
						new UpdateAppDialog(UpdateItems_Old.this).DialogUpdate();
					}
					else if(status_code.equals("204")){
						new InvalidAccessToken(UpdateItems_Old.this).ShowSessionOut();
					}
					else if (status_code.equals("402")) {
						String warning_msg = resJson.getString("subscription_message");
						resJson.getString("expiry_datetime");
						Intent intent = new Intent(getBaseContext(),	ExpiryDialog.class);
						intent.putExtra("classname","");
						intent.putExtra("subscription_message", warning_msg);
						startActivity(intent);
					}
					else {
						cf.show_toast(error_msg);
					}
				} catch (JSONException e) {
					cf.show_toast(getResources().getString(R.string.lbl_updateitems_items));
					e.printStackTrace();
				}
			}
		}
	}


	/**
	 * Looks up the country code from a public IP geolocation service and sets the currency symbol
	 * and price hints, without the " Per Day" suffix, before calling Get_Show_Values. A request
	 * exception leaves response empty rather than "error", so JSONObject("") throws and the catch
	 * falls back to the default locale; each of the three branches ends in Get_Show_Values.
	 */
	class GetCountryCode extends AsyncTask<Void, String, String> {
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
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
				HttpGet httpget = new HttpGet("http://ip-api.com/json");
				org.apache.http.HttpResponse response1 = httpclient.execute(httpget);
				HttpEntity resEntity1 = response1.getEntity();
				InputStream inputStream = resEntity1.getContent();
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

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");
			if(response.equals("error")){
				Currency currency = Currency.getInstance(Locale.getDefault());
				strcurrencysymbol = currency.getSymbol();
				System.out.println("Currency Symbol:"+strcurrencysymbol);
				textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) +  " (" + strcurrencysymbol+")");
				textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol+")");
				Get_Show_Values();
			}
			else {
				try {
					JSONObject resJson = new JSONObject(response);
					String countrycode = resJson.getString("countryCode");
					Currency currency = Currency.getInstance(new Locale("EN", countrycode));
					strcurrencysymbol = currency.getSymbol();
					System.out.println("Currency Symbol:"+strcurrencysymbol);
					textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) +  " (" + strcurrencysymbol+")");
					textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol+")");
					Get_Show_Values();
				} catch (JSONException e) {
					e.printStackTrace();
					Currency currency = Currency.getInstance(Locale.getDefault());
					strcurrencysymbol = currency.getSymbol();
					System.out.println("Currency Symbol:"+strcurrencysymbol);
					textInputLayoutsaleprice.setHint(getResources().getString(R.string.lbl_saleprice) +  " (" + strcurrencysymbol+")");
					textInputLayoutrentalprice.setHint(getResources().getString(R.string.lbl_rentalprice) + " (" + strcurrencysymbol+")");
					Get_Show_Values();

				}
			}
		}
	}

	/**
	 * Fetches the user's loops. On success it fills the parallel id and name lists with the
	 * "0"/"All Loops" sentinel first, gives the names to the spinner, selects "All Loops" and
	 * defaults loops to the real ids, then calls Get_Show_Values, which may replace loops with the
	 * saved value. A count of zero or empty data skips the lists, but Get_Show_Values still runs.
	 * On a server error or another status the form is not filled.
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
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
				HttpPost httppost = new HttpPost(AppConfig.getloops2);

				MultipartEntity reqEntity = new MultipartEntity();
				reqEntity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				reqEntity.addPart("userid", new StringBody(shardPreference.getuserid()));
				reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
				reqEntity.addPart("osname", new StringBody("android"));
				httppost.setEntity(reqEntity);
				org.apache.http.HttpResponse response1 = httpclient.execute(httppost);
				HttpEntity resEntity1 = response1.getEntity();
				InputStream inputStream = resEntity1.getContent();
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

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress dialog shown in onPreExecute is closed before any outcome is handled.
			cf.progressdialog.dismiss("");
			if(response.equals("error")){
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			}
			else {
				try {
					JSONObject resJson = new JSONObject(response);
					String status = resJson.getString("status");
					String status_code = resJson.getString("status_code");
					if (status.equals("true")) {
						String countstr = resJson.getString("count");
						loopscount = Integer.parseInt(countstr);
						jarr = resJson.getJSONArray("data");
						// Cleared before refilling so the lists match this response.
						arrayListloopid.clear();
						arrayListloopname.clear();
						if (Integer.parseInt(countstr) >= 1 && jarr.length() >= 1) {

							arrayListloopid.add("0");
							arrayListloopname.add("All Loops");
							for (int i = 0; i < jarr.length(); i++) {
								JSONObject jsobjt = jarr.getJSONObject(i);
								String loopid = jsobjt.getString("loopid");
								String loopname = jsobjt.getString("loopname");
								arrayListloopid.add(loopid);
								arrayListloopname.add(loopname);
							}
							multichoiceSpinner.setItems(arrayListloopname);
							// Registers this activity so selectedIndices receives the user's
							// picks.
							multichoiceSpinner.setListener(UpdateItems_Old.this);
							String txt[] = {"All Loops"};
							multichoiceSpinner.setSelection(txt);
							// Appends the ids after the sentinel to loops, starting from its empty
							// initial value: ids "0","7","9","12" give "7,9,12".
							for(int x=1;x<arrayListloopid.size();x++){
								if(x == arrayListloopid.size()-1){
									loops += arrayListloopid.get(x);
								}
								else {
									loops += arrayListloopid.get(x) + ",";
								}
							}
						}
						Get_Show_Values();
					}
					else if(status_code.equals("403")){
						new UpdateAppDialog(UpdateItems_Old.this).DialogUpdate();
					}
					else if(status_code.equals("204")){
						new InvalidAccessToken(UpdateItems_Old.this).ShowSessionOut();
					}
					else if (status_code.equals("402")) {
						String warning_msg = resJson.getString("subscription_message");
						resJson.getString("expiry_datetime");
						Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
						intent.putExtra("classname", "");
						intent.putExtra("subscription_message", warning_msg);
						startActivity(intent);
					}
					else {
						String error_msg = resJson.getString("error_msg");
						cf.show_toast(error_msg);
					}
				} catch (JSONException e) {
					cf.show_toast(getResources().getString(R.string.lbl_updateitems_myloops));
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Hides the keyboard when a touch ends or moves outside the focused EditText. The raw screen
	 * coordinates are shifted into the coordinates of the view's parent: with the view's screen x
	 * at 100 and its left at 20, a touch at raw x 50 gives 50 + 20 - 100 = -30, which is left of
	 * 20, so the keyboard is hidden. The event is then dispatched normally in either case.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		View view = getCurrentFocus();

		// Hide the keyboard when a touch ends or moves outside the focused text field
		if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE)
				&& view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
			int scrcoords[] = new int[2];
			view.getLocationOnScreen(scrcoords);
			float x = ev.getRawX() + view.getLeft() - scrcoords[0];
			float y = ev.getRawY() + view.getTop() - scrcoords[1];

			if (x < view.getLeft() || x > view.getRight()
					|| y < view.getTop() || y > view.getBottom()) {
				hideKeyboard(this);
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Uses the decor view's window token, so it does not depend on a focused view; each level is
	 * null-checked first.
	 */
	public static void hideKeyboard(Activity ctx) {

		if (ctx != null) {
			if (ctx.getWindow() != null) {
				if (ctx.getWindow().getDecorView() != null) {
					InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(ctx.getWindow().getDecorView().getWindowToken(), 0);
				}

			}
		}
	}
}
