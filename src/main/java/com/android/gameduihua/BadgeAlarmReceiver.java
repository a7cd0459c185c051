/*
 * Handles the recovery broadcast by raising the stored energy value to the stored bottle value in
 * shared preferences. A notification that opens Main is posted only when a re-read confirms that
 * energy now equals bottle and the intent asked for an alarm.
 */
package com.android.gameduihua;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.gameduihua.util.Commons;
import com.android.gameduihua.util.Constants;

/**
 * 듀얼판 브로드 캐스트 리시버 관리
 */
public class BadgeAlarmReceiver extends BroadcastReceiver{
	private static final String TAG = "BadgeAlarmReceiver";
	private int pref_val_my_energy = 0;
	private int pref_val_my_bottle = 0;
	private SharedPreferences pref;
	private String pref_key_my_energy;
	private String pref_key_my_bottle;
	
	/**
	 * Taken from the intent's recovery_alarm extra on each broadcast. A missing extra reads as
	 * false, so BadgeService's message-0 broadcast, which carries no such extra, never posts a
	 * notification.
	 */
	private boolean isNotiAlarm;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if("simsimi.badge.recovery.alarm".equals(intent.getAction())) {
			Log.v(TAG, "BadgeAlarmReceiver onReceive invoked...");
			boolean isUpdate = false;
			isNotiAlarm = intent.getBooleanExtra("recovery_alarm", false);
			// MODE_MULTI_PROCESS makes the platform reload the file when another process has
			// changed it.
			SharedPreferences pref = context.getSharedPreferences(context.getResources().getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
			pref_key_my_energy = context.getResources().getString(R.string.my_energy);
			pref_key_my_bottle = context.getResources().getString(R.string.my_bottle);
			pref_val_my_energy = Commons.getPreferences(pref, pref_key_my_energy, 0);
			pref_val_my_bottle = Commons.getPreferences(pref, pref_key_my_bottle, 0);
			
			// Energy is only ever raised, never lowered. With energy 3 and bottle 5, energy
			// becomes 5. With energy 5 and bottle 5, or energy 7 and bottle 5, isUpdate stays
			// false.
			if(pref_val_my_energy < pref_val_my_bottle) {
				// 에너지를 채워준다.
				if(Commons.setPreferences(pref, pref_key_my_energy, pref_val_my_bottle)) {					
					// Both values are read back so that isUpdate is set only when the stored
					// energy now really equals the bottle value.
					pref_val_my_energy = Commons.getPreferences(pref, pref_key_my_energy, 0);
					pref_val_my_bottle = Commons.getPreferences(pref, pref_key_my_bottle, 0);
					if(pref_val_my_energy == pref_val_my_bottle)
						isUpdate = true;
				}
			}
			if(isUpdate && isNotiAlarm) {
				
				final Notification n = new Notification();
		        n.icon = R.drawable.icon_push;
		        final Intent noti_intent = new Intent();
		        noti_intent.setClass(context, com.android.gameduihua.Main.class);                
		        final PendingIntent pi = PendingIntent.getActivity(context, 0, noti_intent, 0);
		        n.setLatestEventInfo(context,"SimSimi",context.getResources().getString(R.string.str_energy_full_notification_message), pi); 
		        final NotificationManager mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // The tag and Constants.SIMSIMI_NOTI_ID are the same on every call, so a new
		        // notification replaces the previous one instead of stacking.
		        mNotifMan.notify(context.getResources().getString(R.string.app_name),Constants.SIMSIMI_NOTI_ID, n);
			}
		}
	}
}
