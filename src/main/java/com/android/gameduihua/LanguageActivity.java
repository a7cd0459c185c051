/*
 * Shows a selectable list of languages, stores the chosen code and label in shared preferences,
 * and returns a result code to the caller. Intent flags pick one of three modes. Step 1 only
 * displays a staged choice and commits it. Step 2 stages a choice in temporary preferences. The
 * plain mode saves the choice directly. Each onResume rebuilds the shared data list: step 1 does
 * it at once, and the other modes use getUrlAsyncTask, which fills it from the server, the local
 * database or bundled arrays. The outcome is posted to handler as message 91, which may rewrite
 * the database copy and then calls setListAdapter to show the list.
 */
package com.android.gameduihua;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;
import com.android.gameduihua.util.DatabaseHandler;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the banner's AdListener; every callback below is empty, so ad events change
 * nothing on this screen.
 */
public class LanguageActivity extends Activity implements AdListener{
	private static final String TAG = "LanguageActivity";
	private LayoutInflater mInflater = null;
	/**
	 * Set from intent extras in onCreate and not changed afterwards; they choose which buttons
	 * show, which preferences are read and written, and which result code each exit returns.
	 */
	private boolean isFromMainStep1 = false;
	private boolean isFromMainStep2 = false;
	private SharedPreferences pref;
	private String pref_key_uuid, pref_val_uuid;
	private String pref_key_nc_lang, pref_val_nc_lang, pref_key_vnc_lang, pref_val_vnc_lang;
	/**
	 * The staged choice, written in step 2 and copied to the real keys by the step 1 OK button.
	 */
	private String pref_key_tmp_nc_lang, pref_val_tmp_nc_lang, pref_key_tmp_vnc_lang, pref_val_tmp_vnc_lang;
	private String pref_key_tmp_lang_cnt; private long pref_val_tmp_lang_cnt;
	private DatabaseHandler dbHandler = null;
	private ListView list = null;
	private Button btn_done;
	/**
	 * Index into data of the row to pre-check, where -1 means none; the server parse and
	 * setListAdapter both set it, and it keeps its value across resumes of the same instance.
	 */
	private int checked_position = -1;
	private String app_url;
	private String today = null;
	/**
	 * Row count of the language table; it stays -1 until read, and the handler keeps it in step
	 * with its deletes and inserts.
	 */
	private int db_lang_size = -1;
	private boolean isDeviceLanKor = false;
	/**
	 * Lower-case language of the locale; in step 2, onResume may replace it with a value mapped
	 * from the time zone.
	 */
	private String device_lang = "ko";
	
	private ImageView spin_animation;
    private AnimationDrawable frameAnimation;
    private LinearLayout ll_ads;
	
    // Title font
	private Typeface typeFaceKFhimaji;
	
	// AdMob 
	private AdView adView;
	private AdRequest adRequest;
	
	private ImageButton icon_arrow;
	
	/**
	 * Rebuilt in onResume, then written by the background task and the handler, so it is shared
	 * between threads; the adapter gets whichever list is current when setListAdapter runs.
	 */
	List<LangData> data = null;
	
	boolean isLangMatchInDvc = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate invoked...");
		
		setContentView(R.layout.language);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		isFromMainStep1 = getIntent().getBooleanExtra("isFromMainStep1", false);
		isFromMainStep2 = getIntent().getBooleanExtra("isFromMainStep2", false);
		
		// MODE_MULTI_PROCESS asks Android to reload the file so values written by other processes
		// are seen.
		pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Activity.MODE_MULTI_PROCESS);
		pref_key_uuid = getApplication().getResources().getString(R.string.uuid);
		
		app_url = getApplication().getResources().getString(R.string.str_app_url);
		
		device_lang = getApplication().getResources().getConfiguration().locale.getLanguage().toLowerCase().trim();
		// The code 'tl' is renamed 'ph', and onResume leaves a 'ph' value unchanged in step 2 by
		// skipping the time-zone mapping.
		if(device_lang.equals("tl")) {
			device_lang = "ph";
		}
		isDeviceLanKor = "ko".equals(device_lang) ? true : false;
		
		// Set Typeface 
		typeFaceKFhimaji = Typeface.createFromAsset(getApplication().getAssets(), "fonts/KFhimaji-latin.ttf");
		
		if(isFromMainStep1) {
			// 1. Set Warning Message
			if(!isDeviceLanKor) {
				// The warning flow opens only in step 1, on a non-Korean device, while the stored
				// warning flag is not 'Y'; if it is cancelled, onActivityResult closes this screen
				// too.
				if(!"Y".equals(getPreferences(getApplication().getResources().getString(R.string.str_simsimi_warning), null))) {
					Intent intent_warning = new Intent();
					intent_warning.setClass(getApplication(), ViewFlipperActivity.class);
			        intent_warning.setFlags(Intent.FLAG_FROM_BACKGROUND);
			        startActivityForResult(intent_warning, Constants.VIEWFLIPPER_ACTIVITY);
				}
			}
		}
		
		mInflater = getLayoutInflater();
		pref_key_nc_lang = getApplication().getResources().getString(R.string.lang_nc);
		pref_key_vnc_lang = getApplication().getResources().getString(R.string.lang_vnc);
		
		pref_key_tmp_nc_lang = getApplication().getResources().getString(R.string.tmp_lang_nc);
		pref_key_tmp_vnc_lang = getApplication().getResources().getString(R.string.tmp_lang_vnc);
		pref_key_tmp_lang_cnt = getApplication().getResources().getString(R.string.tmp_lang_cnt);
		
		TextView tv_top_title = (TextView) findViewById(R.id.tv_language_title);
		tv_top_title.setTypeface(typeFaceKFhimaji, Typeface.NORMAL);
		tv_top_title.setText("语言");
		tv_top_title.setTextSize(Float.valueOf(20));
		
		btn_done = (Button) findViewById(R.id.btn_language_done);
		btn_done.setBackgroundDrawable(getApplication().getResources().getDrawable(R.drawable.btn_commons));
		btn_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing in step 1, where setListAdapter hides this button and the list only
				// displays the staged choice.
				if(list != null && !isFromMainStep1) {
					int position = list.getCheckedItemPosition();
					Log.v(TAG, "position: "+position);
					if(position < 0) {
						showToast(Toast.makeText(LanguageActivity.this, getApplication().getResources().getString(R.string.toast_language_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
					} else {
						// Read from the list shown: a resume has already replaced data, which its
						// task may still be filling.
						LangData shown = (LangData) list.getItemAtPosition(position);
						String str_nc = shown.getNc();
						String str_vnc = shown.getVnc();
						long lang_cnt = shown.getDbcnt();
						// Step 2 only stages the choice, row count included, in the temporary keys
						// and closes with the step 1 restart code; the step 1 OK button later
						// commits it.
						if(isFromMainStep2) {
							setPreferences(pref_key_tmp_nc_lang, str_nc);
							setPreferences(pref_key_tmp_vnc_lang, str_vnc);
							setPreferences(pref_key_tmp_lang_cnt, lang_cnt);
							closeLanguage(Constants.LANGUAGE_RESTART_STEP1);
						} else {
							setPreferences(pref_key_nc_lang, str_nc);
							setPreferences(pref_key_vnc_lang, str_vnc);
							closeLanguage(RESULT_OK);
						}
					}
				}
			}
		});
		btn_done.setVisibility(View.GONE);
		
		spin_animation = (ImageView) findViewById(R.id.mv_spin_language_animation);
        spin_animation.setBackgroundResource(R.drawable.indicator_orange_animation);
        spin_animation.setVisibility(View.GONE);
        frameAnimation = (AnimationDrawable) spin_animation.getBackground();
        
        icon_arrow = (ImageButton) findViewById(R.id.icon_lang_arrow);
        
		if(isFromMainStep1) {
			// To set Main Button 
			Button btn_ok_from_main = (Button) findViewById(R.id.btn_ok_from_main);
			btn_ok_from_main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Commits the staged pair read in onResume and removes all three temporary
					// keys; with nothing staged it only shows the error toast and the screen stays
					// open.
					if(pref_val_tmp_nc_lang != null) {
						setPreferences(pref_key_nc_lang, pref_val_tmp_nc_lang);
						setPreferences(pref_key_vnc_lang, pref_val_tmp_vnc_lang);
						clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_nc));
						clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_vnc));
						clearPreferences(getApplication().getResources().getString(R.string.tmp_lang_cnt));
						closeLanguage(RESULT_OK);
					} else {
						showToast(Toast.makeText(LanguageActivity.this, getApplication().getResources().getString(R.string.toast_language_error), Toast.LENGTH_SHORT), Gravity.CENTER, 0, 0);
					}
					
				}
			});
			
			// To set arrow icon 
			icon_arrow.setVisibility(View.VISIBLE);
			icon_arrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeLanguage(Constants.LANGUAGE_RESTART_STEP2);
				}
			});
		} else {
			icon_arrow.setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.ll_lang_msg)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.ll_lang_btn)).setVisibility(View.GONE);
		}
		
		list = (ListView) findViewById(R.id.listview_lang_list);
		// Single choice mode lets getCheckedItemPosition report the one selected row for the done
		// button.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setItemsCanFocus(false);
		list.setDivider(null);
		
		// If opening the database fails, dbHandler stays null, which the task and handler treat as
		// no database: rows then come from the server or the bundled arrays and nothing is cached.
		try {
			dbHandler = new DatabaseHandler(this);
			if(dbHandler != null) {
				db_lang_size = dbHandler.getLangListTotalCnt();
			}
		} catch (Exception e) {
			dbHandler = null;
		}

		// set addmob
		ll_ads = (LinearLayout) findViewById(R.id.ll_language_ads);
		mInflater.inflate(R.layout.ad_admob, ll_ads);
		adView = (AdView) ll_ads.findViewById(R.id.adView);
		adRequest = new AdRequest();
		// The emulator plus every id in the admob_test_devices array receive test ads instead of
		// live ones.
		Set<String> testDevices = new HashSet<String>();
		testDevices.add(AdRequest.TEST_EMULATOR); // emulator
		String[] admob_test_devices = getApplication().getResources().getStringArray(R.array.admob_test_devices);
		if(admob_test_devices.length > 0) {
			for(int i=0; i<admob_test_devices.length; i++) {
				testDevices.add(admob_test_devices[i]);
			}
		}
		adRequest.setTestDevices(testDevices);
		adView.loadAd(adRequest);
		// set AdListener
		adView.setAdListener(this);
	}
	
	/**
	 * Outside step 1, when no row past index 0 is checked yet, searches data for the saved code,
	 * and the last matching index wins. For example, saved 'ko' in [fr, en, ko] sets
	 * checked_position to 2.
	 */
	private void setListAdapter() {
		if(isFromMainStep1) {
			btn_done.setVisibility(View.GONE);
		} else {
			if(pref_val_nc_lang != null && checked_position <= 0) {
				for(int i=0; i<data.size(); i++) {
					if(pref_val_nc_lang.equals(data.get(i).getNc())) {
						checked_position = i;
					}
				}
			}
			btn_done.setVisibility(View.VISIBLE);
		}
		
		// Setting adapter
		ArrayAdapter<LangData> adapter = new CustomLangAdapter(LanguageActivity.this, isFromMainStep1, isFromMainStep2, list, data, checked_position);
		list.setVisibility(View.VISIBLE);
		list.setAdapter(adapter);
		// The list position equals the index into data, which the adapter shows and the done
		// button reads the checked item from.
		list.setItemChecked(checked_position, true);
	}
	
	private void closeLanguage(int result) {
		Log.v(TAG, "closeLanguage invoked....");
		setResult(result);
		finish();
	}

	private boolean isNetwork() {
    	return Commons.isNetwork(getApplication());
    }
	
	/**
	 * Thin wrappers that bind the Commons helpers to this screen's preference file.
	 */
	private boolean setPreferences(String key, String val) {
		return Commons.setPreferences(pref, key, val);
	}
	
	private String getPreferences(String key, String defValue) {
		return Commons.getPreferences(pref, key, defValue);
	}
	
	private boolean setPreferences(String key, long defLongValue) {
		return Commons.setPreferences(pref, key, defLongValue);
	}
	
    private Long getPreferences(String key, long defLongValue) {
    	return Commons.getPreferences(pref, key, defLongValue);
    }
    
	private boolean clearPreferences(String key) {
		return Commons.clearPreferences(pref, key);
	}
	
	private void showToast(Toast toast, int gravity, int x, int y) {
		Commons.showToast(toast, gravity, x, y);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume invoked...");
		pref_val_uuid = getPreferences(pref_key_uuid, null);
		pref_val_nc_lang = getPreferences(pref_key_nc_lang, null);
		pref_val_vnc_lang = getPreferences(pref_key_vnc_lang, null);
		
		// Temporary keys matter only in the two step modes. In step 2, a time-zone id found in
		// tz_names, compared case-insensitively, replaces device_lang with the entry at the same
		// index in tz_langs, and the last match wins.
		if(isFromMainStep1 || isFromMainStep2) {
			pref_val_tmp_nc_lang = getPreferences(pref_key_tmp_nc_lang, null);
			pref_val_tmp_vnc_lang = getPreferences(pref_key_tmp_vnc_lang, null);
			pref_val_tmp_lang_cnt = getPreferences(pref_key_tmp_lang_cnt, 0L);
			if(isFromMainStep2) {
				if(!device_lang.equals("ph")) {
					String tzId = TimeZone.getDefault().getID();
					String[] arrTzNames = getResources().getStringArray(R.array.tz_names);
					String[] arrTzLangs = getResources().getStringArray(R.array.tz_langs);
					for(int i=0; i<arrTzNames.length; i++) {
						if(arrTzNames[i].toLowerCase().equals(tzId.toLowerCase())) {
							device_lang = arrTzLangs[i];
						}
					}
				}
			}
			ll_ads.setVisibility(View.GONE);
		} else {
			ll_ads.setVisibility(View.VISIBLE);
		}

		// Index 0 starts as an empty placeholder: step 1 fills it with the staged choice or an
		// error line, and the server parse uses it as the device-language slot.
		data = new ArrayList<LangData>();
		data.add(new LangData(-1L, null, null));
		
		if(isFromMainStep1) {
			if(pref_val_tmp_nc_lang == null || pref_val_tmp_vnc_lang == null) {
				clearPreferences(pref_key_tmp_nc_lang);
				clearPreferences(pref_key_tmp_vnc_lang);
				data.get(0).setNc("");
				data.get(0).setVnc(getApplication().getResources().getString(R.string.toast_language_error));
			} else {
				data.get(0).setNc(pref_val_tmp_nc_lang);
				data.get(0).setVnc(pref_val_tmp_vnc_lang);
			}
			// Step 1 skips the task and posts the success message directly, so the handler skips
			// the database work and shows this one-row list.
			Message message = Message.obtain();
    		message.arg1 = 1;
    		message.what = 91;
    		handler.sendMessageAtFrontOfQueue(message);
		} else {
			// Online, the server list is requested. Offline, 'clientnctable' gives the task no
			// URL, so it reads the database or the bundled arrays.
			if(isNetwork()) {
				String postPara = "os=" + getApplication().getResources().getString(R.string.str_app_param_os);
				postPara += "&av=" + getPreferences(getApplication().getResources().getString(R.string.str_curr_version), getApplication().getResources().getString(R.string.app_current_version));
				String[] arrStr = {"lclist", app_url, postPara, null};
				new getUrlAsyncTask().execute(arrStr);
			} else {
				String[] arrStr = {"clientnctable", null, null, null};
				new getUrlAsyncTask().execute(arrStr);
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.v(TAG, "onBackPressed invoked...");
		if(isFromMainStep1) {
			closeLanguage(RESULT_CANCELED);
		} else if(isFromMainStep2) {
			closeLanguage(Constants.LANGUAGE_RESTART_STEP1);
		} else {
			closeLanguage(RESULT_CANCELED);
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		// Warning screen declined: close this screen as well
		if(requestCode == Constants.VIEWFLIPPER_ACTIVITY) {
			if(resultCode == RESULT_CANCELED) {
				setResult(resultCode);
				finish();
			}
		}
	} 
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.v(TAG, "onConfigurationChanged: "+newConfig.orientation);
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy invoked...");
		// Closes the database opened in onCreate and releases the banner.
		super.onDestroy();
		if(dbHandler != null) 
			dbHandler.close();
		if(adView!=null) {
			adView.destroy();
		}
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
	
	@Override
	public void onDismissScreen(Ad ad) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		
	}

	@Override
	public void onPresentScreen(Ad ad) {
		
	}

	@Override
	public void onReceiveAd(Ad ad) {
	}
	
	/**
	 * Receives message 91 from onResume in step 1 and from the task's onPostExecute. arg1 of 1
	 * means data holds a usable list; arg1 of 0 means the task failed, and the list is rebuilt
	 * from the bundled arrays.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			if(msg.arg1 == 1) {
				switch(msg.what) {
					case 91:
						if(!isFromMainStep1) {
							if(dbHandler != null) {
								boolean isDBUpdate = false;
								int real_size = data.size();
								// A rewrite is triggered when the row count differs from the
								// stored one, or when the last row's date has a different year and
								// month from today or no date. With equal counts and a last id of
								// 0 or less, nothing is written.
								if(real_size != db_lang_size) {
									// Lang List 의 항목 갯수가 다를때 처리
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
									// 현재의 년,월,일 구하기 
									today = sdf.format(new Date(System.currentTimeMillis()));
									
									isDBUpdate = true;
								} else {
									SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
									// 현재의 년,월,일 구하기 
									today = sdf.format(new Date(System.currentTimeMillis()));
									
									int last_id = dbHandler.getLangLastId();
									if(last_id>0) {
										String str_date = dbHandler.getLangDateValueById(last_id);
										if (str_date != null && str_date.length()>0) {
											// 이전 아이디가 존재하는 경우 Date 값의 년월을 비교하여 다른 경우
											if(!today.substring(0, 6).equals(str_date.substring(0, 6))) {
												isDBUpdate = true;
											}
										} else {
											// Date 정보가 없는 경우 -> 업데이트 진행
											isDBUpdate = true;
										}
									}
								}
								
								if(isDBUpdate) {
									// Old rows are removed by the stored count before the new rows
									// go in, and db_lang_size is recounted from the inserts that
									// return an id above zero. Rows with a null code are skipped,
									// and the first exception stops the loop, which leaves a
									// partial table.
									if(db_lang_size>0) {
										dbHandler.getLangDataToRemove(db_lang_size);
										db_lang_size = 0;
									}
									
									for(int k=0; k<real_size; k++) {
										try {
											if(data.get(k).getNc() != null) {
												if(dbHandler.insertLangData(new LangData(data.get(k).getDbcnt(), data.get(k).getNc(), data.get(k).getVnc(), today)) > 0) {
													db_lang_size++;
												}
											}
										} catch(Exception e) {
											break;
										}
									}
								}
							}
							
						}
						// Runs even when the database step was skipped or stopped early.
						setListAdapter();
						break;
				}
			} else {
				switch(msg.what) {
					case 91:
						// On failure the three bundled arrays are joined by index only when all
						// have the same length; otherwise the list shown is empty.
						String[] arr_cnt = getApplication().getResources().getStringArray(R.array.arr_lang_cnt);
						String[] arr_nc= getApplication().getResources().getStringArray(R.array.arr_lang_nc);
						String[] arr_vnc= getApplication().getResources().getStringArray(R.array.arr_lang_vnc);
						data = new ArrayList<LangData>();
						if(arr_cnt.length == arr_nc.length) {
							if(arr_nc.length == arr_vnc.length) {
								for(int i=0; i<arr_nc.length; i++) {
									data.add(new LangData(arr_cnt[i], arr_nc[i], arr_vnc[i], null)); 
								}
							}
						}
						setListAdapter();
						break;
				}
			}
		}
	};
	
	/**
	 * Loads the language list off the UI thread. params are the call type, host and post body. The
	 * task writes the activity's data, db_lang_size and checked_position directly, then reports
	 * success to handler.
	 */
	private class getUrlAsyncTask extends AsyncTask<String, Integer, Boolean> {
			String call_type = "";
	        String host = "";
	        String postPara = "";
	        String json = null;
	        String json_result = "";
	        
	    	@Override
	        protected void onPreExecute() {
	    		Log.v(TAG, "getUrlAsyncTask => onPreExecute invoked...");
	    		if (spin_animation != null && spin_animation.getVisibility() != View.VISIBLE) {
	    			spin_animation.setVisibility(View.VISIBLE);
	    		}
	        }
	    	@Override
	        protected Boolean doInBackground(String... params) {
	    		Log.v(TAG, "getUrlAsyncTask => doInBackground invoked...");
	    		boolean result = false;
	            call_type = params[0];
	            host = params[1];
	            postPara = params[2];
	            
	            try {
	            	String url = null;
	            	// Only 'lclist' builds a URL, the host plus '/app/aicr/lclist.p', posting the
	            	// body with the stored uuid; any other type takes the local path below.
	            	if("lclist".equals(call_type)) {
	            		url = host + "/app/aicr/" + call_type + ".p";
	            	}
	                if(url != null) {
	                    if(postPara != null)
	                    	json = HttpConnection.OpenHttpConnection(url, postPara, pref_val_uuid);
	                    else
	                    	json = HttpConnection.OpenHttpConnection(url);
	                } else {
	                	if(dbHandler != null) {
	                		// Replaces the placeholder list from onResume with the stored rows;
	                		// result becomes true only if the database returned any.
	                		data = dbHandler.getLangAllData();
	                		if(data != null) {
	                			db_lang_size = dbHandler.getLangListTotalCnt();
	                			result = data.size() > 0;
	                		}
	                	}
	                	
	                	// The bundled arrays are the fallback when there is no database, or it
	                	// returned nothing. result is true when either gave rows.
	                	if(dbHandler == null || data == null || data.size() <= 0) {
		                	String[] arr_cnt = getApplication().getResources().getStringArray(R.array.arr_lang_cnt);
							String[] arr_nc= getApplication().getResources().getStringArray(R.array.arr_lang_nc);
							String[] arr_vnc= getApplication().getResources().getStringArray(R.array.arr_lang_vnc);
							data = new ArrayList<LangData>();
							if(arr_cnt.length == arr_nc.length) {
								if(arr_nc.length == arr_vnc.length) {
									for(int i=0; i<arr_nc.length; i++) {
										data.add(new LangData(arr_cnt[i], arr_nc[i], arr_vnc[i], null)); 
									}
								}
							}
							
							if(data != null && data.size() > 0) {
								result = true;
							}
						}
	                }
	                
	                // Runs only after a server call. A missing key or a non-numeric dbcnt throws
	                // into the catch with result still false, so the handler falls back to the
	                // bundled arrays.
	                if(json != null && json.length() > 0) {
	                	// If result is found...
	                	JSONObject cont = new JSONObject(json);
	                	json_result = cont.getString("result").toString();
	                	if("200".equals(json_result)) {
	                		if(cont.getJSONArray("nctable") != null) {
	                			JSONArray json_list = cont.getJSONArray("nctable");
	                			int tot_cnt = json_list.length();
	                			if(tot_cnt >0) {
	                				if(!isFromMainStep1) {
	                					// Slot 0 is the device-language row and, on a non-English
	                					// device, slot 1 is kept for 'en'. Other codes are
	                					// appended, and pos_idx tracks the index of the last one.
	                					// Example: device 'fr' with server order [en, ko, fr]
	                					// gives [fr, en, ko], and a saved 'ko' is checked at 2.
	                					int pos_idx = 0;
	                					boolean isMatchWithDev = false;
	                					if(!device_lang.startsWith("en")) {
	                						pos_idx++;
	                						data.add(new LangData(-1L, null, null)); // For device Language 
	                					}
	                					for(int i=0; i<tot_cnt; i++) {
	        								JSONObject obj = (JSONObject) json_list.get(i);
	        								int cnt = Integer.parseInt(obj.getString("dbcnt"));
	        								String nc = obj.getString("nc");
	        								String vnc = obj.getString("vnc");
	        								
	        								// startsWith lets a short code match a longer device
	        								// value, and this branch comes before the 'en' one, so
	        								// on an English device 'en' lands in slot 0. Slot 0 is
	        								// checked against the saved code only, not the staged
	        								// one.
	        								if(device_lang.startsWith(nc)) {
	        									isMatchWithDev = true;
	        									data.set(0, new LangData(cnt, nc, vnc));
	        									if(nc.equals(pref_val_nc_lang)) {
	        										checked_position = 0;
	        									}
	        								} else {
	        									if("en".equals(nc)) {
	        										data.set(1, new LangData(cnt, nc, vnc));
	        										if(nc.equals(pref_val_tmp_nc_lang) || nc.equals(pref_val_nc_lang)) {
		        										checked_position = 1;
		        									}
	        									} else {
	        										data.add(new LangData(cnt, nc, vnc));
	        										pos_idx++;
		        									if(nc.equals(pref_val_tmp_nc_lang) || nc.equals(pref_val_nc_lang)) {
		        										checked_position = pos_idx;
		        									}
	        									}
	        								}
	                					}
	        							// With no device match the empty slot 0 is dropped and
	        							// every index shifts down by one, so the checked position
	        							// shifts too: [empty, en, ko] with 'ko' at 2 becomes [en,
	        							// ko] with 'ko' at 1.
	        							if(!isMatchWithDev) {
	        								data.remove(0);
	        								checked_position = checked_position-1;
	        							}
	        							result = true;
	                				}
	                			}
	                		}
	                	}
	                }
	            } catch(MalformedURLException mue) {
	            	Log.v(TAG, "MalformedURLException: "+mue);
	            } catch(IOException ioe) {
	            	Log.v(TAG, "IOException: "+ioe);
	            } catch(Exception e) {
	            	Log.v(TAG, "Exception: "+e);
	            } finally {
	            	if(json != null) {
	            		json = null;
	            	}
	            }
	            return result;
	        }
	    	@Override
	        protected void onProgressUpdate(Integer... progress) {
	    		Log.v(TAG, "getUrlAsyncTask => onProgressUpdate invoked...");
	    	}
	    	@Override
	        protected void onPostExecute(Boolean result) {
	    		Log.v(TAG, "getUrlAsyncTask => onPostExecute invoked...");
	    		// Both call types map to message 91, and arg1 carries success so the handler can
	    		// choose the fallback.
	    		Message message = Message.obtain();
	    		if(result) {
	        		message.arg1 = 1;
	        	} else {
	        		message.arg1 = 0;
	        	}
	    		
	    		if(call_type != null && ("lclist".equals(call_type) || "clientnctable".equals(call_type))) {
	    			message.what = 91;
	    		}
	    		spin_animation.setVisibility(View.GONE);
            	if(frameAnimation.isRunning()) 
	        		frameAnimation.stop();
	    		// Posting at the front of the queue runs the list handling ahead of other pending
	    		// messages on this handler.
	    		handler.sendMessageAtFrontOfQueue(message);
        	}
	    	@Override
	        protected void onCancelled() {
	    		// Posts no message, so after a cancel the list is not rebuilt or shown.
	    		super.onCancelled();
	    		Log.v(TAG, "getUrlAsyncTask => onCancelled invoked...");
	    		spin_animation.setVisibility(View.GONE);
            	if(frameAnimation.isRunning()) 
	        		frameAnimation.stop();
	        }
	    }
}
