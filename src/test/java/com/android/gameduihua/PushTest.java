/*
 * Tests push handling end to end: an intent is broadcast as the push service would send it, the
 * receiver starts GCMIntentService, and handle runs that service synchronously. push returns the
 * tap intent of the notification that was posted, or null, so the rules can be checked without
 * Main. The tests then hand that intent to a running Main with newIntent, or start a new one from
 * it with startAgain, to check tabs, pages, chat lines and badges.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.controllerOf;
import static com.android.gameduihua.TestSupport.key;
import static com.android.gameduihua.TestSupport.launch;
import static com.android.gameduihua.TestSupport.pref;
import static com.android.gameduihua.TestSupport.prefs;
import static com.android.gameduihua.TestSupport.screen;
import static com.android.gameduihua.TestSupport.start;
import static com.android.gameduihua.TestSupport.startAgain;
import static com.android.gameduihua.TestSupport.startMain;
import static com.android.gameduihua.TestSupport.tabs;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The action strings the push service broadcasts for registration results and for messages.
	 */
	static final String REG = "com.google.android.c2dm.intent.REGISTRATION", RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Test
	public void splashRegistersAndTheTokenIsStored() {
		TestSupport.startServer();
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		// Adds an activity for the store package to the package manager, with the MAIN filter
		// added on the next line.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, new IntentFilter(Intent.ACTION_MAIN));
		Main main = start(Main.class, null);
		SplashActivity splash = launch(main, SplashActivity.class);
		// Once the second loading view shows, the splash has requested registration, so handle()
		// can run the started service.
		waitUntil(() -> splash.findViewById(R.id.mv_loading2).isShown());
		handle();
		String id = GCMRegistrar.getRegistrationId(app()), k = key(R.string.gcm_registrationId);
		assertTrue(id.length() > 0);
		// The token is saved on another thread, so the test waits for the preference instead of
		// checking at once.
		waitUntil(() -> id.equals(prefs().getString(k, null)));
		// An "unregistered" result clears the stored token.
		deliver(new Intent(REG).putExtra("unregistered", "pj"));
		assertFalse(prefs().contains(k));
	}

	@Test
	public void talkPushTappedStartsMainOrReachesItRunning() {
		Main main = startMain("English");
		// The log is cleared so that only analytics events from the pushes below are counted.
		ShadowLog.clear();
		for (String line : new String[] {"Push pj running line", "Push pj second line"}) {
			// Each push reaches the running Main as a new intent between pause and resume, as a
			// tapped notification would.
			controllerOf(main).pause().newIntent(push("talkNoti", null, line, null, null)).resume();
			waitUntil(() -> screen(main).contains(line));
		}
		int talk = 0;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			assertFalse(l.msg, l.msg.endsWith("/infoNoti"));
			if (l.msg.endsWith("/talkNoti")) talk++;
		}
		// Each talk push is tracked exactly once, and no info event is tracked for a talk push.
		assertEquals(2, talk);
		String url = "http://localhost:18931/web/setup/notice.htm?pj=running";
		controllerOf(main).pause().newIntent(push("infoNoti", "3", "Push pj info", url, null)).resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, tabs(main).getCurrentTab());
		// The info push switches to its tab and opens its URL in WebPopupActivity.
		assertEquals(url, shadowOf((WebView) launch(main, WebPopupActivity.class).findViewById(R.id.wv_popup)).getLastLoadedUrl());
		Intent tap = push("talkNoti", null, "Push pj talk line", null, null);
		assertEquals(Main.class.getName(), tap.getComponent().getClassName());
		// The same kind of tap, used to start Main anew, still shows the line.
		assertTrue(screen(startAgain(tap)).contains("Push pj talk line")); // tapped while the app is not running
	}

	@Test
	public void infoPushOpensItsPageOnItsTab() {
		startMain("English");
		String[] tabs = {"0", "3", "4"};
		for (String t : tabs) {
			String url = "http://localhost:18931/web/setup/notice.htm?pj=" + t;
			Main main = startAgain(push("infoNoti", t, "Push pj info", url, null));
			assertEquals(Integer.parseInt(t), tabs(main).getCurrentTab());
			WebPopupActivity pop = launch(main, WebPopupActivity.class);
			assertEquals(url, shadowOf((WebView) pop.findViewById(R.id.wv_popup)).getLastLoadedUrl());
		}
	}

	@Test
	public void reviewPushTappedWhileRunningBringsItsBadges() {
		Main main = startMain("English");
		Intent tap = push("reviewNoti", null, null, null, "25");
		// The test expects 25 succeeded reviews to be delivered as a gcm_review of 20, with entry
		// 9 of arr_badge_msg as the message.
		assertEquals(20, tap.getIntExtra("gcm_review", -1));
		assertEquals(main.getResources().getStringArray(R.array.arr_badge_msg)[9], tap.getStringExtra("c2dm_msg"));
		Dialog before = ShadowDialog.getLatestDialog();
		controllerOf(main).pause().newIntent(tap).resume();
		// The badge popup is shown after the intent is handled, so the wait is for a dialog other
		// than the one already present.
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Y", pref(R.string.badge_review_ok_1));
		assertEquals("Y", pref(R.string.badge_review_ok_2));
	}

	@Test
	public void pushRules() {
		startMain("English");
		assertNull("no div", push(" ", null, "pj", null, null));
		assertNull("review count below 3, no msg", push("reviewNoti", null, null, null, "2"));
		assertNull("count not a number", push("reviewNoti", null, null, null, "x"));
		assertNull("unknown div", push("otherNoti", null, "pj", null, null));
		assertEquals(key(R.string.app_name), push("talkNoti", null, "pj", null, null).getStringExtra("c2dm_title"));
		prefs().edit().putString(key(R.string.str_config_toggle_noti), "N").commit();
		// With notifications off, even a valid talk push posts nothing.
		assertNull("notifications off", push("talkNoti", null, "pj", null, null));
	}

	// The push service's message; returns the posted notification's tap intent, or null.
	private static Intent push(String div, String tab, String msg, String url, String reviews) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels earlier notifications, so that the lookup by tag and id sees only this message's
		// notification.
		nm.cancelAll();
		// title is null on purpose; pushRules expects the app name to be used instead.
		deliver(new Intent(RECEIVE).putExtra("div", div).putExtra("tab", tab).putExtra("title", (String) null)
				.putExtra("msg", msg).putExtra("url", url).putExtra("succeedReviewCount", reviews));
		Notification n = shadowOf(nm).getNotification(key(R.string.app_name), 332);
		return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
	}

	// Sends an intent as the push service would, and runs the service the receiver started.
	private static void deliver(Intent i) {
		// Setting the package and adding the app's package name as a category targets the app's
		// own receiver.
		app().sendBroadcast(i.setPackage(app().getPackageName()).addCategory(app().getPackageName()));
		handle();
	}

	private static void handle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent svc = shadowOf(app()).getNextStartedService();
		assertNotNull(svc);
		assertEquals(GCMIntentService.class.getName(), svc.getComponent().getClassName());
		// The started service is built and handleIntent is called directly on it, so its work is
		// finished before deliver returns.
		Robolectric.buildIntentService(GCMIntentService.class, svc).create().handleIntent();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
