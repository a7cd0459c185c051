// Stand-in for the Facebook Android SDK: signs a local user in at once; no network.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	static final String USER_ID = "100000000000001";
	private static final long EXPIRES_IN = 5184000L;
	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	public Facebook(String appId) {}

	public Facebook(Context context, String appId) {}

	public void setAccessToken(String token) { accessToken = token; }

	public String getAccessToken() { return accessToken; }

	public void setAccessExpires(long time) { accessExpires = time; }

	public long getAccessExpires() { return accessExpires; }

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Unlike the SDK, no login dialog opens: a made-up token is set and onComplete runs at once on
	 * the caller's thread.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "local-fb-" + System.currentTimeMillis();
		accessExpires = System.currentTimeMillis() + EXPIRES_IN * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public void logout(Context context) {
		accessToken = null;
		accessExpires = 0;
	}

	/**
	 * Ignores graphPath and makes no network call, unlike the SDK.
	 */
	public String request(String graphPath) throws JSONException {
		return new JSONObject().put("id", USER_ID).put("name", "Local User")
				.put("birthday", "05/17/1990").put("gender", "male").toString();
	}
}
