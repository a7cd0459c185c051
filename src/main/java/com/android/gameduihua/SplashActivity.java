/*
 * Runs the app's launch screen: onCreate reads cached preferences, the app version and the time
 * zone, then, if the network is up, starts theAsyncThread 50 ms later. The task registers the
 * device with the server when no uid is stored, rebuilds the badge table to 42 rows, marks badges
 * earned from stored counters, fills default settings, posts an update request that refreshes the
 * notice, help and version flags, and may start GCM registration. Each stage runs only if the one
 * before left a_user true. Meanwhile onPreExecute may load an interstitial ad. adReceiveHandler
 * and the AdListener callbacks then either show the ad or reveal the tappable loading2 image,
 * which leads to LanguageActivity when no language is stored, or otherwise finishes with
 * RESULT_OK.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.android.gameduihua.util.DatabaseBadgeHandler;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.InterstitialAd;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the AdListener for its own interstitial: onReceiveAd and onFailedToReceiveAd only
 * change isAds and ads_idx, which adReceiveHandler reads on its next tick.
 */
public class SplashActivity extends Activity implements AdListener {
	private static final String TAG = "SplashActivity";
	/**
	 * Joins the two lines of the generic failure message that doInBackground puts in json_msg.
	 */
	private static final String BR = System.getProperty("line.separator");
	/**
	 * Passed to GCMRegistrar.register in getRegisterID when no registration id exists yet.
	 */
	private final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Shared Preferences
	 */
	private SharedPreferences pref;  
	/**
	 * Error strings loaded from resources in onCreate; the first two are copied into json_msg on
	 * registration or badge-table failure.
	 */
	private String uid_fail_error;
	private String badge_db_error;
	/**
	 * Fallback text that showNetworkMsg uses for type 2 when json_msg is empty.
	 */
	private String network_retry_error;
	/**
	 * Version name from the package manager, or the resource value when the lookup fails or is
	 * blank. getUrlContent splits it on dots and parses each part as an int.
	 */
	private String app_current_version = "";
	private String app_url;
	/**
	 * Replaced in onCreate by the device SDK level and compared with Constants.C2DM_SDK before any
	 * GCM work.
	 */
	private int int_curr_sdk = 7;
	/**
	 * A fresh random id made on each registration attempt. It is stored in preferences only after
	 * the server accepts it.
	 */
	private String uuid;
	/**
	 * Set when any activity answering ACTION_MAIN belongs to com.android.vending; GCM registration
	 * is only attempted when this is true.
	 */
	private boolean installed_vending_app;	
	/**
	 * loading1 shows while the launch work runs. loading2 is looked up in onPreExecute and stays
	 * hidden and unclickable until the work or the ad wait ends. Code that touches loading2
	 * therefore relies on the task having started.
	 */
	private ImageView loading1;
	private ImageView loading2;
	private ImageView spin_animation;
	private TextView tv_network_msg;
	/** Google Analytics */
	private GoogleAnalyticsTracker tracker;	
	/** AnimationDrawable */
	private AnimationDrawable frameAnimation;
	/** for Interstitial ad */
	private InterstitialAd interstitial;
	/** Preferences */
	private String pref_key_uuid;
	/**
	 * Preference keys read from string resources, so the stored key names come from the resource
	 * files.
	 */
	private String pref_key_uid;
	private String pref_key_gcm_registrationId;
	private String pref_key_nc_lang;
	private String pref_key_warning;
	private String pref_key_review_ok_lastdate;
	private String pref_key_ads_interstitial;
	/**
	 * Cached values of those keys, left null when a key is absent. A null pref_val_uid makes
	 * doInBackground register the device, and a null pref_val_nc_lang skips the ad and routes the
	 * user to LanguageActivity.
	 */
	private String pref_val_uuid;
	private String pref_val_uid;
	private String pref_val_gcm_registrationId;
	private String pref_val_nc_lang;
	private String pref_val_warning;
	/**
	 * Date in yyyyMMdd form when the interstitial was last shown. onCreate clears it on a new day.
	 * An ad is loaded only while it is null, so after one is shown, later launches on the same day
	 * skip it.
	 */
	private String pref_val_ads_interstitial;
	/**
	 * Today's date in the default time zone, formatted yyyyMMdd. It is compared as a plain string
	 * with stored dates.
	 */
	private String today = "";
	/**
	 * Database
	 */
	private DatabaseBadgeHandler dbBadgeHandler;
	/**
	 * Message shown by onPostExecute when the task ends with "N". Most writers set it only while
	 * it is still empty, so the first failure's text is the one shown.
	 */
	private String json_msg = "";
	/**
	 * URL-encoded time zone id, e.g. "America/New_York" becomes "America%2FNew_York". It is sent
	 * as the tz parameter and used in the analytics page path; it is left empty if encoding fails.
	 */
	private String tz = "";
	/**
	 * Set by onReceiveAd only when the loaded ad is this activity's current interstitial and
	 * reports ready.
	 */
	private boolean isAds;
	/**
	 * Counts adReceiveHandler ticks without an ad. onFailedToReceiveAd jumps it to 99 so the next
	 * tick gives up at once.
	 */
	private int ads_idx = 0;
	
	// Waits for the interstitial ad, retrying up to three more times a second apart.
	Handler adReceiveHandler = new Handler() {
		// Trace with no ad: onPostExecute posts the first tick at 100 ms, and ads_idx goes 1, 2
		// and 3 with a one-second reschedule each time. The fourth tick, about 3.1 s in, reveals
		// loading2. When isAds is set, the ad is shown or skipped on the very next tick.
		@Override
		public void handleMessage(Message msg) {
			if(isAds) {
				stopSpinAnimation();
				if(interstitial != null && interstitial.isReady()) {
					interstitial.show();
					// Recording today here is what keeps onCreate from clearing the key on a later
					// launch the same day, so no second ad loads.
					setPreferences(pref_key_ads_interstitial, today);
				} else {
					// The ad arrived but is no longer ready, so loading stops and the user
					// continues by tapping loading2.
					if(interstitial != null) interstitial.stopLoading();
					stopSpinAnimation();
					loading1.setVisibility(View.INVISIBLE);
					loading2.setVisibility(View.VISIBLE);
					loading2.setClickable(true);
				}
			} else {
				ads_idx += 1;
				if(ads_idx <= 3) {
					adReceiveHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					if(interstitial != null) interstitial.stopLoading();
					stopSpinAnimation();
					loading1.setVisibility(View.INVISIBLE);
					loading2.setVisibility(View.VISIBLE);
					loading2.setClickable(true);
				}
			}
	    }
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// Locked to portrait, so onConfigurationChanged only ever logs.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// MODE_MULTI_PROCESS makes these preferences reload changes written by other processes of
		// the app.
		pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), MODE_MULTI_PROCESS);
		uid_fail_error = getApplication().getResources().getString(R.string.toast_uid_fail_error);
		badge_db_error = getApplication().getResources().getString(R.string.toast_badge_db_error);
		network_retry_error = getApplication().getResources().getString(R.string.toast_network_retry_error);
		int_curr_sdk = android.os.Build.VERSION.SDK_INT;
		app_url = getApplication().getResources().getString(R.string.str_app_url);
		
		pref_key_uuid = getApplication().getResources().getString(R.string.uuid);
		// When the key is absent pref_val_uuid stays null; the value is cleared again before any
		// new registration in doInBackground.
		if(pref.contains(pref_key_uuid)) { pref_val_uuid = getPreferences(pref_key_uuid, null); }
		pref_key_uid = getApplication().getResources().getString(R.string.uid);
		if(pref.contains(pref_key_uid)) { 
			pref_val_uid = getPreferences(pref_key_uid, null);
			// uid is trimmed and lower-cased when read, and again when re-read in doInBackground,
			// so comparisons and the posted uid value use one form.
			if(pref_val_uid != null) { pref_val_uid = pref_val_uid.trim().toLowerCase(); }
		}
		pref_key_gcm_registrationId = getApplication().getResources().getString(R.string.gcm_registrationId);
		if(pref.contains(pref_key_gcm_registrationId)) { pref_val_gcm_registrationId = getPreferences(pref_key_gcm_registrationId, null); }	
		pref_key_nc_lang = getApplication().getResources().getString(R.string.lang_nc);
		if(pref.contains(pref_key_nc_lang)) { pref_val_nc_lang = getPreferences(pref_key_nc_lang, null); }	
		pref_key_warning = getApplication().getResources().getString(R.string.str_simsimi_warning);
		if(pref.contains(pref_key_warning)) { pref_val_warning = getPreferences(pref_key_warning, null); }	
		pref_key_review_ok_lastdate = getApplication().getResources().getString(R.string.badge_review_ok_lastdate);
		
		// NameNotFoundException and a null or blank versionName both fall back to the
		// app_current_version resource.
		try {
			PackageManager manager = getApplication().getPackageManager();
			PackageInfo version = manager.getPackageInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
			app_current_version = version.versionName;
		} catch (NameNotFoundException e) {
			app_current_version = getApplication().getResources().getString(R.string.app_current_version);
		}
		if(app_current_version == null || app_current_version.trim().length() <= 0) {
			app_current_version = getApplication().getResources().getString(R.string.app_current_version);
		}
		// Stored so the av parameter of both server posts reads the same value, with the resource
		// as its default.
		setPreferences(getApplication().getResources().getString(R.string.str_curr_version), app_current_version);		
		
		// Scans every activity matching ACTION_MAIN and stops at the first one from the vending
		// package. Any exception leaves installed_vending_app false.
		try	{
			PackageManager pkgMgr = getPackageManager();
			Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
			List<ResolveInfo> mApps = pkgMgr.queryIntentActivities(mainIntent, 0);
			for(int j=0; j < mApps.size(); j++) {
				if("com.android.vending".equals(mApps.get(j).activityInfo.packageName)) {
					installed_vending_app = true;
					break;
				}
			}
		} catch(Exception e) { }
		
		loading1 = (ImageView) findViewById(R.id.mv_loading1);
		loading1.setScaleType(ScaleType.FIT_CENTER);
		spin_animation = (ImageView) findViewById(R.id.mv_splash_spin_animation);
		spin_animation.setBackgroundResource(R.drawable.indicator_purple_animation);
		// The spinner's frames come from its background drawable; onPreExecute starts the
		// animation and stopSpinAnimation stops it.
		frameAnimation = (AnimationDrawable) spin_animation.getBackground();
		tv_network_msg = (TextView) findViewById(R.id.tv_network_msg);
		
		try { tz = URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8"); } 
		catch(UnsupportedEncodingException e1) { tz = ""; }
		
		// The analytics session starts only when online; dispatchGATracker tries again later if it
		// is still missing.
		if(isNetwork()) { setGATracker(); }
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	    today = sdf.format(new Date(System.currentTimeMillis()));

		// If the stored ad date is not today the key is cleared and reread, so the ad check in
		// onPreExecute sees the cleared value.
		pref_key_ads_interstitial = getApplication().getResources().getString(R.string.ads_interstitial);
		if(pref.contains(pref_key_ads_interstitial)) {
			pref_val_ads_interstitial = getPreferences(pref_key_ads_interstitial, null);
			if(pref_val_ads_interstitial != null && !pref_val_ads_interstitial.equals(today)) {
				clearPreferences(pref_key_ads_interstitial);
				pref_val_ads_interstitial = getPreferences(pref_key_ads_interstitial, null);
			}
		}
		
		// The task is started from a main-thread Handler after 50 ms, so onCreate returns first
		// and execute is still called on the UI thread. params[0] "device_regist" becomes the call
		// type in getUrlContent.
		if(isNetwork()) {
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					new theAsyncThread().execute("device_regist", pref_key_uid);
				}
			}.sendEmptyMessageDelayed(0, 50);		
		} else {
			// Offline, no task runs, so the spinner never starts and loading2 is never set up; the
			// screen shows only the network error.
			showNetworkMsg(1, null, View.VISIBLE);
		}
	}
	
	/**
	 * Posts to app_url and applies the JSON reply. Only "device_regist" and "update" get a path
	 * appended; any other call type is sent to url unchanged. Returns true only for device_regist
	 * with result "200" and a non-empty uid that was persisted; "update" always returns false. A
	 * missing "result" key, or for update a missing "notice", "help" or "version" key, throws
	 * JSONException to the caller, and a version part that is not a number NumberFormatException.
	 */
	private boolean getUrlContent(String url, String call_type, String postPara) throws Exception, JSONException {
		boolean result = false;
		String json = null;
		if(isNetwork()) {	
			if(call_type.equals("device_regist")) { url = url + "/app/" + call_type + ".p"; }
			else if(call_type.equals("update")) { url = url + "/app/" + call_type + ".p"; }
			if(url != null) {
				// With a form body, the request also carries the cached pref_val_uuid; without
				// one, the single-argument call is used.
				if(postPara != null) { json = HttpConnection.OpenHttpConnection(url, postPara, pref_val_uuid); }
				else { json = HttpConnection.OpenHttpConnection(url); }	
			}
			// A null or empty reply skips parsing and returns false without throwing.
			if(json != null && json.length() > 0) {
				JSONObject cont = new JSONObject(json);				
				String json_result = cont.getString("result").toString();	
				if(call_type.equals("device_regist")) {
					if("200".equals(json_result)) {
						if(cont.has("uid") && cont.getString("uid") != null && !"".equals(cont.getString("uid"))) {
							result = setPreferences(pref_key_uid, cont.getString("uid"));
							if(result) { pref_val_uid = getPreferences(pref_key_uid, null); }
						}
					} else {
						if(cont.has("msg") && cont.getString("msg") != null && !"".equals(cont.getString("msg"))) { }
						// Any result other than "200" sets the uid failure text, replacing any
						// earlier message.
						json_msg = uid_fail_error;
					}
				} else if(call_type.equals("update")) {
					if("200".equals(json_result)) {
						String notice = cont.getString("notice");
						String help = cont.getString("help");
						String latest_version = cont.getString("version");
						// for notice
						String key, last_date;
						// A notice count other than "" or "0" is stored only when a last-read date
						// already exists and differs from today. The first time ever, only the
						// date is recorded. Later the same day nothing changes, so the count is
						// taken at most once a day.
						if(notice != null && !"".equals(notice) && !"0".equals(notice)) {
							key = getApplication().getResources().getString(R.string.read_notice_lastdate);
							if(pref.contains(key)) {
								last_date = getPreferences(key, null);
								if(last_date != null && !last_date.equals(today)) {
									setPreferences(key, today);
									setPreferences(getApplication().getResources().getString(R.string.unread_notice_count), notice);
								}		
							} else {
								setPreferences(key, today);
							}
						}
						// for help
						if(help != null && !"".equals(help) && !"0".equals(help)) {
							key = getApplication().getResources().getString(R.string.read_help_lastdate);
							if(pref.contains(key)) {
								last_date = getPreferences(key, null);
								if(last_date != null && !last_date.equals(today)) {
									setPreferences(key, today);
									setPreferences(getApplication().getResources().getString(R.string.unread_help_count), help);
								}
							} else {
								setPreferences(key, today);
							}
						}
						if(latest_version != null && !"".equals(latest_version)) {
							key = getApplication().getResources().getString(R.string.str_curr_version_status);
							// Compared part by part as numbers, so 1.10 is later than 1.9, and a
							// missing part counts as 0. A current version before the server's
							// trimmed value is marked UPDATE; an equal or later one is marked LATEST.
							String[] cur = app_current_version.trim().split("\\."), lat = latest_version.trim().split("\\.");
							int cmp = 0;
							// E.g. current "2.3" and server "2.3.1": 2-2=0, 3-3=0, then the
							// missing part counts as 0 and 0-1=-1, so the status becomes UPDATE.
							// The loop stops at the first part that differs.
							for(int i=0; cmp == 0 && i < Math.max(cur.length, lat.length); i++) { cmp = (i < cur.length ? Integer.parseInt(cur[i]) : 0) - (i < lat.length ? Integer.parseInt(lat[i]) : 0); }
							if(cmp < 0) { setPreferences(key, "UPDATE"); }
							else { setPreferences(key, "LATEST"); }
						}
					}
				}
			}
		} else {
			showNetworkMsg(1, null, View.VISIBLE);
		}
		return result;
	}
	
	/**
	 * Gets the tracker instance once, online only, and starts a new session with the ga_ua id each
	 * time it is called.
	 */
	private void setGATracker() {
		if(tracker == null && isNetwork()) { tracker = GoogleAnalyticsTracker.getInstance(); }
		if(tracker != null) { tracker.startNewSession(getApplication().getResources().getString(R.string.ga_ua), this); }
	}
	
	/**
	 * Used only for the new-visitor page view after a successful registration; each view is sent
	 * right away with dispatch.
	 */
	private void dispatchGATracker(String pageview) {
		if(tracker == null) setGATracker();
		if(tracker != null && pageview != null) {
			tracker.trackPageView(pageview);
			tracker.dispatch();
		}
	}
	
	/**
	 * Type 2 falls back to the retry message; types 1 and others fall back to the network-error
	 * resource. Nothing is shown when tv_network_msg is null.
	 */
	private void showNetworkMsg(int type, String message, int visibility) {
		if(tv_network_msg != null) {
            switch(type) {
            case 1:
            	if(message == null || "".equals(message)) { message = getApplication().getResources().getString(R.string.str_network_error); }
                break;
            case 2:
            	if(message == null || "".equals(message)) { message = network_retry_error; }
                break;
            default:
            	if(message == null || "".equals(message)) { message = getApplication().getResources().getString(R.string.str_network_error); }
                break;
            }
            if(message != null) {
            	tv_network_msg.setText(message);
            	tv_network_msg.setVisibility(visibility);
            }
		}
    }
	
	/**
	 * Thin wrappers that pass the shared preferences to Commons, so every read and write in this
	 * class goes to the same store.
	 */
	private boolean isNetwork() { return Commons.isNetwork(getApplication()); }
	
	private boolean setPreferences(String key, String val) { return  Commons.setPreferences(pref, key, val); }
	
	private String getPreferences(String key, String defValue) { return Commons.getPreferences(pref, key, defValue); }
	
	private Integer getPreferences(String key, int defIntValue) {return Commons.getPreferences(pref, key, defIntValue); }
	
	private boolean clearPreferences(String key) { return  Commons.clearPreferences(pref, key); }
	
	/**
	 * checkDevice and checkManifest throw when the device or manifest cannot use GCM. An empty id
	 * starts registration; its result arrives later through GCM, not through this method.
	 */
	private void getRegisterID() {
		Log.v(TAG, "getRegisterID invoked....");
		GCMRegistrar.checkDevice(SplashActivity.this);
		GCMRegistrar.checkManifest(SplashActivity.this);
		String regId = GCMRegistrar.getRegistrationId(SplashActivity.this);
	 	if ("".equals(regId)) {
	 		Log.v(TAG, "GCMRegistrar => Let's register to GCM");
	 		GCMRegistrar.register(SplashActivity.this, SENDER_ID);
	 	} else { Log.v(TAG, "GCMRegistrar => already registered"); }    	
	}
	
	/**
	 * Runs the launch stages off the UI thread and returns "Y" only when every stage that can
	 * clear a_user left it true.
	 */
	private class theAsyncThread extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.v(TAG, "theAsyncThread => onPreExecute invoked...");
			// Restarts the frame animation so it always begins from a stopped state.
			spin_animation.setVisibility(View.VISIBLE);
			if(frameAnimation.isRunning()) { frameAnimation.stop(); }
			frameAnimation.start();
			// Interstitial ads
			if(pref_val_nc_lang != null && pref_val_ads_interstitial == null) {
				interstitial = new InterstitialAd(SplashActivity.this, "YOUR_ADMOB_PUBLISHER_ID");
				AdRequest adRequest = new AdRequest();
				Set<String> testDevices = new HashSet<String>();
				testDevices.add(AdRequest.TEST_EMULATOR);
				String[] admob_test_devices = getApplication().getResources().getStringArray(R.array.admob_test_devices); 
				if(admob_test_devices.length > 0) {
					for(int i=0; i<admob_test_devices.length; i++) { testDevices.add(admob_test_devices[i]); }
				}
				adRequest.setTestDevices(testDevices);
				interstitial.loadAd(adRequest);
			    interstitial.setAdListener(SplashActivity.this);
			}
			loading2 = (ImageView)findViewById(R.id.mv_loading2);
			loading2.setScaleType(ScaleType.FIT_CENTER);
			loading2.setClickable(false);
			// On tap, when online: with no language stored, the temporary language keys are
			// cleared and LanguageActivity opens in step 1, with its result handled in
			// onActivityResult. Otherwise the activity finishes with RESULT_OK.
			loading2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isNetwork()) {
						if(pref_val_nc_lang == null) {
							loading2.setVisibility(View.INVISIBLE);
							clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_nc));
							clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_vnc));
							Intent intent_language1 = new Intent(SplashActivity.this, LanguageActivity.class);
				        	intent_language1.putExtra("isFromMainStep1", true);
				        	intent_language1.putExtra("isFromMainStep2", false);
				        	intent_language1.setFlags(Intent.FLAG_FROM_BACKGROUND);
				        	startActivityForResult(intent_language1, Constants.LANGUAGE_ACTIVITY);
						} else {
							setResult(RESULT_OK);
							finish();				
						}	
					} else {
						showNetworkMsg(1, null, View.VISIBLE);
					}
				}
			});
			loading2.setVisibility(View.INVISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			Log.v(TAG, "theAsyncThread => doInBackground invoked...");
			boolean a_user = false;
			if(isNetwork()) {				
				// A stored uid means the device is already registered, so registration is skipped.
				if(pref_val_uid != null) a_user = true;
				if(!a_user) {
					uuid = UUID.randomUUID().toString();
					if(uuid != null && uuid.length() > 0) {
						// Clearing the old uuid first means that after a failed attempt no uuid is
						// stored, which later makes the GCM stage clear the registration id.
						if(pref.contains(pref_key_uuid)) { clearPreferences(pref_key_uuid); }
						try {
							// Form body, e.g. "uuid=<random id>&tz=Asia%2FSeoul&os=<os
							// resource>&av=<stored version>".
							String postPara = "uuid=" + uuid;
							postPara += "&tz=" + tz;
							postPara += "&os=" + getApplication().getResources().getString(R.string.str_app_param_os);
							postPara += "&av=" + getPreferences(getApplication().getResources().getString(R.string.str_curr_version), getApplication().getResources().getString(R.string.app_current_version));
							// True only when the server answered "200" with a uid that was then
							// saved.
							a_user = getUrlContent(app_url, params[0], postPara);
							if(a_user) {
								// If the uuid cannot be saved, the device counts as not
								// registered, even though the uid was saved.
								if(setPreferences(pref_key_uuid, uuid)) {
									pref_val_uuid = getPreferences(pref_key_uuid, null);
								} else {
									a_user = false;	
								}
							}
							// Page path is the ga_pageview_prefix resource plus tz plus
							// "/newVisitor".
							if(a_user && isNetwork()) {
								String tracker_pageview = getApplication().getResources().getString(R.string.ga_pageview_prefix) + tz + "/newVisitor";
								dispatchGATracker(tracker_pageview);
							}		
						} catch (MalformedURLException e) {
							a_user = false;
							if("".equals(json_msg)) { json_msg = "Failed to initialize." + BR + "Please restart SimSimi"; }
							publishProgress(-1);
						} catch (IOException e) {
							a_user = false;
							if("".equals(json_msg)) { json_msg = "Failed to initialize." + BR + "Please restart SimSimi"; }
							publishProgress(-1);
						} catch (Exception e) {
							a_user = false;
							if("".equals(json_msg)) { json_msg = "Failed to initialize." + BR + "Please restart SimSimi"; }
							publishProgress(-1);
						}
					}
				}
			}
			
			if(a_user) {
				try {
					// a_user is reset, so this stage passes only when the table ends with exactly
					// 42 rows.
					a_user = false;
					dbBadgeHandler = new DatabaseBadgeHandler(SplashActivity.this);
					if(dbBadgeHandler == null) {
						if("".equals(json_msg)) { json_msg = badge_db_error; }
					} else {
						// The three icon arrays are matched to the string arrays by index, entry i
						// of each describing one badge.
						int[] icons_i = {R.drawable.badge_basic_1_i, R.drawable.badge_basic_2_i, R.drawable.badge_basic_3_i, R.drawable.badge_basic_4_i, 
								R.drawable.badge_basic_5_i, R.drawable.badge_basic_6_i, R.drawable.badge_basic_7_i, R.drawable.badge_basic_8_i, 
								R.drawable.badge_basic_9_i, R.drawable.badge_basic_10_i, R.drawable.badge_basic_11_i, R.drawable.badge_advanced_12_i, 
								R.drawable.badge_advanced_13_i, R.drawable.badge_advanced_14_i, R.drawable.badge_advanced_15_i, R.drawable.badge_advanced_16_i, 
								R.drawable.badge_advanced_17_i, R.drawable.badge_advanced_18_i, R.drawable.badge_advanced_19_i, R.drawable.badge_advanced_20_i, 
								R.drawable.badge_advanced_21_i, R.drawable.badge_advanced_22_i, R.drawable.badge_advanced_23_i, R.drawable.badge_advanced_24_i, 
								R.drawable.badge_advanced_25_i, R.drawable.badge_advanced_26_i, R.drawable.badge_advanced_27_i, R.drawable.badge_advanced_28_i, 
								R.drawable.badge_advanced_29_i, R.drawable.badge_advanced_30_i, R.drawable.badge_advanced_31_i, R.drawable.badge_maniac_32_i, 
								R.drawable.badge_maniac_33_i, R.drawable.badge_maniac_34_i, R.drawable.badge_maniac_35_i, R.drawable.badge_maniac_36_i, 
								R.drawable.badge_maniac_37_i, R.drawable.badge_maniac_38_i, R.drawable.badge_maniac_39_i, R.drawable.badge_maniac_40_i, 
								R.drawable.badge_maniac_41_i, R.drawable.badge_maniac_42_i};
						int[] icons_f = {R.drawable.badge_basic_1_f, R.drawable.badge_basic_2_f, R.drawable.badge_basic_3_f, R.drawable.badge_basic_4_f, 
								R.drawable.badge_basic_5_f, R.drawable.badge_basic_6_f, R.drawable.badge_basic_7_f, R.drawable.badge_basic_8_f, 
								R.drawable.badge_basic_9_f, R.drawable.badge_basic_10_f, R.drawable.badge_basic_11_f, R.drawable.badge_advanced_12_f, 
								R.drawable.badge_advanced_13_f, R.drawable.badge_advanced_14_f, R.drawable.badge_advanced_15_f, R.drawable.badge_advanced_16_f, 
								R.drawable.badge_advanced_17_f, R.drawable.badge_advanced_18_f, R.drawable.badge_advanced_19_f, R.drawable.badge_advanced_20_f, 
								R.drawable.badge_advanced_21_f, R.drawable.badge_advanced_22_f, R.drawable.badge_advanced_23_f, R.drawable.badge_advanced_24_f, 
								R.drawable.badge_advanced_25_f, R.drawable.badge_advanced_26_f, R.drawable.badge_advanced_27_f, R.drawable.badge_advanced_28_f, 
								R.drawable.badge_advanced_29_f, R.drawable.badge_advanced_30_f, R.drawable.badge_advanced_31_f, R.drawable.badge_maniac_32_f, 
								R.drawable.badge_maniac_33_f, R.drawable.badge_maniac_34_f, R.drawable.badge_maniac_35_f, R.drawable.badge_maniac_36_f, 
								R.drawable.badge_maniac_37_f, R.drawable.badge_maniac_38_f, R.drawable.badge_maniac_39_f, R.drawable.badge_maniac_40_f, 
								R.drawable.badge_maniac_41_f, R.drawable.badge_maniac_42_f};
						int[] icons_n = {R.drawable.badge_basic_1_n, R.drawable.badge_basic_2_n, R.drawable.badge_basic_3_n, R.drawable.badge_basic_4_n, 
								R.drawable.badge_basic_5_n, R.drawable.badge_basic_6_n, R.drawable.badge_basic_7_n, R.drawable.badge_basic_8_n, 
								R.drawable.badge_basic_9_n, R.drawable.badge_basic_10_n, R.drawable.badge_basic_11_n, R.drawable.badge_advanced_12_n, 
								R.drawable.badge_advanced_13_n, R.drawable.badge_advanced_14_n, R.drawable.badge_advanced_15_n, R.drawable.badge_advanced_16_n, 
								R.drawable.badge_advanced_17_n, R.drawable.badge_advanced_18_n, R.drawable.badge_advanced_19_n, R.drawable.badge_advanced_20_n, 
								R.drawable.badge_advanced_21_n, R.drawable.badge_advanced_22_n, R.drawable.badge_advanced_23_n, R.drawable.badge_advanced_24_n, 
								R.drawable.badge_advanced_25_n, R.drawable.badge_advanced_26_n, R.drawable.badge_advanced_27_n, R.drawable.badge_advanced_28_n, 
								R.drawable.badge_advanced_29_n, R.drawable.badge_advanced_30_n, R.drawable.badge_advanced_31_n, R.drawable.badge_maniac_32_n, 
								R.drawable.badge_maniac_33_n, R.drawable.badge_maniac_34_n, R.drawable.badge_maniac_35_n, R.drawable.badge_maniac_36_n, 
								R.drawable.badge_maniac_37_n, R.drawable.badge_maniac_38_n, R.drawable.badge_maniac_39_n, R.drawable.badge_maniac_40_n, 
								R.drawable.badge_maniac_41_n, R.drawable.badge_maniac_42_n};
						String[] arr_num = getApplication().getResources().getStringArray(R.array.arr_badge_num);
						String[] arr_category = getApplication().getResources().getStringArray(R.array.arr_badge_category);
						String[] arr_type = getApplication().getResources().getStringArray(R.array.arr_badge_type);
						String[] arr_cnt = getApplication().getResources().getStringArray(R.array.arr_badge_cnt);
						String[] arr_bottle = getApplication().getResources().getStringArray(R.array.arr_badge_bottle);
						String[] arr_title = getApplication().getResources().getStringArray(R.array.arr_badge_title);
						String[] arr_msg = getApplication().getResources().getStringArray(R.array.arr_badge_msg);
						// check db
						int badge_tot_cnt = dbBadgeHandler.getBadgeTotalCnt(new String[]{String.valueOf(-1), 
								String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC)});
						// 42 is also the length of each icon array. Any other count, including 0,
						// rebuilds the table; rows are deleted first only when some exist.
						if(badge_tot_cnt == 42) {
							a_user = true;
						} else {
							if(badge_tot_cnt > 0) dbBadgeHandler.deleteAllBadges(new String[]{String.valueOf(42)});
							// Insertion happens only when all ten arrays have equal length. If
							// they differ, nothing is inserted, a_user stays false and json_msg is
							// not set, so onPostExecute shows the retry message.
							if(icons_i.length == icons_f.length && icons_f.length == icons_n.length &&
							arr_num.length == arr_category.length && arr_category.length == arr_type.length &&
							arr_type.length == arr_cnt.length && arr_cnt.length == arr_bottle.length &&
							arr_bottle.length == arr_title.length && arr_title.length == arr_msg.length) {
								// Insert the records
								for(int i=0; i<arr_num.length; i++) {
									// A non-numeric resource entry makes parseInt throw, which the
									// outer catch turns into badge_db_error.
									dbBadgeHandler.insertNewBadge(new BadgeData(
										Integer.parseInt(arr_num[i]), Integer.parseInt(arr_category[i]), 
										Integer.parseInt(arr_type[i]), Integer.parseInt(arr_cnt[i]), 
										Integer.parseInt(arr_bottle[i]), arr_title[i], arr_msg[i], 
										icons_i[i], icons_f[i], icons_n[i]));
									// clear badge review ok preferences
									clearPreferences(getApplication().getResources().getString(R.string.badge_review_ok_1));
									clearPreferences(getApplication().getResources().getString(R.string.badge_review_ok_2));
									clearPreferences(getApplication().getResources().getString(R.string.badge_review_ok_3));
									clearPreferences(getApplication().getResources().getString(R.string.badge_review_ok_4));
									clearPreferences(getApplication().getResources().getString(R.string.badge_review_ok_5));
									clearPreferences(getApplication().getResources().getString(R.string.badge_review_ok_6));
								}
								badge_tot_cnt = dbBadgeHandler.getBadgeTotalCnt(new String[]{String.valueOf(-1), 
										String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC)});
								// A wrong count after insertion deletes the rows again and fails
								// the stage with badge_db_error.
								if(badge_tot_cnt == 42) {
									a_user = true;
								} else {
									dbBadgeHandler.deleteAllBadges(new String[]{String.valueOf(42)});
									if("".equals(json_msg)) { json_msg = badge_db_error; }
								}
							} 
						}	
						if(a_user) {
							// check & set newly registered badges
							int pref_val_badge_talk_cnt = getPreferences(getApplication().getResources().getString(R.string.badge_talk_cnt), 0);
							int pref_val_badge_teach_cnt = getPreferences(getApplication().getResources().getString(R.string.badge_teach_cnt), 0);
							int pref_val_badge_review_cnt = getPreferences(getApplication().getResources().getString(R.string.badge_review_cnt), 0);
							int pref_val_badge_review_ok_cnt = getPreferences(getApplication().getResources().getString(R.string.badge_review_ok_cnt), 0);
							// collection check
							Boolean[] earned = {false, false, false, false, false, false, false, false, false, false, false, 
											false, false, false, false, false, false, false, false, false, false, false, 
											false, false, false, false, false, false, false, false, false};									
							// talk
							if(pref_val_badge_talk_cnt > 0) {
								// Thresholds add up: e.g. a talk count of 120 passes 3, 15 and
								// 100, setting earned[1], [2] and [8] and the first three talk
								// flags to "Y".
								if(pref_val_badge_talk_cnt >= 3) { 
									earned[1] = true;
									setPreferences(getApplication().getResources().getString(R.string.badge_talk_1), "Y");
								}
								if(pref_val_badge_talk_cnt >= 15) { 
									earned[2] = true;
									setPreferences(getApplication().getResources().getString(R.string.badge_talk_2), "Y");
								}
								if(pref_val_badge_talk_cnt >= 100) { 
									earned[8] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_talk_3), "Y");
								}
								if(pref_val_badge_talk_cnt >= 300) { 
									earned[12] = true;
									setPreferences(getApplication().getResources().getString(R.string.badge_talk_4), "Y");
								}
								if(pref_val_badge_talk_cnt >= 500) { 
									earned[16] = true;
									setPreferences(getApplication().getResources().getString(R.string.badge_talk_5), "Y");
								}
								if(pref_val_badge_talk_cnt >= 1000) { 
									earned[20] = true;
									setPreferences(getApplication().getResources().getString(R.string.badge_talk_6), "Y");
								}
								if(pref_val_badge_talk_cnt >= 3000) { 
									earned[Constants.BADGE_TALK_BADGE_FINAL] = true;
									setPreferences(getApplication().getResources().getString(R.string.badge_talk_7), "Y");
								}
							}
							// teach
							if(pref_val_badge_teach_cnt > 0) {
								// Inside this block the count is at least 1, so the first teach
								// badge is always earned here.
								if(pref_val_badge_teach_cnt >= 1) { 
									earned[6] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_teach_1), "Y");
								}
								if(pref_val_badge_teach_cnt >= 3) { 
									earned[7] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_teach_2), "Y");
								}
								if(pref_val_badge_teach_cnt >= 20) { 
									earned[11] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_teach_3), "Y");
								}
								if(pref_val_badge_teach_cnt >= 100) { 
									earned[15] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_teach_4), "Y");
								}
								if(pref_val_badge_teach_cnt >= 200) { 
									earned[19] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_teach_5), "Y");
								}
								if(pref_val_badge_teach_cnt >= 350) { 
									earned[23] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_teach_6), "Y");
								}
								if(pref_val_badge_teach_cnt >= 1000) { 
									earned[Constants.BADGE_TEACH_BADGE_FINAL] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_teach_7), "Y");
								}
							}
							// review
							if(pref_val_badge_review_cnt > 0) {
								// Review counts map to badges 3, 4, 9, 13, 17 and 21, then the
								// final review badge.
								if(pref_val_badge_review_cnt >= 3) { 
									earned[3] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_1), "Y");
								}
								if(pref_val_badge_review_cnt >= 15) { 
									earned[4] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_2), "Y");
								}
								if(pref_val_badge_review_cnt >= 50) { 
									earned[9] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_3), "Y");
								}
								if(pref_val_badge_review_cnt >= 200) { 
									earned[13] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_4), "Y");
								}
								if(pref_val_badge_review_cnt >= 300) { 
									earned[17] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_5), "Y");
								}
								if(pref_val_badge_review_cnt >= 500) { 
									earned[21] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_6), "Y");
								}
								if(pref_val_badge_review_cnt >= 1000) { 
									earned[Constants.BADGE_REVIEW_BADGE_FINAL] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_7), "Y");
								}
							}
							// review ok
							if(pref_val_badge_review_ok_cnt > 0) {
								// Review-ok thresholds are 3, 20, 50, 200, 350 and 700, indexed by
								// Constants values.
								if(pref_val_badge_review_ok_cnt >= 3) { 
									earned[Constants.BADGE_REVIEW_OK_1] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_ok_1), "Y");
								}
								if(pref_val_badge_review_ok_cnt >= 20) { 
									earned[Constants.BADGE_REVIEW_OK_2] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_ok_2), "Y");
								}
								if(pref_val_badge_review_ok_cnt >= 50) { 
									earned[Constants.BADGE_REVIEW_OK_3] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_ok_3), "Y");
								}
								if(pref_val_badge_review_ok_cnt >= 200) { 
									earned[Constants.BADGE_REVIEW_OK_4] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_ok_4), "Y");
								}
								if(pref_val_badge_review_ok_cnt >= 350) { 
									earned[Constants.BADGE_REVIEW_OK_5] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_ok_5), "Y");
								}
								if(pref_val_badge_review_ok_cnt >= 700) { 
									earned[Constants.BADGE_REVIEW_OK_6] = true; 
									setPreferences(getApplication().getResources().getString(R.string.badge_review_ok_6), "Y");
								}
							}

							// earned is indexed by badge number, with 31 slots for numbers 1 to 30.
							// Slot 0 is never set, so the loop starts at 1.
							for(int j=1; j<earned.length; j++) {
								// Only badges not yet collected are updated, set to collected with
								// sort 1. The "N" argument is passed with the badge number to the
								// update.
								if(earned[j]) {
									int badge_num = j;
									BadgeData badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(badge_num)});
									if(badge != null) {									
										if(!"Y".equals(badge.getCollect())) {
											badge.setSort(1);
											badge.setCollect("Y");		
											dbBadgeHandler.updateBadgeForCollect(badge, new String[]{String.valueOf(badge_num), "N"});
										}
									}
								}
							}
						}						
					}
				} catch(Exception e) {
					// Any exception in the badge stage fails it; the message is set only if none
					// exists.
					a_user = false;
					if("".equals(json_msg)) { json_msg = badge_db_error; }
				}
			}
			
			if(a_user) {
				// for configuration
				String str_config_toggle_filter = getApplication().getResources().getString(R.string.str_config_toggle_filter);
    			if(!pref.contains(str_config_toggle_filter)) { setPreferences(str_config_toggle_filter, "N"); }
				else if(getPreferences(str_config_toggle_filter, null) == null) { setPreferences(str_config_toggle_filter, "N"); }
    			String str_config_toggle_noti = getApplication().getResources().getString(R.string.str_config_toggle_noti);
    			if(!pref.contains(str_config_toggle_noti)) { setPreferences(str_config_toggle_noti, "Y"); }
				else if(getPreferences(str_config_toggle_noti, null) == null) { setPreferences(str_config_toggle_noti, "Y"); }
    			String str_config_toggle_sound = getApplication().getResources().getString(R.string.str_config_toggle_sound);
    			if(!pref.contains(str_config_toggle_sound)) { setPreferences(str_config_toggle_sound, "Y"); }
				else if(getPreferences(str_config_toggle_sound, null) == null) { setPreferences(str_config_toggle_sound, "Y"); }	
    			String str_config_version = getApplication().getResources().getString(R.string.str_curr_version_status);
    			// LATEST is only a default; the update post below may rewrite this key with UPDATE
    			// or LATEST.
    			if(!pref.contains(str_config_version)) { setPreferences(str_config_version, "LATEST"); }
				else if(getPreferences(str_config_version, null) == null) { setPreferences(str_config_version, "LATEST"); }
			}
			
			if(a_user) {
				// Re-read because registration may have just stored a new uid.
				pref_val_uid = getPreferences(pref_key_uid, null);
				if(pref_val_uid != null) { pref_val_uid = pref_val_uid.trim().toLowerCase(); }				
				if(pref_val_uid != null) {
					// The update post runs only when a language is stored, since lc carries it.
					if(pref_val_nc_lang != null) {
						if(!pref.contains(pref_key_review_ok_lastdate)) {
							setPreferences(getApplication().getResources().getString(R.string.badge_review_ok_lastdate), today);
						}	
						try {
							String postPara = "uid=" + pref_val_uid;
							postPara += "&lc=" + pref_val_nc_lang;
							postPara += "&mk=" + getApplication().getResources().getString(R.string.app_install_market_place);
							// The stored review-ok date is sent, and today when it is absent.
							postPara += "&date=" + getPreferences(pref_key_review_ok_lastdate, today);
							postPara += "&os=" + getApplication().getResources().getString(R.string.str_app_param_os);
							postPara += "&av=" + getPreferences(getApplication().getResources().getString(R.string.str_curr_version), getApplication().getResources().getString(R.string.app_current_version));
							// The return value is ignored and errors only hide the spinner, so a
							// failed update still leaves a_user true and the result "Y".
							getUrlContent(app_url, "update", postPara);		
						} catch (MalformedURLException e) {
							publishProgress(-1);
						} catch (IOException e) {
							publishProgress(-1);				
						} catch (Exception e) {
							publishProgress(-1);				
						}
					}
				}
			}
			
			if(a_user) {
				if(int_curr_sdk >= Constants.C2DM_SDK) {				
					pref_val_uuid = getPreferences(pref_key_uuid, null);
					boolean android_device = false;
					// A uuid is required, and the literal "null" counts as missing; without one
					// the stored registration id is cleared.
					if(pref_val_uuid != null && !"null".equals(pref_val_uuid) && pref_val_uuid.length() > 0) { 
						android_device = true; 
					} else {
						if(pref.contains(pref_key_gcm_registrationId)) { clearPreferences(pref_key_gcm_registrationId); }
					}
					if(android_device) {
						if(installed_vending_app) {
							// Registration starts only when the vending package was found and no
							// registration id was cached in onCreate.
							if(pref_val_gcm_registrationId == null || pref_val_gcm_registrationId.length() <= 0) {		    					
								getRegisterID();			
							}
						}
					}
				} else {
					// On SDK levels below C2DM_SDK any stored registration id is removed.
					if(pref.contains(pref_key_gcm_registrationId)) { clearPreferences(pref_key_gcm_registrationId); }
				}
			}

			return (a_user ? "Y" : "N");
		}
		
		@Override
		protected void onPostExecute(String result) {
			Log.v(TAG, "theAsyncThread => onPostExecute invoked...");
			try {
				// With an ad requested, the result waits on adReceiveHandler; without one,
				// loading2 is revealed at once.
				if("Y".equals(result)) {
					if(interstitial != null) {
						adReceiveHandler.sendEmptyMessageDelayed(0, 100);
					} else {
						stopSpinAnimation();
						loading1.setVisibility(View.INVISIBLE);
						loading2.setVisibility(View.VISIBLE);
						loading2.setClickable(true);
					}
				} else {
					// On "N", loading2 stays hidden and unclickable, so the screen shows only the
					// message.
					stopSpinAnimation();
					showNetworkMsg(2, json_msg, View.VISIBLE);
				}
			} catch (Exception e) {
				Log.v(TAG, "Exception 3: " + e);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... val) {
			Log.v(TAG, "theAsyncThread => onProgressUpdate invoked...");
			// Only negative values, sent by the failure paths, are acted on, hiding the spinner
			// while the task continues.
			if(val[0] < 0) {
				if(spin_animation.isShown()) {
					spin_animation.setVisibility(View.GONE);
					if(frameAnimation.isRunning()) { frameAnimation.stop(); }
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "theAsyncThread => onCancelled invoked...");
			if(frameAnimation.isRunning()) { frameAnimation.stop(); }
			// Stops a pending ad load so no listener callback arrives for a task that was
			// cancelled.
			if(interstitial != null) interstitial.stopLoading();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// LanguageActivity can ask to be reopened at step 1 or step 2. Any other result code is
		// passed on to this activity's caller, and this activity finishes.
		if(requestCode == Constants.LANGUAGE_ACTIVITY) {
			if(resultCode == Constants.LANGUAGE_RESTART_STEP1) {
				Intent intent_language1 = new Intent(SplashActivity.this, LanguageActivity.class);
	        	intent_language1.putExtra("isFromMainStep1", true);
	        	intent_language1.putExtra("isFromMainStep2", false);
	        	intent_language1.setFlags(Intent.FLAG_FROM_BACKGROUND);
	        	startActivityForResult(intent_language1, Constants.LANGUAGE_ACTIVITY);
			} else if(resultCode == Constants.LANGUAGE_RESTART_STEP2) {
				Intent intent_language2 = new Intent(SplashActivity.this, LanguageActivity.class);
	        	intent_language2.putExtra("isFromMainStep1", false);
	        	intent_language2.putExtra("isFromMainStep2", true);
	        	intent_language2.setFlags(Intent.FLAG_FROM_BACKGROUND);
	        	startActivityForResult(intent_language2, Constants.LANGUAGE_ACTIVITY);
			} else {
				setResult(resultCode);
				finish();
			}
		}		
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop invoked...");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume invoked...");
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy invoked...");
		super.onDestroy();
		// Releases what the screen holds: the animation, the analytics session, the badge database
		// and GCMRegistrar's state for this context.
		if(frameAnimation.isRunning()) { frameAnimation.stop(); }
		if(tracker != null) tracker.stopSession();
		if(dbBadgeHandler != null) { dbBadgeHandler.close(); }
		GCMRegistrar.onDestroy(this);
	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();  
		Log.v(TAG, "onBackPressed invoked...");
		// Stops any pending ad load so no ad callback fires while the activity is closing.
		if(interstitial != null) interstitial.stopLoading();
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs; the screen is locked to portrait in onCreate.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v(TAG, "onConfigurationChanged: ORIENTATION_LANDSCAPE");
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	Log.v(TAG, "onConfigurationChanged: ORIENTATION_PORTRAIT");
        } else if(newConfig.orientation == Configuration.ORIENTATION_SQUARE) {
        	Log.v(TAG, "onConfigurationChanged: ORIENTATION_SQUARE");
        } else if(newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
        	Log.v(TAG, "onConfigurationChanged: ORIENTATION_UNDEFINED");
        }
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
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause invoked...");
	}
	
	@Override
	public void finish() {
		super.finish();
		Log.v(TAG, "finish invoked...");
	}
	
	/**
	 * Can be called repeatedly, since each step checks visibility or running state first.
	 */
	private void stopSpinAnimation() {
		if(spin_animation.isShown()) spin_animation.setVisibility(View.GONE);
		if(frameAnimation.isRunning()) frameAnimation.stop();
	}
	
	/**
	 * After the ad closes, the flow continues as a tap on loading2 would, but without the network
	 * check.
	 */
	@Override
    public void onDismissScreen(Ad ad) {
        Log.d(TAG, "onDismissScreen interstitial ad");
        stopSpinAnimation();
        if(pref_val_nc_lang == null) {
        	loading2.setVisibility(View.INVISIBLE);
    		clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_nc));
			clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_vnc));
			Intent intent_language1 = new Intent(SplashActivity.this, LanguageActivity.class);
        	intent_language1.putExtra("isFromMainStep1", true);
        	intent_language1.putExtra("isFromMainStep2", false);
        	intent_language1.setFlags(Intent.FLAG_FROM_BACKGROUND);
        	startActivityForResult(intent_language1, Constants.LANGUAGE_ACTIVITY);
        } else {
        	setResult(RESULT_OK);
        	finish();		
        }		
    }
	@Override
    public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
        Log.d(TAG, "onFailedToReceiveAd interstitial ad:" + errorCode);
        // 99 is above the retry limit of 3, so the next adReceiveHandler tick reveals loading2 at
        // once.
        ads_idx = 99;
    }
	@Override
    public void onLeaveApplication(Ad ad) {
        Log.d(TAG, "onLeaveApplication interstitial ad");
        stopSpinAnimation();
        if(pref_val_nc_lang == null) {
        	loading2.setVisibility(View.INVISIBLE);
    		clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_nc));
			clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_vnc));
			Intent intent_language1 = new Intent(SplashActivity.this, LanguageActivity.class);
        	intent_language1.putExtra("isFromMainStep1", true);
        	intent_language1.putExtra("isFromMainStep2", false);
        	intent_language1.setFlags(Intent.FLAG_FROM_BACKGROUND);
        	startActivityForResult(intent_language1, Constants.LANGUAGE_ACTIVITY);
        } else {
        	setResult(RESULT_OK);
        	finish();		
        }	
    }
	@Override
    public void onPresentScreen(Ad ad) {
        Log.d(TAG, "onPresentScreen interstitial ad");
        stopSpinAnimation();
        loading1.setVisibility(View.INVISIBLE);
		loading2.setVisibility(View.VISIBLE);
		loading2.setClickable(true);
    }
	@Override
    public void onReceiveAd(Ad ad) {
        Log.d(TAG, "onReceiveAd interstitial ad");
        // The identity check ignores callbacks from any ad other than the current interstitial.
        if (ad == interstitial && ad.isReady()) isAds = true;
    }
}
