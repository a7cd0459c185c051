/*
 * Screen where the user types a request sentence and the reply it should learn, then sends the
 * pair to the app server as the signed-in social-network user. bHandler checks the input, login
 * and energy, then opens a confirm dialog. For the "en" language preference a detection call runs
 * first; the send itself is built in changeDialogToTeach. Each getUrlAsyncTask result comes back
 * as a Message to handler, which turns it into the next dialog state. A successful send spends
 * energy and runs checkBadge, which counts sends in shared preferences and collects badges through
 * DatabaseBadgeHandler. onActivityCreated must bind the views and preference keys before anything
 * else runs, and initFragment reloads the preference state on every resume.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.auth.AuthSNSLoginActivity;
import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.android.gameduihua.util.DatabaseBadgeHandler;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The loader callbacks do no background work: the loader's loadInBackground returns null, and
 * onCreateLoader is used only to run initFragment.
 */
public class TeachContentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Void> {
	
	private static final String TAG = "TeachContentFragment";
	/**
	 * Line break placed between the lines of the language-detection message built in
	 * getUrlAsyncTask.
	 */
	private static final String BR = System.getProperty("line.separator");

	// this is static
	private static TeachContentFragment instance = new TeachContentFragment();
	
	// constants
	private final String sentence = "sentence";
	/**
	 * Key for a request sentence handed over from the chat screen. The constructor puts it in the
	 * arguments bundle, and setSentence reads it from shared preferences together with the
	 * "sentence" flag.
	 */
	private final String request_sentence_from_chat = "teach_request";
	
	// member var
	private LayoutInflater mInflater;
	/**
	 * isCertUser latches: once initFragment finds a usable uid it stops reading the uid again.
	 * isAuthUser is recomputed from scratch by every isSNSAuth call.
	 */
	private boolean isCertUser = false, isAuthUser = false;
	private boolean isDeviceLanKor = false;
	private String pref_key_uuid, pref_val_uuid;
	private String pref_key_uid, pref_val_uid;
	private String pref_key_nc_lang, pref_val_nc_lang;
	private long pref_val_fb_access_expires;
	private String pref_key_fb_access_token, pref_val_fb_access_token,
			fb_st, pref_key_fb_access_expires, rn_st;
	
	/**
	 * Key read from the arguments of the "Talk" fragment's target. Its value must equal fb_st or
	 * rn_st for the user to count as logged in.
	 */
	private final String key_sns_type = "auth_sns";
	private String val_sns_type = null;
	private String os, app_url;
	private String device_lang = "ko";
	private Facebook facebook = null;
	private Renren renren = null;
	private SharedPreferences pref;
	private InputMethodManager mgr;
	private Display defaultDisplay;
	private GoogleAnalyticsTracker tracker;
	// views
	public View root;
	/**
	 * Both editors are CustomEditText so they can be handed tab_widget and control it themselves.
	 */
	private CustomEditText et_request_sentence, et_response_sentence; 
	private Button btn_send;
	private View tab_widget;
	private ImageView mv_teach_user;
	private TextView tv_teach_msg;
	// dialog
	private View dialogLayout;
    private Dialog mDialog;
    private ImageView mv_dialog, spin_animation;
    private TextView tv_dialog_title, tv_dialog_message;
    private LinearLayout ll_dialog_indicator;
    private LinearLayout ll_btn_left, ll_btn_right, ll_dialog_head;
    private Button btn_dialog_left, btn_dialog_right;
    private AnimationDrawable frameAnimation;
    /**
     * dialog_param_width is recomputed each time onCreateCustomDialog runs, from the display size
     * captured in onActivityCreated.
     */
    private int dialog_param_width, display_width, display_height;
    // system params
	private String request_sentence, response_sentence;
	/**
	 * isTransferring is true from onPreExecute until onPostExecute or onCancelled, and the confirm
	 * button ignores taps in that window. isTeachSend records whether the last send result was a
	 * success, which decides whether the result dialog's OK spends energy.
	 */
	private boolean isTransferring, isTeachSend = false;
	// db for badges
	private DatabaseBadgeHandler dbBadgeHandler = null;
	// for bottle
	private String[] arr_bottle = null;
	/**
	 * my_energy and my_bottle are working values read fresh from preferences. The pref_val_ copies
	 * are updated only after the write succeeds.
	 */
	private int my_energy, my_bottle, pref_val_my_energy, pref_val_my_bottle;
	// for badges
	private int pref_val_badge_teach_cnt = 0;
	/**
	 * Badge flags loaded as "Y"/not "Y" from preferences by initFragment and
	 * getCommonBadgeTeachYN; checkBadge and the nudger branch read them to skip badges already
	 * earned.
	 */
	private boolean pref_val_badge_teach_1, pref_val_badge_teach_2,
			pref_val_badge_teach_3, pref_val_badge_teach_4,
			pref_val_badge_teach_5, pref_val_badge_teach_6,
			pref_val_badge_teach_7, pref_val_badge_king_of_simsimi,
			pref_val_badge_king_of_teach, pref_val_badge_tiresome_teacher,
			pref_val_badge_nudger;
	private String pref_val_badge_nudger_key, pref_key_badge_teach_cnt,
			pref_key_badge_teach_1, pref_key_badge_teach_2,
			pref_key_badge_teach_3, pref_key_badge_teach_4,
			pref_key_badge_teach_5, pref_key_badge_teach_6,
			pref_key_badge_teach_7, pref_key_badge_king_of_simsimi,
			pref_key_badge_king_of_teach, pref_key_badge_tiresome_teacher,
			pref_key_my_energy, pref_key_my_bottle, pref_key_badge_nudger,
			pref_key_badge_nudger_key, pref_key_badge_nudger_cnt;
	
	/**
	 * Returns the instance created when the class loads, which need not be the instance the
	 * fragment manager is showing.
	 */
	public static TeachContentFragment getInstance(){
		return instance;
	}
	
	/**
	 * Puts the chat-request key into the arguments with a null value, so the bundle carries the
	 * key from the start.
	 */
	public TeachContentFragment(){
		super();
		Log.d(TAG, "Constructor");

		Bundle bundle = new Bundle();
		bundle.putString(request_sentence_from_chat, null);
		setArguments(bundle);
	} // constructor end
	
	/**
	 * Unlike the no-argument constructor, this one sets no arguments bundle.
	 */
	public TeachContentFragment(String tag){
		super();
		Log.d(TAG, "Constructor: tag=" + tag);
	} // constructor end
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.v(TAG, "3.onCreateView invoked...");
		// Inflated without attaching to the container; root is kept because onActivityCreated
		// looks up every view through it.
		root = inflater.inflate(R.layout.teach, container, false);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "4.onActivityCreated invoked...");
		
		// The fragment object survives activity re-creation, so fields keep their values while
		// this method binds views and keys again on each new activity.
		setRetainInstance(true);
		
		mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// MODE_MULTI_PROCESS makes the preferences reread from disk, so values written by other
		// processes are seen.
		pref = getActivity().getSharedPreferences(getActivity().getApplication().getResources().getString(R.string.str_shared_pref_name), Activity.MODE_MULTI_PROCESS);

		pref_key_uuid = getActivity().getApplication().getResources().getString(R.string.uuid);
        pref_key_uid = getActivity().getApplication().getResources().getString(R.string.uid);
        
        app_url = getActivity().getApplication().getResources().getString(R.string.str_app_url_ssl);
        
		// Lower-cased and trimmed locale language; exactly "ko" selects the shorter input limit
		// below, and the value also goes into analytics page names.
		device_lang = getActivity().getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
		isDeviceLanKor = "ko".equals(device_lang);

		mInflater = getActivity().getLayoutInflater();
		defaultDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		display_width = defaultDisplay.getWidth();
		display_height = defaultDisplay.getHeight();
		
		fb_st = getActivity().getApplication().getResources().getString(R.string.fb_str_st);
		pref_key_fb_access_token = getActivity().getApplication().getResources().getString(R.string.fb_access_token);
		pref_key_fb_access_expires = getActivity().getApplication().getResources().getString(R.string.fb_access_expires);
		
		rn_st = getActivity().getApplication().getResources().getString(R.string.rn_str_st);
		
		// Needs a fragment tagged "Talk" that has a target fragment; the login state is read from
		// that target's arguments, not from this fragment's own.
		isSNSAuth(getFragmentManager().findFragmentByTag("Talk").getTargetFragment().getArguments());
		
		pref_key_nc_lang = getActivity().getApplication().getResources().getString(R.string.lang_nc);
		
		// bg
		((LinearLayout)root.findViewById(R.id.ll_teach)).setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The layout view has neither editor id, so hiddenKeyboard hides the keyboard for
				// both editors. Returning false lets the touch continue to other handlers.
				hiddenKeyboard(v);
				return false;
			}
		});
		// for badges
		mv_teach_user = (ImageView)root.findViewById(R.id.mv_teach_user);
		// This tag is the value the nudger counter compares; repeated taps on the same tag raise
		// the count, and a different tag would restart it.
		mv_teach_user.setTag("teach_1");
		mv_teach_user.setOnTouchListener(mHandler);
		
		// Tab bar of the Talk target fragment; it is hidden while a keyboard is open and shown
		// again when the keyboard goes away.
		tab_widget = getFragmentManager().findFragmentByTag("Talk").getTargetFragment().getView().findViewById(android.R.id.tabs);
		// for editor
		et_request_sentence = (CustomEditText)root.findViewById(R.id.tv_teach_request);
		et_response_sentence = (CustomEditText)root.findViewById(R.id.tv_teach_response);
		et_request_sentence.tab_widget = tab_widget;
		et_response_sentence.tab_widget = tab_widget;
		// Each editor is at least a fifth of the screen height, for example 160 pixels on an
		// 800-pixel display.
		et_request_sentence.setMinHeight(display_height/5);
		et_response_sentence.setMinHeight(display_height/5);
		
		// Korean input is capped at 120 characters, any other language at 250; one filter array is
		// shared by both editors.
		int maxLength = 120;
		if(isDeviceLanKor == false) maxLength = 250;
		InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        et_request_sentence.setFilters(filterArray);
        et_response_sentence.setFilters(filterArray);
		
        // Gaining focus on the request editor forces the keyboard open, and losing it hides the
        // keyboard; the id check ignores any other view.
        et_request_sentence.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v != null && v.getId() == R.id.tv_teach_request) {
					if (hasFocus) {
						showKeyboard(v);
					} else {
						hiddenKeyboard(v);
					}
				}
			}
		});
		// The response editor only hides the tab bar when tapped or focused; opening its keyboard
		// is left to the system.
		et_response_sentence.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				tab_widget.setVisibility(View.GONE);
			}
		});
		et_response_sentence.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					tab_widget.setVisibility(View.GONE);
				}
			}
		});
		
		btn_send = (Button)root.findViewById(R.id.btn_teach_send);
		btn_send.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_commons));
		// All taps on the send button go through bHandler.
		btn_send.setOnClickListener(bHandler);
		
		tv_teach_msg = (TextView)root.findViewById(R.id.tv_teach_msg);
		tv_teach_msg.setText(R.string.str_teach_message);
		
		// for dialog
		dialogLayout = mInflater.inflate(R.layout.custom_dialog, (ViewGroup)getActivity().findViewById(R.id.ll_dialog_main));
		// The dialog layout is inflated once and reused by every dialog state;
		// onCreateCustomDialog, changeDialogToTeach, changeDialogToConfirm and handler all rewrite
		// these same views.
		mv_dialog = (ImageView)dialogLayout.findViewById(R.id.mv_dialog);
		ll_dialog_head = (LinearLayout)dialogLayout.findViewById(R.id.ll_dialog_head);
		tv_dialog_title = (TextView)dialogLayout.findViewById(R.id.tv_dialog_title);
		tv_dialog_message = (TextView)dialogLayout.findViewById(R.id.tv_dialog_message);
		ll_btn_left = (LinearLayout)dialogLayout.findViewById(R.id.ll_btn_ok);
		btn_dialog_left = (Button)dialogLayout.findViewById(R.id.btn_dialog_ok);
		btn_dialog_left.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_commons));
		ll_btn_right = (LinearLayout)dialogLayout.findViewById(R.id.ll_btn_cancel);
		btn_dialog_right = (Button)dialogLayout.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_right.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_commons));
		
		// A single Dialog serves every state. It has no title, and its window background is
		// transparent so the layout's own background is what shows.
		mDialog = new Dialog(getActivity());
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		ll_dialog_indicator = (LinearLayout)dialogLayout.findViewById(R.id.ll_indicator);
		spin_animation = (ImageView)dialogLayout.findViewById(R.id.mv_dialog_spin_animation);
		spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);
		// The spinner animation is the background drawable of spin_animation; callers start it
		// after making the indicator visible, and stopDialogIndicator stops it.
		frameAnimation = (AnimationDrawable)spin_animation.getBackground();
		ll_dialog_indicator.setVisibility(View.GONE);
		
		// The analytics session starts only if the network is up now; dispatchGATracker tries
		// again later when the tracker is still null.
		if(isNetwork() == true) setGATracker();
		
		// os name
		os = getActivity().getApplication().getResources().getString(R.string.str_app_param_os);
		
		// dblite
		try{
			// If the badge database cannot be opened, dbBadgeHandler stays null and every later
			// badge award is skipped.
			dbBadgeHandler = new DatabaseBadgeHandler(getActivity());
		}catch(Exception e){
			dbBadgeHandler = null;
			showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_badge_db_error), Toast.LENGTH_SHORT), 
					Gravity.CENTER, 0, 0);
		}
		
		// for bottle
		arr_bottle = getActivity().getApplication().getResources().getStringArray(R.array.arr_badge_bottle);
		
		// Preference keys come from string resources; their values are loaded in initFragment, not
		// here.
		pref_key_badge_teach_cnt = getActivity().getApplication().getResources().getString(R.string.badge_teach_cnt);
		pref_key_badge_tiresome_teacher = getActivity().getApplication().getResources().getString(R.string.badge_tiresome_teacher);
		
		pref_key_my_energy = getActivity().getResources().getString(R.string.my_energy);
		pref_key_my_bottle = getActivity().getResources().getString(R.string.my_bottle);
		
		pref_key_badge_king_of_simsimi = getActivity().getApplication().getResources().getString(R.string.badge_king_of_simsimi);
		pref_key_badge_teach_1 = getActivity().getApplication().getResources().getString(R.string.badge_teach_1);
		pref_key_badge_teach_2 = getActivity().getApplication().getResources().getString(R.string.badge_teach_2);
		pref_key_badge_teach_3 = getActivity().getApplication().getResources().getString(R.string.badge_teach_3);
		pref_key_badge_teach_4 = getActivity().getApplication().getResources().getString(R.string.badge_teach_4);
		pref_key_badge_teach_5 = getActivity().getApplication().getResources().getString(R.string.badge_teach_5);
		pref_key_badge_teach_6 = getActivity().getApplication().getResources().getString(R.string.badge_teach_6);
		pref_key_badge_teach_7 = getActivity().getApplication().getResources().getString(R.string.badge_teach_7);
		pref_key_badge_king_of_teach = getActivity().getApplication().getResources().getString(R.string.badge_king_of_teach);
		
		pref_key_badge_nudger = getActivity().getApplication().getResources().getString(R.string.badge_nudger);
		pref_key_badge_nudger_key = getActivity().getApplication().getResources().getString(R.string.badge_nudger_key);
		pref_key_badge_nudger_cnt = getActivity().getApplication().getResources().getString(R.string.badge_nudger_cnt);
		
	}
	
	/**
	 * Clears both fields first, so a bundle without the key also logs the user out here. A string
	 * that matches neither fb_st nor rn_st stays in val_sns_type but leaves isAuthUser false.
	 */
	private boolean isSNSAuth(Bundle bundle){
		isAuthUser = false;
		val_sns_type = null;
		if(bundle != null && !bundle.isEmpty() && bundle.containsKey(key_sns_type)) {
			Object obj = bundle.get(key_sns_type);
			if(obj != null && obj instanceof String){
				val_sns_type = obj.toString();
				if(val_sns_type != null && (val_sns_type.equals(fb_st) || val_sns_type.equals(rn_st))){
					isAuthUser = true;
				}
			}
		}
        return isAuthUser;
	}
	
	/**
	 * The editors are cleared first. When the "sentence" flag is "Y", the stored chat request goes
	 * into the request editor and both keys are removed, so a handed-over sentence is used just
	 * once.
	 */
	public void setSentence(){
		et_request_sentence.setText("");
		et_response_sentence.setText("");
		if(pref.contains(sentence) == true){
			if(isPreferencesYN(sentence) == true){
				et_request_sentence.setText(getPreferences(request_sentence_from_chat, ""));
				clearPreferences(sentence);
				clearPreferences(request_sentence_from_chat);
			}
		}
	}
	
	/**
	 * Callers pass GONE to hide the spinner row, or VISIBLE just before calling
	 * frameAnimation.start().
	 */
	private void stopDialogIndicator(int visibility){
		if(frameAnimation != null && frameAnimation.isRunning()) frameAnimation.stop();
		if(ll_dialog_indicator != null)ll_dialog_indicator.setVisibility(visibility);
	}
	
	/**
	 * The receiver is chosen by the editor's id, so the right editor's focus follows the result;
	 * any other view hides the keyboard for both editors. The tab bar is shown at once, before any
	 * receiver result arrives.
	 */
	public void hiddenKeyboard(View v){
		if(v != null && v.getId() == R.id.tv_teach_request){
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0, new SoftInputResultReceiver1());
		}else if (v != null && v.getId() == R.id.tv_teach_response) {
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0, new SoftInputResultReceiver2());
		}else{
			mgr.hideSoftInputFromWindow(et_request_sentence.getWindowToken(), 0, new SoftInputResultReceiver1());
			mgr.hideSoftInputFromWindow(et_response_sentence.getWindowToken(), 0, new SoftInputResultReceiver2());
		}
		tab_widget.setVisibility(View.VISIBLE);
	}
	
	/**
	 * SHOW_FORCED opens the keyboard even when the system would not do so by itself. Only the two
	 * editors get a receiver that hides the tab bar once the keyboard is shown.
	 */
	private void showKeyboard(View v){
		if (v.getId() == R.id.tv_teach_request) {
			mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED, new SoftInputResultReceiver1());
		} else if (v.getId() == R.id.tv_teach_response) {
			mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED,
					new SoftInputResultReceiver2());
		}else{
			mgr.showSoftInput(v, InputMethodManager.SHOW_FORCED);
		}
	}
	
	/**
	 * The tracker is fetched only when the network is up, but once it is non-null a new session is
	 * started on every call.
	 */
	private void setGATracker(){
		if(getActivity() != null){
			if(tracker == null && isNetwork() == true) {
				tracker = GoogleAnalyticsTracker.getInstance();
			}
			if(tracker != null) tracker.startNewSession(getActivity().getApplication().getResources().getString(R.string.ga_ua), getActivity());
		}
	}
	
	/**
	 * Each page view is dispatched at once instead of waiting for a batch.
	 */
	private void dispatchGATracker(String pageview){
		if(getActivity() != null){
			if(tracker == null) setGATracker();
			if(tracker != null && pageview != null){
				tracker.trackPageView(pageview);
				tracker.dispatch();
			}
		}
	}

	/*********************** badge *************************/
	private void checkBadge(){
		// The send count goes up in memory and in preferences. Badge work runs only if the count
		// was saved, the database is open, and the king-of-teach and tiresome-teacher badges are
		// not both held. At most one badge is picked per send: tiresome teacher first, for a reply
		// of 20 or more characters, else the count tier.
		Log.v(TAG, "checkBadgeinvoked...");
		
		pref_val_badge_teach_cnt += 1;
		boolean result = setPreferences(pref_key_badge_teach_cnt, pref_val_badge_teach_cnt);
		
		int increased_bottle_val = 0;
		int result_db_updated = -1;
		BadgeData badge = null;
		if( (pref_val_badge_king_of_teach == false || pref_val_badge_tiresome_teacher == false) 
				&& result == true && dbBadgeHandler != null){
			int badge_num = -1;
			String update_pref_key = "";
			// check pref_val_badge_tiresome_teacher
			if(pref_val_badge_tiresome_teacher == false){
				if(response_sentence != null && response_sentence.length() >= 20){
					if(setPreferences(pref_key_badge_tiresome_teacher, "Y") == true){
						pref_val_badge_tiresome_teacher = true;
						badge_num = Constants.MANIAC_BADGE_TIRESOME_TEACHER;
					}
				}
			}
			// Each tier is offered only while the count lies in its range, upper bound exclusive.
			// Example: a count of 3 with teach_2 unheld gives badge number 7; a count of 25 with
			// teach_3 unheld gives 11. Tiers are tested from the highest down, so at most one is
			// chosen.
			if(badge_num < 0){
				// check teach!7
				if(pref_val_badge_teach_7 == false && pref_val_badge_teach_cnt >= 1000 && pref_val_badge_king_of_teach == false){
					badge_num = Constants.BADGE_TEACH_BADGE_FINAL;
					update_pref_key = pref_key_badge_teach_7;
				}
				// check teach!6
				if(badge_num < 0 && pref_val_badge_teach_6 == false && pref_val_badge_teach_cnt >= 350 && pref_val_badge_teach_cnt < 1000){
					badge_num = 23;
					update_pref_key = pref_key_badge_teach_6;
				}
				// check teach!5
				if(badge_num < 0 && pref_val_badge_teach_5 == false && pref_val_badge_teach_cnt >= 200 && pref_val_badge_teach_cnt < 350){
					badge_num = 19;
					update_pref_key = pref_key_badge_teach_5;
				}
				// check teach!4
				if(badge_num < 0 && pref_val_badge_teach_4 == false && pref_val_badge_teach_cnt >= 100 && pref_val_badge_teach_cnt < 200){
					badge_num = 15;
					update_pref_key = pref_key_badge_teach_4;
				}
				// check teach!3
				if(badge_num < 0 && pref_val_badge_teach_3 == false && pref_val_badge_teach_cnt >= 20 && pref_val_badge_teach_cnt < 100){
					badge_num = 11;
					update_pref_key = pref_key_badge_teach_3;
				}
				// check teach!2
				if(badge_num < 0 && pref_val_badge_teach_2 == false && pref_val_badge_teach_cnt >= 3 && pref_val_badge_teach_cnt < 20){
					badge_num = 7;
					update_pref_key = pref_key_badge_teach_2;
				}
				// check teach!1
				if(badge_num < 0 && pref_val_badge_teach_1 == false && pref_val_badge_teach_cnt >= 1 && pref_val_badge_teach_cnt < 3){
					badge_num = 6;
					update_pref_key = pref_key_badge_teach_1;
				}
			}
			// A badge is collected only if the database says it is not yet collected. Its sort
			// value is the number of collected basic and maniac badges plus one, which places it
			// after the others.
			if(badge_num > 0){
				// update
				try {
					badge = dbBadgeHandler.getBadgeInfoByNum(new String[] { String.valueOf(badge_num) });
					if(badge != null && "Y".equals(badge.getCollect()) == false){
						int my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC),
								String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"});
						badge.setSort(my_collected_badges + 1);
						badge.setCollect("Y");
						result_db_updated = dbBadgeHandler.updateBadgeForCollect(badge, 
								new String[]{String.valueOf(badge_num),"N"});
						if(result_db_updated > 0){
							if(badge_num < 32){
								// only the teach count badges keep a pref flag
								if(setPreferences(update_pref_key, "Y") == true){
									// teach 갱신
									getCommonBadgeTeachYN();
								}
							}
							// The bottle reward is counted only when the database update changed
							// at least one row.
							if(badge.getBottle() > 0) increased_bottle_val = badge.getBottle();
						}
					}
				} catch (Exception e) {
				}
				
				// The bottle count is reread from preferences, raised by the reward and capped at
				// ENERGY_BOTTLE_MAXIMUM. Example: 4 stored plus a reward of 3 gives 7 when the cap
				// is higher. The popup needs the Main activity; any other host gets a restart
				// toast.
				if(badge != null && result_db_updated > 0){
					// bottle
					my_bottle = getPreferences(pref_key_my_bottle, 0);
					my_bottle += increased_bottle_val;
					if(my_bottle > Constants.ENERGY_BOTTLE_MAXIMUM) my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM; // 병 최대 수량
					if(setPreferences(pref_key_my_bottle, my_bottle) == true){
						pref_val_my_bottle = my_bottle;
						badge.setBottle_toast(increased_bottle_val);
					}
					// popup
					if(getActivity() != null && getActivity() instanceof Main){
						Dialog popup_badge = ((Main)getActivity()).onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
						if(popup_badge != null && !popup_badge.isShowing()) popup_badge.show();
					}else{
						showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), 
								Gravity.CENTER, 0, 0);
					}
				}
			}
		}
		// Both sentences are cleared after every check, so the next send starts from the editors
		// again.
		request_sentence = null;
		response_sentence = null;
	}
	/*********************** badge *************************/

	private Dialog onCreateCustomDialog(int id){
		// Same as the two-argument form with no message object.
		return onCreateCustomDialog(id, null);
	}
	
	/**
	 * Rewrites the shared dialog for the given state and returns it without showing it. The head
	 * is made visible and the cancel listener removed first, so settings from an earlier
	 * TEACH_SEND_RESULT dialog do not carry over. An id matching no case keeps the previous
	 * content.
	 */
	private Dialog onCreateCustomDialog(int id, Object obj){
		ll_dialog_head.setVisibility(View.VISIBLE);
		mDialog.setOnCancelListener(null);
		switch(id){
		case R.id.btn_teach_send :
			stopDialogIndicator(View.GONE);
			mv_dialog.setBackgroundResource(R.drawable.dialog_7);
			tv_dialog_title.setText(R.string.dialog_teach_send_title);
			tv_dialog_message.setText(R.string.dialog_teach_send_sentence);
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_teach_send);
			btn_dialog_left.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The target language preference must be present; a tap during a running
					// transfer does nothing.
					if(pref_val_nc_lang == null){
						showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_language_error), Toast.LENGTH_SHORT), 
								Gravity.CENTER, 0, 0);
					}else if(isTransferring == false) {
						String postPara = null;
						// Only the "en" preference posts the reply to the translate service to
						// detect its language. If encoding fails postPara stays null and the send
						// goes ahead directly, as it does for every other language.
						if(pref_val_nc_lang.equals("en")){
							// for english only
							try {
								postPara = "client=t" + "&" + "text=" + URLEncoder.encode(response_sentence, "UTF-8") +  "&" + 
										"hl=en&sl=auto&tl=en&multires=1&otf=1&pc=2&ssel=4&tsel=0&uptl=en&sc=1";
							} catch (UnsupportedEncodingException e) {
							}
						}
						if(postPara == null){
							changeDialogToTeach();
						}else{
							// Turns the same dialog into a "processing" state with the spinner and
							// no buttons, instead of opening a new one.
							ll_dialog_head.setVisibility(View.GONE);
							tv_dialog_message.setText(R.string.dialog_default_processing);
							ll_btn_left.setVisibility(View.GONE);
							ll_btn_right.setVisibility(View.GONE);
							stopDialogIndicator(View.VISIBLE);
							frameAnimation.start();

							getUrlAsyncTask task = new getUrlAsyncTask();
							// The host argument is null because the detection request uses a fixed
							// URL inside the task.
							task.execute("teach_detect", 
									null,
									postPara);
						}
					}
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.dialog_default_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		// Shown by bHandler when isAuthUser is false; the login screen opens as single-top.
		case Constants.AUTH_REQUIRED : // show login dialog 
			stopDialogIndicator(View.GONE);
			mv_dialog.setBackgroundResource(R.drawable.dialog_7);
			tv_dialog_title.setText(R.string.str_dialog_login_title);
			tv_dialog_message.setText(R.string.str_dialog_login_message);
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.btn_dialog_login_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					Intent auth = new Intent(getActivity(), AuthSNSLoginActivity.class);
    				auth.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				startActivity(auth);
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.btn_dialog_login_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		// obj is the server's message. OK closes the dialog; only after a successful send does it
		// spend energy and check badges.
		case Constants.TEACH_SEND_RESULT : // send teach success
			mv_dialog.setBackgroundResource(R.drawable.dialog_4);
			tv_dialog_title.setText(R.string.dialog_teach_confirm_title);
			tv_dialog_message.setText(obj != null ? obj.toString() : "");
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_default_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					// Energy is reread, lowered by ENERGY_MINUS_VALUE_TEACH and floored at 0, so a
					// stored value below the cost is saved as 0. Main is told to update its
					// display only if the write succeeded.
					if(isTeachSend == true){
						// 5표 감소
						my_energy = getPreferences(pref_key_my_energy, 0);
						my_energy -= Constants.ENERGY_MINUS_VALUE_TEACH;
						if(my_energy < 0) my_energy = 0;
						if(setPreferences(pref_key_my_energy, my_energy) == true){
							pref_val_my_energy = my_energy;
							if(getActivity() != null && getActivity() instanceof Main){
								((Main)getActivity()).handleMyEnergy(Constants.ENERGY_MINUS);
							}else{
								showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), 
										Gravity.CENTER, 0, 0);
							}
						}
						
						// When both badges that checkBadge can still award are held, the check is
						// skipped and only the sentences are cleared.
						if(pref_val_badge_king_of_teach == true && pref_val_badge_tiresome_teacher == true){
							request_sentence = null;
							response_sentence = null;
						}else{
							// badge 체크
							checkBadge();
						}
					}else{
						request_sentence = null;
						response_sentence = null;
					}
				}
			});
			// Back does what OK does.
			mDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener(){
				@Override
				public void onCancel(android.content.DialogInterface dialog) {
					btn_dialog_left.performClick();
				}
			});
			ll_btn_right.setVisibility(View.GONE);
			break;
		// obj holds the detection message built in getUrlAsyncTask. Continue leads to the confirm
		// step that sends, and cancel leads to one that only closes.
		case Constants.TEACH_DETECT : // language detected
			mv_dialog.setBackgroundResource(R.drawable.dialog_1);
			ll_dialog_head.setVisibility(View.VISIBLE);
			tv_dialog_title.setText(R.string.dialog_teach_detect_title);
			tv_dialog_message.setText(obj != null ? obj.toString() : getActivity().getApplication().getResources().getString(R.string.dialog_teach_detect_sentence));
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_teach_detect_continue);
			btn_dialog_left.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					changeDialogToConfirm(true);
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.dialog_teach_detect_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					changeDialogToConfirm(false);
				}
			});
			break;
		// Goes straight to the sending state without changing any text first.
		case Constants.TEACH_DETECT_RESULT :
			changeDialogToTeach();
			break;
		}

		// The dialog takes 90% of the screen width, or the width minus 20 on screens up to 320
		// pixels. Example: 480 gives 432 and 320 gives 300.
		dialog_param_width = (int)(display_width*0.9);
		if(display_width <= 320) dialog_param_width = display_width - 20;
			
		mDialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(dialog_param_width, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		return mDialog;
	}
	
	/**
	 * Shows the transferring state, then builds the user's identity from the logged-in social
	 * network and posts the teach request. Any missing session, id or name leaves sns_result
	 * false, which ends with an auth-error toast and the dialog closed instead of a request.
	 */
	private void changeDialogToTeach(){
		ll_dialog_head.setVisibility(View.GONE);
		tv_dialog_message.setText(R.string.dialog_default_transferring);
		ll_btn_left.setVisibility(View.GONE);
		ll_btn_right.setVisibility(View.GONE);
		stopDialogIndicator(View.VISIBLE);
		frameAnimation.start();
		mv_dialog.setBackgroundResource(R.drawable.dialog_7);

		String postPara = null;
		
		// 1.snsauth
		// 인증된 사용자인지에 따라 다르게 작업 한다.
		boolean sns_result = false;
		// With no sns type, sns_result stays false and nothing is sent.
		if(val_sns_type != null){
			if(val_sns_type.equals(fb_st)){
				// facebook
				sns_result = true;
				postPara = "st" + "=" + val_sns_type;
				if(sns_result == true && postPara != null){
					// The Facebook client is created on first use with the app id from
					// AuthSNSLoginActivity and is kept for later sends.
					if(facebook == null){
						sns_result = false;
						facebook = new Facebook(getActivity(), AuthSNSLoginActivity.getFaceBookAppId());	
					}

					// get access token, the most important part
					if(facebook != null){
						if(!facebook.isSessionValid()){
							// check pref
							pref_val_fb_access_token = getPreferences(pref_key_fb_access_token, null);
							pref_val_fb_access_expires = getPreferences(pref_key_fb_access_expires, -1L);
							// An invalid session is restored from the stored token and expiry; an
							// empty token, the "IsLogOut" marker or an expiry of -1 leaves the
							// session invalid.
							if(pref_val_fb_access_token != null && !"".equals(pref_val_fb_access_token) && 
									!"IsLogOut".equals(pref_val_fb_access_token) && pref_val_fb_access_expires != -1){
								facebook.setAccessToken(pref_val_fb_access_token);
								facebook.setAccessExpires(pref_val_fb_access_expires);
							}
						}
						
						if(facebook.isSessionValid()){
							sns_result = true;
							try {
								// The "me" graph request gives the id, sent as si, and the name,
								// sent URL-encoded as sn; a null response or an empty field ends
								// the identity check.
								String response = facebook.request("me");
								if(response == null) {
									sns_result = false;
								}else{
									JSONObject obj = Util.parseJson(response);
									if(obj != null){
										// id(si)
										String id = obj.getString("id");
										if(sns_result == true && id != null && !"".equals(id)){
											postPara += "&" + "si" + "=" + id;
										}else{
											sns_result = false;
										}
										// name(sn)
										String name = obj.getString("name");
										if(sns_result == true && name != null && !"".equals(name)){
											postPara += "&" + "sn" + "=" + URLEncoder.encode(name, "UTF-8");
										}else{
											sns_result = false;
										}
									}
								}
							} catch (FacebookError e) {
								e.printStackTrace();
							} catch (Exception e){
								sns_result = false;
							}
						}else{
							sns_result = false;
							postPara = null;
						}
					}
				}
			}else if(val_sns_type.equals(rn_st)){
				// renren
				sns_result = true;
				postPara = "st" + "=" + val_sns_type;
				if(sns_result == true && postPara != null){
					// The Renren client is created on first use with the API key, secret and app
					// id from AuthSNSLoginActivity.
					if(renren == null){
						sns_result = false;
						renren = new Renren(AuthSNSLoginActivity.getRenRenApiKey(), AuthSNSLoginActivity.getRenRenSecretKey(),
								AuthSNSLoginActivity.getRenRenAppId(), getActivity());	
					}

					// get access token, the most important part
					if(renren != null){
						if(renren.isSessionKeyValid()){
							try {
								sns_result = true;
								ArrayList<UserInfo> userInfos = renren.getUsersInfo(new UsersGetInfoRequestParam(null)).getUsersInfo();
								// Exactly one user record is expected; with none or several, no si
								// or sn is added and the request still goes out if sns_result is
								// true.
								if(userInfos != null && userInfos.size() == 1){
									UserInfo data = userInfos.get(0);
			            			if(data != null){
			            				// id(si)
			            				long id = data.getUid();
			            				// A uid of -1 counts as missing.
			            				if(sns_result == true && id != -1){
											postPara += "&" + "si" + "=" + id;
										}else{
											sns_result = false;
										}
			            				// name(sn)
			            				String name = data.getName();
			            				if(sns_result == true && name != null && !"".equals(name)){
											postPara += "&" + "sn" + "=" + URLEncoder.encode(name, "UTF-8");
										}else{
											sns_result = false;
										}
			            			}
								}
							} catch (Exception e){
								sns_result = false;
							} catch (Throwable e) {
								sns_result = false;
							}
						}else{
							sns_result = false;
							postPara = null;
						}
					}
				}
			}
		}
		
		// Null sentences are sent as empty strings. Example: a Facebook user named Ann Lee gives
		// st, si and sn=Ann+Lee, then req, resp, uid, lc, os and av, where av falls back to the
		// bundled version string when none is stored.
		if(sns_result == true && postPara != null){
			try{
				// 2.teach
				postPara += "&" + "req" + "=" + URLEncoder.encode(request_sentence == null ? "" : request_sentence, "UTF-8");
				postPara += "&" + "resp" + "=" + URLEncoder.encode(response_sentence == null ? "" : response_sentence, "UTF-8");
				postPara += "&" + "uid" + "=" + pref_val_uid;
				postPara += "&" + "lc" + "=" + pref_val_nc_lang;
				postPara += "&" + "os" + "=" + os;
				postPara += "&" + "av" + "=" + getPreferences(getActivity().getApplication().getResources().getString(R.string.str_curr_version), 
						getActivity().getApplication().getResources().getString(R.string.app_current_version));

				getUrlAsyncTask task = new getUrlAsyncTask();
				task.execute("teach", 
						app_url, 
						postPara);
			}catch(Exception e){
				showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_default_error), Toast.LENGTH_SHORT), 
						Gravity.CENTER, 0, 0);
				// A failure while building the request closes the dialog with a generic error
				// toast.
				mDialog.dismiss();
			}
		}else{
			showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_default_auth_error), Toast.LENGTH_SHORT), 
					Gravity.CENTER, 0, 0);
			mDialog.dismiss();
		}
	}
	
	/**
	 * Keeps the left button, which the detect dialog already made visible, and hides the right
	 * one. isOk decides whether OK sends or just closes.
	 */
	private void changeDialogToConfirm(final boolean isOk){
		ll_dialog_head.setVisibility(View.GONE);
		tv_dialog_message.setText(R.string.dialog_teach_detect_continue_sentence);
		btn_dialog_left.setText(R.string.dialog_default_ok);
		btn_dialog_left.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(isOk == true){
					changeDialogToTeach();
				}else{
					mDialog.dismiss();
				}
			}
		});
		ll_btn_right.setVisibility(View.GONE);
	}
	
	/**
	 * Acts only on ACTION_DOWN and returns true, so the image keeps every touch event. Once the
	 * nudger badge is held, taps on the image send nothing.
	 */
	View.OnTouchListener mHandler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				Message msg = null;
				switch(v.getId()){
				case R.id.mv_teach_user : 
					if(pref_val_badge_nudger == false){
						msg = handler.obtainMessage();
						msg.what = Constants.MANIAC_BADGE_NUDGER;
						// A String tag is sent with arg1 set to 1, which is what makes handler
						// look at the message at all.
						if(v.getTag() != null){
							if(v.getTag() instanceof String){
								msg.arg1 = 1;
								msg.obj = v.getTag().toString();
							}
						}else{
							msg.arg1 = 0;
							msg.obj = null;
						}
					}
					break;
				default :
					msg.what = -1;
					msg.arg1 = 0;
					break;
				}
				if(msg != null){
					boolean rtMsg = handler.sendMessage(msg);
					Log.v(TAG, "mHandler ==> rtMsg:" + rtMsg);
				}
			}
			return true;
		}
	};
	
	/**
	 * Runs on the main thread. arg1 == 1 marks success or a badge event, 0 a failure; a null
	 * message just closes a showing dialog.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if(msg == null){
				if(mDialog != null && mDialog.isShowing()) mDialog.dismiss();
			}else{
				// for badges && hidden(nudger)
				if(msg.arg1 == 1){
					int increased_bottle_val = 0;
					switch(msg.what){
					case Constants.MANIAC_BADGE_NUDGER :
						// check 15 time
						if(pref_val_badge_nudger == false && msg.obj instanceof String){
							String tag = msg.obj.toString();
							// The first tap stores the tag as the nudger key with a count of 1. A
							// tap with a different stored tag resets the key and the count to 1.
							// Reaching MANIAC_BADGE_NUDGER_COUNT sets the nudger flag and collects
							// the badge.
							if(pref.contains(pref_key_badge_nudger_key) == false){
								// insert
								if(setPreferences(pref_key_badge_nudger_key, tag) == true){
									setPreferences(pref_key_badge_nudger_cnt, 1);
								}
							}else{
								pref_val_badge_nudger_key = getPreferences(pref_key_badge_nudger_key, null);
								if(pref_val_badge_nudger_key.equals(tag)){
									// update
									int count = getPreferences(pref_key_badge_nudger_cnt, 0);
									setPreferences(pref_key_badge_nudger_cnt, count++);
									if(count >= Constants.MANIAC_BADGE_NUDGER_COUNT){
										// nudger badge
										if(setPreferences(pref_key_badge_nudger, "Y") == true && dbBadgeHandler != null){
											try {
												BadgeData badge = dbBadgeHandler.getBadgeInfoByNum(new String[] { String.valueOf(Constants.MANIAC_BADGE_NUDGER) });
												if(badge != null && "Y".equals(badge.getCollect()) == false){
													int my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC),
															String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"});
													badge.setSort(my_collected_badges + 1);
													badge.setCollect("Y");
													int result_db_updated = dbBadgeHandler.updateBadgeForCollect(badge, 
															new String[]{String.valueOf(Constants.MANIAC_BADGE_NUDGER),"N"});
													if(result_db_updated > 0){
														// The nudger key is removed only after the database
														// update changed a row.
														clearPreferences(pref_key_badge_nudger_key);
														if(badge.getBottle() > 0) increased_bottle_val = badge.getBottle();
														
														// bottle
														my_bottle = getPreferences(pref_key_my_bottle, 0);
														my_bottle += increased_bottle_val;
														if(my_bottle > Constants.ENERGY_BOTTLE_MAXIMUM) my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM; // 병 최대 수량
														if(setPreferences(pref_key_my_bottle, my_bottle) == true){
															pref_val_my_bottle = my_bottle;
															badge.setBottle_toast(increased_bottle_val);
														}
														// popup
														if(getActivity() != null && getActivity() instanceof Main){
															Dialog popup_badge = ((Main)getActivity()).onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
															if(popup_badge != null && !popup_badge.isShowing()) popup_badge.show();
														}else{
															showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), 
																	Gravity.CENTER, 0, 0);
														}
													}
												}
											} catch (Exception e) {
											}
										}
						           	}else{
						           		setPreferences(pref_key_badge_nudger_cnt, count);
						           	}
								}else{
									// reset
									if(setPreferences(pref_key_badge_nudger_key, tag) == true){
										setPreferences(pref_key_badge_nudger_cnt, 1);
									}
								}
							}
						}
						break;
					// isTeachSend is set before the result dialog is built so its OK will spend
					// energy. The editors are cleared and a ".../teach/send/ok" page view is
					// recorded when the network is up.
					case Constants.TEACH_SEND_RESULT : // send teach success
						isTeachSend = true;
						onCreateCustomDialog(Constants.TEACH_SEND_RESULT, msg.obj.toString()).show();
						et_request_sentence.setText("");
						et_response_sentence.setText("");
						if(getActivity() != null && isNetwork() == true){
							String tracker_pageview = getActivity().getApplication().getResources().getString(R.string.ga_pageview_prefix)
									+ device_lang + "/teach/send/ok";
							dispatchGATracker(tracker_pageview);
						}
						break;
					// The processing dialog is closed and reopened as the detect dialog carrying
					// the message from the task.
					case Constants.TEACH_DETECT_RESULT : // another language detected in the teach sentence
						if(mDialog.isShowing()) mDialog.dismiss();
						onCreateCustomDialog(Constants.TEACH_DETECT, msg.obj.toString()).show();
						break;
					}
				}else{
					switch(msg.what){
					// isTeachSend is cleared so the OK spends nothing. A dialog that is still
					// showing is rewritten in place with an OK that only closes it; otherwise a
					// result dialog is built.
					case Constants.TEACH_SEND_RESULT : // send teach failed, confirm dialog
						isTeachSend = false;
						String str = "";
						if(msg.obj != null) str = msg.obj.toString();
						if(mDialog.isShowing()){
							mv_dialog.setBackgroundResource(R.drawable.dialog_4);
							tv_dialog_title.setText(R.string.dialog_teach_confirm_title);
							tv_dialog_message.setText(str);
							ll_btn_left.setVisibility(View.VISIBLE);
							btn_dialog_left.setText(R.string.dialog_default_ok);
							btn_dialog_left.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									mDialog.dismiss();
								}
							});
							ll_btn_right.setVisibility(View.GONE);
						}else{
							onCreateCustomDialog(Constants.TEACH_SEND_RESULT, str).show();
						}
						break;
					case Constants.TEACH_DETECT_RESULT : // 교시문장의 언어 검출 다이얼로그. 실패임.
						// Detection reports no mismatch when the language matches, is unknown or
						// is not listed, and the request is sent anyway.
						changeDialogToTeach();
						break;
					}
				}
			}
		}
    };
    
    /**
     * Reads and trims both editors into request_sentence and response_sentence, which
     * changeDialogToTeach and checkBadge use later. Checks run in order: Main host, network,
     * non-empty request, non-empty reply, login, then enough energy for one send; only then does
     * the confirm dialog open.
     */
    View.OnClickListener bHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_teach_send : 
				// The tab bar is shown again because tapping send clears both editors' focus.
				tab_widget.setVisibility(View.VISIBLE);
				if(getActivity() != null && getActivity() instanceof Main){
					et_request_sentence.clearFocus();
					et_response_sentence.clearFocus();
					request_sentence = et_request_sentence.getText().toString().trim();
					response_sentence = et_response_sentence.getText().toString().trim();
					if(isNetwork() == true) {
						if(request_sentence.equals("")){
							showToast(Toast.makeText(getActivity(), 
									getActivity().getApplication().getResources().getString(R.string.toast_teach_request), Toast.LENGTH_SHORT), 
									Gravity.CENTER, 0, 0);
						}else if(response_sentence.equals("")){
							showToast(Toast.makeText(getActivity(), 
									getActivity().getApplication().getResources().getString(R.string.toast_teach_response), Toast.LENGTH_SHORT), 
									Gravity.CENTER, 0, 0);
						}else{
							if(isAuthUser == false){
								onCreateCustomDialog(Constants.AUTH_REQUIRED).show();
							}else{
								// 에너지 체크
								if(((Main)getActivity()).getMyEnergy() < Constants.ENERGY_MINUS_VALUE_TEACH){
									((Main)getActivity()).onCreateEnergyPopup(Constants.ENERGY_POPUP_LACK_OF_ENERGY).show();
								}else{
									onCreateCustomDialog(v.getId()).show();
								}
							}
						}
					}else{
						showToast(Toast.makeText(getActivity(), 
								getActivity().getApplication().getResources().getString(R.string.str_network_error), Toast.LENGTH_SHORT), 
								Gravity.CENTER, 0, 0);
					}
				}else{
					showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), 
							Gravity.CENTER, 0, 0);
				}
				break;
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item){
		boolean result = true;
		switch (item.getItemId()){
		// The menu item clears both editors but not the stored sentences or any chat hand-over.
		case R.id.hdw_menu_teach_clear : 
			et_request_sentence.setText("");
			et_response_sentence.setText("");
			break;
		default : 
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * These wrappers pass this fragment's preference file to Commons; the overload is chosen by
	 * the default's type, for example 0 for int, -1L for long and null for String.
	 */
	private boolean isNetwork(){
		return Commons.isNetwork(getActivity());
	}

	private boolean setPreferences(String key, String val){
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
	
	private boolean isPreferencesYN(String key){
		return Commons.isPreferencesYN(pref, key);
	}
	
	private void showToast(Toast toast, int gravity, int x, int y){
		Commons.showToast(toast, gravity, x, y);
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Log.v(TAG, "1.onAttach invoked...");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Log.v(TAG, "2.onCreate invoked...");
		
		// Needed for onOptionsItemSelected to receive the clear item.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Log.v(TAG, "5.onStart invoked...");
	}
	
	@Override
	public void onResume(){
		super.onResume();
		Log.v(TAG, "6.onResume invoked...");
		
		// Preference-backed state is reloaded on every resume, so a login or language change made
		// elsewhere is seen when the user returns.
		initFragment();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Log.v(TAG, "7.onPause invoked...");
	}
	
	@Override
	public void onStop(){
		super.onStop();
		Log.v(TAG, "8.onStop invoked...");
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		Log.v(TAG, "9.onDestroyView invoked...");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.v(TAG, "10.onDestroy invoked...");
		// Ends the analytics session that setGATracker started.
		if(tracker != null) tracker.stopSession();
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		Log.v(TAG, "11.onDetach invoked...");
	}
	
	/**
	 * Nothing is written to the bundle and super is not called; state lives in the retained fields
	 * and shared preferences.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState){
	}
	
	@Override
	public void setRetainInstance(boolean retain){
		super.setRetainInstance(retain);
		Log.v(TAG, "setRetainInstance invoked...");
	}
	
	@Override
	public void setTargetFragment(Fragment fragment, int requestCode){
		super.setTargetFragment(fragment, requestCode);
		Log.v(TAG, "setTargetFragment invoked...");	
	}
	
	/**
	 * Reloads the seven teach-tier flags and the king-of-teach flag that checkBadge tests.
	 */
	private void getCommonBadgeTeachYN(){
		pref_val_badge_teach_1 = isPreferencesYN(pref_key_badge_teach_1);
		pref_val_badge_teach_2 = isPreferencesYN(pref_key_badge_teach_2);
		pref_val_badge_teach_3 = isPreferencesYN(pref_key_badge_teach_3);
		pref_val_badge_teach_4 = isPreferencesYN(pref_key_badge_teach_4);
		pref_val_badge_teach_5 = isPreferencesYN(pref_key_badge_teach_5);
		pref_val_badge_teach_6 = isPreferencesYN(pref_key_badge_teach_6);
		pref_val_badge_teach_7 = isPreferencesYN(pref_key_badge_teach_7);
		pref_val_badge_king_of_teach = isPreferencesYN(pref_key_badge_king_of_teach);
	}
	
	/**
	 * Rereads login state and the language preference. The uuid is loaded only while still null,
	 * and the uid only until a usable one is found; "null", "0" or an empty uid is deleted from
	 * preferences. The teach-tier flags are reloaded only while the king-of-simsimi badge is not
	 * held.
	 */
	private void initFragment(){
		isSNSAuth(getFragmentManager().findFragmentByTag("Talk").getTargetFragment().getArguments());

		pref_val_nc_lang = getPreferences(pref_key_nc_lang, null);
        if(pref_val_uuid == null) pref_val_uuid = getPreferences(pref_key_uuid, null);
        
        if(isCertUser == false){
        	if(pref.contains(pref_key_uid) == true){
            	pref_val_uid = getPreferences(pref_key_uid, null);
            	if(pref_val_uid == null || "null".equals(pref_val_uid) || "0".equals(pref_val_uid) || pref_val_uid.length() <= 0){
            		isCertUser = false;
            		clearPreferences(pref_key_uid);
            		pref_val_uid = null;
            	}else{
            		isCertUser = true;
            	}
    		}else{
    			isCertUser = false;
    		}
        }
		
        setSentence();

    	// badge for teach
        pref_val_badge_teach_cnt = getPreferences(pref_key_badge_teach_cnt, 0); // before tab counting, it will be counted at checkBadge()
        
        pref_val_badge_king_of_simsimi = isPreferencesYN(pref_key_badge_king_of_simsimi);
        if(pref_val_badge_king_of_simsimi == false){
        	getCommonBadgeTeachYN();
        }
        
        pref_val_badge_tiresome_teacher = isPreferencesYN(pref_key_badge_tiresome_teacher);
        pref_val_badge_nudger = isPreferencesYN(pref_key_badge_nudger);
	}
	
	@Override
	public Loader<Void> onCreateLoader(int id, Bundle bundle) {
		Log.v(TAG, "onCreateLoader invoked...");
		// The loader only exists to satisfy the callbacks; its background step returns null.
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
		Log.v(TAG, "onLoadFinished invoked...");
	}
	
	@Override
	public void onLoaderReset(Loader<Void> loader) {
		Log.v(TAG, "onLoaderReset invoked...");
	}

	// for valid Keyboard when tabbar(tab_widget) was invisible by keyboard   
	class SoftInputResultReceiver1 extends ResultReceiver{

		/**
		 * Results come through the request editor's handler, which is the main thread while the
		 * editor is attached.
		 */
		public SoftInputResultReceiver1(){
			super(et_request_sentence.getHandler());
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			// The keyboard result sets tab bar visibility and moves focus: shown hides the tabs
			// and focuses the editor, hidden shows them and drops focus.
			if (resultCode == InputMethodManager.RESULT_SHOWN) { // input method shown
				tab_widget.setVisibility(View.GONE);
				et_request_sentence.requestFocus();
			} else if (resultCode == InputMethodManager.RESULT_HIDDEN) { // input method hidden
				tab_widget.setVisibility(View.VISIBLE);
				et_request_sentence.clearFocus();
			} else if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) { // input method was already hidden
				tab_widget.setVisibility(View.VISIBLE);
			} else if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) { // input method was already shown
				tab_widget.setVisibility(View.GONE);
			}

		}
	}
	
	// for valid Keyboard when tabbar(tab_widget) was invisible by keyboard
	class SoftInputResultReceiver2 extends ResultReceiver{

		/**
		 * Same as SoftInputResultReceiver1, but bound to and moving focus on the response editor.
		 */
		public SoftInputResultReceiver2(){
			super(et_response_sentence.getHandler());
		}
		
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
			if (resultCode == InputMethodManager.RESULT_SHOWN) { // input method shown
				tab_widget.setVisibility(View.GONE);
				et_response_sentence.requestFocus();
			} else if (resultCode == InputMethodManager.RESULT_HIDDEN) { // input method hidden
				tab_widget.setVisibility(View.VISIBLE);
				et_response_sentence.clearFocus();
			} else if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) { // input method was already hidden
				tab_widget.setVisibility(View.VISIBLE);
			} else if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) { // input method was already shown
				tab_widget.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Takes three parameters in order: call type ("teach" or "teach_detect"), host and POST body.
	 * The fields keep the call type and message for onPostExecute.
	 */
	private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean>{

		String call_type = "", host = "", postPara = "", json = null, 
				json_result = "", json_msg = "";
		
		@Override
		protected void onPreExecute() {
			Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");
			// Set on the main thread before the background work starts, so confirm taps are
			// ignored from this point.
			isTransferring = true;
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");
			boolean result = false;
			call_type = params[0];
			host = params[1];
			postPara = params[2];
			
			try{
				String url = null;
				// "teach" builds the URL from the host plus "/app/aicr/teach.p"; "teach_detect"
				// ignores the host and uses a fixed translate address over plain HTTP.
				if("teach".equals(call_type)){
					url = host + "/app/aicr/" + call_type + ".p";
				}else if("teach_detect".equals(call_type)){
					url = "http://translate.google.com/translate_a/t";
				}

				if("teach".equals(call_type)){
					if(url != null){
						if(postPara != null){
							// The stored uuid goes along with the teach POST.
							json = HttpsConnection.OpenHttpsConnection(url, postPara, pref_val_uuid);
						}else{
							json = HttpsConnection.OpenHttpsConnection(url);
						}
					}
				}else if("teach_detect".equals(call_type)){
					if(url != null && postPara != null){
						json = HttpConnection.OpenHttpConnection(url, postPara, null, call_type);
					}
				}
				
				if(json == null || json.length() <= 0){
					result = false;
				}else{
					// Only a "result" of "200" counts as success. Either way the server's
					// non-empty "msg" is shown, or else a local default text. A missing "result"
					// field throws and ends with result false.
					if(call_type.equals("teach")){
						JSONObject cont = new JSONObject(json);
						json_result = cont.getString("result");
						if("200".equals(json_result)) {
							result = true;
							if(cont.has("msg") && cont.getString("msg") != null &&
									!"".equals(cont.getString("msg"))){
								json_msg = cont.getString("msg");
							}else{
								json_msg = getActivity().getApplication().getResources().getString(R.string.dialog_teach_sentence);
							}
						}else{
							result = false;
							if(cont.has("msg") && cont.getString("msg") != null &&
									!"".equals(cont.getString("msg"))){
								json_msg = cont.getString("msg");
							}else{
								json_msg = getActivity().getApplication().getResources().getString(R.string.toast_response_error);
							}
						}
					}else if("teach_detect".equals(call_type)){
						// get json 2 object
						String str_lang = null;
						// Element 2 of the returned array is read as the detected language code. A
						// missing code or one equal to the language preference leaves result
						// false, which handler treats as "go ahead and send".
						JSONArray data = new JSONArray(json);
            			// error check
            			Object obj = data.get(2);
            			if(obj instanceof String) str_lang = data.get(2).toString().toLowerCase();
            			
            			if(str_lang == null || pref_val_nc_lang.equals(str_lang)){
            				// go on
            			}else{
            				String[] arr_teach_detect_nc = 
            						getActivity().getApplication().getResources().getStringArray(R.array.arr_teach_detect_nc);
            				if(arr_teach_detect_nc.length <= 0){
            					// No check Language Code
            				}else{
            					String[] arr_teach_detect_vnc = 
            							getActivity().getApplication().getResources().getStringArray(R.array.arr_teach_detect_vnc);
            					// The detected code is looked up in arr_teach_detect_nc, and the
            					// label at the same index of arr_teach_detect_vnc goes into the
            					// message. Example: if the preference is "en" and "ko" is found at
            					// index 3, the message names entry 3 and result becomes true. A
            					// code not in the list leaves result false.
            					for(int i = 0; i < arr_teach_detect_nc.length; i++){
            						if(str_lang.equals(arr_teach_detect_nc[i])){
            							json_msg = getActivity().getApplication().getResources().getString(R.string.dialog_teach_detect_sentence);
					        			json_msg += BR + "Input : " + arr_teach_detect_vnc[i] + BR + BR;
					        			json_msg += "Continue? ";
            							result = true;
					        			break;
					        		}
					        	}
            				}
            			}
					}
				}
			} catch (MalformedURLException e){
				// On any exception, result keeps whatever value it had when the error was thrown.
				if(json != null) json = null;
			} catch (IOException e) {
				if(json != null) json = null;
			} catch (Exception e) {
				if(json != null) json = null;
			} finally {
				if(json != null) json = null;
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
			// A message is taken from handler if one of the same kind is already queued; otherwise
			// a fresh one is used, which gets its target when sent.
			Message message = null;
			if("teach".equals(call_type)){
				if(handler.hasMessages(Constants.TEACH_SEND_RESULT) == true) {
					message = handler.obtainMessage(Constants.TEACH_SEND_RESULT);
				}else{
					message = Message.obtain();
				}
			}else if("teach_detect".equals(call_type)){
				if(handler.hasMessages(Constants.TEACH_DETECT_RESULT) == true) {
					message = handler.obtainMessage(Constants.TEACH_DETECT_RESULT);
				}else{
					message = Message.obtain();
				}
			}
			if(result == true){
				message.arg1 = 1;
			}else{
				message.arg1 = 0;
			}
			if(call_type != null){
				if("teach".equals(call_type)) {
					message.what = Constants.TEACH_SEND_RESULT; // send teach result
					// An empty message is replaced by the default error text, so the result dialog
					// never opens blank.
					if("".equals(json_msg)){
						message.obj = getActivity().getApplication().getResources().getString(R.string.toast_response_error);
	                }else{
	                	message.obj = json_msg;
	                }
				}else if("teach_detect".equals(call_type)) {
					message.what = Constants.TEACH_DETECT_RESULT; 
					message.obj = json_msg;
				}
			}
			
			// dialog hides later~!!
			stopDialogIndicator(View.GONE);
			// Posted at the front of the queue so the result is handled before other pending
			// messages; isTransferring is cleared only after posting.
			handler.sendMessageAtFrontOfQueue(message);
			isTransferring = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
			isTransferring = false;
			stopDialogIndicator(View.GONE);
			if(mDialog.isShowing()) mDialog.dismiss();
		}
	}	
}
