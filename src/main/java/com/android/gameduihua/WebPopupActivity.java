/*
 * Shows a web page inside a popup activity. onCreate builds a default notice URL from app
 * resources, the device language and a saved "version" preference, then replaces it with the
 * intent's view_url for the "c2dm" type (only when it is http or https) or with a fixed terms page
 * for "auth_term_serv" or "auth_term_priv", and loads it in a WebView with JavaScript enabled. The
 * close button and the back key both go through closePop, which finishes the activity, and
 * onDestroy then releases the WebView.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class WebPopupActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "WebPopupActivity";
	
	private WebView webView;
	private Button btn_close;
	private boolean isDeviceLanKor = false;
	private String device_lang = "ko";
	private Display defaultDisplay;
	private int display_width;
	private int display_height;
	/**
	 * Starting sizes only; onCreate replaces both with 80% of the display size.
	 */
	private int popup_width = 260;
	private int popup_height = 350;
	private String type;
	
	private SharedPreferences pref;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
//    	requestwindowfeature 가 제일 먼저 선언 되어야 한다.
		type = getIntent().getStringExtra("view_type");
		// A title bar is kept only when a "title" extra is present, and it is tinted orange for
		// any type starting with "auth_term".
		if ( getIntent().getStringExtra("title") != null ) {
			setTitle(getIntent().getStringExtra("title").toString());
			if ( type != null && type.startsWith("auth_term") ) {
				setTitleColor(getResources().getColor(R.color.auth_title_orange_background));
			}
		} else {
			// This runs before setContentView at the end of onCreate, because Android throws if a
			// window feature is requested after content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		this.pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), MODE_MULTI_PROCESS);
        
		// The code compares the trimmed, lower-cased language code with "ko", so every other
		// language gets "en" in the URL's nc parameter.
		device_lang = getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
		isDeviceLanKor = "ko".equals(device_lang);
		
		defaultDisplay = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		LayoutInflater li = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated view v is later passed to setContentView, so the WebView and close button
		// are taken from v and not from the activity.
		View v = li.inflate(R.layout.popup, (ViewGroup)findViewById(R.id.rl_popup_main));
		webView = (WebView)v.findViewById(R.id.wv_popup);
		btn_close = (Button)v.findViewById(R.id.btn_popup_cls);
		

		// Pins the close button to the top-right corner with a 3 px margin.
		RelativeLayout.LayoutParams rl_p = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		rl_p.topMargin = 3;
		rl_p.rightMargin = 3;
		rl_p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		btn_close.setGravity(Gravity.CENTER);
		btn_close.setLayoutParams(rl_p);
		btn_close.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						closePop();
					}
				});
		
		type = getIntent().getStringExtra("view_type");

		// If no "version" preference is saved, the URL ends in "&v=" with an empty value.
		String view_url = getApplication().getResources().getString(R.string.str_app_url) +
				"/common/noticePopup.htm?bi=" +
				getApplication().getResources().getString(R.string.app_simsimi_package_name) +
				"&nc=" + (isDeviceLanKor ? "ko" : "en") + // nc 표시
				"&v="+getPreferences("version", ""); // 버전 표시
		
		display_width = defaultDisplay.getWidth();
		display_height = defaultDisplay.getHeight();
		
		// The truncating cast rounds down, so a 1080x1920 display gives 864x1536.
		popup_width = (int)(display_width * 0.8);
        popup_height = (int)(display_height * 0.8);
		
		SimsimiWebViewClient webViewClient = new SimsimiWebViewClient(this);
				
		// A null or unrecognised type keeps the default notice URL.
		if ( type != null ) {
			if ( type.equals("c2dm") ) {
				// Sets isNoti on the client so it knows this page came from a "c2dm" request.
				webViewClient.isNoti = true;
				String noti_url = getIntent().getStringExtra("view_url");
				if ( isWebUrl(noti_url) ) {
					view_url = noti_url;
				} else {
					Log.w(TAG, "unsupported view_url ignored");
				}
			} else if ( type.equals("auth_term_serv") ) {
				view_url = getApplication().getResources().getString(R.string.str_app_url)+"/web/rules/service.htm";
			} else if ( type.equals("auth_term_priv") ) {
				view_url = getApplication().getResources().getString(R.string.str_app_url)+"/web/rules/privacy.htm";
			}
		}
		
		// The client and settings below are applied after loadUrl in the same onCreate call.
		webView.loadUrl(view_url);

		// 플래그를 FLAG_NOT_FOCUSABLE로 설정한다.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.CENTER;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		webView.setWebViewClient(webViewClient);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		
		setContentView(v);
    }
    
	/**
	 * Shared exit path for the close button and the back key; the auth_term check has no effect
	 * before finish.
	 */
	public void closePop() {
		Log.v(TAG,"closePop invoked.....");
		if ( type != null && type.startsWith("auth_term") ) {
			
		}
		finish();
	}
	
	private String getPreferences(String key, String defValue) {
		return pref.getString(key, defValue);
	}
	
	private static boolean isWebUrl(String url) {
		if ( url == null ) {
			return false;
		}
		String scheme = Uri.parse(url.trim()).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed invoked...");
		closePop();
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy invoked...");
		// Releases the WebView's resources when the activity is destroyed. The null check covers
		// the case where onCreate did not reach the point of assigning it.
		if ( webView != null ) {
			webView.destroy();
		}		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		Log.v(TAG,"onClick invoked.....");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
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
}
