/*
 * Runs a five-page swipeable image tutorial with page dots and previous, next and skip buttons,
 * using one of two image sets chosen by the review_tutorial intent extra. Button clicks go through
 * mHandler and swipes through MyTouchListener; both end in MoveNextView, MovewPreviousView or
 * doNextAction. Each page change calls changeDotImg to update the dots and the previous button.
 * Leaving after the last page, or skipping, either finishes at once in review mode or opens
 * WarningActivity for a result, whose code is passed back to this activity's caller. In review
 * mode, finish also records the review_tutorial preference as "Y".
 */
package com.android.gameduihua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;

public class ViewFlipperActivity extends Activity {
	private static final String TAG = "ViewFlipperActivity";

	private SharedPreferences pref;
	
	private ImageView mv_top, mv_skip, mv_prev, mv_next;
	private ImageView view1, view2, view3, view4, view5;
	private ImageView dot1, dot2, dot3, dot4, dot5;
	/**
	 * Set from the review_tutorial extra in onCreate. It picks the top banner and the page images,
	 * and decides whether leaving the tutorial finishes immediately or goes through
	 * WarningActivity.
	 */
	private boolean isReviewTutorial = false;
	
	/*
	 * 액티비티 생성되었을 때 --------------------------------------------------
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewflipper);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		isReviewTutorial = getIntent().getBooleanExtra("review_tutorial", false);
		Log.v(TAG,"isReviewTutorial: "+ isReviewTutorial);
		
		// 환경 설정 정보가 사용되는 shared preference 사용
		pref = getSharedPreferences(getApplication().getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
		
		mv_top = (ImageView) findViewById(R.id.mv_viewflipper_top);
		mv_skip = (ImageView) findViewById(R.id.mv_viewflipper_skip);
		mv_prev = (ImageView) findViewById(R.id.mv_viewflipper_prev);
		mv_next = (ImageView) findViewById(R.id.mv_viewflipper_next);
		
		view1 = (ImageView) findViewById(R.id.view1);
		view2 = (ImageView) findViewById(R.id.view2);
		view3 = (ImageView) findViewById(R.id.view3);
		view4 = (ImageView) findViewById(R.id.view4);
		view5 = (ImageView) findViewById(R.id.view5);
		
		dot1 = (ImageView) findViewById(R.id.dot1);
		dot2 = (ImageView) findViewById(R.id.dot2);
		dot3 = (ImageView) findViewById(R.id.dot3);
		dot4 = (ImageView) findViewById(R.id.dot4);
		dot5 = (ImageView) findViewById(R.id.dot5);
		
		// 리뷰 튜토리얼 여부에 따라 상단 이미지를 선택한다.
		if(isReviewTutorial) {
			mv_top.setBackgroundResource(R.drawable.review_viewflipper_top);
		} else {
			mv_top.setBackgroundResource(R.drawable.viewflipper_top);
		}
		
		// Skip 버튼
		mv_skip.setClickable(true);
		mv_skip.setOnClickListener(mHandler);
		
		// Previous 버튼 (default: visibility - 4(INVISIBLE))
		mv_prev.setVisibility(View.INVISIBLE);
		mv_prev.setOnClickListener(mHandler);
		
		// Next 버튼 (defatult: visibility - 0(VISIBLE))
		mv_next.setVisibility(View.VISIBLE);
		mv_next.setOnClickListener(mHandler);
		
		// Starts on the first page, which matches the initial button states set above: previous
		// hidden, next shown.
		m_viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		m_viewFlipper.setDisplayedChild(0);
		// Touch Swipe
		m_viewFlipper.setOnTouchListener(MyTouchListener);
		
		// Each page is decoded here only when the layout gave its view no drawable. The decoded
		// bitmaps are detached from the views again in onDestroy.
		BitmapDrawable view1Drawable = (BitmapDrawable) view1.getDrawable();
		if (view1Drawable == null) {
			if(isReviewTutorial) {
				view1.setImageBitmap(getBitmapImage(R.drawable.review_viewflipper_1));
			} else {
				view1.setImageBitmap(getBitmapImage(R.drawable.viewflipper_1));
			}
		}

		BitmapDrawable view2Drawable = (BitmapDrawable) view2.getDrawable();
		if (view2Drawable == null) {
			if(isReviewTutorial) {
				view2.setImageBitmap(getBitmapImage(R.drawable.review_viewflipper_2));
			} else {
				view2.setImageBitmap(getBitmapImage(R.drawable.viewflipper_2));
			}
		}

		BitmapDrawable view3Drawable = (BitmapDrawable) view3.getDrawable();
		if (view3Drawable == null) {
			if(isReviewTutorial) {
				view3.setImageBitmap(getBitmapImage(R.drawable.review_viewflipper_3));
			} else {
				view3.setImageBitmap(getBitmapImage(R.drawable.viewflipper_3));
			}
		}
		
		BitmapDrawable view4Drawable = (BitmapDrawable) view4.getDrawable();
		if (view4Drawable == null) {
			if(isReviewTutorial) {
				view4.setImageBitmap(getBitmapImage(R.drawable.review_viewflipper_4));
			} else {
				view4.setImageBitmap(getBitmapImage(R.drawable.viewflipper_4));
			}
		}

		BitmapDrawable view5Drawable = (BitmapDrawable) view5.getDrawable();
		if (view5Drawable == null) {
			if(isReviewTutorial) {
				view5.setImageBitmap(getBitmapImage(R.drawable.review_viewflipper_5));
			} else {
				view5.setImageBitmap(getBitmapImage(R.drawable.viewflipper_5));
			}
		}

	}
	
	// Handler 화면 처리 메소드
	/**
	 * Skip/Next => 각 액티비티를 처리한다.
	 */
	private void doNextAction() {
		// Shared by Skip, by Next on the last page and by a left swipe on the last page. In review
		// mode it returns RESULT_CANCELED right away. Otherwise the warning screen's answer
		// arrives later in onActivityResult, which then finishes this activity.
		Log.v(TAG, "goToNextActivity invoked...");

		// 리뷰 튜토리얼로 진입했을 경우, 
		if(isReviewTutorial) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			// warning 처리한다.
			Intent intent_warning = new Intent();
			intent_warning.setClass(getApplication(),WarningActivity.class);
			intent_warning.setFlags(Intent.FLAG_FROM_BACKGROUND);
			startActivityForResult(intent_warning,Constants.WARNING_ACTIVITY);
		}
	}

	private void changeDotImg(int current_idx) {
		// The index is the flipper's displayed child, 0 to 4. Only the matching dot is turned on,
		// and previous is hidden only on the first page. Next stays visible on the last page
		// because pressing it there leaves the tutorial via doNextAction. Any other index leaves
		// the dots and buttons unchanged.
		switch(current_idx) {
		case 0:
			dot1.setImageResource(R.drawable.dot_on);
			dot2.setImageResource(R.drawable.dot_off);
			dot3.setImageResource(R.drawable.dot_off);
			dot4.setImageResource(R.drawable.dot_off);
			dot5.setImageResource(R.drawable.dot_off);
			mv_prev.setVisibility(View.INVISIBLE);
			mv_next.setVisibility(View.VISIBLE);
			break;
		case 1:
			dot1.setImageResource(R.drawable.dot_off);
			dot2.setImageResource(R.drawable.dot_on);
			dot3.setImageResource(R.drawable.dot_off);
			dot4.setImageResource(R.drawable.dot_off);
			dot5.setImageResource(R.drawable.dot_off);
			mv_prev.setVisibility(View.VISIBLE);
			mv_next.setVisibility(View.VISIBLE);
			break;
		case 2:
			dot1.setImageResource(R.drawable.dot_off);
			dot2.setImageResource(R.drawable.dot_off);
			dot3.setImageResource(R.drawable.dot_on);
			dot4.setImageResource(R.drawable.dot_off);
			dot5.setImageResource(R.drawable.dot_off);
			mv_prev.setVisibility(View.VISIBLE);
			mv_next.setVisibility(View.VISIBLE);
			break;
		case 3:
			dot1.setImageResource(R.drawable.dot_off);
			dot2.setImageResource(R.drawable.dot_off);
			dot3.setImageResource(R.drawable.dot_off);
			dot4.setImageResource(R.drawable.dot_on);
			dot5.setImageResource(R.drawable.dot_off);
			mv_prev.setVisibility(View.VISIBLE);
			mv_next.setVisibility(View.VISIBLE);
			break;
		case 4:
			dot1.setImageResource(R.drawable.dot_off);
			dot2.setImageResource(R.drawable.dot_off);
			dot3.setImageResource(R.drawable.dot_off);
			dot4.setImageResource(R.drawable.dot_off);
			dot5.setImageResource(R.drawable.dot_on);
			mv_prev.setVisibility(View.VISIBLE);
			mv_next.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}	
	}

	/**
	 * 애니메이션 설정하고 다음 View 표시한다.
	 */
	private void MoveNextView() {
		Log.v(TAG, "MoveNextView => 현재...:" + m_viewFlipper.getDisplayedChild());
		
		// On the last child, Next acts like Skip instead of wrapping round to the first page; with
		// five pages that is displayed child 4.
		if(m_viewFlipper.getDisplayedChild() == (m_viewFlipper.getChildCount() - 1)) {
			// 마지막 화면에서 Next를 누르는 것은 Skip과 같으므로 . 
			doNextAction();
		} else {
			// The animation pair is set again before every move, because a backward move leaves
			// the right-moving pair installed.
			m_viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.appear_from_right));
			m_viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.disappear_to_left));
			m_viewFlipper.showNext();
			changeDotImg(m_viewFlipper.getDisplayedChild());	
		}
	}

	
	/**
	 * 애니메이션 설정하고 이전 View 표시한다.
	 */
	private void MovewPreviousView() {
		Log.v(TAG, "MovewPreviousView => 현재...:" + m_viewFlipper.getDisplayedChild());
		// On the first page nothing happens, so a right swipe there does not wrap round to the
		// last page.
		if (m_viewFlipper.getDisplayedChild() != 0) {
			m_viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.appear_from_left));
			m_viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.disappear_to_right));
			m_viewFlipper.showPrevious();
			changeDotImg(m_viewFlipper.getDisplayedChild());
		}
	}
	
	/**
	 * Skip/Previous/Next 버튼 클릭 처리
	 */
	View.OnClickListener mHandler = new View.OnClickListener() {
		public void onClick(View v) {
			// All three buttons share this listener and are told apart by view id; any other id
			// does nothing.
			switch (v.getId()) {
			case R.id.mv_viewflipper_skip:
				doNextAction();
				break;
			case R.id.mv_viewflipper_prev:
				MovewPreviousView();
				break;
			case R.id.mv_viewflipper_next:
				MoveNextView();
				break;
			}
		}
	};
	
	/**
	 * Swipe 처리부분 start -------------------------------------------------
	 */
	private ViewFlipper m_viewFlipper;
	/**
	 * X position of the last ACTION_DOWN. It is compared with the ACTION_UP position to find the
	 * swipe direction.
	 */
	private int m_nPreTouchPosX = 0;

	View.OnTouchListener MyTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			// 손가락을 눌렀을 경우..
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				m_nPreTouchPosX = (int) event.getX(); // 전 포지션을 저장해 놓는다.
			}
			// 손가락을 땠을 경우..
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int nTouchPosX = (int) event.getX(); // 손을땠을 때 X좌표 얻기.
				// A finger moving left means next. For example, down at x=300 and up at x=120
				// gives 120 < 300, so MoveNextView runs. Equal positions, as in a plain tap, move
				// nothing.
				if (nTouchPosX < m_nPreTouchPosX) {
					// 다음으로 이동.
					MoveNextView();
				} else if (nTouchPosX > m_nPreTouchPosX) {
					// 이전으로 이동
					MovewPreviousView();
				}
				m_nPreTouchPosX = nTouchPosX;
			}

			// Returning true consumes ACTION_DOWN, so the listener keeps receiving the ACTION_UP
			// of the same gesture.
			return true;
		}
	};
	
	/**
	 * Decodes in two passes. The first reads only the bounds to get the image size, then the
	 * pixels are decoded with a sample size that shrinks both sides toward 480.
	 */
	public Bitmap getBitmapImage(int id) {
		Log.v(TAG, "getBitmapImage invoked...");
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), id, options);
			Log.v(TAG, "image width = " + options.outWidth + ", height = " + options.outHeight + ", mime type = "+ options.outMimeType);

			int targetWidth = 480;
			int targetHeight = 480;
			int photoWidth = options.outWidth;
			int photoHeight = options.outHeight;
			// Uses the smaller integer quotient: a 1440x960 image gives min(3, 2) = 2 and decodes
			// at 720x480. An image under 480 on either side gives 0, which the decoder treats as
			// 1, so it loads at full size.
			int scaleFactor = Math.min(photoWidth / targetWidth, photoHeight / targetHeight);
			Log.v(TAG, "scaleFactor = " + scaleFactor);

			options.inJustDecodeBounds = false;
			options.inSampleSize = scaleFactor;
			options.inPurgeable = true;
			options.inDither = true;

			bitmap = BitmapFactory.decodeResource(getResources(), id, options);
		} catch (Exception e) {
			// On any exception the method logs it and returns null, and that page's view is then
			// given no image.
			Log.v(TAG, "Exception: " + e.getMessage());
			bitmap = null;
		}

		return bitmap;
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

	private boolean isPreferencesYN(String key) {
		return Commons.isPreferencesYN(pref, key);
	}

	private void showToast(Toast toast, int gravity, int x, int y) {
		Commons.showToast(toast, gravity, x, y);
	}
	
	/**
	 * Back always reports RESULT_CANCELED, and the finish override still records the review flag
	 * in review mode.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Log.v(TAG,"onBackPressed invoked...");
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A result from WarningActivity is passed through unchanged, so the caller sees OK only
		// when the warning was agreed to. For other request codes no result is set, but the
		// activity still finishes.
		if(requestCode == Constants.WARNING_ACTIVITY) { // Next
			setResult(resultCode);
		}
		
		finish();
	}
	@Override
	public void onDetachedFromWindow() {
	    // An IllegalArgumentException thrown by super while detaching is caught here, and the
	    // flipper is stopped instead of letting the exception escape.
	    try {
	        super.onDetachedFromWindow();
	    } catch (IllegalArgumentException e) {
	    	if( m_viewFlipper != null){
    			m_viewFlipper.stopFlipping();
    		}	
	    }   
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG,"onResume invoked...");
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
		// Detaches the five decoded page bitmaps from their views when the activity is destroyed.
		view1.setImageBitmap(null);
		view2.setImageBitmap(null);
		view3.setImageBitmap(null);
		view4.setImageBitmap(null);
		view5.setImageBitmap(null);
	}
	
	@Override
	public void finish() {
		super.finish();
		
		// review_tutorial Preferences에 저장.
		if(isReviewTutorial) {
			if(!isPreferencesYN(getApplication().getResources().getString(R.string.review_tutorial))) {
				setPreferences(getApplication().getResources().getString(R.string.review_tutorial), "Y");
			}
		}
	}
}
