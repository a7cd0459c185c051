/*
 * Shows the user's badge collection as a grid of image cells, lets the user pick one collected
 * badge as the active theme, and offers to post a badge to a social feed. onCreate builds the
 * empty grid and two reusable dialogs, then starts getUrlAsyncTask. On a worker thread that task
 * awards advanced and maniac badges whose preference flags are set, reads the badge rows from
 * DatabaseBadgeHandler and posts a result code to the main-thread handler, which fills the grid,
 * draws the progress gauge and may open the popup for a badge number passed in the intent. Tapping
 * a cell passes its "num,row,col" tag to onCreateIconPopup, whose buttons post further handler
 * messages or open onCreateCustomDialog. The popup and dialog views are shared fields rewritten on
 * each use, and num_in_popup, row_in_popup and col_in_popup carry the chosen cell between these
 * steps.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.auth.AuthSNSLoginActivity;
import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.android.gameduihua.util.DatabaseBadgeHandler;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.renren.api.connect.android.Renren;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;

public class BadgeListActivity extends Activity {
	private static final String TAG = "BadgeListActivity";
	private Display defaultDisplay;
	private SharedPreferences pref;
	private LayoutInflater mInflater;
	private boolean isDeviceLanKor = false;
	private String device_lang = "ko";
	private Typeface typeFaceKFhimaji;
	private Typeface typeFaceMikiyu;
	private ImageView spin_animation;
	private AnimationDrawable frameAnimation;
	private Button btn_close;
	private View iconPopLayout;
	private ImageView mv_icon_pop_close;
	private TextView tv_icon_pop_title;
	private TextView tv_icon_pop_subtitle;
	private LinearLayout.LayoutParams mv_icon_params;
	private ImageView mv_icon_pop_icon;
	private LinearLayout ll_message;
	private TextView tv_icon_pop_message;
	private LinearLayout ll_icon_pop_btns;
	private LinearLayout ll_btn_icon_pop_left;
	private Button btn_icon_pop_left;
	private LinearLayout ll_btn_icon_pop_right;
	private Button btn_icon_pop_right;
	private ImageView mv_icon_pop_btn_share;
	private Dialog iPopup;
	private View dialogLayout;
	private ImageView mv_dialog;
	private LinearLayout ll_dialog_head;
	private TextView tv_dialog_title;
	private TextView tv_dialog_message;
	private LinearLayout ll_btn_left;
	private Button btn_dialog_left;
	private LinearLayout ll_btn_right;
	private Button btn_dialog_right;
	private Dialog mDialog;
	private LinearLayout ll_dialog_indicator;
	private ImageView dialog_spin_animation;
	private AnimationDrawable dialog_frameAnimation;
	private LinearLayout my_badge_portion_bg;
	private LinearLayout my_badge_portion;
	private TextView my_badge_details;
	private TableLayout tl_badge_list;
	private TableRow[] tr_badge;
	/**
	 * layout, mv_box, mv_badge and mv_indicator are indexed [row][column] and sized in onCreate
	 * from tr_rows and tr_cols; cell (i, j) shows the badge at list index i * tr_cols + j.
	 */
	private RelativeLayout[][] layout;
	private ImageView[][] mv_box;
	private ImageView[][] mv_badge;
	private ImageView[][] mv_indicator;
	private int display_width;
	private int display_height;
	private String pref_key_my_energy;
	private String pref_key_my_bottle;
	private String pref_key_badge_talk_7;
	private String pref_key_badge_teach_7;
	private String pref_key_badge_review_7;
	private String pref_key_badge_review_ok_6;
	private String pref_key_badge_king_of_talk;
	private String pref_key_badge_king_of_teach;
	private String pref_key_badge_king_of_review;
	private String pref_key_badge_king_of_review_ok;
	private String pref_key_badge_broken_record;
	private String pref_key_badge_gasbag;
	private String pref_key_badge_foul_mouthed;
	private String pref_key_badge_tiresome_teacher;
	private String pref_key_badge_good_friend;
	private String pref_key_badge_file_boner;
	private String pref_key_badge_faithful_friend;
	private String pref_key_badge_nudger;
	private String pref_key_badge_sns;
	private String pref_key_badge_king_of_simsimi;
	private String pref_key_fb_access_token;
	private String pref_key_fb_access_expires;
	private String fb_st;
	private String rn_st;
	/**
	 * Intent extra that names the signed-in network; onCreate compares its value with the fb_st
	 * and rn_st resource strings and clears val_sns_type when it matches neither.
	 */
	private final String key_sns_type = "auth_sns";
	private String val_sns_type = null;
	private int pref_val_my_energy;
	private int pref_val_my_bottle;
	private boolean pref_val_badge_talk_7;
	private boolean pref_val_badge_teach_7;
	private boolean pref_val_badge_review_7;
	private boolean pref_val_badge_review_ok_6;
	private boolean pref_val_badge_king_of_talk;
	private boolean pref_val_badge_king_of_teach;
	private boolean pref_val_badge_king_of_review;
	private boolean pref_val_badge_king_of_review_ok;
	private boolean pref_val_badge_broken_record;
	private boolean pref_val_badge_gasbag;
	private boolean pref_val_badge_foul_mouthed;
	private boolean pref_val_badge_tiresome_teacher;
	private boolean pref_val_badge_good_friend;
	private boolean pref_val_badge_file_boner;
	private boolean pref_val_badge_faithful_friend;
	private boolean pref_val_badge_nudger;
	private boolean pref_val_badge_sns;
	private boolean pref_val_badge_king_of_simsimi;
	private String pref_val_fb_access_token;
	private long pref_val_fb_access_expires;
	private Facebook facebook = null;
	private Renren renren = null;
	private boolean isAuthUser = false;
	Handler handler;
	private String[] arr_bottle = null;
	private String[] arr_title = null;
	private DatabaseBadgeHandler dbBadgeHandler = null;
	/**
	 * Starting count used to size the grid in onCreate; getBadgeTotalCnt replaces it with the
	 * database count when that count is positive, while the grid keeps the size computed from this
	 * starting value.
	 */
	private int badge_tot_cnt = 41;
	/**
	 * Number of collected badges, written by getMyBadgeTotalCnt on the worker thread and read by
	 * the handler for the gauge and its text.
	 */
	private int my_badge_tot_cnt = 0;
	private List<BadgeData> list;
	/**
	 * Badge number from the intent's "num" extra; a positive value turns on isAutoPopup. extra_tag
	 * becomes that badge's cell tag once refreshBadgeList finds it collected, and both are reset
	 * after the popup is attempted.
	 */
	private int extra_num = -1;
	private String extra_tag = null;
	private boolean isAutoPopup;
	/**
	 * Grid position of the cell whose check mark is currently shown, or -1 for none; kept so the
	 * mark can be hidden when another badge becomes the theme.
	 */
	private int row_indicator = -1;
	private int col_indicator = -1;

	private int tr_rows = 0;
	/**
	 * tr_rows is derived in onCreate as the ceiling of badge_tot_cnt divided by this column count.
	 */
	private int tr_cols = Constants.BADGE_LIST_COLS;
	/**
	 * Whether the badge in the open popup is the current theme; it decides the left button's label
	 * and the arg1 sent with BADGE_HANDLE_LIST_ICON_COMPLETE. The three *_in_popup fields hold the
	 * badge number and grid cell parsed from the tapped cell's tag, or -1 when no popup is
	 * prepared.
	 */
	private boolean isThemeInPopup = false;
	private int num_in_popup = -1;
	private int row_in_popup = -1;
	private int col_in_popup = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badge_list);
		// Created on the main thread without a Looper argument, so it runs on the main looper; the
		// worker task and the share listener post message codes here so that every view change
		// happens on the UI thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A null message only closes the shared dialog.
				if (msg == null) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}
				} else {
					switch (msg.what) {
					// Sent by getUrlAsyncTask after a load whose list size matched the total
					// count.
					case Constants.BADGE_HANDLE_LIST_SUCCESS:
						// refreshBadgeList must run before the auto popup further down, because it
						// is the step that sets extra_tag.
						if(badge_tot_cnt > 0) {
							refreshBadgeList();
						}
						// The gauge width comes from the background bar's measured width; if the
						// bar has not been laid out yet this is 0 and the gauge stays hidden.
						int int_gauge_portion_size = my_badge_portion_bg.getWidth();
						double double_gauge_portion_rate = 0;
						String str_recent_badge = "";
						// The rate is a fraction from 0 to 1, except that a full collection uses
						// 100 as a marker. Example: 10 of 41 gives 0.2439; a 300 px bar gets
						// ceil(73.17) = 74 px and the text reads "10/41 (24%)".
						if(int_gauge_portion_size > 0) {
							if(my_badge_tot_cnt <= 0) {
								my_badge_portion.setVisibility(View.GONE);
							} else if(my_badge_tot_cnt == badge_tot_cnt) {
								double_gauge_portion_rate = 100;
								my_badge_portion.setVisibility(View.VISIBLE);
								LayoutParams params_gauge_portion = my_badge_portion.getLayoutParams();
								params_gauge_portion.width = int_gauge_portion_size;
							} else {
								double_gauge_portion_rate = (double)my_badge_tot_cnt / (double)badge_tot_cnt;
								my_badge_portion.setVisibility(View.VISIBLE);
								LayoutParams params_gauge_portion = my_badge_portion.getLayoutParams();
								params_gauge_portion.width = (int)Math.ceil((double)int_gauge_portion_size * double_gauge_portion_rate);
							}
						} else {
							my_badge_portion.setVisibility(View.GONE);
						}
						if(my_badge_tot_cnt >= 0) {
							// A rate left at 0 because the bar was unmeasured also prints "(0%)",
							// whatever the collected count is.
							if(double_gauge_portion_rate <= 0) {
								str_recent_badge = my_badge_tot_cnt + "/" + badge_tot_cnt + " (0%)";
							} else if(double_gauge_portion_rate == 100){
								str_recent_badge = my_badge_tot_cnt + "/" + badge_tot_cnt + " (100%)";
							} else {
								str_recent_badge = my_badge_tot_cnt + "/" + badge_tot_cnt + " (" + Math.round(double_gauge_portion_rate * (double)100) + "%)";	
							}
							my_badge_details.setText(getApplication().getString(R.string.str_recent_badge_details, str_recent_badge));	
							
						} else {
							my_badge_details.setVisibility(View.GONE);
						}
						// extra_tag is set only when the requested badge is collected, so an
						// uncollected or unknown number opens nothing; the request is cleared only
						// after a popup attempt.
						if(isAutoPopup && extra_tag != null && extra_tag.indexOf(",") > 0) {
							if(iPopup != null && iPopup.isShowing()) {
								iPopup.dismiss();
							}
							Dialog extra_popup = onCreateIconPopup(Constants.BADGE_HANDLE_LIST_POPUP, extra_tag);
							if(extra_popup != null && !extra_popup.isShowing()) {
								extra_popup.show();
							}
							extra_num = -1;
							extra_tag = null;
						}
						
						break;
					case Constants.BADGE_HANDLE_LIST_ICON_COMPLETE:
						// arg1 of 1 asks to make num_in_popup the theme and 0 asks to drop it; the
						// popup's left button sets arg1 to the opposite of the badge's current
						// state.
						boolean isTheme = false;
						if(msg.arg1 == 1) {
							isTheme = true;
						}
						int result_db_updated = -1;
						// updateBadgeInactive runs first, then only the chosen badge's theme flag
						// is written as Y or N; any exception leaves result_db_updated at -1,
						// which skips the check mark changes and shows the failure dialog.
						try {
							dbBadgeHandler.updateBadgeInactive();
							result_db_updated = dbBadgeHandler.updateBadgeForTheme((isTheme)?"Y":"N", new String[]{String.valueOf(num_in_popup)});
						} catch (Exception e) {
						}
						if(result_db_updated > 0) {
							// The old check mark is hidden whenever the write succeeded, and a new
							// one is shown only when the theme is turned on, so turning it off
							// leaves no mark in the grid.
							if(row_indicator >= 0 && col_indicator >=0 ) {
								mv_indicator[row_indicator][col_indicator].setVisibility(View.GONE);
								row_indicator = -1;
								col_indicator = -1;
							}
							if(isTheme) {
								if(row_in_popup >= 0 && col_in_popup >= 0) {
									mv_indicator[row_in_popup][col_in_popup].setVisibility(View.VISIBLE);
									row_indicator = row_in_popup;
									col_indicator = col_in_popup;
								}
							}
							
						}
						// Cleared so that a later click without a new popup finds no target; the
						// left button ignores num_in_popup values of 0 or less.
						num_in_popup = -1;
						row_in_popup = -1;
						col_in_popup = -1;
						onCreateCustomDialog(Constants.BADGE_HANDLE_LIST_ICON_COMPLETE_POPUP, (result_db_updated > 0)?1:0).show();
						break;
					case Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE_SUCCESS:
						// This case and the next rewrite the already open share dialog in place:
						// the spinner is removed and only an OK button remains.
						stopDialogIndicator(View.GONE);
						tv_dialog_title.setVisibility(View.GONE);
						mv_dialog.setBackgroundResource(R.drawable.dialog_5);
						tv_dialog_message.setText(R.string.popup_badge_popup_share_completed);
						ll_btn_left.setVisibility(View.VISIBLE);
						btn_dialog_left.setText(R.string.dialog_default_ok);
						btn_dialog_left.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						});
						ll_btn_right.setVisibility(View.GONE);
						break;
					case Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE_FAIL:
						stopDialogIndicator(View.GONE);
						tv_dialog_title.setVisibility(View.GONE);
						mv_dialog.setBackgroundResource(R.drawable.dialog_3);
						tv_dialog_message.setText(R.string.popup_badge_popup_fail);
						ll_btn_left.setVisibility(View.VISIBLE);
						btn_dialog_left.setText(R.string.dialog_default_ok);
						btn_dialog_left.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						});
						ll_btn_right.setVisibility(View.GONE);
						break;
					// Sent when the load returns false or the task is cancelled.
					case Constants.BADGE_HANDLE_LIST_FAIL:
						showToast(Toast.makeText(BadgeListActivity.this, getApplication().getResources().getString(R.string.toast_badge_list_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
						break;
					default:
						break;
					}
				}
			}
		};
		// A positive "num" extra asks for this badge's popup to open on its own after loading; the
		// extra is removed from the intent once read.
		extra_num = getIntent().getIntExtra("num", -1);
		if(extra_num > 0) {
			getIntent().removeExtra("num");
			isAutoPopup = true;
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Every preference helper in this class reads and writes this one store.
		pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
		device_lang = getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
		isDeviceLanKor = ("ko".equals(device_lang))?true:false;
		mInflater = getLayoutInflater();
		defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display_width = defaultDisplay.getWidth(); 
		display_height = defaultDisplay.getHeight();
		defaultDisplay = ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display_width = defaultDisplay.getWidth();
		display_height = defaultDisplay.getHeight();
		spin_animation = (ImageView)findViewById(R.id.mv_spin_badgelist_animation);
		spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);
		spin_animation.setVisibility(View.GONE);
		frameAnimation = (AnimationDrawable)spin_animation.getBackground();
		arr_bottle = getApplication().getResources().getStringArray(R.array.arr_badge_bottle);
		arr_title = getApplication().getResources().getStringArray(R.array.arr_badge_title);
		// If the database handler cannot be built it stays null; the worker then skips all
		// database work and reports BADGE_HANDLE_LIST_FAIL.
		try {
			dbBadgeHandler = new DatabaseBadgeHandler(this);
		} catch(Exception e) {
			dbBadgeHandler = null;
			showToast(Toast.makeText(BadgeListActivity.this, getApplication().getResources().getString(R.string.toast_badge_db_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
		}
		typeFaceKFhimaji = Typeface.createFromAsset(getApplication().getAssets(), "fonts/KFhimaji-latin.ttf");
		typeFaceMikiyu = Typeface.createFromAsset(getApplication().getAssets(), "fonts/mikiyu-penji-p-latin.ttf");
		fb_st = getApplication().getResources().getString(R.string.fb_str_st);
		pref_key_fb_access_token = getApplication().getResources().getString(R.string.fb_access_token);
		pref_key_fb_access_expires = getApplication().getResources().getString(R.string.fb_access_expires);
		rn_st = getApplication().getResources().getString(R.string.rn_str_st);
		val_sns_type = getIntent().getStringExtra(key_sns_type);
		// With no network extra, isAuthUser keeps its false default. For Facebook, a stored token
		// is applied only when it is non-empty, not the "IsLogOut" marker and paired with an
		// expiry other than -1; for Renren, isAuthUser follows the stored session key check.
		if(val_sns_type != null) {
			if(val_sns_type.equals(fb_st)) {
				facebook = new Facebook(getApplication(), AuthSNSLoginActivity.getFaceBookAppId());
				if(facebook != null && !facebook.isSessionValid()){
					pref_val_fb_access_token = getPreferences(pref_key_fb_access_token, null);
					// The (long)-1 default selects the long overload of getPreferences.
					pref_val_fb_access_expires = getPreferences(pref_key_fb_access_expires, (long)-1);
					if(pref_val_fb_access_token != null && !"".equals(pref_val_fb_access_token) && !"IsLogOut".equals(pref_val_fb_access_token) && pref_val_fb_access_expires != -1) {
						facebook.setAccessToken(pref_val_fb_access_token); 
						facebook.setAccessExpires(pref_val_fb_access_expires);
					}
					if(facebook.isSessionValid()) {
						isAuthUser = true;
					} else {
						isAuthUser = false;
					}
				}
			} else if(val_sns_type.equals(rn_st)) {
				renren = new Renren(AuthSNSLoginActivity.getRenRenApiKey(), AuthSNSLoginActivity.getRenRenSecretKey(), AuthSNSLoginActivity.getRenRenAppId(), getApplication());
				if(renren.isSessionKeyValid()){
					isAuthUser = true;
				} else {
					isAuthUser = false;
				}
			} else {
				isAuthUser = false;
				val_sns_type = null;
			}
		}
		TextView tv_top_title = (TextView)findViewById(R.id.tv_badge_list_title);
		tv_top_title.setTypeface(typeFaceKFhimaji, Typeface.NORMAL);
		tv_top_title.setTextSize(20);
		btn_close = (Button)findViewById(R.id.btn_badge_list_close);
		btn_close.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_commons));
		btn_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// iconPopLayout and dialogLayout are inflated once here and reused for every popup and
		// dialog; onCreateIconPopup and onCreateCustomDialog only change the contents of these
		// views.
		iconPopLayout = getLayoutInflater().inflate(R.layout.custom_icon_popup, (ViewGroup)findViewById(R.id.ll_icon_pop_main));
		mv_icon_pop_close = (ImageView)iconPopLayout.findViewById(R.id.mv_icon_pop_close);
		mv_icon_pop_close.setVisibility(View.VISIBLE);
		mv_icon_pop_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(iPopup.isShowing()) {
					iPopup.dismiss();
				}
			}
		});
		tv_icon_pop_title = (TextView)iconPopLayout.findViewById(R.id.tv_icon_pop_title);
		tv_icon_pop_title.setTypeface(typeFaceMikiyu, Typeface.NORMAL);
		tv_icon_pop_title.setTextSize(22);
		tv_icon_pop_title.setTextColor(Color.parseColor("#FFFF734D"));
		tv_icon_pop_subtitle = (TextView)iconPopLayout.findViewById(R.id.tv_icon_pop_subtitle);
		tv_icon_pop_subtitle.setTextColor(Color.parseColor("#FFA3A3A3"));
		mv_icon_pop_icon = (ImageView)iconPopLayout.findViewById(R.id.mv_icon_pop_icon);
		ll_message = (LinearLayout)iconPopLayout.findViewById(R.id.ll_icon_pop_message);
		ll_message.setPadding(0, 5, 0, 5);
		final CheckBox checkbox_share_with = (CheckBox)iconPopLayout.findViewById(R.id.checkbox_con_pop_share_with);
		checkbox_share_with.setVisibility(View.GONE);
		tv_icon_pop_message = (TextView)iconPopLayout.findViewById(R.id.tv_icon_pop_message);
		ImageView mv_icon_pop_share_with = (ImageView)iconPopLayout.findViewById(R.id.mv_icon_pop_share_with);
		mv_icon_pop_share_with.setVisibility(View.GONE);
		ll_icon_pop_btns = (LinearLayout)iconPopLayout.findViewById(R.id.ll_icon_pop_btns);
		ll_btn_icon_pop_left = (LinearLayout)iconPopLayout.findViewById(R.id.ll_icon_pop_btn_ok);
		btn_icon_pop_left = (Button)iconPopLayout.findViewById(R.id.btn_icon_pop_ok);
		ll_btn_icon_pop_right = (LinearLayout)iconPopLayout.findViewById(R.id.ll_icon_pop_btn_cancel);
		btn_icon_pop_right = (Button)iconPopLayout.findViewById(R.id.btn_icon_pop_cancel);
		mv_icon_pop_btn_share = (ImageView)iconPopLayout.findViewById(R.id.mv_icon_pop_btn_share);
		iPopup = new Dialog(BadgeListActivity.this);
		iPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A ColorDrawable of 0 is fully transparent, so only the inflated layout's own background
		// shows.
		iPopup.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialogLayout = mInflater.inflate(R.layout.custom_dialog, (ViewGroup)findViewById(R.id.ll_dialog_main));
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
		mDialog = new Dialog(BadgeListActivity.this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		ll_dialog_indicator = (LinearLayout)dialogLayout.findViewById(R.id.ll_indicator);
		dialog_spin_animation = (ImageView)dialogLayout.findViewById(R.id.mv_dialog_spin_animation);
		dialog_spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);
		dialog_frameAnimation = (AnimationDrawable)dialog_spin_animation.getBackground();
		ll_dialog_indicator.setVisibility(View.GONE);
		my_badge_portion_bg = (LinearLayout)findViewById(R.id.ll_my_badge_portion_bg);
		my_badge_portion = (LinearLayout)findViewById(R.id.ll_my_badge_portion);
		my_badge_details = (TextView)findViewById(R.id.tv_my_badge_details);
		tl_badge_list = (TableLayout)findViewById(R.id.tl_badge_list);
		// Example: with 41 badges and four columns this gives ceil(41 / 4) = 11 rows, or 44 cells,
		// of which refreshBadgeList hides the last three.
		tr_rows = (int)Math.ceil((double)badge_tot_cnt / (double)tr_cols);
		tr_badge = new TableRow[tr_rows];
		layout = new RelativeLayout[tr_rows][tr_cols];
		mv_box = new ImageView[tr_rows][tr_cols];
		mv_badge = new ImageView[tr_rows][tr_cols];
		mv_indicator = new ImageView[tr_rows][tr_cols];
		// The grid is built with placeholder frames before any data loads; refreshBadgeList fills
		// it after the worker finishes.
		createBadgeList();
		// The preference keys are read before the task starts, because checkPreviousBadge uses
		// them on the worker thread.
		pref_key_my_energy = getApplication().getResources().getString(R.string.my_energy);
		pref_key_my_bottle = getApplication().getResources().getString(R.string.my_bottle);
		pref_key_badge_talk_7 = getApplication().getResources().getString(R.string.badge_talk_7);
		pref_key_badge_teach_7 = getApplication().getResources().getString(R.string.badge_teach_7);
		pref_key_badge_review_7 = getApplication().getResources().getString(R.string.badge_review_7);
		pref_key_badge_review_ok_6 = getApplication().getResources().getString(R.string.badge_review_ok_6);
		pref_key_badge_king_of_talk = getApplication().getResources().getString(R.string.badge_king_of_talk);
		pref_key_badge_king_of_teach = getApplication().getResources().getString(R.string.badge_king_of_teach);
		pref_key_badge_king_of_review = getApplication().getResources().getString(R.string.badge_king_of_review);
		pref_key_badge_king_of_review_ok = getApplication().getResources().getString(R.string.badge_king_of_review_ok);
		pref_key_badge_broken_record = getApplication().getResources().getString(R.string.badge_broken_record);
		pref_key_badge_gasbag = getApplication().getResources().getString(R.string.badge_gasbag);
		pref_key_badge_foul_mouthed = getApplication().getResources().getString(R.string.badge_foul_mouthed);
		pref_key_badge_tiresome_teacher = getApplication().getResources().getString(R.string.badge_tiresome_teacher);
		pref_key_badge_good_friend = getApplication().getResources().getString(R.string.badge_good_friend);
		pref_key_badge_file_boner = getApplication().getResources().getString(R.string.badge_file_boner);
		pref_key_badge_faithful_friend = getApplication().getResources().getString(R.string.badge_faithful_friend);
		pref_key_badge_nudger = getApplication().getResources().getString(R.string.badge_nudger);
		pref_key_badge_sns = getApplication().getResources().getString(R.string.badge_online_buddy);
		pref_key_badge_king_of_simsimi = getApplication().getResources().getString(R.string.badge_king_of_simsimi);
		// An array of four nulls leaves call_type null, so the task takes the loading path;
		// doInBackground reads index 3, so the array needs at least four elements.
		new getUrlAsyncTask().execute(new String[4]);
	}

	/**
	 * Builds one TableRow per grid row, with a RelativeLayout per cell that holds a frame image, a
	 * badge image centred over it and a hidden check mark aligned to the frame's bottom-right
	 * corner.
	 */
	private void createBadgeList() {
		int id_badge = 0;
		for(int i=0; i<tr_rows; i++) {
			// id_badge grows once per row, so every frame in row i gets id i + 1; the check mark's
			// alignment rules still find the right frame because each RelativeLayout contains only
			// its own frame.
			id_badge++;
			tr_badge[i] = new TableRow(this);
			tr_badge[i].setPadding(0, 10, 0, 10);
			for(int j=0; j<tr_cols; j++) {
				layout[i][j] = new RelativeLayout(this);
				layout[i][j].setGravity(Gravity.CENTER);
				TableRow.LayoutParams layout_param = getTableRowParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
				layout_param.column = j;
				layout[i][j].setGravity(Gravity.CENTER);
				layout[i][j].setLayoutParams(layout_param);
				mv_box[i][j] = new ImageView(this);
				mv_box[i][j].setId(id_badge);
				RelativeLayout.LayoutParams box_param = getRelativeParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				box_param.addRule(RelativeLayout.CENTER_IN_PARENT);
				// On screens up to 320 px wide the frame is the column width minus 15, for example
				// 320 / 4 - 15 = 65 px with four columns; wider screens get a fixed 125 px square.
				if(display_width <= 320) {
					int width = display_width / tr_cols;
					width -= 15;
					box_param.width = width;
					box_param.height = width;
				} else {
					box_param.width = 125;
					box_param.height = 125;
				}
				mv_box[i][j].setBackgroundResource(R.drawable.badge_list_default);
				layout[i][j].addView(mv_box[i][j], box_param);
				mv_badge[i][j] = new ImageView(this);
				RelativeLayout.LayoutParams badge_param = getRelativeParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				badge_param.addRule(RelativeLayout.CENTER_IN_PARENT);
				layout[i][j].addView(mv_badge[i][j], badge_param);
				// id_badge counts rows, and ceil(n / c) never exceeds n for c of at least 1, so
				// this test holds for every cell and each one gets a check mark view.
				if(id_badge <= badge_tot_cnt) {
					mv_indicator[i][j] = new ImageView(this);
					mv_indicator[i][j].setBackgroundResource(R.drawable.badge_list_check);
					mv_indicator[i][j].setVisibility(View.GONE);
					RelativeLayout.LayoutParams indicator_param = getRelativeParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					indicator_param.addRule(RelativeLayout.ALIGN_BOTTOM, id_badge);
					indicator_param.addRule(RelativeLayout.ALIGN_RIGHT, id_badge);
					indicator_param.rightMargin = 7;
					indicator_param.bottomMargin = 9;
					layout[i][j].addView(mv_indicator[i][j], indicator_param);
				}
				tr_badge[i].addView(layout[i][j]);
			}
			tl_badge_list.addView(tr_badge[i], new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Runs on the worker thread. For each badge in the category whose earning condition is set in
	 * preferences but whose row is still uncollected, it marks the row collected with a sort
	 * position after the already collected badges and records the matching preference. The
	 * advanced pass must run before the maniac pass, which reads the king-of flags the advanced
	 * pass loads.
	 */
	private void checkPreviousBadge(int category) {
		DatabaseBadgeHandler dbBadgeHandler = this.dbBadgeHandler;
		try {
			if(dbBadgeHandler == null) {
				return;
			}
			BadgeData badge = null;
			boolean isCollect = false;
			// For ordinary awards the sort value is the current collected count plus one, so 17
			// collected badges give the new one position 18.
			int my_collected_badges = 1;
			int increased_bottle_val = -1;
			if(category == Constants.BADGE_CATEGORY_ADVANCED) {
				pref_val_badge_talk_7 = isPreferencesYN(pref_key_badge_talk_7);
				pref_val_badge_teach_7 = isPreferencesYN(pref_key_badge_teach_7);
				pref_val_badge_review_7 = isPreferencesYN(pref_key_badge_review_7);
				pref_val_badge_review_ok_6 = isPreferencesYN(pref_key_badge_review_ok_6);
				pref_val_badge_king_of_talk = isPreferencesYN(pref_key_badge_king_of_talk);
				pref_val_badge_king_of_teach = isPreferencesYN(pref_key_badge_king_of_teach);
				pref_val_badge_king_of_review = isPreferencesYN(pref_key_badge_king_of_review);
				pref_val_badge_king_of_review_ok = isPreferencesYN(pref_key_badge_king_of_review_ok);
				boolean isUpdate = false;
				int badge_num = 24;
				// badge_num takes the values 24 to 27 in turn, reset from ++last after each pass.
				for(int last = 24; last<=27; badge_num = ++last) {
					isUpdate = false;
					// Preference-to-badge mapping: talk_7 unlocks 28, teach_7 unlocks 29, review_7
					// unlocks 30 and review_ok_6 unlocks 31. badge_num is reassigned to the
					// unlocked number before the lookup; the loop runs on its own counter.
					if(badge_num == Constants.BADGE_TALK_BADGE_FINAL && pref_val_badge_talk_7) {
						badge_num = Constants.BADGE_ADVANCED_KING_OF_TALK;
						badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(badge_num)});
						isCollect = ("Y".equals(badge.getCollect()))?true:false;
						if(!isCollect) {
							isUpdate = true;
						}
					} else if(badge_num == Constants.BADGE_TEACH_BADGE_FINAL && pref_val_badge_teach_7) {
						badge_num = Constants.BADGE_ADVANCED_KING_OF_TEACH;
						badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(badge_num)});
						isCollect = ("Y".equals(badge.getCollect()))?true:false;
						if(!isCollect) {
							isUpdate = true;
						}
					} else if(badge_num == Constants.BADGE_REVIEW_BADGE_FINAL && pref_val_badge_review_7) {
						badge_num = Constants.BADGE_ADVANCED_KING_OF_REVIEW;
						badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(badge_num)});
						isCollect = ("Y".equals(badge.getCollect()))?true:false;
						if(!isCollect) {
							isUpdate = true;
						} 
					} else if(badge_num == Constants.BADGE_REVIEW_OK_BADGE_FINAL && pref_val_badge_review_ok_6) {
						badge_num = Constants.BADGE_ADVANCED_KING_OF_REVIEW_OK;
						badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(badge_num)});
						isCollect = ("Y".equals(badge.getCollect()))?true:false;
						if(!isCollect) {
							isUpdate = true;
						}
					}
					// The preference and its field are updated only when updateBadgeForCollect
					// reports more than zero changed rows.
					if(isUpdate) {
						my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"});
						my_collected_badges++;
						badge.setCollect("Y");
						badge.setSort(my_collected_badges);
						if(dbBadgeHandler.updateBadgeForCollect(badge, new String[]{String.valueOf(badge_num), "N"}) > 0) {
							if(badge_num == Constants.BADGE_ADVANCED_KING_OF_TALK) {
								if(setPreferences(pref_key_badge_king_of_talk, "Y")) {
									pref_val_badge_king_of_talk = true;
								}
							} else if(badge_num == Constants.BADGE_ADVANCED_KING_OF_TEACH) {
								if(setPreferences(pref_key_badge_king_of_teach, "Y")) {
									pref_val_badge_king_of_teach = true;
								}
							} else if(badge_num == Constants.BADGE_ADVANCED_KING_OF_REVIEW) {
								if(setPreferences(pref_key_badge_king_of_review, "Y")) {
									pref_val_badge_king_of_review = true;
								}
							} else if(badge_num == Constants.BADGE_ADVANCED_KING_OF_REVIEW_OK) {
								if(setPreferences(pref_key_badge_king_of_review_ok, "Y")) {
									pref_val_badge_king_of_review_ok = true;
								}
							}
						}
					}
				}
			} else if(category == Constants.BADGE_CATEGORY_MANIAC) {
				pref_val_badge_broken_record = isPreferencesYN(pref_key_badge_broken_record);
				pref_val_badge_gasbag = isPreferencesYN(pref_key_badge_gasbag);
				pref_val_badge_foul_mouthed = isPreferencesYN(pref_key_badge_foul_mouthed);
				pref_val_badge_tiresome_teacher = isPreferencesYN(pref_key_badge_tiresome_teacher);
				pref_val_badge_good_friend = isPreferencesYN(pref_key_badge_good_friend);
				pref_val_badge_file_boner = isPreferencesYN(pref_key_badge_file_boner);
				pref_val_badge_faithful_friend = isPreferencesYN(pref_key_badge_faithful_friend);
				pref_val_badge_nudger = isPreferencesYN(pref_key_badge_nudger);
				pref_val_badge_sns = isPreferencesYN(pref_key_badge_sns);
				boolean isUpdate = false;
				int badge_num = 32;
				// Each number from 32 to 42 is read from the database before any test, so a
				// missing row throws and the catch at the end of the method ends the whole pass
				// without a report.
				for(; badge_num<=42; badge_num++) {
					isUpdate = false;
					badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(badge_num)});
					isCollect = ("Y".equals(badge.getCollect()))?true:false;
					if(badge_num == Constants.MANIAC_BADGE_BROKEN_RECORD && pref_val_badge_broken_record) {
						if(!isCollect) {
							isUpdate = true;
						}
					} else if(badge_num == Constants.MANIAC_BADGE_TIRESOME_TEACHER && pref_val_badge_tiresome_teacher) {
						if(!isCollect) {
							isUpdate = true;
						}
					} else if(badge_num == Constants.MANIAC_BADGE_GASBAG && pref_val_badge_gasbag) {
						if(!isCollect) {
							isUpdate = true;
						}
					} else if(badge_num == Constants.MANIAC_BADGE_FOUL_MOUTHED && pref_val_badge_foul_mouthed) {
						if(!isCollect) {
							isUpdate = true;
						}
					}
					// This second chain starts with a separate if, so a number already tested by
					// the first chain is tested again here; the constants decide which chain can
					// match.
					if(badge_num == Constants.MANIAC_BADGE_GOOD_FRIEND && pref_val_badge_good_friend) {
						if(!isCollect) {
							isUpdate = true;
						}
					} else if(badge_num == Constants.MANIAC_BADGE_FILE_BONER && pref_val_badge_file_boner) {
						if(!isCollect) {
							isUpdate = true;
						}
					} else if(badge_num == Constants.MANIAC_BADGE_FAITHFUL_FRIEND && pref_val_badge_faithful_friend) {
						if(!isCollect) {
							isUpdate = true;
						} 
					} else if(badge_num == Constants.MANIAC_BADGE_NUDGER && pref_val_badge_nudger) {
						if(!isCollect) {
							isUpdate = true;
						} 
					} else if(badge_num == Constants.MANIAC_BADGE_ONLINE_BUDDY && pref_val_badge_sns) {
						if(!isCollect) {
							isUpdate = true;
						}
					} else if(badge_num == Constants.MANIAC_BADGE_KING_OF_SIMSIMI) {
						pref_val_badge_king_of_simsimi = isPreferencesYN(pref_key_badge_king_of_simsimi);
						if(!pref_val_badge_king_of_simsimi && pref_val_badge_king_of_talk	&& pref_val_badge_king_of_teach 
						&& pref_val_badge_king_of_review && pref_val_badge_king_of_review_ok && pref_val_badge_broken_record
						&& pref_val_badge_tiresome_teacher && pref_val_badge_gasbag && pref_val_badge_foul_mouthed
						&& pref_val_badge_good_friend && pref_val_badge_file_boner && pref_val_badge_faithful_friend
						&& pref_val_badge_nudger && pref_val_badge_sns) {
							if(setPreferences(pref_key_badge_king_of_simsimi, "Y")) {
								pref_val_badge_king_of_simsimi = true;
							}
						}
						if(!isCollect && pref_val_badge_king_of_simsimi) {
							isUpdate = true;
							my_collected_badges = 42; 
						}
					}
					if(isUpdate) {
						// Ordinary awards are recounted from the database for each badge rather
						// than once per pass.
						if(badge_num != Constants.MANIAC_BADGE_KING_OF_SIMSIMI) my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[]{String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y"}) + 1;
						badge.setCollect("Y");
						badge.setSort(my_collected_badges);
						if(dbBadgeHandler.updateBadgeForCollect(badge, new String[]{String.valueOf(badge_num), "N"}) > 0) {
							// Only the final badge adds a reward: the amount comes from arr_bottle
							// at index badge_num - 1, is added to the stored bottle count, and the
							// capped total is written and read back into pref_val_my_bottle.
							if(badge_num == Constants.MANIAC_BADGE_KING_OF_SIMSIMI) {
								if(arr_bottle != null) {
									increased_bottle_val = Integer.parseInt(arr_bottle[badge_num-1]);	
									if(increased_bottle_val > 0) {
										pref_val_my_bottle = getPreferences(pref_key_my_bottle, 0);
										pref_val_my_bottle += increased_bottle_val;
										// bottle count is capped at 195
										if(pref_val_my_bottle > Constants.ENERGY_BOTTLE_MAXIMUM) {
											pref_val_my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
										}
										setPreferences(pref_key_my_bottle, pref_val_my_bottle);
										pref_val_my_bottle = getPreferences(pref_key_my_bottle, 0);
									}	
								}
							}
						}
					}
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * Keeps the current badge_tot_cnt when the database handler is missing or the query returns 0
	 * or less, so the starting value of 41 survives a failed count.
	 */
	private void getBadgeTotalCnt(int s_type, int e_type) {
		int count = -1;
		if(dbBadgeHandler != null) {
			count = dbBadgeHandler.getBadgeTotalCnt(new String[]{String.valueOf(Constants.MANIAC_BADGE_SHOPPER), String.valueOf(s_type), String.valueOf(e_type)});
		}
		if(count > 0) {
			badge_tot_cnt = count;
		}
	}

	/**
	 * A missing database handler sets the field to 0 instead of keeping its earlier value.
	 */
	private void getMyBadgeTotalCnt(int s_type, int e_type, boolean isCollect) {
		int my_badge_tot_cnt = 0;
		if(dbBadgeHandler != null) {
			my_badge_tot_cnt = dbBadgeHandler.getMyBadgeTotalCnt(new String[]{String.valueOf(s_type), String.valueOf(e_type), (isCollect)?"Y":"N"});
		}
		this.my_badge_tot_cnt = my_badge_tot_cnt;
	}

	/**
	 * Walks the grid row by row with idx as the list index, so cell (i, j) shows list entry i *
	 * tr_cols + j; the caller has already checked that the list holds exactly badge_tot_cnt
	 * entries. Cells past that count are hidden and made unclickable.
	 */
	private void refreshBadgeList() {
		boolean isCollect = false;
		boolean isTheme = false;
		int idx = 0;
		for(int i=0; i<tr_rows; i++) {
			for(int j=0; j<tr_cols; j++) {
				if(idx < badge_tot_cnt) {
					int num = list.get(idx).getNum();
					int type = list.get(idx).getType();
					// Maniac badges get the maniac frame whatever their type; other categories
					// pick a frame by type 1 to 4, and any other type keeps the default frame.
					switch(list.get(idx).getCategory()) {
					case Constants.BADGE_CATEGORY_MANIAC:
						mv_box[i][j].setBackgroundResource(R.drawable.badge_list_maniac);
						break;
					default:
						if(type == 1) {
							mv_box[i][j].setBackgroundResource(R.drawable.badge_list_talk);
						} else if(type == 2) {
							mv_box[i][j].setBackgroundResource(R.drawable.badge_list_teach);
						} else if(type == 3) {
							mv_box[i][j].setBackgroundResource(R.drawable.badge_list_review);
						} else if(type == 4) {
							mv_box[i][j].setBackgroundResource(R.drawable.badge_list_review_ok);
						}
						break;
					}
					mv_box[i][j].setClickable(true);
					// The tag has the form "num,row,col", for example "12,2,3" for badge 12 in row
					// 2, column 3; onCreateIconPopup parses it back.
					mv_box[i][j].setTag(new StringBuilder().append(num).append(",").append(i).append(",").append(j).toString());
					mv_box[i][j].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(iPopup != null && iPopup.isShowing()) {
								iPopup.dismiss();
							}
							if(v.getTag() != null && v.getTag() instanceof String) {
								String tag = v.getTag().toString();
								if(tag.indexOf(",") > 0) {
									Dialog popup = onCreateIconPopup(Constants.BADGE_HANDLE_LIST_POPUP, tag);
									if(popup != null && !popup.isShowing()) {
										popup.show();
									}	
								}
							}
						}
					});
					isCollect = false;
					if("Y".equals(list.get(idx).getCollect())) {
						isCollect = true;
					}
					// A collected badge shows its normal icon at 80 percent of the frame, e.g. 100
					// px inside a 125 px frame; the check mark goes on the first themed badge
					// only.
					if(isCollect) {
						if(list.get(idx).getIcon_n() > 0) {
							mv_badge[i][j].setVisibility(View.VISIBLE);
							mv_badge[i][j].setBackgroundResource(list.get(idx).getIcon_n());
							mv_badge[i][j].getLayoutParams().width = (int)((double)mv_box[i][j].getLayoutParams().width  * 0.80);
							mv_badge[i][j].getLayoutParams().height = (int)((double)mv_box[i][j].getLayoutParams().height  * 0.80);
						}
						if(!isTheme && "Y".equals(list.get(idx).getTheme())) {
							isTheme = true;
							row_indicator = i;
							col_indicator = j;
							mv_indicator[i][j].setVisibility(View.VISIBLE);
						}
						// Builds the tag for the badge requested through the intent; the handler
						// opens its popup once this pass is done.
						if(isAutoPopup && extra_num > 0 && num == extra_num) {
							extra_tag = new StringBuilder().append(num).append(",").append(i).append(",").append(j).toString();
						}
					} else {
						// An uncollected badge hides the inner image and replaces the frame with
						// its other icon when it has one.
						if(list.get(idx).getIcon_f() > 0) {
							mv_badge[i][j].setVisibility(View.GONE);
							mv_box[i][j].setBackgroundResource(list.get(idx).getIcon_f());
						}
					}
				} else {
					mv_box[i][j].setVisibility(View.INVISIBLE);
					mv_box[i][j].setTag(null);
					mv_box[i][j].setClickable(false);
				}
				idx++;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume invoked...");
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed invoked...");
		finish();
	}

	/**
	 * Fills the shared iPopup from a "num,row,col" tag and returns it, or returns null when the
	 * tag or database row is unusable, so callers check for null before show. It sets
	 * num_in_popup, row_in_popup and col_in_popup, which the popup's buttons and the
	 * BADGE_HANDLE_LIST_ICON_COMPLETE handler read later.
	 */
	private Dialog onCreateIconPopup(int id, Object obj) {
		Log.v(TAG, "onCreateIconPopup invoked...");
		if(iPopup.isShowing()) {
			iPopup.dismiss();
		}
		boolean result = false;
		// Cleared first so that a failed parse never leaves the previous cell's values behind.
		num_in_popup = -1;
		row_in_popup = -1;
		col_in_popup = -1;
		switch (id) {
		case Constants.BADGE_HANDLE_LIST_POPUP:
			boolean isCollect = false;
			if(obj != null && obj instanceof String) {
				BadgeData badge = null;
				String tag = obj.toString();
				try {
					if(tag.indexOf(",") > 0) {
						String[] gubun = tag.split(",");
						// Only a tag of exactly three parts is used; "12,2" leaves all three at
						// -1, and the method then returns null.
						if(gubun.length == 3) {
							num_in_popup = Integer.parseInt(gubun[0]);
							row_in_popup = Integer.parseInt(gubun[1]);
							col_in_popup = Integer.parseInt(gubun[2]);
						}
					}
					if(num_in_popup != -1 && row_in_popup != -1 && col_in_popup != -1) {
						badge = dbBadgeHandler.getBadgeInfoByNum(new String[]{String.valueOf(num_in_popup)});	
						// The returned row's number must match the requested one; otherwise result
						// stays false and null is returned.
						if(badge != null && badge.getNum() == num_in_popup) {
							result = true;
							isCollect = false;
							if("Y".equals(badge.getCollect())) {
								isCollect = true;
							}
							tv_icon_pop_title.setText(badge.getTitle());
							tv_icon_pop_subtitle.setText(badge.getMsg());
							if(isCollect) {
								isThemeInPopup = ("Y".equals(badge.getTheme()))?true:false;
								String message = null;
								// Two badge numbers use a different name argument in the formatted
								// message; the prefix switches between Disuse and Use with the
								// theme state.
								if(num_in_popup == Constants.MANIAC_BADGE_FOUL_MOUTHED || num_in_popup == Constants.MANIAC_BADGE_NUDGER) {
									if(isThemeInPopup) {
										message = "Disuse" + getApplication().getString(R.string.popup_badge_message, "Greyman");								
									} else {
										message = "Use" + getApplication().getString(R.string.popup_badge_message, "Greyman");								
									}
								} else {
									if(isThemeInPopup) {
										message = "Disuse" + getApplication().getString(R.string.popup_badge_message, "SimSimi");								
									} else {
										message = "Use" + getApplication().getString(R.string.popup_badge_message, "SimSimi");								
									}
								}
								// On screens up to 320 px wide the icon is half the screen width,
								// e.g. 120 px on a 240 px screen.
								if(badge.getIcon_n() > 0) {
									mv_icon_pop_icon.setBackgroundResource(badge.getIcon_n());
									if(display_width <= 320) {
										mv_icon_pop_icon.getLayoutParams().width = display_width / 2;
										mv_icon_pop_icon.getLayoutParams().height = display_width / 2;
									}
								} else if(badge.getIcon_f() > 0) {
									mv_icon_pop_icon.setBackgroundResource(badge.getIcon_f());
									if(display_width <= 320) {
										mv_icon_pop_icon.getLayoutParams().width = display_width / 2;
										mv_icon_pop_icon.getLayoutParams().height = display_width / 2;
									} else {
										mv_icon_pop_icon.getLayoutParams().width = Commons.DPFromPixel(this, 310);
										mv_icon_pop_icon.getLayoutParams().height = Commons.DPFromPixel(this, 310);
									}
								}
								mv_icon_params = (LinearLayout.LayoutParams)mv_icon_pop_icon.getLayoutParams();
								mv_icon_params.topMargin = 0;
								mv_icon_params.bottomMargin = 0;
								mv_icon_pop_icon.setLayoutParams(mv_icon_params);
								if(message != null) {
									ll_message.setVisibility(View.VISIBLE);
									tv_icon_pop_message.setVisibility(View.VISIBLE);
									tv_icon_pop_message.setText(message.trim());
									tv_icon_pop_message.setTextColor(Color.parseColor("#FF555555"));
								}
							} else {
								// An uncollected maniac badge shows a fixed subtitle in place of
								// its message, and an uncollected badge without an icon makes the
								// method return null.
								if(badge.getCategory() == Constants.BADGE_CATEGORY_MANIAC) {
									tv_icon_pop_subtitle.setText("神秘图标");
								}
								if(badge.getIcon_f() > 0) {
									mv_icon_pop_icon.setBackgroundResource(badge.getIcon_f());
									mv_icon_params = (LinearLayout.LayoutParams)mv_icon_pop_icon.getLayoutParams();
									mv_icon_params.topMargin = 20;
									mv_icon_params.bottomMargin = 20;
									mv_icon_pop_icon.setLayoutParams(mv_icon_params);
									if(display_width <= 320) {
										mv_icon_pop_icon.getLayoutParams().width = display_width / 2;
										mv_icon_pop_icon.getLayoutParams().height = display_width / 2;
									} else {
										mv_icon_pop_icon.getLayoutParams().width = Commons.DPFromPixel(this, 310);
										mv_icon_pop_icon.getLayoutParams().height = Commons.DPFromPixel(this, 310);
									}
								} else {
									result = false;
								}
								ll_message.setVisibility(View.GONE);
							}
						}	
					} else {
						result = false;
					}
				} catch(Exception e) {
					result = false;
					num_in_popup = -1;
					row_in_popup = -1;
					col_in_popup = -1;
				}
				// The button row appears only when a collected badge was loaded.
				if(!isCollect) {
					ll_icon_pop_btns.setVisibility(View.GONE);
				} else {
					ll_icon_pop_btns.setVisibility(View.VISIBLE);
					if(isThemeInPopup) {
						btn_icon_pop_left.setText(R.string.btn_badge_disuse);
					} else {
						btn_icon_pop_left.setText(R.string.btn_badge_use);
					}
					// The surrounding LinearLayout takes the clicks instead of the button itself.
					btn_icon_pop_left.setClickable(false);
					ll_btn_icon_pop_left.setClickable(true);
					if(display_width > 320) {
						btn_icon_pop_left.setPadding(15, 0, 15, 0);
					}
					ll_btn_icon_pop_left.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							iPopup.dismiss();
							// num_in_popup is read when the button is clicked, not when the popup
							// is built; the BADGE_HANDLE_LIST_ICON_COMPLETE case resets it to -1
							// after use.
							if(num_in_popup > 0) {
								Message message = null;
								if(handler.hasMessages(Constants.BADGE_HANDLE_LIST_ICON_COMPLETE)) {
									message = handler.obtainMessage(Constants.BADGE_HANDLE_LIST_ICON_COMPLETE);
								} else {
									message = Message.obtain();	
								}
								message.what = Constants.BADGE_HANDLE_LIST_ICON_COMPLETE;
								if(isThemeInPopup) {
									message.arg1 = 0;
								} else {
									message.arg1 = 1;
								}
								// Sent at the front of the queue, so it is handled ahead of other
								// pending messages.
								handler.sendMessageAtFrontOfQueue(message);
							}
						}
					});
					// Every branch shows the share button with the same background.
					if(isAuthUser) {
						if(val_sns_type.equals(fb_st)) {
							mv_icon_pop_btn_share.setVisibility(View.VISIBLE);
							mv_icon_pop_btn_share.setBackgroundResource(R.drawable.btn_share_on_fb);								
						} else if(val_sns_type.equals(rn_st)) {
							mv_icon_pop_btn_share.setVisibility(View.VISIBLE);
							mv_icon_pop_btn_share.setBackgroundResource(R.drawable.btn_share_on_fb);
						} else {
							mv_icon_pop_btn_share.setVisibility(View.VISIBLE);
							mv_icon_pop_btn_share.setBackgroundResource(R.drawable.btn_share_on_fb);
						}
					} else {
						mv_icon_pop_btn_share.setVisibility(View.VISIBLE);
						mv_icon_pop_btn_share.setBackgroundResource(R.drawable.btn_share_on_fb);
					}
					btn_icon_pop_right.setClickable(false);
					ll_btn_icon_pop_right.setClickable(true);
					ll_btn_icon_pop_right.setVisibility(View.VISIBLE);
					if(display_width > 320) {
						btn_icon_pop_right.setPadding(5, 0, 5, 0);
					}
					ll_btn_icon_pop_right.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							iPopup.dismiss();
							// Signed-out users get the login dialog, Facebook users get the share
							// confirmation for num_in_popup, and Renren users get an information
							// dialog only.
							if(!isAuthUser) {
								onCreateCustomDialog(Constants.AUTH_REQUIRED).show();
							} else if(val_sns_type.equals(fb_st)) {
								onCreateCustomDialog(Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE, num_in_popup).show();
							} else if(val_sns_type.equals(rn_st)) {
								onCreateCustomDialog(Constants.IS_RENREN_LOGIN_RENREN).show();
							} 
						}
					});
				}
			}
			break;
		default:
			break;
		}
		// Up to 320 px wide, the popup is the screen width minus 40; wider screens use 90 percent,
		// capped at 480. For example 240 gives 200, and 720 gives 648, then 480.
		if(result) {
			int dialog_param_width = 0;
			if(display_width <= 320) {
				dialog_param_width = display_width - 40;	
			} else {
				dialog_param_width = (int)(display_width * 0.9);
			}
			if(dialog_param_width > 480) {
				dialog_param_width = 480;
			}
			if(dialog_param_width > 0) {
				iPopup.setContentView(iconPopLayout, new LinearLayout.LayoutParams(dialog_param_width, LayoutParams.WRAP_CONTENT));	
			} else {
				iPopup.setContentView(iconPopLayout, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}
			return iPopup;
		} else {
			return null;
		}
	}

	/**
	 * Uses -1 as the option for dialogs that need none.
	 */
	private Dialog onCreateCustomDialog(int id) {
		return onCreateCustomDialog(id, -1);
	}

	/**
	 * Rewrites the single shared mDialog for the given case and returns it for the caller to show.
	 * option carries the badge number for BADGE_HANDLE_LIST_ICON_TO_SHARE and 1 or 0 for success
	 * in BADGE_HANDLE_LIST_ICON_COMPLETE_POPUP; an unknown id returns the dialog with whatever
	 * contents it last had.
	 */
	private Dialog onCreateCustomDialog(int id, int option) {
		// The spinner is hidden and any open dialog closed before the shared views change.
		stopDialogIndicator(View.GONE);
		if(mDialog.isShowing()) {
			mDialog.dismiss();
		}
		switch (id) {
		case Constants.AUTH_REQUIRED:
			tv_dialog_title.setText(R.string.str_dialog_login_title);
			tv_dialog_title.setVisibility(View.VISIBLE);
			mv_dialog.setBackgroundResource(R.drawable.dialog_7);
			tv_dialog_message.setText(R.string.str_dialog_login_message);
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.btn_dialog_login_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					// Opens the login screen and closes this list.
					Intent auth = new Intent(getApplication(), AuthSNSLoginActivity.class);
					auth.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(auth);
					finish();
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
		case Constants.IS_RENREN_LOGIN_RENREN:
			tv_dialog_title.setVisibility(View.GONE);
			mv_dialog.setBackgroundResource(R.drawable.dialog_1);
			tv_dialog_message.setText(R.string.str_is_sns_renren_message);
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.dialog_default_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			ll_btn_right.setVisibility(View.GONE);
			break;
		case Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE:
			tv_dialog_title.setVisibility(View.GONE);
			mv_dialog.setBackgroundResource(R.drawable.dialog_7);
			tv_dialog_message.setText(getApplication().getResources().getString(R.string.popup_badge_to_share));
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.popup_badge_default_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean result_sns = false;
					// Shows the spinner and starts it; while it runs both buttons are hidden,
					// leaving the dialog waiting for the result message from the handler.
					stopDialogIndicator(View.VISIBLE);
					dialog_frameAnimation.start();
					if(dialog_frameAnimation.isRunning()) {
						tv_dialog_message.setText(R.string.dialog_default_transferring);
						ll_btn_left.setVisibility(View.GONE);
						ll_btn_right.setVisibility(View.GONE);
					}
					if(isAuthUser) {
						int badge_num = option; 
						// Badge numbers 1 to 42 are accepted, and the task receives badge_num - 1
						// as a zero-based index; for example badge 5 sends "4", which selects
						// arr_title[4] and picture name 4.
						if(badge_num >= 1 && badge_num <=42) {
							try {
								if(val_sns_type.equals(fb_st)) {
									result_sns = true;
									new getUrlAsyncTask().execute(new String[]{"shareOnFb", "", "", String.valueOf(badge_num - 1)});
								}
							} catch(Exception e) {
								result_sns = false;
							}
						}
					}
					// Any path that did not start the task reports failure at once, and the
					// handler then rewrites this dialog.
					if(!result_sns) {
						handler.sendEmptyMessage(Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE_FAIL);
					}
				}
			});
			ll_btn_right.setVisibility(View.VISIBLE);
			btn_dialog_right.setText(R.string.dialog_default_cancel);
			btn_dialog_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			break;
		case Constants.BADGE_HANDLE_LIST_ICON_COMPLETE_POPUP:
			tv_dialog_title.setVisibility(View.GONE);
			// An option of 1 means the theme write changed at least one row.
			if(option == 1) {
				mv_dialog.setBackgroundResource(R.drawable.dialog_4);
				tv_dialog_message.setText(getApplication().getResources().getString(R.string.popup_badge_popup_completed));
			} else {
				mv_dialog.setBackgroundResource(R.drawable.dialog_2);
				tv_dialog_message.setText(getApplication().getResources().getString(R.string.popup_badge_popup_fail));
			}
			ll_btn_left.setVisibility(View.VISIBLE);
			btn_dialog_left.setText(R.string.popup_badge_default_ok);
			btn_dialog_left.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			ll_btn_right.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		// The dialog is 90 percent of the screen width, or the width minus 70 on screens up to 320
		// px, with no upper cap; e.g. 240 gives 170 and 720 gives 648.
		int dialog_param_width = (int)(display_width * 0.9);
		if(display_width <= 320) {
			dialog_param_width = display_width - 70;
		}
		mDialog.setContentView(dialogLayout, new LinearLayout.LayoutParams(dialog_param_width, LayoutParams.WRAP_CONTENT));
		return mDialog;
	}

	private boolean isNetwork() {
		return Commons.isNetwork(getApplication());
	}

	private boolean setPreferences(String key, String val) {
		return Commons.setPreferences(pref, key, val);
	}

	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}

	private boolean setPreferences(String key, long defLongValue) {
		return Commons.setPreferences(pref, key, defLongValue);
	}

	/**
	 * The overload follows the default's type: a long default such as (long)-1 reads a long value,
	 * and an int default such as 0 reads an int.
	 */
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
	 * checkPreviousBadge reads every earning condition through this Y/N check.
	 */
	private boolean isPreferencesYN(String key) {
		return Commons.isPreferencesYN(pref, key);
	}

	private void showToast(Toast toast, int gravity, int x, int y) {
		Commons.showToast(toast, gravity, x, y);
	}

	private LinearLayout.LayoutParams getLinearParams(final int width, final int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	private RelativeLayout.LayoutParams getRelativeParams(final int width, final int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}
	
	private TableRow.LayoutParams getTableRowParams(final int width, final int height) {
		return new TableRow.LayoutParams(width, height);
	}
	
	private TableRow.LayoutParams getTableRowParams(final int width, final int height, final int weight) {
		return new TableRow.LayoutParams(width, height, weight);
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
	protected void onStop() {
		super.onStop();
		Log.v(TAG, "onStop invoked...");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy invoked...");
	}

	@Override
	public void finish() {
		super.finish();
		Log.v(TAG, "finish invoked...");
	}

	/**
	 * Stops the share spinner's animation if it is running and sets the indicator row to the given
	 * visibility; passing VISIBLE shows a stopped spinner that the caller must start.
	 */
	private void stopDialogIndicator(int visibility) {
		if(dialog_frameAnimation != null && dialog_frameAnimation.isRunning()) {
			dialog_frameAnimation.stop();
		}
		if(ll_dialog_indicator != null) {
			ll_dialog_indicator.setVisibility(visibility);
		}
	}

	/**
	 * Serves two jobs chosen by params[0]: "shareOnFb" posts a badge to the Facebook feed, and any
	 * other value, including null, loads the badge list. Callers pass at least four elements
	 * because params[3] is always read.
	 */
	private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean>{
		String call_type = "";
		String option = "";

		@Override
		protected void onPreExecute() { 
			Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");
			call_type = params[0];
			option = params[3];
			// The share request is handed to AsyncFacebookRunner and true is returned at once; the
			// outcome arrives later through shareOnFBListener.
			if("shareOnFb".equals(call_type)) {
				int badge_num = -1;
				if(option != null) {
					// option must parse as a number that is a valid index into arr_title, because
					// the caption reads arr_title at that index.
					badge_num = Integer.parseInt(option);
				}
				AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
				Bundle sns_params = new Bundle();
				sns_params.putString("message", "I've just got cool SimSimi Icon!");
				sns_params.putString("picture", "http://static.example/images/app/badge/"+badge_num+".png");
				sns_params.putString("link", "https://www.facebook.com/exampleteam");
				sns_params.putString("name", "SimSimi Icon");
				sns_params.putString("caption", "I'm " + arr_title[badge_num] + " for SimSimi.<center />Now, You can get various icons at SimSimi app.");
				sns_params.putString("description", "Download at");
				sns_params.putString("actions", "{name:'Example Inc.', link:'http://www.company.example/'}");
				sns_params.putString("properties", "[{text:'iOS', href:'http://itunes.apple.com/app/idYOUR_APP_ID?mt=8'},{text:'Android', href:'http://play.google.com/store/apps/details?id=com.android.gameduihua'}]");
				mAsyncRunner.request("me/feed", sns_params, "POST", new shareOnFBListener(), null);
				return true;
			}
			if(dbBadgeHandler != null) {
				// The spinner's visibility is only read here; publishProgress moves the change to
				// the main thread.
				if(spin_animation != null && spin_animation.getVisibility() != View.VISIBLE) {
					publishProgress(); // the spinner is shown on the main thread, in onProgressUpdate
				}
				// Awarding runs before the count and the list are read, so newly earned badges
				// already show as collected in this same load.
				checkPreviousBadge(Constants.BADGE_CATEGORY_ADVANCED);
				checkPreviousBadge(Constants.BADGE_CATEGORY_MANIAC);
				getBadgeTotalCnt(Constants.BADGE_CATEGORY_BASIC, Constants.BADGE_CATEGORY_MANIAC);
				list = dbBadgeHandler.getBadgeList(new String[]{
						String.valueOf(Constants.BADGE_CATEGORY_BASIC), 
						String.valueOf(Constants.BADGE_CATEGORY_MANIAC)});
				// The list is accepted only when its size equals the total count, because
				// refreshBadgeList reads exactly badge_tot_cnt entries from it.
				if(badge_tot_cnt > 0 && badge_tot_cnt == list.size()) {
					getMyBadgeTotalCnt(Constants.BADGE_CATEGORY_BASIC, Constants.BADGE_CATEGORY_MANIAC, true);
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			spin_animation.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.v(TAG, "getUrlAsyncTask => onPostExecute invoked...");
			// The share path reports through shareOnFBListener instead, so nothing is sent from
			// here.
			if("shareOnFb".equals(call_type)) {
				return;
			}
			// list, badge_tot_cnt and my_badge_tot_cnt were already written by doInBackground when
			// this message is posted.
			handler.sendEmptyMessage(result?Constants.BADGE_HANDLE_LIST_SUCCESS:Constants.BADGE_HANDLE_LIST_FAIL);
			spin_animation.setVisibility(View.GONE);
			if(frameAnimation.isRunning()) {
				frameAnimation.stop();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
			if("shareOnFb".equals(call_type)) {
				return;
			}
			// A cancelled load is reported the same way as a failed one.
			handler.sendEmptyMessage(Constants.BADGE_HANDLE_LIST_FAIL);
			spin_animation.setVisibility(View.GONE);
			if(frameAnimation.isRunning()) {
				frameAnimation.stop();
			}
		}
		
	}	// end of getUrlAsyncTask;
	/*
	 * Use Facebook Open Graph API. (SNS: Facebook)
	 */
	public class shareOnFBListener implements RequestListener {

		/**
		 * Each callback only posts a message code, so the open share dialog is updated by the
		 * handler; every error type maps to the same failure message.
		 */
		public void onComplete(String response, Object state) {
			handler.sendEmptyMessage(Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE_SUCCESS);
		}

		public void onIOException(IOException e, Object state) {
			handler.sendEmptyMessage(Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE_FAIL);
		}

		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			handler.sendEmptyMessage(Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE_FAIL);
		}

		public void onMalformedURLException(MalformedURLException e,Object state) {
			handler.sendEmptyMessage(Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE_FAIL);
		}

		public void onFacebookError(FacebookError e, Object state) {
			handler.sendEmptyMessage(Constants.BADGE_HANDLE_LIST_ICON_TO_SHARE_FAIL);
		}
	}	// end of class;

	/**
	 * Returns a new bitmap of the same size and config, with each pixel replaced by a weighted
	 * gray and its alpha kept. The weights 0.30, 0.59 and 0.11 add up to 1, so the result stays
	 * within 0 to 255; for example (200, 100, 50) gives 60 + 59 + 5.5 = 124.5, which the int cast
	 * truncates to 124.
	 */
	private Bitmap processingBitmap_Gray(Bitmap src) {
		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());    
		int pixelColor;
		int pixelAlpha;
		int pixelBW;
		float pixelRed;
		float pixelGreen;
		float pixelBlue;
		int newPixel;

		for(int x=0; x<src.getWidth(); x++){
			for(int y=0; y<src.getHeight(); y++){
				pixelColor = src.getPixel(x, y);
				pixelAlpha = Color.alpha(pixelColor);
				// 표준 보정
				pixelRed = 0.30F * Color.red(pixelColor);
				pixelGreen = 0.59F * Color.green(pixelColor);
				pixelBlue = 0.11F * Color.blue(pixelColor);
				pixelBW = (int) (pixelRed + pixelGreen + pixelBlue);
				newPixel = Color.argb(pixelAlpha, pixelBW, pixelBW, pixelBW);
				dest.setPixel(x, y, newPixel);
			}
		}
		return dest;
	}

}	// end of class
