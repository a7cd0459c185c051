/*
 * Shows a web list page in a WebView inside a retained support Fragment, with three buttons that
 * reload it under the sort codes "d", "r" and "t". onActivityCreated() builds the base URL and
 * wires views found in the activity. Later, onResume() and onCreateLoader() both call
 * initFragment(). Offline it shows an error view; online it asks getViewCondition() whether the
 * auth state from the "Talk" fragment's target arguments or the stored language changed, and
 * reloads only then. Before that, onResume() checks the host intent for push extras through
 * getNoti(), opens WebPopupActivity when they match, and strips them with clearNoti(), sharing the
 * counter int_c2dm_menu with those methods.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TimeZone;

/**
 * Implements LoaderCallbacks with a Void result; the loader carries no data and serves only to
 * trigger initFragment().
 */
public class QuotesContentFragment extends Fragment  implements LoaderManager.LoaderCallbacks<Void>{
	private static final String TAG = "QuotesContentFragment";
	/**
	 * Created once when the class loads; getInstance() returns this same object, while each call
	 * of a public constructor makes a separate fragment with its own fields.
	 */
	private static QuotesContentFragment instance = new QuotesContentFragment();

	/**
	 * Sort code sent as the o parameter: "d", "r" or "t" from the buttons, or null when nothing
	 * has been loaded for the current language, which makes initFragment() load "d".
	 */
	private String sort;
	private String pref_key_nc_lang;
	/**
	 * Language last read from preferences and sent as lc; null before the first getViewCondition()
	 * after onActivityCreated(), and also while no language is stored.
	 */
	private String pref_val_nc_lang;
	private String pref_key_vnc_lang;
	private String pref_val_vnc_lang;
	private String device_lang = "ko";
	private String share_url;
	private SharedPreferences pref;
	private LayoutInflater mInflater;
	private Display defaultDisplay;
	private int display_width;
	private int display_height;
	/**
	 * fb_st and rn_st are the only auth_sns values that count as an authorised user in isSNSAuth()
	 * and getViewCondition().
	 */
	private String fb_st;
	private String rn_st; 
	/**
	 * c2dm_menu through c2dm_pop_url hold the push extras read by getNoti(), and clearNoti() sets
	 * them back to null.
	 */
	private String c2dm_menu; 
	private String c2dm_title;
	private String c2dm_msg;
	private String c2dm_pop_url;
	
	private AnimationDrawable frameAnimation;
    private View dialogLayout;
    private SimsimiWebViewClient webViewClient;
    private Button btn_top1;
	private Button btn_top2;
	private Button btn_top3;
    private ImageView spin_animation;
    private ImageView mv_page_error;
    private TextView tv_page_error;
    private WebView webview;
    
	/**
	 * Resume counter and push switch for onResume(); getNoti() may overwrite it with the parsed
	 * menu value or 999.
	 */
	private int int_c2dm_menu = 0;
    private boolean isDeviceLanKor = false;
	private boolean isAuthUser = false;
	private final String key_sns_type = "auth_sns";
	private String val_sns_type = null;
	public QuotesContentFragment() {
	       super();
	   Log.d("QuotesContentFragment", "Constructor");

	}
	/**
	 * Logs the tag only and does not store it, so this builds the same fragment as the no-argument
	 * constructor.
	 */
	public QuotesContentFragment(String tag) {
		super();
	    Log.d("QuotesContentFragment", "Constructor: tag="+tag);
	}	
	
	public static QuotesContentFragment getInstance() {
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
		Log.v(TAG, "3.onCreateView invoked...");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.quotes, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(TAG, "4.onActivityCreated invoked...");
		// Fields survive configuration changes, so sort carries over. The language and the auth
		// state are forgotten below with the old WebView and client, so that the next
		// initFragment() loads the page in the new ones and hands the new client the auth state.
		setRetainInstance(true); 
		pref = getActivity().getSharedPreferences(getActivity().getApplication().getResources().getString(R.string.str_shared_pref_name)
				, Context.MODE_MULTI_PROCESS);
		
		pref_key_nc_lang = getActivity().getApplication().getResources().getString(R.string.lang_nc);
		device_lang = getActivity().getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
		// True only when the lower-cased, trimmed language is exactly ko, so "KO" also gives true.
		isDeviceLanKor = "ko".equals(device_lang) ? true: false; 
        // Base list URL; lc and o are appended on every load. Example: the time zone Asia/Seoul
        // adds ln=Asia%2FSeoul, since URLEncoder turns the slash into %2F.
        share_url = getActivity().getApplication().getResources().getString(R.string.str_share_url)+"/list";
		share_url += "?os="+getActivity().getApplication().getResources().getString(R.string.str_app_param_os);
		// If encoding fails, the ln parameter is left off and the rest of the URL is kept.
		try { 
			share_url += "&ln="+URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8");
		}catch(UnsupportedEncodingException ue) {
			
		}
		
        mInflater = getActivity().getLayoutInflater(); 
        defaultDisplay = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display_width = defaultDisplay.getWidth();
        display_height = defaultDisplay.getHeight();
        
		fb_st = getActivity().getApplication().getResources().getString(R.string.fb_str_st);
        rn_st = getActivity().getApplication().getResources().getString(R.string.rn_str_st);        
        // With a non-null root, inflate() attaches the layout to it and returns the root; when the
        // activity has no ll_dialog_main, the new layout itself is returned.
        dialogLayout = mInflater.inflate(R.layout.custom_dialog,(ViewGroup) getActivity().findViewById(R.id.ll_dialog_main));
	    // Views are looked up in the activity's hierarchy rather than through getView(); all three
	    // buttons share bHandler.
	    btn_top1 = (Button)getActivity().findViewById(R.id.btn_share_top1);
	    btn_top1.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_share_top_blues));
	    btn_top1.setOnClickListener(bHandler);
	    btn_top2 = (Button)getActivity().findViewById(R.id.btn_share_top2);
	    btn_top2.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_share_top_yellows));
	    btn_top2.setOnClickListener(bHandler);
	    btn_top3 = (Button)getActivity().findViewById(R.id.btn_share_top3);
	    btn_top3.setBackgroundDrawable(getActivity().getApplication().getResources().getDrawable(R.drawable.btn_share_top_reds));
	    btn_top3.setOnClickListener(bHandler);
        spin_animation = (ImageView)getActivity().findViewById(R.id.mv_share_spin_animation);
        // The background must be set before getBackground() is cast to AnimationDrawable, because
        // the cast reads the drawable just assigned.
        spin_animation.setBackgroundResource(R.drawable.indicator_blue_animation);
        frameAnimation = (AnimationDrawable) spin_animation.getBackground();
        mv_page_error = (ImageView) getActivity().findViewById(R.id.mv_share_page_error);
        tv_page_error = (TextView) getActivity().findViewById(R.id.tv_share_page_error);
        tv_page_error.setText(getResources().getString(R.string.str_webview_fail_error));
        webview = (WebView) getActivity().findViewById(R.id.share_webview);
        webview.setHorizontalScrollBarEnabled(false);
        webview.setVerticalScrollBarEnabled(false);
        // The cache is cleared and LOAD_NO_CACHE set, so every list load fetches from the network.
        webview.clearCache(true);
        // Kept INVISIBLE until initFragment() finds a network and makes it VISIBLE.
        webview.setVisibility(View.INVISIBLE);
        WebSettings ws = webview.getSettings();
        String phone_model = Build.MODEL;
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setDomStorageEnabled(true);
		ws.setJavaScriptEnabled(true); 
        // The client receives the spinner, its animation, the three buttons and the error views;
        // dialogLayout is assigned afterwards as a field rather than passed in.
        webViewClient = new SimsimiWebViewClient(getActivity(),frameAnimation, spin_animation,btn_top1,btn_top2 ,btn_top3, mv_page_error, tv_page_error);
        webViewClient.dialogLayout = dialogLayout;
        isAuthUser = false; val_sns_type = null; pref_val_nc_lang = null;
        webview.setWebViewClient(webViewClient); 
        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
              // At 100 percent the animation is stopped and the spinner hidden; below that only
              // the visibility is set, and the animation is not started here.
              if(progress == 100) {
            	  if(frameAnimation.isRunning()) frameAnimation.stop();
            	  spin_animation.setVisibility(View.GONE);
              }else  spin_animation.setVisibility(View.VISIBLE);
            }
    	     // Replaces the default alert with the page's message under the app's title. Returning
    	     // true tells the WebView the alert is handled, and the page script waits until
    	     // result.confirm() runs.
    	     public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    	     {
    	        new AlertDialog.Builder(getActivity())
    	                  .setTitle(getActivity().getApplication().getResources().getString(R.string.dialog_share_alert_title))
    	                  .setMessage(message)
    	                  .setPositiveButton(android.R.string.ok,
    	                               new DialogInterface.OnClickListener() 
    	        		  			   {
    	                                  public void onClick(DialogInterface dialog, int which) 
    	                                  {
    	                                      // Confirming releases the page script;
    	                                      // setCancelable(false) below makes OK the only way
    	                                      // to close the dialog, so the result is not left
    	                                      // pending.
    	                                      result.confirm();
    	                                  }
    	                               })
    	                 .setCancelable(false)
    	                 .create()
    	                 .show();
    	        return true;
    	     };
            
          });
	}

	/**
	 * Shared by the three sort buttons. Offline it only shows a centred toast. Online it clears
	 * the selected state of all three and, for a known button id, reloads with the new sort.
	 */
	View.OnClickListener bHandler = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isNetwork()) { 
		        int id  =  v.getId(); 
		        boolean isReload = false;
		        btn_top1.setSelected(false);
		    	btn_top2.setSelected(false);
		    	btn_top3.setSelected(false);
		        
		         switch(id){
		         case R.id.btn_share_top1:
		        	 sort = "d";
		        	 // The WebView's tag is kept equal to sort on every load started here and in
		        	 // initFragment().
		        	 webview.setTag(sort);
		        	 isReload = true;
		          break;
		         case R.id.btn_share_top2:
		        	 sort = "r";
		        	 webview.setTag(sort);
		        	 isReload = true;
		          break;
		         case R.id.btn_share_top3:
		        	 sort = "t";
		        	 webview.setTag(sort);
		        	 isReload = true;
		          break;
		         }
		         // isReload stays false for any other id, so clicks from other views only clear
		         // the selection.
		         if(isReload) {
		        	 // Stopping first drops the page still loading. Example: with lc ko and the
		        	 // second button, the URL ends in &lc=ko&o=r; a null language is appended as
		        	 // the text null.
		        	 webview.stopLoading();
		        	 webview.loadUrl(share_url+"&lc="+pref_val_nc_lang+"&o="+sort);
		         } 
			}else  showToast(Toast.makeText(getActivity(), getActivity().getApplication().getResources().getString(R.string.toast_network_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
		}
    };

    /**
     * Resets both fields first, so a null or empty bundle, a missing key or a non-String value
     * gives false with no sns type. A String that is neither fb_st nor rn_st is still kept in
     * val_sns_type but leaves isAuthUser false.
     */
    private boolean isSNSAuth(Bundle b) {
		isAuthUser = false;
		val_sns_type = null;
		
		if(b!= null && !b.isEmpty() && b.containsKey(key_sns_type)) {
			Object obj = b.get(key_sns_type);
			
			if(obj!= null && obj instanceof String) {
				val_sns_type = obj.toString();					
				if(val_sns_type != null && (val_sns_type.equals(fb_st) || val_sns_type.equals(rn_st))) isAuthUser = true;
			}	 
			obj = null; 
		}
		
		b = null;
		return isAuthUser;
	}
    
    /**
     * Needs an attached activity, because getActivity() is dereferenced to reach the Application
     * context.
     */
    private boolean isNetwork() {
    	return Commons.isNetwork(getActivity().getApplication());
    }
    
    /**
     * The preference helpers all use pref, which is null until onActivityCreated() runs.
     */
    private boolean setPreferences(String key, String value) {
        return Commons.setPreferences(pref, key, value);
    }
    
    private String getPreferences(String key, String defaultValue) {
    	return Commons.getPreferences(pref, key, defaultValue);
    }

    private boolean setPreferences(String key, long value) {
        return Commons.setPreferences(pref, key, value);
    }
    
    private Long getPreferences(String key, long defaultValue) {
    	return Commons.getPreferences(pref, key, defaultValue);
    }

    private boolean clearPreferences(String key) {
        return Commons.clearPreferences(pref, key);
    }

    private boolean isPreferencesYN(String key) {
    	return Commons.isPreferencesYN(pref, key);
    }

	
	private void showToast(Toast toast,int gravity,int x,int y) {
    	Commons.showToast(toast, gravity, x, y);
	}
	
	/**
	 * The numbered logs trace the lifecycle order, from 1 for onAttach to 11 for onDetach.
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
		super.onResume(); 
		Log.v(TAG, "6.onResume invoked...");	
 		// The popup check is skipped on the first resume because the counter starts at 0. It runs
 		// on resumes 2 to 10, and only while getNoti() leaves the counter below 10, or on every
 		// resume while Main shows a push tapped while it ran (its first resume too). getNoti() is
 		// called only when the counter is in range, because && short-circuits.
 		if (getActivity().getIntent() == ((TabsFragment) getTargetFragment()).new_push_intent) int_c2dm_menu = 1;
 		if (int_c2dm_menu > 0 && int_c2dm_menu < 10 && getNoti()) {
 			// The extras come from the fields getNoti() just filled; the title may be null,
 			// because getNoti() only requires a non-empty message and pop URL.
 			Intent intent_c2dm_popup = new Intent(getActivity(), WebPopupActivity.class);
 			intent_c2dm_popup.putExtra("view_type", "c2dm");
 			intent_c2dm_popup.putExtra("title", c2dm_title);
 			intent_c2dm_popup.putExtra("view_url", c2dm_pop_url); 
 			// NO_HISTORY keeps the popup off the back stack once the user leaves it.
 			intent_c2dm_popup.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
 			startActivity(intent_c2dm_popup);
 			// Removing the extras afterwards keeps a later getNoti() from finding the same push
 			// again.
 			clearNoti();
 		}
 		
 		// Runs on every resume, after any popup, so returning to the tab reloads only when
 		// getViewCondition() reports a change.
 		initFragment();
		// Counts resumes up to 10. A value of 999 from getNoti() or clearNoti() stops the counting
		// and turns off the popup check until a push is tapped while Main runs.
		if (int_c2dm_menu < 10) int_c2dm_menu++;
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
	public void onSaveInstanceState(Bundle outState) { 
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
	 * Needs a fragment tagged Talk that has a target fragment; that target's arguments carry the
	 * auth_sns value.
	 */
	private boolean getViewCondition() {
		boolean isRefresh = false;
		boolean prevAuthUser = isAuthUser;
		String prevSnsType = val_sns_type;
		isSNSAuth(getFragmentManager().findFragmentByTag("Talk").getTargetFragment().getArguments());
		
		// The page is refreshed when the auth state or the account type changed since the last
		// call. The client's sns type is set only for an authorised fb_st or rn_st value.
		if(prevAuthUser != isAuthUser || !TextUtils.equals(prevSnsType, val_sns_type)) isRefresh = true; 
		if(isRefresh) {
			webViewClient.isAuthUser = isAuthUser;
			webViewClient.val_sns_type = null;
			
			if(isAuthUser && val_sns_type != null) {
				if(val_sns_type.equals(fb_st) || val_sns_type.equals(rn_st)) webViewClient.val_sns_type = val_sns_type;
			}
		}
		
		
 		//이전언어가 비어있거나 그 값이 이전것과 다를 경우
		if(pref_val_nc_lang == null){
			// This is the first call after onActivityCreated(). sort is kept, so after a
			// configuration change the current sort is loaded again instead of d.
			pref_val_nc_lang = getPreferences(pref_key_nc_lang, null);
			isRefresh = true;
		}else{
			// Example: a stored en replaced by ja gives a refresh with sort null, so
			// initFragment() goes back to d. With no stored language, tmpLang is null and the
			// field becomes null, so every later call takes the first branch and refreshes again.
			String tmpLang = getPreferences(pref_key_nc_lang, null);
			if(tmpLang == null || !tmpLang.equals(pref_val_nc_lang)) {
				isRefresh = true;
				sort = null;
				pref_val_nc_lang = tmpLang;	
			}	 
		}
		return isRefresh;
	}
	
	private void initFragment() {
		// The spinner is hidden and its animation stopped before any load, so neither stays on
		// from an earlier page.
		spin_animation.setVisibility(View.GONE);
		if(frameAnimation.isRunning()) frameAnimation.stop(); 
				if(isNetwork()){
					// Error views are hidden only when the WebView was not already visible, which
					// covers the first call and a return from the offline state.
					if(webview.getVisibility() != View.VISIBLE) {
						webview.setVisibility(View.VISIBLE);
						mv_page_error.setVisibility(View.GONE);
						tv_page_error.setVisibility(View.GONE);
					}
					
					//인터넷이 가능한 상황
					boolean isRefresh = getViewCondition(); 
					if(isRefresh) {
						// A null sort means nothing has been loaded for the current language yet,
						// so "d" is loaded and the first tab selected. Otherwise the list is loaded
						// again with the current sort, also into a WebView that has none yet.
						if(sort==null){
			        		 // The WebView is hidden while the first list for this language loads;
			        		 // within this class, only a later online initFragment() sets it
			        		 // VISIBLE again.
			        		 webview.setVisibility(View.GONE);
				        	 btn_top1.setSelected(true);
				        	 btn_top2.setSelected(false);
				        	 btn_top3.setSelected(false);
				        	 sort = "d";
				        	 webview.setTag(sort);  
				        	 webview.loadUrl(share_url+"&lc="+pref_val_nc_lang+"&o="+sort);
			        	} 
			        	else webview.loadUrl(share_url+"&lc="+pref_val_nc_lang+"&o="+sort);
					}
				}else {
					//인터넷이 불가능한 상태, 각 탭이 필터링 안되도록
					btn_top1.setSelected(false);
					btn_top2.setSelected(false);
					btn_top3.setSelected(false);
					
					//error View Show
					webview.setVisibility(View.GONE);
					mv_page_error.setVisibility(View.VISIBLE);
					tv_page_error.setVisibility(View.VISIBLE);
					
				}
	}
	
	@Override
	public Loader<Void> onCreateLoader(int id, Bundle bundle) {
		Log.v(TAG, "onCreateLoader invoked...");
		// The background work does nothing and returns null, so onLoadFinished() always gets a
		// null result.
		AsyncTaskLoader<Void> loader = new AsyncTaskLoader<Void>(getActivity()) {
			@Override
			public Void loadInBackground() {
				return null;
			}
		};

		// initFragment() runs synchronously when the loader is created, not when it finishes; it
		// uses the views from onActivityCreated(), so the loader must be started after that.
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
	
	/******************************************************************************************
	 * C2DM처리
	******************************************************************************************/	
	private boolean getNoti() {
		// Reads the push extras from the intent of the target fragment's activity. Returns true
		// only when c2dm_menu parses to Constants.IDX_QUOTES and both c2dm_msg and c2dm_pop_url
		// are non-empty. With no target or no intent it returns false and leaves the counter
		// unchanged.
		boolean isC2DM = false;
	    Intent intent;
	    
		if(getTargetFragment() != null) {
			intent = getTargetFragment().getActivity().getIntent(); 
			if(intent != null) {
				c2dm_menu = intent.getStringExtra("c2dm_menu");
				// Any value other than "3", a missing one or one that does not parse sets 999.
				// That turns off the popup check on later resumes, until a push is tapped while Main runs.
				if (c2dm_menu == null) int_c2dm_menu = 999;
				else {
					try { 
						int_c2dm_menu = Integer.parseInt(c2dm_menu);
					} catch (Exception e) {
						int_c2dm_menu = 999;
					} 
					// On a match the counter takes the parsed value and keeps it even when the
					// message or URL check below fails. Example: c2dm_menu "abc" throws
					// NumberFormatException and gives 999.
					if (int_c2dm_menu == Constants.IDX_QUOTES) isC2DM = true;
					else int_c2dm_menu = 999; 
				}
	
				if (isC2DM) {
					c2dm_title = intent.getStringExtra("c2dm_title");
					c2dm_msg = intent.getStringExtra("c2dm_msg");
					c2dm_pop_url = intent.getStringExtra("c2dm_pop_url");

					// The message and URL must both be non-empty; either one being null or empty
					// cancels the popup.
					if (!(c2dm_msg != null && c2dm_msg.length() > 0 && c2dm_pop_url != null && !"".equals(c2dm_pop_url))) {
						isC2DM = false;
					}
				}
			}
		}
		
		intent = null;
		return isC2DM;
	}
	
	/**
	 * Clears the push fields, sets the counter to 999 and strips the four extras from the target
	 * activity's intent; with no target or no intent nothing changes, the counter included.
	 */
	private void clearNoti() {
		Intent intent;
		
		if(getTargetFragment() != null) {
			intent = getTargetFragment().getActivity().getIntent();

			if(intent != null) {
				c2dm_menu = null;
				c2dm_title = null;
				c2dm_msg = null;
				c2dm_pop_url = null;
				int_c2dm_menu = 999;
				intent.removeExtra("c2dm_menu");
				intent.removeExtra("c2dm_title");
				intent.removeExtra("c2dm_msg");
				intent.removeExtra("c2dm_pop_url");
			}
		}

		intent = null;
	}
	
	/******************************************************************************************
	 * End C2DM처리
	******************************************************************************************/   
 
}
