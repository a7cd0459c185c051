// Stand-in for the Facebook Android SDK's Util: parses a JSON reply.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {
	/**
	 * Unlike the SDK, an error reply or "false" raises no FacebookError here.
	 */
	public static JSONObject parseJson(String response) throws JSONException {
		return new JSONObject(response);
	}
}
