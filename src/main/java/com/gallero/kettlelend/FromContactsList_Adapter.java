/*
 * Lists device contacts as rows with a letter header wherever the initial changes, and turns a
 * tapped row into an add-friend request. A tap copies the row's name and phone into shared fields,
 * reduces the phone to its national number when it parses as international, and opens a confirm
 * dialog. Confirming stamps the local time and runs AddFriendsAndADdToLoops, which posts those
 * fields with the stored credentials and AddFriendsToLoops.loopid. onPostExecute then picks a
 * toast, dialog or screen from the server's status and status_code.
 */
package com.gallero.kettlelend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.support.ButtonFlat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FromContactsList_Adapter extends 
RecyclerView.Adapter<FromContactsList_Adapter.MyViewHolder> implements Filterable{

	
	  Context context;
		private Activity activity;
		private LayoutInflater inflater = null;
		CommonFunction cf;
		/**
		 * Parallel lists: index i of listname and listno describe the same contact, and
		 * getItemCount counts only listname, so listno must be at least as long.
		 */
		ArrayList<String> listname,listno;
		/**
		 * Scratch state shared between the click handler, the confirm dialog and the background
		 * task. Each tap overwrites it, so the request always sends the most recently tapped row.
		 */
		String friend_displayname,phone,friend_id,created_datetime,friend_username;
		Shared_Preference shardPreference = null;
	
	
	    @Override
	    public Filter getFilter() {
	        // ListFilter is an inner class of AddFriendsToLoops, so it needs an enclosing
	        // instance; the cast throws ClassCastException if the adapter was built with any other
	        // Activity.
	        return ((AddFriendsToLoops) activity).new ListFilter();
	    }
	   
		public FromContactsList_Adapter(Activity addfriendstoloops,ArrayList listname1,ArrayList listno1)
		{
			this.activity=addfriendstoloops;
			this.listname=listname1;
			this.listno=listno1;
			inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cf=new CommonFunction(activity);
			shardPreference=new Shared_Preference(activity);
		}
		
		public class MyViewHolder extends RecyclerView.ViewHolder {
			 
		    public TextView tvname,tvheader;
		    public RelativeLayout rlheader;
		 
		    public MyViewHolder(View view) {
		        super(view);
		      
		        tvname = (TextView) view.findViewById(R.id.tvname);
		        tvheader=(TextView) view.findViewById(R.id.tvheader);
		        rlheader=(RelativeLayout) view.findViewById(R.id.rlheader);
		        
		        tvname.setTypeface(cf.tfmedium);
		        tvheader.setTypeface(cf.tfmedium);
		    }
		}
		 @Override
		    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		 
		        View view = LayoutInflater.from(parent.getContext())
		                .inflate(R.layout.contactslist_customview, parent, false);
		 
		        return new MyViewHolder(view);
		    }
		 
		    // Replace the contents of a view (invoked by the layout manager)
		    @Override
		    public void onBindViewHolder(final MyViewHolder holder, final int position) {
		 
		        holder.tvname.setText(listname.get(position));
		        String alphabat_lbl = "";
		        // substring(0,1) needs a non-empty name; an empty name throws here. For "Adam",
		        // "alice", "Bob" the initials are A, A, B, so rows 0 and 2 show a header and row 1
		        // hides it.
		        String alphabat= listname.get(position).substring(0,1).toUpperCase(Locale.getDefault());
				// Row 0 keeps alphabat_lbl as "", which never equals a one-letter initial, so the
				// first row always shows its header.
				if(position>=1)
					alphabat_lbl = listname.get(position-1).substring(0,1).toUpperCase(Locale.getDefault());
				// Show the letter header only where the initial changes
				if(!alphabat_lbl.equals(alphabat)){
					holder.tvheader.setText(alphabat);
					holder.tvheader.setVisibility(View.VISIBLE);
				}else{
					holder.tvheader.setText(alphabat);
					holder.tvheader.setVisibility(View.GONE);
				}

		 
		      // The listener captures the position at bind time, and RecyclerView rebinds moved
		      // rows, so each click reads the row it was bound for.
		      holder.rlheader.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						System.out.println("The position is "+position+ " the name is "+listname.get(position)+" the no is "+listno.get(position));
						friend_displayname=listname.get(position);
						phone=listno.get(position);
						System.out.println("The phone before formatting is "+phone);
						
						try {
			                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        
			                // With an empty default region, parse succeeds only for numbers
			                // written with a leading "+" and a country code; other numbers throw
			                // and fall to the catch block.
			                Phonenumber.PhoneNumber swissNumberProto = phoneUtil
                                    .parse(phone, "");
                    int countryCodeValue = swissNumberProto.getCountryCode();
                    long nationalNumber = swissNumberProto.getNationalNumber();
                    Log.i("Callingcode", "code " + countryCodeValue);
                    Log.i("code", "national number " + nationalNumber);
                    Log.i("code",
                            "International_Number_Format"
                            + phoneUtil.format(swissNumberProto,
                                    PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));

                    // The country code is dropped: "+44 20 7946 0000" gives country code 44,
                    // national number 2079460000, and phone becomes "2079460000".
                    phone = String.valueOf(nationalNumber);
                    System.out.println("The phone after formatting is "
                            + phone);
                            
			            } catch (NumberParseException e) {
			                // On a parse failure phone keeps the raw contact string, which is then
			                // sent as is.
			                e.printStackTrace();
			                System.err.println("NumberParseException was thrown: "
			                        + e.toString());
			                
			                System.out.println("The phone after formatting is "
	                            + phone);
			                
			            }
						((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(holder.rlheader.getWindowToken(), 0);
						
						Confirm_Add_Friend();
					}
				});
		
		    }
		 
		    // Return the size of your dataset (invoked by the layout manager)
		    @Override
		    public int getItemCount() {
		        return listname.size();
		    }
		    
		    
			private void Confirm_Add_Friend(){
				final AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.show();
				// Clearing these flags lets the dialog window take focus and show the soft
				// keyboard.
				dialog.getWindow().clearFlags(
					    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				 dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				Window window = dialog.getWindow();
				LayoutInflater inflater = LayoutInflater.from(activity);
				View view = inflater.inflate(R.layout.dialog_confirm_addtoloops, null);
				view.setFocusable(true);
		        view.setFocusableInTouchMode(true);
				window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
				// The content is set after show() because AlertDialog installs its own layout when
				// first shown, which would replace a view set earlier.
				window.setContentView(view);
				
				TextView tvtitle = (TextView)window.findViewById(R.id.tvtitle);
				
				ButtonFlat btnconfirm = (ButtonFlat)window.findViewById(R.id.btnconfirm);
				ButtonFlat btncancel = (ButtonFlat)window.findViewById(R.id.btncancel);
				tvtitle.setTypeface(cf.tfregular);
				
				btnconfirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						

						// Time is read when the user confirms, not when the row was tapped.
						Calendar cal = Calendar.getInstance();
						int year = cal.get(Calendar.YEAR);
						int month = cal.get(Calendar.MONTH);
						int day = cal.get(Calendar.DAY_OF_MONTH);
						int hour = cal.get(Calendar.HOUR_OF_DAY);
						int minute = cal.get(Calendar.MINUTE);
						int second=cal.get(Calendar.SECOND);

						// Calendar.MONTH is zero-based, so March comes back as 2 and becomes 3
						// here.
						month = ++month;
						// Builds "year-month-day hour:minute:second" from the device clock and
						// default time zone, passing each part through cf.checkDigit.
						created_datetime = cf.checkDigit(year) + "-" + cf.checkDigit(month) + "-"
								+ cf.checkDigit(day) + " " + cf.checkDigit(hour) + ":"
								+ cf.checkDigit(minute) + ":"+cf.checkDigit(second);
						
						new AddFriendsAndADdToLoops().execute();
						
					}
				});
				
				btncancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						
					}
				});
				
			}
		    
			/**
			 * Same dialog setup as Confirm_Add_Friend with a different layout. Confirming opens
			 * PickALoop with friend_id and the "ContactsList" source tag; cancelling opens
			 * Friends. Both branches finish the current activity.
			 */
			private void Confirm_Add_To_Loops(){
				final AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.show();
				dialog.getWindow().clearFlags(
					    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				 dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				Window window = dialog.getWindow();
				LayoutInflater inflater = LayoutInflater.from(activity);
				View view = inflater.inflate(R.layout.dialog_add_newfriend_to_loops, null);
				view.setFocusable(true);
		        view.setFocusableInTouchMode(true);
				window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
				window.setContentView(view);
				
				TextView tvtitle = (TextView)window.findViewById(R.id.tvtitle);
				
				ButtonFlat btnconfirm = (ButtonFlat)window.findViewById(R.id.btnconfirm);
				ButtonFlat btncancel = (ButtonFlat)window.findViewById(R.id.btncancel);
				tvtitle.setTypeface(cf.tfregular);
				
				btnconfirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
						Intent in=new Intent(activity,PickALoop.class);
						in.putExtra("friend_id", friend_id);
						in.putExtra("classname","ContactsList");
						activity.startActivity(in);
						activity.finish();
					}
				});
				
				btncancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						Intent in=new Intent(activity,Friends.class);
						activity.startActivity(in);
						activity.finish();
						
					}
				});
				
			}
			
			
			class AddFriendsAndADdToLoops extends AsyncTask<Void, String, String> {

				/**
				 * The outcome travels in this field, not in the return value: doInBackground
				 * always returns null, and onPostExecute reads response. If the request throws, it
				 * is "error" and the server-down toast shows.
				 */
				String  response = "";
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					// The progress dialog stays up until onPostExecute dismisses it, on success
					// and failure alike.
					cf.progressdialog.show("");
					
				}

				@Override
				protected String doInBackground(Void... params) {
					HttpClient httpClient = new DefaultHttpClient();
					try {

						System.out.println("In Background...");

						// StrictMode exists from API 9; this applies a permit-all thread policy to
						// the worker thread running the request.
						if (Build.VERSION.SDK_INT > 9) {
							StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
									.permitAll().build();
							StrictMode.setThreadPolicy(policy);
						}

						HttpPost httpPost = new HttpPost(AppConfig.addfriendandaddtoloops);
						
						MultipartEntity multi = new MultipartEntity();

						// The credentials come from Shared_Preference, and loopid is read from a
						// static field of AddFriendsToLoops at send time.
						multi.addPart("accesstoken", new StringBody(shardPreference.getaccesstoken()));
						multi.addPart("userid", new StringBody(shardPreference.getuserid()));
						multi.addPart("phone", new StringBody(phone));
						// Only the display name is encoded as UTF-8; the other parts use
						// StringBody's default charset.
						multi.addPart("friend_displayname", new StringBody(friend_displayname, Charset.forName("UTF-8")));
						multi.addPart("loopid", new StringBody(AddFriendsToLoops.loopid));
						multi.addPart("created_datetime", new StringBody(created_datetime));
						multi.addPart("versioncode", new StringBody(cf.GetVersionInfo()));
						multi.addPart("osname", new StringBody("android"));


						httpPost.setEntity(multi);

						HttpResponse httpResponse = httpClient.execute(httpPost);
						HttpEntity httpEntity = httpResponse.getEntity();
						InputStream is = httpEntity.getContent();


						// If we got reply then get it from here
						if (is != null) {
						   // The whole body is read as text; an empty body yields "", which fails
						   // JSON parsing later and shows the contacts error toast rather than the
						   // server-down one.
						   response = convertInputStreamToString(is);
							System.out.println("the result is " + response);
						} else {
							
							response = "error";
							System.out.println("The result is " + response);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including network, HTTP and stream errors, maps to the same
						// "error" marker.
						response = "error";
					} finally {
						// Shutting down the connection manager in finally releases connections
						// whether the request succeeded or threw.
						httpClient.getConnectionManager().shutdown();
		   				
					}

					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					cf.progressdialog.dismiss("");
					
					// This branch checks the response field, not result, which is always null.
					if(response.equals("error"))
					{
						cf.show_toast(activity.getResources().getString(R.string.lbl_serverdown));
						
					}
					else
					{
						
						try
						{
							JSONObject json = new JSONObject(response);
							// status, status_code and error_msg must all be present; a missing key
							// or non-JSON body throws and shows the generic contacts error toast.
							String status = json.getString("status");
							String status_code = json.getString("status_code");
							String error_msg = json.getString("error_msg");
							
							// Status "true" is success, and error_msg then carries the server's
							// message to show.
							if(status.equals("true"))
							{
								cf.show_toast(error_msg);
							}else{
								if(status_code.equals("403")){
									
									new UpdateAppDialog(activity).DialogUpdate();
									
								}else if(status_code.equals("204")){
									
									new InvalidAccessToken(activity).ShowSessionOut();
									
								}else if(status_code.equals("402")){
									
									// A 402 reply must also carry subscription_message and
									// expiry_datetime; the second is read only to require it, and
									// a missing one lands in the catch.
									String subscription_message = json.getString("subscription_message");
									json.getString("expiry_datetime");
									
									Intent in=new Intent(activity,ExpiryDialog.class);
									in.putExtra("classname","");
									in.putExtra("subscription_message", subscription_message);
									activity.startActivity(in);
									
								}
								else if (status_code.equals("202")) {
									// A 202 reply hands the phone to cf.Send_Message_To_Friend;
									// after a successful parse this is the national number without
									// its country code.
									cf.Send_Message_To_Friend(phone);
								}
								else
								{
									cf.show_toast(error_msg);
								}
							}
							
						}
						catch(JSONException e)
						{
							cf.show_toast(activity.getResources().getString(R.string.lbl_fragfromcontacts_user));
							e.printStackTrace();
						}
						
					}
						
				}

			}
			
			/**
			 * Joins the lines without their line breaks, decoding with the platform default
			 * charset. The stream is closed in finally even if reading throws, and the IOException
			 * still reaches the caller.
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

	
}
