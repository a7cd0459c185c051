/*
 * Shows one of three fixed web pages inside a WebView, with a banner ad below it. The page is
 * chosen by the "view_type" intent extra, and its address is built in onCreate from a base URL
 * string resource, a page path, a language flag and a "bi" parameter. The URL must be fully built
 * before getUrlAsyncTask runs, because the task's onPostExecute loads it from the shared url
 * field. The spinner and its animation are created in onCreate and then shared with the task and
 * with SimsimiWebViewClient.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.util.HashSet;
import java.util.Set;

public class SettingWebActivity extends Activity implements AdListener {
	private static final String TAG = "SettingWebActivity";
	
	private String type;
	private String url;
	private WebView webview;
	private ImageView spin_animation;
	private AnimationDrawable frameAnimation;
	private boolean isDeviceLanKor = false;
	private String device_lang = "ko";
	private Typeface typeFaceKFhimaji;
	private Typeface typeFaceMikiyu;
	
	//ads
	private LinearLayout ll_ads;
    private AdView adView;
    private AdRequest adRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate invoked...");
		setContentView(R.layout.setting_web);
		
		LayoutInflater mInflater = getLayoutInflater();
		
		type = getIntent().getStringExtra("view_type");
		url = getApplication().getResources().getString(R.string.str_app_url);
		
		// Only the language code "ko" counts as Korean. Any other locale, such as "en" or "ja",
		// gets the English flag later.
		device_lang = getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
		isDeviceLanKor = ("ko".equals(device_lang));
		
		//set font type & text size
		typeFaceKFhimaji = Typeface.createFromAsset(getApplication().getAssets(), "fonts/KFhimaji-latin.ttf");
	
		TextView tv_top_title = (TextView) findViewById(R.id.tv_setting_web_title);
        tv_top_title.setTypeface(typeFaceKFhimaji, Typeface.NORMAL);
        tv_top_title.setTextSize(20);
		
		boolean result = false;
		webview = (WebView) findViewById(R.id.webview_setting_web);
		webview.setHorizontalScrollBarEnabled(false);
		// Clearing the cache and using LOAD_NO_CACHE makes every visit fetch the page again from
		// the server.
		webview.clearCache(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.getSettings().setJavaScriptEnabled(true);
		
		spin_animation = (ImageView)findViewById(R.id.mv_setting_web_spin_animation);
		spin_animation.setBackgroundResource(R.drawable.indicator_yellow_animation);
		
		// This cast works because the drawable set just above is a frame animation.
		frameAnimation = (AnimationDrawable) spin_animation.getBackground();
		
		// The caller must always pass a "view_type" extra, because toUpperCase is called on it
		// directly. Matching ignores case, so "help" selects the HELP page.
		if(url != null) {
			if("NOTICE".equals(type.toUpperCase())) {
				result = true;
				url += "/web/setup/notice.htm";
				tv_top_title.setText("NOTICE");
			} else if("HELP".equals(type.toUpperCase())) {
				result = true;
				url += "/web/setup/help.htm";
				tv_top_title.setText("HELP");
			} else if("COMPANY".equals(type.toUpperCase())) {
				result = true;
				url += "/web/setup/company.htm";
				tv_top_title.setText("Example Corp.");
			}
		}
		// For an unknown type, result stays false: no URL is loaded, the WebView stays empty and
		// the spinner is never started.
		if(result) {
			SimsimiWebViewClient viewClient = new SimsimiWebViewClient(this, frameAnimation, spin_animation);
			// Example: with type "help" on a Korean device, url becomes base +
			// "/web/setup/help.htm?nc=ko&bi=" + the package-name string resource.
			if(isDeviceLanKor) {
				url += "?nc=ko";
			} else {
				url += "?nc=en";
			}
			// This uses "&" because both branches above have already added the "?" query start.
			url += "&bi=" + getApplication().getResources().getString(R.string.app_simsimi_package_name);
			webview.setWebViewClient(viewClient);
			// The string array is never read; the task only shows and starts the spinner, then
			// loads url once back on the UI thread.
			new getUrlAsyncTask().execute(new String[1]);
		}
		
		//ad
		ll_ads = (LinearLayout)findViewById(R.id.ll_setting_web_ads);
		mInflater.inflate(R.layout.ad_admob, ll_ads);
        adView = (AdView)ll_ads.findViewById(R.id.adView);
		adRequest = new AdRequest();
        Set<String> testDevices = new HashSet<String>();
        testDevices.add(AdRequest.TEST_EMULATOR);
        String[] admob_test_devices = getApplication().getResources().getStringArray(R.array.admob_test_devices);
        // The emulator is always registered as a test device; listed device IDs are added to it.
        if (admob_test_devices.length > 0) {
        	for (int i = 0; i < admob_test_devices.length; i++) {
        		testDevices.add(admob_test_devices[i]);
        	}
        }
        adRequest.setTestDevices(testDevices);
        adView.loadAd(adRequest);
        // The listener is attached after loadAd, and every callback below has an empty body.
        adView.setAdListener(this);
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onReceiveAd(Ad ad) {
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
	}

	/**
	 * This ends the activity directly, without going back through the WebView's page history.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed invoked...");
		finish();
	}
	
	/**
	 * Runs on AsyncTask's usual threads: onPreExecute and onPostExecute on the UI thread, and
	 * doInBackground on a worker.
	 */
	private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");
			super.onPreExecute();
			spin_animation.setVisibility(View.VISIBLE);
			frameAnimation.start();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");
			// The returned value goes to onPostExecute, which ignores it.
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.v(TAG, "getUrlAsyncTask => onProgressUpdate invoked...");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.v(TAG, "getUrlAsyncTask => onPostExecute invoked...");
			// On the UI thread, the only one a WebView may be called from.
			webview.loadUrl(url);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
		}
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy invoked...");
		super.onDestroy();
		
		// The ad view is released when the activity is destroyed; the null check covers an
		// activity destroyed before the ad view was set.
		if (adView != null) {
			adView.destroy();
	    }
	}
}
