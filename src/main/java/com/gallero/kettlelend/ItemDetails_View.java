/*
 * Shows one lendable item that the calling screen passes in the intent as a parcelable under
 * "obj", and lets the user delete it. onCreate binds every view and then calls Show_Details, which
 * copies the item's values into fields, fills the text views and shows only the checkboxes and
 * sections that have data. It also lists the item's loop names and loads its image URLs into up to
 * five image slots. The delete menu option runs DeleteItems, which posts the itemid saved by
 * Show_Details to the server off the main thread. On success the screen sets RESULT_OK and closes;
 * on failure it shows a dialog, a screen or a toast chosen by the returned status_code.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is filled by onCreate and Show_Details before any menu action can run, so
 * DeleteItems can rely on itemid and the views being set.
 */
public class ItemDetails_View extends AppCompatActivity {
	
	TextView tvitemname,tvquantity,tvbrandtitle,tvbrand,tvshortdescriptiontitle,tvshortdescription,
	tvsalepricetitle,tvsaleprice,tvrentalpricetitle,tvrentalprice,tvfromdurationtitle,tvfromduration,tvtodurationtitle,tvtoduration,
	tvmaxtimetitle,tvmaxtime,tvitemnotavailable,tvinloopstitle,tvinloops,tvitemsetup,tvitemdetails,tvsaledetails,tvrentaldetails,
	tvitemavailability,tvinloopsdetails;
	public ImageView ivimage1,ivimage2,ivimage3,ivimage4,ivimage5;
	public LinearLayout llimage1,llimage2,llimage;
	LinearLayout llbrand,llfromduration,llmaxtime,llrentalprice,llsaleprice,llshortdescription,lltoduration,llinloops,
	llsaledetails,llrentaldetails,llitemavailability,llinloopdetails;
	/**
	 * The item passed by the caller; Show_Details and the image listing click both read it, so
	 * both need it to be set from the intent extras.
	 */
	Items_Model item;
	/**
	 * Copies of the item's values, taken once in Show_Details. Each flag (borrow, buy, rent and
	 * the rest) counts as set only when it equals "1". itemid is the key later sent in the delete
	 * request.
	 */
	String itemid, userid, name, quantity, brand, description,borrow,buy,rent,sell,lend,rentout,giveaway,notavailable,
	sale_price, rental_price, from_duration, to_duration, max_time, image_url, created_datetime;
	/**
	 * Starts empty but Show_Details replaces both values with the item's own.
	 */
	String share_item_with = "", loops = "";
	
	/**
	 * Supplies the access token and user id that DeleteItems sends with each request.
	 */
	Shared_Preference shardPreference = null;
	
	/**
	 * Gives the shared medium typeface, the progress dialog, toasts and the app version string
	 * used below.
	 */
	CommonFunction cf;
	CheckBox cbborrow,cbbuy,cbrent,cbsell,cblend,cbrentout,cbgiveaway,cbnotavailable;
	
	Toolbar toolbar;
	ProgressBar progressBar;
	
	AlertDialog dialog1;
	
	/**
	 * The title set here is a placeholder; Show_Details replaces it with the item name once the
	 * item is read.
	 */
	public void initToolBar(){
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle("View Item");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// setStatusBarColor only exists from Lollipop on, and the system draws the color only when
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so both calls sit behind the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightBlue_Dark));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, and initToolBar must run
		// before Show_Details because Show_Details writes the toolbar title.
		setContentView(R.layout.itemdetails_view);
		cf=new CommonFunction(this);
		shardPreference = new Shared_Preference(this);
		initToolBar();
		
		// item stays null when the intent has no extras, and Show_Details reads it without a
		// check.
		if (getIntent().getExtras() != null) {
			item = getIntent().getParcelableExtra("obj");
		}
		
		/*
		 * Find the ID's for different controls
		 */
		tvitemname = (TextView) findViewById(R.id.tvitemname);
		tvquantity = (TextView) findViewById(R.id.tvquantity);
		tvbrandtitle = (TextView) findViewById(R.id.tvbrandtitle);
		tvbrand = (TextView) findViewById(R.id.tvbrand);
		tvshortdescriptiontitle = (TextView) findViewById(R.id.tvshortdescriptiontitle);
		tvshortdescription = (TextView) findViewById(R.id.tvshortdescription);
		tvsalepricetitle = (TextView) findViewById(R.id.tvsalepricetitle);
		tvsaleprice = (TextView) findViewById(R.id.tvsaleprice);
		tvrentalpricetitle = (TextView) findViewById(R.id.tvrentalpricetitle);
		tvrentalprice = (TextView) findViewById(R.id.tvrentalprice);
		tvfromdurationtitle = (TextView) findViewById(R.id.tvfromdurationtitle);
		tvfromduration = (TextView) findViewById(R.id.tvfromduration);
		tvtodurationtitle = (TextView) findViewById(R.id.tvtodurationtitle);
		tvtoduration = (TextView) findViewById(R.id.tvtoduration);
		tvmaxtimetitle = (TextView) findViewById(R.id.tvmaxtimetitle);
		tvmaxtime = (TextView) findViewById(R.id.tvmaxtime);
		tvitemnotavailable = (TextView) findViewById(R.id.tvitemnotavailable);
		tvinloopstitle = (TextView) findViewById(R.id.tvinloopstitle);
		tvinloops = (TextView) findViewById(R.id.tvinloops);
		tvitemsetup = (TextView) findViewById(R.id.tvitemsetup);
		tvitemdetails = (TextView) findViewById(R.id.tvitemdetails);
		tvsaledetails = (TextView) findViewById(R.id.tvsaledetails);
		tvrentaldetails = (TextView) findViewById(R.id.tvrentaldetails);
		tvitemavailability = (TextView) findViewById(R.id.tvitemavailability);
		tvinloopsdetails = (TextView) findViewById(R.id.tvinloopsdetails);
		ivimage1 = (ImageView) findViewById(R.id.ivimage1);
		ivimage2 = (ImageView) findViewById(R.id.ivimage2);
		ivimage3 = (ImageView) findViewById(R.id.ivimage3);
		ivimage4 = (ImageView) findViewById(R.id.ivimage4);
		ivimage5 = (ImageView) findViewById(R.id.ivimage5);
		llimage = (LinearLayout) findViewById(R.id.llimage);
		llimage1 = (LinearLayout) findViewById(R.id.llimage1);
		llimage2 = (LinearLayout) findViewById(R.id.llimage2);
		cbborrow=(CheckBox)findViewById(R.id.cbborrow);
		cbbuy=(CheckBox)findViewById(R.id.cbbuy);
		cbrent=(CheckBox)findViewById(R.id.cbrent);
		cbsell=(CheckBox)findViewById(R.id.cbsell);
		cblend=(CheckBox)findViewById(R.id.cblend);
		cbrentout=(CheckBox)findViewById(R.id.cbrentout);
		cbgiveaway=(CheckBox)findViewById(R.id.cbgiveaway);
		cbnotavailable=(CheckBox)findViewById(R.id.cbnotavailable);
		llbrand = (LinearLayout) findViewById(R.id.llbrand);
		llfromduration = (LinearLayout) findViewById(R.id.llfromduration);
		llmaxtime = (LinearLayout) findViewById(R.id.llmaxtime);
		llrentalprice = (LinearLayout) findViewById(R.id.llrentalprice);
		llsaleprice = (LinearLayout) findViewById(R.id.llsaleprice);
		llshortdescription = (LinearLayout) findViewById(R.id.llshortdescription);
		lltoduration = (LinearLayout) findViewById(R.id.lltoduration);
		llinloops = (LinearLayout) findViewById(R.id.llinloops);
		llsaledetails = (LinearLayout) findViewById(R.id.llsaledetails);
		llrentaldetails = (LinearLayout) findViewById(R.id.llrentaldetails);
		llitemavailability = (LinearLayout) findViewById(R.id.llitemavailability);
		llinloopdetails = (LinearLayout) findViewById(R.id.llinloopdetails);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		
		tvitemname.setTypeface(cf.tfmedium);
		tvbrandtitle.setTypeface(cf.tfmedium);
		tvbrand.setTypeface(cf.tfmedium);
		tvshortdescriptiontitle.setTypeface(cf.tfmedium);
		tvshortdescription.setTypeface(cf.tfmedium);
		tvsalepricetitle.setTypeface(cf.tfmedium);
		tvsaleprice.setTypeface(cf.tfmedium);
		tvrentalpricetitle.setTypeface(cf.tfmedium);
		tvrentalprice.setTypeface(cf.tfmedium);
		tvfromdurationtitle.setTypeface(cf.tfmedium);
		tvfromduration.setTypeface(cf.tfmedium);
		tvtodurationtitle.setTypeface(cf.tfmedium);
		tvtoduration.setTypeface(cf.tfmedium);
		tvmaxtimetitle.setTypeface(cf.tfmedium);
		tvmaxtime.setTypeface(cf.tfmedium);
		tvitemnotavailable.setTypeface(cf.tfmedium);
		tvinloopstitle.setTypeface(cf.tfmedium);
		tvinloops.setTypeface(cf.tfmedium);
		tvitemsetup.setTypeface(cf.tfmedium);
		tvitemdetails.setTypeface(cf.tfmedium);
		tvsaledetails.setTypeface(cf.tfmedium);
		tvrentaldetails.setTypeface(cf.tfmedium);
		tvitemavailability.setTypeface(cf.tfmedium);
		tvinloopsdetails.setTypeface(cf.tfmedium);
		
		// A tap on the image area opens the image listing screen and hands it the same item object
		// under the same "obj" key this screen reads.
		llimage.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent takePictureIntent = new Intent(ItemDetails_View.this,
						ImageListing_View.class);
				Bundle bundle = new Bundle();
				bundle.putParcelable("obj", item);
				takePictureIntent.putExtras(bundle);
				startActivity(takePictureIntent);
			}
		});
		
		// Runs last, because it needs every view above to be bound already.
		Show_Details();
	}
	
	/**
	 * Fills the screen from item in three passes: plain text, flag checkboxes, then optional
	 * sections and images. Sections are only ever switched to VISIBLE here and never to GONE, so a
	 * section with no data keeps whatever visibility the layout gives it.
	 */
	private void Show_Details() {
		itemid = item.get_itemid();
		userid = item.get_userid();
		name = item.get_name();
		quantity = item.get_quantity();
		brand = item.get_brand();
		description = item.get_description();
		
		borrow=item.get_borrow();
		buy=item.get_buy();
		rent=item.get_rent();
		sell=item.get_sell();
		lend=item.get_lend();
		rentout=item.get_rentout();
		giveaway=item.get_giveaway();
		notavailable=item.get_notavailable();
		
		sale_price = item.get_sale_price();
		rental_price = item.get_rental_price();
		from_duration = item.get_from_duration();
		to_duration = item.get_to_duration();
		max_time = item.get_max_time();
		image_url = item.get_image_url();
		created_datetime = item.get_created_datetime();
		share_item_with = item.get_share_item_with();
		loops = item.get_loops();
		
		toolbar.setTitle(name);
		tvitemname.setText(name);
		tvquantity.setText(quantity);
		tvbrand.setText(brand);
		tvshortdescription.setText(description);
		tvsaleprice.setText(sale_price);
		tvrentalprice.setText(rental_price);
		tvfromduration.setText(from_duration);
		tvtoduration.setText(to_duration);
		tvmaxtime.setText(max_time);
		
		// Each flag checkbox is shown only for the exact string "1"; "0", "" or any other value
		// hides it with GONE, so it takes no space.
		if(sell.equals("1")){
			cbsell.setVisibility(View.VISIBLE);
		}else{
			cbsell.setVisibility(View.GONE);
		}
		
		if(lend.equals("1")){
			cblend.setVisibility(View.VISIBLE);
		}else{
			cblend.setVisibility(View.GONE);
		}
		
		if(rentout.equals("1")){
			cbrentout.setVisibility(View.VISIBLE);
		}else{
			cbrentout.setVisibility(View.GONE);
		}
		
		if(giveaway.equals("1")){
			cbgiveaway.setVisibility(View.VISIBLE);
		}else{
			cbgiveaway.setVisibility(View.GONE);
		}
		
		if(notavailable.equals("1")){
			cbnotavailable.setVisibility(View.VISIBLE);
		}else{
			cbnotavailable.setVisibility(View.GONE);
		}
		
		if(borrow.equals("1")){
			cbborrow.setVisibility(View.VISIBLE);
		}else{
			cbborrow.setVisibility(View.GONE);
		}
		
		if(buy.equals("1")){
			cbbuy.setVisibility(View.VISIBLE);
		}else{
			cbbuy.setVisibility(View.GONE);
		}
		
		if(rent.equals("1")){
			cbrent.setVisibility(View.VISIBLE);
		}else{
			cbrent.setVisibility(View.GONE);
		}
		
		// An empty brand leaves its row as the layout set it; the same rule holds for each
		// optional field below.
		if (!brand.equals("")) {
			llbrand.setVisibility(View.VISIBLE);
		}
		
		
		if (!description.equals("")) {
			llshortdescription.setVisibility(View.VISIBLE);
		}
		
		if (!sale_price.equals("")) {
			llsaleprice.setVisibility(View.VISIBLE);
			llsaledetails.setVisibility(View.VISIBLE);
		}
		
		if (!rental_price.equals("")) {
			llrentalprice.setVisibility(View.VISIBLE);
			llrentaldetails.setVisibility(View.VISIBLE);
		}
		
		// The availability heading is shared by from_duration, to_duration and max_time, so any
		// one of the three being non-empty reveals it, and a second or third match just sets
		// VISIBLE again.
		if (!from_duration.equals("")) {
			llfromduration.setVisibility(View.VISIBLE);
			llitemavailability.setVisibility(View.VISIBLE);
		}
		
		if (!to_duration.equals("")) {
			lltoduration.setVisibility(View.VISIBLE);
			llitemavailability.setVisibility(View.VISIBLE);
		}
		
		if (!max_time.equals("")) {
			llmaxtime.setVisibility(View.VISIBLE);
			llitemavailability.setVisibility(View.VISIBLE);
		}
		
		// get_loopname holds a JSON array of names. A null or empty value skips the loops section,
		// and text that is not a JSON array is caught below with the section left as it was.
		if (item.get_loopname() != null
				&& !"".equals(item.get_loopname())) {
			JSONArray array;
			try {
				array = new JSONArray(item.get_loopname());
				// An empty array shows nothing. With at least one name the built string is
				// guaranteed to end in ", ", so cutting two characters is always in range.
				if (array.length() >= 1) {
					llinloops.setVisibility(View.VISIBLE);
					tvinloops.setVisibility(View.VISIBLE);
					llinloopdetails.setVisibility(View.VISIBLE);
					
					tvinloops.setText("");
					String loopnames = "";
					for (int i = 0; i < array.length(); i++) {
						loopnames = loopnames + array.getString(i) + ", ";
					}
					/** Remove the , sign at the end of string */
					String loopnames1 = loopnames.substring(0, loopnames.length() - 2);
					tvinloops.setText(loopnames1);
				}
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
		}
		
		
		List<Images_Model> arraylistimages = item.get_arraylistimages();
		
		// Picks how many image rows to show. With 0 to 2 images only the first row shows (for
		// example 2 gives llimage2 GONE); with 3 or more both rows show.
		if (arraylistimages.size() < 3) {
			llimage1.setVisibility(View.VISIBLE);
			llimage2.setVisibility(View.GONE);
			
		} else {
			llimage1.setVisibility(View.VISIBLE);
			llimage2.setVisibility(View.VISIBLE);
		}
		
		
		// Each image goes into the first slot, in order 1 to 5, that is still GONE, and that slot
		// is then made VISIBLE so the next image falls through to the next one. When there are
		// more than five images the extras match no branch and are skipped.
		for (int i = 0; i < arraylistimages.size(); i++) {
			Images_Model temp = arraylistimages.get(i);
			
			if (ivimage1.getVisibility() == View.GONE) {
				ivimage1.setVisibility(View.VISIBLE);
				// Glide loads and center-crops the URL and caches it on disk. Either listener
				// callback hides the progress bar at the first finished load, success or failure.
				// Returning false lets Glide still set the image or error drawable on the view
				// itself.
				Glide.with(this)
						.load(temp.get_imageurl())
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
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
						}).into(ivimage1);
				
			} else if (ivimage2.getVisibility() == View.GONE) {
				ivimage2.setVisibility(View.VISIBLE);
				Glide.with(this)
						.load(temp.get_imageurl())
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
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
						}).into(ivimage2);
				
			} else if (ivimage3.getVisibility() == View.GONE) {
				ivimage3.setVisibility(View.VISIBLE);
				Glide.with(this)
						.load(temp.get_imageurl())
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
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
						}).into(ivimage3);
				
			} else if (ivimage4.getVisibility() == View.GONE) {
				ivimage4.setVisibility(View.VISIBLE);
				Glide.with(this)
						.load(temp.get_imageurl())
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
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
						}).into(ivimage4);
				
			} else if (ivimage5.getVisibility() == View.GONE) {
				ivimage5.setVisibility(View.VISIBLE);
				Glide.with(this)
						.load(temp.get_imageurl())
						.centerCrop()
						.diskCacheStrategy(DiskCacheStrategy.ALL)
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
						}).into(ivimage5);
				
			}
		}
	}
	
	/**
	 * Adds the delete action from R.menu.menu_delete2 to the toolbar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_delete2, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		switch (id) {
			// The delete starts at once with no confirmation, and each tap starts a separate
			// DeleteItems task.
			case R.id.menu_delete:
				new DeleteItems().execute();
				return true;
		}
		// Other items, including the toolbar's home action, go to the default handling.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Deleting items
	 */
	class DeleteItems extends AsyncTask<Void, String, String> {
		/**
		 * Holds the outcome for onPostExecute: the raw server text on success, or "error" when the
		 * request throws or returns no body.
		 */
		String response = "";
		
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown before the request starts and dismissed in onPostExecute, so it covers the
			// whole network call.
			cf.progressdialog.show("");
		}
		
		@SuppressWarnings("deprecation")
		@Override
		protected String doInBackground(Void... arg0) {
			
			HttpClient mHttpClient = new DefaultHttpClient();
			try {
				System.out.println("In Background...");
				
				// Relaxes the thread policy for this thread before the network call; the call
				// itself already runs on the task's background thread.
				if (Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
							.permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
				
				// Builds a multipart form with five text parts: the stored access token and user
				// id, the itemid set by Show_Details, the app version, and the fixed os name
				// "android".
				HttpPost mPost = new HttpPost(AppConfig.deleteitems);
				MultipartEntity mEntity = new MultipartEntity();
				
				mEntity.addPart("accesstoken",
						new StringBody(shardPreference.getaccesstoken()));
				mEntity.addPart("userid",
						new StringBody(shardPreference.getuserid()));
				mEntity.addPart("itemid", new StringBody(itemid));
				mEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
				mEntity.addPart("osname", new StringBody("android"));
				mPost.setEntity(mEntity);
				
				HttpResponse mResponse1 = null;
				// Any IOException or other exception from here to the end of the read lands in the
				// catch below, which sets response to "error".
				mResponse1 = mHttpClient.execute(mPost);
				
				InputStream content = mResponse1.getEntity().getContent();
				
				if (content != null) {
					response = convertInputStreamToString(content);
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
				// always released.
				mHttpClient.getConnectionManager().shutdown();
			}
			
			return null;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");
			
			// doInBackground always returns null, so the outcome is read from the response field.
			if (response.equals("error")) {
				// The "error" marker covers both a failed request and an empty body, and both show
				// the same server-down message.
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			} else {
				
				// Parse the result
				try {
					// The reply must be a JSON object with "status", "status_code" and
					// "error_msg". Any missing key or non-JSON text throws JSONException and falls
					// to the generic delete-failure toast.
					JSONObject json = new JSONObject(response);
					
					String status = json.getString("status");
					String status_code = json.getString("status_code");
					String error_msg = json.getString("error_msg");
					
					// If status is true, then continue
					// Else, stop
					if (status.equals("true")) {
						
						cf.show_toast(error_msg);
						
						/**
						 * Report the deletion to the calling activity
						 */
						Intent intent = new Intent();
						// Tells the activity that started this one, with a plain intent and no
						// extras, that the item was deleted, then closes this screen.
						setResult(RESULT_OK, intent);
						finish();
						
					} else {
						// status_code picks the failure path: "403" opens the update-app dialog,
						// "204" the session-expired handling, "402" the subscription expiry
						// screen, and any other code toasts error_msg.
						if (status_code.equals("403")) {
							new UpdateAppDialog(ItemDetails_View.this)
									.DialogUpdate();
						} else if (status_code.equals("204")) {
							new InvalidAccessToken(ItemDetails_View.this)
									.ShowSessionOut();
							
						} else if (status_code.equals("402")) {
							// A 402 reply must also carry "subscription_message" and
							// "expiry_datetime". The second value is only read, but if either key
							// is missing getString throws and the generic failure toast shows
							// instead.
							String subscriptionmessage = json.getString("subscription_message");
							json.getString("expiry_datetime");
							// Started from the base context with an empty "classname" extra plus
							// the server's message, so the expiry screen gets only those two
							// values.
							Intent intent = new Intent(getBaseContext(), ExpiryDialog.class);
							intent.putExtra("classname", "");
							intent.putExtra("subscription_message", subscriptionmessage);
							startActivity(intent);
						} else {
							cf.show_toast(error_msg);
						}
					}
					
				} catch (JSONException e) {
					cf.show_toast(getResources().getString(
							R.string.lbl_updateitems_deleteitems));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * readLine drops line breaks, so all lines are joined with no separator. For example
	 * "{\"status\":\n\"true\"}" becomes "{\"status\":\"true\"}", which still parses as JSON. An
	 * empty stream yields "".
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		try {
			// Builds the text by repeated string concatenation, one new string per line read.
			while ((line = bufferedReader.readLine()) != null)
				result += line;
		} finally {
		
			// The stream is closed whether or not reading throws.
			inputStream.close();
		}
		return result;
		
	}
	
	@Override
	public void onBackPressed() {
		// Closes without calling setResult, so the caller receives the default RESULT_CANCELED,
		// the same as when the toolbar back icon is pressed.
		finish();
	}
	
}
