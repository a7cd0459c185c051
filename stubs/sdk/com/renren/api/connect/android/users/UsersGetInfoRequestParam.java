// Stand-in for the Renren SDK's users.getInfo parameters; a null uid means the signed-in user.
package com.renren.api.connect.android.users;

public class UsersGetInfoRequestParam {
	public UsersGetInfoRequestParam(Long uid) {}
}
