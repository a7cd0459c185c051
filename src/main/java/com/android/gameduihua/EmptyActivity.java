/*
 * An activity that shows the empty layout, records the default display's width and height when
 * created, and logs each lifecycle callback. Back presses are only logged, so the back key does
 * not close it.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;

public class EmptyActivity extends Activity {
	private static final String TAG = "EmptyActivity";
	
	private Display defaultDisplay;
	private int display_width;
	private int display_height;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.empty);
		
		/* Display size */
    	WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		defaultDisplay = window.getDefaultDisplay();
		// Display.getWidth and getHeight give the current size in pixels, kept in fields for the
		// activity.
		display_width = defaultDisplay.getWidth();
		display_height = defaultDisplay.getHeight();
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.v(TAG, "onOptionsItemSelected :" + item.getTitle());
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed invoked...");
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
	protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume invoked...");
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
		// The log line runs after super.finish returns; the activity itself is torn down later
		// through its lifecycle callbacks.
		super.finish();		
		
        Log.v(TAG, "finish invoked...");
	}

}
