/*
 * Counts seconds on a background thread while the service is bound, and turns that count into
 * recovery broadcasts. Clients control it through the binder: setControl starts or stops counting,
 * setMaximum sets the limit, and setAlarm chooses whether the final broadcast asks for a
 * notification. Every 120 counted seconds, the thread posts message 0 to sHandler. Once the count
 * has reached the limit, it posts message 1 instead, and sHandler sends the matching broadcast.
 */
package com.android.gameduihua;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import com.android.gameduihua.util.Constants;

/**
 * 뱃지 관리용 서비스
 * 
 */
public class BadgeService extends Service{
	
	private final String TAG = "BadgeService";
	
	boolean isExit = false;
	boolean isRunning = false;
	boolean isAlarm = false;
	private ServiceThread trd;
	/**
	 * Counts the seconds spent in the running state. Both the worker and the binder write it while
	 * holding the lock on the service.
	 */
	private int interval = 0;
	/**
	 * While this is -1 or 0, no broadcast is ever sent, because the check requires maximum to be
	 * above zero.
	 */
	private int maximum = -1;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind starts a new thread. onUnbind sets isExit, so the old loop ends after its
		// current one-second sleep.
		trd = new ServiceThread(sHandler);
		isExit = false;
		trd.start();
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		isExit = true;
		isRunning = false;
		trd = null;
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		
	}

	/**
	 * Service - Activity 통신을 위한 class
	 */
	private IBadgeService.Stub binder = new IBadgeService.Stub() {

		@Override
		public void setExit(boolean value) {
			isExit = value;			
		}

		@Override
		public void setControl(boolean value) {
			synchronized(BadgeService.this) { // with the worker's count, so a reset is not lost
			isRunning = value;
			// Stopping resets the count, so a later start begins again from zero instead of
			// resuming.
			if(!isRunning) {
				interval = 0;
			}
			}
		}

		@Override
		public boolean getControl() {
			return isRunning;
		}

		@Override
		public void setInterval(int value) {
			synchronized(BadgeService.this) { interval = value; }
		}

		@Override
		public void setMaximum(int value) {
			maximum = value;			
		}

		@Override
		public int getInteval() {
			return interval;
		}
		
		@Override
		public void setAlarm(boolean value) {
			isAlarm = value;
			
		}
	};
	
	/**
	 * 스레드 내에서 서비스를 호출하기 위한 핸들러
	 */
	Handler sHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			Intent intent = null;
			switch(msg.what)
			{								
				case 0:
					intent = new Intent("simsimi.badge.recovery.alarm");
					intent.putExtra("recovery_energy",Constants.ENERGY_PLUS_VALUE_TIMER);
					sendBroadcast(intent);
					break;
				case 1:
					intent = new Intent("simsimi.badge.recovery.alarm");
					intent.putExtra("recovery_energy",Constants.ENERGY_BOTTLE_MAXIMUM);
					intent.putExtra("recovery_alarm",isAlarm);
					sendBroadcast(intent);
					break;
			}
		}	    
	}; 
	
    private class ServiceThread extends Thread {
    	Handler handler;
    	
        public ServiceThread(Handler handler) {
        	this.handler = handler;
        }
        
    	@Override 
    	public void run() {
            while (!isExit) { 
                SystemClock.sleep(1000);
                synchronized(BadgeService.this) {
                if(isRunning) {
                	interval++;
                	
                	// With maximum 600, ticks 120 to 480 send message 0 and tick 600 sends message
                	// 1. With maximum 650, the limit is first seen at tick 720, because checks
                	// happen only on multiples of 120.
                	if(maximum > 0 && interval % 120 == 0) { // 상한이 지정되어 있고, 120초마다 확인
                		Message msg = new Message();
                		if(interval >= maximum) {	// 지정된 시간에 도달한 경우 알람을 준다.
                			msg.what = 1;
                			sHandler.sendMessage(msg);
                			// Clearing isRunning and setting isExit ends this thread's loop after
                			// the final broadcast, so no further ticks are counted.
                			isRunning = false;
                			isExit = true;
                		}else {
                			msg.what = 0;
                			sHandler.sendMessage(msg);
                		}
                	}
                }
                }
            }
    	}
    }
}
