/*
 * Runs a social sign-in screen with two buttons that start a login through the Facebook SDK or the
 * Renren SDK. A successful login stores the returned token and expiry in shared preferences and
 * passes the outcome to AuthSNSFinishActivity. onCreate loads preference key names from string
 * resources and builds the SDK clients. onClick reloads stored values, clears a live session when
 * stored values exist, and calls authorize. Each listener's onComplete saves the token, may fetch
 * the profile once to report an age decade and gender page view to Google Analytics, and then
 * calls goSNSFinish whatever happened.
 */
package com.android.gameduihua.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.gameduihua.R;
import com.android.gameduihua.util.Commons;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.demo.ApiDemoInvoker;
import com.renren.api.connect.android.exception.RenrenAuthError;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.view.RenrenAuthListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class AuthSNSLoginActivity extends Activity implements View.OnClickListener {
	
	private static final String TAG = "AuthSNSLoginActivity";
	private Display defaultDisplay;
	private int display_width, display_height;
	private SharedPreferences pref;
	private Button btn_facebook, btn_renren;
	/**
	 * Replaced in onCreate by the lowercased, trimmed locale language; only the Renren user-info
	 * page view uses it.
	 */
	private String device_lang = "ko";
	/**
	 * The pref_key_* fields hold preference key names read from string resources in onCreate; the
	 * pref_val_* fields hold values reloaded from preferences on each button click.
	 */
	private String pref_key_auth_send_userinfo, fb_st, rn_st,
					pref_key_fb_access_token, pref_val_fb_access_token,
					pref_key_fb_access_expires,
					pref_key_fb_id,
					pref_key_rn_access_token, pref_val_rn_access_token,
					pref_key_rn_access_expires, pref_val_rn_access_expires,
					pref_key_rn_id, pref_key_rn_name,
					pref_key_rn_headurl;
	/**
	 * -1 means no stored expiry; loginWithFacebook skips setAccessExpires in that case.
	 */
	private long pref_val_fb_access_expires;
	/**
	 * authType records which network started the last authorize call, as fb_st or rn_st.
	 */
	private String authType = null, login_response = null;
	
	private Facebook facebook = null;
	/**
	 * Permissions requested in the Facebook authorize dialog.
	 */
	private final String[] FACEBOOK_PERMISSIONS = new String[] {
			"publish_stream", "user_birthday", "user_about_me"
																};
	private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";
	
	private Renren renren = null;
	private static final String RENREN_API_KEY = "YOUR_RENREN_API_KEY";
	private static final String RENREN_SECRET_KEY = "YOUR_RENREN_SECRET_KEY";
	private static final String RENREN_APP_ID = "YOUR_RENREN_APP_ID";
	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates the
	 * activity, so posted runnables run there.
	 */
	private Handler rn_handler = new Handler();
	
	/**
	 * URL-encoded time zone ID, used as a path segment in every page view; for example
	 * "Asia/Seoul" becomes "Asia%2FSeoul". It stays empty if encoding fails.
	 */
	private String tz = "";
	
	private GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_login);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		defaultDisplay = wm.getDefaultDisplay();
		display_width = defaultDisplay.getWidth();
		display_height = defaultDisplay.getHeight();
		
		// MODE_MULTI_PROCESS makes the preferences reload writes made by other processes.
		pref =
			getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), MODE_MULTI_PROCESS);
		device_lang =
			getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
		pref_key_auth_send_userinfo =
			getApplication().getResources().getString(R.string.auth_send_userinfo_yn);
		
		fb_st =
			getApplication().getResources().getString(R.string.fb_str_st);
		pref_key_fb_access_token =
			getApplication().getResources().getString(R.string.fb_access_token);
		pref_key_fb_access_expires =
			getApplication().getResources().getString(R.string.fb_access_expires);
		pref_key_fb_id =
			getApplication().getResources().getString(R.string.fb_id);
		facebook = new Facebook(FB_APP_ID);
		
		rn_st =
			getApplication().getResources().getString(R.string.rn_str_st);
		pref_key_rn_access_token =
			getApplication().getResources().getString(R.string.rn_access_token);
		pref_key_rn_access_expires =
			getApplication().getResources().getString(R.string.rn_access_expires);
		pref_key_rn_id =
			getApplication().getResources().getString(R.string.rn_id);
		pref_key_rn_name =
			getApplication().getResources().getString(R.string.rn_name);
		pref_key_rn_headurl =
			getApplication().getResources().getString(R.string.rn_headurl);
		
		btn_facebook =
			(Button)findViewById(R.id.btn_facebook_login);
		btn_facebook.setOnClickListener(this);
		
		btn_renren =
			(Button)findViewById(R.id.btn_renren_login);
		
		// Renren login is not offered on API levels 11 to 13
		if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <= 13) {
			btn_renren.setVisibility(View.GONE);
		} else {
			btn_renren.setOnClickListener(this);
			// The Renren client exists only in this branch, so renren stays null on API 11 to 13;
			// onClick checks for null before using it.
			renren = new Renren(RENREN_API_KEY, RENREN_SECRET_KEY, RENREN_APP_ID, this);
		}
		
		// The tracker starts only if the network is up at creation; otherwise it stays null and
		// every dispatchGATracker call returns false.
		if (isNetwork()) setGATracker();
		
		try {
			tz = URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			tz = "";
		}
	}
	
	/**
	 * Sets the "Y" flag only when the dispatch reports success, so a failed send leaves the flag
	 * unset and the profile report is tried again on a later login.
	 */
	private void sendGAUserInfo(String div, String tracker_pageview) {
		if (isNetwork() && dispatchGATracker(tracker_pageview))
			setPreferences(pref_key_auth_send_userinfo, "Y");
	}
	
	/**
	 * The null check means one session start per activity instance, using the UA string from
	 * resources.
	 */
	private void setGATracker() {
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
			if (tracker != null) {
				tracker.startNewSession(getApplication().getResources().getString(R.string.ga_ua), this);
			}
		}
	}
	
	/**
	 * Returns false when no tracker was started or pageview is null; otherwise it returns the
	 * result of dispatch().
	 */
	private boolean dispatchGATracker(String pageview) {
		boolean ga_result = false;
		if (tracker != null && pageview != null) {
			tracker.trackPageView(pageview);
			ga_result = tracker.dispatch();
		}
		return ga_result;
	}
	
	/**
	 * div is compared with fb_st and rn_st; any other value does nothing. The Facebook branch
	 * resets only SDK state, while the Renren branch also writes null token and expiry to
	 * preferences. Exceptions are logged and swallowed.
	 */
	private void clearAuthSession(String div) {
		Log.v(TAG, "clearAuthSession invoked...");
		
		try {
			if (div.equals(fb_st)) {
				facebook.logout(this);
				facebook.setAccessToken(null);
				facebook.setAccessExpires(-1);
			} else if (div.equals(rn_st)) {
				renren.logout(this);
				pref_val_rn_access_token = null;
				pref_val_rn_access_expires = null;
				setPreferences(pref_key_rn_access_token, pref_val_rn_access_token);
				setPreferences(pref_key_rn_access_expires, pref_val_rn_access_expires);
			}
		} catch (Exception e) {
			Log.v(TAG, "clearAuthSession=> Exception :" + e.getMessage());
		}
	}
	
	/**
	 * Applies the stored token and expiry before isSessionValid, so a still-valid stored session
	 * skips the dialog; in that case nothing further happens and the screen stays open.
	 */
	public void loginWithFacebook() {
		Log.v(TAG, "loginWithFacebook invoked...");
		
		if (isFinishing()) return;
		
		if (pref_val_fb_access_token != null)
			facebook.setAccessToken(pref_val_fb_access_token);
		
		if (pref_val_fb_access_expires != -1)
			facebook.setAccessExpires(pref_val_fb_access_expires);
		
		if (!facebook.isSessionValid()) {
			authType = fb_st;
			facebook.authorize(this, FACEBOOK_PERMISSIONS, new facebookLoginListener());
		}
		
	}
	
	/**
	 * The caller must make sure renren is non-null; ApiDemoInvoker is initialised with the client
	 * before authorize starts.
	 */
	public void loginWithRenRen() {
		Log.v(TAG, "loginWithRenRen invoked...");
		
		ApiDemoInvoker.init(renren);
		
		authType = rn_st;
		renren.authorize(this, null, listener, 1);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		// Both buttons need the network; without it only the error toast is shown.
		if (isNetwork()) {
			String tracker_pageview;
			switch (id) {
				case R.id.btn_facebook_login:
					// Read fresh on every click so they reflect what the listener last saved.
					pref_val_fb_access_token =
						getPreferences(pref_key_fb_access_token, null);
					pref_val_fb_access_expires =
						getPreferences(pref_key_fb_access_expires, -1);
					
					if (facebook != null) {
						// A valid SDK session with a stored token and positive expiry is cleared
						// and a new login follows. A valid session without stored values shows the
						// toast, and break leaves the switch without logging in.
						if (facebook.isSessionValid()) {
							if (pref_val_fb_access_token != null &&
								pref_val_fb_access_expires > 0) {
								clearAuthSession("facebook");
							} else {
								showToast(Toast.makeText(this, getApplication().getResources().getString(R.string.toast_fb_session_alive), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
								break;
							}
						}
						
						loginWithFacebook();
					}
					
					break;
				case R.id.btn_renren_login:
					if (isNetwork()) {
						// Page view path: prefix + tz + "/renrenlogin/start".
						tracker_pageview = new StringBuilder()
												.append(getApplication().getResources().getString(R.string.ga_pageview_prefix))
												.append(tz)
												.append("/renrenlogin/start")
												.toString();
												
						dispatchGATracker(tracker_pageview);
					}
					
					pref_val_rn_access_token =
						getPreferences(pref_key_rn_access_token, null);
					// Renren expiry is stored as a string, unlike the long used for Facebook.
					pref_val_rn_access_expires =
						getPreferences(pref_key_rn_access_expires, null);
					
					if (renren != null) {
						// Same decision as the Facebook case: clear and log in again when stored
						// values exist, otherwise toast and stop.
						if (renren.isSessionKeyValid()) {
							if (pref_val_rn_access_token != null &&
								pref_val_rn_access_expires != null) {
								clearAuthSession("renren");
							} else {
								showToast(Toast.makeText(this, getApplication().getResources().getString(R.string.toast_rn_session_alive), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
								break;
							}
						}
						
						loginWithRenRen();
					}
					
					break;
			}
		} else {
			showToast(Toast.makeText(this, getApplication().getResources().getString(R.string.str_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
		}
	}
	
	/**
	 * Passes the outcome as the boolean extra "result_login" and finishes this screen, so Back
	 * from the finish screen does not return here.
	 */
	private void goSNSFinish(boolean result) {
		Intent intent_finish = new Intent(this, AuthSNSFinishActivity.class);
		intent_finish.putExtra("result_login", result);
		startActivity(intent_finish);
		finish();
	}
	
	/**
	 * Static accessors so other classes can read the app identifiers without an instance.
	 */
	public static String getFaceBookAppId() {
		return FB_APP_ID;
	}
	
	public static String getRenRenApiKey() {
		return RENREN_API_KEY;
	}
	
	public static String getRenRenSecretKey() {
		return RENREN_SECRET_KEY;
	}
	
	public static String getRenRenAppId() {
		return RENREN_APP_ID;
	}
	
	/**
	 * These helpers delegate to Commons, always passing this activity's pref.
	 */
	private boolean isNetwork() {
		return Commons.isNetwork(getApplication());
	}
	
	private boolean setPreferences(String key, String val) {
		return Commons.setPreferences(pref, key, val);
	}
	
	private boolean setPreferences(String key, long val) {
		return Commons.setPreferences(pref, key, val);
	}
	
	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}
	
	/**
	 * Returns a boxed Long; onClick unboxes it into the long field.
	 */
	private Long getPreferences(String key, long defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}
	
	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}
	
	private boolean isPreferencesYN(String key) {
		return Commons.isPreferencesYN(pref, key);
	}
	
	private void showToast(Toast toast, int gravity, int x_offset, int y_offset) {
		Commons.showToast(toast, gravity, x_offset, y_offset);
	}
	
	/**
	 * Leaving by Back finishes without calling goSNSFinish, so no finish screen is started.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (facebook != null)
			facebook.authorizeCallback(requestCode, resultCode, data);
		else if (renren != null)
			renren.authorizeCallback(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy invoked...");
		super.onDestroy();
		// Ends the analytics session only if setGATracker created one.
		if (tracker != null) tracker.stopSession();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause invoked...");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG, "onStart invoked...");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(TAG, "onRestart invoked...");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop invoked...");
	}
	
	@Override
	public void finish() {
		super.finish();
		Log.v(TAG, "finish invoked...");
	}
	
	/**
	 * onComplete treats the login as successful when the bundle contains "access_token", and
	 * stores both that value and the "expires_in" string.
	 */
	final RenrenAuthListener listener = new RenrenAuthListener() {
		
		@Override
		public void onComplete(Bundle values) {
			boolean result_login = false;
			
			try {
				String at = null;
				String exp = null;
				
				if (values != null && values.containsKey("access_token")) {
					result_login = true;
					
					at = values.getString("access_token");
					setPreferences(pref_key_rn_access_token, at);
					
					exp = values.getString("expires_in");
					setPreferences(pref_key_rn_access_expires, exp);
				}
				
				// The profile is fetched only after a successful login and while the user-info
				// flag is not yet "Y".
				if (result_login && !isPreferencesYN(pref_key_auth_send_userinfo)) {
					ArrayList<UserInfo> userInfos = renren.getUsersInfo(
						new UsersGetInfoRequestParam(null)).getUsersInfo();
					
					// The profile is used only when exactly one user record comes back.
					if (userInfos != null && userInfos.size() == 1) {
						UserInfo data = userInfos.get(0);
						Log.v(TAG, "RenrenAuthListener => onComplete => data:" + data);
						if (data != null) {
							String birthday = data.getBirthday();
							int sex = data.getSex();
							
							// age is reduced to its decade (1 for under ten, -1 if out of range)
							int age = -1;
							// The birthday is expected as a 10-character string whose first four
							// characters are the year. For an age of 27, 27/10 = 2 and the path
							// gets "age_" + 2 + "0" = "age_20". An age of 7 becomes 1, giving
							// "age_10". An age of 105 gives 10, which is kept; 115 gives 11, which
							// is dropped as -1.
							if (birthday != null && birthday.length() == 10) {
								birthday = birthday.substring(0, 4);
								if (birthday.length() == 4) {
									age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday);
									if (age < 10) {
										age = 1;
									} else {
										age = (age < 20) ? (age/10) : (age/10);
									}
									
									if (age > 10) age = -1;
								}
							}
							
							String gender = null;
							if (age > 0) {
								// Sex code 0 maps to "f" and 1 to "m"; any other code clears both
								// gender and age, so no report is sent.
								switch (sex) {
									case 0:
										gender = "f";
										break;
									case 1:
										gender = "m";
										break;
									default:
										gender = null;
										age = -1;
								}
							}
							
							// Unlike the Facebook path, this one also requires a started tracker
							// and includes device_lang before tz.
							if (age > 0 && gender != null && gender.length() > 0 && isNetwork() && tracker != null) {
								String tracker_pageview = new StringBuilder()
											.append(getApplication().getResources().getString(R.string.ga_pageview_prefix))
											.append(device_lang)
											.append("/")
											.append(tz)
											.append("/userinfo/age_")
											.append(age)
											.append("0")
											.append("/")
											.append("gender_")
											.append(gender.charAt(0))
											.toString();
								sendGAUserInfo(rn_st, tracker_pageview);
							}
						}
					}
				}
				
				// The success page view is sent whenever the network is up, even when no token
				// arrived.
				if (isNetwork()) {
					String tracker_pageview = new StringBuilder()
												.append(getApplication().getResources().getString(R.string.ga_pageview_prefix))
												.append(tz)
												.append("/renrenlogin/success")
												.toString();
					dispatchGATracker(tracker_pageview);
				}
				
			} catch (Throwable e) {
				e.printStackTrace();
				
				Log.v(TAG, "Error:" + e.getMessage());
			}
			
			// Reached on every path, so each completed Renren dialog ends this screen.
			goSNSFinish(result_login);
		}
		
		@Override
		public void onRenrenAuthError(RenrenAuthError renrenAuthError) {
			Log.v(TAG, "onRenrenAuthError renrenAuthError:" + renrenAuthError);
			
			// The failure toast is posted through rn_handler so it is built on the handler's
			// thread; the screen stays open for another try.
			rn_handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(AuthSNSLoginActivity.this, getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		@Override
		public void onCancelAuth(Bundle values) {
			Log.v(TAG, "onCancelAuth values:" + values);
		}
		
		@Override
		public void onCancelLogin() {
			Log.v(TAG, "onCancelLogin");
		}
	};
	
	/**
	 * Success is judged by the SDK's stored token, not by the callback bundle; a null, empty or
	 * "IsLogOut" token counts as failure.
	 */
	public class facebookLoginListener implements Facebook.DialogListener {
		
		@Override
		public void onComplete(Bundle values) {
			boolean result_login = false;
			
			try {
				String access_token = facebook.getAccessToken();
				
				if (access_token != null &&
					!"".equals(access_token) &&
					!"IsLogOut".equals(access_token)) result_login = true;
				
				if (result_login) {
					setPreferences(pref_key_fb_access_token, access_token);
					// The long overload stores the expiry in the form onClick reads back with a
					// default of -1.
					setPreferences(pref_key_fb_access_expires, facebook.getAccessExpires());
					
					if (!isPreferencesYN(pref_key_auth_send_userinfo)) {
						String response = facebook.request("me");
						if (response != null) {
							JSONObject obj = Util.parseJson(response);
							
							if (obj != null) {
								// getString throws if a field is missing; the throwable is caught
								// below after the token is already saved, so the login still
								// counts as successful.
								String birthday = obj.getString("birthday");
								String gender = obj.getString("gender");
								
								// birthday is MM/dd/yyyy; age is reduced to its decade
								int age = -1;
								// Facebook returns MM/dd/yyyy, so substring(6) keeps the
								// four-digit year. The decade rules match the Renren path, and
								// gender.charAt(0) turns "male" into 'm'.
								if (birthday != null && birthday.length() == 10) {
									birthday = birthday.substring(6);
									if (birthday.length() == 4) {
										age = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday);
										if (age < 10) {
											age = 1;
										} else {
											age = (age < 20) ? (age/10) : (age/10);
										}
										
										if (age > 10) age = -1;
									}
								}
								
								if (age > 0 && gender != null && gender.length() > 0 && isNetwork()) {
									String tracker_pageview = new StringBuilder()
												.append(getApplication().getResources().getString(R.string.ga_pageview_prefix))
												.append(tz)
												.append("/userinfo/age_")
												.append(age)
												.append("0")
												.append("/")
												.append("gender_")
												.append(gender.charAt(0))
												.toString();
									sendGAUserInfo(fb_st, tracker_pageview);
								}
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
				
				Log.v(TAG, "Error: " + e.getMessage());
			}
			
			goSNSFinish(result_login);
		}
		
		@Override
		public void onFacebookError(FacebookError e) {
			e.printStackTrace();
		}
		
		@Override
		public void onError(DialogError e) {
			e.printStackTrace();
		}
		
		@Override
		public void onCancel() {
		}
		
	}
	
}
