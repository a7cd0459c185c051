/*
 * Handles push-service intents on a background worker. A static entry point takes a partial wake
 * lock and starts the service. onHandleIntent then sends registration results to a token upload
 * and received messages to a notification, and releases the lock afterwards. The registration id
 * is posted to the app server with stored user values and the device time zone; it is saved to
 * shared preferences only when the server answers with result 200. Each received message is copied
 * into instance fields, and setNotification and showNotification read those fields. Notifications
 * are shown only when the stored toggle preference is "Y".
 */
package com.android.gameduihua;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

public class GCMIntentService extends IntentService  {
	private static final String TAG = "GCMIntentService";
	/**
	 * One wake lock is shared by all calls. runIntentInService creates it once under LOCK and
	 * acquires it. onHandleIntent releases it in its finally block after the intent is processed.
	 */
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * The class object is the monitor that guards creating and releasing sWakeLock.
	 */
	private static final Object LOCK = GCMIntentService.class;
	private static int NOTI_COUNT = 0;
	private  NotificationManager mNotifMan = null;  
	private  RemoteViews contentView = null; 
	private String pref_key_toggle_noti = null;
	private boolean pref_val_toggle_noti;
	//푸쉬 아이콘 . 톡매칭 알림
	final int[] pushIcons= new int[]{ 
			R.drawable.icon_push_1,  R.drawable.icon_push_2, R.drawable.icon_push_3, R.drawable.icon_push_4, R.drawable.icon_push_5,
			R.drawable.icon_push_6, R.drawable.icon_push_7, R.drawable.icon_push_8, R.drawable.icon_push_9, R.drawable.icon_push_10
	};
	/**
	 * Chooses a random entry of pushIcons for talkNoti messages.
	 */
	private SecureRandom rd = new SecureRandom();
	/**
	 * Holds the URL-encoded default time-zone id that is sent with the token. It is left empty
	 * when encoding fails.
	 */
	private String tz = "";
	
	/**
	 * These fields hold the extras of the message being handled. handleMessage sets them and
	 * setNotification reads them; setNotification may also replace gcm_msg and gcm_title with
	 * defaults.
	 */
	private String gcm_div = null;
	private String gcm_title = null;
	private String gcm_msg = null;
	private String gcm_url = null;
	private String gcm_tab = null;
	private String gcm_review_cnt = null;

	public GCMIntentService() {
		super("GCMIntentService");
	}    


	public GCMIntentService(String name) {
		super(name);
	}
	
	@Override  
	public void onCreate() { 
		super.onCreate(); 
		Log.w(TAG,"2.onCreate invoked...");
		// The manager and a single RemoteViews are created once per service instance and reused
		// for every notification. The toggle preference key is resolved here so that handleMessage
		// can read it.
		mNotifMan = (NotificationManager) getApplication().getSystemService(getApplication().NOTIFICATION_SERVICE);
		contentView = new RemoteViews(getApplication().getPackageName(), R.layout.custom_notification_layout);
		pref_key_toggle_noti = getApplication().getResources().getString(R.string.str_config_toggle_noti);
	}  

	/**
	 * Intents should enter through this method. It acquires the wake lock before startService so
	 * the device stays awake until onHandleIntent releases it. The intent is retargeted to this
	 * class first.
	 */
	static void runIntentInService(Context context, Intent intent) {
		Log.w(TAG,"1.runIntentInService invoked...");
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"my_wakelock");
			}
		}
		sWakeLock.acquire();
		intent.setClassName(context, GCMIntentService.class.getName());
		context.startService(intent);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		Log.w(TAG,"onHandleIntent invoked...");
		if (intent != null) {
			try {
				String action = intent.getAction();
				if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
					handleRegistration(intent);
				} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
					handleMessage(intent);
				}
			} catch (Exception e) {
				return;
			} finally {
				synchronized (LOCK) {
					if (sWakeLock != null) {
						sWakeLock.release();
					}
				}
			}
		}
	}

	private void handleRegistration(Intent intent) {
		Log.w(TAG,"handleRegistration invoked...");
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		
		// The token is uploaded only when the stored uuid is non-empty and is not the text "null".
		// In every other case nothing is sent and nothing is saved.
		if (registrationId != null) {
			try {
				tz = URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				tz = "";
			}
			try {
				String pref_key_uuid = getApplication().getResources().getString(R.string.uuid);
				String pref_val_uuid = getPreferences(pref_key_uuid, null);
				if( pref_val_uuid != null && !"null".equals(pref_val_uuid) && pref_val_uuid.length() > 0  ) {
					// The form body is uid, tk (the token), tz, os and av. av is the stored
					// version, or the built-in version when none is stored. Only tz is URL-encoded
					// here.
					String postPara =  "uid=" + getPreferences(getApplication().getResources().getString(R.string.uid), null);
					postPara += "&tk=" + registrationId;
					postPara += "&tz=" + tz;
					postPara += "&os=" + getApplication().getResources().getString(R.string.str_app_param_os);
					postPara += "&av=" + getPreferences(getApplication().getResources().getString(R.string.str_curr_version), getApplication().getResources().getString(R.string.app_current_version));
					// doInBackground reads these parameters by position: call type, host, body,
					// token. onPostExecute saves the token when the upload succeeds.
					new getUrlAsyncTask().execute("token_regist",getApplication().getResources().getString(R.string.str_app_url_ssl), postPara, registrationId);
				}
			} catch (Exception e) {
			}
		}
		// On unregistration the saved registration id is removed.
		if (unregistered != null) {
			Log.v(TAG, "unregistered : " + unregistered);
			clearPreferences(getApplication().getResources().getString(R.string.gcm_registrationId));
		}
		if (error != null ) {
			// SERVICE_NOT_AVAILABLE is not logged. Other errors are only logged and are not
			// retried.
			if(!"SERVICE_NOT_AVAILABLE".equals(error)){
				Log.v(TAG, "Received error: " + error);
			}
		}
	}

	private void handleMessage(Intent intent) {
		Log.w(TAG,"handleMessage invoked...");
		if (intent != null) {
			  gcm_div = intent.getStringExtra("div");
			  gcm_title = intent.getStringExtra("title");
			  gcm_msg = intent.getStringExtra("msg");
			  gcm_url = intent.getStringExtra("url");
			  gcm_tab = intent.getStringExtra("tab");
			  gcm_review_cnt = intent.getStringExtra("succeedReviewCount");
			  // The toggle defaults to "N" when unset, so notifications stay off until the
			  // preference is "Y". Messages whose div is empty or blank are dropped.
			  if("Y".equals(getPreferences(pref_key_toggle_noti, "N"))) {
				  pref_val_toggle_noti = true;
			  }else {
				  pref_val_toggle_noti = false;
			  }
			  if(pref_val_toggle_noti) {
				  if( gcm_div != null &&  gcm_div.trim().length() > 0) {
					  setNotification();
				  }
			  }
		  }
	}

	@SuppressWarnings("deprecation")
	private void setNotification() {
		Log.w(TAG,"setNotification invoked...");
		Intent intent_noti = new Intent();
		if("reviewNoti".equals(gcm_div)){
			try {
				int review_ok_cnt = -1;
				// A missing or blank count keeps -1, which skips the badge logic. A non-numeric
				// count throws, and the catch clears gcm_msg, so nothing is shown.
				if(gcm_review_cnt != null && gcm_review_cnt.trim().length() > 0) {
					review_ok_cnt = Integer.parseInt(gcm_review_cnt);
				}
				if(review_ok_cnt > 0 ) {
					// Counts are floored to the thresholds 3, 20, 50, 200, 350 and 700. For
					// example, 75 becomes 50 and 1000 becomes 700. Counts 1 and 2 keep their value
					// and reach the default case below.
					if(review_ok_cnt >= 3 && review_ok_cnt < 20){
						review_ok_cnt = 3;
					}else if(review_ok_cnt >= 20 && review_ok_cnt < 50){
						review_ok_cnt = 20;
					}else if(review_ok_cnt >= 50 && review_ok_cnt < 200){
						review_ok_cnt = 50;
					}else if(review_ok_cnt >= 200 && review_ok_cnt < 350){
						review_ok_cnt = 200;
					}else if(review_ok_cnt >= 350 && review_ok_cnt < 700){
						review_ok_cnt = 350;
					}else if(review_ok_cnt >= 700){
						review_ok_cnt = 700;
					}
					// A msg sent by the server takes priority. Otherwise a badge text is taken
					// from arr_badge_msg by threshold; for example, 50 uses index 13. Counts 1 and
					// 2 fall to the default case, which gives null, so no notification is shown.
					if( gcm_msg == null || gcm_msg.length() <= 0) {
						String[] arr_msg = getApplication().getResources().getStringArray(R.array.arr_badge_msg);
						switch (review_ok_cnt) {
							case 3:  
								gcm_msg = arr_msg[4];
							break;
							case 20:  
								gcm_msg = arr_msg[9];
							break;
							case 50:  
								gcm_msg = arr_msg[13];
							break;
							case 200:  
								gcm_msg = arr_msg[17];
							break;
							case 350: 
								gcm_msg = arr_msg[21];
							break;
							case 700:  
								gcm_msg = arr_msg[25];
							break;
							default: 
								gcm_msg = null;
							break;
						}
					}
					if(gcm_msg != null) {
						// Main receives the floored threshold, not the raw count; for example, 75
						// arrives as 50.
						intent_noti.putExtra("gcm_review", review_ok_cnt);
					}
				}
			} catch (Exception e) {
				gcm_msg = null;
			}
		}
		// Only a non-blank message produces a notification. The tab defaults to "0" and the title
		// defaults to the app name.
		if( gcm_msg != null &&  gcm_msg.trim().length() > 0) {
			intent_noti.putExtra("c2dm_div", gcm_div);
			if( gcm_tab != null &&  gcm_tab.length() > 0) {
				intent_noti.putExtra("c2dm_tab_menu", gcm_tab);
			}else {
				intent_noti.putExtra("c2dm_tab_menu", "0");
			}
			if( gcm_title == null || gcm_title.length() <= 0) {
				gcm_title = getApplication().getResources().getString(R.string.app_name);
			}
			intent_noti.putExtra("c2dm_title", gcm_title);
			intent_noti.putExtra("c2dm_msg", gcm_msg);
			
			if( gcm_url != null &&  gcm_url.trim().length() > 0) {
				intent_noti.putExtra("c2dm_pop_url", gcm_url);
			}
			intent_noti.setClass(getApplication(), Main.class);
			// Each of the three div values chooses its own launch flags and icon. Any other div
			// builds the intent but shows nothing.
			if("infoNoti".equals(gcm_div)) {
				intent_noti.setFlags(617611268);
				showNotification(intent_noti, R.drawable.icon_push, gcm_title, gcm_msg);
			}else if("talkNoti".equals(gcm_div)) {
				intent_noti.setFlags(617611268);
				// nextInt(10) returns 0 to 9, which selects one of the ten push icons.
				showNotification(intent_noti, pushIcons[rd.nextInt(pushIcons.length)], gcm_title, gcm_msg);
			}else if("reviewNoti".equals(gcm_div)) {
				intent_noti.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				showNotification(intent_noti, R.drawable.icon_push, gcm_title, gcm_msg);
			 }
		}
		
	}

	/**
	 * Fills both the legacy notification content and the shared custom layout. It then posts with
	 * the app-name tag and a fixed id, so each new push replaces the previous one instead of
	 * stacking.
	 */
	private void showNotification(Intent intent, int icon, String title, String msg) {
		Log.w(TAG,"showNotification invoked...");
		Notification n = new Notification();
		Calendar currentTime = Calendar.getInstance(); 
        String str_currentTime = ""; 
        int cTime_min = currentTime.get(Calendar.MINUTE);
        str_currentTime += currentTime.get(Calendar.HOUR_OF_DAY);
        str_currentTime += ":";
        // Formats the time as H:MM on a 24-hour clock. Minutes below 10 get a leading zero, but
        // hours do not; for example, 9:05.
        str_currentTime += cTime_min < 10 ? "0"+cTime_min : cTime_min;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.icon = icon;
		n.icon = icon;
		n.when = System.currentTimeMillis();
		PendingIntent pi = PendingIntent.getActivity(getApplication(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		n.setLatestEventInfo(getApplication(), title, msg, pi);
		contentView.setImageViewResource(R.id.noti_icon, icon);
		// The title and message go through Commons.strCut with limits 26 and 35 before they are
		// set in the custom layout.
		contentView.setTextViewText(R.id.noti_title, Commons.strCut(title, null, 26, 0, true, true));
		contentView.setTextViewText(R.id.noti_msg, Commons.strCut(msg, null, 35, 0, true, true));
		contentView.setTextViewText(R.id.noti_time, str_currentTime);
		n.contentView = contentView; 
		mNotifMan.notify(getApplication().getResources().getString(R.string.app_name), Constants.SIMSIMI_NOTI_ID, n );
	}
	
	/**
	 * All three preference helpers open the same named preference file in multi-process mode and
	 * delegate to Commons.
	 */
	private boolean setPreferences(String keyStringValue, String valueStringValue) {
		SharedPreferences pref = getApplication().getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
		return Commons.setPreferences(pref, keyStringValue, valueStringValue);
	}
	
	private String getPreferences(String keyStringValue, String defaultStringValue) {
		SharedPreferences pref = getApplication().getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
		return  Commons.getPreferences(pref, keyStringValue, defaultStringValue);
	}
	
	private boolean clearPreferences(String key) {
		SharedPreferences pref = getApplication().getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
		return  Commons.clearPreferences(pref, key);
	}

/**
 * Uploads the registration token once. Only the call type "token_regist" builds a URL; any other
 * type makes no request and returns false.
 */
private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean> {
		
		String call_type = "";
		String host = "";
		String postPara = "";
		String registrationId = "";
		String json = null;
		String json_result = "";
		

		@Override
		protected void onPreExecute() {
			Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");
			boolean result = false;
			call_type = params[0];
			host = params[1];
			postPara = params[2];
			registrationId = params[3];
			
			try {
				String url = null;
				
				if("token_regist".equals(call_type)) {
					url = host + "/app/"+ call_type + ".p";
				}
				
				String pref_key_uuid = getApplication().getResources().getString(R.string.uuid);
				String pref_val_uuid = getPreferences(pref_key_uuid, null);
				
				if(url != null) {
					if(postPara != null) {
						json = HttpsConnection.OpenHttpsConnection(url, postPara, pref_val_uuid);
					}else {
						json = HttpsConnection.OpenHttpsConnection(url);
					}
				}
				
				if(json != null && json.length() > 0){
					if(call_type.equals("token_regist")) {
						JSONObject cont = new JSONObject(json);
						json_result = cont.getString("result");
						if("200".equals(json_result)) {
							result = true;
						}else if(cont.getString("result").equals("501")) {
							result = false;
						}
					}
				}else {
					result = false;
				}		
			} catch (Exception e) {
			} finally {
				if (json != null) {
					json = null;
				}
			}
			
			

			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.v(TAG, "getUrlAsyncTask => onProgressUpdate invoked...");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.v(TAG, "getUrlAsyncTask => onPostExecute invoked...");

			if (result) {
				setPreferences(getApplication().getResources().getString(R.string.gcm_registrationId), registrationId);
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
		}
	}
	
}
