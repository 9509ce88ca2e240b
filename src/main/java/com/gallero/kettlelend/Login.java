/*
 * Runs the sign-in screen: username and password login, Google and Facebook sign-in, and the
 * phone-number step a social account may need before the server registers it. Each path fills the
 * activity's shared string fields (names, email, social id, login_type, image address, device
 * token, phone), then starts an AsyncTask that posts those fields as a multipart form to an
 * AppConfig endpoint. The reply's JSON is parsed on the UI thread, the profile is stored in
 * Shared_Preference, and Intent_Call_Function picks the next screen. Social sign-in first runs
 * CheckSocialMediaLogin; a "201" status_code opens GetPhoneNumber, whose result in
 * onActivityResult starts SocialMediaRegistration. The tasks read the fields when they run, so the
 * fields must be set before execute().
 */
package com.gallero.kettlelend;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber;
import com.support.ButtonFlat;
import com.support.ButtonRectangle;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because enableAutoManage(this, this) in onCreate needs a
 * listener for Google API client failures.
 */
public class Login extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener
{
	Toolbar toolbar;
	CommonFunction cf;
	TextView tvregister,tvforgotpassword,tv1,tv2;
	EditText etusername,etpassword;
	ButtonRectangle btnlogin;
	/**
	 * Shared request state. The sign-in callbacks write these fields and the tasks' doInBackground
	 * methods read them. The "" defaults matter: each field becomes a StringBody part, and the
	 * failure paths compare login_type with "facebook".
	 */
	String strusername,strpassword,strdeviceid="",strdisplayname="",strfirstname="",strlastname="",strphone="",stremail="",strid="",login_type="",imageurl="";
	public static int APP_REQUEST_CODE = 99;
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult, which is a separate
	 * callback from onActivityResult.
	 */
	private  static final int PERMISSIONS_READ_PHONE_STATE = 100;
	/**
	 * Created by Add_Mobile_Number; on success SocialMediaLogin checks isShowing() and dismisses
	 * it before leaving the screen.
	 */
	AlertDialog dialog1;
	/**
	 * Set by the first back press and cleared by a Handler 5000 ms later. A second press while it
	 * is true really exits.
	 */
	private boolean backPressedToExitOnce = false;
	Shared_Preference shardPreference = null;
	/**
	 * Request code for the Google sign-in intent; onActivityResult tests it before the other
	 * codes.
	 */
	private int RC_SIGN_IN=100;
	private SignInButton signInButton;
	private GoogleSignInOptions gso;
	private GoogleApiClient mGoogleApiClient;
	private LoginButton loginButton;
	/**
	 * Created in onCreate before the LoginButton registers its callback. onActivityResult forwards
	 * unmatched request codes here, so the Facebook login result reaches the FacebookCallback.
	 */
	private CallbackManager callbackManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The Facebook SDK is initialised and the callback manager created before setContentView
		// inflates the layout that holds the LoginButton.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.login);
		cf = new CommonFunction(this);
		shardPreference = new Shared_Preference(Login.this);
		// setStatusBarColor exists only from API 21, so older devices keep the theme's status bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.DarkPrimaryColor));
		}
		// The Firebase instance token is sent to the server as device_id. It is read again just
		// before each request so the value sent is the latest one.
		strdeviceid = FirebaseInstanceId.getInstance().getToken();
		System.out.println("The device id is "+strdeviceid);
		// The static flag is cleared before finish() is requested, so a later Login instance does
		// not finish as well.
		if(SHOULD_FINISH)
		{
			SHOULD_FINISH = false;
			finish();
		}
		etusername = (EditText)findViewById(R.id.etusername);
		etpassword = (EditText)findViewById(R.id.etpassword);
		btnlogin = (ButtonRectangle)findViewById(R.id.btnlogin);
		tvregister = (TextView)findViewById(R.id.tvregister);
		tvforgotpassword = (TextView)findViewById(R.id.tvforpassword);
		tv1 = (TextView)findViewById(R.id.tv1);
		tv2 = (TextView)findViewById(R.id.tv2);
		tv1.setTypeface(cf.tfgloriahallelujah);
		tv2.setTypeface(cf.tfgloriahallelujah);
		// Tapping tv2 opens InAppBillingTest without leaving this screen.
		tv2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			  Intent ad=new Intent(Login.this,InAppBillingTest.class);
			  startActivity(ad);
			}
		});
		etusername.addTextChangedListener(new CustomTextWatcher(etusername));
		etpassword.addTextChangedListener(new CustomTextWatcher(etpassword));
		// Pressing Done on the keyboard runs the same checks as the login button. It returns true
		// to consume Done and false for other actions, so their default handling goes on.
		etpassword.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) 
			{
				if(actionId == EditorInfo.IME_ACTION_DONE)
				{
					// Checks run in this order: username, then password, then connectivity, and
					// each failure shows one toast and stops. Input is trimmed, so "   " counts as
					// empty and gets the username toast.
					if(!etusername.getText().toString().trim().equals(""))
					{
						if(!etpassword.getText().toString().trim().equals(""))
						{
							strusername  = etusername.getText().toString().trim();
							strpassword = etpassword.getText().toString().trim();
							if (cf.isInternetOn()==true) 
							{
								// The token is refreshed right before LoginServer reads
								// strdeviceid in doInBackground.
								strdeviceid = FirebaseInstanceId.getInstance().getToken();
								System.out.println("The device id is "+strdeviceid);
								new LoginServer().execute();
							}
							else
							{
								cf.show_toast(getResources().getString(R.string.lbl_internet_connection));	
							}
						}
						else
						{
							cf.show_toast(getResources().getString(R.string.lbl_login_edtpassword));
						}
					}
					else
					{
						cf.show_toast(getResources().getString(R.string.lbl_login_edtusername));	
					}
					return true;
				}
				return false;
			}
		});
		// Same validation chain as the keyboard Done handler; on success LoginServer posts the
		// trimmed credentials.
		btnlogin.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(!etusername.getText().toString().trim().equals(""))
				{
					if(!etpassword.getText().toString().trim().equals(""))
					{
						strusername  = etusername.getText().toString().trim();
						strpassword = etpassword.getText().toString().trim();
						if (cf.isInternetOn()==true) 
						{
							strdeviceid = FirebaseInstanceId.getInstance().getToken();
							System.out.println("The device id is "+strdeviceid);
			                new LoginServer().execute();
						}
						else
						{
			                cf.show_toast(getResources().getString(R.string.lbl_internet_connection));	
						}
					}
					else
					{
						cf.show_toast(getResources().getString(R.string.lbl_login_edtpassword));
					}
				}
				else
				{
					cf.show_toast(getResources().getString(R.string.lbl_login_edtusername));	
				}
				
			}
		});
		// Register and ForgotPassword both finish Login, so Back from those screens does not
		// return here.
		tvregister.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent t  = new Intent(Login.this,Register.class);
				startActivity(t);
				finish();
			}
		});
		tvforgotpassword.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent t  = new Intent(Login.this,ForgotPassword.class);
				startActivity(t);
				finish();
			}
		});
		// The Google options ask for email and profile; the same scopes are passed to the button
		// below.
		gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestProfile()
				.build();
		signInButton = (SignInButton) findViewById(R.id.btngoogle);
		signInButton.setSize(SignInButton.SIZE_WIDE);
		signInButton.setScopes(gso.getScopeArray());
		// enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
		// and sends connection failures to onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.enableAutoManage(this, this)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();
		signInButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				// If the client is connected, clearDefaultAccountAndReconnect forgets the
				// remembered account so the picker asks again; otherwise the client is connected.
				// signIn() runs straight away without waiting for either call.
				if(mGoogleApiClient.isConnected())
				{
					mGoogleApiClient.clearDefaultAccountAndReconnect();
				}
				else
				{
					mGoogleApiClient.connect();
				}
				signIn();
			}
		});
		loginButton = (LoginButton) findViewById(R.id.btnfacebook);
		// On Facebook success a Graph "me" request is sent. Its onCompleted fills the shared
		// fields and starts CheckSocialMediaLogin; the token itself is not sent to the server.
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				System.out.println("Facebook success");
				final AccessToken accessToken = loginResult.getAccessToken();
				GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
				{
							@Override
							public void onCompleted(JSONObject graphResponse, GraphResponse response)
							{
								System.out.println("The graph response is "+graphResponse);
								// With no user object, the dialog is dismissed, a toast is shown
								// and the user is logged out of Facebook, so the next attempt
								// starts without an open session.
								if(graphResponse!=null)
								{
									// Every shared field is cleared first so values from an
									// earlier Google or Facebook attempt cannot leak into this
									// request.
									strdisplayname = "";
									strfirstname="";
									strlastname="";
									strphone="";
									stremail="";
									strid="";
									login_type="";
									imageurl="";
									try
									{
										// getString throws JSONException if "id" or "name" is
										// missing, and the catch then skips CheckSocialMediaLogin.
										// Email and both name parts are optional and default to
										// "".
										strid = graphResponse.getString("id");
										strdisplayname = graphResponse.getString("name");
										if(graphResponse.has("email"))
										{
											stremail = graphResponse.getString("email");
										}
										else
										{
											stremail="";
										}
										if(graphResponse.has("first_name"))
										{
											strfirstname = graphResponse.getString("first_name");
										}
										else
										{
											strfirstname="";
										}
										if(graphResponse.has("last_name"))
										{
											strlastname = graphResponse.getString("last_name");
										}
										else
										{
											strlastname="";
										}
										System.out.println("The id is "+strid);
										System.out.println("The displayname is "+strdisplayname);
										System.out.println("The email is "+stremail);
										System.out.println("The firstname is "+strfirstname);
										System.out.println("The lastname is "+strlastname);
										login_type="facebook";
										// The profile picture address is built from the Graph id
										// and sent as profile_image.
										imageurl = "https://graph.facebook.com/"+strid+"/picture?type=large";
										System.out.println("The imageurl is "+imageurl);
										// The token is refreshed before CheckSocialMediaLogin
										// sends it as device_id.
										strdeviceid = FirebaseInstanceId.getInstance().getToken();
										new CheckSocialMediaLogin().execute();
									}
									catch (JSONException e) 
									{
										e.printStackTrace();
									}
								}
								else
								{
									cf.progressdialog.dismiss("");
									cf.show_toast(getResources().getString(R.string.lbl_login_fb_userinfo));
									LoginManager.getInstance().logOut();
								}
							}
						});
						Bundle parameters = new Bundle();
						// Only id, name, email, first_name and last_name are read from the reply;
						// the other requested fields are ignored.
						parameters.putString("fields", "id,name,link,gender,email,first_name,last_name");
						request.setParameters(parameters);
						request.executeAsync();
			}
			@Override
			public void onCancel()
			{
				// Cancelling only logs, so no toast is shown and no fields are touched.
				System.out.println("Facebook cancel");
			}
			@Override
			public void onError(FacebookException exception)
			{
				exception.printStackTrace();
				System.out.println("Facebook exception "+exception.getMessage());
				cf.show_toast(getResources().getString(R.string.lbl_login_fblogin));
			}
		});
	}

	 /**
	  * Google connection failures are ignored; the sign-in intent is still started from the
	  * button.
	  */
	 @Override
	 public void onConnectionFailed(ConnectionResult connectionResult) {
     }

	/**
	 * Reads the stream line by line and joins the lines without their newline characters, so
	 * "{\"status\":\n\"true\"}" becomes "{\"status\":\"true\"}", which is still valid JSON. The
	 * stream is closed in finally, and an IOException reaches the caller's catch, which turns it
	 * into "error".
	 */
	private static String convertInputStreamToString(InputStream ist) throws IOException 
	{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(ist));
		String line;
		String result="";
		try
		{
			while ((line = bufferedReader.readLine()) != null)
				result += line;
		}
		finally
		{
			ist.close();
		}
		return result;
	}
	/**
	 * Picks the screen after a successful login from the stored subscription status. For "true":
	 * the message "subscription" turns the dialog off, then the app tour or Items2 opens and Login
	 * finishes. Otherwise ExpiryDialog opens with request code 199 and Login stays alive, so
	 * onActivityResult can finish the flow.
	 */
	private void Intent_Call_Function()
	{
		if(shardPreference.getSubscriptionStatus().equals("true"))
		{
			if(shardPreference.getSubscriptionMessage().equals("subscription"))
			{
				shardPreference.setShowDialog(false);
			}
			if(shardPreference.getAppTour())
			{
				startActivity(new Intent(Login.this,IntroAppTour.class));
				finish();
			}
			else
			{
				Intent p  = new Intent(Login.this,Items2.class);
				p.putExtra("classname","login");
				startActivity(p);
				finish();
			}
		}
		else
		{
			Intent t = new Intent(Login.this, ExpiryDialog.class);
			t.putExtra("classname", "login");
			t.putExtra("subscription_message", shardPreference.getSubscriptionMessage());
			startActivityForResult(t, 199);
		}
	}
	/**
	 * Asks for READ_PHONE_STATE at runtime from API 23. When shouldShowRequestPermissionRationale
	 * returns false, an explanation dialog asks first and requests only on OK; when it returns
	 * true, the request is made at once. Below API 23 the permission is granted at install, so the
	 * number is read directly.
	 */
	private void Mobile_Number_Permission() 
    {
		if(Build.VERSION.SDK_INT >= 23)
		{
			if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
			{
				if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
				{
					showMessageOKCancel("You need to allow access to Phone", new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							{
		                        requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},PERMISSIONS_READ_PHONE_STATE);
							}
						}
					});
					return;
				}
				requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE},PERMISSIONS_READ_PHONE_STATE);
	            return;
			}
			else
			{
				Get_Phone_Number();
			}
		}
		else
		{
			Get_Phone_Number();
		}
    }
	/**
	 * Cancel has a null listener, so it only closes the dialog and no permission request is made.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Login.this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}
	/**
	 * grantResults may be empty when the request is interrupted, hence the length check. On denial
	 * a Facebook session is logged out, so it does not stay open without a finished server login.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case PERMISSIONS_READ_PHONE_STATE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Get_Phone_Number();
			}
			else
			{
				cf.show_toast(getResources().getString(R.string.lbl_login_phonepermission));
				if(login_type.equals("facebook"))
				{
					FacebookSdk.sdkInitialize(getApplicationContext());
					LoginManager.getInstance().logOut();
				}
			}
			return;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	/**
	 * Reads the SIM line number, keeps the digits and sends it through SocialMediaLogin. If the
	 * number is empty, it asks for one in a dialog instead.
	 */
	private void Get_Phone_Number()
	{
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		strphone = tMgr.getLine1Number();
		// Keep digits only
		strphone = strphone.replaceAll("\\D+","");
		System.out.println("The phone is "+strphone);
		if(strphone.equals(""))
		{
			Add_Mobile_Number();
		}
		else
		{
			System.out.println("The phone before formatting is "+strphone);
			try
			{
				PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				// With an empty default region, libphonenumber accepts only numbers written with a
				// leading '+'. On NumberParseException, strphone keeps its value from before the
				// parse.
				Phonenumber.PhoneNumber phone = phoneUtil.parse(strphone, "");
				int countryCode = phone.getCountryCode();
				long nationalNumber = phone.getNationalNumber();
				Log.i("Callingcode","code "+countryCode);
				Log.i("code","national number "+nationalNumber);
				Log.i("code","International_Number_Format"+phoneUtil.format(phone, PhoneNumberFormat.INTERNATIONAL));
				// The national number is a long without the country code. Example: "+91 98765
				// 43210" gives country code 91 and strphone "9876543210".
				strphone = String.valueOf(nationalNumber);
				System.out.println("The phone after formatting is "+strphone);
			} 
			catch (NumberParseException e) 
			{
				e.printStackTrace();
				System.err.println("NumberParseException was thrown: " + e.toString());
				System.out.println("The phone after formatting is "+strphone);
			}
			// The login request is sent whether or not the parse succeeded.
			new  SocialMediaLogin().execute();
		}
	}
	/**
	 * Shows a dialog that can't be cancelled, for typing a phone number; only its own buttons
	 * close it. show() runs first so the window exists before its flags and content view are
	 * changed.
	 */
	private void Add_Mobile_Number()
	{
		dialog1 = new AlertDialog.Builder(this).create();
		dialog1.show();
		// Clearing these two flags lets the AlertDialog's window take keyboard focus, so the soft
		// keyboard can appear for the text field.
		dialog1.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		dialog1.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog1.setCancelable(false);
		Window window = dialog1.getWindow();

		LayoutInflater inflater = LayoutInflater.from(this);
		View addview = inflater.inflate(R.layout.dialog_enter_mobileno, null);
		addview.setFocusable(true);
		addview.setFocusableInTouchMode(true);
		window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
		window.setContentView(addview);
		final AutoCompleteTextView et = (AutoCompleteTextView) window.findViewById(R.id.edittext);
		TextView tvtitle = (TextView) window.findViewById(R.id.tvtitle);
		ButtonFlat btnsubmit = (ButtonFlat) window.findViewById(R.id.btnsubmit);
		ButtonFlat btncancel = (ButtonFlat) window.findViewById(R.id.btncancel);
		btncancel.setVisibility(View.VISIBLE);
		tvtitle.setTypeface(cf.tfmedium);
		et.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard up until it is hidden, which is why both buttons hide it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		et.addTextChangedListener(new CustomTextWatcher(et));
		btnsubmit.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Empty input shows a toast and the dialog stays open. A valid entry is parsed the
				// same way as in Get_Phone_Number, and the dialog is left open until
				// SocialMediaLogin succeeds.
				if (!et.getText().toString().trim().equals("")) 
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					strphone = et.getText().toString().trim();
					System.out.println("The phone before formatting is "+strphone);
					try
					{
						PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
						Phonenumber.PhoneNumber phone = phoneUtil.parse(strphone, "");
						int countryCode = phone.getCountryCode();
						long nationalNumber = phone.getNationalNumber();
						Log.i("Callingcode","code "+countryCode);
						Log.i("code","national number "+nationalNumber);
						Log.i("code","International_Number_Format"+phoneUtil.format(phone, PhoneNumberFormat.INTERNATIONAL));
						strphone = String.valueOf(nationalNumber);
						System.out.println("The phone after formatting is "+strphone);
					} 
					catch (NumberParseException e) 
					{
						e.printStackTrace();
						System.err.println("NumberParseException was thrown: " + e.toString());
						System.out.println("The phone after formatting is "+strphone);
					}
					new  SocialMediaLogin().execute();
				}
				else 
				{
					cf.show_toast(getResources().getString(R.string.lbl_login_mobilenumber));
				}
			}
		});
		// Cancel hides the keyboard, logs out of Facebook for a Facebook attempt, and closes the
		// dialog without sending anything.
		btncancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					if(login_type.equals("facebook"))
					{
						FacebookSdk.sdkInitialize(getApplicationContext());
						LoginManager.getInstance().logOut();
					}
				dialog1.dismiss();
			}
		});
	}
	/**
	 * Posts the full social profile, including the phone number, to AppConfig.socialmedialogin.
	 * The outcome travels in the response field, not in the return value, since doInBackground
	 * returns null. On success, only profile fields are stored and Items2 opens directly, skipping
	 * Intent_Call_Function and its subscription check.
	 */
	class SocialMediaLogin extends AsyncTask<Void, String, String>
	{
		/**
		 * Holds the raw reply body, or "error" when there is no body or any exception was thrown.
		 */
		String response = "";
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			 cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			HttpClient httpclient = new DefaultHttpClient();
			try 
			{
				System.out.println("In Background...");
				// On API levels above 9 this worker thread's StrictMode policy is set to permit
				// everything before the network call.
				if (Build.VERSION.SDK_INT > 9) 
				{
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
					// Each form part comes from the shared fields set by the sign-in callback and
					// the phone step.
					HttpPost httppost = new HttpPost(AppConfig.socialmedialogin);
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("displayname",new StringBody(strdisplayname));
					entity.addPart("login_type",new StringBody(login_type));
					entity.addPart("firstname",new StringBody(strfirstname));
					entity.addPart("lastname",new StringBody(strlastname));
					entity.addPart("phone",new StringBody(strphone));
					entity.addPart("email",new StringBody(stremail));
					entity.addPart("device_id",new StringBody(strdeviceid));
					entity.addPart("device_type",new StringBody("android"));
					entity.addPart("google_facebook_id",new StringBody(strid));
					entity.addPart("profile_image",new StringBody(imageurl));
					httppost.setEntity(entity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity httpentity = httpresponse.getEntity();
					InputStream inputstream = httpentity.getContent();
					// A null content stream and any exception both end in the one sentinel
					// "error". A server body that is exactly "error" takes the same branch in
					// onPostExecute.
					if(inputstream!=null)
					{
						response = convertInputStreamToString(inputstream);
					}
					else
					{
						response = "error";
						System.out.println("The result is "+response);
					}
		        } catch (Exception e){
		            e.printStackTrace();
		            response = "error";
		         } finally {
		            // The connection manager is shut down in finally, whether or not the request
		            // succeeded.
		            httpclient.getConnectionManager().shutdown();
		         }
		        return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");
			// "error" shows the server-down toast. Anything else is parsed, and a missing key
			// raises JSONException, which shows the generic social-login toast.
			if(response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			}
			else
			{
				try 
				{
					JSONObject jobject = new JSONObject(response);
					String status = jobject.getString("status");
					if(status.equals("true"))
					{
						JSONObject jobjectdata = jobject.getJSONObject("data");
						// These locals shadow the activity fields with the same names, so the
						// server's values go only to preferences. The fields keep the values that
						// were sent.
						String strusername = jobjectdata.getString("username");
					    String strpassword = jobjectdata.getString("password");
					    String strfirstname = jobjectdata.getString("firstname");
					    String strlastname = jobjectdata.getString("lastname");
					    String strphone = jobjectdata.getString("phone");
					    String stremail = jobjectdata.getString("email");
					    String straccesstoken = jobjectdata.getString("accesstoken");
					    String strprofileimage = jobjectdata.getString("profile_image");
					    String struserid = jobjectdata.getString("userid");
						shardPreference.setuserid(struserid);
						shardPreference.setusername(strusername);
						shardPreference.setpassword(strpassword);
						shardPreference.setfirstname(strfirstname);
						shardPreference.setlastname(strlastname);
						shardPreference.setphone(strphone);
						shardPreference.setemail(stremail);
						shardPreference.setaccesstoken(straccesstoken);
						shardPreference.setprofileimage(strprofileimage);
						// The stored device id is the activity's token that was just sent, not a
						// value from the reply.
						shardPreference.setdeviceid(strdeviceid);
						shardPreference.setlogintype(login_type);
						// The item and friend counts start at 0 for each new session.
						shardPreference.setitemcount(0);
						shardPreference.setfriendcount(0);
						if(dialog1.isShowing())
						{
							dialog1.dismiss();
						}
						Intent t  = new Intent(Login.this,Items2.class);
						t.putExtra("classname","login");
						startActivity(t);
						finish();
					}
					else 
					{
						String error_msg = jobject.getString("error_msg");
						cf.show_toast(error_msg);
					}
				} 
				catch (JSONException e)
				{
					cf.show_toast(getResources().getString(R.string.lbl_socialmedialogin));
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Like SocialMediaLogin but posts to AppConfig.socialmediaregistration and adds versioncode
	 * and osname. On success it also stores the subscription status, message and expiry, clears
	 * the notification settings, and calls Intent_Call_Function. On a Facebook attempt, every
	 * failure branch logs out of Facebook.
	 */
	class SocialMediaRegistration extends AsyncTask<Void, String, String>
	{
		String response = "";
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			 cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			HttpClient httpclient = new DefaultHttpClient();
			try 
			{
				System.out.println("In Background...");
				if (Build.VERSION.SDK_INT > 9) 
				{
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
					HttpPost httppost = new HttpPost(AppConfig.socialmediaregistration);
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("displayname",new StringBody(strdisplayname));
					entity.addPart("login_type",new StringBody(login_type));
					entity.addPart("firstname",new StringBody(strfirstname));
					entity.addPart("lastname",new StringBody(strlastname));
					entity.addPart("phone",new StringBody(strphone));
					entity.addPart("email",new StringBody(stremail));
					entity.addPart("device_id",new StringBody(strdeviceid));
					entity.addPart("device_type",new StringBody("android"));
					entity.addPart("google_facebook_id",new StringBody(strid));
					entity.addPart("profile_image",new StringBody(imageurl));
					entity.addPart("versioncode",new StringBody(cf.GetVersionInfo()));
					entity.addPart("osname",new StringBody("android"));
					httppost.setEntity(entity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity httpentity = httpresponse.getEntity();
					InputStream inputstream = httpentity.getContent();
					if(inputstream!=null)
					{
						response = convertInputStreamToString(inputstream);
					}
					else
					{
						response = "error";
						System.out.println("The result is "+response);
					}
		        } catch (Exception e){
		            e.printStackTrace();
		            response = "error";
		         } finally {
		            httpclient.getConnectionManager().shutdown();
		         }
		        return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");
			// The server-down path also logs out of Facebook, so a failed registration leaves no
			// open Facebook session.
			if(response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
				if(login_type.equals("facebook"))
				{
					FacebookSdk.sdkInitialize(getApplicationContext());
					LoginManager.getInstance().logOut();
				}
			}
			else
			{
				try 
				{
					JSONObject jobject = new JSONObject(response);
					String status = jobject.getString("status");
					if(status.equals("true"))
					{
						JSONObject jobjectdata = jobject.getJSONObject("data");
						String strusername = jobjectdata.getString("username");
					    String strpassword = jobjectdata.getString("password");
					    String strfirstname = jobjectdata.getString("firstname");
					    String strlastname = jobjectdata.getString("lastname");
					    String strphone = jobjectdata.getString("phone");
					    String stremail = jobjectdata.getString("email");
					    String straccesstoken = jobjectdata.getString("accesstoken");
					    String strprofileimage = jobjectdata.getString("profile_image");
					    // All three subscription keys are required; if any is missing,
					    // JSONException skips storing anything.
					    String strsubscription_status = jobjectdata.getString("subscription_status");
					    String strsubscription_message = jobjectdata.getString("subscription_message");
					    String expiry_datetime = jobjectdata.getString("expiry_datetime");
						String struserid = jobjectdata.getString("userid");
						shardPreference.setuserid(struserid);
						shardPreference.setusername(strusername);
						shardPreference.setpassword(strpassword);
						shardPreference.setfirstname(strfirstname);
						shardPreference.setlastname(strlastname);
						shardPreference.setphone(strphone);
						shardPreference.setemail(stremail);
						shardPreference.setaccesstoken(straccesstoken);
						shardPreference.setprofileimage(strprofileimage);
						shardPreference.setdeviceid(strdeviceid);
						shardPreference.setlogintype(login_type);
						shardPreference.setitemcount(0);
						shardPreference.setfriendcount(0);
						shardPreference.setSubscriptionStatus(strsubscription_status);
						shardPreference.setSubscriptionMessage(strsubscription_message);
						shardPreference.setSubscriptionExpiryDate(expiry_datetime);
						shardPreference.setSubscriptionNotification("");
						shardPreference.setSubscriptionNotificationDays("");
						Intent_Call_Function();
					}
					else 
					{
						// error_msg is read before status_code is checked. A reply without
						// error_msg therefore goes to the JSONException toast, even when its
						// status_code is "403".
						String error_msg = jobject.getString("error_msg");
						if(login_type.equals("facebook"))
						{
							FacebookSdk.sdkInitialize(getApplicationContext());
							LoginManager.getInstance().logOut();
						}
						if(jobject.has("status_code"))
						{
							String strstatus_code = jobject.getString("status_code");
							// A "403" status_code shows UpdateAppDialog instead of the server's
							// message.
							if(strstatus_code.equals("403"))
							{
								new UpdateAppDialog(Login.this).DialogUpdate();
							}
							else cf.show_toast(error_msg);
						}
						else
						{
							cf.show_toast(error_msg);
						}
					}
				} 
				catch (JSONException e)
				{
					cf.show_toast(getResources().getString(R.string.lbl_socialmedialogin));
					e.printStackTrace();
					if(login_type.equals("facebook"))
					{
						FacebookSdk.sdkInitialize(getApplicationContext());
						LoginManager.getInstance().logOut();
					}
				}
			}
		}
	}
	/**
	 * Sends only login_type, the device token, google_facebook_id, version and OS name, with no
	 * profile data, to AppConfig.checksocialmedialogin. The reply decides between a finished
	 * login, the update dialog, the phone-number screen, or an error.
	 */
	class CheckSocialMediaLogin extends AsyncTask<Void, String, String>
	{
		String response = "";
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			 cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			HttpClient httpclient = new DefaultHttpClient();
			try 
			{
				System.out.println("In Background...");
				if (Build.VERSION.SDK_INT > 9) 
				{
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
					HttpPost httppost = new HttpPost(AppConfig.checksocialmedialogin);
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("login_type",new StringBody(login_type));
					entity.addPart("device_id",new StringBody(strdeviceid));
					entity.addPart("device_type",new StringBody("android"));
					entity.addPart("google_facebook_id",new StringBody(strid));
					entity.addPart("versioncode",new StringBody(cf.GetVersionInfo()));
					entity.addPart("osname",new StringBody("android"));
					httppost.setEntity(entity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity httpentity = httpresponse.getEntity();
					InputStream inputstream = httpentity.getContent();
					if(inputstream!=null)
					{
						response = convertInputStreamToString(inputstream);
					}
					else
					{
						response = "error";
						System.out.println("The result is "+response);
					}
		        } catch (Exception e){
		            e.printStackTrace();
		            response = "error";
		         } finally {
		            httpclient.getConnectionManager().shutdown();
		         }
		        return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");
			if(response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
				if(login_type.equals("facebook"))
				{
					FacebookSdk.sdkInitialize(getApplicationContext());
					LoginManager.getInstance().logOut();
				}
			}
			else
			{
				try 
				{
					JSONObject jobject = new JSONObject(response);
					String status = jobject.getString("status");
					// status_code is read for every reply, so a reply without it throws
					// JSONException even when status is "true".
					String status_code = jobject.getString("status_code");
					// Branches are checked in this order: status "true", then status_code "403",
					// then "201", then the error_msg toast.
					if(status.equals("true"))
					{
						JSONObject jobjectdata = jobject.getJSONObject("data");
						String strusername = jobjectdata.getString("username");
						String strpassword = jobjectdata.getString("password");
						String strfirstname = jobjectdata.getString("firstname");
						String strlastname = jobjectdata.getString("lastname");
						String strphone = jobjectdata.getString("phone");
						String stremail = jobjectdata.getString("email");
						String straccesstoken = jobjectdata.getString("accesstoken");
						String strprofileimage = jobjectdata.getString("profile_image");
						String strsubscription_status = jobjectdata.getString("subscription_status");
						String strsubscription_message = jobjectdata.getString("subscription_message");
						String expiry_datetime = jobjectdata.getString("expiry_datetime");
						String struserid = jobjectdata.getString("userid");
						shardPreference.setuserid(struserid);
						shardPreference.setusername(strusername);
						shardPreference.setpassword(strpassword);
						shardPreference.setfirstname(strfirstname);
						shardPreference.setlastname(strlastname);
						shardPreference.setphone(strphone);
						shardPreference.setemail(stremail);
						shardPreference.setaccesstoken(straccesstoken);
						shardPreference.setprofileimage(strprofileimage);
						shardPreference.setdeviceid(strdeviceid);
						shardPreference.setlogintype(login_type);
						shardPreference.setitemcount(0);
						shardPreference.setfriendcount(0);
						shardPreference.setSubscriptionStatus(strsubscription_status);
						shardPreference.setSubscriptionMessage(strsubscription_message);
						shardPreference.setSubscriptionExpiryDate(expiry_datetime);
						shardPreference.setSubscriptionNotification("");
						shardPreference.setSubscriptionNotificationDays("");
						Intent_Call_Function();
					}
					else if(status_code.equals("403"))
					{
						new UpdateAppDialog(Login.this).DialogUpdate();
					}
					else if(status_code.equals("201"))
					{
						// The profile gathered from Google or Facebook stays in the activity
						// fields while GetPhoneNumber is open. Its result (request code 0) then
						// starts SocialMediaRegistration with those fields plus the phone.
						Intent i = new Intent(Login.this,GetPhoneNumber.class);
						startActivityForResult(i,0);
					}
					else 
					{
						String error_msg = jobject.getString("error_msg");
						cf.show_toast(error_msg);
						if(login_type.equals("facebook"))
						{
							FacebookSdk.sdkInitialize(getApplicationContext());
							LoginManager.getInstance().logOut();
						}
					}
				} 
				catch (JSONException e)
				{
					cf.show_toast(getResources().getString(R.string.lbl_socialmedialogin));
					e.printStackTrace();
					if(login_type.equals("facebook"))
					{
						FacebookSdk.sdkInitialize(getApplicationContext());
						LoginManager.getInstance().logOut();
					}
				}
			}
		}
	}
	
	/**
	 * Posts the typed credentials with login_type "custom" to AppConfig.login, and on success
	 * stores "custom" as the login type before calling Intent_Call_Function.
	 */
	class LoginServer extends AsyncTask<Void, String, String>
	{
		String response = "";
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			 cf.progressdialog.show("");
		}

		@Override
		protected String doInBackground(Void... params)
		{
			HttpClient httpclient = new DefaultHttpClient();
			try 
			{
				System.out.println("In Background...");
				if (Build.VERSION.SDK_INT > 9) 
				{
					StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
					StrictMode.setThreadPolicy(policy);
				}
					HttpPost httppost = new HttpPost(AppConfig.login);
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("username",new StringBody(strusername));
					entity.addPart("password",new StringBody(strpassword));
					entity.addPart("device_id",new StringBody(strdeviceid));
					entity.addPart("device_type",new StringBody("android"));
					entity.addPart("login_type",new StringBody("custom"));
					entity.addPart("versioncode",new StringBody(cf.GetVersionInfo()));
					entity.addPart("osname",new StringBody("android"));
					httppost.setEntity(entity);
					HttpResponse httpresponse = httpclient.execute(httppost);
					HttpEntity httpentity = httpresponse.getEntity();
					InputStream inputstream = httpentity.getContent();
					if(inputstream!=null)
					{
						response = convertInputStreamToString(inputstream);
					}
					else
					{
						response = "error";
						System.out.println("The result is "+response);
					}
		        } catch (Exception e){
		            e.printStackTrace();
		            response = "error";
		         } finally {
		            httpclient.getConnectionManager().shutdown();
		         }
		        return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			cf.progressdialog.dismiss("");
			if(response.equals("error"))
			{
				cf.show_toast(getResources().getString(R.string.lbl_serverdown));
			}
			else
			{
				try 
				{
					JSONObject jobject = new JSONObject(response);
					String status = jobject.getString("status");
					if(status.equals("true"))
					{
						JSONObject jobjectdata = jobject.getJSONObject("data");
						String strusername = jobjectdata.getString("username");
					    String strpassword = jobjectdata.getString("password");
					    String strfirstname = jobjectdata.getString("firstname");
					    String strlastname = jobjectdata.getString("lastname");
					    String strphone = jobjectdata.getString("phone");
					    String stremail = jobjectdata.getString("email");
					    String straccesstoken = jobjectdata.getString("accesstoken");
					    String strprofileimage = jobjectdata.getString("profile_image");
					    String strsubscription_status = jobjectdata.getString("subscription_status");
					    String strsubscription_message = jobjectdata.getString("subscription_message");
					    String expiry_datetime = jobjectdata.getString("expiry_datetime");
						String strusersid = jobjectdata.getString("userid");
						shardPreference.setuserid(strusersid);
						shardPreference.setusername(strusername);
						shardPreference.setpassword(strpassword);
						shardPreference.setfirstname(strfirstname);
						shardPreference.setlastname(strlastname);
						shardPreference.setphone(strphone);
						shardPreference.setemail(stremail);
						shardPreference.setaccesstoken(straccesstoken);
						shardPreference.setprofileimage(strprofileimage);
						shardPreference.setdeviceid(strdeviceid);
						shardPreference.setlogintype("custom");
						shardPreference.setitemcount(0);
						shardPreference.setfriendcount(0);
						shardPreference.setSubscriptionStatus(strsubscription_status);
						shardPreference.setSubscriptionMessage(strsubscription_message);
						shardPreference.setSubscriptionExpiryDate(expiry_datetime);
						shardPreference.setSubscriptionNotification("");
						shardPreference.setSubscriptionNotificationDays("");
						Intent_Call_Function();
					}
					else 
					{
						// As in registration, error_msg is read before status_code, so a reply
						// missing it falls to the JSONException toast.
						String error_msg = jobject.getString("error_msg");
						if(jobject.has("status_code"))
						{
							String strstatus_code = jobject.getString("status_code");
							if(strstatus_code.equals("403"))
							{
								new UpdateAppDialog(Login.this).DialogUpdate();
							}
							else cf.show_toast(error_msg);
						}
						else
						{
							cf.show_toast(error_msg);
						}
					}
				} 
				catch (JSONException e)
				{
					// This parse failure uses its own login-error string rather than the
					// social-login one.
					cf.show_toast(getResources().getString(R.string.lbl_login_loginerror));
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Back has to be pressed twice within 5 seconds to leave. Example: a press at 0 s shows the
	 * toast and a press at 3 s exits; a press at 6 s shows the toast again, because the flag was
	 * cleared at 5 s.
	 */
	@Override
	public void onBackPressed() 
	{
		if (backPressedToExitOnce)
		{
			super.onBackPressed();
		}
		else
		{
			this.backPressedToExitOnce = true;
			cf.show_toast(getResources().getString(R.string.lbl_backpressed));
			new Handler().postDelayed(new Runnable() 
			{
				@Override
				public void run()
				{
					backPressedToExitOnce = false;
				}
			}, 5000);
		}
	}

	/**
	 * Static, so it is shared by all Login instances; onCreate reads it and clears it.
	 */
	static boolean SHOULD_FINISH;

	/**
	 * Opens Google's account picker; the chosen account comes back to onActivityResult under
	 * RC_SIGN_IN.
	 */
	private void signIn()
	{
		Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	/**
	 * Results are routed by request code: RC_SIGN_IN for Google, 0 for GetPhoneNumber, 199 for
	 * ExpiryDialog. Anything else goes to the Facebook callback manager, so Facebook's request
	 * code must differ from these three to reach it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
			handleSignInResult(result);
		}
		else if(requestCode == 0)
		{
			if (resultCode == RESULT_OK)
			{
				// The number from GetPhoneNumber goes through the same parse as the other phone
				// paths; on failure the raw value is kept.
				strphone = intent.getStringExtra("phone");
				System.out.println("The phone before formatting is "+strphone);
				try
				{
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					Phonenumber.PhoneNumber phone = phoneUtil.parse(strphone, "");
					int countryCode = phone.getCountryCode();
					long nationalNumber = phone.getNationalNumber();
					Log.i("Callingcode","code "+countryCode);
					Log.i("code","national number "+nationalNumber);
					Log.i("code","International_Number_Format"+phoneUtil.format(phone, PhoneNumberFormat.INTERNATIONAL));
					strphone = String.valueOf(nationalNumber);
					System.out.println("The phone after formatting is "+strphone);
				}
				catch (NumberParseException e)
				{
					e.printStackTrace();
					System.err.println("NumberParseException was thrown: " + e.toString());
					System.out.println("The phone after formatting is "+strphone);
				}
				// Registration runs only with a connection; otherwise the profile fields stay set
				// but nothing is sent.
				if(cf.isInternetOn())
				{
					new SocialMediaRegistration().execute();
				}
				else
				{
					cf.show_toast(getResources().getString(R.string.lbl_internet_connection));
				}
			}
			else
			{
				// If phone entry is cancelled, only a Facebook session is logged out; a Google
				// account stays signed in on the client.
				if(login_type.equals("facebook"))
				{
					FacebookSdk.sdkInitialize(getApplicationContext());
					LoginManager.getInstance().logOut();
				}
			}
		}
		else if(requestCode==199)
		{
			// RESULT_OK from ExpiryDialog turns its dialog off and opens Items2. Any other result
			// finishes Login, leaving the user on no screen from this flow.
			if (resultCode == RESULT_OK)
			{
				shardPreference.setShowDialog(false);
				Intent p  = new Intent(Login.this,Items2.class);
				p.putExtra("classname","login");
				startActivity(p);
				finish();
			}
			else
			{
				finish();
			}
		}
		else
		{
			callbackManager.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Clears all shared fields, then copies the Google account with "" in place of a null display
	 * name, given name, family name or photo. The id and email are copied as returned. On success
	 * login_type becomes "google" and CheckSocialMediaLogin runs; on failure a toast is shown and
	 * the fields stay cleared.
	 */
	private void handleSignInResult(GoogleSignInResult result)
	{
		strdisplayname = "";
		strfirstname="";
		strlastname="";
		strphone="";
		stremail="";
		strid="";
		login_type="";
		imageurl="";
		if (result.isSuccess())
		{
			System.out.println("The result is "+result.toString());
			GoogleSignInAccount acct = result.getSignInAccount();
			strdisplayname = acct.getDisplayName() != null ? acct.getDisplayName() : "";
			strid = acct.getId();
			stremail = acct.getEmail();
			strfirstname = acct.getGivenName() != null ? acct.getGivenName() : "";
			strlastname = acct.getFamilyName() != null ? acct.getFamilyName() : "";
			if(acct.getPhotoUrl()!=null)
			{
				imageurl = acct.getPhotoUrl().toString();
				System.out.println("The url is "+imageurl);
			}
			else
			{
				imageurl = "";
			}
			System.out.println("The id is "+strid);
			System.out.println("The displayname is "+strdisplayname);
			System.out.println("The email is "+stremail);
			System.out.println("The firstname is "+strfirstname);
			System.out.println("The lastname is "+strlastname);
			login_type="google";
			strdeviceid = FirebaseInstanceId.getInstance().getToken();
			new CheckSocialMediaLogin().execute();
		}
		else
		{
			cf.show_toast(getResources().getString(R.string.lbl_login_failed));
		}
	}
}
