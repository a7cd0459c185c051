// Stand-in for the Renren SDK's user record: the local stand-in user.
package com.renren.api.connect.android.users;

public class UserInfo {
	public long getUid() { return 200000001L; }

	public String getName() { return "Local User"; }

	public String getHeadurl() { return "http://localhost/head.png"; }

	public String getBirthday() { return "1990-05-17"; }

	public int getSex() { return 1; }
}
