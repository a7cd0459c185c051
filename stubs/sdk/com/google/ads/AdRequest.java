// Stand-in for the AdMob SDK's ad request: holds nothing.
package com.google.ads;

import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode { NO_FILL }

	/**
	 * Ignores the devices, so no test mode is set.
	 */
	public void setTestDevices(Set<String> testDevices) {}
}
