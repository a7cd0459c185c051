package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.handBack;
import static com.android.gameduihua.TestSupport.key;
import static com.android.gameduihua.TestSupport.launch;
import static com.android.gameduihua.TestSupport.prefs;
import static com.android.gameduihua.TestSupport.screen;
import static com.android.gameduihua.TestSupport.start;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Map;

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
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
	static final String REG = "com.google.android.c2dm.intent.REGISTRATION", RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Test
	public void splashRegistersAndTheTokenIsStored() {
		TestSupport.startServer();
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(store);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, new IntentFilter(Intent.ACTION_MAIN));
		Main main = start(Main.class, null);
		SplashActivity splash = launch(main, SplashActivity.class);
		waitUntil(() -> splash.findViewById(R.id.mv_loading2).isShown());
		handle();
		String id = GCMRegistrar.getRegistrationId(app()), k = key(R.string.gcm_registrationId);
		assertTrue(id.length() > 0);
		waitUntil(() -> id.equals(prefs().getString(k, null)));
		deliver(new Intent(REG).putExtra("unregistered", "pj"));
		assertFalse(prefs().contains(k));
	}

	@Test
	public void talkPushTappedStartsMainOrReachesItRunning() throws Exception {
		Main main = running();
		controller(main).pause().newIntent(push("talkNoti", null, "Push pj running line", null, null)).resume();
		Main running = main;
		waitUntil(() -> screen(running).contains("Push pj running line"));
		controller(main).pause().newIntent(push("infoNoti", "3", "Push pj info", "http://localhost:18931/web/setup/notice.htm", null)).resume();
		assertEquals(3, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		Intent tap = push("talkNoti", null, "Push pj talk line", null, null);
		assertEquals(Main.class.getName(), tap.getComponent().getClassName());
		assertTrue(screen(cold(tap)).contains("Push pj talk line"));
	}

	@Test
	public void infoPushOpensItsPageOnItsTab() {
		running();
		String[] tabs = {"0", "3", "4"};
		for (String t : tabs) {
			String url = "http://localhost:18931/web/setup/notice.htm?pj=" + t;
			Main main = cold(push("infoNoti", t, "Push pj info", url, null));
			assertEquals(Integer.parseInt(t), ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
			WebPopupActivity pop = launch(main, WebPopupActivity.class);
			assertEquals(url, shadowOf((WebView) pop.findViewById(R.id.wv_popup)).getLastLoadedUrl());
		}
	}

	@Test
	public void reviewPushTappedWhileRunningBringsItsBadges() throws Exception {
		Main main = running();
		Intent tap = push("reviewNoti", null, null, null, "25");
		assertEquals(20, tap.getIntExtra("gcm_review", -1));
		assertEquals(main.getResources().getStringArray(R.array.arr_badge_msg)[9], tap.getStringExtra("c2dm_msg"));
		Dialog before = ShadowDialog.getLatestDialog();
		controller(main).pause().newIntent(tap).resume();
		waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Y", prefs().getString(key(R.string.badge_review_ok_1), null));
		assertEquals("Y", prefs().getString(key(R.string.badge_review_ok_2), null));
	}

	@Test
	public void pushRules() {
		running();
		assertNull("no div", push(" ", null, "pj", null, null));
		assertNull("review count below 3, no msg", push("reviewNoti", null, null, null, "2"));
		assertNull("count not a number", push("reviewNoti", null, null, null, "x"));
		assertNull("unknown div", push("otherNoti", null, "pj", null, null));
		assertEquals(key(R.string.app_name), push("talkNoti", null, "pj", null, null).getStringExtra("c2dm_title"));
		prefs().edit().putString(key(R.string.str_config_toggle_noti), "N").commit();
		assertNull("notifications off", push("talkNoti", null, "pj", null, null));
	}

	// A user with English chosen, as AppStart gets there; Main is running after the tutorial.
	static Main running() {
		TestSupport.startServer();
		Main main = start(Main.class, null);
		SplashActivity splash = launch(main, SplashActivity.class);
		waitUntil(() -> splash.findViewById(R.id.mv_loading2).isShown());
		splash.findViewById(R.id.mv_loading2).performClick();
		LanguageActivity step1 = launch(splash, LanguageActivity.class);
		ViewFlipperActivity intro = launch(step1, ViewFlipperActivity.class);
		intro.findViewById(R.id.mv_viewflipper_skip).performClick();
		WarningActivity terms = launch(intro, WarningActivity.class);
		terms.findViewById(R.id.btn_warning_ok).performClick();
		handBack(terms, intro);
		handBack(intro, step1);
		step1.findViewById(R.id.icon_lang_arrow).performClick();
		handBack(step1, splash);
		LanguageActivity step2 = launch(splash, LanguageActivity.class);
		ListView list = (ListView) step2.findViewById(R.id.listview_lang_list);
		waitUntil(() -> list.getChildCount() > 1);
		list.getChildAt(0).findViewById(R.id.rl_lang).performClick();
		step2.findViewById(R.id.btn_language_done).performClick();
		handBack(step2, splash);
		LanguageActivity confirm = launch(splash, LanguageActivity.class);
		confirm.findViewById(R.id.btn_ok_from_main).performClick();
		handBack(confirm, splash);
		handBack(splash, main);
		TutorialActivity tutorial = launch(main, TutorialActivity.class);
		tutorial.findViewById(R.id.mv_tutorial).performClick();
		handBack(tutorial, main);
		return main;
	}

	// Main started by a tap while the app is not running: a new process, so its static tab fragments are new too.
	private static Main cold(Intent tap) {
		try {
			for (Class<?> c : new Class<?>[] {QuotesContentFragment.class, SettingContentFragment.class}) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, c.getDeclaredConstructor().newInstance());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Main main = start(Main.class, tap);
		SplashActivity splash = launch(main, SplashActivity.class);
		waitUntil(() -> splash.findViewById(R.id.mv_loading2).isShown());
		splash.findViewById(R.id.mv_loading2).performClick();
		handBack(splash, main);
		return main;
	}

	// The push service's message; returns the posted notification's tap intent, or null.
	private static Intent push(String div, String tab, String msg, String url, String reviews) {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		deliver(new Intent(RECEIVE).putExtra("div", div).putExtra("tab", tab).putExtra("title", (String) null)
				.putExtra("msg", msg).putExtra("url", url).putExtra("succeedReviewCount", reviews));
		Notification n = shadowOf(nm).getNotification(key(R.string.app_name), 332);
		return n == null ? null : shadowOf(n.contentIntent).getSavedIntent();
	}

	// Sends an intent as the push service would, and runs the service the receiver started.
	private static void deliver(Intent i) {
		app().sendBroadcast(i.setPackage(app().getPackageName()).addCategory(app().getPackageName()));
		handle();
	}

	private static void handle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent svc = shadowOf(app()).getNextStartedService();
		assertNotNull(svc);
		assertEquals(GCMIntentService.class.getName(), svc.getComponent().getClassName());
		Robolectric.buildIntentService(GCMIntentService.class, svc).create().handleIntent();
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<Main> controller(Main main) throws Exception {
		Field f = TestSupport.class.getDeclaredField("controllers");
		f.setAccessible(true);
		return ((Map<Object, ActivityController<Main>>) f.get(null)).get(main);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
