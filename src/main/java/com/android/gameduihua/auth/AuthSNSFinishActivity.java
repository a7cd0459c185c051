/*
 * Shows the result screen after an SNS login. The "result_login" extra chooses the success or
 * failure background, message text and image. The done button and the back key each close the
 * screen by calling finish. The private preference, network and toast helpers pass their arguments
 * on to Commons, sending along the pref field or the application context.
 */
package com.android.gameduihua.auth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.R;
import com.android.gameduihua.util.Commons;

public class AuthSNSFinishActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "AuthSNSFinishActivity"; 

	private SharedPreferences pref; 
	private Display defaultDisplay;
	private int display_width;
	private int display_height;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_finish);

		// A missing extra reads as false, so the failure screen is shown by default.
		boolean result_login = getIntent().getBooleanExtra("result_login",
				false);

		defaultDisplay = ((WindowManager) this
				.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		display_width = defaultDisplay.getWidth();
		display_height = defaultDisplay.getHeight();

		RelativeLayout rl_finish = (RelativeLayout) this
				.findViewById(R.id.ll_sns_finish);
		// The flag is checked separately for the background, the text and the image. All three
		// therefore always show the same outcome.
		if (result_login) {
			rl_finish.setBackgroundResource(R.drawable.bg_sns_success);
		} else {
			rl_finish.setBackgroundResource(R.drawable.bg_sns_fail);
		}

		TextView tv_finish = (TextView) this.findViewById(R.id.tv_sns_finish);
		if (result_login) {
			tv_finish.setText(getApplication().getResources().getString(
					R.string.str_auth_login_completed));
		} else {
			tv_finish.setText(getApplication().getResources().getString(
					R.string.str_auth_login_failed));
		}

		ImageView mv_finish = (ImageView) this.findViewById(R.id.mv_sns_finish);
		if (result_login) {
			mv_finish.setBackgroundResource(R.drawable.sim_sns_success);
		} else {
			mv_finish.setBackgroundResource(R.drawable.sim_sns_fail);
		}

		Button btn_done = (Button) this.findViewById(R.id.btn_sns_finish_done);
		// Replaces the button's layout background with the shared btn_commons drawable.
		btn_done.setBackgroundDrawable(getApplication().getResources()
				.getDrawable(R.drawable.btn_commons));
		// Uses the activity itself as the listener, so clicks are routed through onClick by view
		// id.
		btn_done.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the done button's id is handled; clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.btn_sns_finish_done:
			finish();
			break;
		}
	}

	/**
	 * Passes the application context rather than the activity to Commons.
	 */
	private boolean isNetwork() {
		return Commons.isNetwork(getApplication());
	}

	private boolean setPreferences(String key, String val) {
		return Commons.setPreferences(pref, key, val);
	}

	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}

	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}

	private boolean isPreferencesYN(String key) {
		return Commons.isPreferencesYN(pref, key);
	}

	private void showToast(Toast toast, int gravity, int x, int y) {
		Commons.showToast(toast, gravity, x, y);
	}

	/**
	 * Back behaves like the done button: the screen closes and no result is set.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy invoked...");
		super.onDestroy();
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

}
