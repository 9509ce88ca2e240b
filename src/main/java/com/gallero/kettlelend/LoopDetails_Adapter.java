/*
 * Shows the members of one loop from a JSONArray as rows with a display name and a formatted phone
 * number. The row for "you" hides the phone and delete controls, and the delete control appears
 * only when LoopDetails.loop_admin is "true". Tapping delete runs RemoveFriendsFromLoops, which
 * posts the removal to the server and, on success, reopens LoopDetails with the same loop id and
 * name before finishing the current activity. Other server status codes lead to the update,
 * session-out or expiry screens. Tapping a phone number starts a direct call, asking for the
 * CALL_PHONE permission first on API 23 and later.
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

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

public class LoopDetails_Adapter extends RecyclerView.Adapter<LoopDetails_Adapter.MyViewHolder> {

	private LayoutInflater inflater = null;
	/**
	 * Fonts are applied through the outer cf field. This works because the constructor sets cf
	 * before RecyclerView can call onCreateViewHolder.
	 */
	public class MyViewHolder extends RecyclerView.ViewHolder
	{
		public LinearLayout lldelete;
		public TextView tvname,tvphone;
		public MyViewHolder(View view) {
			super(view);
			lldelete = (LinearLayout) view.findViewById(R.id.lldelete);
			tvname = (TextView) view.findViewById(R.id.tvname);
			tvphone = (TextView) view.findViewById(R.id.tvphone);
			
			tvname.setTypeface(cf.tfmedium);
			tvphone.setTypeface(cf.tfregular);
		}
	}
	/**
	 * Supplies the access token and user id that are sent with the removal request.
	 */
	Shared_Preference shardPreference=null;
	private Activity activity;
	/**
	 * Each element is expected to be an object with friend_id, friend_username, friend_displayname
	 * and friend_phone. The row count is the array length, so jarr must not be null.
	 */
	JSONArray jarr;
	Context context;
	String loopid,loopname;
	/**
	 * loopid is both sent to the server and passed back to LoopDetails together with loopname, so
	 * the screen can be reopened after a removal.
	 */
	public LoopDetails_Adapter(Activity activity,JSONArray jarr,String loopid,String loopname) {
		this.activity=activity;
		this.jarr = jarr;
		this.loopid=loopid;
		this.loopname=loopname;
		inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		cf = new CommonFunction(activity);
		shardPreference = new Shared_Preference(activity);
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.loopdetails_customview, parent, false);
		return new MyViewHolder(itemView);
	}

	/**
	 * Shared helper for fonts, the progress dialog, toasts and the version string sent to the
	 * server.
	 */
	CommonFunction cf;
	@Override
	public void onBindViewHolder(MyViewHolder holder,
			final int position) {

		// If the element cannot be read, json stays null and this row's views keep whatever they
		// showed before.
		JSONObject json = null;
		try {
			json = jarr.getJSONObject(position);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (json != null) {
			try {
				// friend_id is read only to require the key. A missing key throws JSONException,
				// and the rest of the binding is skipped.
				json.getString("friend_id");
				String friend_username = json.getString("friend_username");
				String friend_displayname = json.getString("friend_displayname");
				String friend_phone = json.getString("friend_phone");
				
				holder.tvname.setText(friend_displayname);

				// The comparison ignores case and checks both names, so a username or display name
				// of "You" hides the phone and delete controls for that row.
				if(friend_username.toLowerCase().equals("you") || friend_displayname.toLowerCase().equals("you"))
				{
					holder.lldelete.setVisibility(View.GONE);
					holder.tvphone.setVisibility(View.GONE);
				}

				else{
					holder.tvphone.setVisibility(View.VISIBLE);
					String phoneNumber = PhoneNumberUtils.formatNumber(friend_phone);
					// The shown text is the number formatted for the default locale and wrapped in
					// parentheses.
					holder.tvphone.setText("("+phoneNumber+")");
					
					// loop_admin is a static String on LoopDetails and is compared with the
					// literal "true".
					if(LoopDetails.loop_admin.equals("true")){
						holder.lldelete.setVisibility(View.VISIBLE);
					}
					else{
						holder.lldelete.setVisibility(View.GONE);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The listener is set on every bind whatever the visibility. It captures the bound
		// position and reads the friend again from jarr when clicked.
		holder.lldelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					JSONObject json = jarr.getJSONObject(position);
					String friend_id = json.getString("friend_id");
					json.getString("friend_username");
					json.getString("friend_displayname");
					// The list is not changed locally. The screen is rebuilt from LoopDetails once
					// the server reports success.
					new RemoveFriendsFromLoops(friend_id).execute();
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		});
		
		holder.tvphone.setOnClickListener(new View.OnClickListener() {
		     
                    @Override
                    public void onClick(View v) {               
                          try {
								JSONObject json = jarr.getJSONObject(position);
								json.getString("friend_id");
								json.getString("friend_username");
								json.getString("friend_displayname");
								String friend_phone = json.getString("friend_phone");

								                  // The tel: URI uses the raw friend_phone value, not
								                  // the formatted text shown in the row.
								                  Intent intent=new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+friend_phone));
                                     // Runtime permission checks exist only from API 23. On older
                                     // versions the call starts at once.
                                     if (Build.VERSION.SDK_INT >= 23) {
										 if(activity.checkSelfPermission(Manifest.permission.CALL_PHONE)
			                                         != PackageManager.PERMISSION_GRANTED) {
												 // When Android would not show a rationale, a dialog
												 // explains the need first, and its OK button
												 // requests the permission. Otherwise the request is
												 // made directly.
												 if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
													 showMessageOKCancel("You need to allow access to Phone",
															 new DialogInterface.OnClickListener() {
																 @Override
																 public void onClick(DialogInterface dialog, int which) {
																	 // Repeats the version check inside the callback
																	 // before calling the API 23 method.
																	 if (Build.VERSION.SDK_INT >= 23) {
																		 activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, LoopDetails.PERMISSIONS_REQUEST_CALL_PHONE);
																	 }
																 }
															 });
												 }
									   else{
											 activity.requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, LoopDetails.PERMISSIONS_REQUEST_CALL_PHONE);
										   }
												 // This tap never places the call. The request code
												 // goes to the activity, and the user has to tap the
												 // number again once the permission is granted.
												 return;
									}
                                         else{
                                                 activity.startActivity(intent);
                                             }
                                     }
                                     else{
                                         activity.startActivity(intent);
                                     }
                          } catch (JSONException e) {
									e.printStackTrace();
					}
                    }
		});
		
	}

	/**
	 * Cancel has a null listener, so it only dismisses the dialog.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener
			okListener) {
		new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}
	@Override
	public int getItemCount() {
		return jarr.length();
	}

	/**
	 * readLine drops line terminators, so a multi-line body becomes one line. That still parses as
	 * JSON. The stream is closed whether or not reading finishes without an exception.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		try {
			while ((line = bufferedReader.readLine()) != null)
			{
				result += line;
			}
		} finally {
			inputStream.close();
		}
		return result;
	}

	

	/**
	 * onPreExecute shows progress on the UI thread, doInBackground posts the request, and
	 * onPostExecute reads the outcome. The outcome travels through the response field, not through
	 * the task's result value.
	 */
	class RemoveFriendsFromLoops extends AsyncTask<Void, String, String> {
		/**
		 * Set by doInBackground either to the response body or to "error", then read in
		 * onPostExecute.
		 */
		String response = "";
		String friend_id;

		public RemoveFriendsFromLoops(String id) {
			this.friend_id=id;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpClient httpClient = new DefaultHttpClient();
			try {
				System.out.println("In Background...");
				if (android.os.Build.VERSION.SDK_INT > 9)
				{
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}

				// Sends the session token, user id, loop id, the friend to remove, the app version
				// and the OS name as multipart fields.
				HttpPost httpPost = new HttpPost(AppConfig.removefriendsfromloops);
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
				entity.addPart("userid", new StringBody(shardPreference.getuserid()));
				entity.addPart("loopid", new StringBody(loopid));
				entity.addPart("friend_id", new StringBody(friend_id));
				entity.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
				entity.addPart("osname", new StringBody("android"));
				httpPost.setEntity(entity);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();

				// response becomes "error" when there is no content stream or the request throws.
				if (is != null)
				{
					response = convertInputStreamToString(is);
					System.out.println("the result is " + response);
				}
				else
				{
					response = "error";
					System.out.println("The result is " + response);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				response = "error";
			}
			finally
			{
				// Runs on success and on failure, releasing the client's connections either way.
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Progress is dismissed before the outcome is handled, so every branch below runs
			// without it.
			cf.progressdialog.dismiss("");
			// "error" covers both a missing content stream and any exception raised while sending
			// or reading.
			if (response.equals("error"))
			{
				cf.show_toast(activity.getResources().getString(R.string.lbl_serverdown));
			}
			else
			{
				JSONObject json;
				try
				{
					json = new JSONObject(response);
					// All three keys are required. If any is missing, JSONException leads to the
					// generic failure toast below.
					String status = json.getString("status");
					String status_code = json.getString("status_code");
					String error_msg = json.getString("error_msg");
					if (status.equals("true"))
					{
						cf.show_toast(error_msg);
						// Starts LoopDetails again with the same extras and finishes this
						// activity, so the member list is reloaded from the server.
						Intent i = new Intent(activity, LoopDetails.class);
						i.putExtra("loopid", loopid);
						i.putExtra("loopname", loopname);
						activity.startActivity(i);
						activity.finish();
					}
					else
					{
						// Each failure code has its own screen: 403 opens the update dialog, 204
						// ends the session and 402 opens ExpiryDialog. Any other code shows the
						// server's error_msg.
						if (status_code.equals("403"))
						{
							UpdateAppDialog updateapp = new UpdateAppDialog(activity);
							updateapp.DialogUpdate();
						}
						else if (status_code.equals("204"))
						{
							InvalidAccessToken userlogout = new InvalidAccessToken(activity);
							userlogout.ShowSessionOut();
						}
						else if (status_code.equals("402"))
						{
							String subscription_message = json.getString("subscription_message");
							// expiry_datetime is read only to require the key. Its value is not
							// passed on.
							json.getString("expiry_datetime");
							Intent intent = new Intent(activity, ExpiryDialog.class);
							// An empty classname is passed along with the server's subscription
							// message.
							intent.putExtra("classname", "");
							intent.putExtra("subscription_message", subscription_message);
							activity.startActivity(intent);
						}
						else
						{
							cf.show_toast(error_msg);
						}
					}
				}
				catch (JSONException e)
				{
					// A body that is not valid JSON, or one that lacks a required key, ends here
					// with a fixed message string.
					cf.show_toast(activity.getResources().getString(R.string.lbl_loopdetails_friends));
					e.printStackTrace();
				}
			}
		}
	}
}
