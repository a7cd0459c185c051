/*
 * Passes every broadcast it is given straight to GCMIntentService, which does the push handling
 * off this receiver.
 */
package com.android.gameduihua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Hands the push service's REGISTRATION and RECEIVE intents to GCMIntentService.
public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		GCMIntentService.runIntentInService(context, intent);
	}
}
