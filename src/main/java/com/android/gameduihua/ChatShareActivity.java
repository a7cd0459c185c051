/*
 * Lets a signed-in user pick lines from a chat passed in the launching intent, add a title, and
 * upload them as one shared quote, and optionally post a link to it on the user's Facebook feed.
 * onCreate restores the session for the SNS named in the intent and wires up the views. The send
 * button checks network, sign-in, language and input, then opens a confirmation popup. Confirming
 * builds the JSON payload in onCreateCustomDialog and starts getUrlAsyncTask, whose outcome
 * reaches the Handler as a success or failure Message after any Facebook post. The Handler then
 * rewrites the shared progress dialog, and isTransferring plus the shared message field link these
 * steps.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.auth.AuthSNSLoginActivity;
import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.renren.api.connect.android.Renren;
import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also registered as the ad banner's listener in onCreate; the ad callbacks at the bottom of the
 * class have empty bodies.
 */
public class ChatShareActivity extends Activity implements AdListener {

	private final static String TAG = "ChatShareActivity";
	/**
	 * Platform line separator; it is replaced with a space in each response sentence before
	 * upload, so a multi-line reply is sent as one line.
	 */
	private final static String BR = System.getProperty("line.separator");

	private InputMethodManager mgr;
	private int display_width;
	private int display_height;
	private int dialog_param_width;
	private Display defaultDisplay;

	/**
	 * Blocks a second upload: set when the task's onPreExecute runs and again when the progress
	 * dialog replaces the popup, then cleared by the Handler on either result and by onCancelled.
	 */
	private boolean isTransferring;
	/**
	 * Base server address from resources; the task appends the upload path to it, and the Facebook
	 * post builds its link from the same resource string.
	 */
	private String share_url;
	/**
	 * Default time zone ID, captured at the end of onCreate and sent as the "ln" field of the
	 * upload.
	 */
	private String tz = "";
	private boolean isDeviceLanKor = false;
	/**
	 * Replaced in onCreate with the lower-cased, trimmed language code of the device locale, from
	 * which isDeviceLanKor is derived.
	 */
	private String device_lang = "ko";

	private SharedPreferences pref;
	/**
	 * Language preference, read again in each onResume; while it is null the send button only
	 * shows a language error toast, and otherwise its value is sent as the "lc" field.
	 */
	private String pref_val_nc_lang;
	private String pref_key_nc_lang;
	/**
	 * Upload payload built in onCreateCustomDialog: SNS type and identity plus the line array,
	 * title, language and time zone; both JSON fields are reset to null when either result reaches
	 * the Handler.
	 */
	private JSONObject pre_json_cont;
	private JSONArray pre_json_q_array;

	private ListView list;
	private CustomAdapter adapter;
	private CustomEditText et_input;
	/**
	 * Chat lines parcelled into the launching intent and reloaded on every onResume; entry 0 is
	 * skipped when the upload is built.
	 */
	private ArrayList<ChatData> chatShareList;

	private Button btn_dialog_left;
	private LinearLayout ll_btn_left;
	private Button btn_dialog_right;
	private LinearLayout ll_btn_right;
	private ImageView mv_dialog;
	/**
	 * Character-count label, handed to et_input through its tv_chatshare field in onCreate.
	 */
	private TextView tv_curr_cnt;

	private LinearLayout ll_dialog_head;
	private LinearLayout ll_dialog_indicator;
	private TextView tv_dialog_title;
	private TextView tv_dialog_message;

	private TextView tv_icon_pop_title;
	private TextView tv_icon_pop_subtitle;
	private TextView tv_icon_pop_message;
	private ImageView mv_icon_pop_icon;
	private ImageView mv_icon_pop_btn_share;
	private ImageView mv_icon_pop_share_with;

	private LinearLayout ll_btn_icon_pop_left;
	private Button btn_icon_pop_left;
	private LinearLayout ll_btn_icon_pop_right;
	private Button btn_icon_pop_right;
	private LinearLayout ll_message;
	private CheckBox checkbox_con_pop_share_with;

	/**
	 * Both dialogs are single instances that are reconfigured for every use. mDialog
	 * (dialogLayout) serves as login prompt, progress view and result view, and iPopup
	 * (iconPopLayout) is the share confirmation. Each configuration replaces the button listeners.
	 */
	private Dialog mDialog;
	private Dialog iPopup;
	private LayoutInflater mInflater;
	private View dialogLayout;
	private View iconPopLayout;

	/**
	 * Spinner on the progress dialog; stopDialogIndicator stops it and sets the indicator row's
	 * visibility, and the send case starts it again.
	 */
	private AnimationDrawable frameAnimation;
	private ImageView spin_animation;

	private LinearLayout ll_ads;
	private AdView adView;
	private AdRequest adRequest;

	private Typeface typeFaceKFhimaji;

	/**
	 * True only when the session for the SNS named in the intent was valid during onCreate; while
	 * false, the send button shows the login dialog instead of the share popup.
	 */
	private boolean isAuthUser = false;
	private final String key_sns_type = "auth_sns";
	/**
	 * Read from the intent extra keyed "auth_sns" and compared with the fb_st and rn_st resource
	 * strings; when it is null no client is created and isAuthUser stays false.
	 */
	private String val_sns_type = null;

	private String fb_st;
	private String rn_st;

	private Facebook facebook = null;
	private Renren renren = null;

	/**
	 * Saved Facebook token and expiry. They restore a session when the Facebook client has none,
	 * but are not applied when the token is null, empty or the logged-out marker, or when the
	 * expiry is the -1 default.
	 */
	private String pref_val_fb_access_token;
	private String pref_key_fb_access_token;
	private long pref_val_fb_access_expires;
	private String pref_key_fb_access_expires;

	/**
	 * Result Message built in the task's onPostExecute and sent either there or later by
	 * shareOnFBListener; it is a field so that the listener can send the same object after the
	 * feed post finishes.
	 */
	private Message message = null;
	/**
	 * shareOnSNS copies the popup checkbox at confirm time, and the task then keeps insertedId and
	 * posts to Facebook. resultOnSNS is cleared before each popup and set only when that post
	 * completes. So a success with shareOnSNS but without resultOnSNS shows the SNS error text.
	 */
	private boolean shareOnSNS = false;
	private boolean resultOnSNS = false;

	private Typeface typeFaceMikiyu;

	// Override methods of Activity
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate invoked...");
		setContentView(R.layout.chat_share);

		mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Multi-process mode makes the platform reload the preference file when another process of
		// the app has changed it.
		pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
		share_url = getApplication().getResources().getString(R.string.str_share_url);

		device_lang = getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
		isDeviceLanKor = "ko".equals(device_lang);

		defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Raw display size in pixels; both dialog builders size their windows from display_width.
		display_width = defaultDisplay.getWidth();
		display_height = defaultDisplay.getHeight();

		typeFaceKFhimaji = Typeface.createFromAsset(getApplication().getAssets(), "fonts/KFhimaji-latin.ttf");
		typeFaceMikiyu = Typeface.createFromAsset(getApplication().getAssets(), "fonts/mikiyu-penji-p-latin.ttf");

		TextView tv_top_title = (TextView) findViewById(R.id.tv_chat_share_title);
		tv_top_title.setTypeface(typeFaceKFhimaji, Typeface.NORMAL);
		tv_top_title.setTextSize(20);

		fb_st = getApplication().getResources().getString(R.string.fb_str_st);
		pref_key_fb_access_token = getApplication().getResources().getString(R.string.fb_access_token);
		pref_key_fb_access_expires = getApplication().getResources().getString(R.string.fb_access_expires);
		rn_st = getApplication().getResources().getString(R.string.rn_str_st);

		val_sns_type = getIntent().getStringExtra(key_sns_type);

		// For Facebook a client is built, and if it has no live session the saved token is
		// applied, then isAuthUser follows the resulting validity. For Renren only the client's
		// own stored session key is checked.
		if (val_sns_type != null) {
			if (val_sns_type.equals(fb_st)) {
				facebook = new Facebook(getApplication(), AuthSNSLoginActivity.getFaceBookAppId());
				if (facebook != null && !facebook.isSessionValid()) {
					pref_val_fb_access_token = getPreferences(pref_key_fb_access_token, null);
					pref_val_fb_access_expires = getPreferences(pref_key_fb_access_expires, (long) -1);
					if ((pref_val_fb_access_token != null) && (!"".equals(pref_val_fb_access_token)) && (!"IsLogOut".equals(pref_val_fb_access_token))
							&& pref_val_fb_access_expires != -1) {
						facebook.setAccessToken(pref_val_fb_access_token);
						facebook.setAccessExpires(pref_val_fb_access_expires);
					}
					if (facebook.isSessionValid()) {
						isAuthUser = true;
					} else {
						isAuthUser = false;
					}
				}
			} else if (val_sns_type.equals(rn_st)) {
				renren = new Renren(AuthSNSLoginActivity.getRenRenApiKey(), AuthSNSLoginActivity.getRenRenSecretKey(), AuthSNSLoginActivity.getRenRenAppId(),
						this);
				if (renren.isSessionKeyValid()) {
					isAuthUser = true;
				} else {
					isAuthUser = false;
				}
			}
		}

		pref_key_nc_lang = getApplication().getResources().getString(R.string.lang_nc);

		et_input = (CustomEditText) findViewById(R.id.et_chat_share_input);
		// The length filter falls back to 20 when the resource cannot be parsed as an integer; a
		// resource of "30", for example, gives a 30-character limit.
		int input_max_cnt = 20;
		try {
			input_max_cnt = Integer.parseInt(getResources().getString(R.string.int_chat_share_input_max_cnt));
		} catch (Exception e) {
		}
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(input_max_cnt);
		et_input.setFilters(filterArray);
		tv_curr_cnt = (TextView) findViewById(R.id.tv_chat_share_chat_share_input_curr_cnt);
		// Tells the custom edit text which screen it serves and which label shows its count.
		et_input.menu_type = Constants.IDX_CHAT_SHARE;
		et_input.tv_chatshare = tv_curr_cnt;

		list = (ListView) findViewById(R.id.listview_chat_share);
		list.setDivider(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		// Touching the list hides the keyboard, and returning false lets the list still scroll and
		// handle the touch.
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hiddenKeyboard();
				return false;
			}
		});

		Button btn_menu = (Button) findViewById(R.id.btn_chat_share_top_menu);
		btn_menu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatShareActivity.this.openOptionsMenu();
			}
		});
		Button btn_send = (Button) findViewById(R.id.btn_chat_share_send);
		btn_send.setOnClickListener(bHandler);

		// The popup layout is inflated once. Its close icon, message row and share button start
		// hidden, and the share-with checkbox starts unchecked, so posting to the SNS is opt-in
		// for each send.
		iconPopLayout = getLayoutInflater().inflate(R.layout.custom_icon_popup, (ViewGroup) findViewById(R.id.ll_icon_pop_main));
		ImageView mv_icon_pop_close = (ImageView) iconPopLayout.findViewById(R.id.mv_icon_pop_close);
		mv_icon_pop_close.setVisibility(View.GONE);
		tv_icon_pop_title = (TextView) iconPopLayout.findViewById(R.id.tv_icon_pop_title);
		tv_icon_pop_title.setTypeface(typeFaceMikiyu, Typeface.NORMAL);
		tv_icon_pop_title.setTextSize(22);
		tv_icon_pop_title.setTextColor(Color.parseColor("#FF000000"));
		tv_icon_pop_subtitle = (TextView) iconPopLayout.findViewById(R.id.tv_icon_pop_subtitle);
		tv_icon_pop_subtitle.setTextColor(Color.parseColor("#FF666666"));

		mv_icon_pop_icon = (ImageView) iconPopLayout.findViewById(R.id.mv_icon_pop_icon);
		// mv_icon_params is a field declared further down; the 20 margins are raw pixel values.
		mv_icon_params = (LinearLayout.LayoutParams) mv_icon_pop_icon.getLayoutParams();
		mv_icon_params.topMargin = 20;
		mv_icon_params.bottomMargin = 20;
		mv_icon_pop_icon.setLayoutParams(mv_icon_params);

		ll_message = (LinearLayout) iconPopLayout.findViewById(R.id.ll_icon_pop_message);
		ll_message.setVisibility(View.GONE);
		checkbox_con_pop_share_with = (CheckBox) iconPopLayout.findViewById(R.id.checkbox_con_pop_share_with);
		checkbox_con_pop_share_with.setButtonDrawable(R.drawable.checkbox_bg);
		checkbox_con_pop_share_with.setChecked(false);
		checkbox_con_pop_share_with.setVisibility(View.VISIBLE);
		tv_icon_pop_message = (TextView) iconPopLayout.findViewById(R.id.tv_icon_pop_message);
		mv_icon_pop_share_with = (ImageView) iconPopLayout.findViewById(R.id.mv_icon_pop_share_with);
		mv_icon_pop_share_with.setVisibility(View.VISIBLE);

		ll_btn_icon_pop_left = (LinearLayout) iconPopLayout.findViewById(R.id.ll_icon_pop_btn_ok);
		btn_icon_pop_left = (Button) iconPopLayout.findViewById(R.id.btn_icon_pop_ok);
		ll_btn_icon_pop_right = (LinearLayout) iconPopLayout.findViewById(R.id.ll_icon_pop_btn_cancel);
		btn_icon_pop_right = (Button) iconPopLayout.findViewById(R.id.btn_icon_pop_cancel);
		mv_icon_pop_btn_share = (ImageView) iconPopLayout.findViewById(R.id.mv_icon_pop_btn_share);
		mv_icon_pop_btn_share.setVisibility(View.GONE);

		iPopup = new Dialog(this);
		iPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A ColorDrawable of 0 is fully transparent, so only the custom layout's own artwork shows
		// around the popup.
		iPopup.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		mInflater = getLayoutInflater();
		// The progress/result dialog layout is inflated once here and reused for every
		// configuration of mDialog.
		dialogLayout = mInflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.ll_dialog_main));

		mv_dialog = (ImageView) dialogLayout.findViewById(R.id.mv_dialog);

		ll_dialog_head = (LinearLayout) dialogLayout.findViewById(R.id.ll_dialog_head);
		tv_dialog_title = (TextView) dialogLayout.findViewById(R.id.tv_dialog_title);
		tv_dialog_message = (TextView) dialogLayout.findViewById(R.id.tv_dialog_message);

		ll_btn_left = (LinearLayout) dialogLayout.findViewById(R.id.ll_btn_ok);
		btn_dialog_left = (Button) dialogLayout.findViewById(R.id.btn_dialog_ok);
		btn_dialog_left.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_commons));

		ll_btn_right = (LinearLayout) dialogLayout.findViewById(R.id.ll_btn_cancel);
		btn_dialog_right = (Button) dialogLayout.findViewById(R.id.btn_dialog_cancel);
		btn_dialog_right.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_commons));

		mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

		ll_dialog_indicator = (LinearLayout) dialogLayout.findViewById(R.id.ll_indicator);
		spin_animation = (ImageView) dialogLayout.findViewById(R.id.mv_dialog_spin_animation);
		spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);
		// The AnimationDrawable is taken from the background set on the line above, so that
		// background must be set first.
		frameAnimation = (AnimationDrawable) spin_animation.getBackground();
		ll_dialog_indicator.setVisibility(View.GONE);

		ll_ads = (LinearLayout) findViewById(R.id.ll_chat_share_ads);
		mInflater.inflate(R.layout.ad_admob, ll_ads);
		adView = (AdView) ll_ads.findViewById(R.id.adView);
		adRequest = new AdRequest();

		// The emulator and each ID in the admob_test_devices array are marked as test devices
		// before the banner loads.
		Set<String> testDevices = new HashSet<String>();
		testDevices.add(AdRequest.TEST_EMULATOR);
		String[] admob_test_devices = getApplication().getResources().getStringArray(R.array.admob_test_devices);
		if (admob_test_devices.length > 0) {
			for (int i = 0; i < admob_test_devices.length; i++) {
				testDevices.add(admob_test_devices[i]);
			}
		}
		adRequest.setTestDevices(testDevices);
		adView.loadAd(adRequest);
		adView.setAdListener(this);

		tz = TimeZone.getDefault().getID();
	}

	/**
	 * Runs on the main thread and turns result messages into dialog updates. arg1 of 1 is the
	 * success path, where only the SUCCESS what is handled, and any other arg1 is the failure
	 * path, where only FAIL is handled. A null message just closes the progress dialog.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				if (mDialog != null) {
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
				}
				return;
			} else if (msg.arg1 == 1) {
				switch (msg.what) {
					case Constants.CHATSHARE_SHARE_RESULT_SUCCESS:
						isTransferring = false;
						stopDialogIndicator(View.GONE);
						// Dropping the payload lets the next send rebuild it from scratch.
						pre_json_cont = null;
						pre_json_q_array = null;
						// When the progress dialog is still showing it is rewritten in place, and
						// its OK button closes this screen; otherwise a new result dialog is
						// configured and shown.
						if (mDialog.isShowing()) {
							ll_dialog_head.setVisibility(View.VISIBLE);
							mv_dialog.setBackgroundResource(R.drawable.dialog_4);
							tv_dialog_title.setText(R.string.dialog_chat_share_confirm_title);
							if (shareOnSNS && !resultOnSNS) {
								tv_dialog_message.setText(R.string.dialog_chat_share_on_sns_error);
							} else {
								tv_dialog_message.setText(R.string.dialog_chat_share_confirm_sentence);
							}
							ll_btn_left.setVisibility(View.VISIBLE);
							btn_dialog_left.setText(R.string.dialog_default_ok);
							btn_dialog_left.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mDialog.dismiss();
									finish();
								}
							});
						} else {
							ll_btn_left.setVisibility(View.VISIBLE);
							ll_btn_right.setVisibility(View.VISIBLE);
							onCreateCustomDialog(Constants.CHATSHARE_SHARE_RESULT_SUCCESS).show();
						}
						break;
				}
			} else {
				switch (msg.what) {
					case Constants.CHATSHARE_SHARE_RESULT_FAIL:
						isTransferring = false;
						stopDialogIndicator(View.GONE);
						pre_json_cont = null;
						pre_json_q_array = null;
						// Defaults to toast_share_error; a message object, such as the server's
						// text or the empty-selection notice, replaces it.
						String fail_msg = getApplication().getResources().getString(R.string.toast_share_error);
						if (msg.obj != null) {
							fail_msg = msg.obj.toString();
						}
						if (mDialog.isShowing()) {
							ll_dialog_head.setVisibility(View.VISIBLE);
							mv_dialog.setBackgroundResource(R.drawable.dialog_3);
							tv_dialog_title.setText(R.string.dialog_chat_share_confirm_title);
							tv_dialog_message.setText(fail_msg);
							ll_btn_left.setVisibility(View.VISIBLE);
							btn_dialog_left.setText(R.string.dialog_default_ok);
							// OK on failure only closes the dialog and keeps the screen open, so
							// the user can change the selection and try again.
							btn_dialog_left.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									mDialog.dismiss();
								}
							});
						} else {
							ll_btn_left.setVisibility(View.VISIBLE);
							ll_btn_right.setVisibility(View.VISIBLE);
							onCreateCustomDialog(Constants.CHATSHARE_SHARE_RESULT_FAIL, fail_msg).show();
						}
						break;
				}
			}
		}
	};

	/**
	 * Safe to call before the views exist, because both the animation and the indicator row are
	 * null-checked.
	 */
	private void stopDialogIndicator(int visibility) {
		if (frameAnimation != null) {
			if (frameAnimation.isRunning()) {
				frameAnimation.stop();
			}
		}
		if (ll_dialog_indicator != null) {
			ll_dialog_indicator.setVisibility(visibility);
		}
	}

	/**
	 * Hides the keyboard attached to et_input's window; callers here ignore the returned boolean.
	 */
	private boolean hiddenKeyboard() {
		return mgr.hideSoftInputFromWindow(et_input.getWindowToken(), 0);
	}

	private LinearLayout.LayoutParams mv_icon_params;

	/**
	 * Closes mDialog, sets up iPopup for CHATSHARE_SHARE_SEND, sizes it and returns it unshown.
	 * Other ids only resize the popup.
	 */
	private Dialog onCreateIconPopup(int id) {
		Log.v(TAG, "onCreateIconPopup invoked...");

		if (mDialog.isShowing()) {
			mDialog.dismiss();
		}

		switch (id) {
			case Constants.CHATSHARE_SHARE_SEND:
				tv_icon_pop_title.setText(R.string.dialog_chat_share_title);
				tv_icon_pop_subtitle.setText(R.string.dialog_chat_share_sentence);
				mv_icon_pop_icon.setBackgroundResource(R.drawable.share_on_sns_simsimi);
				if (isAuthUser && val_sns_type.equals(fb_st)) {
					ll_message.setVisibility(View.VISIBLE);
					tv_icon_pop_message.setText(R.string.str_chat_share_on_sns);
				}
				// The button is made non-clickable so that taps fall through to the surrounding
				// layout, which owns the listener.
				btn_icon_pop_left.setClickable(false);
				ll_btn_icon_pop_left.setClickable(true);
				ll_btn_icon_pop_left.setVisibility(View.VISIBLE);
				btn_icon_pop_left.setText(R.string.btn_char_share_send);
				btn_icon_pop_left.setPadding(30, 2, 30, 2);
				ll_btn_icon_pop_left.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// shareOnSNS must be set before onCreateCustomDialog starts the task,
						// which reads it in the background and in onPostExecute. AsyncTask.execute
						// runs onPreExecute before returning, so isTransferring is already true
						// here once an upload has started.
						if (!isTransferring) {
							stopDialogIndicator(View.GONE);
							if (checkbox_con_pop_share_with.isChecked()) {
								shareOnSNS = true;
							} else {
								shareOnSNS = false;
							}
							// A failed SNS check shows its toast and starts nothing, so its dialog,
							// which nothing would close, is shown only for a started upload or a
							// queued failure message.
							Dialog upload = onCreateCustomDialog(Constants.CHATSHARE_SHARE_SEND);
							if (isTransferring || handler.hasMessages(Constants.CHATSHARE_SHARE_RESULT_FAIL)) upload.show();
							// With the progress dialog up, the popup closes and the busy flag is
							// set, so further taps do nothing until a result arrives.
							if (mDialog != null) {
								if (mDialog.isShowing()) {
									iPopup.dismiss();
									isTransferring = true;
								}
							}
						}
					}
				});
				btn_icon_pop_right.setClickable(false);
				ll_btn_icon_pop_right.setClickable(true);
				ll_btn_icon_pop_right.setVisibility(View.VISIBLE);
				btn_icon_pop_right.setText(R.string.dialog_default_cancel);
				btn_icon_pop_right.setPadding(30, 2, 30, 2);
				ll_btn_icon_pop_right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						iPopup.dismiss();
					}
				});
				break;
		}

		// At 320 px or less the width loses 40 px; larger screens use 80%, capped at 480. For
		// example 320 gives 280, 480 gives 384, and 720 gives 576, which is capped to 480. A
		// non-positive result falls back to wrap content.
		if (display_width <= 320) {
			dialog_param_width = display_width - 40;
		} else {
			dialog_param_width = (int) (display_width * 0.8);
		}
		if (dialog_param_width > 480) {
			dialog_param_width = 480;
		}
		if (dialog_param_width > 0) {
			iPopup.setContentView(iconPopLayout, new LayoutParams(dialog_param_width, LayoutParams.WRAP_CONTENT));
		} else {
			iPopup.setContentView(iconPopLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		return iPopup;
	}

	/**
	 * Same as the two-argument form with no message object.
	 */
	private Dialog onCreateCustomDialog(int id) {
		return this.onCreateCustomDialog(id, null);
	}

	/**
	 * Reconfigures mDialog for the given id and returns it unshown. The SEND case also builds the
	 * payload and either starts the upload or queues a failure. The header row is shown by default
	 * and hidden only for SEND.
	 */
	private Dialog onCreateCustomDialog(int id, Object obj) {
		Log.v(TAG, "onCreateCustomDialog invoked...");
		ll_dialog_head.setVisibility(View.VISIBLE);

		switch (id) {
			// Login prompt; confirming opens the SNS login screen with SINGLE_TOP, which reuses
			// that activity when it is already on top of the stack.
			case Constants.AUTH_REQUIRED:
				stopDialogIndicator(View.GONE);
				mv_dialog.setBackgroundResource(R.drawable.dialog_7);
				tv_dialog_title.setText(R.string.str_dialog_login_title);
				tv_dialog_message.setText(R.string.str_dialog_login_message);
				ll_btn_left.setVisibility(View.VISIBLE);
				btn_dialog_left.setText(R.string.btn_dialog_login_ok);
				btn_dialog_left.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();

						Intent auth = new Intent(getApplication(), AuthSNSLoginActivity.class);
						auth.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(auth);
					}
				});
				ll_btn_right.setVisibility(View.VISIBLE);
				btn_dialog_right.setText(R.string.btn_dialog_login_cancel);
				btn_dialog_right.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
				break;
			// Progress view: no header and no buttons, only the message and the running spinner.
			case Constants.CHATSHARE_SHARE_SEND:
				ll_dialog_head.setVisibility(View.GONE);
				mv_dialog.setBackgroundResource(R.drawable.dialog_7);
				tv_dialog_message.setText(R.string.dialog_chat_share_uploading);
				ll_btn_left.setVisibility(View.GONE);
				ll_btn_right.setVisibility(View.GONE);
				stopDialogIndicator(View.VISIBLE);
				frameAnimation.start();

				// URLEncoder.encode 실행 전에 실행!!!
				pre_json_q_array = new JSONArray();
				boolean isSharing = false;
				int share_cnt = 0;

				try {
					// Entry 0 is skipped. A selected request not marked "Y" becomes an object with
					// "d" set to "r", and a selected response becomes one with "d" set to "l". "i"
					// holds a positive icon number as a string. For example, entries 1 and 2 with
					// both sides selected give r, l, r, l and share_cnt 4.
					for (int i = 0; i < chatShareList.size(); i++) {
						if (i == 0) {
							continue;
						}
						if (chatShareList.get(i).getShare_request() == 1) {
							if (!"Y".equals(chatShareList.get(i).getPushYN())) {
								isSharing = true;

								JSONObject pre_json_q = new JSONObject();
								pre_json_q.put("d", "r");
								pre_json_q.put("s", chatShareList.get(i).getSentence_request());
								if (chatShareList.get(i).getImg_icon_hu() > 0) {
									pre_json_q.put("i", chatShareList.get(i).getImg_icon_hu() + "");
								}
								pre_json_q_array.put(pre_json_q);

								share_cnt += 1;
							}
						}
						if (chatShareList.get(i).getShare_response() == 1) {
							isSharing = true;

							JSONObject pre_json_q = new JSONObject();
							pre_json_q.put("d", "l");
							pre_json_q.put("s", chatShareList.get(i).getSentence_response().replaceAll(BR, " "));
							if (chatShareList.get(i).getImg_icon_sim() > 0) {
								pre_json_q.put("i", chatShareList.get(i).getImg_icon_sim() + "");
							}
							pre_json_q_array.put(pre_json_q);

							share_cnt += 1;
						}
					}
				} catch (JSONException e1) {
					// A JSON error stops the loop but keeps the items already added; share_cnt
					// decides what follows.
					e1.printStackTrace();
				}

				// With nothing selected, control skips to the empty-share failure below. The break
				// closing this block means that message is never queued after an SNS attempt.
				if (isSharing && share_cnt > 0) {
					boolean sns_result = false;
					pre_json_cont = null;
					try {
						if (val_sns_type != null) {
							// Facebook: the saved token is reapplied if needed, then a synchronous
							// "me" request on this thread supplies "sid" and "sname". A null
							// response, an empty field or any exception clears sns_result.
							if (val_sns_type.equals(fb_st)) {
								sns_result = true;
								pre_json_cont = new JSONObject();
								pre_json_cont.put("stype", val_sns_type);
								if (facebook == null) {
									showToast(Toast.makeText(this, getApplication().getResources().getString(R.string.toast_share_auth_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
									mDialog.dismiss();
								} else {
									if (sns_result && pre_json_cont != null) {
										if (!facebook.isSessionValid()) {
											pref_val_fb_access_token = getPreferences(pref_key_fb_access_token, null);
											pref_val_fb_access_expires = getPreferences(pref_key_fb_access_expires, (long) -1);
											if ((pref_val_fb_access_token != null) && (!"".equals(pref_val_fb_access_token)) && (!"IsLogOut".equals(pref_val_fb_access_token))
													&& pref_val_fb_access_expires != -1) {
												facebook.setAccessToken(pref_val_fb_access_token);
												facebook.setAccessExpires(pref_val_fb_access_expires);
											}
										}

										if (facebook.isSessionValid()) {
											try {
												sns_result = true;
												// 페이스북은 me 파라미터로 사용자의 모든 정보를 가져옴.
												String response = facebook.request("me");
												if (response == null) {
													sns_result = false;
												} else {
													JSONObject sns_obj = Util.parseJson(response);
													if (sns_obj != null) {
														String sns_id = sns_obj.getString("id");
														if (sns_id != null && !"".equals(sns_id)) {
															pre_json_cont.put("sid", sns_id);
														} else {
															sns_result = false;
														}
														String name = sns_obj.getString("name");
														if (sns_result && name != null && !"".equals(name)) {
															pre_json_cont.put("sname", name);
														} else {
															sns_result = false;
														}
													}
												}
											} catch (FacebookError e) {
												sns_result = false;
											} catch (Exception e) {
												sns_result = false;
											}
										} else {
											sns_result = false;
											pre_json_cont = null;
										}
									}
								}
							} else if (val_sns_type.equals(rn_st)) {
								// Renren needs a valid session key and a user-info reply with
								// exactly one entry. A uid of -1 or an empty name fails, and
								// "headurl" is added only when present. Catching Throwable covers
								// errors as well as exceptions.
								sns_result = true;
								pre_json_cont = new JSONObject();
								pre_json_cont.put("stype", val_sns_type);
								if (renren == null) {
									showToast(Toast.makeText(this, getApplication().getResources().getString(R.string.toast_share_auth_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
									mDialog.dismiss();
								} else {
									if (sns_result && pre_json_cont != null) {
										if (!renren.isSessionKeyValid()) {
											showToast(Toast.makeText(this, getApplication().getResources().getString(R.string.toast_share_auth_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0,
													0);
											mDialog.dismiss();
											// Leaving the switch here queues no message, and the
											// toast is the only feedback.
											break;
										} else {
											try {
												sns_result = true;
												ArrayList<UserInfo> userInfos = renren.getUsersInfo(new UsersGetInfoRequestParam((Long) null)).getUsersInfo();
												if (userInfos != null && userInfos.size() == 1) {
													UserInfo data = userInfos.get(0);
													if (data != null) {
														long sns_id = data.getUid();
														if (sns_id != -1) {
															pre_json_cont.put("sid", sns_id);
														} else {
															sns_result = false;
														}
														String name = data.getName();
														if (sns_result && name != null && !"".equals(name)) {
															pre_json_cont.put("sname", name);
														} else {
															sns_result = false;
														}
														String headurl = data.getHeadurl();
														if (sns_result && headurl != null && !"".equals(headurl)) {
															pre_json_cont.put("headurl", headurl);
														}
													} else {
														sns_result = false;
													}
												} else {
													sns_result = false;
												}
											} catch (Exception e) {
												sns_result = false;
											} catch (Throwable e) {
												sns_result = false;
											}
										}
									}
								}
							}

							// With the identity resolved, the line array, title, language and time
							// zone are added. The whole object is URL-encoded as UTF-8 into one
							// data= form field, and starting the task leaves the switch at once.
							if (sns_result && pre_json_cont != null) {
								try {
									pre_json_cont.put("q", pre_json_q_array);
									pre_json_cont.put("t", et_input.getText().toString());
									pre_json_cont.put("lc", pref_val_nc_lang);
									pre_json_cont.put("ln", tz);

									String postPara = "data=" + URLEncoder.encode(pre_json_cont.toString(), "UTF-8");
									// Argument order is call type, host, form body, SNS type,
									// matching the indices read in doInBackground.
									new getUrlAsyncTask().execute("quotesUpload", share_url, postPara, val_sns_type);
									break;
								} catch (Exception e) {
									showToast(Toast.makeText(this, getApplication().getResources().getString(R.string.toast_default_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
									mDialog.dismiss();
								}
							} else {
								showToast(Toast.makeText(this, getApplication().getResources().getString(R.string.toast_share_auth_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
								mDialog.dismiss();
							}
						}
					} catch (Exception e) {
					}
					break;
				}

				// MESSAGE 생성...
				if (handler.hasMessages(Constants.CHATSHARE_SHARE_RESULT_FAIL)) {
					// Both branches yield a pooled Message; sendMessageAtFrontOfQueue sets the
					// target to this handler either way.
					message = handler.obtainMessage(Constants.CHATSHARE_SHARE_RESULT_FAIL);
				} else {
					message = Message.obtain();
				}
				// The empty-selection notice goes to the front of the queue as a failure, and the
				// Handler then shows it on the progress dialog already displayed by the confirm
				// click.
				message.what = Constants.CHATSHARE_SHARE_RESULT_FAIL;
				message.arg1 = 0;
				message.obj = getApplication().getResources().getString(R.string.toast_chat_empty_share);
				handler.sendMessageAtFrontOfQueue(message);
				break;
			case Constants.CHATSHARE_SHARE_RESULT_SUCCESS:
				mv_dialog.setBackgroundResource(R.drawable.dialog_4);
				tv_dialog_title.setText(R.string.dialog_chat_share_confirm_title);
				tv_dialog_message.setText(R.string.dialog_chat_share_confirm_sentence);
				ll_btn_left.setVisibility(View.VISIBLE);
				btn_dialog_left.setText(R.string.dialog_default_ok);
				btn_dialog_left.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						finish();
					}
				});
				ll_btn_right.setVisibility(View.GONE);
				break;
			case Constants.CHATSHARE_SHARE_RESULT_FAIL:
				mv_dialog.setBackgroundResource(R.drawable.dialog_3);
				tv_dialog_title.setText(R.string.dialog_chat_share_confirm_title);
				tv_dialog_message.setText(obj != null ? obj.toString() : "Fail...");
				ll_btn_left.setVisibility(View.VISIBLE);
				btn_dialog_left.setText(R.string.dialog_default_ok);
				btn_dialog_left.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
					}
				});
				ll_btn_right.setVisibility(View.GONE);
				break;
		}

		// 80% of the width, or the width minus 50 at 320 px or less, with no cap: 320 gives 270
		// and 720 gives 576.
		dialog_param_width = (int) (display_width * 0.8);
		if (display_width <= 320) {
			dialog_param_width = display_width - 50;
		}

		mDialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(dialog_param_width, LayoutParams.WRAP_CONTENT));
		return mDialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.v(TAG, "onCreateOptionsMenu invoked...");

		// Uses the shared menu resource; onPrepareOptionsMenu trims it to the groups this screen
		// uses.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.hdw_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Select-all marks both sides of every entry, entry 0 included, and installs a new
			// adapter. Deselect-all clears both sides and passes false as the adapter's last flag.
			case R.id.hdw_menu_chat_share_select_all:
				for (int i = 0; i < chatShareList.size(); i++) {
					chatShareList.get(i).setShare_request(1);
					chatShareList.get(i).setShare_response(1);
				}
				adapter = new CustomAdapter(getApplication(), R.layout.list_item, chatShareList, true, true);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case R.id.hdw_menu_chat_share_deselect_all:
				for (int i = 0; i < chatShareList.size(); i++) {
					chatShareList.get(i).setShare_request(0);
					chatShareList.get(i).setShare_response(0);
				}
				adapter = new CustomAdapter(getApplication(), R.layout.list_item, chatShareList, true, false);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The keyboard is hidden first; then every group is hidden and disabled, and only the
		// group holding the select-all item is shown and enabled again.
		if (mgr.isActive()) {
			hiddenKeyboard();
		}

		setMenuAllDisabled(menu);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_chat_share_select_all).getGroupId(), true);
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_chat_share_select_all).getGroupId(), true);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Hides and disables the groups of the chat-clear, teach-clear, tutorial, quit and select-all
	 * items; callers re-enable what they need afterwards.
	 */
	public void setMenuAllDisabled(Menu menu) {
		// GONE...
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_chat_clear).getGroupId(), false);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_teach_clear).getGroupId(), false);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_review_tutorial).getGroupId(), false);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_quit).getGroupId(), false);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_chat_share_select_all).getGroupId(), false);
		// ENABLE
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_chat_clear).getGroupId(), false);
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_teach_clear).getGroupId(), false);
		menu.setGroupVisible(menu.findItem(R.id.hdw_menu_review_tutorial).getGroupId(), false);
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_quit).getGroupId(), false);
		menu.setGroupEnabled(menu.findItem(R.id.hdw_menu_chat_share_select_all).getGroupId(), false);
	}

	/**
	 * These helpers delegate to Commons, passing the preferences opened in onCreate where a store
	 * is needed.
	 */
	private boolean isNetwork() {
		return Commons.isNetwork(getApplication());
	}

	private boolean setPreferences(String key, long value) {
		return Commons.setPreferences(pref, key, value);
	}

	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}

	private Long getPreferences(String key, long defLongValue) {
		return Commons.getPreferences(pref, key, defLongValue);
	}

	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}

	private boolean isPreferencesYN(String key) {
		return Commons.isPreferencesYN(pref, key);
	}

	private void showToast(Toast toast, int gravity, int xOffset, int yOffset) {
		Commons.showToast(toast, gravity, xOffset, yOffset);
	}

	/**
	 * Checks run in order: network, sign-in (login dialog), language preference, no upload in
	 * progress, and a non-blank trimmed title. Only then does the confirm popup open. A blank
	 * title is cleared and a toast asks for input.
	 */
	View.OnClickListener bHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_chat_share_send:
					hiddenKeyboard();
					if (isNetwork()) {
						if (!isAuthUser) {
							onCreateCustomDialog(Constants.AUTH_REQUIRED).show();
						} else {
							if (pref_val_nc_lang == null) {
								showToast(Toast.makeText(ChatShareActivity.this, getApplication().getResources().getString(R.string.toast_language_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0,
										0);
							} else {
								if (!isTransferring) {
									if (et_input.getText().toString().trim().length() > 0) {
										// Cleared before each popup so an earlier feed post's
										// result cannot carry over into this send.
										resultOnSNS = false;
										onCreateIconPopup(Constants.CHATSHARE_SHARE_SEND).show();
									} else {
										showToast(
												Toast.makeText(ChatShareActivity.this,
														getApplication().getResources().getString(R.string.str_chat_share_input_message), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
										et_input.setText("");
									}
								}
							}
						}
					} else {
						showToast(Toast.makeText(ChatShareActivity.this, getApplication().getResources().getString(R.string.str_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
					}
					break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume invoked...");

		// The list and its adapter are rebuilt from the launching intent on every resume, and the
		// title is cleared.
		pref_val_nc_lang = getPreferences(pref_key_nc_lang, null);

		chatShareList = getIntent().getParcelableArrayListExtra("chatShareList");
		if (chatShareList != null) {
			adapter = new CustomAdapter(getApplication(), R.layout.list_item, chatShareList, true, true);
			list.setAdapter(adapter);
		}

		et_input.setText("");
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed invoked...");
		// Back closes the screen directly.
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy invoked...");
		super.onDestroy();
		// Releases the banner when the activity is destroyed.
		if (adView != null) {
			adView.destroy();
		}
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

	// AsyncTask
	private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * The task posts the encoded payload, reads the JSON reply in the background, and turns
		 * the outcome into the Handler message on the main thread.
		 */
		String call_type = "";
		String host = "";
		String postPara = "";
		String sns_type = "";
		/**
		 * json holds the raw reply, json_msg the server text or the default error, and
		 * json_id_for_link the insertedId used to build the Facebook link.
		 */
		String json = null;
		String json_result = "";
		String json_msg = "";
		String json_id_for_link = null;

		@Override
		protected void onPreExecute() {
			Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");

			// Runs on the thread that calls execute before execute returns, which lets the confirm
			// click test isTransferring right after starting the task.
			isTransferring = true;

			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");

			boolean result = false;
			// A missing element in params throws here, before the try block.
			call_type = params[0];
			host = params[1];
			postPara = params[2];
			sns_type = params[3];

			try {
				String url = null;
				// Only "quotesUpload" maps to a URL; any other call type leaves json null and the
				// result false.
				if ("quotesUpload".equals(call_type)) {
					url = host + "/proc/quotesUpload";
				}

				if (url != null) {
					if (postPara != null) {
						json = HttpConnection.OpenHttpConnection(url, postPara, null);
					} else {
						json = HttpConnection.OpenHttpConnection(url);
					}
				}

				// Success needs a non-empty reply whose "result" equals "200". For other codes a
				// non-empty "msg" becomes the failure text, otherwise the default error is used. A
				// missing key throws, ends in a catch, and leaves result false.
				if (json != null) {
					if (json.length() > 0) {
						JSONObject cont = new JSONObject(json);
						json_result = cont.getString("result").toString();
						if (json_result.equals("200")) {
							result = true;
							json_msg = cont.getString("msg");
							if (shareOnSNS) {
								if (cont.has("insertedId")) {
									json_id_for_link = cont.getString("insertedId");
									Log.v(TAG, "getUrlAsyncTask => json_id_for_link:" + json_id_for_link);
								}
							}
						} else {
							if (cont.getString("msg") != null && !"".equals(cont.getString("msg"))) {
								json_msg = cont.getString("msg");
							} else {
								json_msg = getApplication().getResources().getString(R.string.toast_share_error);
							}
						}
					}
				}
			} catch (MalformedURLException mue) {
				Log.v(TAG, "MalformedURLException: " + mue);
			} catch (IOException ioe) {
				Log.v(TAG, "IOException: " + ioe);
			} catch (Exception e) {
				Log.v(TAG, "Exception: " + e);
			} finally {
				// The raw reply is dropped whether or not parsing succeeded.
				if (json != null) {
					json = null;
				}
			}
			return result;
		}

		// doInBackground()내에서 publishProgress()를 호출할 때, UI Thread를 갱신한다.
		// (task에 대한 진행 상황을 나타낸다, ex> % 프로그래스 바 등...)
		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.v(TAG, "getUrlAsyncTask => onProgressUpdate invoked...");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.v(TAG, "getUrlAsyncTask => onPostExecute invoked...");
			// On success, when SNS sharing was chosen, the network is up and an id came back, a
			// Facebook user's feed post is started. Its link is share_url plus "/view/", the id
			// and "/". This method then returns early. Renren users and replies without an id fall
			// through with the success message.
			if (result) {
				if (handler.hasMessages(Constants.CHATSHARE_SHARE_RESULT_SUCCESS)) {
					message = handler.obtainMessage(Constants.CHATSHARE_SHARE_RESULT_SUCCESS);
				} else {
					message = Message.obtain();
				}
				message.what = Constants.CHATSHARE_SHARE_RESULT_SUCCESS;
				message.arg1 = 1;
				if (shareOnSNS && isNetwork() && json_id_for_link != null) {
					if (sns_type.equals(fb_st)) {
						AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
						Bundle params = new Bundle();
						params.putString("message", et_input.getText().toString());
						params.putString("picture", "http://static.chatbot.example/images/app/badge/thumb.png");
						// 링크 입력...
						params.putString("link", getApplication().getResources().getString(R.string.str_share_url) + "/view/" + json_id_for_link + "/");
						// 기본 입력...
						params.putString("name", "Chatbot Quotes");
						params.putString("caption", "I've just got conversation with Chatbot");
						params.putString("description", "Download at");
						params.putString("actions", "{name:'Chatbot Inc.', link:'http://www.chatbot.example/'}");
						params.putString("properties", "[{text:'iOS', href:'http://itunes.apple.com/app/id000000000?mt=8'},{text:'Android', href:'http://play.google.com/store/apps/details?id=com.android.gameduihua'}]");

						// The runner does its work on its own thread, and shareOnFBListener
						// receives the outcome.
						mAsyncRunner.request("me/feed", params, "POST", new shareOnFBListener(), null);
						return;
					}
				}

			} else {
				if (handler.hasMessages(Constants.CHATSHARE_SHARE_RESULT_FAIL)) {
					message = handler.obtainMessage(Constants.CHATSHARE_SHARE_RESULT_FAIL);
				} else {
					message = Message.obtain();
				}
				message.what = Constants.CHATSHARE_SHARE_RESULT_FAIL;
				message.arg1 = 0;
				// An empty json_msg means no usable reply arrived, so the default share error is
				// shown.
				if ("".equals(json_msg)) {
					message.obj = getApplication().getResources().getString(R.string.toast_share_error);
				} else {
					message.obj = json_msg;
				}
			}

			// When a Facebook post was started above, its listener sends the stored message after
			// the post finishes (and sets resultOnSNS only on success); every other outcome is
			// sent here.
			handler.sendMessageAtFrontOfQueue(message);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");

			// A cancelled upload clears the busy flag, stops the spinner and closes the progress
			// dialog without a result message.
			isTransferring = false;
			stopDialogIndicator(View.GONE);

			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * Each callback sends the stored message to the Handler, whose main-thread looper performs the
	 * dialog updates. Only onComplete sets resultOnSNS, so any error callback produces the success
	 * dialog with the SNS error text.
	 */
	public class shareOnFBListener implements AsyncFacebookRunner.RequestListener {

		@Override
		public void onComplete(String response, Object state) {
			// resultOnSNS is set before sending so the Handler sees it when it picks the message
			// text.
			resultOnSNS = true;
			handler.sendMessageAtFrontOfQueue(message);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			handler.sendMessageAtFrontOfQueue(message);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			handler.sendMessageAtFrontOfQueue(message);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			handler.sendMessageAtFrontOfQueue(message);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			handler.sendMessageAtFrontOfQueue(message);
		}
	}

	// Admob Listener methods...
	@Override
	public void onReceiveAd(Ad ad) {
	}

	/**
	 * Ad load, failure and screen events are left to the library; these callbacks take no action.
	 */
	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}

}
