/*
 * Shows a one-image tutorial popup sized to nearly fill the screen, and closes it when the image
 * is tapped or the back key is pressed. onCreate builds the view and the window parameters. Both
 * exits go through closePop, which stores "Y" under the chat tutorial key in the shared
 * preferences and returns RESULT_OK to the caller.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.android.gameduihua.util.Commons;

public class TutorialActivity extends Activity {
	@SuppressWarnings({ "unused", "deprecation" })
	private static final String TAG = "TutorialActivity";
	/**
	 * Opened in onCreate from the preferences file whose name comes from the str_shared_pref_name
	 * resource. The other tutorial and warning screens open the same resource name, so flags
	 * written here are visible to them.
	 */
	private SharedPreferences pref;
	
	
	private Display defaultDisplay;
	private int display_width;
    private int display_height;
     
	/*
	 * 액티비티 생성되었을 때 --------------------------------------------------
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"onCreate invoked...");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// custom dialog 설정
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.tutorial_popup,(ViewGroup) findViewById(R.id.ll_tutorial_popup));
		
		ImageView tutorial = (ImageView) layout.findViewById(R.id.mv_tutorial);
		tutorial.setScaleType(ScaleType.FIT_CENTER);

		// 환경 설정 정보가 사용되는 shared preference 사용
		pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
		
		
		defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		defaultDisplay.getWidth();
		defaultDisplay.getHeight();
		
		int display_height;
		int display_width;
		// In landscape the width and height are swapped, so the two locals describe the screen as
		// if it were held in portrait. This matches the portrait lock requested at the end of
		// onCreate.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			display_height = defaultDisplay.getWidth();
	        display_width = defaultDisplay.getHeight();
	    } else {
	    	display_width = defaultDisplay.getWidth();
	        display_height = defaultDisplay.getHeight();
	    }
		
		WindowManager.LayoutParams lpWin = new WindowManager.LayoutParams();		
		// Leaves a 30-pixel margin in each dimension; for example, a 720x1280 portrait display
		// gives a 690x1250 popup.
		lpWin.width = display_width - 30;
		lpWin.height = display_height - 30;

		lpWin.gravity = Gravity.CENTER;
		lpWin.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
		                WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

		tutorial.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closePop();
			}
		});
		
		
		// 팝업 표시.
		setContentView(layout,lpWin);
		// setContentView applies lpWin only as the content view's layout params, so the
		// keep-screen-on and blur-behind flags are also added to the window itself.
		getWindow().addFlags(lpWin.flags);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}


	/**
	 * Shared exit path for a tap on the image and for the back key. The flag is handed to Commons
	 * before setResult and finish, so the caller never gets RESULT_OK without that write being
	 * attempted first.
	 */
	public void closePop() {
		Log.v(TAG,"closePop invoked.....");

		setPreferences(getApplication().getResources().getString(R.string.str_chat_tutorial), "Y");
		setResult(RESULT_OK);
		finish();
	}

	private boolean isNetwork() {
		return Commons.isNetwork(getApplication());
	}
	
	/**
	 * shared preference 설정
	 */
	private boolean setPreferences(String key,String val) {
		return Commons.setPreferences(pref, key, val);
	}

	/**
	 * shared preference 설정 값 읽기
	 */
	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}

	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}
	
	/**
	 * Does not call super, so back dismisses through closePop with RESULT_OK rather than the
	 * default cancelled result.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG,"onBackPressed invoked...");
		closePop();
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(TAG,"onConfigurationChanged invoked...");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		Log.v(TAG,"onTouchEvent invoked.....");
	
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG,"onStop invoked...");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG,"onDestroy invoked...");
	}
	
	@Override
	public void finish() {
		super.finish();
		Log.v(TAG,"finish invoked...");
	}
}
