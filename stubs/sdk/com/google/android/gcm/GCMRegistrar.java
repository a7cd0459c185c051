// Stand-in for the GCM client library: hands out a local registration id and broadcasts it as the push service would.
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	public static void checkDevice(Context context) {}

	public static void checkManifest(Context context) {}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("registration_id", "");
	}

	/**
	 * Unlike GCM, no server is asked: a random id is saved and broadcast at once, and senderIds
	 * are ignored.
	 */
	public static void register(Context context, String... senderIds) {
		String id = "local-" + UUID.randomUUID();
		prefs(context).edit().putString("registration_id", id).commit();
		String pkg = context.getPackageName();
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setPackage(pkg).addCategory(pkg).putExtra("registration_id", id));
	}

	public static void onDestroy(Context context) {}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("gcm_registrar", Context.MODE_PRIVATE);
	}
}
