// Stand-in for the Facebook Android SDK's async runner: answers on a worker thread; a post gets a local id.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import android.os.Bundle;

public class AsyncFacebookRunner {
	private final Facebook fb;

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) { this.fb = fb; }

	/**
	 * Unlike the SDK, no Graph call is made: path, params and method are ignored and only a
	 * made-up post id returns.
	 */
	public void request(String graphPath, Bundle params, String httpMethod, final RequestListener listener, final Object state) {
		new Thread() {
			public void run() {
				if (fb.isSessionValid())
					listener.onComplete("{\"id\":\"" + Facebook.USER_ID + "_" + System.currentTimeMillis() + "\"}", state);
				else
					listener.onFacebookError(new FacebookError("session is not valid"), state);
			}
		}.start();
	}
}
