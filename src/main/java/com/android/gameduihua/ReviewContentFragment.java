/*
 * Runs one rating screen: it fetches a text item from the server, shows it, lets the user rate it
 * with one of three buttons, sends that rating back, then charges energy, may award badges and
 * fetches the next item. Control runs from onResume to initFragment, which reads preferences and
 * either opens the tutorial or calls prepareToReview, and from there to getDataForReview, which
 * starts a getUrlAsyncTask. The task's onPostExecute posts a Message to handler, and handler
 * updates the views and the shared dialog. A rating tap goes from bHandler to a confirm dialog,
 * then sendReviewReport, another task, and the REVIEW_REPORT_RESULT branch of handler, whose OK
 * button charges energy, runs checkBadge and fetches again. The request paths share
 * json_review_response, json_review_id, isTransferring and a single reused mDialog, and
 * onActivityCreated must run before initFragment because it sets pref, the preference keys and
 * every view.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.android.gameduihua.util.DatabaseBadgeHandler;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

/**
 * As a LoaderCallbacks, its one effect is that onCreateLoader runs initFragment; the loader it
 * returns loads nothing, and the finish and reset callbacks are empty.
 */
public class ReviewContentFragment extends Fragment implements LoaderManager.LoaderCallbacks<Void>
{
  private static final String TAG = "ReviewContentFragment";
  private LayoutInflater mInflater;
  private LinearLayout ll_dialog_head;
  private LinearLayout ll_dialog_indicator;
  private LinearLayout ll_btn_left;
  private LinearLayout ll_btn_right;
  private Button btn_review_yes;
  private Button btn_review_no;
  private Button btn_review_hmm;
  private Button btn_dialog_left;
  private Button btn_dialog_right;
  private TextView tv_dialog_title;
  private TextView tv_dialog_message;
  private ImageView mv_dialog;
  private ImageView mv_review_user;
  private TextView review_guide;
  private TextView review_response;
  private ImageView review_final;
  private TextView review_final_sentence;
  private ScrollView scroll_review_content;
  private LinearLayout ll_review_content;
  private LinearLayout ll_review_background;
  private LinearLayout ll_review_final;
  private Dialog mDialog;
  private View dialogLayout;
  private ImageView spin_animation;
  private ImageView response_spin_animation;
  private AnimationDrawable frameAnimation;
  private AnimationDrawable frameResponseAnimation;
  private Display defaultDisplay;
  private SharedPreferences pref;
  private String pref_key_my_energy;
  private String pref_key_my_bottle;
  private String pref_key_uid;
  private String pref_key_uuid;
  private String pref_key_vnc_lang;
  private String pref_key_nc_lang;
  private String pref_key_badge_review_cnt;
  private String pref_key_badge_review_1;
  private String pref_key_badge_review_2;
  private String pref_key_badge_review_3;
  private String pref_key_badge_review_4;
  private String pref_key_badge_review_5;
  private String pref_key_badge_review_6;
  private String pref_key_badge_review_7;
  private String pref_key_badge_king_of_simsimi;
  private String pref_key_badge_king_of_review;
  private String pref_key_badge_nudger;
  private String pref_key_badge_nudger_key;
  private String pref_key_badge_nudger_cnt;
  private String pref_val_uuid;
  private String pref_val_uid;
  private String pref_val_vnc_lang;
  private String pref_val_nc_lang;
  /**
   * Language the current item was fetched under; prepareToReview compares it with pref_val_nc_lang
   * to decide whether the shown item must be replaced.
   */
  private String prev_nc_lang;
  private String pref_val_badge_nudger_key;
  private String os;
  private String app_url;
  private View root;
  private GoogleAnalyticsTracker tracker;
  /**
   * Becomes true once initFragment finds a stored uid that is non-empty and not "null" or "0";
   * after that initFragment stops re-reading the uid.
   */
  private boolean isCertUser = false;
  private boolean isDeviceLanKor = false;
  /**
   * Set in the task's onPreExecute and cleared in onPostExecute or onCancelled; getDataForReview
   * and sendReviewReport do nothing while it is true.
   */
  private boolean isTransferring;
  private boolean pref_val_badge_king_of_simsimi;
  private boolean pref_val_badge_review_1;
  private boolean pref_val_badge_review_2;
  private boolean pref_val_badge_review_3;
  private boolean pref_val_badge_review_4;
  private boolean pref_val_badge_review_5;
  private boolean pref_val_badge_review_6;
  private boolean pref_val_badge_review_7;
  private boolean pref_val_badge_king_of_review;
  private boolean pref_val_badge_nudger;
  /**
   * The "result" string of the last parsed response; the failure branch of handler checks it for
   * "509" to show the final panel instead of retrying.
   */
  private String json_result;
  /**
   * Text and id of the item on screen; both non-null means an item can be rated, and refreshData
   * clears both after a successful report so that the same id is not sent twice.
   */
  private String json_review_response;
  private String json_review_id;
  /**
   * Replaced in onActivityCreated by the lowercased locale language; it is put into the analytics
   * page paths built in bHandler.
   */
  private String device_lang = "ko";
  private int my_energy;
  private int pref_val_my_energy;
  private int my_bottle;
  private int pref_val_my_bottle;
  private int display_width;
  private int display_height;
  private int dialog_param_width;
  /**
   * Number of automatic refetches after failed fetches; it is capped at 3 in handler and reset by
   * prepareToReview and by a successful report.
   */
  private int json_result_fail_cnt = 0;
  /**
   * Created when the class loads and handed out by getInstance; it is a separate object from any
   * instance the framework builds itself.
   */
  private static ReviewContentFragment instance = new ReviewContentFragment();
  private DatabaseBadgeHandler dbBadgeHandler = null;
  private String[] arr_bottle = null;
  /**
   * True after the last report succeeded and false after it failed; the OK button of the result
   * dialog built by onCreateCustomDialog charges energy only when it is true.
   */
  private boolean isRevewReport = false;
  /**
   * Count of successful reports toward the review badges; initFragment loads it and checkBadge
   * adds one and saves it.
   */
  private int pref_val_badge_review_cnt = 0;
  private InputMethodManager mgr;

  // Empty constructor
  public ReviewContentFragment()
  {
    Log.d(TAG, "Constructor");
    // Gives instances built through this constructor an empty, non-null arguments Bundle.
    Bundle bundle = new Bundle();
    this.setArguments(bundle);
  }

  // Initialized constructor
  public ReviewContentFragment(String strArg)
  {
    // Sets no arguments Bundle, unlike the no-argument constructor.
    Log.d(TAG, "Constructor: tag=" + strArg);
  }

  public static ReviewContentFragment getInstance()
  {
    // Returns the shared static instance, whichever activity it is later attached to.
    return instance;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.v(TAG, "3.onCreateView invoked...");
    // Inflated with attachToRoot false so the container adds it; root must be set here because
    // onActivityCreated finds every view through it.
    root = inflater.inflate(R.layout.review, container, false);
    return root;
  }

  /**
   * Counts one more report and, if the new count falls in the range of a review badge tier not yet
   * earned, marks that badge collected in the badge database, adds its bottle reward to the stored
   * bottles and shows the badge popup through Main.
   */
  private void checkBadge()
  {
    Log.v(TAG, "checkBadgeinvoked...");
    // The count is raised in memory first; the badge branch below runs only if saving it succeeded
    // and the badge database opened.
    pref_val_badge_review_cnt++;
    boolean result = setPreferences(pref_key_badge_review_cnt, pref_val_badge_review_cnt);
    if (!pref_val_badge_king_of_review && result && dbBadgeHandler != null)
    {
      Dialog popup_badge;
      int badge_num = -1;
      int increased_bottle_val = 0;
      String update_pref_key = "";
      // The tiers are checked from highest to lowest, and each range stops where the next one
      // starts, so at most one badge is picked per call. For example, a count of 15 with review_2
      // unset picks badge 4; a count of 16 with review_2 already set picks nothing, because the
      // review_1 tier needs a count below 15.
      if (!pref_val_badge_review_7 && pref_val_badge_review_cnt >= 1000 && !pref_val_badge_king_of_review)
      {
        badge_num = Constants.BADGE_REVIEW_BADGE_FINAL;
        update_pref_key = pref_key_badge_review_7;
      }
      else if (!pref_val_badge_review_6 && pref_val_badge_review_cnt >= 500 && pref_val_badge_review_cnt < 1000)
      {
        badge_num = 21;
        update_pref_key = pref_key_badge_review_6;
      }
      else if (!pref_val_badge_review_5 && pref_val_badge_review_cnt >= 300 && pref_val_badge_review_cnt < 500)
      {
        badge_num = 17;
        update_pref_key = pref_key_badge_review_5;
      }
      else if (!pref_val_badge_review_4 && pref_val_badge_review_cnt >= 200 && pref_val_badge_review_cnt < 300)
      {
        badge_num = 13;
        update_pref_key = pref_key_badge_review_4;
      }
      else if (!pref_val_badge_review_3 && pref_val_badge_review_cnt >= 50 && pref_val_badge_review_cnt < 200)
      {
        badge_num = 9;
        update_pref_key = pref_key_badge_review_3;
      }
      else if (!pref_val_badge_review_2 && pref_val_badge_review_cnt >= 15 && pref_val_badge_review_cnt < 50)
      {
        badge_num = 4;
        update_pref_key = pref_key_badge_review_2;
      }
      else if (!pref_val_badge_review_1 && pref_val_badge_review_cnt >= 3 && pref_val_badge_review_cnt < 15)
      {
        badge_num = 3;
        update_pref_key = pref_key_badge_review_1;
      }
      // badge_num stays -1 when no tier matched, so the database is not touched.
      if (badge_num > 0)
      {
        try
        {
          BadgeData badge = dbBadgeHandler.getBadgeInfoByNum(new String[] { String.valueOf(badge_num) });
          // A badge the database already marks as collected with "Y" is not awarded again.
          if (badge != null && !"Y".equals(badge.getCollect()))
          {
            // The new badge's sort value is one more than the total that getMyBadgeTotalCnt
            // returns for the basic and maniac categories with "Y".
            int my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[] { String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y" });
            badge.setSort(my_collected_badges + 1);
            badge.setCollect("Y");
            // Everything below runs only when updateBadgeForCollect returns a positive value.
            if (dbBadgeHandler.updateBadgeForCollect(badge, new String[] { String.valueOf(badge_num), "N" }) > 0)
            {
              if (setPreferences(update_pref_key, "Y"))
              {
                // Reloads the tier flags so that the next call sees this tier as done.
                getCommonReviewBadgeYN();
              }
              if (badge.getBottle() > 0)
                increased_bottle_val = badge.getBottle();
              // Reads the stored bottle total rather than pref_val_my_bottle, then adds the reward
              // and caps the sum at ENERGY_BOTTLE_MAXIMUM.
              my_bottle = getPreferences(pref_key_my_bottle, 0);
              my_bottle = my_bottle + increased_bottle_val;
              if (my_bottle > Constants.ENERGY_BOTTLE_MAXIMUM)
                my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
              if (setPreferences(pref_key_my_bottle, my_bottle))
              {
                pref_val_my_bottle = my_bottle;
                // The reward is recorded on the badge object only after the new total was saved.
                badge.setBottle_toast(increased_bottle_val);
              }
              // The popup comes from Main; any other host gets the restart toast instead.
              if (getActivity() != null && getActivity() instanceof Main)
              {
                popup_badge = ((Main) getActivity()).onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
                if (popup_badge != null && !popup_badge.isShowing())
                  popup_badge.show();
              }
              else
                showToast(Toast.makeText(getActivity(), this.getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
            }
          }
        }
        catch (Exception e)
        {}
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    Log.v(TAG, "4.onActivityCreated invoked...");
    // Keeps this fragment object across configuration changes, so the loaded item and flags
    // survive a rotation; the override below only adds logging.
    this.setRetainInstance(true);

    // pref must be set before any of the preference helpers below run, because each one passes it
    // to Commons.
    pref = this.getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
    pref_key_uuid = this.getActivity().getApplication().getResources().getString(R.string.uuid);
    pref_key_uid = this.getActivity().getApplication().getResources().getString(R.string.uid);
    this.app_url = this.getActivity().getResources().getString(R.string.str_app_url_ssl);
    this.device_lang = this.getActivity().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
    // True only when the lowercased, trimmed locale language is exactly "ko".
    isDeviceLanKor = "ko".equals(device_lang) ? true : false;
    mInflater = this.getActivity().getLayoutInflater();
    defaultDisplay = ((WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // The display width is kept for sizing the dialog in onCreateCustomDialog.
    display_width = defaultDisplay.getWidth();
    display_height = defaultDisplay.getHeight();
    pref_key_nc_lang = this.getActivity().getResources().getString(R.string.lang_nc);
    this.mv_review_user = (ImageView) root.findViewById(R.id.mv_review_user);
    // This tag is the key the nudger handler counts touches against; a touch with a different tag
    // restarts the stored count at 1.
    this.mv_review_user.setTag("review_1");
    // mHandler is a field initialised when the fragment is constructed, so it already exists here.
    this.mv_review_user.setOnTouchListener(this.mHandler);
    this.scroll_review_content = (ScrollView) root.findViewById(R.id.scroll_review_content);
    // setOverScrollMode needs API level 9, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
      this.scroll_review_content.setOverScrollMode(View.OVER_SCROLL_NEVER);
    this.ll_review_content = (LinearLayout) root.findViewById(R.id.ll_review_content);
    this.ll_review_background = (LinearLayout) root.findViewById(R.id.ll_review_background);
    this.ll_review_final = (LinearLayout) root.findViewById(R.id.ll_review_final);
    // The final panel stays hidden until showReviewNoData shows it.
    this.ll_review_final.setVisibility(View.GONE);
    this.review_final = (ImageView) root.findViewById(R.id.mv_review_final);
    this.review_final_sentence = (TextView) root.findViewById(R.id.tv_review_final);

    this.review_guide = (TextView) root.findViewById(R.id.tv_review_guide);
    this.review_guide.setText(this.getActivity().getResources().getString(R.string.str_review_guide));
    this.review_response = (TextView) root.findViewById(R.id.tv_review_response);
    this.btn_review_yes = (Button) root.findViewById(R.id.btn_review_yes);
    this.btn_review_yes.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.btn_commons));
    this.btn_review_yes.setOnClickListener(this.bHandler);
    this.btn_review_no = (Button) root.findViewById(R.id.btn_review_no);
    this.btn_review_no.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.btn_commons));
    this.btn_review_no.setOnClickListener(this.bHandler);
    this.btn_review_hmm = (Button) root.findViewById(R.id.btn_review_hmm);
    this.btn_review_hmm.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.btn_commons));
    this.btn_review_hmm.setOnClickListener(this.bHandler);
    this.response_spin_animation = (ImageView) root.findViewById(R.id.mv_response_spin_animation);
    this.response_spin_animation.setBackgroundResource(R.drawable.indicator_orange_animation);
    this.response_spin_animation.setVisibility(View.GONE);
    // The cast needs the indicator drawable to be an animation list; the spinner stays hidden
    // until a fetch starts.
    this.frameResponseAnimation = (AnimationDrawable) this.response_spin_animation.getBackground();

    // The dialog layout is inflated once here and then reused for the confirm, transferring and
    // result states.
    this.dialogLayout = mInflater.inflate(R.layout.custom_dialog, (ViewGroup) this.getActivity().findViewById(R.id.ll_dialog_main));
    this.mv_dialog = (ImageView) dialogLayout.findViewById(R.id.mv_dialog);
    this.ll_dialog_head = (LinearLayout) dialogLayout.findViewById(R.id.ll_dialog_head);
    this.tv_dialog_title = (TextView) dialogLayout.findViewById(R.id.tv_dialog_title);
    this.tv_dialog_message = (TextView) dialogLayout.findViewById(R.id.tv_dialog_message);
    this.ll_btn_left = (LinearLayout) dialogLayout.findViewById(R.id.ll_btn_ok);
    this.btn_dialog_left = (Button) dialogLayout.findViewById(R.id.btn_dialog_ok);
    this.btn_dialog_left.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.btn_commons));
    this.ll_btn_right = (LinearLayout) dialogLayout.findViewById(R.id.ll_btn_cancel);
    this.btn_dialog_right = (Button) dialogLayout.findViewById(R.id.btn_dialog_cancel);
    this.btn_dialog_right.setBackgroundDrawable(this.getActivity().getResources().getDrawable(R.drawable.btn_commons));
    // One Dialog serves every popup of this screen; its views and listeners are rewritten before
    // each use.
    this.mDialog = new Dialog(this.getActivity());
    this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    this.ll_dialog_indicator = (LinearLayout) dialogLayout.findViewById(R.id.ll_indicator);
    this.spin_animation = (ImageView) dialogLayout.findViewById(R.id.mv_dialog_spin_animation);
    this.spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);
    this.frameAnimation = (AnimationDrawable) this.spin_animation.getBackground();
    // The dialog spinner is hidden until sendReviewReport shows it.
    this.ll_dialog_indicator.setVisibility(View.GONE);

    // The analytics session starts only when the network is up at this point; dispatchGATracker
    // tries again later.
    if (isNetwork())
      setGATracker();
    this.os = this.getActivity().getApplication().getResources().getString(R.string.str_app_param_os);
    // The rating buttons stay disabled until a fetched item arrives in the success branch of
    // handler.
    this.setAllBtnSelected(false);
    this.setAllBtnClickable(false);
    try
    {
      // If the database fails to open, dbBadgeHandler stays null, which turns off badge awards in
      // checkBadge and in the nudger branch.
      dbBadgeHandler = new DatabaseBadgeHandler(this.getActivity());
    }
    catch (Exception e)
    {
      dbBadgeHandler = null;
      showToast(Toast.makeText(getActivity(), this.getActivity().getResources().getString(R.string.toast_badge_db_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
    }
    arr_bottle = this.getActivity().getApplication().getResources().getStringArray(R.array.arr_badge_bottle);
    // These keys are read before onResume runs initFragment, which depends on them.
    pref_key_badge_review_cnt = this.getActivity().getApplication().getResources().getString(R.string.badge_review_cnt);
    pref_key_my_energy = this.getActivity().getResources().getString(R.string.my_energy);
    pref_key_my_bottle = this.getActivity().getResources().getString(R.string.my_bottle);
    pref_key_badge_king_of_simsimi = this.getActivity().getApplication().getResources().getString(R.string.badge_king_of_simsimi);
    pref_key_badge_review_1 = this.getActivity().getApplication().getResources().getString(R.string.badge_review_1);
    pref_key_badge_review_2 = this.getActivity().getApplication().getResources().getString(R.string.badge_review_2);
    pref_key_badge_review_3 = this.getActivity().getApplication().getResources().getString(R.string.badge_review_3);
    pref_key_badge_review_4 = this.getActivity().getApplication().getResources().getString(R.string.badge_review_4);
    pref_key_badge_review_5 = this.getActivity().getApplication().getResources().getString(R.string.badge_review_5);
    pref_key_badge_review_6 = this.getActivity().getApplication().getResources().getString(R.string.badge_review_6);
    pref_key_badge_review_7 = this.getActivity().getApplication().getResources().getString(R.string.badge_review_7);
    pref_key_badge_king_of_review = this.getActivity().getApplication().getResources().getString(R.string.badge_king_of_review);
    pref_key_badge_nudger = this.getActivity().getApplication().getResources().getString(R.string.badge_nudger);
    pref_key_badge_nudger_key = this.getActivity().getApplication().getResources().getString(R.string.badge_nudger_key);
    pref_key_badge_nudger_cnt = this.getActivity().getApplication().getResources().getString(R.string.badge_nudger_cnt);
  }

  // Reset buttons
  private void setAllBtnSelected(boolean bool)
  {
    this.btn_review_yes.setSelected(bool);
    this.btn_review_no.setSelected(bool);
    this.btn_review_hmm.setSelected(bool);
  }

  // Enable or disable buttons
  private void setAllBtnClickable(boolean bool)
  {
    this.btn_review_yes.setClickable(bool);
    this.btn_review_no.setClickable(bool);
    this.btn_review_hmm.setClickable(bool);
  }

  // Reset data
  private void refreshData()
  {
    json_review_response = null;
    json_review_id = null;
  }

  // Getting data
  public void getDataForReview()
  {
    // Switches the screen back from the final panel to the content views.
    if (ll_review_content.getVisibility() != View.VISIBLE)
      ll_review_content.setVisibility(View.VISIBLE);
    if (ll_review_background.getVisibility() != View.VISIBLE)
      ll_review_background.setVisibility(View.VISIBLE);
    // The previous step always leaves the background visible, so this always hides the final
    // panel.
    if (ll_review_background.getVisibility() == View.VISIBLE)
      ll_review_final.setVisibility(View.GONE);
    response_spin_animation.setVisibility(View.GONE);
    if (frameResponseAnimation.isRunning())
      frameResponseAnimation.stop();
    // While a request is in flight, a fetch is neither started nor reported.
    if (!isTransferring)
    {
      if (isNetwork())
      {
        // Fetching needs the stored language; without it only a toast is shown.
        if (pref_val_nc_lang != null)
        {
          response_spin_animation.setVisibility(View.VISIBLE);
          frameResponseAnimation.start();
          // The parameters are joined as plain text; a uid of "42" and a language of "en" give
          // "uid=42&lc=en&os=...&av=...".
          String postPara = "uid=" + pref_val_uid;
          postPara += "&lc=" + pref_val_nc_lang;
          postPara += "&os=" + os;
          // av is the stored current version, with the version resource as the default.
          postPara += "&av=" + getPreferences(this.getActivity().getApplication().getResources().getString(R.string.str_curr_version), this.getActivity().getApplication().getResources().getString(R.string.app_current_version));
          this.setAllBtnSelected(false);
          this.setAllBtnClickable(false);
          this.review_response.setText("");
          getUrlAsyncTask task = new getUrlAsyncTask();
          // The arguments are the call type, the host and the parameters; doInBackground ignores
          // the fourth argument.
          task.execute("review", this.app_url, postPara, null);
        }
        else
          showToast(Toast.makeText(this.getActivity(), this.getActivity().getApplication().getResources().getString(R.string.toast_language_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
      }
      else
        showToast(Toast.makeText(this.getActivity(), this.getActivity().getApplication().getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
    }
  }

  /**
   * Sends the rating code rvw ("1", "2" or "3", coming from the confirm dialog) for the current
   * item's id, after checking the host, the energy, the in-flight flag and the network in that
   * order.
   */
  private void sendReviewReport(String rvw)
  {
    if (this.getActivity() != null && this.getActivity() instanceof Main)
    {
      // With too little energy for one report, the buttons are reset and Main's lack-of-energy
      // popup is shown instead.
      if (((Main) this.getActivity()).getMyEnergy() < Constants.ENERGY_MINUS_VALUE_REVIEW)
      {
        this.setAllBtnSelected(false);
        this.setAllBtnClickable(false);
        ((Main) this.getActivity()).onCreateEnergyPopup(Constants.ENERGY_POPUP_LACK_OF_ENERGY).show();
      }
      else if (!isTransferring)
      {
        if (isNetwork())
        {
          if (rvw != null)
          {
            String postPara = null;
            // A report needs the id of the item on screen; without one the dialog is closed and an
            // error toast is shown.
            if (json_review_id != null)
              postPara = "rid=" + json_review_id;
            if (!(postPara == null || "".equals(postPara)))
            {
              // For example, id "77" and rating "2" give "rid=77&r=2&uid=...&os=...&av=...".
              postPara += "&r=" + rvw;
              postPara += "&uid=" + pref_val_uid;
              postPara += "&os=" + os;
              postPara += "&av=" + getPreferences(this.getActivity().getApplication().getResources().getString(R.string.str_curr_version), this.getActivity().getApplication().getResources().getString(R.string.app_current_version));
              // Turns the open confirm dialog into a transferring state: the spinner runs and the
              // head and both buttons are hidden, so the user cannot tap again until the result
              // arrives.
              ll_dialog_indicator.setVisibility(View.VISIBLE);
              if (frameAnimation.isRunning())
                frameAnimation.stop();
              frameAnimation.start();
              ll_dialog_head.setVisibility(View.GONE);
              tv_dialog_message.setText(R.string.dialog_default_transferring);
              ll_btn_left.setVisibility(View.GONE);
              ll_btn_right.setVisibility(View.GONE);
              getUrlAsyncTask task = new getUrlAsyncTask();
              // The result comes back to handler, which rewrites this same dialog while it is
              // still showing.
              task.execute("review_report", this.app_url, postPara, null);
            }
            else
            {
              if (mDialog.isShowing())
                mDialog.dismiss();
              showToast(Toast.makeText(this.getActivity(), this.getActivity().getResources().getString(R.string.toast_review_default_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
            }
          }
          else
            showToast(Toast.makeText(this.getActivity(), this.getActivity().getResources().getString(R.string.toast_review_default_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
        }
        else
          showToast(Toast.makeText(this.getActivity(), this.getActivity().getApplication().getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
      }
    }
    else
    {
      // Without Main as host, no energy check is possible, so the buttons are reset and the
      // restart toast is shown.
      this.setAllBtnSelected(false);
      this.setAllBtnClickable(false);
      showToast(Toast.makeText(this.getActivity(), this.getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
    }
  }

  /**
   * Replaces the item views with the final image and sentence; handler calls it when a fetch
   * returns the result "509".
   */
  public void showReviewNoData()
  {
    this.ll_review_content.setVisibility(View.GONE);
    this.ll_review_background.setVisibility(View.GONE);
    this.ll_review_final.setVisibility(View.VISIBLE);
    this.review_final.setBackgroundResource(R.drawable.review_end_0);
    this.review_final_sentence.setText(R.string.str_review_final_0_sentence);
  }

  /**
   * Opens the tutorial flipper with the review_tutorial extra; initFragment calls this while the
   * tutorial preference is not "Y", and onResume runs initFragment again on return.
   */
  public void openTutorial()
  {
    Intent intent_tutorial = new Intent(this.getActivity(), ViewFlipperActivity.class);
    intent_tutorial.putExtra("review_tutorial", true);
    // NO_HISTORY keeps the tutorial activity out of the back stack once the user leaves it.
    intent_tutorial.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    startActivityForResult(intent_tutorial, Constants.TUTORIAL_ACTIVITY);
  }

  /**
   * Checks both fields for null so that task callbacks can call it whatever the setup state.
   */
  private void stopDialogIndicator(int vis)
  {
    if (frameAnimation != null && frameAnimation.isRunning())
      frameAnimation.stop();
    if (ll_dialog_indicator != null)
      ll_dialog_indicator.setVisibility(vis);
  }

  /**
   * Obtains the tracker singleton only while online, then starts a new session with the UA string
   * from resources on each call.
   */
  private void setGATracker()
  {
    if (this.getActivity() != null)
    {
      if (tracker == null && isNetwork())
        tracker = GoogleAnalyticsTracker.getInstance();
      if (tracker != null)
      {
        tracker.startNewSession(this.getActivity().getApplication().getResources().getString(R.string.ga_ua), this.getActivity());
      }
    }
  }

  /**
   * Starts the session lazily if needed, then records the page view and dispatches the queued hits
   * right away.
   */
  private void dispatchGATracker(String pagenm)
  {
    if (this.getActivity() != null)
    {
      if (tracker == null)
        setGATracker();
      if (tracker != null && pagenm != null)
      {
        tracker.trackPageView(pagenm);
        tracker.dispatch();
      }
    }
  }

  /**
   * Builds a dialog with no payload.
   */
  private Dialog onCreateCustomDialog(int id)
  {
    return onCreateCustomDialog(id, null);
  }

  // Fills the shared custom dialog for the given id (301: confirm report, 304: report result)
  private Dialog onCreateCustomDialog(int id, final Object obj)
  {
    // Clears any cancel listener left by an earlier result dialog, so that back on the confirm
    // dialog only cancels it; the result case sets okOnBack again.
    mDialog.setOnCancelListener(null);
    switch (id)
    {
      case Constants.REVIEW_HANDLE_BUTTON:
        // Hides a spinner that an earlier transfer may have left visible.
        stopDialogIndicator(View.GONE);
        mv_dialog.setBackgroundResource(R.drawable.dialog_7);
        tv_dialog_title.setText("");
        tv_dialog_title.setVisibility(View.GONE);
        tv_dialog_message.setText(R.string.dialog_review_report_sentence);
        ll_btn_left.setVisibility(View.VISIBLE);
        btn_dialog_left.setText(R.string.dialog_default_ok);
        btn_dialog_left.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // OK does not dismiss here; sendReviewReport turns this same dialog into the
            // transferring state, and handler later rewrites it as the result.
            if (isNetwork())
            {
              setAllBtnSelected(false);
              // obj carries the rating code; a null payload becomes an empty string.
              sendReviewReport(obj == null ? "" : obj.toString());
            } else
            {
              mDialog.dismiss();
              showToast(Toast.makeText(getActivity(),
                  getActivity().getApplication().getResources().getString(R.string.toast_network_error),
                  Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
            }
          }
        });
        ll_btn_right.setVisibility(View.VISIBLE);
        btn_dialog_right.setText(R.string.dialog_default_no);
        btn_dialog_right.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            mDialog.dismiss();
          }
        });
        break;
      case Constants.REVIEW_REPORT_RESULT:
        mv_dialog.setBackgroundResource(R.drawable.dialog_4);
        tv_dialog_title.setText("");
        tv_dialog_title.setVisibility(View.GONE);
        // The message text is the payload, or empty when there is none.
        tv_dialog_message.setText(obj != null ? obj.toString() : "");
        ll_btn_left.setVisibility(View.VISIBLE);
        btn_dialog_left.setText(R.string.dialog_default_ok);
        btn_dialog_left.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            mDialog.dismiss();
            // Energy is charged only after a successful report.
            if (isRevewReport)
            {
              // Reads the stored energy, subtracts the review cost and clamps the result at 0
              // before saving it.
              my_energy = getPreferences(pref_key_my_energy, 0);
              my_energy = my_energy - Constants.ENERGY_MINUS_VALUE_REVIEW;
              if (my_energy < 0)
                my_energy = 0;
              if (setPreferences(pref_key_my_energy, my_energy))
              {
                pref_val_my_energy = my_energy;
                if (getActivity() != null && getActivity() instanceof Main)
                    ((Main) ReviewContentFragment.this.getActivity()).handleMyEnergy(Constants.ENERGY_MINUS);
                else
                  showToast(Toast.makeText(ReviewContentFragment.this.getActivity(), ReviewContentFragment.this.getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
              }
              // The badge check is skipped once the king-of-review flag is set.
              if (!pref_val_badge_king_of_review)
                checkBadge();
              // Fetches the next item right after the result is acknowledged.
              getDataForReview();
            }
          }
        });
        // Back on the result dialog runs the same code as OK.
        mDialog.setOnCancelListener(okOnBack);
        ll_btn_right.setVisibility(View.GONE);
        break;
    }
    // The width is 90% of the display, but at 320 px or less it is the display minus 20: 480 gives
    // 432, and 320 gives 300 instead of 288.
    int dialog_param_width = (int) (display_width * 0.9);
    if (display_width <= 320)
      dialog_param_width = display_width - 20;
    // The content view and width are applied on every build, since the same layout is reused.
    mDialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(dialog_param_width, ViewGroup.LayoutParams.WRAP_CONTENT));
    return mDialog;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean context_result = false;
    switch (item.getItemId())
    {
      // The menu item exists because onCreate calls setHasOptionsMenu; other items go to super.
      case R.id.hdw_menu_review_tutorial:
        openTutorial();
        context_result = true;
        break;
      default:
        context_result = super.onOptionsItemSelected(item);
        break;
    }
    return context_result;
  }

  // Counts touches on the review character for the nudger badge
  View.OnTouchListener mHandler = new View.OnTouchListener()
  {
    public boolean onTouch(View v, MotionEvent event)
    {
      // Only ACTION_DOWN is handled, so one tap counts once.
      if (event.getAction() == MotionEvent.ACTION_DOWN)
      {
        Message msg = null;
        switch(v.getId())
        {
          case R.id.mv_review_user:
          {
            // Once the nudger badge flag is loaded as earned, touches send nothing.
            if (!pref_val_badge_nudger)
            {
              msg = handler.obtainMessage();
              msg.what = Constants.MANIAC_BADGE_NUDGER;
              // A String tag sends arg1 1, which routes the message to the counting branch of
              // handler; a null tag sends arg1 0, which that branch's handling skips.
              if (v.getTag() != null)
              {
                if (v.getTag() instanceof String)
                {
                  msg.arg1 = 1;
                  msg.obj = v.getTag().toString();
                }
              }
              else
              {
                msg.arg1 = 0;
                msg.obj = null;
              }
            }
            break;
          }
          default:
          {
            msg.what = -1;
            msg.arg1 = 0;
            break;
          }
        }
        if (msg != null)
        {
          boolean rtMsg = handler.sendMessage(msg);
          Log.v(TAG, "mHandler ==> rtMsg:" + rtMsg);
        }
      }
      // Returns true so the view consumes every touch event.
      return true;
    }
  };

  /**
   * Receives task results from onPostExecute and nudger touches from mHandler; arg1 1 selects the
   * success branch and anything else selects the failure branch.
   */
  Handler handler = new Handler()
  {
    public void handleMessage(Message message)
    {
      // A null message only closes the dialog if it is showing.
      if (message == null)
      {
        if (mDialog != null && mDialog.isShowing())
          mDialog.dismiss();
      }
      else if (message.arg1 == 1)
      {
        // Success branch: a completed fetch or report, or a touch carrying a String tag.
        switch(message.what)
        {
          case Constants.MANIAC_BADGE_NUDGER:
          {
            if (!pref_val_badge_nudger)
            {
              if (message.obj instanceof String)
              {
                int increased_bottle_val = 0;
                String tag = message.obj.toString();
                // The first touch stores the tag and a count of 1.
                if (!pref.contains(pref_key_badge_nudger_key))
                {
                  if (setPreferences(pref_key_badge_nudger_key, tag))
                    setPreferences(pref_key_badge_nudger_cnt, 1);
                }
                else
                {
                  // A touch with the stored tag continues the count; a different tag restarts it
                  // at 1 further down.
                  pref_val_badge_nudger_key = getPreferences(pref_key_badge_nudger_key, null);
                  if (pref_val_badge_nudger_key.equals(tag))
                  {
                    int count = getPreferences(pref_key_badge_nudger_cnt, 0);
                    setPreferences(pref_key_badge_nudger_cnt, count++);
                    // When the count reaches MANIAC_BADGE_NUDGER_COUNT, the nudger flag is written
                    // and the badge is collected.
                    if (count >= Constants.MANIAC_BADGE_NUDGER_COUNT)
                    {
                      Dialog popup_badge;
                      // The flag is saved before the database update; pref_val_badge_nudger picks
                      // it up the next time initFragment runs.
                      if (setPreferences(pref_key_badge_nudger, "Y"))
                      {
                        if (dbBadgeHandler != null)
                        {
                          try
                          {
                            BadgeData badge = dbBadgeHandler.getBadgeInfoByNum(new String[] { String.valueOf(Constants.MANIAC_BADGE_NUDGER) });
                            if (badge != null && !"Y".equals(badge.getCollect()))
                            {
                              int my_collected_badges = dbBadgeHandler.getMyBadgeTotalCnt(new String[] { String.valueOf(Constants.BADGE_CATEGORY_BASIC), String.valueOf(Constants.BADGE_CATEGORY_MANIAC), "Y" });
                              badge.setSort(my_collected_badges + 1);
                              badge.setCollect("Y");
                              if (dbBadgeHandler.updateBadgeForCollect(badge, new String[] { String.valueOf(Constants.MANIAC_BADGE_NUDGER), "N" }) > 0)
                              {
                                // The touch-tracking key is removed once the badge is collected.
                                clearPreferences(pref_key_badge_nudger_key);
                                if (badge.getBottle() > 0)
                                  increased_bottle_val = badge.getBottle();
                                // Same bottle reward as in checkBadge: the stored total plus the
                                // reward, capped at ENERGY_BOTTLE_MAXIMUM.
                                my_bottle = getPreferences(pref_key_my_bottle, 0);
                                my_bottle += increased_bottle_val;
                                if (my_bottle > Constants.ENERGY_BOTTLE_MAXIMUM)
                                  my_bottle = Constants.ENERGY_BOTTLE_MAXIMUM;
                                if (setPreferences(pref_key_my_bottle, my_bottle))
                                {
                                  pref_val_my_bottle = my_bottle;
                                  badge.setBottle_toast(increased_bottle_val);
                                }
                                if (getActivity() != null && getActivity() instanceof Main)
                                {
                                  popup_badge = ((Main) getActivity()).onCreateBadgePopup(Constants.BADGE_POPUP_COMMON, badge);
                                  if (popup_badge != null && !popup_badge.isShowing())
                                    popup_badge.show();
                                }
                                else
                                  showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
                              }
                            }
                          }
                          catch (Exception e)
                          {}
                        }
                      }
                    }
                    else
                      setPreferences(pref_key_badge_nudger_cnt, count);
                  }
                  else
                  {
                    // A touch with a new tag replaces the stored tag and restarts the count at 1.
                    if (setPreferences(pref_key_badge_nudger_key, tag))
                      setPreferences(pref_key_badge_nudger_cnt, 1);
                  }
                }
              }
            }
            break;
          }
          case Constants.REVIEW_DATA_RESULT:
          {
            response_spin_animation.setVisibility(View.GONE);
            if (frameResponseAnimation.isRunning())
              frameResponseAnimation.stop();
            // The buttons are enabled only when both the text and the id arrived.
            if (json_review_response != null && json_review_id != null)
            {
              review_response.setText(json_review_response);
              setAllBtnClickable(true);
            }
            // Posted so that it runs after layout; ScrollView clamps 10000 to its bottom, so the
            // newest text is in view.
            scroll_review_content.post(new Runnable()
            {
              public void run()
              {
                scroll_review_content.scrollTo(0, 10000);
              }
            });
            break;
          }
          case Constants.REVIEW_REPORT_RESULT:
          {
            // A successful report resets the retry counter, marks the report as done and clears
            // the item so that the same id cannot be reported again.
            json_result_fail_cnt = 0;
            isRevewReport = true;
            refreshData();
            review_response.setText("");
            String msg = "";
            if (message.obj != null)
              msg = message.obj.toString();
            // When the payload is empty, the default confirm sentence is shown.
            if (msg == null || msg.length() <= 0)
              msg = getActivity().getResources().getString(R.string.dialog_review_report_confirm_sentence);
            // If the transferring dialog is still open, it is rewritten in place as the result;
            // otherwise a fresh result dialog is built.
            if (mDialog.isShowing())
            {
              mv_dialog.setBackgroundResource(R.drawable.dialog_4);
              tv_dialog_title.setText("");
              tv_dialog_title.setVisibility(View.GONE);
              tv_dialog_message.setText(msg);
              ll_btn_left.setVisibility(View.VISIBLE);
              btn_dialog_left.setText(R.string.dialog_default_ok);
              btn_dialog_left.setOnClickListener(new View.OnClickListener()
              {
                public void onClick(View v)
                {
                  mDialog.dismiss();
                  my_energy = getPreferences(pref_key_my_energy, 0);
                  my_energy = my_energy - Constants.ENERGY_MINUS_VALUE_REVIEW;
                  if (my_energy < 0)
                    my_energy = 0;
                  if (setPreferences(pref_key_my_energy, my_energy))
                  {
                    pref_val_my_energy = my_energy;
                    if (getActivity() != null && getActivity() instanceof Main)
                      ((Main) getActivity()).handleMyEnergy(Constants.ENERGY_MINUS);
                    else
                      showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
                  }
                  if (!pref_val_badge_king_of_review)
                    checkBadge();
                  getDataForReview();
                }
              });
              // Back runs the OK listener just set.
              mDialog.setOnCancelListener(okOnBack);
              ll_btn_right.setVisibility(View.GONE);
            }
            else
              onCreateCustomDialog(Constants.REVIEW_REPORT_RESULT, msg).show();
            break;
          }
          default:
          {
            break;
          }
        }
      }
      else
      {
        // Failure branch: a fetch or report that failed.
        switch(message.what)
        {
          case Constants.REVIEW_DATA_RESULT:
          {
            response_spin_animation.setVisibility(View.GONE);
            if (frameResponseAnimation.isRunning())
              frameResponseAnimation.stop();
            json_review_response = null;
            json_review_id = null;
            // "509" shows the final panel and stops; any other failed fetch clears the item and
            // may retry.
            if ("509".equals(json_result))
            {
              showReviewNoData();
            }
            else
            {
              setAllBtnSelected(false);
              setAllBtnClickable(false);
              refreshData();
              review_response.setText("");
              if (isNetwork())
              {
                // Retries automatically up to three times while online: with the counter starting
                // at 0, failures one to three each refetch, and the fourth shows the failure
                // toast.
                if (json_result_fail_cnt < 3)
                {
                  json_result_fail_cnt++;
                  getDataForReview();
                }
                else
                {
                  showToast(Toast.makeText(ReviewContentFragment.this.getActivity(), ReviewContentFragment.this.getActivity().getApplication().getResources().getString(R.string.str_review_data_failed), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
                }
              }
            }
            break;
          }
          case Constants.REVIEW_REPORT_RESULT:
          {
            // A failed report leaves isRevewReport false, so the result dialog built by
            // onCreateCustomDialog does not charge energy, and the item and its id stay for
            // another try.
            isRevewReport = false;
            String msg = "";
            if (message.obj != null)
              msg = message.obj.toString();
            if (msg == null || msg.length() <= 0)
              msg = getActivity().getResources().getString(R.string.dialog_review_report_fail_sentence);
            if (mDialog.isShowing())
            {
              // In-place rewrite of the open dialog; here OK only closes it, and back just cancels
              // because the confirm dialog's build cleared the cancel listener.
              mv_dialog.setBackgroundResource(R.drawable.dialog_4);
              tv_dialog_title.setText("");
              tv_dialog_title.setVisibility(View.GONE);
              tv_dialog_message.setText(msg);
              ll_btn_left.setVisibility(View.VISIBLE);
              btn_dialog_left.setText(R.string.dialog_default_ok);
              btn_dialog_left.setOnClickListener(new View.OnClickListener()
              {
                public void onClick(View v)
                {
                  mDialog.dismiss();
                }
              });
              ll_btn_right.setVisibility(View.GONE);
            }
            else
              onCreateCustomDialog(Constants.REVIEW_REPORT_RESULT, msg).show();
            break;
          }
          default:
          {
            break;
          }
        }
      }
    }
  };

  // Back on the result dialog does what its OK does.
  android.content.DialogInterface.OnCancelListener okOnBack = new android.content.DialogInterface.OnCancelListener()
  {
    public void onCancel(android.content.DialogInterface dialog)
    {
      // Runs whatever listener was last set on the left button, so back matches OK in the current
      // state.
      btn_dialog_left.performClick();
    }
  };

  // Button's behavior
  View.OnClickListener bHandler = new View.OnClickListener()
  {
    // Checks the host and the energy first, then the network, and only then opens the confirm
    // dialog.
    public void onClick(View v)
    {
      if (getActivity() != null && getActivity() instanceof Main)
      {
        // With too little energy for one report, the lack-of-energy popup opens instead of the
        // confirm dialog.
        if (((Main) getActivity()).getMyEnergy() < Constants.ENERGY_MINUS_VALUE_REVIEW)
        {
          ReviewContentFragment.this.setAllBtnSelected(false);
          ((Main) getActivity()).onCreateEnergyPopup(Constants.ENERGY_POPUP_LACK_OF_ENERGY).show();
        }
        else if (isNetwork())
        {
          String tracker_pageview = null;
          switch(v.getId())
          {
            case R.id.btn_review_yes:
              // Marking the tapped button as selected shows the choice while the dialog is open;
              // "1" is the rating code sendReviewReport sends for yes.
              btn_review_yes.setSelected(true);
              onCreateCustomDialog(Constants.REVIEW_HANDLE_BUTTON, "1").show();
              if (isNetwork() && tracker != null)
              {
                // The page path is the resource prefix plus the device language plus
                // "/review/yes"; it is sent only when a tracker exists.
                tracker_pageview = getActivity().getResources().getString(R.string.ga_pageview_prefix) + device_lang + "/review/yes";
                dispatchGATracker(tracker_pageview);
              }
              break;
            case R.id.btn_review_no:
              btn_review_no.setSelected(true);
              // "2" is the rating code for no.
              onCreateCustomDialog(Constants.REVIEW_HANDLE_BUTTON, "2").show();
              if (isNetwork() && tracker != null)
              {
                tracker_pageview = getActivity().getResources().getString(R.string.ga_pageview_prefix) + device_lang + "/review/no";
                dispatchGATracker(tracker_pageview);
              }
              break;
            case R.id.btn_review_hmm:
              btn_review_hmm.setSelected(true);
              // "3" is the rating code for hmm.
              onCreateCustomDialog(Constants.REVIEW_HANDLE_BUTTON, "3").show();
              if (isNetwork() && tracker != null)
              {
                tracker_pageview = getActivity().getResources().getString(R.string.ga_pageview_prefix) + device_lang + "/review/hmm";
                dispatchGATracker(tracker_pageview);
              }
              break;
          }
        }
        else
          showToast(Toast.makeText(ReviewContentFragment.this.getActivity(), ReviewContentFragment.this.getActivity().getApplication().getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
      }
      else
      {
        setAllBtnSelected(false);
        showToast(Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_restart_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
      }
    }
  };

  /**
   * Each request uses a new instance; its fields hold that call's type, host, parameters, raw
   * reply and message.
   */
  private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean>
  {
    String call_type = "";
    String host = "";
    String postPara = "";
    String json = null;
    String json_msg = "";

    @Override
    protected void onPreExecute()
    {
      Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");
      // Runs on the UI thread before the background work, so the in-flight flag is set before any
      // second tap can check it.
      isTransferring = true;
      super.onPreExecute();
    }

    protected Boolean doInBackground(String... params)
    {
      Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");
      boolean result = false;
      // The arguments are the call type, host and parameters; any further argument is ignored.
      call_type = params[0];
      host = params[1];
      postPara = params[2];
      try
      {
        String url = null;
        // Only the two known call types get a URL, for example "review" becomes host +
        // "/app/aicr/review.p"; any other type leaves json null and the result false.
        if ("review".equals(call_type) || "review_report".equals(call_type))
          url = host + "/app/aicr/" + call_type + ".p";
        if (url != null)
        {
          // With parameters the three-argument call is used, passing the stored uuid; otherwise
          // the one-argument form.
          if (postPara != null)
            json = HttpsConnection.OpenHttpsConnection(url, postPara, pref_val_uuid);
          else
            json = HttpsConnection.OpenHttpsConnection(url);
        }
        if (json != null && json.length() > 0)
        {
          JSONObject cont = new JSONObject(json);
          // getString throws when a key is missing; the catch blocks below then return the result
          // as it stood.
          json_result = cont.getString("result");
          // Any result other than "200" counts as failure for both call types; the code stays in
          // json_result for the "509" check in handler.
          if ("200".equals(json_result))
          {
            if (call_type.equals("review"))
            {
              json_review_response = cont.getString("response");
              json_review_id = cont.getString("id");
              if (json_review_response != null && json_review_id != null)
                result = true;
              else
              {
                result = false;
                refreshData();
              }
            }
            else if (call_type.equals("review_report"))
            {
              result = true;
              // json_msg becomes the message shown in the success result dialog.
              json_msg = getActivity().getResources().getString(R.string.dialog_review_report_confirm_sentence);
            }
          }
          else
          {
            if (call_type.equals("review"))
              result = false;
            else if (call_type.equals("review_report"))
              result = false;
          }
        }
        else
          result = false;
      }
      catch (MalformedURLException e)
      {
      }
      catch (IOException e)
      {
      }
      catch (Exception e)
      {
      }
      finally
      {
        // Drops the raw reply string once it has been parsed.
        if (json != null)
          json = null;
      }
      return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
      Log.v(TAG, "getUrlAsyncTask => onProgressUpdate invoked...");
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
      Log.v(TAG, "getUrlAsyncTask => onPostExecute invoked...");
      Message message = null;
      if (call_type != null)
      {
        if ("review".equals(call_type))
        {
          // Both branches give a pooled Message whose what, arg1 and obj are set below, so the
          // choice does not affect delivery.
          if (handler.hasMessages(Constants.REVIEW_DATA_RESULT))
            message = handler.obtainMessage(Constants.REVIEW_DATA_RESULT);
          else
            message = Message.obtain();
        }
        else if ("review_report".equals(call_type))
        {
          if (handler.hasMessages(Constants.REVIEW_REPORT_RESULT))
            message = handler.obtainMessage(Constants.REVIEW_REPORT_RESULT);
          else
            message = Message.obtain();
        }
      }
      else
        message = Message.obtain();
      // arg1 selects the branch in handler: 1 for success, 0 for failure.
      if (result)
        message.arg1 = 1;
      else
        message.arg1 = 0;
      if (call_type != null)
      {
        // obj is json_msg, which stays empty unless a report succeeded.
        message.obj = json_msg;
        if ("review".equals(call_type))
          message.what = Constants.REVIEW_DATA_RESULT;
        else if ("review_report".equals(call_type))
          message.what = Constants.REVIEW_REPORT_RESULT;
      }
      stopDialogIndicator(View.GONE);
      // Front of the queue makes the result run before other pending messages; the handler runs
      // after this method returns, so by then isTransferring is already false and its retries and
      // next fetch are not blocked.
      handler.sendMessageAtFrontOfQueue(message);
      isTransferring = false;
    }

    @Override
    protected void onCancelled()
    {
      super.onCancelled();
      Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
      isTransferring = false;
      stopDialogIndicator(View.GONE);
      if (mDialog.isShowing())
        mDialog.dismiss();
      setAllBtnSelected(false);
      if (json_review_response != null && json_review_id != null)
      {
        btn_review_yes.setClickable(true);
        btn_review_no.setClickable(true);
      }
      btn_review_hmm.setClickable(true);
    }
  }

  private boolean isNetwork()
  {
    // Commons decides whether a network is available, using the host activity.
    return Commons.isNetwork(this.getActivity());
  }

  private boolean setPreferences(String key, String val)
  {
    // The preference helpers pass pref to Commons; they need onActivityCreated to have set it.
    return Commons.setPreferences(pref, key, val);
  }

  private String getPreferences(String key, String defValue)
  {
    return Commons.getPreferences(pref, key, defValue);
  }

  private boolean setPreferences(String key, long defLongValue)
  {
    return Commons.setPreferences(pref, key, defLongValue);
  }

  private Long getPreferences(String key, long defLongValue)
  {
    return Commons.getPreferences(pref, key, defLongValue);
  }

  private boolean setPreferences(String key, int defIntValue)
  {
    return Commons.setPreferences(pref, key, defIntValue);
  }

  private Integer getPreferences(String key, int defIntValue)
  {
    return Commons.getPreferences(pref, key, defIntValue);
  }

  private boolean clearPreferences(String key)
  {
    return Commons.clearPreferences(pref, key);
  }

  private boolean isPreferencesYN(String key)
  {
    return Commons.isPreferencesYN(pref, key);
  }

  private void showToast(Toast toast, int gravity, int x, int y)
  {
    Commons.showToast(toast, gravity, x, y);
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    Log.v(TAG, "1.onAttach invoked...");
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.v(TAG, "2.onCreate invoked...");
    // Needed for onOptionsItemSelected to receive the tutorial menu item.
    this.setHasOptionsMenu(true);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    Log.v(TAG, "5.onStart invoked...");
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Log.v(TAG, "6.onResume invoked...");
    // Runs on every resume, so coming back from the tutorial or another screen re-reads the
    // preferences and may fetch again.
    this.initFragment();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    Log.v(TAG, "7.onPause invoked...");
    if (prev_nc_lang != null)
      prev_nc_lang = pref_val_nc_lang;
  }

  @Override
  public void onStop()
  {
    super.onStop();
    Log.v(TAG, "8.onStop invoked...");
  }

  @Override
  public void onDestroyView()
  {
    super.onDestroyView();
    Log.v(TAG, "9.onDestroyView invoked...");
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Log.v(TAG, "10.onDestroy invoked...");
  }

  @Override
  public void onDetach()
  {
    super.onDetach();
    Log.v(TAG, "11.onDetach invoked...");
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    Log.v(TAG, "onActivityResult invoked...");
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
  }

  @Override
  public void setRetainInstance(boolean retain)
  {
    super.setRetainInstance(retain);
    Log.v(TAG, "setRetainInstance invoked...");
  }

  @Override
  public void setTargetFragment(Fragment fragment, int requestCode)
  {
    super.setTargetFragment(fragment, requestCode);
    Log.v(TAG, "setTargetFragment invoked...");
  }

  /**
   * Reloads the seven tier flags and the king-of-review flag through isPreferencesYN; checkBadge
   * writes "Y" to a tier key when that tier is earned.
   */
  private void getCommonReviewBadgeYN()
  {
    pref_val_badge_review_1 = isPreferencesYN(pref_key_badge_review_1);
    pref_val_badge_review_2 = isPreferencesYN(pref_key_badge_review_2);
    pref_val_badge_review_3 = isPreferencesYN(pref_key_badge_review_3);
    pref_val_badge_review_4 = isPreferencesYN(pref_key_badge_review_4);
    pref_val_badge_review_5 = isPreferencesYN(pref_key_badge_review_5);
    pref_val_badge_review_6 = isPreferencesYN(pref_key_badge_review_6);
    pref_val_badge_review_7 = isPreferencesYN(pref_key_badge_review_7);
    pref_val_badge_king_of_review = isPreferencesYN(pref_key_badge_king_of_review);
  }

  /**
   * Reads the identity, language, badge state and tutorial flag, then opens the tutorial or
   * prepares the screen.
   */
  private void initFragment()
  {
    // The uuid is read only once per instance.
    if (pref_val_uuid == null)
      pref_val_uuid = getPreferences(pref_key_uuid, null);
    if (!isCertUser)
    {
      if (pref.contains(pref_key_uid))
      {
        pref_val_uid = getPreferences(pref_key_uid, null);
        // A stored uid of "null", "0" or empty is removed from preferences and treated as no user.
        if (pref_val_uid == null || "null".equals(pref_val_uid) || "0".equals(pref_val_uid) || pref_val_uid.length() <= 0)
        {
          isCertUser = false;
          clearPreferences(pref_key_uid);
          pref_val_uid = null;
        }
        else
          isCertUser = true;
      }
      else
        isCertUser = false;
    }
    // The language and the report count are re-read on each call, so changes made on other screens
    // take effect.
    pref_val_nc_lang = getPreferences(pref_key_nc_lang, null);
    pref_val_badge_review_cnt = getPreferences(pref_key_badge_review_cnt, 0);
    pref_val_badge_king_of_simsimi = isPreferencesYN(pref_key_badge_king_of_simsimi);
    // The tier flags are loaded only while the flag read on the line above is not set; otherwise
    // they keep their earlier values.
    if (!pref_val_badge_king_of_simsimi)
      getCommonReviewBadgeYN();
    pref_val_badge_nudger = isPreferencesYN(pref_key_badge_nudger);
    // Until the tutorial preference reads as "Y", the tutorial opens instead of the review.
    if (!isPreferencesYN(this.getActivity().getApplication().getResources().getString(R.string.review_tutorial)))
      openTutorial();
    else
      prepareToReview();
  }

  /**
   * Refetches when no item is loaded, or when the language changed since the shown item was
   * fetched: an item fetched under "en" with the preference now "ko" is replaced.
   */
  private void prepareToReview()
  {
    boolean isRefreshReview = false;
    if (json_review_response != null && json_review_id != null)
    {
      // With an item loaded but no recorded language, the item is refreshed once and the current
      // language is recorded.
      if (prev_nc_lang == null)
      {
        isRefreshReview = true;
        prev_nc_lang = pref_val_nc_lang;
      }
      else
      {
        if (!pref_val_nc_lang.equals(prev_nc_lang))
        {
          isRefreshReview = true;
          prev_nc_lang = pref_val_nc_lang;
        }
      }
    }
    else
    {
      json_review_response = null;
      json_review_id = null;
      isRefreshReview = true;
    }
    if (isRefreshReview)
    {
      setAllBtnSelected(false);
      setAllBtnClickable(false);
      refreshData();
      review_response.setText("");
      if (isNetwork())
      {
        // A fresh start resets the retry counter so that the three automatic retries apply again.
        json_result_fail_cnt = 0;
        getDataForReview();
      }
      else
        showToast(Toast.makeText(this.getActivity(), this.getActivity().getApplication().getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
    }
  }

  @Override
  public Loader<Void> onCreateLoader(int id, Bundle bundle)
  {
    AsyncTaskLoader<Void> loader = new AsyncTaskLoader<Void>(this.getActivity())
    {
      public Void loadInBackground()
      {
        // The loader does no work; initFragment runs below when the loader is created.
        return null;
      }
    };
    initFragment();
    return loader;
  }

  @Override
  public void onLoadFinished(Loader<Void> loader, Void result)
  {
  }

  @Override
  public void onLoaderReset(Loader<Void> loader)
  {
  }
}
