/*
 * Runs the app's main activity. It starts a splash screen and builds three reusable dialogs: a
 * general dialog, an energy popup and a badge popup. It also keeps an energy meter that refills in
 * fixed steps while a Chronometer ticks. Energy and bottle (the meter's ceiling) live in
 * SharedPreferences through Commons helpers, so my_energy and my_bottle are caches reloaded by
 * getMyEnergy and getMyBottle before most decisions. Collecting a badge from DatabaseBadgeHandler
 * can raise the bottle and shows the badge popup, whose dismissal makes phandler run the next
 * step: a first-badge notice, a king badge or the daily attendance check. Energy handling starts
 * only after the splash returns RESULT_OK; onPause and finish save the countdown and may set an
 * alarm, onResume credits the time away, and a background request feeds a server count into the
 * same badge path.
 */
package com.android.gameduihua;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.android.gameduihua.util.DatabaseBadgeHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.localytics.android.LocalyticsSession;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Main extends FragmentActivity{
	
	private final static String TAG = "Main";
	private final static String TAG_TIMER = "Timer";
	
	/**
	 * The custom dialog's views are inflated once in onCreate and reused; onCreateCustomDialog
	 * only rewrites their images, texts, visibility and listeners, so it can hold one dialog's
	 * content at a time.
	 */
	private View dialogLayout = null;
    private ImageView mv_dialog = null;
    private LinearLayout ll_dialog_head = null;
    private TextView tv_dialog_title = null;
    private TextView tv_dialog_message = null;
    private LinearLayout ll_btn_left = null;
    private Button btn_dialog_left = null;
    private LinearLayout ll_btn_right = null;
    private Button btn_dialog_right = null;
    /**
     * The single Dialog hosting dialogLayout; the first-badge case of phandler calls isShowing on
     * it, so it has to exist before any badge message can be handled.
     */
    private Dialog mDialog = null;
    private int dialog_param_width;
    
	/**
	 * Screen size in pixels, read once in onCreate; display_width sizes all three dialogs.
	 */
	private int display_width, display_height;
	/**
	 * Resource strings that isSNSAuth compares with the stored 'auth_sns' value.
	 */
	private String fb_st, rn_st;
	/**
	 * The first fragment attached, set by onAttachFragment; its manager and view are the way to
	 * reach the tabs, so menu, back and popup code expect it to be attached already.
	 */
	private Fragment fragment = null;
	private Button btn_top_menu, btn_energy_left;
	private View badgePopLayout;
	private Dialog bPopup;
	/**
	 * URL-encoded id of the default time zone, used inside analytics page paths; 'Asia/Seoul'
	 * becomes 'Asia%2FSeoul' because URLEncoder escapes the slash. It stays empty if encoding
	 * fails.
	 */
	private String tz = "";
	private NotificationManager mNoti;
	
	/**
	 * Main-thread handler that sequences badge steps. Delayed messages from dismissBadgePopup,
	 * onNewIntent and getUrlAsyncTask land here, so the next popup is built on the UI thread a
	 * moment after the code that posted it has returned.
	 */
	Handler phandler = new Handler() {
		
		public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BadgeData badge = null;
            
            // msg.what picks the step; the king badge case below only looks the badge up, and
            // collecting it happens after the switch.
            int what = msg.what;
            switch (what) {
            	case Constants.BADGE_HANDLE_FIRST:
            	{
            		// The first-badge notice is built only when the shared mDialog is idle, since
            		// rebuilding it would replace the content of a dialog on screen.
            		if(!mDialog.isShowing()) {
            			mDialog = onCreateCustomDialog(Constants.BADGE_HANDLE_FIRST);
            			mDialog.show();
            		}
            	}
            	break;
            	case Constants.BADGE_HANDLE_REVIEW_OK:
            	{
            		Dialog popup_badge = null;
            		// A REVIEW_OK message carries a BadgeData when review-ok badges were just
            		// collected; the empty or null variant posted after a server check falls
            		// through to the attendance check, so the two checks run one after the other.
            		if(msg.obj!=null&&msg.obj instanceof BadgeData) {
            			badge = (BadgeData)msg.obj;
            			popup_badge = onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
            			if(popup_badge!=null && !popup_badge.isShowing()) popup_badge.show();
            		} else {
            			checekAttendaceBadge();
            		}
            	}
            	break;
            	case Constants.BADGE_HANDLE_KING:
            	{	            		
            		// isKingBadge still holds the value set for the badge popup that was just
            		// dismissed, because onCreateBadgePopup resets it only when the next popup is
            		// built; arg1 carries that popup's div_king_badge.
            		if(dbBadgeHandler!=null&&isKingBadge) {
                		int div_badge = msg.arg1;
                		
                		// arg1 maps a king popup kind to the badge number to look up;
                		// MANIAC_BADGE_KING_OF_SIMSIMI serves as both kind and number. An arg1
                		// that matches none leaves badge null, so nothing below runs.
                		if(div_badge==Constants.BADGE_POPUP_KING_TALK) {
                			badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(Constants.BADGE_ADVANCED_KING_OF_TALK)});
                		} else if(div_badge==Constants.BADGE_POPUP_KING_TEACH) {
                			badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(Constants.BADGE_ADVANCED_KING_OF_TEACH)});
                		} else if(div_badge==Constants.BADGE_POPUP_KING_REVIEW) {
                			badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(Constants.BADGE_ADVANCED_KING_OF_REVIEW)});
                		} else if(div_badge==Constants.BADGE_POPUP_KING_REVIEW_OK) {
                			badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(Constants.BADGE_ADVANCED_KING_OF_REVIEW_OK)});
                		} else if(div_badge==Constants.MANIAC_BADGE_KING_OF_SIMSIMI) {
                			badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(Constants.MANIAC_BADGE_KING_OF_SIMSIMI)});
                		}            			
                	}            		
            	}
            	break;
            	case Constants.BADGE_HANDLE_ATTENDANCE:
            	{
            		checekAttendaceBadge();
            	}
            	break;
            }
            
            // Collects the king badge found above, only for the KING message and only when the
            // database handler exists.
            if(what==Constants.BADGE_HANDLE_KING&&dbBadgeHandler!=null&&badge!=null) {
            	
            	try {
					String[] myBadgeTotalArgs = new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"};
					int my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(myBadgeTotalArgs);
					// The badge is placed after every collected basic and maniac badge: with 12
					// collected it gets sort 13, then 'Y'; the update gets the badge number and
					// 'N' as arguments and the popup follows only when it reports more than 0
					// rows.
					badge.setSort(my_collected_badges + 1);
					badge.setCollect("Y");
					int result_king_update = dbBadgeHandler.updateBadgeForCollect(badge, new String[]{String.valueOf(badge.getNum()), "N"});
					
					if(result_king_update>0){
						// The bottle grows by the badge's bonus, capped at ENERGY_BOTTLE_MAXIMUM,
						// and is re-read after saving so the cache matches storage; the toast
						// amount is recorded only if the save worked.
						int increased_bottle_val = 0;
						if(badge.getBottle()>0) increased_bottle_val = badge.getBottle();
						my_bottle = (int)getPreferences(pref_key_my_bottle, 0);
						my_bottle += increased_bottle_val;
						if(my_bottle>Constants.ENERGY_BOTTLE_MAXIMUM) my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
						if(setPreferences(pref_key_my_bottle, my_bottle)) {
							my_bottle = (int)getPreferences(pref_key_my_bottle, 0);
							badge.setBottle_toast(increased_bottle_val);
						}
						
						// The energy popup is closed first so the badge popup does not open on top
						// of it.
						if(ePopup.isShowing()) ePopup.dismiss();
						
						Dialog popup_badge = onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
	            		if(popup_badge!=null && !popup_badge.isShowing()) popup_badge.show();
					}
				} catch(Exception e) {
					//skip on database errors
				}
            }
		}
		
	};
	
	private LinearLayout ll_energy_status, ll_gauge_background, ll_gauge_process;
	private ImageView mv_my_energy_accent, mv_simsimi_on_gauge;
	private TextView tv_my_energy, tv_my_bottle, tv_bottle_toast;
	private AlphaAnimation alphaDown;
	private Chronometer chrono_energy_timer;
	private String timer_format = "%02d:%02d:%02d";
	/**
	 * int_width_background stays -1 until onWindowFocusChanged measures the gauge background, and
	 * changeEnergyGauge hides the bar until then; int_simsim_type_on_gague holds the
	 * ENERGY_SIMSIMI_ICON_* state last chosen by setSimSimiIconStatus.
	 */
	private int int_width_background = -1, int_simsim_type_on_gague;
	/**
	 * ticktick is the seconds left in the current recovery step, with -9 marking a stopped
	 * countdown; interval_of_progress is the step length in seconds, so energy gains one step
	 * every 120 ticks.
	 */
	private int ticktick = -9, interval_of_progress = 120;
	/**
	 * recovery_interval is the seconds shown by the recovery popup, lowered once per tick while
	 * that popup is open; my_energy and my_bottle are preference caches.
	 */
	private int my_energy, my_bottle, recovery_interval = 0;
	/**
	 * Day keys for attendance and for the review-ok last date; SimpleDateFormat uses the default
	 * time zone, so days turn at local midnight.
	 */
	private final SimpleDateFormat date_format = new SimpleDateFormat("yyyyMMdd");
	private AlarmManager am;
	private PendingIntent pi;
	/**
	 * isResumeForEnergy turns true once the splash returns RESULT_OK and gates the energy steps in
	 * onResume, onPause and finish. isFirstBadge, isBottleToast and isKingBadge describe the badge
	 * popup now shown and are read by dismissBadgePopup.
	 */
	private boolean isEnergyThread = false, isResumeForEnergy, isFirstBadge, isBottleToast;
	/**
	 * idx_energy_accent counts ticks until the accent icon hides; bottle_in_toast is the bottle
	 * gain to announce, -1 for none; div_king_badge is the king popup kind to queue next, -1 for
	 * none.
	 */
	private int idx_energy_accent, bottle_in_toast = -1, idx_bottle_toast, div_king_badge = -1;
	private boolean isKingBadge;
	/**
	 * Text of the remaining time in the recovery popup; null hides the subtitle and stops the
	 * per-tick countdown in the tick listener.
	 */
	private String str_recovery_time = null;
	/**
	 * Layout params of the progress bar, captured when the background is first measured;
	 * changeEnergyGauge writes pixel widths into them.
	 */
	private RelativeLayout.LayoutParams param_gauge;
	private View energyPopLayout;
    private LinearLayout ll_message;
	private TextView tv_energy_cont_title, tv_energy_pop_message, tv_energy_cont_subtitle;
	private ImageView mv_energy_pop_simsimi = null;
    private LinearLayout ll_btn_energy_left = null;
    
	private Dialog ePopup;
	
	/**
	 * Starts the splash first, then sets up views, dialogs, preference keys, the badge database
	 * and sound while the splash is on top. The meter itself is not loaded here but in onResume,
	 * after onActivityResult has enabled it.
	 */
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.v(TAG, "onCreate invoked...");
    	setContentView(R.layout.main);
		Intent intent_splash = new Intent();
		intent_splash.setClass(getApplication(), SplashActivity.class);
		// SINGLE_TOP avoids stacking a second splash on one already on top; the result arrives in
		// onActivityResult under SPLASH_ACTIVITY and decides whether this screen goes on or
		// finishes.
		intent_splash.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivityForResult(intent_splash, Constants.SPLASH_ACTIVITY);
		
		mNoti = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // File.delete returns false without throwing when the file is absent, so this line runs on
        // every launch without error.
        File file = new File("/data/data/com.android.gameduihua/shared_prefs/com..android.simsimi.xml");
        file.delete();
        // MODE_MULTI_PROCESS asks the platform to reload the file when another process has changed
        // it, instead of trusting the copy this process loaded.
        pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
        
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
		display_width = display.getWidth();
		display_height = display.getHeight();
	    
		// Lower-cased, trimmed language code that replaces the 'ko' default of the field.
		device_lang = getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
	    app_url = getApplication().getResources().getString(R.string.str_app_url);
	    
	    // Preference keys come from string resources; renaming one there points the code at a new,
	    // empty key and loses the value stored under the old one.
	    pref_key_uuid = getApplication().getResources().getString(R.string.uuid);
	    pref_key_uid = getApplication().getResources().getString(R.string.uid);
		pref_key_nc_lang = getApplication().getResources().getString(R.string.lang_nc);
		pref_key_toggle_sound = getApplication().getResources().getString(R.string.str_config_toggle_sound);
		pref_key_review_ok_lastdate = getApplication().getResources().getString(R.string.badge_review_ok_lastdate);
		
		btn_top_menu = (Button)findViewById(R.id.btn_top_menu);
		btn_top_menu.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_commons));
		// Opening the menu also clears the nudger key preference; opening an energy popup and
		// onStop clear it as well.
		btn_top_menu.setOnClickListener(new OnClickListener() { 
        	public void onClick(View v) {
        		openOptionsMenu();
        		clearPreferences(pref_key_badge_nudger_key);
        	} 
        });
        	    
	    // Both faces are loaded once here; the energy popup title falls back to a text style when
	    // the Mikiyu face is null.
	    typeFaceKFhimaji = Typeface.createFromAsset(getApplication().getAssets(), "fonts/KFhimaji-latin.ttf");
	    typeFaceMikiyu = Typeface.createFromAsset(getApplication().getAssets(), "fonts/mikiyu-penji-p-latin.ttf");
	    	    
	    fb_st = getApplication().getResources().getString(R.string.fb_str_st);
	    rn_st = getApplication().getResources().getString(R.string.rn_str_st);
	    
	    TextView tv_top_title = (TextView)findViewById(R.id.tv_top_title);
	    tv_top_title.setText("Talk");
	    tv_top_title.setTypeface(typeFaceKFhimaji, 0);
	    tv_top_title.setTextSize(20); 	
	    
	    LayoutInflater inflater_dialog = getLayoutInflater();
	    dialogLayout = inflater_dialog.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.ll_dialog_main));
        mv_dialog = (ImageView)dialogLayout.findViewById(R.id.mv_dialog);
        ll_dialog_head = (LinearLayout)dialogLayout.findViewById(R.id.ll_dialog_head);
        tv_dialog_title = (TextView)dialogLayout.findViewById(R.id.tv_dialog_title);
        tv_dialog_message = (TextView)dialogLayout.findViewById(R.id.tv_dialog_message);
        ll_btn_left = (LinearLayout)dialogLayout.findViewById(R.id.ll_btn_ok);
        btn_dialog_left = (Button)dialogLayout.findViewById(R.id.btn_dialog_ok);
        btn_dialog_left.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_commons));
        ll_btn_right = (LinearLayout)dialogLayout.findViewById(R.id.ll_btn_cancel);
        btn_dialog_right = (Button)dialogLayout.findViewById(R.id.btn_dialog_cancel);
        btn_dialog_right.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_commons));
	        
        // FEATURE_NO_TITLE has to be requested before content is set, which onCreateCustomDialog
        // does later with the chosen width.
        mDialog = new Dialog(this);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
	    try {
	    	tz = URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
	    } catch(UnsupportedEncodingException e) { tz = ""; }
	    	    
	    // Analytics starts only when a network is available; the launch page path is the prefix,
	    // the encoded time zone, the OS release string and '/appLaunch'.
	    if(isNetwork()) {
	    	setGATracker();	   
	    	
	    	String tracker_pageview = getApplication().getResources().getString(R.string.ga_pageview_prefix) + tz + "/" + Build.VERSION.RELEASE + "/appLaunch";
	    	dispatchGATracker(tracker_pageview);
	    }
	    
	    pref_key_toggle_noti = getApplication().getResources().getString(R.string.str_config_toggle_noti);
	    
	    pref_key_my_energy = getApplication().getResources().getString(R.string.my_energy);
	    pref_key_my_bottle = getApplication().getResources().getString(R.string.my_bottle);
	    
	    pref_key_badge_king_of_simsimi = getApplication().getResources().getString(R.string.badge_king_of_simsimi);
	    pref_key_badge_king_of_talk = getApplication().getResources().getString(R.string.badge_king_of_talk);
	    pref_key_badge_king_of_teach = getApplication().getResources().getString(R.string.badge_king_of_teach);
	    pref_key_badge_king_of_review = getApplication().getResources().getString(R.string.badge_king_of_review);
	    pref_key_badge_king_of_review_ok = getApplication().getResources().getString(R.string.badge_king_of_review_ok);
	    
	    pref_key_badge_review_ok_cnt = getApplication().getResources().getString(R.string.badge_review_ok_cnt);
	    pref_key_badge_review_ok_1 = getApplication().getResources().getString(R.string.badge_review_ok_1);
	    pref_key_badge_review_ok_2 = getApplication().getResources().getString(R.string.badge_review_ok_2);
	    pref_key_badge_review_ok_3 = getApplication().getResources().getString(R.string.badge_review_ok_3);
	    pref_key_badge_review_ok_4 = getApplication().getResources().getString(R.string.badge_review_ok_4);
	    pref_key_badge_review_ok_5 = getApplication().getResources().getString(R.string.badge_review_ok_5);
	    pref_key_badge_review_ok_6 = getApplication().getResources().getString(R.string.badge_review_ok_6);
	    
	    pref_key_attendance_last = getApplication().getResources().getString(R.string.attendance_last);
	    pref_key_attendance_cnt = getApplication().getResources().getString(R.string.attendance_cnt);
	    pref_key_badge_good_friend = getApplication().getResources().getString(R.string.badge_good_friend);
	    pref_key_badge_file_boner = getApplication().getResources().getString(R.string.badge_file_boner);
	    pref_key_badge_faithful_friend = getApplication().getResources().getString(R.string.badge_faithful_friend);
	    pref_key_badge_nudger_key = getApplication().getResources().getString(R.string.badge_nudger_key);
	    pref_key_badge_nudger_cnt = getApplication().getResources().getString(R.string.badge_nudger_cnt);
	    
	    // Bottle bonus for each badge as strings, indexed by badge number minus one;
	    // initializeEnergyGauge parses them with Integer.parseInt.
	    arr_bottle = getApplication().getResources().getStringArray(R.array.arr_badge_bottle);
	    
	    // When the badge database cannot be opened, dbBadgeHandler stays null and a short toast
	    // reports it; the king and restore paths test for null before use.
	    try {
	    	dbBadgeHandler = new DatabaseBadgeHandler(this);
	    } catch(Exception e) {
	    	dbBadgeHandler = null;
	    	Toast toast = Toast.makeText(this, getResources().getString(R.string.toast_badge_db_error), Toast.LENGTH_SHORT);
	    	showToast(toast, Gravity.CENTER, 0, 0);
	    }
	    
	    // The pool plays one stream at a time; the loaded sample id is kept in sound_beep for
	    // playBadgeSound.
	    sound_pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	    if(sound_pool!=null) {
		    sound_beep = sound_pool.load(this, R.raw.badge1, 1);
	    }
	    
	    pref_key_recovery_past_time = getApplication().getResources().getString(R.string.recovery_past_time);
	    pref_key_recovery_past_ticktick = getApplication().getResources().getString(R.string.recovery_past_ticktick);
	    
	    ll_energy_status = (LinearLayout)findViewById(R.id.ll_top_energy_status);
	    // Tapping the meter shows the full popup when energy has reached the bottle, otherwise the
	    // recovery popup with the time left until full.
	    ll_energy_status.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(ePopup.isShowing()) ePopup.dismiss();
				
				getMyEnergy();
				getMyBottle();
				
				Dialog energy_popup = null;
				// Energy at or above the bottle counts as full; the other branch works out seconds
				// left in recovery_interval and formats them into str_recovery_time.
				if(my_energy>=my_bottle) {
					energy_popup = onCreateEnergyPopup(Constants.ENERGY_POPUP_ENERGY_FULL);
    	    		if(energy_popup!=null) energy_popup.show();
				} else if(my_energy<my_bottle) {
					str_recovery_time = null;
					
					int gap = my_bottle - my_energy;
					// From Gingerbread on, the time uses the live ticktick and parseTime and then
					// counts down each tick; older versions show a fixed estimate built by hand.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
						// Within one step of full, the time left is just the seconds left in the
						// current step; a stopped countdown (ticktick -9) shows no time.
						if(gap<=Constants.ENERGY_PLUS_VALUE_TIMER) {
							if(ticktick>=0) {
								recovery_interval = ticktick;
								if(recovery_interval>0) str_recovery_time = parseTime(recovery_interval*1000);
							}							
						} else {
							// Steps needed times the step length, minus the part of the current
							// step already passed: a gap of three steps with ticktick 30 gives
							// 3*120 - (120-30) = 270 s, shown as 00:04:30. A stopped countdown
							// gives -1 and no time.
							recovery_interval = (int)Math.ceil((double)gap/(double)Constants.ENERGY_PLUS_VALUE_TIMER) * interval_of_progress;
							if(ticktick>=0) {
								recovery_interval = recovery_interval - (interval_of_progress-ticktick);
							} else recovery_interval = -1;
							
							if(recovery_interval>0) str_recovery_time = parseTime(recovery_interval*1000);
						}				
					} else {
						// Older versions use whole steps times 120 s, ignoring ticktick, and pad
						// the parts by hand: 360 s gives 6 min and 00:06:00, while 3720 s gives 62
						// min, which the hour carry turns into 01:02:00.
						recovery_interval = (int)Math.ceil((double)gap/(double)Constants.ENERGY_PLUS_VALUE_TIMER) * interval_of_progress;
						int hour = 0, min = recovery_interval/60, sec = recovery_interval%60;
						if(sec>60) {
							min += sec/60; sec = sec%60;
						}
						if(min>60) {
							hour += min/60; min = min%60;
						}
						
						if(hour>0||min>0||sec>0) {
							str_recovery_time = (hour>0)?("0"+hour+":"):"00:";
							str_recovery_time += (min>0)?((min>9)?(""+min+":"):("0"+min+":")):"00:";
							str_recovery_time += (sec>9)?(sec):("0"+sec);
						}
					}
					
					energy_popup = onCreateEnergyPopup(Constants.ENERGY_POPUP_ENERGY_RECOVERY, str_recovery_time);
    	    		if(energy_popup!=null) energy_popup.show();
    	    		
    	    		// Each recovery popup is also reported as an '/energybar' page view; any error
    	    		// there is swallowed.
    	    		if(isNetwork()) {
    	    			try {
    	    				String tracker_pageview = getApplication().getResources().getString(R.string.ga_pageview_prefix) + tz + "/energybar";
    	    				dispatchGATracker(tracker_pageview);
    	    			} catch(Exception e) {}
    	    		}
				}
			}
	    });
	    	    
	    mv_my_energy_accent = (ImageView)findViewById(R.id.mv_top_my_energy_accent);
	    tv_my_energy = (TextView)findViewById(R.id.tv_top_my_energy);
	    tv_my_bottle = (TextView)findViewById(R.id.tv_top_my_bottle);
	    
	    mv_simsimi_on_gauge = (ImageView)findViewById(R.id.mv_top_simsimi_on_gauge);
	    ll_gauge_background = (LinearLayout)findViewById(R.id.ll_gauge_background);
	    ll_gauge_process = (LinearLayout)findViewById(R.id.ll_gauge_process);
	    
	    chrono_energy_timer = (Chronometer)findViewById(R.id.chrono_top_enery_time);
	    //blank but shown: a chronometer that is not shown never ticks
	    chrono_energy_timer.setVisibility(View.VISIBLE); chrono_energy_timer.setFormat(""); chrono_energy_timer.setText("");
	    
	    // Inflated once; onCreateEnergyPopup only switches texts, images and visibility, so ePopup
	    // shows one state at a time.
	    LayoutInflater energyPopInf = getLayoutInflater();
        energyPopLayout = energyPopInf.inflate(R.layout.custom_energy_popup, (ViewGroup)findViewById(R.id.ll_energy_pop_main));
        tv_energy_cont_title = (TextView)energyPopLayout.findViewById(R.id.tv_energy_pop_cont_title);
        if(typeFaceMikiyu!=null) {
        	tv_energy_cont_title.setTypeface(typeFaceMikiyu, 0);
        	tv_energy_cont_title.setTextSize(20);	
        } else {
        	tv_energy_cont_title.setTextAppearance(this, R.style.EnergyPopContTitleFont);
        }
        
        tv_energy_cont_subtitle = (TextView)energyPopLayout.findViewById(R.id.tv_energy_pop_cont_subtitle);
        tv_energy_cont_subtitle.setTextAppearance(this, R.style.EnergyPopContSubtitleFont);
        mv_energy_pop_simsimi = (ImageView)energyPopLayout.findViewById(R.id.mv_energy_pop_simsimi);
        ll_message = (LinearLayout)energyPopLayout.findViewById(R.id.ll_energy_pop_message);
        tv_energy_pop_message = (TextView)energyPopLayout.findViewById(R.id.tv_energy_pop_message);
        tv_energy_pop_message.setTextAppearance(this, R.style.EnergyPopMessageFont);
        ll_btn_energy_left = (LinearLayout)energyPopLayout.findViewById(R.id.ll_energy_pop_btn_ok);
        btn_energy_left = (Button)energyPopLayout.findViewById(R.id.btn_energy_pop_ok);
        btn_energy_left.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_commons));
            
        // ePopup must exist before the first tick and before onPause, both of which call isShowing
        // on it.
        ePopup = new Dialog(this);
        ePopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ePopup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	    
        LayoutInflater badgePopInf = getLayoutInflater();
        badgePopLayout = badgePopInf.inflate(R.layout.custom_badge_popup, (ViewGroup)findViewById(R.id.ll_badge_pop_main));
        mv_badge_popup_highlight = (ImageView)badgePopLayout.findViewById(R.id.mv_badge_popup_highlight);
        mv_badge_popup_icon = (ImageView)badgePopLayout.findViewById(R.id.mv_badge_popup_icon);
        mv_badge_popup_list = (ImageView)badgePopLayout.findViewById(R.id.mv_badge_popup_list);
        mv_badge_popup_close = (ImageView)badgePopLayout.findViewById(R.id.mv_badge_popup_close);
        mv_badge_popup_icon_text1 = (ImageView)badgePopLayout.findViewById(R.id.mv_badge_popup_icon_text1);
        mv_badge_popup_icon_text2 = (ImageView)badgePopLayout.findViewById(R.id.mv_badge_popup_icon_text2);
        
        bPopup = new Dialog(this);
        bPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        bPopup.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Closing the badge popup in any way, back key included, runs dismissBadgePopup, which
        // starts the next step of the badge chain.
        bPopup.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) { dismissBadgePopup(); }
        });
        
        tv_bottle_toast = (TextView)findViewById(R.id.tv_energy_toast);
        // Tapping the toast clears its fade animation.
        tv_bottle_toast.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				tv_bottle_toast.clearAnimation();
			}
        });
        // The toast starts hidden: empty text, not clickable and a fully clear background;
        // showBottleToast makes it opaque while a bonus is announced.
        tv_bottle_toast.setText("");
        tv_bottle_toast.setClickable(false);
        tv_bottle_toast.getBackground().setAlpha(0);
        
        // Runs about once a second while the chronometer is started. It counts energy steps only
        // while isEnergyThread is set, but keeps running for the accent timeout even after energy
        // is full, as setEnergyThread(false, false) leaves it going.
        chrono_energy_timer.setOnChronometerTickListener(new OnChronometerTickListener() {			
			public void onChronometerTick(Chronometer chronometer) {
				if(isEnergyThread) {
					// ticktick counts down from interval_of_progress; at 0 it is set back to a
					// full step first, so the next step starts at once.
					ticktick = ticktick - 1;
					
					//recovery interval elapsed
					if(ticktick==0) {
						ticktick = interval_of_progress;
						
						// Energy is reloaded, raised by one step and capped at the bottle: with
						// bottle 50 and energy 48, any step above 2 stores 50.
						getMyEnergy(); getMyBottle();
						my_energy = my_energy + Constants.ENERGY_PLUS_VALUE_TIMER;
						if(my_energy>=my_bottle) my_energy = my_bottle;
						
						// The display changes only after the new energy is saved; reaching the
						// bottle clears isEnergyThread but leaves the chronometer running so the
						// accent started by handleMyEnergy can still time out.
						if(setPreferences(pref_key_my_energy, my_energy)) {
							getMyEnergy(); getMyBottle();
							if(my_energy==my_bottle) setEnergyThread(false, false);
							handleMyEnergy(Constants.ENERGY_PLUS);
						}
					}
					
					// While the recovery popup is open on Gingerbread and later, its subtitle
					// drops by one second per tick; at zero the gauge is redrawn and the same
					// popup is refilled with the full state.
					if(ePopup.isShowing()&&str_recovery_time!=null&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
            			recovery_interval = recovery_interval - 1;            			
            			if(recovery_interval>0) {
            				str_recovery_time = parseTime(recovery_interval*1000);
            				tv_energy_cont_subtitle.setText(str_recovery_time.trim());
            			} else {
            				str_recovery_time = null;
            				recovery_interval = 0;
            				changeEnergyGauge(-1);
            				
            				Dialog energy_popup = onCreateEnergyPopup(Constants.ENERGY_POPUP_ENERGY_FULL);
            	    		if(energy_popup!=null) energy_popup.show();
            			}
            		}
				} 
				
				// The accent icon set by handleMyEnergy lasts idx_energy_accent ticks; when they
				// run out it is hidden and the gauge icon returns to its resting image.
				if(idx_energy_accent>0) {
					idx_energy_accent = idx_energy_accent - 1;
					if(idx_energy_accent<=0) {
						if(mv_my_energy_accent.getVisibility()==ImageView.VISIBLE) {
							if(!isEnergyThread) setEnergyThread(false, true); //energy got full before the accent ended
							
							mv_my_energy_accent.setVisibility(ImageView.INVISIBLE);
							setDefaultSimSimiIconOnGauge();
						}
					}
				}
			}
		});
	}
	
	/**
	 * Splits milliseconds into hours, minutes within the hour and seconds within the minute using
	 * TimeUnit, formatted with timer_format: 270000 ms gives 00:04:30 and 3725000 ms gives
	 * 01:02:05. Hours do not wrap at 24, and a formatting error returns an empty string.
	 */
	public String parseTime(long milliseconds){
		String stopwatch = "";
		try {
	        stopwatch = String.format(timer_format, TimeUnit.MILLISECONDS.toHours(milliseconds),
	                TimeUnit.MILLISECONDS.toMinutes(milliseconds) -
	                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
	                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - 
	                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
	        );
		} catch(Exception e) {}
		return stopwatch;
    }
	
	/**
	 * Opens the badge list, adding num as an extra when it is positive so the list receives that
	 * badge number. The SNS extra comes from the arguments of the target fragment of the fragment
	 * tagged 'Talk', checked through isSNSAuth. NO_HISTORY keeps the list activity out of the back
	 * stack once the user leaves it.
	 */
	private void gotoBadgeList(int num) {
		Intent intent = new Intent();
		if(num>0) intent.putExtra("num", num);
		
		FragmentManager frgMg = fragment.getFragmentManager();
		Fragment fTalkView = frgMg.findFragmentByTag("Talk");
		Fragment fTargetView = fTalkView.getTargetFragment();
		Bundle bundle = fTargetView.getArguments();
		isSNSAuth(bundle);
		
		if(isAuthUser) intent.putExtra(key_sns_type, val_sns_type);
		
		intent.setClass(getApplication(), BadgeListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
	
	/**
	 * Bundle key read by isSNSAuth and the extra name passed to the badge list.
	 */
	private final String key_sns_type = "auth_sns";
	private String val_sns_type = null;
	
	private boolean isAuthUser = false;
	/**
	 * Counts the user as signed in through a social network only when the bundle holds a String
	 * under 'auth_sns' equal to fb_st or rn_st. Both fields are reset first, so a null, empty or
	 * non-matching bundle clears any earlier result.
	 */
	private boolean isSNSAuth(Bundle bundle) {
		isAuthUser = false; val_sns_type = null;
		
		if(bundle!=null&&!bundle.isEmpty()) {
			if(bundle.containsKey(key_sns_type)) {
				Object obj = bundle.get(key_sns_type);
				if(obj!=null && obj instanceof String){
					val_sns_type = obj.toString();
					if(val_sns_type!=null&&(val_sns_type.equals(fb_st)||val_sns_type.equals(rn_st))) {
						isAuthUser = true;
						Log.v(TAG, "isSNSAuth => isAuthUser :"+isAuthUser+", val_sns_type:"+val_sns_type);
					}
				}
			}
		}
		
		return isAuthUser;
	}
	
	/**
	 * Called from onPause and finish while energy is recovering. It stores the wall-clock time and
	 * the seconds left in the current step, stops the countdown, and, when energy is below 70% of
	 * the bottle, sets an alarm for when the bottle should be full. onResume reads the stored pair
	 * to credit the time away.
	 */
	private void setEnergyRecovery() {
		getMyEnergy(); getMyBottle();
		if(my_energy<my_bottle) {
			//remember when the app went away
			long currTime = System.currentTimeMillis();
			setPreferences(pref_key_recovery_past_time, currTime);
			setPreferences(pref_key_recovery_past_ticktick, ticktick);
			// The seconds left are copied before ticktick becomes -9, the marker that onResume
			// tests before restarting the chronometer.
			int past_ticktick = ticktick;
			ticktick = -9;
			setEnergyThread(false, true);
			
			//schedule the recovery alarm
			if(my_energy<(int)(my_bottle*percentage_energy_alarm)) {
				if(am==null) am = (AlarmManager)getSystemService(ALARM_SERVICE);
				
				int gap = my_bottle - my_energy;						
				int count = (int)Math.ceil((double)gap/(double)Constants.ENERGY_PLUS_VALUE_TIMER);
				// Seconds until full are the steps needed times 120, minus the part of the current
				// step already passed: two steps with past_ticktick 90 give 240 - 30 = 210 s.
				int after =  interval_of_progress * count - (interval_of_progress-past_ticktick);
				
				// The broadcast carries whether notifications are on. Request code 0 with
				// FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer alarm replaces the
				// older one, and onResume cancels it with am.cancel(pi).
				Intent intent = new Intent("simsimi.badge.recovery.alarm");
				boolean isToggleNoti = isPreferencesYN(pref_key_toggle_noti);
				if(isToggleNoti) intent.putExtra("recovery_alarm", true);
				else intent.putExtra("recovery_alarm", false);
				pi = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				
				// RTC_WAKEUP counts in wall-clock time and can wake the device when it fires.
				am.set(AlarmManager.RTC_WAKEUP, (currTime + after*1000), pi);
			}
		} else {
			setEnergyThread(false, true);
		}
	}
	
	/**
	 * Takes the analytics singleton only when a network is available, then starts a new session
	 * with the account id from resources each time it is called.
	 */
	private void setGATracker() {
		if(tracker == null&&isNetwork()) {
			tracker = GoogleAnalyticsTracker.getInstance();
		} 
		
		if(tracker!=null) {
			tracker.startNewSession(getApplication().getResources().getString(R.string.ga_ua), this);
		}
	}
	
	/**
	 * Sends the page view at once with dispatch instead of waiting for a batch; a null page is
	 * ignored.
	 */
	private void dispatchGATracker(String pageview) {
		if(tracker==null) setGATracker();
		if(tracker!=null&&pageview!=null) {
			tracker.trackPageView(pageview);
        	tracker.dispatch();
		}
	}
	
	private void setLATracker() {
	}
	
	/**
	 * Shortcut that passes no extra object.
	 */
	private Dialog onCreateCustomDialog(int id) {
		return onCreateCustomDialog(id, null);
	}
	
	/**
	 * Rewrites the shared dialog views for the id and returns mDialog. BADGE_HANDLE_FIRST gives a
	 * one-button notice; the quit menu id gives an exit question whose left button finishes the
	 * activity. Any other id leaves the views as they last were.
	 */
	private Dialog onCreateCustomDialog(int id, Object obj) {
		switch(id) {
		case Constants.BADGE_HANDLE_FIRST:
		{
			mv_dialog.setBackgroundResource(R.drawable.dialog_5);
			tv_dialog_title.setVisibility(View.GONE);
			tv_dialog_message.setText(R.string.str_first_badge_for_popup);
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_default_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() { 
				public void onClick(View v) {
					mDialog.dismiss();
				} 
	        });	
			
			ll_btn_right.setVisibility(View.GONE);
		}
		break;
            case R.id.hdw_menu_quit:
            {
            	mv_dialog.setBackgroundResource(R.drawable.dialog_2);
            	tv_dialog_title.setVisibility(View.VISIBLE);
            	tv_dialog_title.setText(R.string.str_dialog_exit_title);
            	tv_dialog_message.setText(R.string.str_dialog_exit_message);
            	ll_btn_left.setVisibility(View.VISIBLE);
            	btn_dialog_left.setText(R.string.btn_dialog_exit_ok);
            	btn_dialog_left.setOnClickListener(new OnClickListener() { 
					public void onClick(View v) {
						mDialog.dismiss();
						finish();
					} 
		        });
            	ll_btn_right.setVisibility(View.VISIBLE);
            	btn_dialog_right.setText(R.string.btn_dialog_exit_cancel);
            	btn_dialog_right.setOnClickListener(new OnClickListener() { 
            		public void onClick(View v) { mDialog.dismiss(); } 
		        });
            }	
            break;
        }
		
		// Width is 90% of the screen, or the screen minus 20 px at 320 px or less: 480 gives 432
		// and 320 gives 300.
		dialog_param_width = (int)(display_width*0.9);
		if(display_width<=320) dialog_param_width = display_width - 20;
		
		mDialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(dialog_param_width, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return mDialog;
	}
	
	/**
	 * Returns the same clock time 86,400,000 ms earlier; a null date throws IllegalStateException,
	 * which checekAttendaceBadge catches along with other exceptions.
	 */
	public static Date getYesterday(Date today) {

        if (today == null) {
            throw new IllegalStateException("today is null");
        }

        Date yesterday = new Date();
        yesterday.setTime(today.getTime() - (1000 * 60 * 60 * 24));

        return yesterday;
    }
	
	/**
	 * Hides the soft keyboard of the chat or teach fragment before the menu opens; both are found
	 * by tag through the first attached fragment's manager.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
    	Log.v(TAG, "onCreateOptionsMenu invoked...");
    	
    	int currentTabId = getCurrentTabId();
    	if(currentTabId==Constants.IDX_CHAT) { //talk tab
    		FragmentManager frgMg = fragment.getFragmentManager();
    		ChatContentFragment chatFrg = (ChatContentFragment)frgMg.findFragmentByTag("Talk");
    		chatFrg.hiddenKeyboard();
    	} else if(currentTabId==Constants.IDX_TEACH) { //teach tab
    		FragmentManager frgMg = fragment.getFragmentManager();
    		TeachContentFragment teachFrg = (TeachContentFragment)frgMg.findFragmentByTag("Teach");
    		teachFrg.hiddenKeyboard(null);
    	}
    	
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.hdw_menu, menu);
    	
    	return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Returns false for items it does not handle so the platform can pass them on.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
    	int id = item.getItemId();
    	
    	switch(id){
    		case R.id.hdw_menu_badge_list:
    		{
    			gotoBadgeList(-1);
    		}
    		break;
    		case R.id.hdw_menu_quit:
    		{
    			mDialog = onCreateCustomDialog(R.id.hdw_menu_quit);
            	mDialog.show(); 
    		}
    		break;
    		default:
    		{
    			result = false;
    		}
    		break;
    	}
    	return result;
    }
	
    /**
     * pref_val_uuid is read on the first onResume only and is sent with post requests in
     * getUrlAsyncTask; the uid and language are reloaded on every resume.
     */
    private String pref_key_uuid = null;
    private String pref_val_uuid = null;
	private String pref_key_nc_lang = null;
	private String pref_val_nc_lang = null;
	private String pref_key_uid = null;
	private String pref_val_uid = null;
    private String device_lang = "ko";
    private String pref_key_toggle_noti, pref_key_toggle_sound;
    private boolean pref_val_toggle_sound;
    private String pref_key_my_energy, pref_key_my_bottle;
    
    private Typeface typeFaceKFhimaji, typeFaceMikiyu;
    
	/**
	 * Preferences opened in onCreate; each getter and setter below passes this instance to
	 * Commons.
	 */
	private SharedPreferences pref;
	private GoogleAnalyticsTracker tracker;
	private LocalyticsSession localyticsSession;
	
	/**
	 * The overloads choose the stored type by argument: String, long or int. A value has to be
	 * read with the type it was written with, so energy goes in and out as int and the recovery
	 * time as long.
	 */
	private boolean setPreferences(String key, String val) {
		return Commons.setPreferences(pref, key, val);
	}
		
	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}
	
	private boolean setPreferences(String key, long defLongValue) {
		return Commons.setPreferences(pref, key, defLongValue);
	}
	
	private Long getPreferences(String key, long defLongValue) {
		return Commons.getPreferences(pref, key, defLongValue);
	}
	
	private boolean setPreferences(String key, int defIntValue) {
		return Commons.setPreferences(pref, key, defIntValue);
	}
	
	private Integer getPreferences(String key, int defIntValue) {
		return Commons.getPreferences(pref, key, defIntValue);
	}
	
	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}
	
	/**
	 * Boolean view of a 'Y' flag, as Commons decides it; all badge flags in this class are written
	 * as 'Y'.
	 */
	private boolean isPreferencesYN(String key) {
		return Commons.isPreferencesYN(pref, key);
	}
	
	private void showToast(Toast toast, int gravity, int x, int y) {
		Commons.showToast(toast, gravity, x, y);
	}
   
	private boolean isNetwork() {
		return Commons.isNetwork(getApplication());
	}
	
	private String[] arr_bottle = null;
	private DatabaseBadgeHandler dbBadgeHandler = null;
	private String pref_key_attendance_last, pref_key_attendance_cnt, pref_val_attendance_last;
	private String pref_key_badge_good_friend, pref_key_badge_file_boner, pref_key_badge_faithful_friend;
	private String pref_key_badge_nudger_key, pref_key_badge_nudger_cnt, pref_key_review_ok_lastdate, pref_val_review_ok_lastdate;
	private int pref_val_attendance_cnt;
	private boolean pref_val_badge_good_friend, pref_val_badge_file_boner, pref_val_badge_faithful_friend;
    private String pref_key_recovery_past_time, pref_val_recovery_past_time;
    private String pref_key_recovery_past_ticktick, pref_val_recovery_past_ticktick;
    
    /**
     * sound_stream is the last id returned by SoundPool.play, 0 before any play; playBadgeSound
     * stops it before playing again.
     */
    private int sound_beep, sound_stream;
    private SoundPool sound_pool;
    
    /**
     * Reads the tab host's tag, a numeric string, as the current tab index. A tag that is missing,
     * not a String, not a number or outside 0..4 gives -1, as does a missing tab host; the first
     * attached fragment must already have a view.
     */
    private int getCurrentTabId() {
    	int tagId = -1;
    	
    	View tabHost = fragment.getView().findViewById(android.R.id.tabhost);
    	if(tabHost!=null) {
    		if(tabHost.getTag() instanceof String) {
    			String tmpTag = ((String)tabHost.getTag()).toString();
    			try {
    				tagId = Integer.parseInt(tmpTag);
    			} catch(Exception e) {}
    		}
    		
    		if(tagId<0||tagId>4) tagId = -1;
    	}
    	
    	Log.v(TAG, "getCurrentTabId => tagId:"+tagId);
    	return tagId;
    }
    
	/**
	 * On the quotes tab with a visible web view that has history, back goes one page back there;
	 * otherwise back opens the quit dialog instead of leaving directly.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed invoked...");
		
		int tagId = getCurrentTabId();
		
		if(tagId==Constants.IDX_QUOTES) { //quotes tab
			FragmentManager frgMg = fragment.getFragmentManager();
			Fragment fQuotes = frgMg.findFragmentByTag("Quotes");
			WebView webview = (WebView)fQuotes.getView().findViewById(R.id.share_webview);
			if(webview!=null&&webview.getVisibility()==WebView.VISIBLE) {
				if(webview.canGoBack()) {
					webview.goBack();
					return;
				}
			}
		}
		
		mDialog = onCreateCustomDialog(R.id.hdw_menu_quit);
		mDialog.show();
	}
	
	private String app_url;
	
	/**
	 * Reloads the six cached review-ok tier flags; setReviewOKBadge reads these caches, so they
	 * have to be fresh before it runs.
	 */
	private void getCommonReviewOKBadgeYN() {
		pref_val_badge_review_ok_1 = isPreferencesYN(pref_key_badge_review_ok_1);
		pref_val_badge_review_ok_2 = isPreferencesYN(pref_key_badge_review_ok_2);
		pref_val_badge_review_ok_3 = isPreferencesYN(pref_key_badge_review_ok_3);
		pref_val_badge_review_ok_4 = isPreferencesYN(pref_key_badge_review_ok_4);
		pref_val_badge_review_ok_5 = isPreferencesYN(pref_key_badge_review_ok_5);
		pref_val_badge_review_ok_6 = isPreferencesYN(pref_key_badge_review_ok_6);
	}
	
    /**
     * Keeps the first fragment attached; later attachments do not replace it.
     */
    public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		Log.v(TAG, "onAttachFragment invoked...");
		
		if(this.fragment == null) this.fragment = fragment;
	}
    
    /**
     * Closes the energy popup, then either saves the countdown and alarm while recovering or stops
     * the chronometer when the meter is idle.
     */
    protected void onPause() {
    	super.onPause();
    	Log.v(TAG, "onPause invoked...");
    	
    	if(ePopup.isShowing()) ePopup.dismiss();
    	
    	if(isResumeForEnergy) {
			//schedule recovery depending on the charging state
			if(isEnergyThread) setEnergyRecovery();
			else setEnergyThread(false, true);
		}
    }
    
    /**
     * Reloads user ids, then, once the splash has succeeded, cancels the pending alarm, reloads
     * the meter and credits whole steps for the time away. It also refreshes badge flags, asks the
     * server for a new review-ok count when a last check date exists, and clears the app's
     * notification.
     */
    protected void onResume() {
    	super.onResume();
    	Log.v(TAG, "onResume invoked...");
		
    	if(pref_val_uuid==null) pref_val_uuid = getPreferences(pref_key_uuid, null);
    	pref_val_uid = getPreferences(pref_key_uid, null);
    	pref_val_nc_lang = getPreferences(pref_key_nc_lang, null);
    	    	
    	if(isResumeForEnergy) {
			// am is set only by setEnergyRecovery, so it is null until an alarm was once
			// scheduled.
			if(am!=null) am.cancel(pi);
			// initializeEnergyGauge sets isEnergyThread from the stored energy, and the next
			// branch depends on that flag.
			initializeEnergyGauge();
			
    		if(isEnergyThread) {
				// Defaults: time 0 means nothing was stored, and a full step of ticks means the
				// whole step was left.
				long past_time = getPreferences(pref_key_recovery_past_time, 0L);
				int past_ticktick = (int)getPreferences(pref_key_recovery_past_ticktick, interval_of_progress);
				
				//reset the stored time
				clearPreferences(pref_key_recovery_past_time);
				clearPreferences(pref_key_recovery_past_ticktick);
				
				//compare with the current time
				int quotient = 0, remainder = 0;
				// Seconds away become whole steps (quotient) and leftover seconds; a negative
				// difference, such as after the clock was set back, credits nothing.
				if(past_time>0) {
					long currTime = System.currentTimeMillis();
					int seconds_away = (int)((currTime-past_time)/1000);
					if(seconds_away>0) {
						quotient = seconds_away / interval_of_progress;
						remainder = seconds_away % interval_of_progress;
						
						// When the partial cycle used up more than the saved seconds, the old
						// cycle completed and a new one is part-way through. With past_ticktick 50
						// and 200 seconds away: quotient 1, remainder 80, 50 - 80 = -30, so
						// quotient becomes 2 and remainder 90 becomes the new ticktick.
						if(remainder>0) {
							remainder = past_ticktick - remainder;
							if(remainder<=0) { quotient = quotient + 1; remainder = remainder + interval_of_progress; }
						}
					}
				}
				
				//apply the recovered energy, 4 points a cycle
				if(quotient>0) {
					// my_energy and my_bottle were loaded by initializeEnergyGauge just above; the
					// credit is capped at the bottle.
					my_energy = my_energy + quotient*Constants.ENERGY_PLUS_VALUE_TIMER;
					if(my_energy>=my_bottle) my_energy = my_bottle;
					
					if(setPreferences(pref_key_my_energy, my_energy)) {
						refreshMyEnergy(); refreshMyBottle();
						setSimSimiIconStatus();
						changeEnergyGauge(-1);
					} else {
						getMyEnergy(); getMyBottle();
					}
				}
				
				// A bottle filled while away stops the countdown altogether.
				if(my_energy==my_bottle) setEnergyThread(false, true);
				
				// The chronometer restarts only when the countdown is stopped at -9, as
				// setEnergyRecovery leaves it, starting from the leftover seconds or a full step.
				if(isEnergyThread&&ticktick==-9) {
					recovery_interval = 0;
					if(remainder>0) {
						ticktick = remainder;
					} else {
						ticktick = interval_of_progress;
					}
					
					chrono_energy_timer.setBase(SystemClock.elapsedRealtime());
					chrono_energy_timer.start();
				}
			} else {
				setEnergyThread(false, true);
			}
		}
    	
    	// When the top king flag is already set, the four track king flags and the review-ok tier
    	// flags are not reloaded and keep their earlier values.
    	pref_val_badge_king_of_simsimi = isPreferencesYN(pref_key_badge_king_of_simsimi);
    	if(!pref_val_badge_king_of_simsimi) {
	    	pref_val_badge_king_of_talk = isPreferencesYN(pref_key_badge_king_of_talk);
		    pref_val_badge_king_of_teach = isPreferencesYN(pref_key_badge_king_of_teach);
		    pref_val_badge_king_of_review = isPreferencesYN(pref_key_badge_king_of_review);
		    pref_val_badge_king_of_review_ok = isPreferencesYN(pref_key_badge_king_of_review_ok);
		    
		    getCommonReviewOKBadgeYN();
    	}
	    
	    pref_val_badge_good_friend = isPreferencesYN(pref_key_badge_good_friend);
	    pref_val_badge_file_boner = isPreferencesYN(pref_key_badge_file_boner);
	    pref_val_badge_faithful_friend = isPreferencesYN(pref_key_badge_faithful_friend);
	    
	    // Needs a uid, a language and a stored last review-ok date; setReviewOKBadge stores that
	    // date after collecting review-ok badges.
	    if(isResumeForEnergy&&pref_val_uid!=null&&pref_val_nc_lang!=null) {
	    	//ask the server for the review-ok count since the last check
	    	pref_val_review_ok_lastdate = getPreferences(pref_key_review_ok_lastdate, null);
	    	if(pref_val_review_ok_lastdate!=null) {
	    		getUrlAsyncTask task = null;
	    		
	        	// Parameters are joined as key=value pairs with '&'; the app version falls back to
	        	// the resource value when none is stored.
	        	String postPara = "uid=" + pref_val_uid;
				postPara += "&lc=" + getPreferences(pref_key_nc_lang, null);
				postPara += "&mk=" + getApplication().getResources().getString(R.string.app_install_market_place);
				postPara += "&date=" + pref_val_review_ok_lastdate;
				postPara += "&os=" + getApplication().getResources().getString(R.string.str_app_param_os);
				postPara += "&av=" + getPreferences(getApplication().getResources().getString(R.string.str_curr_version), getApplication().getResources().getString(R.string.app_current_version));
	        	
				// Posts to app_url + '/app/update.p'; the answer is handled on the UI thread in
				// onPostExecute.
				task = new getUrlAsyncTask();
				task.execute(new String[]{"update", app_url, postPara});
	        }
	    }
	    
	    // Cancels the notification posted under the app name as tag with SIMSIMI_NOTI_ID.
	    mNoti.cancel(getResources().getString(R.string.app_name), Constants.SIMSIMI_NOTI_ID);
	}
	
	/**
	 * Saves the recovery state as onPause does, closes the badge database and the sound pool, then
	 * kills the whole process; the stored time and ticks let the next onResume credit the time
	 * away.
	 */
	public void finish() {
		Log.v(TAG, "finish invoked...");
		
		super.finish();
		
		if(isResumeForEnergy) {
			//schedule recovery depending on the charging state
			if(isEnergyThread) setEnergyRecovery();
			else setEnergyThread(false, true);
		}
    	
		if(dbBadgeHandler!=null) dbBadgeHandler.close();
		if(sound_pool!=null) sound_pool.release();
		    	
		android.os.Process.killProcess(android.os.Process.myPid());
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
    protected void onDestroy() {
    	super.onDestroy();
    	Log.v(TAG, "onDestroy invoked...");
    }

    /**
     * The nudger key and count live only while the activity is visible; both are cleared on every
     * stop.
     */
    protected void onStop() {
    	super.onStop();
    	Log.v(TAG, "onStop invoked...");
    	
    	//For Nudger Badge...
    	clearPreferences(pref_key_badge_nudger_key);
    	clearPreferences(pref_key_badge_nudger_cnt);
    }
    
    /**
     * RESULT_OK from the splash enables the energy logic, and because results are delivered before
     * onResume, the onResume that follows loads the meter. A missing tutorial marker opens the
     * tutorial; RESULT_CANCELED ends the app.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if(requestCode==Constants.SPLASH_ACTIVITY){
    		if(resultCode == RESULT_OK){
    			isResumeForEnergy = true;
    			
    			String st_tutorial_check = getPreferences(getApplication().getResources().getString(R.string.str_chat_tutorial), null);
        		if(st_tutorial_check==null) {
        			Intent intent_tutorial = new Intent(this, TutorialActivity.class);
        			intent_tutorial.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        			startActivityForResult(intent_tutorial, Constants.TUTORIAL_ACTIVITY);
        		}
    		} else if(resultCode==RESULT_CANCELED){
    			finish();
    		}
    	}
    }
    
    /**
     * Handles an intent with 'gcm_review', a review-ok count; the default -1 or any count under 3
     * does nothing. Newly collected badges are shown 3 s later through phandler, after the energy
     * popup is closed.
     */
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	setIntent(intent);
    	Log.v(TAG, "onNewIntent invoked...");
    	
    	BadgeData badge = null;
    	if(intent!=null) {
    		int review_ok_cnt = intent.getIntExtra("gcm_review", -1);
    		if(review_ok_cnt>=3) {
    			getCommonReviewOKBadgeYN();
    			badge = setReviewOKBadge(review_ok_cnt);
    			if(badge!=null) {
    				if(ePopup.isShowing()) ePopup.dismiss();
    				
    				Message message;
            		// hasMessages only decides how the Message is obtained; both paths set the
            		// same what and object before sending.
            		if(phandler.hasMessages(Constants.BADGE_HANDLE_REVIEW_OK)) message = phandler.obtainMessage(Constants.BADGE_HANDLE_REVIEW_OK);
            		else message = Message.obtain();
            		message.what = Constants.BADGE_HANDLE_REVIEW_OK;
	    			message.obj = badge;
            		phandler.sendMessageDelayed(message, 3000);
    			}
    		}
    	}
    }
    
    /**
     * Widths are 0 before layout, so the gauge background is measured on the first focus gain;
     * once int_width_background is no longer negative, later focus changes skip this.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	if(hasFocus) {
    		if(int_width_background<0) {
    			int_width_background = ll_gauge_background.getWidth(); //gauge background width
    			
    			param_gauge = (RelativeLayout.LayoutParams)ll_gauge_process.getLayoutParams();
    			changeEnergyGauge(-1);
    		}
    	}
    }
    
    public View onCreateView (String name, Context context, AttributeSet attrs) {
    	return super.onCreateView(name, context, attrs);
    }
    
    protected void onStart() {
    	super.onStart();
    	Log.v(TAG, "onStart invoked...");
    } 
    
    /**
     * Reloads energy into my_energy, 0 when absent; most energy code calls this rather than
     * trusting the field.
     */
    public int getMyEnergy() {
    	my_energy = (int)getPreferences(pref_key_my_energy, 0);
    	return my_energy;
    }
	
	public int getMyBottle() {
		my_bottle = (int)getPreferences(pref_key_my_bottle, 0);
		return my_bottle;
	}
	
	/**
	 * The shown number is the stored value, reloaded here, not whatever the field held before.
	 */
	public void refreshMyEnergy() {
		tv_my_energy.setText(String.valueOf(getMyEnergy()));
	}
	
	public void refreshMyBottle() {
		tv_my_bottle.setText(String.valueOf(getMyBottle()));
	}
	
	/**
	 * With both values stored, clamps energy to the bottle, decides whether the countdown should
	 * run and redraws. Otherwise it handles a first run or a reset: energy starts at
	 * ENERGY_DEFAULT, badge progress is rebuilt from the badges collected in the database, their
	 * bottle bonuses are added, and energy starts full.
	 */
	private void initializeEnergyGauge() {
		if(pref.contains(pref_key_my_energy)&&pref.contains(pref_key_my_bottle)) {
			getMyEnergy(); getMyBottle();
			if(my_energy>my_bottle) {
				my_energy = my_bottle;
				setPreferences(pref_key_my_energy, my_energy);
			}
			
			// Equal means full and stops the countdown; below the bottle sets isEnergyThread
			// without starting the chronometer, which onResume starts next.
			if(my_energy==my_bottle) {
				setEnergyThread(false, true);
			} else {
				setEnergyThread(true, false);
			}
			
			setPreferences(pref_key_my_energy, my_energy);
			refreshMyEnergy(); refreshMyBottle();
			setSimSimiIconStatus();
			changeEnergyGauge(-1);
		} else {
			my_energy = Constants.ENERGY_DEFAULT;
			my_bottle = my_energy;
			
			if(dbBadgeHandler!=null) {
			    String pref_key_badge_talk_cnt = getApplication().getResources().getString(R.string.badge_talk_cnt);
			    String pref_key_badge_teach_cnt = getApplication().getResources().getString(R.string.badge_teach_cnt);
			    String pref_key_badge_review_cnt = getApplication().getResources().getString(R.string.badge_review_cnt);
			    
			    boolean isCollect = false;
			    int increased_bottle_val = 0;
			    
			    //restore badge progress and bottle size from the collected badges
			    try {			    		    	
			    	BadgeData badge = null;
				    // Walks badge numbers 1 to 42; for each collected badge it stores the counter
				    // value or 'Y' flag that badge stands for and adds its bonus from arr_bottle.
				    for(int badge_num=1; badge_num<=42; badge_num++) {
				    	badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(badge_num)});
				    	if(badge!=null) {				    		
				    		if("Y".equals(badge.getCollect())) isCollect = true;
				    		else isCollect = false;
				    		
				    		if(isCollect) {
				    			switch(badge_num) {
				    				case 1: setPreferences(pref_key_badge_talk_cnt, 3); break;
				    				case 2: setPreferences(pref_key_badge_talk_cnt, 15); break;
				    				case 3: setPreferences(pref_key_badge_review_cnt, 3); break;
				    				case 4: setPreferences(pref_key_badge_review_cnt, 15); break;
				    				case Constants.BADGE_REVIEW_OK_1: setPreferences(pref_key_badge_review_ok_1, "Y"); break;
				    				case 6: setPreferences(pref_key_badge_teach_cnt, 1); break;
				    				case 7: setPreferences(pref_key_badge_teach_cnt, 3); break;
				    				case 8: setPreferences(pref_key_badge_talk_cnt, 100); break;
				        			case 9: setPreferences(pref_key_badge_review_cnt, 50); break;
				        			case Constants.BADGE_REVIEW_OK_2: setPreferences(pref_key_badge_review_ok_2, "Y"); break;
				    				case 11: setPreferences(pref_key_badge_teach_cnt, 20); break;
				    				case 12: setPreferences(pref_key_badge_talk_cnt, 300); break;
				        			case 13: setPreferences(pref_key_badge_review_cnt, 200); break;
				        			case Constants.BADGE_REVIEW_OK_3: setPreferences(pref_key_badge_review_ok_3, "Y"); break;
				    				case 15: setPreferences(pref_key_badge_teach_cnt, 100); break;
				    				case 16: setPreferences(pref_key_badge_talk_cnt, 500); break;
				        			case 17: setPreferences(pref_key_badge_review_cnt, 300); break;
				        			case Constants.BADGE_REVIEW_OK_4: setPreferences(pref_key_badge_review_ok_4, "Y"); break;
				    				case 19: setPreferences(pref_key_badge_teach_cnt, 200); break;
				    				case 20: setPreferences(pref_key_badge_talk_cnt, 1000); break;
				        			case 21: setPreferences(pref_key_badge_review_cnt, 500); break;
				        			case Constants.BADGE_REVIEW_OK_5: setPreferences(pref_key_badge_review_ok_5, "Y"); break;
				    				case 23: setPreferences(pref_key_badge_teach_cnt, 350); break;
				    				case Constants.BADGE_TALK_BADGE_FINAL: setPreferences(pref_key_badge_talk_cnt, 3000); break;
				        			case Constants.BADGE_REVIEW_BADGE_FINAL: setPreferences(pref_key_badge_review_cnt, 1000); break;
				        			case Constants.BADGE_REVIEW_OK_6: setPreferences(pref_key_badge_review_ok_6, "Y"); break;
				    				
				        			case Constants.BADGE_TEACH_BADGE_FINAL: setPreferences(pref_key_badge_teach_cnt, 1000); break;
				    				
				        			case Constants.BADGE_ADVANCED_KING_OF_TALK: setPreferences(getApplication().getResources().getString(R.string.badge_king_of_talk), "Y"); break;
				                	case Constants.BADGE_ADVANCED_KING_OF_TEACH: setPreferences(getApplication().getResources().getString(R.string.badge_king_of_teach), "Y"); break;
				                	case Constants.BADGE_ADVANCED_KING_OF_REVIEW: setPreferences(getApplication().getResources().getString(R.string.badge_king_of_review), "Y"); break;
				                	case Constants.BADGE_ADVANCED_KING_OF_REVIEW_OK: setPreferences(getApplication().getResources().getString(R.string.badge_king_of_review_ok), "Y"); break;
				    				
				                	case Constants.MANIAC_BADGE_BROKEN_RECORD: setPreferences(getApplication().getResources().getString(R.string.badge_broken_record), "Y"); break;
				                	case Constants.MANIAC_BADGE_TIRESOME_TEACHER: setPreferences(getApplication().getResources().getString(R.string.badge_tiresome_teacher), "Y"); break;
				                	case Constants.MANIAC_BADGE_GASBAG: setPreferences(getApplication().getResources().getString(R.string.badge_gasbag), "Y"); break;
				                	case Constants.MANIAC_BADGE_FOUL_MOUTHED: setPreferences(getApplication().getResources().getString(R.string.badge_foul_mouthed), "Y"); break;
				                	
				                	case Constants.MANIAC_BADGE_GOOD_FRIEND: setPreferences(getApplication().getResources().getString(R.string.badge_good_friend), "Y"); break;
				                	case Constants.MANIAC_BADGE_FILE_BONER: setPreferences(getApplication().getResources().getString(R.string.badge_file_boner), "Y"); break;
				                	case Constants.MANIAC_BADGE_FAITHFUL_FRIEND: setPreferences(getApplication().getResources().getString(R.string.badge_faithful_friend), "Y"); break;
				                	
				                	case Constants.MANIAC_BADGE_NUDGER: setPreferences(getApplication().getResources().getString(R.string.badge_nudger), "Y"); break;
				                	
				                	case Constants.MANIAC_BADGE_ONLINE_BUDDY: setPreferences(getApplication().getResources().getString(R.string.badge_online_buddy), "Y"); break;
				                	case Constants.MANIAC_BADGE_KING_OF_SIMSIMI: setPreferences(getApplication().getResources().getString(R.string.badge_king_of_simsimi), "Y"); break;
				    			}				    			
				    			
				    			// Collected badges 1 and 3, for example, add arr_bottle[0] and
				    			// arr_bottle[2]; any exception, a non-numeric entry included, sets
				    			// the whole bonus back to 0.
				    			increased_bottle_val = increased_bottle_val + Integer.parseInt(arr_bottle[badge_num-1]);				    			
				    		}
				    	}
				    }
			    } catch(Exception e) { increased_bottle_val = 0; }	    
				
				// The bonus goes on top of the stored bottle or ENERGY_DEFAULT, capped at
				// ENERGY_BOTTLE_MAXIMUM, and energy starts equal to the saved bottle.
				if(increased_bottle_val>0) {
					my_bottle = (int)getPreferences(pref_key_my_bottle, Constants.ENERGY_DEFAULT);
					my_bottle += increased_bottle_val;
					if(my_bottle>Constants.ENERGY_BOTTLE_MAXIMUM) my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
					
					if(setPreferences(pref_key_my_bottle, my_bottle)) {
						my_bottle = (int)getPreferences(pref_key_my_bottle, Constants.ENERGY_DEFAULT);
						my_energy = my_bottle;
					}
				}
			}
			
			// Both values must save; then the gauge is drawn full, as 100 fills the whole
			// background width. On failure both keys are removed so the next onResume takes this
			// first-run path again, and a restart error toast appears.
			boolean result_1 = setPreferences(pref_key_my_energy, my_energy);
			boolean result_2 = setPreferences(pref_key_my_bottle, my_bottle);
			if(result_1&&result_2) {
				refreshMyEnergy(); refreshMyBottle();
				
				int_simsim_type_on_gague = Constants.ENERGY_SIMSIMI_ICON_OK;
				setDefaultSimSimiIconOnGauge();
				changeEnergyGauge(100);
				
				setEnergyThread(false, true);
			} else {
				clearPreferences(pref_key_my_energy); clearPreferences(pref_key_my_bottle);
				setEnergyThread(false, true);
				my_energy = 0; my_bottle = my_energy;
				
				Toast toast = Toast.makeText(this, getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT);
				showToast(toast, Gravity.CENTER, 0, 0);
			}
		}
	}
	
	/**
	 * isEnergyThread decides whether ticks add energy. Only a false flag with isStopChronometer
	 * true stops the chronometer and sets ticktick to -9; false, false leaves it ticking for the
	 * accent timeout.
	 */
	private void setEnergyThread(boolean isEnergyThread, boolean isStopChronometer) {
		this.isEnergyThread = isEnergyThread;
		
		if(!this.isEnergyThread&&isStopChronometer) {
			ticktick = -9; chrono_energy_timer.stop();
		}
	}
	
	/**
	 * Announces a bottle gain: the text fades from opaque to clear over 3 s and, with repeat count
	 * 1, plays twice, about 6 s in all. A gain of 0 or less shows nothing. A larger bottle leaves
	 * energy below it, so an idle countdown is started.
	 */
	private void showBottleToast() {
		changeEnergyGauge(-1);
		if(bottle_in_toast>0) {
			tv_bottle_toast.setText(getApplication().getString(R.string.str_energy_bottle_toast_increase, String.valueOf(bottle_in_toast)));
			
			alphaDown = new AlphaAnimation(1.0f, 0.0f);
			alphaDown.setDuration(3000);
			alphaDown.setStartOffset(0);
			alphaDown.setRepeatCount(1);
			alphaDown.setFillAfter(true);
			alphaDown.setAnimationListener(new Animation.AnimationListener() {		
                public void onAnimationStart(Animation animation) {
                	tv_bottle_toast.setClickable(true);
                	tv_bottle_toast.getBackground().setAlpha(255);
                	
                	idx_bottle_toast = Constants.BOTTLE_TOAST_DURATION;
                	changeEnergyGauge(-1);
                }
                
                public void onAnimationEnd(Animation animation) {	
                	tv_bottle_toast.setClickable(false);
                	tv_bottle_toast.setText("");
                	tv_bottle_toast.getBackground().setAlpha(0);
                	
                	isBottleToast = false;
                	bottle_in_toast = -1;
                	idx_bottle_toast = -1;
                }
				public void onAnimationRepeat(Animation animation) {}
            });
			
			tv_bottle_toast.startAnimation(alphaDown);
			
			if(!isEnergyThread&&my_energy<my_bottle) {
				setEnergyThread(true, false);
				chrono_energy_timer.stop();
				// A running step keeps its seconds; only a stopped countdown at -9 starts from a
				// full step.
				if(ticktick==-9) ticktick = interval_of_progress;
				chrono_energy_timer.setBase(SystemClock.elapsedRealtime());
				chrono_energy_timer.start();
			}
		}
	}
	
	/**
	 * Reacts to an energy change: redraws numbers and gauge, shows the plus or minus icon and
	 * keeps the accent for ENERGY_TOAST_DURATION ticks. ENERGY_MINUS starts a fresh full step when
	 * the countdown was idle; ENERGY_PLUS at full clears the flag but keeps ticks for the accent.
	 */
	public void handleMyEnergy(int div_energy) {
		// Hidden and shown again so that a new change restarts the accent timeout.
		mv_my_energy_accent.setVisibility(ImageView.GONE);
		
		setDefaultSimSimiIconOnGauge();
		refreshMyEnergy(); refreshMyBottle();
		changeEnergyGauge(-1);
		
		changeSimSimiIconTemporarily(div_energy);
		
		mv_my_energy_accent.setVisibility(ImageView.VISIBLE);
		idx_energy_accent = Constants.ENERGY_TOAST_DURATION;
		
		if(div_energy==Constants.ENERGY_MINUS) {
			if(!isEnergyThread&&my_energy<my_bottle) {
				setEnergyThread(true, false);
				chrono_energy_timer.stop();
				
				// A spend that starts recovery begins with a full 120 s step.
				ticktick = interval_of_progress;
				chrono_energy_timer.setBase(SystemClock.elapsedRealtime());
				chrono_energy_timer.start();
			}
		} else if(div_energy==Constants.ENERGY_PLUS) {
			if(isEnergyThread&&my_energy>=my_bottle) setEnergyThread(false, false);
		}
	}
	
	/**
	 * Recomputes the level state, then shows the plus or minus version of that state's icon;
	 * setDefaultSimSimiIconOnGauge puts the plain one back when the accent ends. Any other
	 * div_energy leaves the plain icon set by setSimSimiIconStatus.
	 */
	private void changeSimSimiIconTemporarily(int div_energy) {
		setSimSimiIconStatus();

		switch(int_simsim_type_on_gague) {
			case Constants.ENERGY_SIMSIMI_ICON_LACK: //lack
			{
				if(div_energy==Constants.ENERGY_MINUS) {
					mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_lack_minus);	
				} else if(div_energy==Constants.ENERGY_PLUS) {
					mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_lack_plus);	
				}
			}
			break;
			case Constants.ENERGY_SIMSIMI_ICON_DECREASED: //decreased
			{
				if(div_energy==Constants.ENERGY_MINUS) {
					mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_decreased_minus);
				} else if(div_energy==Constants.ENERGY_PLUS) {
					mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_decreased_plus);	
				}
			}
			break;
			case Constants.ENERGY_SIMSIMI_ICON_OK: //full
			{
				if(div_energy==Constants.ENERGY_MINUS) {
					mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_ok_minus);
				} else if(div_energy==Constants.ENERGY_PLUS) {
					mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_ok_plus);	
				}
			}
			break;
		}
	}
	
	/**
	 * Plain icon for the cached state; any value other than LACK or DECREASED shows the full icon.
	 */
	private void setDefaultSimSimiIconOnGauge(){
		if(int_simsim_type_on_gague==Constants.ENERGY_SIMSIMI_ICON_LACK) {
			mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_lack); //lack
		} else if(int_simsim_type_on_gague==Constants.ENERGY_SIMSIMI_ICON_DECREASED) {
			mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_decreased); //decreased
		} else {
			mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_ok); //full
		}
	}
	
	/**
	 * Picks the state from the energy share: up to 20% of the bottle is LACK, above 20% up to 80%
	 * DECREASED, above 80% OK. With bottle 50, energy 10 is LACK, 40 DECREASED and 41 OK.
	 */
	private void setSimSimiIconStatus() {
		getMyEnergy(); getMyBottle();
		if(my_energy<=my_bottle*0.2) {
			int_simsim_type_on_gague = Constants.ENERGY_SIMSIMI_ICON_LACK;
			mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_lack); //lack
		} else if((my_energy>my_bottle*0.2)&&(my_energy<=my_bottle*0.8)) {
			int_simsim_type_on_gague = Constants.ENERGY_SIMSIMI_ICON_DECREASED;
			mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_decreased); //decreased
		} else {
			int_simsim_type_on_gague = Constants.ENERGY_SIMSIMI_ICON_OK;
			mv_simsimi_on_gauge.setBackgroundResource(R.drawable.energy_gauge_ok); //full
		}
	}
	
	/**
	 * A negative argument means "compute from energy". The computed value is a pixel width, not a
	 * percentage: with a 240 px background and 25/50 energy it is ceil(240*0.5) = 120 px. 0 hides
	 * the bar and an argument of 100 draws the full background width.
	 */
	private void changeEnergyGauge(int percentage) {
		// Until onWindowFocusChanged has measured the background, nothing can be scaled, so the
		// bar is hidden.
		if(int_width_background>0) {
			boolean isComputed = percentage<0;
			if(isComputed) {
				getMyEnergy(); getMyBottle();
				// ceil rounds a part pixel up: 1/50 energy on a 240 px background gives 4.8, drawn
				// as 5 px.
				percentage = (int)Math.ceil((double)int_width_background*((double)my_energy/(double)my_bottle));
			}
			
			switch(isComputed&&percentage==100?-1:percentage) { // a computed 100 px is a width, not "full"
			case 0:
				{
					param_gauge.width = 0;
					ll_gauge_process.setLayoutParams(param_gauge);
					ll_gauge_process.setVisibility(LinearLayout.GONE);	
				}
				break;
			case 100:
				{
					param_gauge.width = int_width_background;
					ll_gauge_process.setLayoutParams(param_gauge);
					ll_gauge_process.setVisibility(LinearLayout.VISIBLE);	
				}
				break;
			default:
				{
					ll_gauge_process.setVisibility(LinearLayout.VISIBLE);
					param_gauge.width = percentage;
					ll_gauge_process.setLayoutParams(param_gauge);
				}
				break;
			}
		} else {
			ll_gauge_process.getLayoutParams().width = 0;
			ll_gauge_process.setVisibility(LinearLayout.GONE);	
		}
	}
	
	/**
	 * Share of the bottle below which setEnergyRecovery sets an alarm.
	 */
	private float percentage_energy_alarm = 0.7f;
	
	/**
	 * Plays the badge sound only when the sound flag is 'Y'. An earlier stream is stopped, then
	 * the calling thread sleeps 100 ms before playing at full volume, priority 0, no loop and
	 * normal rate.
	 */
	private void playBadgeSound() {
		pref_val_toggle_sound = isPreferencesYN(pref_key_toggle_sound);
		Log.v(TAG, "changeEnergyGauge pref_val_toggle_sound:"+pref_val_toggle_sound);
		Log.v(TAG, "changeEnergyGauge sound_pool:"+sound_pool);
		if(pref_val_toggle_sound) {
			if(sound_pool!=null) {
				if(sound_stream>0) sound_pool.stop(sound_stream);
				SystemClock.sleep(100);
                sound_stream = sound_pool.play(sound_beep, 1, 1, 0, 0, 1);	    
			}
		}
	}
	
	public Dialog onCreateEnergyPopup(int id) {
		return onCreateEnergyPopup(id, null);
	}
	
	/**
	 * Fills the energy popup for RECOVERY, FULL or LACK_OF_ENERGY and returns ePopup, or null for
	 * any other id. A known id also hides the current tab's keyboard and clears the nudger key;
	 * the layout and width are set for every id.
	 */
	public Dialog onCreateEnergyPopup(int id, Object obj) {
		boolean result = false;
		
		switch(id) {
            case Constants.ENERGY_POPUP_ENERGY_RECOVERY: //recovering: shows the remaining time
            {
            	result = true;
            	
            	tv_energy_cont_title.setText(R.string.str_energy_pop_recovery_title);
            	// The caller prepares str_recovery_time; null hides the subtitle and keeps the
            	// tick listener from counting down.
            	if(str_recovery_time!=null) {
            		tv_energy_cont_subtitle.setVisibility(TextView.VISIBLE);
            		tv_energy_cont_subtitle.setText(str_recovery_time.trim());
            	} else {
            		tv_energy_cont_subtitle.setVisibility(TextView.GONE);
            	}
            	
            	mv_energy_pop_simsimi.setBackgroundResource(R.drawable.pop_energy_recovery);
            	ll_message.setVisibility(LinearLayout.GONE);
            	
            	ll_btn_energy_left.setVisibility(LinearLayout.VISIBLE);
            	btn_energy_left.setText(R.string.popup_badge_default_ok);
            	btn_energy_left.setOnClickListener(new OnClickListener() {
            		// Closing with the button clears the time and stops the per-tick countdown;
            		// the tick listener counts only while the popup is showing.
            		public void onClick(View v) {
            			str_recovery_time = null;
        				recovery_interval = 0;
            			ePopup.dismiss();
            		}
            	});
            }
            break;
            
            case Constants.ENERGY_POPUP_ENERGY_FULL: //energy full
            {
            	result = true;
            	
            	tv_energy_cont_title.setText(R.string.str_energy_pop_full_title);
            	tv_energy_cont_subtitle.setVisibility(TextView.GONE);
            	
            	mv_energy_pop_simsimi.setBackgroundResource(R.drawable.pop_energy_full);
            	ll_message.setVisibility(LinearLayout.VISIBLE);
            	tv_energy_pop_message.setVisibility(TextView.VISIBLE);
            	tv_energy_pop_message.setText(R.string.str_energy_pop_full_message);
            	
            	ll_btn_energy_left.setVisibility(LinearLayout.VISIBLE);
            	btn_energy_left.setText(R.string.popup_badge_default_ok);
            	btn_energy_left.setOnClickListener(new OnClickListener() {
            		public void onClick(View v) {
            			ePopup.dismiss();
            		}
            	});
            }
            break;
            
            case Constants.ENERGY_POPUP_LACK_OF_ENERGY:
            {
            	result = true;
            	
            	tv_energy_cont_title.setText(R.string.str_energy_pop_lack_of_energy_title);
            	tv_energy_cont_subtitle.setVisibility(TextView.GONE);
            	
            	mv_energy_pop_simsimi.setBackgroundResource(R.drawable.pop_lack_of_energy);
            	ll_message.setVisibility(LinearLayout.VISIBLE);
            	tv_energy_pop_message.setVisibility(TextView.VISIBLE);
            	tv_energy_pop_message.setText(R.string.str_energy_pop_lack_of_energy_message);
            	
            	ll_btn_energy_left.setVisibility(LinearLayout.VISIBLE);
            	btn_energy_left.setText(R.string.popup_badge_default_ok);
            	btn_energy_left.setOnClickListener(new OnClickListener() {
            		public void onClick(View v) {
            			ePopup.dismiss();
            		}
            	});
            }
            break;
		}
		
		if(result) {
			int currentTabId = getCurrentTabId();
	    	if(currentTabId==Constants.IDX_CHAT) { //talk tab
	    		FragmentManager frgMg = fragment.getFragmentManager();
	    		ChatContentFragment chatFrg = (ChatContentFragment)frgMg.findFragmentByTag("Talk");
	    		chatFrg.hiddenKeyboard();
	    	} else if(currentTabId==Constants.IDX_TEACH) { //teach tab
	    		FragmentManager frgMg = fragment.getFragmentManager();
	    		TeachContentFragment teachFrg = (TeachContentFragment)frgMg.findFragmentByTag("Teach");
	    		teachFrg.hiddenKeyboard(null);
	    	}
	    	
	    	clearPreferences(pref_key_badge_nudger_key);
		}
		
		// Width is 90% of the screen, the screen minus 30 px at 320 px or less, and half the
		// screen at 800 px or more: 720 gives 648, 1080 gives 540 and 320 gives 290.
		int dialog_param_width = (int)(display_width*0.9);
		if(display_width<=320) dialog_param_width = display_width - 30;
		else if(display_width>=800) dialog_param_width = (int)(display_width*0.5);
		ePopup.setContentView(energyPopLayout, new ViewGroup.LayoutParams(dialog_param_width, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return result?ePopup:null;
	}
	
	private ImageView mv_badge_popup_highlight, mv_badge_popup_icon, mv_badge_popup_close, mv_badge_popup_list;
	private ImageView mv_badge_popup_icon_text1, mv_badge_popup_icon_text2;
	
	/**
	 * Runs whenever the badge popup closes: refreshes the numbers, starts any pending bottle toast
	 * and posts the next badge step to phandler.
	 */
	private void dismissBadgePopup() {
		refreshMyEnergy(); refreshMyBottle();
		
		// A bottle gain is announced only after the popup closes, restarting any fade already
		// running.
		if(isBottleToast) {
			tv_bottle_toast.clearAnimation();
			showBottleToast();
		}
		
		Message msg = null;
		// One next step per dismissal, by priority: the first-badge notice after 200 ms, else a
		// pending king badge after 50 ms, else the attendance check after 500 ms.
		if(isFirstBadge) {
			msg = Message.obtain();
	    	msg.what = Constants.BADGE_HANDLE_FIRST;
	    	phandler.sendMessageDelayed(msg, 200);
		} else if(isKingBadge&&div_king_badge>0) {
			msg = Message.obtain();
	    	msg.what = Constants.BADGE_HANDLE_KING;
	    	msg.arg1 = div_king_badge;
	    	phandler.sendMessageDelayed(msg, 50);
		} else {
			phandler.sendEmptyMessageDelayed(Constants.BADGE_HANDLE_ATTENDANCE, 500);
		}
	}
	
	private boolean pref_val_badge_king_of_simsimi, pref_val_badge_king_of_talk, pref_val_badge_king_of_teach, pref_val_badge_king_of_review, pref_val_badge_king_of_review_ok;
	private String pref_key_badge_king_of_simsimi, pref_key_badge_king_of_talk, pref_key_badge_king_of_teach, pref_key_badge_king_of_review, pref_key_badge_king_of_review_ok;
	private String pref_key_badge_review_ok_cnt;
	private String pref_key_badge_review_ok_1, pref_key_badge_review_ok_2, pref_key_badge_review_ok_3, pref_key_badge_review_ok_4, pref_key_badge_review_ok_5, pref_key_badge_review_ok_6;
    private boolean pref_val_badge_review_ok_1, pref_val_badge_review_ok_2, pref_val_badge_review_ok_3, pref_val_badge_review_ok_4, pref_val_badge_review_ok_5, pref_val_badge_review_ok_6;
	
	/**
	 * Fills the badge popup for BADGE_POPUP_COMMON and returns bPopup when the badge has an icon,
	 * null otherwise. It also sets the flags dismissBadgePopup reads: first badge, bottle toast,
	 * and which king badge was just earned, if any.
	 */
	public Dialog onCreateBadgePopup(int id, Object obj) {
		boolean result = false; 
		
		switch(id) {
			case Constants.BADGE_POPUP_COMMON:
            {
            	// Flags are reset first so nothing from the previous popup carries into this
            	// popup's dismissal.
            	isFirstBadge = false;
            	isBottleToast = false;
            	bottle_in_toast = -1;
            	isKingBadge = false;
            	div_king_badge = -1;
            	
            	if(obj!=null&&obj instanceof BadgeData) {            		
            		final BadgeData badge = (BadgeData)obj;
            		if(badge!=null) {
	                	try {
	                		mv_badge_popup_list.setOnClickListener(new OnClickListener() { 
		                		public void onClick(View v) {
		                			bPopup.dismiss();
		                			isFirstBadge = false;
		                			
		                			gotoBadgeList(badge.getNum());
		                		} 
		                	});
		            		
		            		mv_badge_popup_close.setOnClickListener(new OnClickListener() { 
		                		public void onClick(View v) {
		                			bPopup.dismiss();
		                		} 
		                	});
	                	
		                	// An icon resource id of 0 or less means the popup is not shown.
		                	if(badge.getIcon_n()>0) {
		                		result = true;
		                		
		                		mv_badge_popup_icon.setBackgroundResource(badge.getIcon_n());
		                		mv_badge_popup_icon.setClickable(true);
		                		mv_badge_popup_icon.setOnClickListener(new OnClickListener() {
	            					public void onClick(View arg0) {
	            						bPopup.dismiss();
	        		            		isFirstBadge = false;
	            						
	        		            		gotoBadgeList(badge.getNum());
	            					}
		            			});
		                		
		                		// The highlight is hidden only for the
		                		// MANIAC_BADGE_KING_OF_SIMSIMI badge.
		                		mv_badge_popup_highlight.setVisibility(badge.getNum()==Constants.MANIAC_BADGE_KING_OF_SIMSIMI?ImageView.INVISIBLE:ImageView.VISIBLE);
		                		
		                		// type picks the first label image (1 talk, 2 teach, 3 review, 4
		                		// review ok, 0 none); any other type becomes -1, so cnt stays -1
		                		// and both labels are hidden below.
		                		int cnt = -1, type = badge.getType();
		                		
		                		if(type==0) mv_badge_popup_icon_text1.setVisibility(ImageView.GONE);
		            			else if(type==1) {
		            				mv_badge_popup_icon_text1.setVisibility(ImageView.VISIBLE);
		            				mv_badge_popup_icon_text1.setBackgroundResource(R.drawable.badge_txt_talk);
		            			} else if(type==2) {
		            				mv_badge_popup_icon_text1.setVisibility(ImageView.VISIBLE);
		            				mv_badge_popup_icon_text1.setBackgroundResource(R.drawable.badge_txt_teach);
		            			} else if(type==3) {
		            				mv_badge_popup_icon_text1.setVisibility(ImageView.VISIBLE);
		            				mv_badge_popup_icon_text1.setBackgroundResource(R.drawable.badge_txt_review);
		            			} else if(type==4) {
		            				mv_badge_popup_icon_text1.setVisibility(ImageView.VISIBLE);
		            				mv_badge_popup_icon_text1.setBackgroundResource(R.drawable.badge_txt_review_ok);
		            			} else type = -1;
		
		                		// Basic and advanced badges use their count for the second label;
		                		// maniac badges use count 0, hide the first label and reach the
		                		// default case, which picks the label by badge number.
		                		if(type>=0) {
		                			if(badge.getCategory()==Constants.BADGE_CATEGORY_BASIC) cnt = badge.getCnt();
				            		else if(badge.getCategory()==Constants.BADGE_CATEGORY_ADVANCED) cnt = badge.getCnt();
				            		else if(badge.getCategory()==Constants.BADGE_CATEGORY_MANIAC) {
				            			cnt = 0;
				            			mv_badge_popup_icon_text1.setVisibility(ImageView.GONE);
				            		}
		                		}
		                		
		            			if(cnt>=0) {
		            				// Only the listed counts have their own image, and 999 shows a
		            				// star.
		            				switch(cnt) {
		            				case 1:
		            					mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_1);
		        						break;
		        						case 3:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_3);
		        						break;
		        						case 15:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_15);
		        						break;
		        						case 20:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_20);
		        						break;
		        						case 50:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_50);
		        						break;
		        						case 100:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_100);
		        						break;
		        						case 200:	
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_200);
		        						break;
		        						case 300:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_300);
		        						break;
		        						case 350:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_350);
		        						break;
				    					case 500:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_500);
		        						break;
				    					case 700:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_700);
		        						break;
				    					case 999:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_star);
		        						break;
				    					case 1000:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_1000);
		        						break;
				    					case 3000:
		        							mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_3000);
		        						break;
				    					default:
				    						if(badge.getNum()==Constants.MANIAC_BADGE_BROKEN_RECORD)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_32);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_TIRESOME_TEACHER)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_33);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_GASBAG)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_34);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_FOUL_MOUTHED)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_35);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_GOOD_FRIEND)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_36);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_FILE_BONER)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_37);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_FAITHFUL_FRIEND)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_38);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_NUDGER)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_39);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_SHOPPER)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_40);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_ONLINE_BUDDY)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_41);
				        					else if(badge.getNum()==Constants.MANIAC_BADGE_KING_OF_SIMSIMI)
				        						mv_badge_popup_icon_text2.setBackgroundResource(R.drawable.badge_txt_42);
				    					break;
		            				}
		            			} else {
		            				mv_badge_popup_icon_text1.setVisibility(ImageView.GONE);
		            				mv_badge_popup_icon_text2.setVisibility(ImageView.GONE);
		            			}
		                	} else {
		                		result = false;
		                	}
	                	
		                	// Sort 1 marks the first badge ever collected, which queues the
		                	// first-badge notice after dismissal.
		                	if(result&&badge.getSort()==1) isFirstBadge = true; //first collected badge
		                	// A positive bonus queues the bottle toast with the gain the caller
		                	// stored in bottle_toast.
		                	if(badge.getBottle()>0) {
		                		isBottleToast = true;
		                		bottle_in_toast = badge.getBottle_toast();
		                	}
		                	
		                	//king badges follow their last-level badge
		                	if(badge.getNum()==Constants.BADGE_TALK_BADGE_FINAL&&!pref_val_badge_king_of_talk) {
		                		if(setPreferences(pref_key_badge_king_of_talk, "Y")) {
		                			pref_val_badge_king_of_talk = true;
		                			
		                			isKingBadge = true;
		                			div_king_badge = Constants.BADGE_POPUP_KING_TALK;
		                		}
				        	} else if(badge.getNum()==Constants.BADGE_TEACH_BADGE_FINAL&&!pref_val_badge_king_of_teach) {
				        		if(setPreferences(pref_key_badge_king_of_teach, "Y")) {
				        			pref_val_badge_king_of_teach = true;
				        			
				        			isKingBadge = true;
		                			div_king_badge = Constants.BADGE_POPUP_KING_TEACH;
				        		}
				        	} else if(badge.getNum()==Constants.BADGE_REVIEW_BADGE_FINAL&&!pref_val_badge_king_of_review) {
				        		if(setPreferences(pref_key_badge_king_of_review, "Y")) {
				        			pref_val_badge_king_of_review = true;
				        			
				        			isKingBadge = true;
		                			div_king_badge = Constants.BADGE_POPUP_KING_REVIEW;
				        		}
				        	} else if(badge.getNum()==Constants.BADGE_REVIEW_OK_BADGE_FINAL&&!pref_val_badge_king_of_review_ok) {
				        		if(setPreferences(pref_key_badge_king_of_review_ok, "Y")) {
				        			pref_val_badge_king_of_review_ok = true;
				        			
				        			isKingBadge = true;
		                			div_king_badge = Constants.BADGE_POPUP_KING_REVIEW_OK;
				        		}
				        	} else {
				        		// With all four track kings held, the top king badge also needs
				        		// every maniac flag checked here; good friend, file boner and
				        		// faithful friend come from the cached fields, the others are read
				        		// now.
				        		if(pref_val_badge_king_of_talk&&pref_val_badge_king_of_teach&&pref_val_badge_king_of_review&&pref_val_badge_king_of_review_ok) {
				        			boolean pref_val_badge_broken_record = isPreferencesYN(getApplication().getResources().getString(R.string.badge_broken_record));
							    	boolean pref_val_badge_tiresome_teacher = isPreferencesYN(getApplication().getResources().getString(R.string.badge_tiresome_teacher));
							    	boolean pref_val_badge_gasbag = isPreferencesYN(getApplication().getResources().getString(R.string.badge_gasbag));
							    	boolean pref_val_badge_foul_mouthed	= isPreferencesYN(getApplication().getResources().getString(R.string.badge_foul_mouthed));
							    	boolean pref_val_badge_nudger = isPreferencesYN(getApplication().getResources().getString(R.string.badge_nudger));
							    	
							    	boolean pref_val_badge_sns = isPreferencesYN(getApplication().getResources().getString(R.string.badge_online_buddy));
							    	
								    if(pref_val_badge_broken_record&&pref_val_badge_tiresome_teacher&&
									    	pref_val_badge_gasbag&&pref_val_badge_foul_mouthed&&
									    	pref_val_badge_good_friend&&pref_val_badge_file_boner&&pref_val_badge_faithful_friend&&pref_val_badge_nudger&&
									    	pref_val_badge_sns) {
								    	if(!pref_val_badge_king_of_simsimi) {
								    		if(setPreferences(pref_key_badge_king_of_simsimi, "Y")) {
									    		pref_val_badge_king_of_simsimi = true;
									    		isKingBadge = true;
					                			div_king_badge = Constants.MANIAC_BADGE_KING_OF_SIMSIMI;
									    	}
								    	}
								    }
				        		}
				        	}
	                	} catch(Exception e) {
	                	}
	                	
		            	// A shown badge plays the sound and logs a page view of '/badge' plus a
		            	// two-digit number: 7 gives '/badge07' and 12 gives '/badge12'.
		            	if(result) {
		            		playBadgeSound();
		            		
		            		if(isNetwork()) {
		            			if(badge.getNum()>0) {
		            				String tracker_pageview = getApplication().getResources().getString(R.string.ga_pageview_prefix) + tz + "/badge" + (badge.getNum()<10?("0"+badge.getNum()):badge.getNum());
		            				dispatchGATracker(tracker_pageview);
		            			}
		            		}
		            	}
	                }
            	}
            }
            break;
		}	
		
		// Badge popup width is capped at 480 px on wider screens; narrower screens wrap the
		// content.
		if(display_width>480) {
			bPopup.setContentView(badgePopLayout, new ViewGroup.LayoutParams(480, LinearLayout.LayoutParams.WRAP_CONTENT));
		} else {
			bPopup.setContentView(badgePopLayout, new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		
		return result?bPopup:null;
	}
	
	/**
	 * Streak of days in a row, keyed by yyyyMMdd dates. A last date equal to yesterday extends the
	 * streak, today leaves it as it is, and any other last date restarts it at 1. The whole check
	 * is skipped once all three attendance badges are held.
	 */
	private void checekAttendaceBadge() {
		// Runs only while at least one of the three attendance badges is missing, going by the
		// cached flags.
		if(!pref_val_badge_faithful_friend||!pref_val_badge_file_boner||!pref_val_badge_good_friend) {
			//check_attendance
			pref_val_attendance_last = getPreferences(pref_key_attendance_last, null);
			
			try {
				Date d_today = new Date();
				String today = date_format.format(d_today);
				
				// No stored date: today starts a streak of 1.
				if(pref_val_attendance_last==null) {
					boolean result = setPreferences(pref_key_attendance_last, today);
					if(result) {
						result = setPreferences(pref_key_attendance_cnt, 1);
						if(result) {
							pref_val_attendance_last = getPreferences(pref_key_attendance_last, null);
					    	pref_val_attendance_cnt = (int)getPreferences(pref_key_attendance_cnt, 0);
						}
					}
				} else {
					String yesterday = date_format.format(getYesterday(d_today));
					pref_val_attendance_cnt = (int)getPreferences(pref_key_attendance_cnt, 0);
					
					// Last visit yesterday: the streak grows by one and today is stored. 3 to 6
					// days earns good friend, 7 to 29 file boner and 30 or more faithful friend,
					// each only if not yet held; a stored count of 6 becomes 7 and collects file
					// boner.
					if(pref_val_attendance_last.equals(yesterday)) {
						boolean result = setPreferences(pref_key_attendance_cnt, ++pref_val_attendance_cnt);
						if(result) {
							setPreferences(pref_key_attendance_last, today);
							pref_val_attendance_last = getPreferences(pref_key_attendance_last, null);
					    	pref_val_attendance_cnt = (int)getPreferences(pref_key_attendance_cnt, 0);
					    	
					    	String update_pref_key = "";
					    	int result_db_updated = -1, my_collected_badges; 
					    	BadgeData badge = null;
					    	if(pref_val_attendance_cnt>=3&&pref_val_attendance_cnt<7) {
					    		if(!pref_val_badge_good_friend) {
					    			update_pref_key = pref_key_badge_good_friend;
					    			
					    			String[] myBadgeTotalArgs = new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"};
									my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(myBadgeTotalArgs);
									badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(Constants.MANIAC_BADGE_GOOD_FRIEND)});
									// Sort is one after the number of collected basic and maniac
									// badges, as for the other badges.
									badge.setSort(my_collected_badges + 1);
									badge.setCollect("Y");						
									result_db_updated = dbBadgeHandler.updateBadgeForCollect(badge, new String[]{String.valueOf(Constants.MANIAC_BADGE_GOOD_FRIEND), "N"});
					    		}
					    	} else if(pref_val_attendance_cnt>=7&&pref_val_attendance_cnt<30) {
					    		if(!pref_val_badge_file_boner) {
					    			update_pref_key = pref_key_badge_file_boner;
					    			
					    			String[] myBadgeTotalArgs = new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"};
									my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(myBadgeTotalArgs);
									badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(Constants.MANIAC_BADGE_FILE_BONER)});
									badge.setSort(my_collected_badges + 1);
									badge.setCollect("Y");
									result_db_updated = dbBadgeHandler.updateBadgeForCollect(badge, new String[]{String.valueOf(Constants.MANIAC_BADGE_FILE_BONER), "N"});
					    		}
					    	} else if(pref_val_attendance_cnt>=30) {
					    		if(!pref_val_badge_faithful_friend) {
					    			update_pref_key = pref_key_badge_faithful_friend;
					    			
					    			String[] myBadgeTotalArgs = new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"};
									my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(myBadgeTotalArgs);
									badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(Constants.MANIAC_BADGE_FAITHFUL_FRIEND)});
									badge.setSort(my_collected_badges + 1);
									badge.setCollect("Y");
									result_db_updated = dbBadgeHandler.updateBadgeForCollect(badge, new String[]{String.valueOf(Constants.MANIAC_BADGE_FAITHFUL_FRIEND), "N"});
					    		}
					    	} else badge = null;
					    	
					    	// The badge shows only when the database update reported rows; the
					    	// flag is then saved and the three caches reloaded.
					    	if(badge!=null&&result_db_updated>0) {
					    		if(setPreferences(update_pref_key, "Y")) {
					    			pref_val_badge_good_friend = isPreferencesYN(pref_key_badge_good_friend);
					    	    	pref_val_badge_file_boner = isPreferencesYN(pref_key_badge_file_boner);
					    	    	pref_val_badge_faithful_friend = isPreferencesYN(pref_key_badge_faithful_friend);
					    	    	
					    	    	//higher attendance badges imply the lower ones
					    	    	if(pref_val_badge_file_boner) setPreferences(pref_key_badge_good_friend, "Y");
					    	    	else if(pref_val_badge_faithful_friend) {
					    	    		setPreferences(pref_key_badge_good_friend, "Y");
					    	    		setPreferences(pref_key_badge_file_boner, "Y");
					    	    	}
					    		}
					    		
					    		// Dismissing this popup sends another attendance message, which
					    		// finds today's date stored and ends without change.
					    		Dialog popup_badge = onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
		            			if(popup_badge!=null && !popup_badge.isShowing()) popup_badge.show();
					    	}
					    	
						}
					} else if(!pref_val_attendance_last.equals(today)) {
						boolean result = setPreferences(pref_key_attendance_last, today)&&setPreferences(pref_key_attendance_cnt, 1);
						if(result) {
							pref_val_attendance_last = getPreferences(pref_key_attendance_last, null);
						    pref_val_attendance_cnt = (int)getPreferences(pref_key_attendance_cnt, 0);
						} else {
							clearPreferences(pref_key_attendance_last);
							clearPreferences(pref_key_attendance_cnt);
						}
					}
				}
			} catch(Exception e) {
        	}				
		}
	}
	
	/**
	 * Turns a server review-ok count into badges. The count picks the highest tier reached, and
	 * that tier plus every lower one is queued unless already flagged. Each queued badge not yet
	 * collected in the database is collected, flagged and its bonus summed; the bottle then grows
	 * by the sum, capped, and today becomes the last check date.
	 */
	private BadgeData setReviewOKBadge(int review_ok_cnt) {
		BadgeData tmp_badge_review_ok = null, badge = null;
		
		boolean is_review_ok_6 = false, is_review_ok_5 = false, is_review_ok_4 = false;
		boolean is_review_ok_3 = false, is_review_ok_2 = false, is_review_ok_1 = false;
		
		int[] badge_num = {-1, -1, -1, -1, -1, -1};
		String[] update_pref_key = new String[6];
		int my_collected_badges, result_db_updated = -1, badge_cnt = 0, increased_bottle_val = 0;
		
		
		// Tiers: 3-19 is 1, 20-49 is 2, 50-199 is 3, 200-349 is 4, 350-699 is 5, 700 and up is 6
		// while the review-ok king is not held. A branch is taken only when its own tier is
		// unflagged: count 60 with tier 1 held marks tiers 3, 2 and 1, and the checks below drop
		// tier 1, giving badge_cnt 2.
		if(!pref_val_badge_review_ok_6&&review_ok_cnt>=700&&!pref_val_badge_king_of_review_ok) {
			is_review_ok_6 = true;
			is_review_ok_5 = true;
			is_review_ok_4 = true;
			is_review_ok_3 = true;
			is_review_ok_2 = true;
			is_review_ok_1 = true;
		} else if(!pref_val_badge_review_ok_5&&review_ok_cnt>=350&&review_ok_cnt<700) {
			is_review_ok_5 = true;
			is_review_ok_4 = true;
			is_review_ok_3 = true;
			is_review_ok_2 = true;
			is_review_ok_1 = true;
		} else if(!pref_val_badge_review_ok_4&&review_ok_cnt>=200&&review_ok_cnt<350) {
			is_review_ok_4 = true;
			is_review_ok_3 = true;
			is_review_ok_2 = true;
			is_review_ok_1 = true;
		} else if(!pref_val_badge_review_ok_3&&review_ok_cnt>=50&&review_ok_cnt<200) {
			is_review_ok_3 = true;
			is_review_ok_2 = true;
			is_review_ok_1 = true;
		} else if(!pref_val_badge_review_ok_2&&review_ok_cnt>=20&&review_ok_cnt<50) {
			is_review_ok_2 = true;
			is_review_ok_1 = true;
		} else if(!pref_val_badge_review_ok_1&&review_ok_cnt>=3&&review_ok_cnt<20) {
			is_review_ok_1 = true;
		}
		
		if(is_review_ok_6&&!pref_val_badge_review_ok_6) {
			badge_cnt++;
			badge_num[5] = Constants.BADGE_REVIEW_OK_6;
			update_pref_key[5] = pref_key_badge_review_ok_6;
		}
		
		if(is_review_ok_5&&!pref_val_badge_review_ok_5) {
			badge_cnt++;
			badge_num[4] = Constants.BADGE_REVIEW_OK_5;
			update_pref_key[4] = pref_key_badge_review_ok_5;
		}
		
		if(is_review_ok_4&&!pref_val_badge_review_ok_4) {
			badge_cnt++;
			badge_num[3] = Constants.BADGE_REVIEW_OK_4;
			update_pref_key[3] = pref_key_badge_review_ok_4;
		}
		
		if(is_review_ok_3&&!pref_val_badge_review_ok_3) {
			badge_cnt++;
			badge_num[2] = Constants.BADGE_REVIEW_OK_3;
			update_pref_key[2] = pref_key_badge_review_ok_3;
		}
		
		if(is_review_ok_2&&!pref_val_badge_review_ok_2) {
			badge_cnt++;
			badge_num[1] = Constants.BADGE_REVIEW_OK_2;
			update_pref_key[1] = pref_key_badge_review_ok_2;
		}
		
		if(is_review_ok_1&&!pref_val_badge_review_ok_1) {
			badge_cnt++;
			badge_num[0] = Constants.BADGE_REVIEW_OK_1;
			update_pref_key[0] = pref_key_badge_review_ok_1;
		}
		
		if(badge_cnt>0) {
			
			try {
				// Slots run from tier 1 upward, so each badge takes the next sort value in order,
				// and the badge left in tmp_badge_review_ok is the last one read, the highest
				// queued tier.
				for(int index=0; index<badge_num.length; index++) {
					if(badge_num[index]>=0&&update_pref_key[index]!=null) {
						tmp_badge_review_ok = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(badge_num[index])});
						if(tmp_badge_review_ok!=null&&!"Y".equals(tmp_badge_review_ok.getCollect())) {
							String[] myBadgeTotalArgs = new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"};
							my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(myBadgeTotalArgs);
							tmp_badge_review_ok.setSort(my_collected_badges + 1);
							tmp_badge_review_ok.setCollect("Y");
							
							result_db_updated = dbBadgeHandler.updateBadgeForCollect(tmp_badge_review_ok, new String[]{String.valueOf(badge_num[index]), "N"});
							if(result_db_updated>0) {
								setPreferences(pref_key_badge_review_ok_cnt, review_ok_cnt);
								setPreferences(update_pref_key[index], "Y");
								if(tmp_badge_review_ok.getBottle()>0) increased_bottle_val = increased_bottle_val + tmp_badge_review_ok.getBottle();
							}
						}
					}					
				}
			} catch(Exception e) {
				// After a database error no badge is returned and the bottle does not grow.
				result_db_updated = -1;
				tmp_badge_review_ok = null;
			}
			
			// result_db_updated holds the outcome of the last update tried; a positive value
			// grants the summed bonus and returns the badge.
			if(result_db_updated>0) {
				badge = tmp_badge_review_ok;
				
				my_bottle = (int)getPreferences(pref_key_my_bottle, 0);
				my_bottle += increased_bottle_val;
				if(my_bottle>Constants.ENERGY_BOTTLE_MAXIMUM) my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
				
				// The popup's toast amount is the whole sum for all tiers collected in this call.
				if(setPreferences(pref_key_my_bottle, my_bottle)) badge.setBottle_toast(increased_bottle_val);
				
				getCommonReviewOKBadgeYN();
				
				String today = date_format.format(new Date());
				// The day of this collection becomes the date sent with the next server check in
				// onResume.
				setPreferences(pref_key_review_ok_lastdate, today);
			}
		}
		
		return badge;
	}
	
	/**
	 * Posts to the app server off the UI thread and hands any succeedReviewCount to
	 * setReviewOKBadge on the UI thread. Its arguments are the call type, the host and the post
	 * body; the URL is host + '/app/' + type + '.p'.
	 */
	private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean>{
    	
    	String call_type = "", host = "", postPara = "";
		String json = null, json_result ="";
		String succeedReviewCount = null;
    	protected void onPreExecute(){
    		Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");
    		super.onPreExecute();
    	}
 
		protected Boolean doInBackground(String...strings) {
			Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");
			
			boolean result = false;
			
			call_type = strings[0];
			host = strings[1];
			postPara = strings[2];
			  
			String url = host + "/app/" + call_type + ".p";
			try {
				if(url!=null) {
					// The uuid read in onResume goes with a post request; a null body uses the
					// plain connection call.
					if(postPara!=null) json = HttpConnection.OpenHttpConnection(url, postPara, pref_val_uuid);
					else json = HttpConnection.OpenHttpConnection(url);
				}
				
				if(json!=null&&json.length()>0) {
					JSONObject cont = new JSONObject(json);
	            	json_result = cont.getString("result");
				
	            	// Only a result of '200' counts as success; a missing or empty
	            	// succeedReviewCount leaves a success with no count.
	            	if("200".equals(json_result)) {
	            		result = true;
	            		if(cont.has("succeedReviewCount")) {
	            			if(cont.getString("succeedReviewCount")!=null&&!"".equals(cont.getString("succeedReviewCount"))) {
	            				succeedReviewCount = cont.getString("succeedReviewCount");
	            				Log.v(TAG, "getUrlAsyncTask ==> succeedReviewCount:" + succeedReviewCount);
	            			}
	            		}
	            	}			
				} else result = false;
			} 
			catch (MalformedURLException e) {}
			catch (IOException e) {}
			catch (Exception e) {}
			finally {
				// The raw response is dropped once parsed; any error leaves result false.
				if(json!=null) json = null;
			}
			
			return result;
		}
		
		protected void onProgressUpdate(Integer...progress) {
			Log.v(TAG, "getUrlAsyncTask => onProgressUpdate invoked...");
		}
		
		/**
		 * Runs on the UI thread, so setReviewOKBadge and the handler post happen there. A success
		 * without a count keeps result true and posts a message whose obj is null, which the
		 * handler treats like the empty message: the attendance check.
		 */
		protected void onPostExecute(Boolean result) {
			Log.v(TAG, "getUrlAsyncTask => onPostExecute invoked...");
			
			BadgeData badge = null;
			
			if(result) {
				if(succeedReviewCount!=null) {				
					try {
						int review_ok_cnt = Integer.parseInt(succeedReviewCount);
						
						badge = setReviewOKBadge(review_ok_cnt);
						if(badge!=null) result = true;
						else result = false;
					} catch(Exception e) { result = false; }
				}
			}
			
			if(result) {
				Message message;
        		if(phandler.hasMessages(Constants.BADGE_HANDLE_REVIEW_OK)) message = phandler.obtainMessage(Constants.BADGE_HANDLE_REVIEW_OK);
        		else message = Message.obtain();
        		message.what = Constants.BADGE_HANDLE_REVIEW_OK;
    			message.obj = badge;
        		phandler.sendMessageDelayed(message, 500);
			} else {
				// Failure or no new badge still posts an empty REVIEW_OK message, so the
				// attendance check follows every server check.
				phandler.sendEmptyMessageDelayed(Constants.BADGE_HANDLE_REVIEW_OK, 500);
			}
		}

		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
		}
    }
}
