/*
 * Shows an agree/disagree screen with two underlined links to terms pages, and reports the choice
 * to its caller through the activity result. Every click goes to onClick. The links open
 * WebPopupActivity with view_type and title extras and leave this screen open. Agreeing stores the
 * warning key as "Y" and returns RESULT_OK; disagreeing or pressing back returns RESULT_CANCELED
 * through closeWarning.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.gameduihua.util.Commons;

public class WarningActivity extends Activity implements android.view.View.OnClickListener {
	private static final String TAG = "WarningActivity";
	/**
	 * Opened in onCreate from the shared preferences name resource; only the agree path writes to
	 * it.
	 */
	private SharedPreferences pref;

	/*
	 * 액티비티 생성되었을 때 --------------------------------------------------
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG,"onCreate invoked...");

		setContentView(R.layout.warning);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// 환경 설정 정보가 사용되는 shared preference 사용
		pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);

		
		TextView tv_term_priv = (TextView) findViewById(R.id.tv_auth_proc_1_term_priv_link);
		SpannableString contentUnderline = new SpannableString(getApplication().getResources().getString(R.string.str_auth_proc_1_term_priv_title));
		// The underline runs from index 0 to the title's length, so the whole text is underlined
		// to mark it as a link; the privacy and service links are built the same way.
		contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0); 
		tv_term_priv.setText(contentUnderline);
		tv_term_priv.setOnClickListener(this);
		
		
		TextView tv_term_serv = (TextView) findViewById(R.id.tv_auth_proc_1_term_serv_link);
		SpannableString contentUnderlineServ = new SpannableString(getApplication().getResources().getString(R.string.str_auth_proc_1_term_serv_title));
		contentUnderlineServ.setSpan(new UnderlineSpan(), 0, contentUnderlineServ.length(), 0); 
		tv_term_serv.setText(contentUnderlineServ);
		tv_term_serv.setOnClickListener(this);
		
		// The agree and disagree buttons get their labels and backgrounds from resources here, and
		// both report their choice through onClick.
		Button ok = (Button) findViewById(R.id.btn_warning_ok);
		ok.setText(getApplication().getResources().getString(R.string.btn_warning_agree));
		ok.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_dialog_exit_oks));
		ok.setOnClickListener(this);
		
		Button cancel = (Button) findViewById(R.id.btn_warning_cancel);
		cancel.setText(getApplication().getResources().getString(R.string.btn_warning_disagree));
		cancel.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_dialog_exit_cancels));
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		
		// Given a value only in the agree branch; every other branch leaves it empty.
		String pref_key_warning = "";
		switch(id) {
		case R.id.tv_auth_proc_1_term_priv_link:
			// 개인 정보 및 약관.
			Intent intent_term = new Intent(this, WebPopupActivity.class);
			intent_term.putExtra("view_type", "auth_term_priv");
			intent_term.putExtra("title", getApplication().getResources().getString(R.string.str_auth_proc_1_term_priv_title));
			// Started without requesting a result, so returning from the terms page lands back on
			// this screen with no choice made yet.
			startActivity(intent_term);
			
			break;
		case R.id.tv_auth_proc_1_term_serv_link:
			// 서비스 이용 약관
			Intent intent_serv = new Intent(this, WebPopupActivity.class);
			intent_serv.putExtra("view_type", "auth_term_serv");
			intent_serv.putExtra("title", getApplication().getResources().getString(R.string.str_auth_proc_1_term_serv_title));
			startActivity(intent_serv);
			break;
		case R.id.btn_warning_ok:
			pref_key_warning = getApplication().getResources().getString(R.string.str_simsimi_warning);
			// The key is written before closing, so the caller gets RESULT_OK only after this
			// preference write has been requested.
			setPreferences(pref_key_warning, "Y");
			closeWarning(RESULT_OK);
			break;
		case R.id.btn_warning_cancel:
			closeWarning(RESULT_CANCELED);
			break;
		}
	}
	
	/**
	 * Single exit for agree, disagree and back. setResult comes before finish, so the result code
	 * reaches the caller's onActivityResult.
	 */
	private void closeWarning(int result) {
		setResult(result);
		finish();
	}
	
	private boolean isNetwork() {
		return Commons.isNetwork(getApplication());
	}

	/**
	 * shared preference 설정
	 */
	private boolean setPreferences(String key, String val) {
		return Commons.setPreferences(pref, key, val);
	}

	/**
	 * shared preference 설정 값 읽기
	 */
	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}

	/**
	 * shared preference 설정 값 삭제
	 */
	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}	

	/**
	 * super is not called, so back goes through closeWarning with an explicit RESULT_CANCELED.
	 */
	@Override
	public void onBackPressed() {
		Log.v(TAG,"onBackPressed invoked...");

		closeWarning(RESULT_CANCELED);
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "onConfigurationChanged: "+newConfig.orientation);
	}


	@Override
	protected void onStart() {
		super.onStart();
		Log.v(TAG,"onStart invoked...");
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v(TAG,"onRestart invoked...");
	}


	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG,"onResume invoked...");
	}


	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG,"onPause invoked...");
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
