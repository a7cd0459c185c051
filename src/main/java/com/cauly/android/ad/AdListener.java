package com.cauly.android.ad;

/**
 * 광고 리스너 인터페이스
 * 
 * 광고 데이터 다운로드가 정상적으로 완료되었을 때 또는 실패했을때를 감지하기 위한 인터페이스  
 *
 */
public interface AdListener {
	
	/**
     * Called when an ad request has successfully loaded.
     */
    void onReceiveAd ();
    
    /**
     * Called when an ad request failed.
     */
    void onFailedToReceiveAd(boolean firstLaunch);
}
