/*
 * The entry test: it starts Main through TestSupport in English with screen printing turned on and
 * prints the resulting Main screen.
 */
package com.android.gameduihua;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start (README): runs Main under Robolectric as its host would, starting the activities that
// Main and SplashActivity ask for and handing their results back, and prints each screen.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		TestSupport.show = true;
		try {
			TestSupport.show("Main", TestSupport.startMain("English"));
		} finally {
			// Printing is turned off again in finally, so later tests stay quiet even if the start
			// fails.
			TestSupport.show = false;
		}
	}
}
