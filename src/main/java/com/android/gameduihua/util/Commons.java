/*
 * Static helpers shared by the screens: typed SharedPreferences access, a connectivity check, a
 * positioned toast, dp-to-pixel scaling, text trimming and the settings-badge test.
 */
package com.android.gameduihua.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.android.gameduihua.R;

public class Commons {

	public static boolean setPreferences(SharedPreferences pref, String key, String value) {
		// commit() writes synchronously and returns whether the write succeeded; every setter and
		// clearPreferences here follow the same pattern.
		return pref.edit().putString(key, value).commit();
	}

	public static String getPreferences(SharedPreferences pref, String key, String defaultValue) {
		return pref.getString(key, defaultValue);
	}

	public static boolean setPreferences(SharedPreferences pref, String key, int value) {
		return pref.edit().putInt(key, value).commit();
	}

	public static int getPreferences(SharedPreferences pref, String key, int defaultValue) {
		return pref.getInt(key, defaultValue);
	}

	public static boolean setPreferences(SharedPreferences pref, String key, long value) {
		return pref.edit().putLong(key, value).commit();
	}

	public static long getPreferences(SharedPreferences pref, String key, long defaultValue) {
		return pref.getLong(key, defaultValue);
	}

	public static boolean clearPreferences(SharedPreferences pref, String key) {
		return pref.edit().remove(key).commit();
	}

	public static boolean isPreferencesYN(SharedPreferences pref, String key) {
		// Only the exact string "Y" counts; a missing key, "N" or "y" all give false.
		return "Y".equals(pref.getString(key, null));
	}

	public static boolean isNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives a null NetworkInfo, which is reported as offline.
		return info != null && info.isConnected();
	}

	public static void showToast(Toast toast, int gravity, int xOffset, int yOffset) {
		toast.setGravity(gravity, xOffset, yOffset);
		toast.show();
	}

	public static int DPFromPixel(Context context, int dp) {
		// Despite the name, this scales a dp value up to pixels and rounds to the nearest whole
		// pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	// Cuts text to length characters, from prev characters before key when key is found;
	// noTag drops markup, addDot marks a cut with "...".
	public static String strCut(String text, String key, int length, int prev, boolean noTag, boolean addDot) {
		// Tags are stripped before the key is searched and the length is measured, so both counts
		// refer to the visible text.
		if(text == null) return null;
		if(noTag) text = text.replaceAll("<[^>]*>", "");
		int start = 0;
		// If the key is absent or sits at index 0, the cut starts at 0. Example: "abcdefKEYxyz"
		// with key "KEY" and prev 2 starts at 6 - 2 = 4.
		if(key != null && text.indexOf(key) > 0) start = Math.max(0, text.indexOf(key) - prev);
		if(text.length() - start <= length) return text.substring(start);
		// Continuing that example with length 4: 12 - 4 = 8 characters remain, which is more than
		// 4, so the result is "efKE" plus "..." when addDot is set.
		return text.substring(start, start + length) + (addDot ? "..." : "");
	}

	public static boolean isConfigBadgeVisibility(Context context, SharedPreferences pref) {
		// Any stored unread count, even "0", makes the badge show, because only the key's presence
		// is tested; a version status of "UPDATE" also shows it.
		return pref.getString(context.getString(R.string.unread_notice_count), null) != null
				|| pref.getString(context.getString(R.string.unread_help_count), null) != null
				|| "UPDATE".equals(pref.getString(context.getString(R.string.str_curr_version_status), null));
	}
}
