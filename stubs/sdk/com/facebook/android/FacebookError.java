// Stand-in for the Facebook Android SDK's error type (unchecked).
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) { super(message); }
}
