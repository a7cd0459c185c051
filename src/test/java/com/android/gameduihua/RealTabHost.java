/*
 * Registers Robolectric shadows for TabHost and its TabSpec that override nothing, so tests run
 * the framework's own tab code.
 */
package com.android.gameduihua;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

// Lets the real TabHost run: Robolectric's own shadow of it switches no tab content.
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
