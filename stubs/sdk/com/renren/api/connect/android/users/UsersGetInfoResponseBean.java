// Stand-in for the Renren SDK's users.getInfo reply.
package com.renren.api.connect.android.users;

import java.util.ArrayList;

public class UsersGetInfoResponseBean {
	private final ArrayList<UserInfo> users;

	public UsersGetInfoResponseBean(ArrayList<UserInfo> users) { this.users = users; }

	public ArrayList<UserInfo> getUsersInfo() { return users; }
}
