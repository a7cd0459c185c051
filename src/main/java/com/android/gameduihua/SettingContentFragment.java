/*
 * Runs the settings screen: it builds the layout, binds the rows, badges, toggles and social
 * buttons, and handles their touches and clicks. onCreateView only inflates the layout.
 * onActivityCreated then looks up every view through the activity, restores the toggle and version
 * state from shared preferences, and opens the badge database. Each onResume resets the arrows and
 * scroll position, syncs the unread badges and the language label, loads the more-apps page, and
 * may open a push popup once. Preference reads and writes, network checks and toasts all go
 * through Commons with the one SharedPreferences handle set in onActivityCreated.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.android.gameduihua.util.DatabaseBadgeHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

/**
 * Fragment that also acts as its own loader callback; the loader it creates carries no data.
 */
public class SettingContentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Void> {
	
	private static final String TAG = "SettingContentFragment";
	
	// singleton pattern
	private static SettingContentFragment instance = new SettingContentFragment();
	
	/**
	 * Font fields; only the KFhimaji face is assigned here, and it stays null when loading fails.
	 */
	private Typeface typeFaceMikiyu;
	private Typeface typeFaceKFhimaji;
	private LayoutInflater 			mInflater;
	
	/**
	 * Display size taken once in onActivityCreated; it is not updated later.
	 */
	private Display 				defaultDisplay;
	private int 					display_width;
	private int 					display_height;
	
	/**
	 * Opened with MODE_MULTI_PROCESS so values written by another process are read again on
	 * access.
	 */
	private SharedPreferences 	pref;
	/**
	 * The pref_key_* fields hold key names read from string resources; the pref_val_* fields hold
	 * values read in onResume.
	 */
	private String 				pref_key_nc_lang;
	private String 				pref_key_vnc_lang;
	private String 				pref_key_toggle_filter;
	private String 				pref_key_toggle_noti;
	private String 				pref_key_toggle_sound;
	private String 				pref_val_nc_lang;
	private String 				pref_val_vnc_lang;
    
	private ImageView 	   mv_config_title;
	
	private TextView 	   tv_config_notice_badge;
	private TextView 	   tv_config_help_badge;
	private TextView 	   tv_config_version_badge;
	private ScrollView 	   sv_config01;
	private ImageButton    btn_config_notice;
	private ImageButton    btn_config_help;
	private ImageButton    btn_config_version;
	private ImageButton    btn_config_company;
	private ImageButton    btn_config_language;
	private TableRow 	   tr_notice;
	private TableRow 	   tr_help;
	private TableRow 	   tr_version;
	private TableRow 	   tr_company;
	private TableRow 	   tr_language;
	private TextView 	   tv_config_version;
	private TextView 	   tv_config_version_status;
	private TextView 	   tv_config_language_status;
	/**
	 * Each flag is set when its badge is shown and cleared when it is hidden; onResume rechecks
	 * the stored count only while the flag is set.
	 */
	boolean 			   isUnreadNotice;
	boolean 			   isUnreadHelp;
	boolean 			   isUnreadVersion;  
	private ToggleButton   toggle_filter;
	private ToggleButton   toggle_noti;
	private ToggleButton   toggle_sound;
	private ImageButton    mbtn_config_fb;
	private ImageButton    mbtn_config_twt;
	private WebView 	   config_webview_more_apps;
	/**
	 * Client for the more-apps WebView; the page address comes from str_more_apps_url.
	 */
	private SimsimiWebViewClient more_apps = null;
	private String 			more_apps_url = null;
	private String 			app_url = null;
	private String 			os = null;
	
	private String 			c2dm_menu = null;
	/**
	 * Counter that gates the push-popup check in onResume: 1 to 9 allows a check, 10 is the cap
	 * and 999 turns checks off.
	 */
	private int 			int_c2dm_menu = 0;
	private String 			c2dm_title = null;
	private String 			c2dm_msg = null;
	private String 			c2dm_pop_url = null;
    
	/**
	 * URL-encoded default time zone ID, appended to analytics page views. For example,
	 * "Asia/Seoul" becomes "Asia%2FSeoul". It stays empty if encoding fails.
	 */
	private String 			tz = "";
	/**
	 * True only when the device locale language, lowercased and trimmed, is exactly "ko".
	 */
	private boolean 		isDeviceLanKor = false;
	private String 			device_lang = "ko";
	
	/**
	 * Last stored version status; only "UPDATE" and "LATEST" change the display, and any other
	 * value is treated like "LATEST" except that the status text keeps its layout default.
	 */
	private String 			version_status = null;
	
	/**
	 * Null when the badge database could not be opened; openSNSpage then skips the badge award.
	 */
	private DatabaseBadgeHandler 	dbBadgeHandler = null;
	
	/**
	 * Preference keys for the stored bottle count and the one-time social badge flag.
	 */
	private String 			pref_key_my_bottle;
	private String 			pref_key_badge_sns;
	private boolean 		pref_val_badge_sns;
	
	private String 			market_place;
	
	private GoogleAnalyticsTracker tracker;
	
	/**
	 * Returns the instance created when the class loads; the public constructors can still make
	 * others.
	 */
	public static SettingContentFragment getInstance() { return instance; }
	
	/**
	 * Both constructors only log; the tag argument is not stored.
	 */
	public SettingContentFragment() {
		Log.d(TAG, "Constructor");
	}
	
	public SettingContentFragment(String tag) {
		Log.d(TAG, "Constructor: tag=" + tag);
	}
	
	/**
	 * Loads the font before inflating. Any asset error is swallowed, so the view is still created
	 * without it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		Log.v(TAG, "3.onCreateView invoked...");
		
		try {
			AssetManager assetManager = getActivity().getAssets();
			typeFaceKFhimaji = Typeface.createFromAsset(assetManager, "fonts/KFhimaji-latin.ttf");
		} catch(Exception e) {
			// ...nothing to do...
		}
      
		// Passing attachToRoot false leaves adding the view to the container to the fragment
		// manager.
		return inflater.inflate(R.layout.setting, container, false);
	}
	
	/**
	 * Runs after onCreateView, so the inflated layout is already attached and the views can be
	 * found through the activity's findViewById. Every later handler depends on the fields set
	 * here.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.v(TAG, "4.onActivityCreated invoked...");

		// Keeps this object across configuration changes, so its fields survive. The override
		// below only adds a log line.
		setRetainInstance(true);
              
		pref = getActivity().getSharedPreferences(getActivity().getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
        
		market_place = getActivity().getApplication().getResources().getString(R.string.app_install_market_place);

		
		// 단말기의 언어 설정 정보를 확인한다.
		device_lang = getActivity().getApplication().getResources().getConfiguration().locale.getLanguage();
		// The null check keeps the lowercase call safe; a null language then fails the "ko" test.
		if(device_lang != null) device_lang = device_lang.toLowerCase().trim();
		isDeviceLanKor = ("ko".equals(device_lang))? true : false;

		mInflater = getActivity().getLayoutInflater();
		defaultDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display_width = defaultDisplay.getWidth();
		display_height = defaultDisplay.getHeight();
    
		pref_key_nc_lang           = getActivity().getApplication().getResources().getString(R.string.lang_nc);
		pref_key_vnc_lang          = getActivity().getApplication().getResources().getString(R.string.lang_vnc);
		pref_key_toggle_filter     = getActivity().getApplication().getResources().getString(R.string.str_config_toggle_filter);
		pref_key_toggle_noti       = getActivity().getApplication().getResources().getString(R.string.str_config_toggle_noti);
		pref_key_toggle_sound      = getActivity().getApplication().getResources().getString(R.string.str_config_toggle_sound);
		
		sv_config01 = (ScrollView) getActivity().findViewById(R.id.sv_config01);
        
		tr_notice    = (TableRow) getActivity().findViewById(R.id.tr_notice);
		tr_help      = (TableRow) getActivity().findViewById(R.id.tr_help);
		tr_version   = (TableRow) getActivity().findViewById(R.id.tr_version);
		tr_company   = (TableRow) getActivity().findViewById(R.id.tr_company);
		tr_language  = (TableRow) getActivity().findViewById(R.id.tr_language);
		tv_config_language_status = (TextView) getActivity().findViewById(R.id.tv_config_language_status);
        
		// The version row is not wired here. It gets the touch handler only when the stored status
		// is "UPDATE", so otherwise touching it does nothing.
		tr_notice.setOnTouchListener(trHandler);
		tr_help.setOnTouchListener(trHandler);
		tr_company.setOnTouchListener(trHandler);
		tr_language.setOnTouchListener(trHandler);
        
		// 메뉴 타이틀
		mv_config_title = (ImageView) getActivity().findViewById(R.id.mv_config_title);
        
		tv_config_notice_badge   = (TextView) getActivity().findViewById(R.id.tv_config_notice_badge);
		tv_config_help_badge     = (TextView) getActivity().findViewById(R.id.tv_config_help_badge);
		tv_config_version_badge  = (TextView) getActivity().findViewById(R.id.tv_config_version_badge);
        
		btn_config_notice   = (ImageButton) getActivity().findViewById(R.id.btn_config_notice);
		btn_config_help     = (ImageButton) getActivity().findViewById(R.id.btn_config_help);
		btn_config_version  = (ImageButton) getActivity().findViewById(R.id.btn_config_version);
		btn_config_company  = (ImageButton) getActivity().findViewById(R.id.btn_config_company);
		btn_config_language = (ImageButton) getActivity().findViewById(R.id.btn_config_language);
        
		btn_config_notice.setOnClickListener(bHandler);
		btn_config_help.setOnClickListener(bHandler);
		btn_config_version.setOnClickListener(bHandler);
		btn_config_company.setOnClickListener(bHandler);
		btn_config_language.setOnClickListener(bHandler);
        
		tv_config_version  = (TextView) getActivity().findViewById(R.id.tv_config_version);
		// Shows the stored current version, or the version string bundled in resources when none
		// is stored.
		tv_config_version.setText(getPreferences(getActivity().getApplication().getResources().getString(R.string.str_curr_version), getActivity().getApplication().getResources().getString(R.string.app_current_version)));
		tv_config_version_status = (TextView) getActivity().findViewById(R.id.tv_config_version_status);
        
		// Check the status of installed version
		if(pref.contains(getActivity().getApplication().getResources().getString(R.string.str_curr_version_status))) {
			version_status = getPreferences(getActivity().getApplication().getResources().getString(R.string.str_curr_version_status), null);
            
			if("UPDATE".equals(version_status)) {
				tr_version.setOnTouchListener(trHandler);
			}
		}
		// Display the status of installed version. LATEST or 'Update is available'.
		setVersionStatus();
        
		// Display the count of unread notice & help
		showNoticeBadge();
		showHelpBadge();
        
		toggle_filter  = (ToggleButton) getActivity().findViewById(R.id.toggle_filter);
		toggle_filter.setChecked(false);
		// A toggle is checked only when its key exists and reads as yes; a missing key leaves it
		// off.
		if(pref.contains(pref_key_toggle_filter)) { if(isPreferencesYN(pref_key_toggle_filter)) { toggle_filter.setChecked(true); } }
		toggle_filter.setOnClickListener(new View.OnClickListener(){
			// isChecked already reflects the new state when onClick runs. Turning on writes "Y"
			// with no tracking. Turning off writes "N" and sends one page view, but only if the
			// write succeeded, the activity is still attached and there is a network.
			public void onClick(View v) {
				// bad word filtering
				if(toggle_filter.isChecked()) setPreferences(pref_key_toggle_filter, "Y");
				else {  
					// Page path is the prefix resource plus tz plus a fixed suffix; tz is set at
					// the end of onActivityCreated, before any click can arrive.
					if(setPreferences(pref_key_toggle_filter, "N")) {
						if(getActivity() != null && isNetwork()) {
							String tracker_pageview = getActivity().getApplication().getResources().getString(R.string.ga_pageview_prefix) + tz + "/badwoRdoff";
							dispatchGATracker(tracker_pageview);
						}
					}
				}
			}
		});
       
		toggle_noti  = (ToggleButton) getActivity().findViewById(R.id.toggle_noti);
		toggle_noti.setChecked(false);
		if(pref.contains(pref_key_toggle_noti)) { if(isPreferencesYN(pref_key_toggle_noti)) { toggle_noti.setChecked(true); } }
		toggle_noti.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// notification
				if(toggle_noti.isChecked()) setPreferences(pref_key_toggle_noti, "Y");
				else {  
					if(setPreferences(pref_key_toggle_noti, "N")) {
						if(getActivity() != null && isNetwork()) {
							String tracker_pageview = getActivity().getApplication().getResources().getString(R.string.ga_pageview_prefix) + tz + "/Notioff";
							dispatchGATracker(tracker_pageview);
						}
					}
				}
			}
		});

		toggle_sound  = (ToggleButton) getActivity().findViewById(R.id.toggle_sound);
		toggle_sound.setChecked(false);
		if(pref.contains(pref_key_toggle_sound)) { if(isPreferencesYN(pref_key_toggle_sound)) { toggle_sound.setChecked(true); } }
		toggle_sound.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// sound
				if(toggle_sound.isChecked()) setPreferences(pref_key_toggle_sound, "Y");
				else {  
					if(setPreferences(pref_key_toggle_sound, "N")) {
						if(getActivity() != null && isNetwork()) {
							String tracker_pageview = getActivity().getApplication().getResources().getString(R.string.ga_pageview_prefix) + tz + "/Soundoff";
							dispatchGATracker(tracker_pageview);
						}
					}  
				}
			}
		});
        
		mbtn_config_fb    = (ImageButton) getActivity().findViewById(R.id.mbtn_config_fb);
		mbtn_config_fb.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Team page on Facebook
				openSNSpage("https://www.facebook.com/exampleteam");
			}
		});
		
		mbtn_config_twt    = (ImageButton) getActivity().findViewById(R.id.mbtn_config_twt);
		mbtn_config_twt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Team page on Twitter
				openSNSpage("https://www.twitter.com/intent/user?screen_name=example_en");
			}
		});
        
		config_webview_more_apps = (WebView) getActivity().findViewById(R.id.config_webview_more_apps);
		// Starts hidden with JavaScript enabled; onResume loads the page while the view is not
		// visible.
		config_webview_more_apps.setVisibility(View.GONE);
		config_webview_more_apps.getSettings().setJavaScriptEnabled(true);
		more_apps = new SimsimiWebViewClient(getActivity(), null, null);
		config_webview_more_apps.setWebViewClient(more_apps);
		more_apps_url = getActivity().getApplication().getResources().getString(R.string.str_more_apps_url);
        
		// 뱃지 테이블
		try {
			// A failure to open the badge table is not fatal: the handler stays null and a toast
			// is shown.
			dbBadgeHandler = new DatabaseBadgeHandler(getActivity());
		} catch(Exception e) {
			dbBadgeHandler = null;
			showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_badge_db_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
		}
        
		pref_key_my_bottle = getActivity().getResources().getString(R.string.my_bottle);
		pref_key_badge_sns = getActivity().getApplication().getResources().getString(R.string.badge_online_buddy);

		// Starts an analytics session only when online; dispatchGATracker tries again later if it
		// is needed.
		if(isNetwork()) setGATracker();

		// Variables about parameters for statistics.
		os = getActivity().getApplication().getResources().getString(R.string.str_app_param_os);
		try { tz = URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8"); } 
		catch(UnsupportedEncodingException e) {
			tz = ""; 
		} // TimeZone
	}
    
	// 구글 통계
	private void setGATracker() {
		if(getActivity() != null) {
			if(tracker == null && isNetwork()) tracker = GoogleAnalyticsTracker.getInstance();
			if(tracker != null) tracker.startNewSession(getActivity().getApplication().getResources().getString(R.string.ga_ua), getActivity());
		}
	}

	// 구글 통계
	private void dispatchGATracker(String pageview) {
		if(getActivity() != null) {
			if(tracker == null) setGATracker();
			if(tracker != null) {
				if(pageview != null) {
					tracker.trackPageView(pageview);
					tracker.dispatch();
				}
			}
		}
	}
    
	/**
	 * Opens the link first, then awards the online-buddy badge one time. The flag is read before
	 * the page opens, and the award runs only when that flag is not yes, the database is open, the
	 * badge row exists and is not yet collected, and the update changes at least one row.
	 */
	private void openSNSpage(String link) {
    	
		// Read before anything else, so a second tap after a successful award skips the whole
		// badge block.
		pref_val_badge_sns = isPreferencesYN(pref_key_badge_sns);
    	
		Uri uri = Uri.parse(link);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
    	
		if(! pref_val_badge_sns) {
			int increased_bottle_val = 0;
			if(dbBadgeHandler != null) {
				try {
					BadgeData badge = dbBadgeHandler.getBadgeInfoByNum(new String[] { String.valueOf(Constants.MANIAC_BADGE_ONLINE_BUDDY) });
					if(badge != null && (! "Y".equals(badge.getCollect()))) {
	    				
						// 내가 획득한 badge 총 수량
						int my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[] { String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y" });
						// The new badge is placed after all badges already collected: with 5
						// collected, its sort becomes 6.
						badge.setSort(my_collected_badges + 1);
						badge.setCollect("Y");
    					
						// 해당 badge collect 정보 업데이트
						if(dbBadgeHandler.updateBadgeForCollect(badge, new String[] { String.valueOf(Constants.MANIAC_BADGE_ONLINE_BUDDY), "N" }) > 0) {
							// 1회에 한해서만
							if(setPreferences(pref_key_badge_sns, "Y")) {
								// 내가 사용할 수 있는 bottle 수량 업데이트
								if(badge.getBottle() > 0) increased_bottle_val = badge.getBottle();
								int my_bottle = getPreferences(pref_key_my_bottle, 0).intValue();
								my_bottle += increased_bottle_val;
								if(my_bottle > Constants.ENERGY_BOTTLE_MAXIMUM) my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
								// The toast amount is set on the badge only if the new bottle
								// count was saved.
								if(setPreferences(pref_key_my_bottle, my_bottle)) badge.setBottle_toast(increased_bottle_val);
	
								if(getActivity() != null && getActivity() instanceof Main) {
									final Dialog popup_badge = ((Main) getActivity()).onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
									if(popup_badge != null && (! popup_badge.isShowing())) {
										// The Handler is bound to the calling thread's looper, so
										// the popup opens there about 3 seconds later, after the
										// browser has started.
										new Handler() {
											@Override
											public void handleMessage(Message msg) {
												super.handleMessage(msg);
												popup_badge.show();
											}
										}.sendEmptyMessageDelayed(0, 3000);
									}
								} else showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
							}
						}
					}
				} catch(Exception e) { }
			}
		}
	}

	/**
	 * A stored count string means there are unread items. When it is absent nothing changes here,
	 * so hiding is left to hiddenNoticeBadge.
	 */
	private void showNoticeBadge() {
		String unread_notice_count = getPreferences(getActivity().getApplication().getResources().getString(R.string.unread_notice_count), null);
    	
		if(unread_notice_count != null) {
			isUnreadNotice = true;
			tv_config_notice_badge.setText(unread_notice_count);
			tv_config_notice_badge.setVisibility(View.VISIBLE);
		}
	}

	private void hiddenNoticeBadge() {
		isUnreadNotice = false;
		tv_config_notice_badge.setVisibility(View.GONE);
	}

	private void showHelpBadge() {
		String unread_help_count = getPreferences(getActivity().getApplication().getResources().getString(R.string.unread_help_count), null);
    	
		if(unread_help_count != null) {
			isUnreadHelp = true;
			tv_config_help_badge.setText(unread_help_count);
			tv_config_help_badge.setVisibility(View.VISIBLE);
		}
	}

	private void hiddenHelpBadge() {
		isUnreadHelp = false;
		tv_config_help_badge.setVisibility(View.GONE);
	}

	/**
	 * For "UPDATE", shows the badge and the arrow button. For any other value, hides both and
	 * shrinks the button to 0x0 so it takes no space. The cast needs the button's parent to be a
	 * RelativeLayout.
	 */
	private void setVersionStatus() {
		if("UPDATE".equals(version_status)) {
			tv_config_version_badge.setVisibility(View.VISIBLE);
			btn_config_version.setVisibility(View.VISIBLE);
			tv_config_version_status.setText(R.string.str_config_version_for_update); 
		} else {
			if("LATEST".equals(version_status)) tv_config_version_status.setText(R.string.str_config_latest_version);
			tv_config_version_badge.setVisibility(View.GONE);
			btn_config_version.setVisibility(View.INVISIBLE);
    		
			RelativeLayout.LayoutParams btn_layout_params = (RelativeLayout.LayoutParams) btn_config_version.getLayoutParams();
			btn_layout_params.width  = 0;
			btn_layout_params.height = 0;
			btn_config_version.setLayoutParams(btn_layout_params);
		}
	}
    
	/**
	 * Shared by all row touches. DOWN highlights the row's arrow, UP performs the action, and any
	 * other action, such as MOVE or CANCEL, restores the normal arrow. Returning true consumes
	 * every event so the row always receives UP. After UP the arrow stays highlighted until
	 * refreshAll runs on the next resume.
	 */
	View.OnTouchListener trHandler = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				switch(v.getId()) {
					case R.id.tr_notice:  btn_config_notice.setBackgroundResource(R.drawable.set_button_arrow_l); break;
					case R.id.tr_help:    btn_config_help.setBackgroundResource(R.drawable.set_button_arrow_l); break;
					case R.id.tr_version: btn_config_version.setBackgroundResource(R.drawable.set_button_arrow_l); break;
					case R.id.tr_company: btn_config_company.setBackgroundResource(R.drawable.set_button_arrow_l); break;
					case R.id.tr_language: btn_config_language.setBackgroundResource(R.drawable.set_button_arrow_l); break;
				}
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				// Notice, help and company need a network and open SettingWebActivity with a
				// view_type extra. NO_HISTORY keeps that page off the back stack.
				Intent intent = new Intent();
				switch(v.getId()) {
					case R.id.tr_notice:   // notice
						if(! isNetwork()) showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
						else {
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.setClass(getActivity(), SettingWebActivity.class);
							intent.putExtra("view_type", "NOTICE");
							startActivity(intent);
						}
						break;
					case R.id.tr_help:     // help
						if(! isNetwork()) showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
						else {    	
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.setClass(getActivity(), SettingWebActivity.class);
							intent.putExtra("view_type", "HELP");
							startActivity(intent);
						}
						break;
					case R.id.tr_version:  // version : update it if the new version is available.
						goToVendor();
						break;
					case R.id.tr_company:  // company
						if(! isNetwork()) showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
						else {
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.setClass(getActivity(), SettingWebActivity.class);
							intent.putExtra("view_type", "COMPANY");
							startActivity(intent);
						}
						break;
					case R.id.tr_language: // language
						goToChangeLang();
						break;
    			}
			} else {
				switch(v.getId()) {
					case R.id.tr_notice:  btn_config_notice.setBackgroundResource(R.drawable.set_button_arrow_r); break;
					case R.id.tr_help:    btn_config_help.setBackgroundResource(R.drawable.set_button_arrow_r); break;
					case R.id.tr_version: btn_config_version.setBackgroundResource(R.drawable.set_button_arrow_r); break;
					case R.id.tr_company: btn_config_company.setBackgroundResource(R.drawable.set_button_arrow_r); break;
					case R.id.tr_language: btn_config_language.setBackgroundResource(R.drawable.set_button_arrow_r); break;
				}
			}
			return true;
		}
	};
    
	/**
	 * The notice and help buttons only clear their stored unread count and hide the badge, and
	 * only when the flag says a badge is shown; the row touch opens the page.
	 */
	View.OnClickListener bHandler = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btn_config_notice:  if(isUnreadNotice) {
					clearPreferences(getActivity().getApplication().getResources().getString(R.string.unread_notice_count));
					hiddenNoticeBadge();
				}
				break;
				case R.id.btn_config_help:    if(isUnreadHelp) {
					clearPreferences(getActivity().getApplication().getResources().getString(R.string.unread_help_count));
					hiddenHelpBadge();
				}
				break;
				case R.id.btn_config_version: // update it if new app is available.
					goToVendor();
					break;
				case R.id.btn_config_language:
					goToChangeLang();
					break;
			}
		}
	};
    
	// 모든 설정 정보 refresh
	private void refreshAll() {
		// 아이콘
		btn_config_notice.setBackgroundResource(R.drawable.set_button_arrow_r);
		btn_config_help.setBackgroundResource(R.drawable.set_button_arrow_r);
		btn_config_version.setBackgroundResource(R.drawable.set_button_arrow_r);
		btn_config_company.setBackgroundResource(R.drawable.set_button_arrow_r);
		btn_config_language.setBackgroundResource(R.drawable.set_button_arrow_r);
        
		// Runs on every resume, so returning to this tab always starts at the top.
		sv_config01.scrollTo(0, 0);
	}
    
	private void goToVendor() {
		try {
			if("oz".equals(market_place)) {
				Intent oz_intent = new Intent();
				oz_intent.setClassName("android.lgt.appstore", "android.lgt.appstore.Store");
				oz_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				oz_intent.putExtra("payload", "PID=YOUR_PRODUCT_ID");
				startActivity(oz_intent);
			} else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getActivity().getApplication().getResources().getString(R.string.app_simsimi_package_name))));
	   } catch(Exception e) { showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_market_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0); }
	}
	
	/**
	 * Starts the language picker for a result. There is no result handler here; onResume rereads
	 * the stored language label, so a value saved there appears when this screen returns.
	 */
	private void goToChangeLang() {
		Intent lang_intent = new Intent();
		lang_intent.setClass(getActivity(), LanguageActivity.class);
		startActivityForResult(lang_intent, Constants.LANGUAGE_ACTIVITY);
	}
	
	private boolean isNetwork() {
		return Commons.isNetwork(getActivity().getApplication());
	}
    
	/**
	 * These wrappers pass the shared pref handle to Commons. The overload is chosen by the
	 * default's static type: a null or a String picks the String form, and 0 picks the int form
	 * that returns an Integer.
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
    
	private boolean isPreferencesYN(String key) {
		return Commons.isPreferencesYN(pref, key);
	}
    
	private void showToast(Toast toast, int gravity, int x, int y) {
		Commons.showToast(toast, gravity, x, y);
	}
    
	/**
	 * The numbered log lines, 1 through 11, trace the fragment lifecycle order.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		Log.v(TAG, "1.onAttach invoked...");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.v(TAG, "2.onCreate invoked...");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.v(TAG, "5.onStart invoked...");
	}
	
	@Override
	public void onResume() {
		// Resets the arrows and scroll first, then rechecks the badges. A count cleared elsewhere
		// hides its badge, and a changed count is shown again.
		super.onResume();
		
		Log.v(TAG, "6.onResume invoked...");
      
		initFragment();

		if(isUnreadNotice) {
			if(getPreferences(getActivity().getApplication().getResources().getString(R.string.unread_notice_count), null) == null) hiddenNoticeBadge();
			else showNoticeBadge();
		}
		if(isUnreadHelp) {
			if(getPreferences(getActivity().getApplication().getResources().getString(R.string.unread_help_count), null) == null) hiddenHelpBadge();
			else showHelpBadge();
		}
        
		pref_val_nc_lang = getPreferences(pref_key_nc_lang, null);
		// The label falls back to "-" when no language has been saved.
		pref_val_vnc_lang = getPreferences(pref_key_vnc_lang, "-");
        
		tv_config_language_status.setText(pref_val_vnc_lang);
        
		// Repeats the load on each online resume while the view is not visible. Turning off focus
		// keeps the WebView from taking focus from the list.
		if(isNetwork() && config_webview_more_apps.getVisibility() != View.VISIBLE) {
			config_webview_more_apps.loadUrl(more_apps_url);
			config_webview_more_apps.setFocusable(false);
		}
        
		// The push popup check runs only while the counter is between 1 and 9. The first resume
		// sees 0 and skips the check, so the earliest check happens on the second resume.
		// getNoti() replaces the counter with the parsed menu value or with 999, and clearNoti()
		// sets it to 999, which ends the checks until a push is tapped while Main runs: then every
		// resume checks, the first one too.
		if(getActivity().getIntent() == ((TabsFragment) getTargetFragment()).new_push_intent) int_c2dm_menu = 1;
		if(int_c2dm_menu > 0 && int_c2dm_menu < 10) {
			// 앱 실행 알림(push) 적용
			if(getNoti()) {
				if(c2dm_msg != null && c2dm_pop_url != null && c2dm_pop_url.length() > 0) {
					// 앱 실행 알림 팝업 띄우기
					Intent intent_c2dm_popup = new Intent(getActivity(), WebPopupActivity.class);
					intent_c2dm_popup.putExtra("view_type", "c2dm");
					intent_c2dm_popup.putExtra("title", c2dm_title);
					intent_c2dm_popup.putExtra("view_url", c2dm_pop_url);
					intent_c2dm_popup.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent_c2dm_popup);
				}
    		      
				// 알림 삭제
				clearNoti();
			}
		}
		// The increment stops at 10, and 999 is left unchanged, so a disabled check stays
		// disabled.
		if(int_c2dm_menu < 10) int_c2dm_menu ++;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		Log.v(TAG, "7.onPause invoked...");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Log.v(TAG, "8.onStop invoked...");
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		Log.v(TAG, "9.onDestroyView invoked...");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.v(TAG, "10.onDestroy invoked...");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		Log.v(TAG, "11.onDetach invoked...");
	}
	
	/**
	 * Overridden without calling super, so nothing is written to outState; state survives only
	 * through the retained instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	public void setRetainInstance(boolean retain) {
		super.setRetainInstance(retain);
		
		Log.v(TAG, "setRetainInstance invoked...");
	}
	
	@Override
	public void setTargetFragment(Fragment fragment, int requestCode) {
		super.setTargetFragment(fragment, requestCode);
		
		Log.v(TAG, "setTargetFragment invoked...");
	}
	
	/**
	 * Used by onResume and onCreateLoader; it only resets the row arrows and the scroll position.
	 */
	private void initFragment() {
		Log.v(TAG, "initFragment invoked...");
		refreshAll();
	}
	
	@Override
	public Loader<Void> onCreateLoader(int id, Bundle data) {
		Log.v(TAG, "onCreateLoader invoked...");
		
		AsyncTaskLoader<Void> loader = new AsyncTaskLoader<Void>(getActivity()) {

			@Override
			public Void loadInBackground() {
				return null;
			}
			
		};
		
		initFragment();
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Void> loader, Void result) {
		Log.v(TAG, "onCreateLoader => onLoadFinished invoked...");
	}

	@Override
	public void onLoaderReset(Loader<Void> loader) {
		Log.v(TAG, "onCreateLoader => onLoaderReset invoked...");
	}
	
	/**
	 * This reads the extras from the target fragment's activity intent. It returns true only when
	 * c2dm_menu parses to 4 and both c2dm_msg and c2dm_pop_url are non-empty. A missing extra, an
	 * unparsable value or any other menu sets the counter to 999, so the check does not repeat
	 * until a push is tapped while Main runs.
	 */
	private boolean getNoti() {    	
		if(getTargetFragment() != null) {
			// Extras come from the target fragment's activity intent, not from this fragment's
			// arguments.
			Intent intent = getTargetFragment().getActivity().getIntent();
			if(intent != null) {
				c2dm_menu = intent.getStringExtra("c2dm_menu");
				if(c2dm_menu == null) { int_c2dm_menu = 999; return false; }
				else {
					try { int_c2dm_menu = Integer.parseInt(c2dm_menu); } catch(Exception e) { int_c2dm_menu = 999; return false; }
					if(int_c2dm_menu != Constants.IDX_SETTING) { int_c2dm_menu = 999; return false; }
				}
    			
				if(int_c2dm_menu == Constants.IDX_SETTING) {
					c2dm_title = intent.getStringExtra("c2dm_title");
					c2dm_msg = intent.getStringExtra("c2dm_msg");   		
					c2dm_pop_url = intent.getStringExtra("c2dm_pop_url");
    		        
					// Both the message and the URL must be non-empty; the title may be null.
					if(c2dm_msg != null && c2dm_msg.length() > 0 && c2dm_pop_url != null && (! "".equals(c2dm_pop_url))) return true;
				}
			}
		}
		return false;
	}
    
	/**
	 * Clears the cached fields, sets the counter to 999 and removes every push extra from the
	 * intent, including c2dm_div, which getNoti never reads. Later resumes and getNoti then find
	 * no push.
	 */
	private void clearNoti() {    	
		if(getTargetFragment() != null) {
			Intent intent = getTargetFragment().getActivity().getIntent();
			if(intent != null) {
				c2dm_menu    = null;
				c2dm_title   = null;
				c2dm_msg     = null;
				c2dm_pop_url = null;
    		    
				int_c2dm_menu = 999;
    		    
				intent.removeExtra("c2dm_div");
				intent.removeExtra("c2dm_menu");
				intent.removeExtra("c2dm_title");
				intent.removeExtra("c2dm_msg");
				intent.removeExtra("c2dm_pop_url");
			}
		}
	}
}
