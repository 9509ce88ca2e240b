/*
 * Lists the signed-in user's item requests from the server and lets the user accept or reject each
 * one. On create it reads an optional "classname" extra, sets up the toolbar and a row-touch
 * listener, then starts GetRequestItems, which fills the RecyclerView from the returned "data"
 * array kept in jarr. Tapping a row copies that JSON object into the activity's string fields, and
 * its notification_type chooses the respond dialog ("0") or the read-only details dialog ("1").
 * Accept or reject sets status, response_datetime and responsequantity, then ResponseItem posts
 * them; afterwards the activity restarts itself, or passes through Dialog_Notify and
 * Dialog_Pending_Request, which may send NotifyPendingRequest. The dialogs and tasks all read the
 * same fields, so a row tap must fill them before anything else uses them.
 */
package com.gallero.kettlelend;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemsNotification extends AppCompatActivity {

	RecyclerView recyclerView;
	/**
	 * Holds the "data" array from the last successful load. Row positions from the touch listener
	 * index straight into it, so it must stay in the order the adapter was built with. It is
	 * assigned only in GetRequestItems.onPostExecute.
	 */
	JSONArray jarr;
	/**
	 * The respond or details dialog that is open. Its buttons dismiss it through this field, and
	 * so does NotifyPendingRequest. Dialog_Notify and Dialog_Pending_Request declare locals with
	 * the same name that hide this field.
	 */
	AlertDialog dialog1;
	// Shared Preference
	Shared_Preference shardPreference = null;
	/**
	 * Copies of the tapped row's JSON values. Each tap overwrites them, and the dialogs and
	 * ResponseItem read them later; the accept and reject handlers then replace status and
	 * response_datetime with the values to send.
	 */
	String requestid, itemid, quantity, senderid, receiverid, request_type,
			status, from_duration, to_duration, request_datetime,
			response_datetime, notification_type, friend_username,friend_displayname,
			itemname, available_itemquantity,image_url;
	LinearLayout llnorecord;
	TextView tvnorecord;
	ItemsNotification_Adapter adapter;
	/**
	 * Quantity sent by ResponseItem: the trimmed edited value on accept, the originally requested
	 * quantity on reject.
	 */
	String responsequantity = "";
	/**
	 * Empty unless the launching intent carried a "classname" extra. It decides how back
	 * navigation leaves, and every self-restart passes it on so that it survives the reload.
	 */
	String classname = "";
	Toolbar toolbar;
	CommonFunction cf;

	/**
	 * Sets the title and back icon. The icon's listener branches the same way as onBackPressed.
	 */
	public void initToolBar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Notification");
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a caller name the activity refreshes Items2's count and just finishes.
				// Without one it starts Items2 with classname "ItemsNotification" and then
				// finishes.
				if(!classname.equals("")){
					new Items2().updateNotificationCount();
					finish();
				}else{
					Intent i = new Intent(ItemsNotification.this, Items2.class);
					i.putExtra("classname", "ItemsNotification");
					startActivity(i);
					finish();
					
				}
			}
		});

		// setStatusBarColor and the system-bar flag need API 21, so older devices keep the default
		// status bar.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.PrimaryColor_LightBlue_Dark));
		}


	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itemnotification);
		getWindow().setWindowAnimations(0);
		cf = new CommonFunction(this);
		shardPreference = new Shared_Preference(this);
		// It is fine to build the toolbar before classname is read, because the navigation
		// listener reads classname only when it is clicked.
		initToolBar();
		Bundle extras = getIntent().getExtras();
		// A missing bundle and a bundle without the key both leave classname as "", which the back
		// handlers treat as "no caller".
		if (extras != null) {
			if (extras.containsKey("classname")) {
				classname = extras.getString("classname");
			} else {
				classname = "";
			}
		} else {
			classname = "";
		}
		tvnorecord = (TextView) findViewById(R.id.tvnorecords);
		recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		llnorecord = (LinearLayout) findViewById(R.id.llnorecords);
		// cf supplies the typefaces, progress dialog, toasts, digit formatting and version string
		// used throughout.
		tvnorecord.setTypeface(cf.tfmedium);

		// Row taps are caught by a touch listener on the RecyclerView rather than by the adapter.
		// The reported position is used as an index into jarr.
		recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
			@Override
			public void onClick(View view, final int position) {

				JSONObject json_data = null;
				try {
					// Each getString throws JSONException when its key is missing. The catch then
					// logs and opens no dialog, but the fields read before the missing key already
					// hold the new row's values while the later ones still hold the previous
					// row's.
					json_data = jarr.getJSONObject(position);
					requestid = json_data.getString("requestid");
					itemid = json_data.getString("itemid");
					quantity = json_data.getString("quantity");
					senderid = json_data.getString("senderid");
					receiverid = json_data.getString("receiverid");
					request_type = json_data.getString("request_type");
					status = json_data.getString("status");
					from_duration = json_data.getString("from_duration");
					to_duration = json_data.getString("to_duration");
					request_datetime = json_data
							.getString("request_datetime");
					response_datetime = json_data
							.getString("response_datetime");
					notification_type = json_data
							.getString("notification_type");
					friend_username = json_data.getString("friend_username");
					friend_displayname = json_data.getString("friend_displayname");
					itemname = json_data.getString("itemname");
					available_itemquantity = json_data.getString("available_itemquantity");
					image_url = json_data.getString("image_url");
					System.out.println("The request id is "+requestid);

					// Notification types other than "0" and "1" open nothing.
					if (notification_type.equals("0")) {
						Response_Dialog();
					} else if(notification_type.equals("1")) {
						Response_Dialog_Details();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onLongClick(View view, int position) {
			}
		}));
		// Get request items
		new GetRequestItems().execute();
	}

	/**
	 * Reads the whole body by joining lines without separators, so line breaks are dropped:
	 * "{\"a\":\n1}" becomes "{\"a\":1}". The reader uses the platform default charset. The finally
	 * block closes the stream even if a read fails.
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

	/**
	 * Read-only view for type "1" notifications. It shows "<own first and last name> requested
	 * <friend>", followed by the item, quantity, request type, dates and status, and has only a
	 * dismiss button.
	 */
	private void Response_Dialog_Details() {
		dialog1 = new AlertDialog.Builder(ItemsNotification.this)
				.create();
		// The dialog is shown first and its window content is replaced afterwards. Clearing the
		// two focus flags lets the inflated layout take focus and bring up the soft keyboard.
		dialog1.show();
		dialog1.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog1.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Window window = dialog1.getWindow();
		LayoutInflater inflater1 = LayoutInflater.from(ItemsNotification.this);
		View layout = inflater1.inflate(R.layout.dialog_response_details, null);
		// Set the Layout Focusable
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);

		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(layout);
		TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
		TextView tvrequest = (TextView) window.findViewById(R.id.tvrequest);
		TextView tvfortitle = (TextView) window.findViewById(R.id.tvfortitle);
		TextView tvfor = (TextView) window
				.findViewById(R.id.tvfor);
		TextView tvquantitytitle = (TextView) window.findViewById(R.id.tvquantitytitle);
		TextView tvquantity = (TextView) window.findViewById(R.id.tvquantity);
		TextView tvas = (TextView) window.findViewById(R.id.tvas);
		TextView tvastitle = (TextView) window.findViewById(R.id.tvastitle);
		TextView tvfrom = (TextView) window.findViewById(R.id.tvfrom);
		TextView tvfromtitle = (TextView) window
				.findViewById(R.id.tvfromtitle);
		TextView tvto = (TextView) window.findViewById(R.id.tvto);
		TextView tvtotitle = (TextView) window
				.findViewById(R.id.tvtotitle);
		TextView tvstatus = (TextView) window.findViewById(R.id.tvstatus);
		TextView tvstatustitle = (TextView) window
				.findViewById(R.id.tvstatustitle);

		LinearLayout llfor = (LinearLayout) window.findViewById(R.id.llfor);
		LinearLayout llas = (LinearLayout) window.findViewById(R.id.llas);
		LinearLayout llduration = (LinearLayout) window
				.findViewById(R.id.llduration);

		final TextView btndismiss = (TextView) window.findViewById(R.id.tvdismiss);
		// Adding Font
		tvtitle.setTypeface(cf.tfmedium);
		tvrequest.setTypeface(cf.tfregular);
		tvfortitle.setTypeface(cf.tfmedium);
		tvfor.setTypeface(cf.tfmedium);
		tvquantitytitle.setTypeface(cf.tfmedium);
		tvquantity.setTypeface(cf.tfmedium);
		tvas.setTypeface(cf.tfmedium);
		tvastitle.setTypeface(cf.tfmedium);
		tvfrom.setTypeface(cf.tfmedium);
		tvfromtitle.setTypeface(cf.tfmedium);
		tvto.setTypeface(cf.tfmedium);
		tvtotitle.setTypeface(cf.tfmedium);
		tvstatus.setTypeface(cf.tfmedium);
		tvstatustitle.setTypeface(cf.tfmedium);
		btndismiss.setTypeface(cf.tfmedium);

		// Build the request text with styled names
		String sent = shardPreference.getfirstname() + " "
				+ shardPreference.getlastname();
		// The span covers the whole name. For example, "Ann Lee" has length 7, so characters 0 to
		// 7 get the style and the appended " requested " stays plain.
		int sentByPos = sent.length();
		SpannableString sentBySS = new SpannableString(sent);
		sentBySS.setSpan(new TextAppearanceSpan(this, R.style.text_view_style3), 0, sentByPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvrequest.setText(sentBySS);
		tvrequest.append(" requested ");

		// "N/A" marks a friend without a display name, so the username is shown instead.
		if(friend_displayname.equals("N/A")){
			int friendPos1 = friend_username.length();
			SpannableString friendrq = new SpannableString(friend_username);
			friendrq.setSpan(new TextAppearanceSpan(this, R.style.text_view_style3), 0, friendPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvrequest.append(friendrq);
		}else{
			int friendPos1 = friend_displayname.length();
			SpannableString friendrq = new SpannableString(friend_displayname);
			friendrq.setSpan(new TextAppearanceSpan(this, R.style.text_view_style3), 0, friendPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvrequest.append(friendrq);
		}

		// Item name and quantity
		tvfor.setText(itemname);
		tvquantity.setText(quantity);

		// Request type: 4 - Sell, 5 - Lend, 6 - Rent Out, 7 - Give Away
		if (request_type.equals("4")) {
			tvas.setText("Sell");//4
			llduration.setVisibility(View.GONE);
		} else if (request_type.equals("5")) {
			tvas.setText("Lend");//5
			if(!from_duration.equals("") && !to_duration.equals("")){
				llduration.setVisibility(View.VISIBLE);
			}
		} else if (request_type.equals("6")) {
			tvas.setText("Rent Out");//6
			if(!from_duration.equals("") && !to_duration.equals("")){
				llduration.setVisibility(View.VISIBLE);
			}
		} else if (request_type.equals("7")) {
			tvas.setText("Give Away");//7
			llduration.setVisibility(View.GONE);
		}
		tvfrom.setText(from_duration);
		tvto.setText(to_duration);

		// 2 - Accepted , 3 - Cancelled
		if (status.equals("2")) {
			tvstatus.setText("Accepted");
		} else if (status.equals("3")) {
			tvstatus.setText("Cancelled");
		}

		// Button on Click Action
		btndismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(btndismiss.getWindowToken(), 0);
				dialog1.dismiss(); // cancel the dialog
			}
		});
	}

	/**
	 * Respond dialog for type "0" notifications. The accept button sends the edited quantity, and
	 * the reject button sends the requested quantity unchanged.
	 */
	private void Response_Dialog() {
		dialog1 = new AlertDialog.Builder(ItemsNotification.this)
				.create();
		dialog1.show();
		dialog1.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog1.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Window window = dialog1.getWindow();
		LayoutInflater inflater1 = LayoutInflater.from(ItemsNotification.this);
		View layout = inflater1.inflate(R.layout.dialog_response, null);
		// Set the Layout Focusable
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);

		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(layout);
		TextView tvitlte = (TextView) window.findViewById(R.id.tvtitle);
		TextView tvrequest = (TextView) window.findViewById(R.id.tvrequest);
		TextView tvas = (TextView) window.findViewById(R.id.tvas);
		TextView tvastitle = (TextView) window.findViewById(R.id.tvastitle);
		TextView tvfrom = (TextView) window.findViewById(R.id.tvfrom);
		TextView tvfromtitle = (TextView) window
				.findViewById(R.id.tvfromtitle);
		TextView tvto = (TextView) window.findViewById(R.id.tvto);
		TextView tvtotitle = (TextView) window
				.findViewById(R.id.tvtotitle);
		final EditText etquantity = (EditText) window
				.findViewById(R.id.etquantity);
		LinearLayout llas = (LinearLayout) window.findViewById(R.id.llas);
		LinearLayout llduration = (LinearLayout) window
				.findViewById(R.id.llduration);
		final TextView btnaccept = (TextView) window
				.findViewById(R.id.tvaccept);
		final TextView btnreject = (TextView) window.findViewById(R.id.tvreject);
		// Font Style
		tvitlte.setTypeface(cf.tfmedium);
		tvrequest.setTypeface(cf.tfregular);
		tvas.setTypeface(cf.tfmedium);
		tvastitle.setTypeface(cf.tfmedium);
		tvfrom.setTypeface(cf.tfmedium);
		tvfromtitle.setTypeface(cf.tfmedium);
		tvto.setTypeface(cf.tfmedium);
		tvtotitle.setTypeface(cf.tfmedium);
		btnaccept.setTypeface(cf.tfmedium);
		btnreject.setTypeface(cf.tfmedium);

		//Quantity Custom Filter
		etquantity.addTextChangedListener(new CustomTextWatcherNumberDecimal(etquantity));
		// Prefills the smaller of available and requested and puts the cursor at the end. For
		// example, requested "5" and available "3" give "3" with the cursor at index 1.
		if(Integer.parseInt(available_itemquantity) < Integer.parseInt(quantity)){
			etquantity.setText(available_itemquantity);
			etquantity.setSelection(available_itemquantity.length());
		}else{
			etquantity.setText(quantity);
			etquantity.setSelection(quantity.length());
		}
		// The filter is installed after the prefill, so the prefilled text does not go through it;
		// only later edits do. It replaces any filters the layout set.
		etquantity.setFilters(new InputFilter[]{new MinMaxFilter(ItemsNotification.this,"response","1",quantity.toString(),available_itemquantity.toString())});

		// Build the request text with styled names
		if(friend_displayname.equals("N/A")){
			tvrequest.setText(friend_username);
			int friendPos1 = friend_username.length();
			SpannableString friendrq = new SpannableString(tvrequest.getText().toString());
			friendrq.setSpan(new TextAppearanceSpan(this, R.style.text_view_style3), 0, friendPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvrequest.setText(friendrq);
		}else{
			tvrequest.setText(friend_displayname);
			int friendPos1 = friend_displayname.length();
			SpannableString friendrq = new SpannableString(tvrequest.getText().toString());
			friendrq.setSpan(new TextAppearanceSpan(this, R.style.text_view_style3), 0, friendPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tvrequest.setText(friendrq);
		}

		// Give-away requests use different wording and hide both the type row and the duration
		// row.
		if(request_type.equals("7")){
			tvrequest.append(" is requesting to get your give away item ");
			llas.setVisibility(View.GONE);
			llduration.setVisibility(View.GONE);
		}else{
			tvrequest.append(" is requesting for ");
		}
		// These locals are separate from the same-named ones inside the branches above. The item
		// name is appended with its own styled span.
		int friendPos1 = itemname.length();
		SpannableString friendrq = new SpannableString(itemname);
		friendrq.setSpan(new TextAppearanceSpan(this, R.style.text_view_style3), 0, friendPos1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvrequest.append(friendrq);

		// Request type: 4 - Sell, 5 - Lend, 6 - Rent Out, 7 - Give Away
		if (request_type.equals("4")) {
			tvas.setText("Sell");
			llduration.setVisibility(View.GONE);
		} else if (request_type.equals("5")) {
			tvas.setText("Lend");
			llduration.setVisibility(View.VISIBLE);
		} else if (request_type.equals("6")) {
			tvas.setText("Rent Out");
			llduration.setVisibility(View.VISIBLE);
		} else if (request_type.equals("7")) {
			tvas.setText("Give Away");
			llduration.setVisibility(View.GONE);
		}

		tvfrom.setText(from_duration);
		tvto.setText(to_duration);

		// This check runs after the type switch, so an empty from_duration hides the duration row
		// even for lend or rent out. Only from_duration is checked here, while the details dialog
		// checks both dates.
		if(from_duration.equals("")){
			llduration.setVisibility(View.GONE);
		}

		// Accept Button On Click Action
		btnaccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty or blank quantity blocks acceptance with a toast and leaves the dialog
				// open.
				if (!etquantity.getText().toString().trim().equals("")) {
					InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(btnaccept.getWindowToken(), 0);
					dialog1.dismiss();

					// Builds "year-month-day hour:minute:second" from the device's local clock.
					// Calendar.MONTH counts from 0, so the +1 turns March's 2 into 3.
					Calendar c = Calendar.getInstance();

					int mYear = c.get(Calendar.YEAR);
					int mMonth = c.get(Calendar.MONTH) + 1;
					int mDay = c.get(Calendar.DAY_OF_MONTH);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minutes = c.get(Calendar.MINUTE);
					int seconds = c.get(Calendar.SECOND);

					response_datetime = cf.checkDigit(mYear) + "-"
							+ cf.checkDigit(mMonth) + "-"
							+ cf.checkDigit(mDay) + " " + cf.checkDigit(hour)
							+ ":" + cf.checkDigit(minutes) + ":"
							+ cf.checkDigit(seconds);
					// Trimmed before sending, so " 2 " is sent as "2".
					responsequantity = etquantity.getText().toString().trim();
					// Update status (Accepted) = 2
					status = "2";
					// Call update the Request
					new ResponseItem().execute();

				} else {

					// The dialog stays open here so the user can enter a quantity and try again.
					cf.show_toast(getResources().getString(R.string.lbl_itemnotification_toastquantity));
				}

			}
		});

		// Reject Button onClick Action
		btnreject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				keyboard.hideSoftInputFromWindow(btnreject.getWindowToken(), 0);
				dialog1.dismiss();
				// Rejecting needs no quantity check, because the requested quantity is sent rather
				// than the field's text.
				Calendar c = Calendar.getInstance();

				int mYear = c.get(Calendar.YEAR);
				int mMonth = c.get(Calendar.MONTH) + 1;
				int mDay = c.get(Calendar.DAY_OF_MONTH);
				int hour = c.get(Calendar.HOUR_OF_DAY);
				int minutes = c.get(Calendar.MINUTE);
				int seconds = c.get(Calendar.SECOND);

				response_datetime = cf.checkDigit(mYear) + "-"
						+ cf.checkDigit(mMonth) + "-"
						+ cf.checkDigit(mDay) + " " + cf.checkDigit(hour)
						+ ":" + cf.checkDigit(minutes) + ":"
						+ cf.checkDigit(seconds);
				// The quantity the user edited is ignored on reject.
				responsequantity = quantity;
				// Update status (Rejected) = 3
				status = "3";

				// Call update the Request
				new ResponseItem().execute();

			}
		});

	}

	// Loads the item requests of the current user
	class GetRequestItems extends AsyncTask<Void, String, String> {
		/**
		 * Holds the raw body, or "error". onPostExecute reads this field rather than its result
		 * parameter.
		 */
		String response = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before the request starts; onPostExecute dismisses it on
			// every path.
			cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... aurl) {
			HttpClient httpclient = new DefaultHttpClient();
			try {

				System.out.println("In Background...");

				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				// Multipart form with the access token, user id, the device's time zone ID, the
				// app version and the OS name.
				HttpPost httppost = new HttpPost(AppConfig.getrequestitems);

				MultipartEntity reqEntity = new MultipartEntity();

				reqEntity.addPart("accesstoken",
						new StringBody(shardPreference.getaccesstoken()));
				reqEntity.addPart("userid",
						new StringBody(shardPreference.getuserid()));
				reqEntity.addPart("time_zone",
						new StringBody(TimeZone.getDefault().getID()));
				// version code and os name
				reqEntity.addPart("versioncode",
						new StringBody(cf.GetVersionInfo()));
				reqEntity.addPart("osname", new StringBody("android"));
				httppost.setEntity(reqEntity);
				InputStream inputStream = null;
				HttpResponse httpResponse = httpclient.execute(httppost);

				HttpEntity entity = httpResponse.getEntity();

				// A null content stream is reported as "error", the same way an exception is.
				inputStream = entity.getContent();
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
				// Shut down in finally, so the client's connections are released after both
				// success and failure.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		/**
		 * The body is read from the response field; doInBackground always returns null. An
		 * exception there sets response to "error", which shows the server-down toast.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");

			if (response.equals("error")) {
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));

			} else {
				try {
					JSONObject json_feed = new JSONObject(response);
					// These two keys are read before branching, so a body that lacks either one
					// goes to the JSON catch.
					String status = json_feed.getString("status");
					String ststus_code = json_feed.getString("status_code");

					if (status.equals("true")) {

						// The stored item count is reset to 0 on every successful load, before the
						// count is checked.
						shardPreference.setitemcount(0);
						String count = json_feed.getString("count");
						jarr = json_feed.getJSONArray("data");

						// The list is shown only when both the server count and the array length
						// are at least 1. For example, count "2" with an empty array still shows
						// the no-record view.
						if (Integer.parseInt(count) >= 1) {
							if (jarr.length() >= 1) {
								recyclerView.setVisibility(View.VISIBLE);
								llnorecord.setVisibility(View.GONE);
								// Customized adapter
								adapter = new ItemsNotification_Adapter(
										ItemsNotification.this, jarr);
								LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
								recyclerView.setLayoutManager(layoutManager);
								recyclerView.setItemAnimator(new DefaultItemAnimator());
								recyclerView.addItemDecoration(new DividerItemDecoration(ItemsNotification.this, LinearLayoutManager.VERTICAL));
								recyclerView.setAdapter(adapter);
							} else {
								recyclerView.setVisibility(View.GONE);
								llnorecord.setVisibility(View.VISIBLE);
							}
						} else {
							recyclerView.setVisibility(View.GONE);
							llnorecord.setVisibility(View.VISIBLE);
						}
					} else if (ststus_code.equals("403")) {
						new UpdateAppDialog(ItemsNotification.this).DialogUpdate();
					} else if (ststus_code.equals("204")) {
						new InvalidAccessToken(ItemsNotification.this).ShowSessionOut();
					} else if (ststus_code.equals("402")) {
						String subcription_message = json_feed.getString("subscription_message");
						// The value is discarded, but getString still throws when the key is
						// absent. That sends control to the JSON catch toast instead of the expiry
						// screen.
						json_feed.getString("expiry_datetime");
						Intent gotonext = new Intent(getBaseContext(), ExpiryDialog.class);
						gotonext.putExtra("classname", "");
						gotonext.putExtra("subscription_message",subcription_message);
						startActivity(gotonext);
					} else {
						// Any other failure code shows the server's own error_msg.
						String error_msg = json_feed.getString("error_msg");
						cf.show_toast(error_msg);
					}

				} catch (JSONException e) {
					// A malformed body or a missing key ("status", "status_code", "count", "data")
					// ends here with a generic toast.
					cf.show_toast(getResources().getString(R.string.lbl_itemnotification_item));

					e.printStackTrace();
				}
			}
		}
	}

	// Sends the accept or reject response for the selected request
	class ResponseItem extends AsyncTask<Void, String, String> {
		/**
		 * Same shape as GetRequestItems: the body or "error" is passed to onPostExecute through
		 * this field.
		 */
		String response = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... aurl) {
			HttpClient httpclient = new DefaultHttpClient();
			try {

				System.out.println("In Background...");

				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				// requestid, status, response_datetime and responsequantity are read from the
				// activity's fields on the background thread. The accept and reject handlers
				// therefore set them before calling execute().
				HttpPost httppost = new HttpPost(AppConfig.itemresponse);

				MultipartEntity reqEntity = new MultipartEntity();

				reqEntity.addPart("accesstoken",
						new StringBody(shardPreference.getaccesstoken()));
				reqEntity.addPart("userid",
						new StringBody(shardPreference.getuserid()));
				reqEntity.addPart("requestid",new StringBody(requestid));
				reqEntity.addPart("status",new StringBody(status));
				reqEntity.addPart("response_datetime",new StringBody(response_datetime));
				reqEntity.addPart("quantity",new StringBody(responsequantity));
				// version code and os name
				reqEntity.addPart("versioncode",
						new StringBody(cf.GetVersionInfo()));
				reqEntity.addPart("osname", new StringBody("android"));
				httppost.setEntity(reqEntity);
				InputStream inputStream = null;
				HttpResponse httpResponse = httpclient.execute(httppost);

				HttpEntity entity = httpResponse.getEntity();

				inputStream = entity.getContent();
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

			if (response.equals("error")) {
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			} else {
				try {
					JSONObject json_feed = new JSONObject(response);
					String status = json_feed.getString("status");
					String ststus_code = json_feed.getString("status_code");
					// error_msg is read before branching, so a success response without it falls
					// into the catch. On success it is shown as the confirmation text.
					String error_msg = json_feed.getString("error_msg");

					if (status.equals("true")) {

						cf.show_toast(error_msg);

						// 2 = Accepted
						// 3 = Reject
						if (ItemsNotification.this.status.equals("2")) {

							String pending_request = json_feed.getString("pending_request");
							String data = json_feed.getString("data");
							System.out.println("The data is "+data);

							// Static field on Items2, set to RESULT_OK after a successful accept.
							Items2.resultcode = RESULT_OK;
							// Compares strings. Accepting the whole available stock (available
							// "3", accepted "3") opens Dialog_Notify; a partial accept ("2")
							// reloads the list instead.
							if(available_itemquantity.equals(responsequantity)){
								Dialog_Notify(pending_request,data);
							}else{
								// Restarts this screen with the same classname to reload the list,
								// and finishes the current instance.
								Intent i = new Intent(ItemsNotification.this,
										ItemsNotification.class);
								i.putExtra("classname", classname);
								startActivity(i);
								finish();
							}

						} else if (ItemsNotification.this.status.equals("3")) {
							// A rejection always reloads the list; no extra dialogs follow.
							Intent i = new Intent(ItemsNotification.this,
									ItemsNotification.class);
							i.putExtra("classname", classname);
							startActivity(i);
							finish();
						}

					} else if (ststus_code.equals("403")) {
						new UpdateAppDialog(ItemsNotification.this).DialogUpdate();
					} else if (ststus_code.equals("204")) {
						new InvalidAccessToken(ItemsNotification.this).ShowSessionOut();
					} else if (ststus_code.equals("402")) {
						String subcription_message = json_feed.getString("subscription_message");
						json_feed.getString("expiry_datetime");
						Intent gotonext = new Intent(getBaseContext(), ExpiryDialog.class);
						gotonext.putExtra("classname", "");
						gotonext.putExtra("subscription_message",subcription_message);
						startActivity(gotonext);
					} else {
						cf.show_toast(error_msg);
					}

				} catch (JSONException e) {
					cf.show_toast(getResources().getString(R.string.lbl_itemnotification_itemrespond));

					e.printStackTrace();
				}
			}
		}
	}



	/**
	 * Non-cancelable notice shown after the whole stock is accepted. The local dialog1 hides the
	 * field, so this dialog is not reachable through the field.
	 */
	private void Dialog_Notify(final String pending_request, final String data) {
		final AlertDialog dialog1 = new AlertDialog.Builder(ItemsNotification.this).create();
		dialog1.show();
		dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog1.setCancelable(false);
		Window window = dialog1.getWindow();
		LayoutInflater inflater1 = LayoutInflater.from(ItemsNotification.this);
		View layout = inflater1.inflate(R.layout.dialog_notify, null);
		// Set the Layout Focusable
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);

		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(layout);

		TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
		TextView tvnote = (TextView) window.findViewById(R.id.tvtitle1);
		ButtonFlat btnsubmit = (ButtonFlat) window
				.findViewById(R.id.btndismiss);

		// The note depends on the request type: sell uses the sold text, give away uses the
		// given-away text, and every other type uses the not-available text.
		if (request_type.equals("4")) {
			tvnote.setText(getString(R.string.lbl_notify_sold));
		} else if(request_type.equals("7")){
			tvnote.setText(getString(R.string.lbl_notify_givenaway));
		}else{
			tvnote.setText(getString(R.string.lbl_notify_notavailable));
		}
		tvtitle.setTypeface(cf.tfmedium);
		tvnote.setTypeface(cf.tfregular);

		btnsubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
				Items2.resultcode = RESULT_OK;
				// When the server flags other pending requests, the user is asked whether to
				// notify them, and data is passed on unchanged. Otherwise the list reloads.
				if(pending_request.equals("true")){
					Dialog_Pending_Request(data);
				}else{
					Intent i = new Intent(ItemsNotification.this,
							ItemsNotification.class);
					i.putExtra("classname", classname);
					startActivity(i);
					finish();
				}
			}
		});

	}

	/**
	 * Non-cancelable yes/no prompt. Yes sends the server's data string back through
	 * NotifyPendingRequest; no just reloads the list.
	 */
	private void Dialog_Pending_Request(final String data) {
		final AlertDialog dialog1 = new AlertDialog.Builder(ItemsNotification.this).create();
		dialog1.show();
		dialog1.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		dialog1.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog1.setCancelable(false);
		Window window = dialog1.getWindow();
		LayoutInflater inflater1 = LayoutInflater.from(ItemsNotification.this);
		View layout = inflater1.inflate(R.layout.dialog_pending_request, null);
		// Set the Layout Focusable
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);

		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(layout);

		TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
		ButtonFlat btnyes = (ButtonFlat) window.findViewById(R.id.btnyes);
		ButtonFlat btnno  = (ButtonFlat) window.findViewById(R.id.btnno);

		tvtitle.setTypeface(cf.tfmedium);

		btnyes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
				new NotifyPendingRequest(data).execute();
			}
		});

		btnno.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
				Intent i = new Intent(ItemsNotification.this,
						ItemsNotification.class);
				i.putExtra("classname", classname);
				startActivity(i);
				finish();
			}
		});

	}

	/**
	 * Mirrors the toolbar navigation listener, so the system back button and the icon leave the
	 * screen the same way.
	 */
	@Override
	public void onBackPressed() {
		if(!classname.equals("")){
			new Items2().updateNotificationCount();
			finish();
		}else{
			Intent i = new Intent(ItemsNotification.this, Items2.class);
			i.putExtra("classname", "ItemsNotification");
			startActivity(i);
			finish();
			
		}
	}

	/**
	 * Posts the data string from the item response back to the server, then reloads the list on
	 * success.
	 */
	class NotifyPendingRequest extends AsyncTask<Void, String, String> {
		String response = "";
		String data = "";

		/**
		 * data is the server's "data" value from ResponseItem, passed on without parsing.
		 */
		public NotifyPendingRequest(String data) {
			this.data = data;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... aurl) {
			HttpClient httpclient = new DefaultHttpClient();
			try {

				System.out.println("In Background...");

				if (android.os.Build.VERSION.SDK_INT > 9) {
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				HttpPost httppost = new HttpPost(AppConfig.notifypendingrequest);

				MultipartEntity reqEntity = new MultipartEntity();

				reqEntity.addPart("accesstoken",new StringBody(shardPreference.getaccesstoken()));
				reqEntity.addPart("userid",new StringBody(shardPreference.getuserid()));
				// Sent exactly as it was received, together with the token, user id, version and
				// OS name.
				reqEntity.addPart("data",new StringBody(data));
				//version code and os name
				reqEntity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
				reqEntity.addPart("osname",	new StringBody("android"));
				httppost.setEntity(reqEntity);
				InputStream inputStream = null;
				HttpResponse httpResponse = httpclient.execute(httppost);

				HttpEntity entity = httpResponse.getEntity();

				inputStream = entity.getContent();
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

			if (response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			}
			else
			{
				try {
					JSONObject json_feed = new JSONObject(response);
					String status = json_feed.getString("status");
					String ststus_code = json_feed.getString("status_code");
					// Read before branching, like in ResponseItem, so a response without error_msg
					// goes to the catch.
					String error_msg = json_feed.getString("error_msg");

					if (status.equals("true")) {

						cf.show_toast(error_msg);
						// Refers to the activity field, the respond dialog, not the local dialogs
						// in Dialog_Notify or Dialog_Pending_Request.
						dialog1.dismiss();
						Intent i = new Intent(ItemsNotification.this,
								ItemsNotification.class);
						i.putExtra("classname", classname);
						startActivity(i);
						finish();
					} else if (ststus_code.equals("403")) {
						new UpdateAppDialog(ItemsNotification.this).DialogUpdate();
					}  else if (ststus_code.equals("204")) {
						new InvalidAccessToken(ItemsNotification.this).ShowSessionOut();
					}  else if (ststus_code.equals("402")) {
						String subcription_message = json_feed.getString("subscription_message");
						json_feed.getString("expiry_datetime");
						Intent gotonext = new Intent(getBaseContext(),
								ExpiryDialog.class);
						gotonext.putExtra("classname", "");
						gotonext.putExtra("subscription_message", subcription_message);
						startActivity(gotonext);
					} 
					else {
						cf.show_toast(error_msg);
					}

				} catch (JSONException e) {
					// A malformed body or a missing key shows this task's own generic toast.
					cf.show_toast(getResources().getString(R.string.lbl_itemnotification_itemnotification));

					e.printStackTrace();
				}
			}
		}
	}

}
