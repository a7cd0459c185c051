/*
 * Runs the chat tab. A sentence typed into the input is posted in the background to the server's
 * request endpoint, and the reply is appended to the retained chat list. A Handler on the UI
 * thread then redraws the list and awards talk badges, bottles and the review prompt. The same
 * Handler takes teach, report and nudger messages and drives one shared Dialog, whose views are
 * reconfigured for each purpose. Badge progress lives in SharedPreferences and
 * DatabaseBadgeHandler, and initFragment reloads the in-memory flags on every resume, which also
 * consumes push extras from the host activity's intent. onActivityCreated must run first, and a
 * target fragment holding the tab widget must already be set.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.android.gameduihua.auth.AuthSNSLoginActivity;
import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.android.gameduihua.util.DatabaseBadgeHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Chat tab fragment: sends sentences to the chat server, shows the replies
 * and awards talk related badges.
 */
public class ChatContentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Void> {
	/*******************************************************************************************
	 Fragment log Tag
	 ********************************************************************************************/
	private static final String TAG = "ChatContentFragment";

	/*******************************************************************************************
	 Default parameter
	 ********************************************************************************************/
	// SharedPreferences parameter
	private SharedPreferences pref;
	/**
	 * Preference keys come from string resources in onActivityCreated. The pref_val_ fields cache
	 * values read under those keys, mostly in onResume.
	 */
	private String pref_key_uuid;
	private String pref_val_uuid;
	private String pref_key_uid;
	private String pref_val_uid;
	private String pref_key_vnc_lang;
	private String pref_val_vnc_lang;
	private String pref_key_nc_lang;
	/**
	 * Language code sent as the lc parameter. It is reread on every onResume, and while it is null
	 * sendRequestSentence shows the language toast instead of sending.
	 */
	private String pref_val_nc_lang;

	/**
	 * Base host for both calls. getUrlAsyncTask appends /app/aicr/request.p or /app/aicr/report.p
	 * to it.
	 */
	private String app_url;
	private String os;
	/**
	 * The two auth_sns values that isSNSAuth accepts as a logged-in SNS user.
	 */
	private String fb_st;
	private String rn_st;
	/**
	 * Default time zone ID, URL-encoded once in onActivityCreated, so an ID such as
	 * America/New_York is sent as America%2FNew_York. It stays empty if encoding fails.
	 */
	private String tz = "";
	private String market_place;

	/**
	 * Set in onResume when a usable uid is stored, and sendRequestSentence refuses to send while
	 * it is false. Once true it is not checked again.
	 */
	private boolean isCertUser = false;
	private boolean isFilter = false;
	private boolean isDeviceLanKor = false;
	private String device_lang = "ko";
	/**
	 * True while only the greeting row is shown, and chatLogDelete and goToChatShare refuse with
	 * an empty-chat toast in that state. The first successful reply clears it and clearListAdapter
	 * sets it again.
	 */
	private boolean isFirstChat = true;
	/**
	 * Replies counted toward the review prompt. The review dialog buttons move it below zero so
	 * the count has to climb again.
	 */
	private int talk_cnt_vendor = 0;
	/**
	 * Gate for reading push extras in onResume: 0 right after creation, 1 to 9 means check, 999
	 * means stop. getNoti also stores the parsed menu index here.
	 */
	private int int_c2dm_menu = 0;
	private InputMethodManager mgr;

	// GA (Google Analytics) parameter
	private GoogleAnalyticsTracker tracker;

	/**
	 * Screen size in pixels, captured once in onActivityCreated and used only to size the dialog.
	 */
	int display_width;
	int display_height;

	private FrameLayout fl_chat_content;
	/**
	 * Chat history. It survives recreation because the fragment is retained and onActivityCreated
	 * only creates it when null. The whole list is also passed to ChatShareActivity.
	 */
	private ArrayList<ChatData> chatList;
	private ListView list;
	private CustomAdapter adapter;
	private Button btn_send;
	private View tab_widget;
	private CustomEditText et_input;
	/**
	 * Sentence being sent. The Handler compares it for badges and then nulls it; on failure it is
	 * put back into the input.
	 */
	private String request_sentence;
	/**
	 * Preference keys that hand a sentence to the teach tab: the sentence key is set to Y and
	 * teach_request holds the text.
	 */
	private final String request_sentence_from_chat = "teach_request";
	private final String sentence = "sentence";
	/**
	 * Theme icon numbers passed into every new ChatData, with -1 when none applies. onResume sets
	 * at most one of the two to a theme number.
	 */
	private int img_icon_sim = -1;
	private int img_icon_hu = -1;
	private String[] str_chat_greeting_sentence_response = null;
	/**
	 * Picks the random greeting used as the first chat row.
	 */
	private SecureRandom rd = new SecureRandom();
	/**
	 * True from onPreExecute until onPostExecute or onCancelled. While true,
	 * preSendRequestSentence returns at once and a report click does not start a second task.
	 */
	private boolean isTransferring;

	// SNS AUTH parameter
	private boolean isAuthUser = false;
	/**
	 * Argument key looked up in the target fragment's arguments. It is also the extra name under
	 * which the SNS type is forwarded to ChatShareActivity.
	 */
	private final String key_sns_type = "auth_sns";
	private String val_sns_type = null;

	/**
	 * Set by getNoti when c2dm_div equals talkNoti, so the push text becomes a chat row instead of
	 * opening a web popup. clearNoti resets it.
	 */
	private boolean isTalkNoti = false;

	private int my_energy;
	/**
	 * Bottle total read from preferences before each award, raised, capped at
	 * ENERGY_BOTTLE_MAXIMUM and written back. pref_val_my_bottle keeps the value last written.
	 */
	private int my_bottle;
	private int pref_val_my_energy;
	private int pref_val_my_bottle;
	private String c2dm_menu;
	private String c2dm_msg;
	private String c2dm_pop_url;
	private String c2dm_title;
	private final String c2dm_div_info = "infoNoti";
	private final String c2dm_div_talk = "talkNoti";

	// common dialog parameter
	private Dialog mDialog;
	/**
	 * Bottle rewards per badge from a string array. Badge number n reads entry n-1, parsed with
	 * Integer.parseInt.
	 */
	private String[] arr_bottle = null;
	private LayoutInflater mInflater;
	private Display defaultDisplay;

	/**
	 * One inflated layout reused by every dialog. onCreateCustomDialog rewrites its image, texts,
	 * button visibility and listeners on each call, so each case must set the listener of every
	 * button it shows.
	 */
	private View dialogLayout;
	private int dialog_param_width;
	private ImageView mv_dialog;
	private LinearLayout ll_dialog_head;
	private TextView tv_dialog_title;
	private TextView tv_dialog_message;
	private LinearLayout ll_btn_left;
	private Button btn_dialog_left;
	private LinearLayout ll_btn_right;
	private Button btn_dialog_right;
	private LinearLayout ll_dialog_indicator;
	private ImageView spin_animation;
	private AnimationDrawable frameAnimation;

	/**
	 * Null when the badge database could not be opened. All badge awards in the Handler are then
	 * skipped.
	 */
	private DatabaseBadgeHandler dbBadgeHandler = null;
	private String pref_key_my_energy;
	private String pref_key_my_bottle;
	private String pref_key_badge_king_of_simsimi;
	private String pref_key_badge_king_of_talk;
	private String pref_key_badge_talk_cnt;
	/**
	 * Total successful replies, loaded by initFragment and raised and stored on each reply. It
	 * drives the talk badge tiers.
	 */
	private int pref_val_badge_talk_cnt = 0;
	private String pref_key_badge_talk_1;
	private String pref_key_badge_talk_2;
	private String pref_key_badge_talk_3;
	private String pref_key_badge_talk_4;
	private String pref_key_badge_talk_5;
	private String pref_key_badge_talk_6;
	private String pref_key_badge_talk_7;
	private String pref_key_badge_broken_record;
	private String pref_key_badge_gasbag;
	private String pref_key_badge_foul_mouthed;
	private String pref_key_badge_nudger;
	private String pref_key_badge_nudger_key;
	private String pref_key_badge_nudger_cnt;
	private boolean pref_val_badge_king_of_simsimi;
	private boolean pref_val_badge_king_of_talk;
	private boolean pref_val_badge_talk_1;
	private boolean pref_val_badge_talk_2;
	private boolean pref_val_badge_talk_3;
	private boolean pref_val_badge_talk_4;
	private boolean pref_val_badge_talk_5;
	private boolean pref_val_badge_talk_6;
	private boolean pref_val_badge_talk_7;
	private boolean pref_val_badge_broken_record;
	private boolean pref_val_badge_gasbag;
	private boolean pref_val_badge_foul_mouthed;
	private boolean pref_val_badge_nudger;
	private String pref_val_badge_nudger_key;
	/**
	 * Count of consecutive identical sentences, counting the first one. Reaching 5 awards the
	 * broken record badge. prev_request_sentence holds the text being compared.
	 */
	private int chat_repeat_cnt = 1;
	private String prev_request_sentence = "";
	/**
	 * Written in doInBackground from the reply's slang field and read by the Handler. It is reset
	 * once the foul mouthed badge is awarded.
	 */
	private boolean isFoulMouthed = false;

	/*******************************************************************************************
	 Default Constructor
	 ********************************************************************************************/
	public ChatContentFragment() {
		Log.d(TAG, "Constructor");
		// An empty Bundle is set so getArguments() returns a non-null Bundle for this instance.
		setArguments(new Bundle());
	}

	/**
	 * Only logs the tag. Unlike the no-argument constructor, it sets no arguments Bundle.
	 */
	public ChatContentFragment(String tag) {
		Log.d(TAG, "Constructor: tag=" + tag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "3.onCreateView invoked...");

		// Inflated without attaching; the fragment manager adds the view to the container itself.
		return inflater.inflate(R.layout.chat, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "4.onActivityCreated invoked...");

		// With the instance retained, fields such as chatList, talk_cnt_vendor and the badge
		// counters survive activity recreation, while views are looked up again below.
		setRetainInstance(true);

		this.mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// MODE_MULTI_PROCESS asks the platform to reload the file when another process has written
		// to it.
		pref = getActivity().getSharedPreferences(
				getActivity().getApplication().getResources().getString(R.string.str_shared_pref_name),
				Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);

		pref_key_uuid = getActivity().getApplication().getResources().getString(R.string.uuid);
		pref_key_uid = getActivity().getApplication().getResources().getString(R.string.uid);

		this.app_url = getActivity().getApplication().getResources().getString(R.string.str_app_url);
		this.market_place = getActivity().getApplication().getResources().getString(R.string.app_install_market_place);
		// Lowercased and trimmed language code such as ko. It decides the input length limit and
		// is part of every Analytics page path.
		this.device_lang = getActivity().getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase()
				.trim();
		this.isDeviceLanKor = "ko".equals(device_lang);

		// Only the first creation builds the list and zeroes the review counter. A retained
		// instance keeps both.
		if (this.chatList == null) {
			this.chatList = new ArrayList<ChatData>();
			this.talk_cnt_vendor = 0;
		}
		// One random entry of this array becomes the first chat row, in onResume and in
		// clearListAdapter.
		this.str_chat_greeting_sentence_response = getResources().getStringArray(R.array.greetings);

		this.pref_key_nc_lang = getActivity().getApplication().getResources().getString(R.string.lang_nc);

		this.mInflater = getActivity().getLayoutInflater();
		this.defaultDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.display_width = defaultDisplay.getWidth();
		this.display_height = defaultDisplay.getHeight();

		fb_st = getActivity().getApplication().getResources().getString(R.string.fb_str_st);
		rn_st = getActivity().getApplication().getResources().getString(R.string.rn_str_st);

		// =============================
		// Chatting Contents
		// =============================
		fl_chat_content = (FrameLayout) getActivity().findViewById(R.id.fl_chat_content);
		// Touches on the chat area or the list hide the keyboard. Returning false leaves the event
		// to the view, so scrolling still works.
		fl_chat_content.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hiddenKeyboard();
				return false;
			}
		});

		list = (ListView) getActivity().findViewById(R.id.listview_chat);
		list.setDivider(null);
		// setOverScrollMode exists only from API 9, so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		list.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hiddenKeyboard();
				return false;
			}
		});

		this.btn_send = (Button) getActivity().findViewById(R.id.btn_chat_send);
		this.btn_send.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_chat_sends));
		this.btn_send.setTextColor(getResources().getColor(R.color.chat_btn_txt_color_white));
		this.btn_send.setOnClickListener(this.bHandler);

		// The tab bar belongs to the target fragment's view, so setTargetFragment must be called
		// and that view created before this point. The input field and the keyboard receiver hide
		// this bar while the keyboard is up.
		tab_widget = getTargetFragment().getView().findViewById(android.R.id.tabs);

		this.et_input = (CustomEditText) getActivity().findViewById(R.id.et_chat_input);
		// CustomEditText receives direct references to the send button and the tab bar.
		this.et_input.btn_chat_send = btn_send;
		this.et_input.tab_widget = tab_widget;

		this.et_input.setInputType(InputType.TYPE_CLASS_TEXT);
		// Korean-locale devices get a limit of 120 characters and others 250. The length filter
		// truncates both typing and pasting at that size.
		int maxLength = 120;
		if (this.isDeviceLanKor) {
			maxLength = 120;
		} else {
			maxLength = 250;
		}
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(maxLength);
		this.et_input.setFilters(filterArray);

		// Done or Enter sends the sentence. Returning false lets the editor's default handling
		// continue.
		this.et_input.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					preSendRequestSentence();
				}
				return false;
			}
		});
		// Gaining focus shows the keyboard and losing it hides it. preSendRequestSentence relies
		// on this when it clears focus before sending.
		this.et_input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v != null && v.getId() == R.id.et_chat_input) {
					if (hasFocus) {
						showKeyboard();
					} else {
						hiddenKeyboard();
					}
				}
			}
		});

		// Inflated once here; every later dialog only reconfigures these views.
		dialogLayout = this.mInflater.inflate(R.layout.custom_dialog, (ViewGroup) getActivity().findViewById(R.id.ll_dialog_main));
		this.mv_dialog = (ImageView) dialogLayout.findViewById(R.id.mv_dialog);
		this.ll_dialog_head = (LinearLayout) dialogLayout.findViewById(R.id.ll_dialog_head);
		this.tv_dialog_title = (TextView) dialogLayout.findViewById(R.id.tv_dialog_title);
		this.tv_dialog_message = (TextView) dialogLayout.findViewById(R.id.tv_dialog_message);

		this.ll_btn_left = (LinearLayout) dialogLayout.findViewById(R.id.ll_btn_ok);
		this.btn_dialog_left = (Button) dialogLayout.findViewById(R.id.btn_dialog_ok);
		this.btn_dialog_left.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_commons));
		this.ll_btn_right = (LinearLayout) dialogLayout.findViewById(R.id.ll_btn_cancel);
		this.btn_dialog_right = (Button) dialogLayout.findViewById(R.id.btn_dialog_cancel);
		this.btn_dialog_right.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_commons));

		// One title-less Dialog with a transparent window background. Its content view is set
		// again at the end of each onCreateCustomDialog call.
		this.mDialog = new Dialog(getActivity());
		this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		this.ll_dialog_indicator = (LinearLayout) dialogLayout.findViewById(R.id.ll_indicator);
		this.spin_animation = (ImageView) dialogLayout.findViewById(R.id.mv_dialog_spin_animation);
		this.spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);
		// The spinner's background is the animation drawable, so it can be started and stopped
		// through frameAnimation.
		this.frameAnimation = (AnimationDrawable) spin_animation.getBackground();
		this.ll_dialog_indicator.setVisibility(View.GONE);

		// Analytics starts only when the network is up. dispatchGATracker retries the setup later
		// if the tracker is still null.
		if (isNetwork()) {
			setGATracker();
		}

		this.os = getActivity().getApplication().getResources().getString(R.string.str_app_param_os);
		try {
			this.tz = URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			this.tz = "";
		}

		arr_bottle = getActivity().getResources().getStringArray(R.array.arr_badge_bottle);
		// If the badge database fails to open, the handler stays null, a toast is shown and no
		// badge can be collected in this fragment.
		try {
			dbBadgeHandler = new DatabaseBadgeHandler(getActivity());
		} catch (Exception e) {
			dbBadgeHandler = null;
			showToast(Toast.makeText(getActivity(),
					getActivity().getResources().getString(R.string.toast_badge_db_error), Toast.LENGTH_SHORT), Gravity.CENTER,
					0, 0);
		}

		pref_key_badge_talk_cnt = getActivity().getApplication().getResources().getString(R.string.badge_talk_cnt);
		pref_key_badge_broken_record = getActivity().getApplication().getResources().getString(R.string.badge_broken_record);
		pref_key_badge_gasbag = getActivity().getApplication().getResources().getString(R.string.badge_gasbag);
		pref_key_badge_foul_mouthed = getActivity().getApplication().getResources().getString(R.string.badge_foul_mouthed);

		this.pref_key_my_energy = getActivity().getResources().getString(R.string.my_energy);
		this.pref_key_my_bottle = getActivity().getResources().getString(R.string.my_bottle);
		pref_key_badge_king_of_simsimi = getActivity().getApplication().getResources()
				.getString(R.string.badge_king_of_simsimi);
		pref_key_badge_talk_1 = getActivity().getApplication().getResources().getString(R.string.badge_talk_1);
		pref_key_badge_talk_2 = getActivity().getApplication().getResources().getString(R.string.badge_talk_2);
		pref_key_badge_talk_3 = getActivity().getApplication().getResources().getString(R.string.badge_talk_3);
		pref_key_badge_talk_4 = getActivity().getApplication().getResources().getString(R.string.badge_talk_4);
		pref_key_badge_talk_5 = getActivity().getApplication().getResources().getString(R.string.badge_talk_5);
		pref_key_badge_talk_6 = getActivity().getApplication().getResources().getString(R.string.badge_talk_6);
		pref_key_badge_talk_7 = getActivity().getApplication().getResources().getString(R.string.badge_talk_7);
		pref_key_badge_king_of_talk = getActivity().getApplication().getResources().getString(R.string.badge_king_of_talk);

		pref_key_badge_nudger = getActivity().getApplication().getResources().getString(R.string.badge_nudger);
		pref_key_badge_nudger_key = getActivity().getApplication().getResources().getString(R.string.badge_nudger_key);
		pref_key_badge_nudger_cnt = getActivity().getApplication().getResources().getString(R.string.badge_nudger_cnt);
	}

	/**
	 * Clears and then recomputes isAuthUser and val_sns_type from the auth_sns entry of target. It
	 * returns true only for a String equal to fb_st or rn_st. A null or empty Bundle or a
	 * non-String value leaves val_sns_type null, while a non-matching String is kept in
	 * val_sns_type with the result false.
	 */
	private boolean isSNSAuth(Bundle target) {
		this.isAuthUser = false;
		this.val_sns_type = null;
		if ((target != null && !target.isEmpty())) {
			if (target.containsKey(key_sns_type)) {
				Object obj = target.get(key_sns_type);
				if (obj != null && obj instanceof String) {
					this.val_sns_type = obj.toString();
					if (this.val_sns_type != null
							&& (this.val_sns_type.equals(this.fb_st) || this.val_sns_type.equals(this.rn_st))) {
						this.isAuthUser = true;
					}
				}
			}
		}
		return this.isAuthUser;
	}

	/*******************************************************************************************
	 Action Function
	 ********************************************************************************************/
	Handler handler = new Handler() {
		// The Handler is bound to the looper of the thread that constructs the fragment, normally
		// the UI thread. Besides the two result codes posted by getUrlAsyncTask, it handles teach,
		// report and nudger codes, and the same handler is given to CustomAdapter in
		// setListAdapter.
		@Override
		public void handleMessage(Message msg) {
			int increased_bottle_val = 0;
			int result_db_updated = -1;
			Dialog popup_badge = null;
			BadgeData badge = null;
			if (msg == null) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			} else {
				// Any message other than a nudger tap hides the keyboard and forgets the stored
				// nudger tag. The nudger streak therefore counts only taps with nothing else in
				// between.
				if (msg.what != Constants.MANIAC_BADGE_NUDGER) {
					hiddenKeyboard();
					clearPreferences(pref_key_badge_nudger_key);
				}
				// arg1 equal to 1 means the operation succeeded. Any other value goes to the
				// failure switch, which only handles the two result codes.
				if (msg.arg1 == 1) {
					int badge_num = -1;
					String update_pref_key = "";
					switch (msg.what) {
					case Constants.MANIAC_BADGE_NUDGER:
						// nudger badge: counts repeated taps on the same tag
						if (!pref_val_badge_nudger && msg.obj != null && msg.obj instanceof String) {
							String tag = msg.obj.toString();
							if (!pref.contains(pref_key_badge_nudger_key)) {
								if (setPreferences(pref_key_badge_nudger_key, tag)) {
									setPreferences(pref_key_badge_nudger_cnt, 1);
								}
							} else {
								pref_val_badge_nudger_key = getPreferences(pref_key_badge_nudger_key, null);
								if (pref_val_badge_nudger_key.equals(tag)) {
									int nudger_cnt = getPreferences(pref_key_badge_nudger_cnt, 0);
									setPreferences(pref_key_badge_nudger_cnt, nudger_cnt++);
									if (nudger_cnt >= Constants.MANIAC_BADGE_NUDGER_COUNT) {
										// The Y flag is written first. The badge row is then
										// fetched and collected only if it is not already marked
										// Y.
										if (setPreferences(pref_key_badge_nudger, "Y") && dbBadgeHandler != null) {
											try {
												badge = dbBadgeHandler.getBadgeInfoByNum(new String[] { String.valueOf(Constants.MANIAC_BADGE_NUDGER) });
												if (badge != null && !"Y".equals(badge.getCollect())) {
													int my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[] {
															String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y" });
													// New badges sort after those already collected:
													// with 4 collected basic and maniac badges, this one
													// gets sort 5.
													badge.setSort(my_collected_badges + 1);
													badge.setCollect("Y");

													// A positive updated-row count means this call
													// collected the badge. Only then is the tag cleared
													// and the reward given.
													if (dbBadgeHandler.updateBadgeForCollect(badge,
															new String[] { String.valueOf(Constants.MANIAC_BADGE_NUDGER), "N" }) > 0) {
														clearPreferences(pref_key_badge_nudger_key);
														if (badge.getBottle() > 0) {
															increased_bottle_val = badge.getBottle();
														}
														// Example: a stored total of 8 plus a badge worth 3
														// gives 11, which is cut down to
														// ENERGY_BOTTLE_MAXIMUM if it is larger.
														my_bottle = (int) getPreferences(pref_key_my_bottle, 0);
														my_bottle = my_bottle + increased_bottle_val;
														if (my_bottle > Constants.ENERGY_BOTTLE_MAXIMUM) {
															my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
														}
														if (setPreferences(pref_key_my_bottle, my_bottle)) {
															pref_val_my_bottle = my_bottle;
															badge.setBottle_toast(increased_bottle_val);
														}

														// The badge popup is built by the Main activity.
														// Under any other host a restart toast appears
														// instead.
														if (getActivity() != null && getActivity() instanceof Main) {
															popup_badge = ((Main) getActivity()).onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
															if (popup_badge != null && !popup_badge.isShowing()) {
																popup_badge.show();
															}
														} else {
															showToast(
																	Toast.makeText(getActivity(), getActivity().getResources()
																			.getString(R.string.toast_restart_error), Toast.LENGTH_SHORT),
																	Gravity.CENTER, 0, 0);
														}
													}
												}
											} catch (Exception e) {

											}
										}
									} else {
										setPreferences(pref_key_badge_nudger_cnt, nudger_cnt);
									}
								} else if (setPreferences(pref_key_badge_nudger_key, tag)) {
									setPreferences(pref_key_badge_nudger_cnt, 1);
								}
							}
						}
						break;
					case Constants.CHAT_CHAT_REQUEST_RESULT:
						// chat response received
						setListAdapter();
						adapter.notifyDataSetChanged();
						if (isFirstChat) {
							isFirstChat = false;
						}
						// The counter is raised in memory and then stored. The badge checks below
						// run only when storing worked and the badge database exists.
						pref_val_badge_talk_cnt += 1;
						boolean result = setPreferences(pref_key_badge_talk_cnt, pref_val_badge_talk_cnt);
						// This whole block is skipped once king of talk, broken record, gasbag and
						// foul mouthed are all held.
						if (!pref_val_badge_king_of_talk || !pref_val_badge_broken_record
								|| !pref_val_badge_gasbag || !pref_val_badge_foul_mouthed) {
							if (result && dbBadgeHandler != null) {
								if (!pref_val_badge_broken_record) {
									// Sending the same text five times in a row: the first send
									// sets prev and count 1, and the next four raise it to 5 and
									// award the badge. The streak then restarts with an empty
									// previous sentence.
									if (request_sentence.equals(prev_request_sentence)) {
										chat_repeat_cnt = chat_repeat_cnt + 1;
										if (chat_repeat_cnt >= 5 && setPreferences(pref_key_badge_broken_record, "Y")) {
											pref_val_badge_broken_record = true;
											badge_num = Constants.MANIAC_BADGE_BROKEN_RECORD;
											increased_bottle_val += Integer.parseInt(arr_bottle[Constants.MANIAC_BADGE_BROKEN_RECORD - 1]);
											chat_repeat_cnt = 1;
											prev_request_sentence = "";
										}
									} else {
										chat_repeat_cnt = 1;
										prev_request_sentence = request_sentence;
									}
								}

								// Needs 20 or more characters after the trim done in
								// preSendRequestSentence.
								if (!pref_val_badge_gasbag && request_sentence.length() >= 20
										&& setPreferences(pref_key_badge_gasbag, "Y")) {
									pref_val_badge_gasbag = true;
									badge_num = Constants.MANIAC_BADGE_GASBAG;
									increased_bottle_val += Integer.parseInt(arr_bottle[Constants.MANIAC_BADGE_GASBAG - 1]);
								}

								if (!pref_val_badge_foul_mouthed && isFoulMouthed
										&& setPreferences(pref_key_badge_foul_mouthed, "Y")) {
									pref_val_badge_foul_mouthed = true;
									badge_num = Constants.MANIAC_BADGE_FOUL_MOUTHED;
									increased_bottle_val += Integer.parseInt(arr_bottle[Constants.MANIAC_BADGE_FOUL_MOUTHED - 1]);
									isFoulMouthed = false;
								}

								// Talk tiers are tried only when no maniac badge was picked for
								// this reply. A tier is taken only if its flag is off and the
								// count is in its range, so at a count of 15 only talk_2 (badge 2)
								// qualifies; a lower tier missed while in its range is not offered
								// later. From 3000 up, the check uses king_of_talk being off
								// instead of an upper bound.
								if (badge_num < 0) {
									if (!pref_val_badge_talk_7 && pref_val_badge_talk_cnt >= 3000
											&& !pref_val_badge_king_of_talk) {
										badge_num = Constants.BADGE_TALK_BADGE_FINAL;
										update_pref_key = pref_key_badge_talk_7;
									} else if (!pref_val_badge_talk_6 && pref_val_badge_talk_cnt >= 1000
											&& pref_val_badge_talk_cnt < 3000) {
										badge_num = 20;
										update_pref_key = pref_key_badge_talk_6;
									} else if (!pref_val_badge_talk_5 && pref_val_badge_talk_cnt >= 500
											&& pref_val_badge_talk_cnt < 1000) {
										badge_num = 16;
										update_pref_key = pref_key_badge_talk_5;
									} else if (!pref_val_badge_talk_4 && pref_val_badge_talk_cnt >= 300
											&& pref_val_badge_talk_cnt < 500) {
										badge_num = 12;
										update_pref_key = pref_key_badge_talk_4;
									} else if (!pref_val_badge_talk_3 && pref_val_badge_talk_cnt >= 100
											&& pref_val_badge_talk_cnt < 300) {
										badge_num = 8;
										update_pref_key = pref_key_badge_talk_3;
									} else if (!pref_val_badge_talk_2 && pref_val_badge_talk_cnt >= 15
											&& pref_val_badge_talk_cnt < 100) {
										badge_num = 2;
										update_pref_key = pref_key_badge_talk_2;
									} else if (!pref_val_badge_talk_1 && pref_val_badge_talk_cnt >= 3
											&& pref_val_badge_talk_cnt < 15) {
										badge_num = 1;
										update_pref_key = pref_key_badge_talk_1;
									}
								}

								// One badge row is collected per reply, the one last assigned to
								// badge_num. The bottle rewards of the other maniac badges picked
								// in the same reply are still counted in increased_bottle_val.
								if (badge_num > 0) {
									try {
										badge = dbBadgeHandler.getBadgeInfoByNum(new String[] { String.valueOf(badge_num) });
										if (badge != null && !"Y".equals(badge.getCollect())) {
											int my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[] {
													String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y" });
											badge.setSort(my_collected_badges + 1);
											badge.setCollect("Y");

											result_db_updated = dbBadgeHandler.updateBadgeForCollect(badge,
													new String[] { String.valueOf(badge_num), "N" });
											// The talk flag and the badge's own bottle value are
											// applied only for badge numbers below 32. After the
											// flag is written, getCommonBadgeTalkYN reloads every
											// talk flag from preferences.
											if (result_db_updated > 0 && badge_num < 32) {
												if (setPreferences(update_pref_key, "Y")) {
													getCommonBadgeTalkYN();
												}
												if (badge.getBottle() > 0) {
													increased_bottle_val += badge.getBottle();
												}
											}
										}
									} catch (Exception e) {

									}

									// Bottles are credited and the popup shown only when the badge
									// row was updated by this reply.
									if (badge != null && result_db_updated > 0) {
										my_bottle = (int) getPreferences(pref_key_my_bottle, 0);
										my_bottle = my_bottle + increased_bottle_val;
										if (my_bottle > Constants.ENERGY_BOTTLE_MAXIMUM) {
											my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
										}
										if (setPreferences(pref_key_my_bottle, my_bottle)) {
											pref_val_my_bottle = my_bottle;
											badge.setBottle_toast(increased_bottle_val);
										}

										if (getActivity() != null && getActivity() instanceof Main) {
											popup_badge = ((Main) getActivity()).onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
											if (popup_badge != null && !popup_badge.isShowing()) {
												popup_badge.show();
											}
										} else {
											showToast(
													Toast.makeText(getActivity(), getActivity().getResources()
															.getString(R.string.toast_restart_error), Toast.LENGTH_SHORT),
													Gravity.CENTER, 0, 0);
										}
									}
								}
							}
						}
						// talk_cnt_vendor advances on every response. The review dialog appears
						// when it reaches exactly 25, and only for the "andro" market place.
						// Accepting the review sets it to -1, which needs 26 more responses to
						// reach 25 again. Declining sets it to -25, which needs 50.
						talk_cnt_vendor = talk_cnt_vendor + 1;
						if ("andro".equals(market_place) && talk_cnt_vendor == Constants.VENDOR_REVIEW_COUNT) {
							onCreateCustomDialog(Constants.CHAT_VENDOR_FOR_REVIEW).show();
						}
						// request_sentence is cleared only after the badge checks above, which
						// read it. setSendBtnStatus(0) then empties the input.
						request_sentence = null;
						et_input.setEnabled(true);
						setSendBtnStatus(0);
						// The page path is the prefix plus the language plus /talk/send/ok, for
						// example a path ending in ko/talk/send/ok.
						if (getActivity() != null && isNetwork()) {
							String tracker_pageview = getActivity().getApplication().getResources()
									.getString(R.string.ga_pageview_prefix)
									+ device_lang + "/talk/send/ok";
							dispatchGATracker(tracker_pageview);
						}
						break;
					case Constants.CHAT_REQUEST_TEACH:
						// teach request
						if (msg.obj != null && msg.obj instanceof String) {
							onCreateCustomDialog(Constants.CHAT_REQUEST_TEACH, msg.obj.toString()).show();
						}
						break;
					case Constants.CHAT_RESPONSE_REPORT:
						// report request
						if (msg.obj != null) {
							onCreateCustomDialog(Constants.CHAT_RESPONSE_REPORT, msg.obj).show();
						}
						break;
					case Constants.CHAT_RESPONSE_REPORT_RESULT:
						// report response
						String json_msg = "Success";
						// The text is Success when no message object came with the result.
						if (msg.obj != null) {
							json_msg = msg.obj.toString();
						}
						// If the report dialog is still open, showing the transferring text, it is
						// turned into the result view in place; otherwise a new result dialog is
						// built.
						if (mDialog.isShowing()) {
							mv_dialog.setBackgroundResource(R.drawable.report_2);
							tv_dialog_title.setText(R.string.dialog_chat_report_confirm_title);
							tv_dialog_message.setText(json_msg);
							ll_btn_left.setVisibility(View.VISIBLE);
							btn_dialog_left.setText(R.string.dialog_default_ok);
							btn_dialog_left.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialog.dismiss();
								}
							});
							ll_btn_right.setVisibility(View.GONE);
						} else {
							onCreateCustomDialog(Constants.CHAT_RESPONSE_REPORT_RESULT, json_msg).show();
						}

						if (getActivity() != null && isNetwork()) {
							String tracker_pageview = getActivity().getApplication().getResources()
									.getString(R.string.ga_pageview_prefix)
									+ device_lang + "/talk/Report/ok";
							dispatchGATracker(tracker_pageview);
						}
						break;
					}
				} else {
					switch (msg.what) {
					case Constants.CHAT_CHAT_REQUEST_RESULT:
						// The sent text goes back into the input, because setSendBtnStatus(1) had
						// replaced it with the transferring text. Status -1 restores the button
						// without clearing the input.
						et_input.setText(request_sentence);
						et_input.setEnabled(true);
						request_sentence = null;
						setSendBtnStatus(-1);
						showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources()
								.getString(R.string.toast_response_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
						break;
					case Constants.CHAT_RESPONSE_REPORT_RESULT:
						// onPostExecute attaches a message object only on success, so a failed
						// report shows Fail... here.
						String json_msg = "Fail...";
						if (msg.obj != null) {
							json_msg = msg.obj.toString();
						}
						if (mDialog.isShowing()) {
							mv_dialog.setBackgroundResource(R.drawable.report_2);
							tv_dialog_title.setText(R.string.dialog_chat_report_confirm_title);
							tv_dialog_message.setText(json_msg);
							ll_btn_left.setVisibility(View.VISIBLE);
							btn_dialog_left.setText(R.string.dialog_default_ok);
							btn_dialog_left.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialog.dismiss();
								}
							});
							ll_btn_right.setVisibility(View.GONE);
						} else {
							onCreateCustomDialog(Constants.CHAT_RESPONSE_REPORT_RESULT, json_msg).show();
						}
						break;
					}
				}
			}
		}
	};

	/*******************************************************************************************
	 Button Listener Handler
	 ********************************************************************************************/
	View.OnClickListener bHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// Only the send button is handled; clicks from other views do nothing.
			switch (v.getId()) {
			case R.id.btn_chat_send:
				preSendRequestSentence();
				break;
			}
		}
	};

	/**
	 * Ignored while a request is running. Non-empty trimmed text is sent after focus is cleared,
	 * which hides the keyboard through the focus listener. Blank input such as three spaces is
	 * wiped, the button is reset to black text and the keyboard is reopened.
	 */
	private void preSendRequestSentence() {
		if (this.isTransferring) {
			return;
		}
		request_sentence = this.et_input.getText().toString().trim();
		if (request_sentence.length() > 0) {
			this.et_input.clearFocus();
			sendRequestSentence(request_sentence);
		} else {
			this.et_input.setText("");
			this.request_sentence = null;
			this.btn_send.setSelected(false);
			this.btn_send.setTextColor(getResources().getColor(R.color.chat_btn_txt_color_black));
			this.et_input.requestFocus();
			showKeyboard();
		}
	}

	/**
	 * Checks in order: a certified user, no transfer running, a network, and a language. Each
	 * failed check only shows a toast, except a running transfer, which does nothing.
	 */
	private void sendRequestSentence(String request_sentence) {
		if (!isCertUser) {
			// show error
			showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources()
					.getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
		} else {
			if (!this.isTransferring) {
				if (isNetwork()) {
					if (this.pref_val_nc_lang == null) {
						// show error
						showToast(Toast.makeText(getActivity(),
								getActivity().getApplication().getResources().getString(R.string.toast_language_error),
								Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
					} else {
						// The ft parameter follows the filter toggle preference: 1 when it is Y,
						// otherwise 0.
						this.isFilter = isPreferencesYN(getActivity().getApplication().getResources()
								.getString(R.string.str_config_toggle_filter));
						String postPara = null;
						try {
							// Form body such as req=hi&uid=...&lc=...&tz=...&ft=0&os=...&av=....
							// Only req is encoded here, since tz was encoded in onActivityCreated.
							// av is the stored current version or the resource default.
							postPara = "req=" + URLEncoder.encode(request_sentence, "UTF-8");
							postPara += "&uid=" + this.pref_val_uid;
							postPara += "&lc=" + this.pref_val_nc_lang;
							postPara += "&tz=" + this.tz;
							postPara += "&ft=" + (this.isFilter ? "1" : "0");
							postPara += "&os=" + this.os;
							postPara += "&av="
									+ getPreferences(getActivity().getApplication().getResources()
											.getString(R.string.str_curr_version),
											getActivity().getApplication().getResources()
													.getString(R.string.app_current_version));

							if (postPara != null && !"".equals(postPara)) {
								// The input is disabled before the task starts. The parameters are
								// the call type, host, form body and raw sentence, in that order.
								setSendBtnStatus(1);
								new getUrlAsyncTask().execute(new String[] { "request", this.app_url, postPara, request_sentence });
							} else {
								showToast(Toast
										.makeText(
												getActivity(),
												getActivity().getApplication().getResources()
														.getString(R.string.toast_response_error), Toast.LENGTH_SHORT),
										Gravity.CENTER, 0, 0);
							}
						} catch (Exception e) {

						}
					}
				} else {
					showToast(Toast.makeText(getActivity(),
							getActivity().getApplication().getResources().getString(R.string.toast_network_error),
							Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
				}
			}
		}
	}

	/**
	 * A new CustomAdapter is created on each call, sharing chatList and the handler. Selection
	 * moves to the last row, and transcript mode keeps later rows scrolled into view.
	 */
	private void setListAdapter() {
		this.adapter = new CustomAdapter(getActivity(), R.layout.list_item, chatList, this.handler);
		list.setAdapter(adapter);
		list.setSelection(chatList.size() - 1);
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	}

	/**
	 * Empties the history and seeds a random greeting at position 0, then marks the chat as empty
	 * so clear and share refuse. The adapter must already exist.
	 */
	private void clearListAdapter() {
		chatList.clear();
		chatList.add(
				new ChatData(0, "", str_chat_greeting_sentence_response[rd.nextInt(str_chat_greeting_sentence_response.length)],
						null, this.img_icon_sim, this.img_icon_hu));
		adapter.notifyDataSetChanged();
		this.isFirstChat = true;
	}

	/**
	 * Stops the spinner if it is running and sets the indicator's visibility to flag. onPreExecute
	 * passes VISIBLE and then starts the animation itself.
	 */
	private void stopDialogIndicator(int flag) {
		if (this.frameAnimation != null && this.frameAnimation.isRunning()) {
			this.frameAnimation.stop();
		}
		if (this.ll_dialog_indicator != null) {
			this.ll_dialog_indicator.setVisibility(flag);
		}
	}

	/**
	 * Asks the IME to hide with a receiver that adjusts the tab bar when the IME answers. The tab
	 * bar is also shown at once, so it comes back even if no result arrives.
	 */
	public void hiddenKeyboard() {
		this.mgr.hideSoftInputFromWindow(this.et_input.getWindowToken(), 0, new SoftInputResultReceiver());
		this.tab_widget.setVisibility(View.VISIBLE);
	}

	/**
	 * Results are delivered on the input field's handler, which View.getHandler() returns only
	 * while the view is attached to a window. Shown states hide the tab bar and hidden states show
	 * it.
	 */
	class SoftInputResultReceiver extends ResultReceiver {

		public SoftInputResultReceiver() {
			super(et_input.getHandler());
		}

		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			// A newly shown keyboard also gives the input focus, and a newly hidden one takes
			// focus away. The unchanged states only fix the tab bar.
			if (resultCode == InputMethodManager.RESULT_SHOWN) {
				tab_widget.setVisibility(View.GONE);
				et_input.requestFocus();
			} else if (resultCode == InputMethodManager.RESULT_HIDDEN) {
				tab_widget.setVisibility(View.VISIBLE);
				et_input.clearFocus();
			} else if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
				tab_widget.setVisibility(View.VISIBLE);
			} else if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
				tab_widget.setVisibility(View.GONE);
			}
		}
	}

	private void showKeyboard() {
		// SHOW_FORCED keeps the keyboard up until it is explicitly hidden.
		this.mgr.showSoftInput(et_input, InputMethodManager.SHOW_FORCED, new SoftInputResultReceiver());
	}

	// status -1: idle, 0: reset after a sent sentence, 1: sending
	private void setSendBtnStatus(int status) {

		// Focus moves to the send button first, whatever the status.
		this.btn_send.requestFocus();
		switch (status) {
		case -1:
			this.et_input.setTextColor(Color.BLACK);
			this.btn_send.setBackgroundDrawable(getActivity().getApplication().getResources()
					.getDrawable(R.drawable.btn_chat_sends));
			this.btn_send.setSelected(false);
			break;
		case 0:
			this.et_input.setText("");
			this.et_input.setTextColor(Color.BLACK);
			this.btn_send.setBackgroundDrawable(getActivity().getApplication().getResources()
					.getDrawable(R.drawable.btn_chat_sends));
			this.btn_send.setSelected(false);
			break;
		case 1:
			// Sending disables the input. The transferring text replaces the sentence only when
			// the network is up, and the button gets its pressed look.
			this.et_input.setEnabled(false);
			if (isNetwork()) {
				this.et_input.setTextColor(Color.LTGRAY);
				this.et_input.setText(R.string.dialog_default_transferring);
			}
			this.btn_send.setBackgroundResource(R.drawable.button_send_on_press);
			this.btn_send.setSelected(true);
			break;
		}
	}

	/**
	 * Gets the tracker singleton only when online, and starts a new session with the ga_ua id on
	 * every call.
	 */
	private void setGATracker() {
		if (getActivity() != null) {
			if (this.tracker == null && isNetwork()) {
				this.tracker = GoogleAnalyticsTracker.getInstance();
			}
			if (this.tracker != null) {
				tracker.startNewSession(getActivity().getApplication().getResources().getString(R.string.ga_ua),
						getActivity());
			}
		}
	}

	/**
	 * Creates the tracker lazily, then records the page view and dispatches it at once rather than
	 * waiting for a batch.
	 */
	private void dispatchGATracker(String pageview) {
		if (getActivity() != null) {
			if (this.tracker == null) {
				setGATracker();
			}
			if (tracker != null && pageview != null) {
				tracker.trackPageView(pageview);
				tracker.dispatch();
			}
		}
	}

	/*******************************************************************************************
	 Dialog Implements
	 ********************************************************************************************/
	private Dialog onCreateCustomDialog(int id) {
		// Same as the two-argument form with no payload.
		return onCreateCustomDialog(id, null);
	}

	/**
	 * Reconfigures the shared dialog for id and returns it without showing it; callers call
	 * show(). An unknown id leaves the previous texts and listeners in place, only making the head
	 * visible and resetting the size.
	 */
	private Dialog onCreateCustomDialog(int id, final Object obj) {
		this.ll_dialog_head.setVisibility(View.VISIBLE);
		switch (id) {
		case Constants.CHAT_CLEAR:
			// clear chat log
			stopDialogIndicator(View.GONE);
			this.mv_dialog.setBackgroundResource(R.drawable.dialog_1);
			this.tv_dialog_title.setText(R.string.dialog_chat_clear_title);
			this.tv_dialog_message.setText(R.string.dialog_chat_clear_sentence);

			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_chat_clear_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
					clearListAdapter();
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.dialog_default_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		case Constants.CHAT_REQUEST_TEACH:
			// teach a sentence
			stopDialogIndicator(View.GONE);
			this.mv_dialog.setBackgroundResource(R.drawable.dialog_7);
			this.tv_dialog_title.setText(R.string.dialog_chat_teach_title);
			this.tv_dialog_message.setText(R.string.dialog_chat_teach_sentence);

			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_default_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
					TabHost tabhost = (TabHost) getTargetFragment().getActivity().findViewById(android.R.id.tabhost);
					if (tabhost != null) {
						setPreferences(sentence, "Y");
						setPreferences(request_sentence_from_chat, (obj != null) ? obj.toString() : null);
						tabhost.setCurrentTab(Constants.IDX_TEACH);
						if (getActivity() != null && isNetwork()) {
							String tracker_pageview = getActivity().getApplication().getResources()
									.getString(R.string.ga_pageview_prefix)
									+ device_lang + "/talk/Teach/ok";
							dispatchGATracker(tracker_pageview);
						}
					}
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.dialog_default_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		case Constants.CHAT_RESPONSE_REPORT:
			// report a response
			stopDialogIndicator(View.GONE);
			this.mv_dialog.setBackgroundResource(R.drawable.report_1);
			this.tv_dialog_title.setText(R.string.dialog_chat_report_title);
			this.tv_dialog_message.setText(R.string.dialog_chat_report_sentence);

			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_default_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					String postPara = null;
					try {
						if (obj != null && obj instanceof Hashtable<?, ?>) {
							@SuppressWarnings("unchecked")
							Hashtable<String, String> ht = (Hashtable<String, String>) obj;
							postPara = "sid=" + ht.get("sentence_link_id").toString();
						}
					} catch (Exception e) {
						showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_language_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
						return;
					}

					try {
						if (isTransferring == false && postPara != null) {
							postPara += "&uid=" + pref_val_uid;
							postPara += "&lc=" + pref_val_nc_lang;
							postPara += "&os=" + os;
							postPara += "&av=" + getPreferences(getActivity().getApplication().getResources().getString(R.string.str_curr_version), getActivity().getApplication().getResources().getString(R.string.app_current_version));
							// The same dialog switches to a transferring view with no head and no
							// buttons. The report result message later rewrites it in place.
							ll_dialog_head.setVisibility(View.GONE);
							tv_dialog_message.setText(R.string.dialog_default_transferring);
							ll_btn_left.setVisibility(View.GONE);
							ll_btn_right.setVisibility(View.GONE);
							// A null fourth parameter: a report adds nothing to the chat list.
							new getUrlAsyncTask().execute(new String[] { "report", app_url, postPara, null });
						}
					} catch (Exception e) {
						showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_default_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
					}
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.dialog_default_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		case Constants.CHAT_RESPONSE_REPORT_RESULT:
			// report result
			this.mv_dialog.setBackgroundResource(R.drawable.report_2);
			this.tv_dialog_title.setText(R.string.dialog_chat_report_confirm_title);
			// Shows obj's text, or - when obj is null, with only an OK button.
			this.tv_dialog_message.setText((obj != null) ? obj.toString() : "-");

			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_default_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			ll_btn_right.setVisibility(View.GONE);
			break;
		case Constants.CHAT_VENDOR_FOR_REVIEW:
			// ask for a market review
			stopDialogIndicator(View.GONE);
			this.mv_dialog.setBackgroundResource(R.drawable.dialog_5);
			this.tv_dialog_title.setText(R.string.dialog_chat_review_title);
			this.tv_dialog_message.setText(R.string.dialog_chat_review_sentence);
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_chat_review_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
					talk_cnt_vendor = -1;
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
								+ getActivity().getApplication().getResources()
										.getString(R.string.app_simsimi_package_name)));
						startActivity(intent);
					} catch (Exception e) {
						showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources()
								.getString(R.string.toast_market_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
					}
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.dialog_chat_review_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
					talk_cnt_vendor = -25;
				}
			});
			break;
		// This case uses a menu item id as the dialog id. Both buttons only dismiss the dialog.
		case R.id.hdw_menu_quit:
			stopDialogIndicator(View.GONE);
			this.mv_dialog.setBackgroundResource(R.drawable.dialog_2);
			this.tv_dialog_title.setText(R.string.str_dialog_exit_title);
			this.tv_dialog_message.setText(R.string.str_dialog_exit_message);
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.btn_dialog_exit_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.btn_dialog_exit_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		case Constants.AUTH_REQUIRED:
			// SNS login required
			stopDialogIndicator(View.GONE);
			this.mv_dialog.setBackgroundResource(R.drawable.dialog_7);
			this.tv_dialog_title.setText(R.string.str_dialog_login_title);
			this.tv_dialog_message.setText(R.string.str_dialog_login_message);
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.btn_dialog_login_ok);

			btn_dialog_left.setOnClickListener(new OnClickListener() {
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
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		}

		// The dialog takes 90% of the screen width, for example 432 on a 480-pixel screen. At 320
		// or less it is the width minus 20, so 320 gives 300 instead of 288.
		dialog_param_width = (int) (this.display_width * 0.9);
		if (this.display_width <= 320) {
			dialog_param_width = this.display_width - 20;
		}
		this.mDialog.setContentView(dialogLayout, new LayoutParams(this.dialog_param_width, LayoutParams.WRAP_CONTENT));
		return this.mDialog;
	}

	/*******************************************************************************************
	 Menu implements
	 ********************************************************************************************/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Clear and share are handled here; any other item goes to the superclass.
		switch (item.getItemId()) {
		case R.id.hdw_menu_chat_clear:
			chatLogDelete();
			result = true;
			break;
		case R.id.hdw_menu_chat_share:
			goToChatShare();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/*******************************************************************************************
	 Logic Implements Area
	 ********************************************************************************************/
	private void chatLogDelete() {
		// Clearing is offered only after at least one reply; otherwise an empty-chat toast is
		// shown.
		if (!this.isFirstChat) {
			onCreateCustomDialog(Constants.CHAT_CLEAR).show();
		} else {
			showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_chat_empty), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
		}
	}

	private void goToChatShare() {
		if (this.isFirstChat) {
			showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_chat_empty), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
		} else {
			// Sharing needs a reply and a valid auth_sns in the target fragment's arguments.
			// isSNSAuth also stores the SNS type that is forwarded below.
			if (!isSNSAuth(getTargetFragment().getArguments())) {
				onCreateCustomDialog(Constants.AUTH_REQUIRED).show();
			} else {
				// chat 공유하기 interface 연동 엑티비티 호출
				Intent intent = new Intent(getActivity(), ChatShareActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// putParcelableArrayListExtra requires ChatData to be Parcelable.
				intent.putParcelableArrayListExtra("chatShareList", this.chatList);
				intent.putExtra(this.key_sns_type, this.val_sns_type);
				startActivity(intent);
			}
		}
	}

	/*******************************************************************************************
	 Async Task Implements
	 ********************************************************************************************/

	private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Per-task copies of the parameters and the parsed reply fields. An AsyncTask runs only
		 * once, so each send or report creates a new instance.
		 */
		String call_type = "";
		String host = "";
		String postPara = "";
		String request_sentence = "";
		String json = null;
		String json_result = "";
		String json_msg = "";
		String json_response_sentence = null;
		String json_response_sentence_link_id = null;
		boolean json_cj_flag = false;
		String json_cj_clip_id = null;

		@Override
		protected void onPreExecute() {
			Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");

			// Runs on the UI thread before the background work, marking the transfer and starting
			// the spinner.
			isTransferring = true;
			stopDialogIndicator(View.VISIBLE);
			frameAnimation.start();

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... value) {
			Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");

			boolean result = false;
			// The parameters must hold four entries: call type, host, form body and sentence.
			call_type = value[0];
			host = value[1];
			postPara = value[2];
			request_sentence = value[3];

			String url = null;

			try {
				// Any call type other than request or report leaves url null, so no connection is
				// made and the result stays false.
				if ("request".equals(call_type) || "report".equals(call_type)) {
					url = host + "/app/aicr/" + call_type + ".p";
				}
				if (url != null) {
					// A non-null body is sent with the stored uuid; otherwise the one-argument
					// call is used.
					if (postPara != null) {
						json = HttpConnection.OpenHttpConnection(url, postPara, pref_val_uuid);
					} else {
						json = HttpConnection.OpenHttpConnection(url);
					}
				}

				if (json != null && json.length() > 0) {
					JSONObject cont = new JSONObject(json);
					json_result = cont.getString("result");

					// A result of 200 or 201 counts as a normal reply. Any other result code still
					// returns true for both call types, with fallback texts.
					if ("200".equals(json_result) || "201".equals(json_result)) {
						if ("request".equals(call_type)) {
							result = true;
							isFoulMouthed = false;

							// A non-empty link id makes onPostExecute build the reportable form of
							// the chat row.
							if (cont.has("sentence_link_id") && cont.getString("sentence_link_id") != null
									&& !"".equals(cont.getString("sentence_link_id"))) {
								json_response_sentence_link_id = cont.getString("sentence_link_id").toString();
							}

							if (cont.getString("slang") != null && "true".equals(cont.getString("slang").toString())) {
								isFoulMouthed = true;
							}

							if (cont.has("sentence_resp") && cont.getString("sentence_resp") != null
									&& !"".equals(cont.getString("sentence_resp"))) {
								json_response_sentence = cont.getString("sentence_resp").toString();
								// A whitespace-only reply becomes .... Otherwise each CR LF pair
								// is removed, so a\r\nb becomes ab.
								if ("".equals(cont.getString("sentence_resp").trim())) {
									json_response_sentence = "...";
								} else {
									json_response_sentence = json_response_sentence.replaceAll("\r\n", "");
								}
							}
						} else if ("report".equals(call_type)) {
							result = true;
							if (cont.has("msg") && cont.getString("msg") != null && !"".equals(cont.getString("msg"))) {
								json_msg = cont.getString("msg");
							} else {
								// This resource read runs on the background thread through
								// getActivity().
								json_msg = getActivity().getApplication().getResources()
										.getString(R.string.dialog_chat_report_confirm_sentence);
							}
						}
					} else {
						if ("request".equals(call_type)) {
							result = true;
							isFoulMouthed = false;

							// With an unexpected result code, the chat still gets a row: the
							// server's text, or a no-response string from resources.
							if (cont.has("sentence_resp") && cont.getString("sentence_resp") != null
									&& !"".equals(cont.getString("sentence_resp"))) {
								json_response_sentence = cont.getString("sentence_resp");
							} else {
								json_response_sentence = getActivity().getApplication().getResources()
										.getString(R.string.str_chat_no_sentence_response);
							}
							if (cont.has("msg") && cont.getString("msg") != null && !"".equals(cont.getString("msg"))) {
								json_msg = cont.getString("msg");
							} else {
								json_msg = "Not Found";
							}
						} else if ("report".equals(call_type)) {
							result = true;
							if (cont.has("msg") && cont.getString("msg") != null && !"".equals(cont.getString("msg"))) {
								json_msg = cont.getString("msg");
							} else {
								json_msg = getActivity().getApplication().getResources()
										.getString(R.string.dialog_chat_report_reject_sentence);
							}
						}
					}
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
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
			Message message = null;
			if (this.call_type != null) {
				if ("request".equals(call_type)) {
					// If a message with the same code is already queued, obtainMessage is used;
					// otherwise a plain message. The code is set below either way.
					if (handler.hasMessages(Constants.CHAT_CHAT_REQUEST_RESULT)) {
						message = handler.obtainMessage(Constants.CHAT_CHAT_REQUEST_RESULT);
					} else {
						message = Message.obtain();
					}
				} else if ("report".equals(call_type)) {
					if (handler.hasMessages(Constants.CHAT_RESPONSE_REPORT_RESULT)) {
						message = handler.obtainMessage(Constants.CHAT_RESPONSE_REPORT_RESULT);
					} else {
						message = Message.obtain();
					}
				}
			} else {
				message = Message.obtain();
			}
			if (message != null) {
				if (result) {
					message.arg1 = 1;
				} else {
					message.arg1 = 0;
				}
			}
			if (this.call_type != null && message != null) {
				if ("request".equals(this.call_type)) {
					message.what = Constants.CHAT_CHAT_REQUEST_RESULT;

					// With a reply and a link id the row is reportable and carries the language.
					// Without a link id a shorter form is used. With no reply text arg1 is forced
					// to 0, so the Handler takes the failure path.
					if (json_response_sentence != null && json_response_sentence_link_id != null) {
						chatList.add(new ChatData(chatList.size(), request_sentence, json_response_sentence,
								json_response_sentence_link_id, pref_val_nc_lang, img_icon_sim, img_icon_hu, true, "N"));
					} else if (json_response_sentence != null && !"".equals(json_response_sentence)) {
						chatList.add(new ChatData(chatList.size(), request_sentence, json_response_sentence, null,
								img_icon_sim, img_icon_hu));
					} else {
						message.arg1 = 0;
					}
				} else if ("report".equals(this.call_type)) {
					message.what = Constants.CHAT_RESPONSE_REPORT_RESULT;
					// A report message object is set only on success, using the server message or
					// the confirm text.
					if (result && "".equals(json_msg)) {
						message.obj = getActivity().getApplication().getResources()
								.getString(R.string.dialog_chat_report_confirm_sentence);
					} else if (result) {
						message.obj = json_msg;
					}
				}
			}
			// The spinner is hidden before the message is posted.
			stopDialogIndicator(View.GONE);
			if (message != null) {
				if ("request".equals(call_type)) {
					// Posted at the front of the queue, so it is handled before other pending
					// messages.
					handler.sendMessageAtFrontOfQueue(message);
				} else {
					handler.sendMessageAtFrontOfQueue(message);
				}
			}
			isTransferring = false;
		}

		/**
		 * Resets the transfer flag, input colour and spinner, and closes the dialog if it is
		 * showing.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
			isTransferring = false;
			et_input.setTextColor(Color.BLACK);
			et_input.setBackgroundResource(R.drawable.button_send_off);
			stopDialogIndicator(View.GONE);
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * Needs an attached activity, because getActivity() is dereferenced.
	 */
	private boolean isNetwork() {
		return Commons.isNetwork(getActivity().getApplication());
	}

	/**
	 * These wrappers pass the fragment's shared preferences file to Commons. The value type picks
	 * the overload: a null default selects the String form, and a literal 0 selects the Integer
	 * form.
	 */
	private boolean setPreferences(String key, String value) {
		return Commons.setPreferences(pref, key, value);
	}

	private String getPreferences(String key, String default_val) {
		return Commons.getPreferences(pref, key, default_val);
	}

	private boolean setPreferences(String key, long values) {
		return Commons.setPreferences(pref, key, values);
	}

	/**
	 * getPreferences(key, 0) with an int default returns Integer, which callers such as the bottle
	 * update unbox with an int cast.
	 */
	private Long getPreferences(String key, long default_val) {
		return Commons.getPreferences(pref, key, default_val);
	}

	private boolean setPreferences(String key, int values) {
		return Commons.setPreferences(pref, key, values);
	}

	private Integer getPreferences(String key, int default_val) {
		return Commons.getPreferences(pref, key, default_val);
	}

	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}

	private boolean isPreferencesYN(String value) {
		return Commons.isPreferencesYN(pref, value);
	}

	/**
	 * Delegates to Commons with the gravity and x and y offsets given.
	 */
	private void showToast(Toast t, int gr, int x, int y) {
		Commons.showToast(t, gr, x, y);
	}

	/*******************************************************************************************
	 Fragment life cycle
	 ********************************************************************************************/
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v(TAG, "1.onAttach invoked...");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "2.onCreate invoked...");
		// Lets the activity route menu selections to onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v(TAG, "5.onStart invoked...");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "6.onResume invoked...");
		// The uuid is read only once per instance; it is sent with every request.
		if (this.pref_val_uuid == null) {
			this.pref_val_uuid = getPreferences(pref_key_uuid, null);
		}
		if (!this.isCertUser) {
			if (pref.contains(pref_key_uid)) {
				this.pref_val_uid = getPreferences(pref_key_uid, null);
				// A stored uid counts unless it is null, the text null, 0 or empty. A rejected
				// value is also removed from preferences.
				if (this.pref_val_uid != null && !"null".equals(this.pref_val_uid) && !"0".equals(this.pref_val_uid) && this.pref_val_uid.length() > 0) {
					this.isCertUser = true;
				} else {
					this.isCertUser = false;
					clearPreferences(pref_key_uid);
					this.pref_val_uid = null;
				}
			} else {
				this.isCertUser = false;
			}
		}
		this.pref_val_nc_lang = getPreferences(pref_key_nc_lang, null);

		if (dbBadgeHandler != null) {
			try {
				// The current theme badge decides the icons: the foul mouthed and nudger themes
				// set img_icon_hu, other themes set img_icon_sim, and no theme or an error leaves
				// both at -1.
				BadgeData badge = dbBadgeHandler.getBadgeCurrentTheme();
				int num_curr_theme = badge.getNum();
				if (num_curr_theme > 0) {
					if (num_curr_theme == Constants.MANIAC_BADGE_FOUL_MOUTHED || num_curr_theme == Constants.MANIAC_BADGE_NUDGER) {
						this.img_icon_sim = -1;
						this.img_icon_hu = num_curr_theme;
					} else {
						this.img_icon_sim = num_curr_theme;
						this.img_icon_hu = -1;
					}
				} else {
					this.img_icon_sim = -1;
					this.img_icon_hu = -1;
				}
			} catch (Exception e) {
				this.img_icon_sim = -1;
				this.img_icon_hu = -1;
			}
		}
		boolean isRefresh = list.getAdapter() == null;
		// A random greeting is added only when the list is empty. The adapter is rebuilt only when
		// something was appended or the list view is new, as after a configuration change.
		if (chatList != null && chatList.size() == 0) {
			// ArrayList.add returns true, so a freshly seeded greeting also forces the adapter to
			// be rebuilt.
			isRefresh = chatList.add(new ChatData(0, "", str_chat_greeting_sentence_response[rd
					.nextInt(str_chat_greeting_sentence_response.length)], null, this.img_icon_sim, this.img_icon_hu));
		}

		// Notification extras are only examined while the counter is between 1 and 9. The first
		// resume after creation only moves it from 0 to 1. Once getNoti rejects a menu or
		// clearNoti runs, the counter is 999 and this block is skipped, until a push is tapped
		// while Main runs: then every resume looks at its extras.
		if (getActivity().getIntent() == ((TabsFragment) getTargetFragment()).new_push_intent) this.int_c2dm_menu = 1;
		if (this.int_c2dm_menu > 0 && this.int_c2dm_menu < 10) {
			// Check C2DM intent if exist: show it as a talk message or as a web popup
			if (getNoti()) {
				if (c2dm_msg != null) {
					if (isTalkNoti) {
						// A talk push is appended as a chat row. An info push with a URL opens the
						// web popup instead.
						isRefresh = chatList.add(new ChatData(chatList.size(), "", c2dm_msg, null, null, this.img_icon_sim, this.img_icon_hu, false, "Y"));
					} else {
						if (c2dm_pop_url != null && c2dm_pop_url.length() > 0) {
							Intent intent_c2dm_popup = new Intent(getActivity(), WebPopupActivity.class);
							intent_c2dm_popup.putExtra("view_type", "c2dm");
							intent_c2dm_popup.putExtra("title", c2dm_title);
							intent_c2dm_popup.putExtra("view_url", c2dm_pop_url);
							intent_c2dm_popup.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							startActivity(intent_c2dm_popup);

						}
					}
				}

				// The page path ends in /talkNoti or /infoNoti, depending on the push type.
				if (getActivity() != null && isNetwork()) {
					String tracker_pageview = getActivity().getApplication().getResources().getString(R.string.ga_pageview_prefix) + device_lang;
					if (this.isTalkNoti) {
						tracker_pageview += "/talkNoti";
					} else {
						tracker_pageview += "/infoNoti";
					}
					dispatchGATracker(tracker_pageview);
				}
				// clearNoti removes the extras so a later resume does not handle the same push
				// again.
				clearNoti();
			}
		}
		// The counter climbs to at most 10. For example, the first resume after creation moves it
		// from 0 to 1, so the second resume checks the extras.
		if (this.int_c2dm_menu < 10) {
			this.int_c2dm_menu++;
		}

		if (isRefresh) {
			setListAdapter();
		}
		// The button is reset to idle, then shown selected again if unsent text remains in the
		// input.
		setSendBtnStatus(-1);
		if (this.et_input.getText().toString().trim().length() > 0) {
			this.btn_send.setSelected(true);
		}
		// de-activation soft keyboard
		hiddenKeyboard();
		// Reloads the badge flags from preferences so the next reply is checked against the stored
		// state.
		initFragment();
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
		// Ends the Analytics session and closes the badge database. The retained fields are not
		// used after this.
		super.onDestroy();
		Log.v(TAG, "10.onDestroy invoked...");
		if (this.tracker != null) {
			this.tracker.stopSession();
		}

		if (this.dbBadgeHandler != null) {
			this.dbBadgeHandler.close();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.v(TAG, "11.onDetach invoked...");
	}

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
	 * Reloads the seven talk tier flags and king of talk from their Y/N preferences.
	 */
	private void getCommonBadgeTalkYN() {
		this.pref_val_badge_talk_1 = isPreferencesYN(pref_key_badge_talk_1);
		this.pref_val_badge_talk_2 = isPreferencesYN(pref_key_badge_talk_2);
		this.pref_val_badge_talk_3 = isPreferencesYN(pref_key_badge_talk_3);
		this.pref_val_badge_talk_4 = isPreferencesYN(pref_key_badge_talk_4);
		this.pref_val_badge_talk_5 = isPreferencesYN(pref_key_badge_talk_5);
		this.pref_val_badge_talk_6 = isPreferencesYN(pref_key_badge_talk_6);
		this.pref_val_badge_talk_7 = isPreferencesYN(pref_key_badge_talk_7);
		this.pref_val_badge_king_of_talk = isPreferencesYN(pref_key_badge_king_of_talk);
	}

	/**
	 * Loads the reply count and the maniac badge flags. The talk tier flags are reloaded only
	 * while the first king badge flag is unset; otherwise they keep their previous values.
	 */
	private void initFragment() {
		pref_val_badge_talk_cnt = getPreferences(pref_key_badge_talk_cnt, 0);
		pref_val_badge_king_of_simsimi = isPreferencesYN(pref_key_badge_king_of_simsimi);
		if (!this.pref_val_badge_king_of_simsimi) {
			getCommonBadgeTalkYN();
		}
		this.pref_val_badge_broken_record = isPreferencesYN(pref_key_badge_broken_record);
		this.pref_val_badge_gasbag = isPreferencesYN(pref_key_badge_gasbag);
		this.pref_val_badge_foul_mouthed = isPreferencesYN(pref_key_badge_foul_mouthed);
		this.pref_val_badge_nudger = isPreferencesYN(pref_key_badge_nudger);
	}

	/**
	 * The loader does no work. Creating it only triggers initFragment.
	 */
	@Override
	public Loader<Void> onCreateLoader(int id, Bundle args) {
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
		Log.v(TAG, "onLoadFinished invoked...");
	}

	@Override
	public void onLoaderReset(Loader<Void> loader) {
		Log.v(TAG, "onLoaderReset invoked...");
	}

	/**
	 * Reads push extras from the target fragment's activity intent. It returns true only for menu
	 * IDX_CHAT with a non-empty c2dm_msg, keeping the title, message and URL in fields. A missing
	 * c2dm_menu returns false without changing the counter. With menu 0 but an empty message, the
	 * counter holds 0, which onResume raises to 1, so the next resume checks again.
	 */
	private boolean getNoti() {
		boolean result = false;
		Log.v(TAG, "getNoti invoked...");
		if (getTargetFragment() != null) {
			Intent intent = getTargetFragment().getActivity().getIntent();
			if (intent != null) {
				this.c2dm_menu = intent.getStringExtra("c2dm_menu");
				if (this.c2dm_menu == null) {
					return false;
				}
				try {
					this.int_c2dm_menu = Integer.parseInt(this.c2dm_menu);
				} catch (Exception e) {
					this.int_c2dm_menu = 999;
					return false;
				}
				// Only c2dm_menu "0" is accepted. Unparseable values, values outside 0–4, and
				// values 1–4 all set the counter to 999, which stops later resumes from checking
				// again until a push is tapped while Main runs.
				if (this.int_c2dm_menu < Constants.IDX_CHAT || this.int_c2dm_menu > Constants.IDX_SETTING) {
					this.int_c2dm_menu = 999;
					return false;
				}
				if (this.int_c2dm_menu == Constants.IDX_CHAT) {
					result = true;
				} else {
					this.int_c2dm_menu = 999;
				}

				if (result) {
					result = false;
					String c2dm_div = null;
					this.c2dm_title = intent.getStringExtra("c2dm_title");
					this.c2dm_msg = intent.getStringExtra("c2dm_msg");
					this.c2dm_pop_url = intent.getStringExtra("c2dm_pop_url");
					c2dm_div = intent.getStringExtra("c2dm_div");
					if (this.c2dm_msg != null) {
						if (this.c2dm_msg.length() > 0) {
							result = true;
							// isTalkNoti is only ever set here; any other c2dm_div leaves it as it
							// was.
							if (this.c2dm_div_talk.equals(c2dm_div)) {
								this.isTalkNoti = true;
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Clears the cached push fields, sets the counter to 999 and strips the five push extras from
	 * the host intent, so later resumes skip the push.
	 */
	private void clearNoti() {
		Log.v(TAG, "clearNoti invoked...");
		if (getTargetFragment() != null) {
			Intent intent = getTargetFragment().getActivity().getIntent();
			if (intent != null) {
				this.c2dm_menu = null;
				this.c2dm_title = null;
				this.c2dm_msg = null;
				this.c2dm_pop_url = null;
				this.int_c2dm_menu = 999;
				intent.removeExtra("c2dm_div");
				intent.removeExtra("c2dm_menu");
				intent.removeExtra("c2dm_title");
				intent.removeExtra("c2dm_msg");
				intent.removeExtra("c2dm_pop_url");
				this.isTalkNoti = false;
			}
		}
	}
}
