/*
 * Steers a WebView's navigation and loading feedback in one of three modes chosen by constructor:
 * plain, settings with a spinner, and quotes with three tab buttons and an error image and text.
 * shouldOverrideUrlLoading sends market and web links to other apps, starts the SNS login activity
 * for userauth links, and for share links checks the Facebook session and opens a share dialog.
 * Confirming that dialog runs getUrlAsyncTask, which posts to the Facebook feed. shareOnFBListener
 * sends the outcome to handler, which rewrites the same dialog as a success or failure notice. The
 * caller sets isAuthUser, val_sns_type and dialogLayout beforehand.
 */
package com.android.gameduihua;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.auth.AuthSNSLoginActivity;
import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

public class SimsimiWebViewClient extends WebViewClient {
	private static final String TAG = "SimsimiWebViewClient";
	private Context _context = null;
	/**
	 * When true, http(s) links whose URL contains "amazonaws" after the first character load
	 * inside the WebView instead of opening externally; every constructor resets it to false, so
	 * callers set it after construction.
	 */
	public boolean isNoti = false;
	
	/**
	 * Opened in setContext with MODE_MULTI_PROCESS; holds the Facebook access token and expiry
	 * that the share and userauth branches read and clear.
	 */
	private SharedPreferences pref;
	/**
	 * Shared between onPostExecute and shareOnFBListener: onPostExecute obtains it before the feed
	 * request starts, and the listener stamps its what code and hands it to handler.
	 */
	private Message message = null;
	
	/**
	 * Mode flags fixed by the constructor used: isQuotes enables tab and error-view handling,
	 * isSetting only toggles the WebView's visibility, and no constructor sets both.
	 */
	private boolean isQuotes = false;
	private boolean isSetting = false;
	
	/**
	 * Set by the caller; when false a share link clears the stored Facebook token and asks for
	 * login, and the share dialog's OK button only closes the dialog.
	 */
	public boolean isAuthUser = false;
	/**
	 * Compared with fb_st and rn_st: the renren value blocks sharing and userauth with a notice
	 * dialog, the facebook value lets sharing continue, and any other value, null included, makes
	 * a share link do nothing.
	 */
	public String val_sns_type = null;
	private String fb_st;
	private String rn_st;
	
	/**
	 * Created lazily on the first Facebook share and set back to null by a userauth link, so the
	 * next share builds a fresh instance and reloads the token from preferences.
	 */
	private Facebook facebook = null;
	
	/**
	 * Parsed from the share URL and cleared at the start of each share link; onPostExecute posts
	 * only when both are non-null.
	 */
	private String sns_message;
	private String sns_link;
	
	private Button btn_top1;
	private Button btn_top2;
	private Button btn_top3;
	private ImageView mv_error;
	private TextView tv_error;
	
	private AnimationDrawable frameAnimation;
	private ImageView spin_animation;
	
	/**
	 * Spinner inside the dialog, taken from the background of dialog_spin_animation;
	 * stopDialogIndicator stops it before the indicator row is hidden or shown.
	 */
	private AnimationDrawable dialog_frameAnimation;
	private ImageView dialog_spin_animation;
	
	private int dialog_param_width;
	/**
	 * One Dialog reused for every notice; onCreateCustomDialog and handler rewrite its views in
	 * place rather than creating new dialogs.
	 */
	private Dialog mDialog;
    /**
     * Must be set by the caller before any dialog can appear; its child views are looked up only
     * once, when mDialog is first built.
     */
    public View dialogLayout;
    
    private ImageView mv_dialog;
    private LinearLayout ll_dialog_head;
    private TextView tv_dialog_title;
    private TextView tv_dialog_message;
    private LinearLayout ll_btn_left;
    private Button btn_dialog_left;
    private LinearLayout ll_btn_right;
    private Button btn_dialog_right;
    private LinearLayout ll_dialog_indicator;
	
	/**
	 * Plain mode: no spinner or error views, so on a load error the page callbacks only show the
	 * failure toast.
	 */
	public SimsimiWebViewClient(Context context) {
		setContext(context);
		
		isQuotes = false;
		isSetting = false;
		isNoti = false;
	}
	
	/**
	 * Settings mode: a null animation or image is not stored, and onPageStarted then hides the
	 * WebView until onPageFinished shows it.
	 */
	public SimsimiWebViewClient(Context context, AnimationDrawable _frameAnimation, ImageView _spin_animation) {
		setContext(context);
		
		isQuotes = false;
		isSetting = true;
		isNoti = false;
		
		if (_frameAnimation != null)
			frameAnimation = _frameAnimation;
		if (_spin_animation != null)
			spin_animation = _spin_animation;
	}
	
	/**
	 * Quotes mode: every view is stored as given, and the page callbacks dereference the error
	 * views, tab buttons and spin_animation without null checks, so all must be non-null.
	 */
	public SimsimiWebViewClient(Context context, AnimationDrawable _frameAnimation, ImageView _spin_animation, 
			Button _btn_top1, Button _btn_top2, Button _btn_top3,
			ImageView _mv_error, TextView _tv_error ) {
		setContext(context);
		
		isQuotes = true;
		isSetting = false;
		isNoti = false;
		
		frameAnimation = _frameAnimation;
		spin_animation = _spin_animation;
		btn_top1 = _btn_top1;
		btn_top2 = _btn_top2;
		btn_top3 = _btn_top3;
		mv_error = _mv_error;
		tv_error = _tv_error;
	}
	
	public Context getContext() {
		return _context;
	}

	/**
	 * Also rebinds pref to the named shared preferences file, so a later call switches both the
	 * context and the store.
	 */
	public void setContext(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(_context.getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
		// Every constructor comes here, so the share and userauth branches, which compare
		// val_sns_type against fb_st and rn_st, have them whichever mode the client is in.
		fb_st = context.getResources().getString(R.string.fb_str_st);
		rn_st = context.getResources().getString(R.string.rn_str_st);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Log.v(TAG, "shouldOverrideUrlLoading invoked...");
		
		Intent vendor_intent;
		Dialog dialog = null;
		
        if (url != null) {
        	// Store links go to whichever app handles ACTION_VIEW for the market scheme.
        	if (url.startsWith("market://")) {
        		vendor_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		_context.startActivity(vendor_intent);
                return true;
        	} else if (url.startsWith("simsimi://share")) {
		        // Only an authenticated Facebook user gets past the checks below; every path
		        // through this branch returns true, so the WebView never loads a share URL itself.
		        boolean result_sns = false;
        		
        		sns_message = null;
        		sns_link = null;
				
				// An unauthenticated user loses any stored Facebook token; if no dialog can be
				// built, the code falls through and returns true with nothing shown.
				if (!isAuthUser) {
					clearPreferences(_context.getResources().getString(R.string.fb_access_token));
					clearPreferences(_context.getResources().getString(R.string.fb_access_expires));
					
					dialog = onCreateCustomDialog(Constants.AUTH_REQUIRED);
					
					if (dialog != null) {
						dialog.show();
						return true;
					}
					
				} else if (val_sns_type != null) {
					if (rn_st.equals(val_sns_type)) {
						dialog = onCreateCustomDialog(Constants.IS_RENREN_LOGIN_RENREN);
						
						if (dialog != null) {
							dialog.show();
							return true;
						}
						
					} else if (fb_st.equals(val_sns_type)) {
						result_sns = true;
					}
				}
				
				// result_sns is true here only for the Facebook type; it is reset and then reused
				// to mean the session is valid.
				if (result_sns) {
					result_sns = false;
					
					if (!rn_st.equals(val_sns_type) && fb_st.equals(val_sns_type)) {
						if (url.indexOf("id") > 0 && url.indexOf("title") > 0) {
		        			try {
		        				sns_link = url.substring(url.indexOf("=") + 1, url.indexOf('&', url.indexOf("id")));
		        				sns_message = URLDecoder.decode(url.substring(url.indexOf("title=") + 6));
		        			} catch (Exception e) {
		        				sns_message = null;
		        				sns_link = null;
		        			}
		        			
		        			// A blank message or an empty link ends the branch silently.
		        			if (sns_message != null && !"".equals(sns_message.trim()) 
		        			 && sns_link != null && !"".equals(sns_link)) {
		        				
		        				String pref_key_fb_access_token = _context.getResources().getString(R.string.fb_access_token);
		        				String pref_key_fb_access_expires = _context.getResources().getString(R.string.fb_access_expires);
		        				String pref_val_fb_access_token = null;
		        				long   pref_val_fb_access_expires = -1;
		        				
		        				pref_val_fb_access_token = getPreferences(pref_key_fb_access_token, null);
		                		pref_val_fb_access_expires = getPreferences(pref_key_fb_access_expires, -1L);
		        				
		            			if(facebook == null)	// FB 정보가 설정되지 않았을때 세팅.
		            				facebook = new Facebook(_context, AuthSNSLoginActivity.getFaceBookAppId());
		            			
		                		// Restores the stored token only when the session is not already
		                		// valid and the stored values are usable: non-empty, not the
		                		// "IsLogOut" value, and an expiry other than -1.
		                		if (facebook != null && !facebook.isSessionValid() 
		                		 && pref_val_fb_access_token != null && !"".equals(pref_val_fb_access_token) && !"IsLogOut".equals(pref_val_fb_access_token)
		                		 && pref_val_fb_access_expires != -1) {
		                			// onResume 등에서 AccessToken 정보를 세팅한 상태이면 이 과정은 처리하지 않음.
		                			facebook.setAccessToken(pref_val_fb_access_token);
		                			facebook.setAccessExpires(pref_val_fb_access_expires);
		                		}
		                		
		            			// SNS 로그인 여부 확인
		            			if(facebook != null && facebook.isSessionValid())
		            				result_sns = true;
		            			
		    					// If the session is still invalid after the restore, an error
		    					// toast is shown instead of the share dialog.
		    					if (!result_sns) {
		    						Toast.makeText(_context, _context.getResources().getString(R.string.toast_default_auth_error), Toast.LENGTH_SHORT).show();
		    					} else {
		    						dialog = onCreateCustomDialog(Constants.QUOTES_SNS_SHARE);
		    						
		    						if (dialog != null) {
										dialog.show();
				        			}
		    					}
		        			}
						}
					}
				}
        		return true;
        	} else if (url.toLowerCase().startsWith("simsimi://userauth")) {
        		// A renren user gets the notice and keeps the current state; if no dialog can be
        		// built, the code falls through and runs the Facebook reset and login anyway.
        		if (isAuthUser && val_sns_type != null && val_sns_type.equals(rn_st)) {
        			dialog = onCreateCustomDialog(Constants.IS_RENREN_LOGIN_RENREN);
					
					if (dialog != null) {
						dialog.show();
						return true;
					}
        		}
    			
    			// 기존에 연동된 페이스북 계정정보 데이터 제거
    			clearPreferences(_context.getResources().getString(R.string.fb_access_token));
    			clearPreferences(_context.getResources().getString(R.string.fb_access_expires));
    			// Dropping the token and the Facebook object forces the next share to rebuild the
    			// session from preferences.
    			facebook = null;
    			
				Intent intent_sns_auth = new Intent(_context, AuthSNSLoginActivity.class);
				// SINGLE_TOP reuses the login activity if it is already on top instead of stacking
				// another instance.
				intent_sns_auth.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				_context.startActivity(intent_sns_auth);
				
				return true;
        	} else if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
        		if (isNoti) {
        			// noti 호출 : amazonaws 페이지는 웹뷰 안에서 로드
        			if (url.toLowerCase().indexOf("amazonaws") > 0) {
        				return false;
        			}
        		}
        		
        		// Other web links open externally; NO_HISTORY keeps the opened activity off the
        		// back stack and NEW_TASK allows the start from a non-activity context.
        		Intent http_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
        		http_intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);
        		_context.startActivity(http_intent);
            	return true;
        	}
        }
        
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * Builds the shared dialog once from dialogLayout and returns it on later calls; returns null
	 * while dialogLayout is unset, which callers treat as no dialog.
	 */
	private Dialog setPreCustomDialog() {
		if (dialogLayout == null) {
			return null;
			
		} else {
			if (mDialog == null) {
				int display_width = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
				// A 480 px display gives 432; at 320 or narrower the 90% rule is replaced by width
				// minus 10, so 320 gives 310 rather than 288.
				dialog_param_width = (int) (display_width * 0.9);
				if (display_width <= 320)
					dialog_param_width = display_width - 10;
				
				mv_dialog = (ImageView) dialogLayout.findViewById(R.id.mv_dialog);
				ll_dialog_head = (LinearLayout) dialogLayout.findViewById(R.id.ll_dialog_head);
				tv_dialog_title = (TextView) dialogLayout.findViewById(R.id.tv_dialog_title);
				tv_dialog_message = (TextView) dialogLayout.findViewById(R.id.tv_dialog_message);
				
				ll_btn_left = (LinearLayout) dialogLayout.findViewById(R.id.ll_btn_ok);
				btn_dialog_left = (Button) dialogLayout.findViewById(R.id.btn_dialog_ok);
				btn_dialog_left.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.btn_commons));
				
				ll_btn_right = (LinearLayout) dialogLayout.findViewById(R.id.ll_btn_cancel);
				btn_dialog_right = (Button) dialogLayout.findViewById(R.id.btn_dialog_cancel);
				btn_dialog_right.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.btn_commons));
				
				ll_dialog_indicator = (LinearLayout) dialogLayout.findViewById(R.id.ll_indicator);
				dialog_spin_animation = (ImageView) dialogLayout.findViewById(R.id.mv_dialog_spin_animation);
				dialog_spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);
				dialog_frameAnimation = (AnimationDrawable) dialog_spin_animation.getBackground();
				
				// The sending indicator starts hidden; only the share dialog's OK button reveals
				// it.
				ll_dialog_indicator.setVisibility(View.GONE);
				
				mDialog = new Dialog(_context);
				mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	// 타이들은 제거
			    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // 배경은 투명
			}
			
			return mDialog;
		}
	}
	
	/**
	 * Rewrites the shared dialog's title, image, message and buttons for the given id and
	 * reapplies the content view at dialog_param_width; an id outside the three cases keeps the
	 * previous content, and null is returned when setPreCustomDialog returns null.
	 */
	private Dialog onCreateCustomDialog(int id) {
		if (setPreCustomDialog() == null) {
			return null;
			
		} else {
			// Clears any indicator left by an earlier share so a reopened dialog does not show a
			// stale spinner.
			stopDialogIndicator(View.GONE);
			
			switch (id) {
				case Constants.AUTH_REQUIRED:
					tv_dialog_title.setText(R.string.str_dialog_login_title);
					tv_dialog_title.setVisibility(View.VISIBLE);
					mv_dialog.setBackgroundResource(R.drawable.dialog_1);
					tv_dialog_message.setText(R.string.str_dialog_login_message);
					ll_btn_left.setVisibility(View.VISIBLE);
					btn_dialog_left.setText(R.string.btn_dialog_login_ok);
					// Listeners are replaced on every build because the same two buttons serve all
					// three dialogs.
					btn_dialog_left.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
							
							Intent intent_sns_auth = new Intent(_context, AuthSNSLoginActivity.class);
							intent_sns_auth.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							_context.startActivity(intent_sns_auth);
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
					
				case Constants.IS_RENREN_LOGIN_RENREN:
					tv_dialog_title.setVisibility(View.GONE);
					mv_dialog.setBackgroundResource(R.drawable.dialog_1);
					tv_dialog_message.setText(R.string.str_is_sns_renren_message);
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
					
				case Constants.QUOTES_SNS_SHARE:
					tv_dialog_title.setVisibility(View.GONE);
					mv_dialog.setBackgroundResource(R.drawable.dialog_7);
					tv_dialog_message.setText(R.string.popup_badge_to_share);
					ll_btn_left.setVisibility(View.VISIBLE);
					btn_dialog_left.setText(R.string.popup_badge_default_ok);
					btn_dialog_left.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// isAuthUser is read at click time, so a change the caller makes after
							// the dialog opens takes effect here.
							if (!isAuthUser) {
								mDialog.dismiss();
								
							} else {
								stopDialogIndicator(View.VISIBLE);
								
								dialog_frameAnimation.start();	// 애니메이션 효과 선처리
								
								// The buttons are hidden only if the animation really started;
								// otherwise they stay visible.
								if (dialog_frameAnimation.isRunning()) {
									tv_dialog_message.setText(R.string.dialog_default_transferring);
									ll_btn_left.setVisibility(View.GONE);
									ll_btn_right.setVisibility(View.GONE);
								}
								// The task's outcome reaches handler, which replaces this sending
								// state with a success or failure notice.
								new getUrlAsyncTask().execute("shareOnSns");
							}
						}
					});
					ll_btn_right.setVisibility(View.VISIBLE);
					btn_dialog_right.setText(R.string.dialog_default_cancel);
					btn_dialog_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mDialog.dismiss();
						}
					});
					break;
			}
			
			mDialog.setContentView(dialogLayout, new ViewGroup.LayoutParams(dialog_param_width, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			return mDialog;
		}
	}
	
	/**
	 * Does nothing unless both spinner fields are set, which in settings mode depends on what the
	 * constructor received.
	 */
	private void stopSpinAni() {
		if (spin_animation != null && frameAnimation != null) {
			if (frameAnimation.isRunning()) {
				frameAnimation.stop();
			}
			spin_animation.setVisibility(View.GONE);
		}
	}
	
	/**
	 * status picks whether the indicator row ends VISIBLE or GONE; any running animation is
	 * stopped first.
	 */
	private void stopDialogIndicator(int status) {
		if (dialog_frameAnimation != null && dialog_frameAnimation.isRunning())
			dialog_frameAnimation.stop();
		
		if (ll_dialog_indicator != null)
			ll_dialog_indicator.setVisibility(status);
	}
	
	/**
	 * Shown only in plain mode on a load error.
	 */
	private void showFailToast() {
		Toast toast = Toast.makeText(_context, _context.getResources().getString(R.string.str_webview_fail_error), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		Log.v(TAG, "onPageStarted invoked...");
		
		// The previous page's spinner is stopped and hidden first; in quotes mode it is restarted
		// below only for a recognised tab.
		if (isQuotes || isSetting) {
			stopSpinAni();
		}
		
		if (isQuotes) {
			if (mv_error.getVisibility() == View.VISIBLE || tv_error.getVisibility() == View.VISIBLE) {
				mv_error.setVisibility(View.GONE);
				tv_error.setVisibility(View.GONE);
			}
			
			boolean isNew = false;
			
			// The first match wins, so a URL holding both o=d and o=r selects the first tab.
			if (url.indexOf("o=d") > 0) {
				isNew = true;
				
				btn_top1.setSelected(true);
				btn_top2.setSelected(false);
				btn_top3.setSelected(false);
				
				spin_animation.setBackgroundResource(R.drawable.indicator_blue_animation);

			} else if (url.indexOf("o=r") > 0){
				isNew = true;
				
				btn_top1.setSelected(false);
				btn_top2.setSelected(true);
				btn_top3.setSelected(false);
				
				spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);

			} else if (url.indexOf("o=t") > 0){
				isNew = true;
				
				btn_top1.setSelected(false);
				btn_top2.setSelected(false);
				btn_top3.setSelected(true);
				
				spin_animation.setBackgroundResource(R.drawable.indicator_orange_animation);
			}
			
			if (isNew && spin_animation != null && frameAnimation != null) {
				// The background set above is a new AnimationDrawable; it is the one to start.
				frameAnimation = (AnimationDrawable) spin_animation.getBackground();
				frameAnimation.start();
				spin_animation.setVisibility(View.VISIBLE);
			}
			
		} else if (isSetting) {
			// With spinner views present the WebView stays visible while loading; without them it
			// is hidden until onPageFinished shows it.
			if (spin_animation != null && frameAnimation != null) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		Log.v(TAG, "onPageFinished");
		
		if (isQuotes || isSetting) {
			stopSpinAni();
		}
		
		if (isQuotes) {
			if (mv_error.getVisibility() == View.VISIBLE || tv_error.getVisibility() == View.VISIBLE) {
				mv_error.setVisibility(View.GONE);
				tv_error.setVisibility(View.GONE);
			}
			
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		} else if (isSetting) {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.v(TAG, "onReceivedError invoked...");
		
		if (isQuotes || isSetting) {
			stopSpinAni();
		}
		
		if (isQuotes) {
			if (view != null) {
				view.setVisibility(View.GONE);
			}
			// Both error views are made visible unless both already are, so a half-shown pair is
			// completed.
			if (!(mv_error.getVisibility() == View.VISIBLE && tv_error.getVisibility() == View.VISIBLE)) {
				mv_error.setVisibility(View.VISIBLE);
				tv_error.setVisibility(View.VISIBLE);
			}
			
		} else if (!isSetting) {
			showFailToast();
		}
	}
	
	private boolean isNetwork() {
		return Commons.isNetwork(_context);
	}
	
	private String getPreferences(String str_key, String str_default)
	{
		return pref.getString(str_key, str_default);
	}
	
	/**
	 * The overloads differ by default type; this one boxes the stored long into a Long.
	 */
	private Long getPreferences(String str_key, long long_default)
	{
		return pref.getLong(str_key, long_default);
	}
	
	/**
	 * Commits even when the key is absent; the commit result is returned, and the callers here
	 * ignore it.
	 */
	private boolean clearPreferences(String str_key) 
	{
		SharedPreferences.Editor editor = pref.edit();
		if (pref.contains(str_key))
			editor.remove(str_key);
		
		return editor.commit();
	}
	
	@SuppressWarnings("unused")
	private boolean isPreferencesYN(String str_key)
	{
		// True only when the key exists and holds exactly "Y"; a missing key reads as false
		// regardless of the default.
		return (pref.contains(str_key) && "Y".equals(getPreferences(str_key, "N")));
	}
	
	/**
	 * doInBackground only checks the call type; the Facebook request and all view changes happen
	 * in onPostExecute on the UI thread.
	 */
	private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean> {
		String call_type = "";
		
		@Override
		protected void onPreExecute() {
			Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");
			
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");
			
			// Only params[0] is read; executing with no arguments would throw here.
			call_type = params[0];
			
			if ("shareOnSns".equals(call_type)) {
				return true;
			} else
				return false;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Log.v(TAG, "getUrlAsyncTask => onProgressUpdate invoked...");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.v(TAG, "getUrlAsyncTask => onPostExecute invoked...");
			
			// result is reused to mean that the request was sent: it ends true only if the network
			// check passes and facebook, sns_message and sns_link are all set.
			if (result) {
				result = false;
				
				if ("shareOnSns".equals(call_type)) {
					if (!isNetwork()) {
						Toast.makeText(_context, _context.getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT).show();
						
					} else if (facebook != null 
							&& sns_message != null
							&& sns_link != null) {
						result = true;
						
						// If a success message is already queued, obtainMessage returns a new
						// message bound to handler with that code; otherwise a pooled message is
						// taken, and sendMessageAtFrontOfQueue later targets it at handler.
						if (handler.hasMessages(Constants.QUOTES_SNS_SHARE_RESULT_SUCCESS))
							message = handler.obtainMessage(Constants.QUOTES_SNS_SHARE_RESULT_SUCCESS);
						else
							message = Message.obtain();
						
						AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
						
						Bundle params = new Bundle();
						params.putString("message", sns_message);
				        params.putString("picture", "http://s3-us-west-1.amazonaws.com/chatbuddy-assets/images/app/badge/thumb.png");
				        // The posted link joins the configured share URL, "view/" and the parsed
				        // id, so id 42 gives the share URL followed by /view/42/.
				        params.putString("link", _context.getResources().getString(R.string.str_share_url) + "/" + "view/" + sns_link + "/");
				        params.putString("name", "ChatBuddy Quotes");
				        params.putString("caption", "I've just got conversation with ChatBuddy");
				        params.putString("description", "Download at");
				        params.putString("actions", "{name:'ChatBuddy Inc.', link:'http://www.chatbuddy.example/'}");
				        params.putString("properties", "[{text:'iOS', href:'http://itunes.apple.com/app/idYOUR_APP_ID?mt=8'},{text:'Android', href:'http://play.google.com/store/apps/details?id=com.android.gameduihua'}]");
				        
				        // AsyncFacebookRunner runs the request off the UI thread; the outcome
				        // arrives through shareOnFBListener.
				        mAsyncRunner.request("me/feed", params, "POST", new shareOnFBListener(), null);
					}
				}
			}
			
			// A failure before the request, such as no network or missing data, is reported
			// through the same fail message as a failed post.
			if ("shareOnSns".equals(call_type)) {
				// SNS 연동 처리
				if (!result) {
					if (handler.hasMessages(Constants.QUOTES_SNS_SHARE_RESULT_FAIL))
						message = handler.obtainMessage(Constants.QUOTES_SNS_SHARE_RESULT_FAIL);
					else
						message = Message.obtain();
							
					if (message != null) {
						message.what = Constants.QUOTES_SNS_SHARE_RESULT_FAIL;
					}
				
					handler.sendMessageAtFrontOfQueue(message);
				}
			} else {
				// 단순 동작 처리 : 종료
				stopDialogIndicator(View.GONE);
				
				// Reached only for a call type other than shareOnSns, which closes the dialog
				// without a result notice.
				if (mDialog.isShowing())
					mDialog.dismiss();
			}
		}
		
		@Override
	    protected void onCancelled() {
	        // Cancellation closes the dialog without a failure notice.
	        super.onCancelled();
	        Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
	        
			stopDialogIndicator(View.GONE);
			
			if (mDialog.isShowing())
				mDialog.dismiss();
	    }
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * this client; each outcome changes the dialog only while it is still showing, so a result
	 * that arrives after dismissal is dropped.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.v(TAG, "handler => handleMessage invoked...");
			
			// A null message only dismisses the dialog.
			if (msg == null) {
				if (mDialog != null && mDialog.isShowing())
					mDialog.dismiss();
				
			} else {
				switch (msg.what) {
					// SNS 전송 성공
					case Constants.QUOTES_SNS_SHARE_RESULT_SUCCESS:
						if (mDialog.isShowing()) {
							stopDialogIndicator(View.GONE);
							
							tv_dialog_title.setVisibility(View.GONE);
							// The success notice keeps only the OK button, which closes the
							// dialog.
							mv_dialog.setBackgroundResource(R.drawable.dialog_5);
							tv_dialog_message.setText(R.string.dialog_quotes_share_confirm_sentence);
							ll_btn_left.setVisibility(View.VISIBLE);
							btn_dialog_left.setText(R.string.dialog_default_ok);
							btn_dialog_left.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialog.dismiss();
								}
							});
							ll_btn_right.setVisibility(View.GONE);
						}
						break;
					
					// SNS 전송 실패
					case Constants.QUOTES_SNS_SHARE_RESULT_FAIL:
						if (mDialog.isShowing()) {
							stopDialogIndicator(View.GONE);
							
							tv_dialog_title.setVisibility(View.GONE);
							// The failure notice mirrors the success one with a different image
							// and message.
							mv_dialog.setBackgroundResource(R.drawable.dialog_3);
							tv_dialog_message.setText(R.string.dialog_quotes_share_fail_sentence);
							ll_btn_left.setVisibility(View.VISIBLE);
							btn_dialog_left.setText(R.string.dialog_default_ok);
							btn_dialog_left.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mDialog.dismiss();
								}
							});
							ll_btn_right.setVisibility(View.GONE);
						}
						break;
				}
			}
		}
	};
	
	/**
	 * Each callback reuses the message obtained in onPostExecute, setting the success code only in
	 * onComplete and the fail code in every error callback, and puts it at the front of handler's
	 * queue so it runs before other pending messages.
	 */
	public class shareOnFBListener implements AsyncFacebookRunner.RequestListener {
        
        public void onComplete(String response, Object state) {
        	if (message != null) {
        		message.what = Constants.QUOTES_SNS_SHARE_RESULT_SUCCESS;
        	}
			
			handler.sendMessageAtFrontOfQueue(message);
        }

        public void onIOException(IOException e, Object state) {
        	if (message != null) {
        		message.what = Constants.QUOTES_SNS_SHARE_RESULT_FAIL;
        	}
			
        	handler.sendMessageAtFrontOfQueue(message);
        }

        public void onFileNotFoundException(FileNotFoundException e,
                Object state) {
        	if (message != null) {
        		message.what = Constants.QUOTES_SNS_SHARE_RESULT_FAIL;
        	}
			
        	handler.sendMessageAtFrontOfQueue(message);
        }

        public void onMalformedURLException(MalformedURLException e,
                Object state) {
        	if (message != null) {
        		message.what = Constants.QUOTES_SNS_SHARE_RESULT_FAIL;
        	}
			
        	handler.sendMessageAtFrontOfQueue(message);

        }

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			if (message != null) {
	    		message.what = Constants.QUOTES_SNS_SHARE_RESULT_FAIL;
	    	}
				
	    	handler.sendMessageAtFrontOfQueue(message);
			
		}
    }
}
