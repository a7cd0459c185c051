/*
 * Robolectric tests for a bound badge service, the blank activity, the ad banners and the splash
 * screen's interstitial and page-view logging. The service test binds through the interface stub,
 * drives the counter through setControl and reads the broadcasts that the shadow application
 * recorded. The screen tests start activities through the TestSupport helpers. They then idle the
 * main looper so that posted work runs before the assertions.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.launch;
import static com.android.gameduihua.TestSupport.screen;
import static com.android.gameduihua.TestSupport.start;
import static com.android.gameduihua.TestSupport.tapToStart;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServiceAdsTest {

	@Test
	public void badgeServiceCountsWhileRunningAndBroadcastsRecovery() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BadgeService s = Robolectric.buildService(BadgeService.class).create().get();
		// onBind returns the service's binder, and asInterface wraps it so the test calls the same
		// interface a client would.
		IBadgeService b = IBadgeService.Stub.asInterface(s.onBind(new Intent(app, BadgeService.class)));
		b.setInterval(100);
		b.setMaximum(240);
		b.setAlarm(true);
		// The short sleep gives a counting thread time to run; with control still off, the
		// interval must keep the value just set.
		Thread.sleep(50);
		assertEquals("stopped: no counting", 100, b.getInteval());
		b.setControl(true);
		// Polls until the service turns control off by itself; after that the interval reads 240,
		// the maximum set above.
		waitUntil(() -> !b.getControl());
		// Idling the main looper delivers work the service posted there before the broadcast
		// intents are inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(240, b.getInteval());
		List<String> sent = new ArrayList<String>();
		// Keeps only the recovery alarm broadcasts, each rendered as its energy extra and its
		// alarm extra; a missing alarm extra renders as null.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("simsimi.badge.recovery.alarm".equals(i.getAction())) sent.add(i.getIntExtra("recovery_energy", 0) + " " + i.getExtras().get("recovery_alarm"));
		// Exactly two recovery broadcasts in this order: the first has no alarm extra, the second
		// carries it as true.
		assertEquals("[4 null, 195 true]", sent.toString());
		b.setControl(false);
		// Turning control off makes the interval read 0.
		assertEquals(0, b.getInteval());
		s.onUnbind(null);
	}

	@Test
	public void emptyActivityOpensBlankAndStaysOnBack() {
		EmptyActivity a = start(EmptyActivity.class, null);
		assertEquals("", screen(a));
		// Back is handled without finishing the activity.
		a.onBackPressed();
		assertFalse(a.isFinishing());
	}

	@Test
	public void bannersInflateAndGetNoAd() {
		TestSupport.startServer();
		Main main = start(Main.class, null);
		LanguageActivity lang = launch(tapToStart(main), LanguageActivity.class);
		// as the Setting notice row and the Talk menu start them
		SettingWebActivity web = start(SettingWebActivity.class, new Intent().putExtra("view_type", "NOTICE"));
		ChatShareActivity share = start(ChatShareActivity.class, new Intent());
		// Idling lets the banners' posted load attempts run; each one must end with no ad ready
		// and no activity closed.
		shadowOf(Looper.getMainLooper()).idle();
		for (Activity a : new Activity[] {main, lang, web, share}) {
			AdView ad = (AdView) a.findViewById(R.id.adView);
			assertFalse(a.getLocalClassName(), ad.isReady());
			assertFalse(a.isFinishing());
		}
	}

	@Test
	public void splashInterstitialHasNoAdAndPageViewsAreLogged() {
		TestSupport.startMain("English");
		SplashActivity splash = launch(start(Main.class, null), SplashActivity.class);
		// Waits until the splash has posted message 0 on adReceiveHandler, then advances the clock
		// 100 ms so the message is handled.
		waitUntil(() -> splash.adReceiveHandler.hasMessages(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue("tap to start at the first check", splash.findViewById(R.id.mv_loading2).isShown());
		int launches = 0, visitors = 0;
		// appLaunch may follow any path, while newVisitor must follow exactly one segment after
		// /android/, because [^/]+ cannot cross a slash.
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
			if (l.msg.matches("pageview /android/.+/appLaunch")) launches++;
			if (l.msg.matches("pageview /android/[^/]+/newVisitor")) visitors++;
		}
		// startMain and the start above each log one launch.
		assertEquals(2, launches);
		assertEquals("only the first start registers", 1, visitors);
	}
}
