// Stand-in for the Renren SDK: signs a local user in at once and keeps the session in its own preferences; no network.
package com.renren.api.connect.android;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.renren.api.connect.android.users.UserInfo;
import com.renren.api.connect.android.users.UsersGetInfoRequestParam;
import com.renren.api.connect.android.users.UsersGetInfoResponseBean;
import com.renren.api.connect.android.view.RenrenAuthListener;

public class Renren {
	private static final long EXPIRES_IN = 2592000L;
	private final SharedPreferences session;

	public Renren(String apiKey, String secret, String appId, Context context) {
		session = context.getSharedPreferences("renren_session", Context.MODE_PRIVATE);
	}

	public boolean isSessionKeyValid() {
		return session.getString("access_token", null) != null && System.currentTimeMillis() < session.getLong("expires", 0);
	}

	/**
	 * Unlike the SDK, no login dialog opens: a made-up token is saved and onComplete runs at once
	 * on the caller's thread.
	 */
	public void authorize(Activity activity, String[] permissions, RenrenAuthListener listener, int requestCode) {
		String token = "local-rn-" + System.currentTimeMillis();
		session.edit().putString("access_token", token).putLong("expires", System.currentTimeMillis() + EXPIRES_IN * 1000).commit();
		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", String.valueOf(EXPIRES_IN));
		listener.onComplete(values);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {}

	public void logout(Context context) {
		session.edit().clear().commit();
	}

	/**
	 * Ignores param and asks no server: the reply is always one fixed user.
	 */
	public UsersGetInfoResponseBean getUsersInfo(UsersGetInfoRequestParam param) {
		ArrayList<UserInfo> users = new ArrayList<UserInfo>();
		users.add(new UserInfo());
		return new UsersGetInfoResponseBean(users);
	}
}
