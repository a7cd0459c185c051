/*
 * Robolectric tests for Main's Setting tab. They cover the tab and row badges fed by the server's
 * update.p counts, the version row, and the notice, help and company web pages. They also cover
 * the language row, the toggles and their effect on chat filtering, and the team pages that award
 * a badge. Tests post content to the test server, seed shared preferences, start Main through
 * TestSupport and switch to tab 4, where the Setting views live. Pages opened from a row are
 * followed with launch and closed with handBack, so the same Main is checked afterwards.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TalkTest.say;
import static com.android.gameduihua.TalkTest.teach;
import static com.android.gameduihua.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Setting tab: rows, badges, version, toggles, team pages, more apps.
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * A per-run suffix keeps posted texts and taught sentences apart from earlier runs against the
	 * same server: nanoTime modulo 1000000 is at most 999999, which is at most four base-36
	 * digits, for example "st" plus "lfls".
	 */
	static final String W = "st" + Long.toString(System.nanoTime() % 1000000, 36);

	@Test
	public void settingTab() throws Exception {
		// BI is the query string every setup page must carry: language code en and the package
		// name.
		String APP = key(R.string.str_app_url), BI = "?nc=en&bi=" + key(R.string.app_simsimi_package_name);
		post("/web/setup/notice.htm", "text=Notice+" + W);
		post("/web/setup/help.htm", "text=Help+" + W);
		// Old read dates make the splash count the notice and help posted above as unread.
		prefs().edit().putString(key(R.string.read_notice_lastdate), "20000101").putString(key(R.string.read_help_lastdate), "20000101").commit();
		// Marks the installed version as 0.9, so the version row offers an update.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		startMain("English");
		Main m = startAgain(null); // the next start: the splash asks update.p
		// Reads update.p directly to get the counts the splash received, which the row badges must
		// show.
		JSONObject up = new JSONObject(post("/app/update.p", "uid=x"));
		// The tab 4 badge shows while unread counts exist and hides while the tab is open; the end
		// of the test checks that it shows again after leaving.
		View tabBadge = tabs(m).getTabWidget().getChildTabViewAt(4).findViewById(R.id.tv_badge);
		assertTrue(tabBadge.isShown());
		tab(m, 4);
		assertFalse(tabBadge.isShown());
		assertEquals(up.getString("notice"), text(m, R.id.tv_config_notice_badge));
		assertEquals(up.getString("help"), text(m, R.id.tv_config_help_badge));
		assertTrue(screen(m).contains("Version | 0.9 | Update | N"));

		// The row gets a down and an up touch through the helper below, not performClick.
		touch(m.findViewById(R.id.tr_notice));
		SettingWebActivity web = launch(m, SettingWebActivity.class);
		assertEquals("NOTICE", text(web, R.id.tv_setting_web_title));
		// The WebView loads after the activity starts, so the test polls until any URL is recorded
		// before comparing it.
		waitUntil(() -> shadowOf((WebView) web.findViewById(R.id.webview_setting_web)).getLastLoadedUrl() != null);
		assertEquals(APP + "/web/setup/notice.htm" + BI, shadowOf((WebView) web.findViewById(R.id.webview_setting_web)).getLastLoadedUrl());
		web.onBackPressed();
		handBack(web, m);

		// Pressing the notice button hides its badge and removes the stored unread count.
		m.findViewById(R.id.btn_config_notice).performClick();
		assertFalse(m.findViewById(R.id.tv_config_notice_badge).isShown());
		assertFalse(prefs().contains(key(R.string.unread_notice_count)));
		// The version button opens the market page for the package name.
		m.findViewById(R.id.btn_config_version).performClick();
		assertEquals("market://details?id=" + key(R.string.app_simsimi_package_name), shadowOf(m).getNextStartedActivity().getDataString());
		tab(m, 0);
		assertTrue(tabBadge.isShown());
	}

	@Test
	public void rowsOpenTheirPages() throws Exception {
		Main m = startMain("English");
		String APP = key(R.string.str_app_url), BI = "?nc=en&bi=" + key(R.string.app_simsimi_package_name);
		tab(m, 4);
		assertTrue(screen(m).contains("Version | 1.0.0 | Latest version | Company"));
		assertFalse(m.findViewById(R.id.btn_config_version).isShown());
		// The more-apps WebView has already loaded its fixed URL once the tab shows.
		assertEquals(key(R.string.str_more_apps_url), shadowOf((WebView) m.findViewById(R.id.config_webview_more_apps)).getLastLoadedUrl());
		// The two arrays are parallel: pages[i] is the page path expected for rows[i].
		String[] pages = {"help", "company"};
		int[] rows = {R.id.tr_help, R.id.tr_company};
		for (int i = 0; i < 2; i++) {
			touch(m.findViewById(rows[i]));
			SettingWebActivity web = launch(m, SettingWebActivity.class);
			WebView wv = (WebView) web.findViewById(R.id.webview_setting_web);
			waitUntil(() -> shadowOf(wv).getLastLoadedUrl() != null);
			assertEquals(APP + "/web/setup/" + pages[i] + ".htm" + BI, shadowOf(wv).getLastLoadedUrl());
			web.onBackPressed();
			handBack(web, m);
		}
		touch(m.findViewById(R.id.tr_language));
		assertEquals(LanguageActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// With no active network, the notice row starts nothing and only shows the network error
		// toast.
		shadowOf(cm()).setActiveNetworkInfo(null);
		touch(m.findViewById(R.id.tr_notice));
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals(key(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void togglesStoreYNAndFilterSendsFt() throws Exception {
		// With the filter off, the taught reply comes back unchanged.
		teach(W + " rude", "damn " + W, "en");
		Main m = startMain("English");
		assertEquals("damn " + W, say(m, W + " rude"));
		tab(m, 4);
		// One click flips each toggle from its default: filter from N to Y, notifications and
		// sound from Y to N.
		for (int id : new int[] {R.id.toggle_filter, R.id.toggle_noti, R.id.toggle_sound}) m.findViewById(id).performClick();
		assertEquals("Y", pref(R.string.str_config_toggle_filter));
		assertEquals("N", pref(R.string.str_config_toggle_noti));
		assertEquals("N", pref(R.string.str_config_toggle_sound));
		tab(m, 0);
		// With the filter on, the same sentence gets the no-sentence response.
		assertEquals(key(R.string.str_chat_no_sentence_response), say(m, W + " rude"));
	}

	@Test
	public void teamPagesAwardOnlineBuddyOnce() {
		Main m = startMain("English");
		tab(m, 4);
		int bottle = prefs().getInt(key(R.string.my_bottle), 0);
		m.findViewById(R.id.mbtn_config_fb).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://www.facebook.com/exampleteam", i.getDataString());
		// The award popup appears after the page opens, so the test waits until one is showing.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog popup = ShadowDialog.getLatestDialog();
		assertNotNull(popup.findViewById(R.id.mv_badge_popup_icon));
		assertEquals("Y", pref(R.string.badge_online_buddy));
		// The bonus is entry 40 of arr_badge_bottle, and the total is capped at 195; for example,
		// 190 bottles plus a bonus of 10 store 195.
		int bonus = Integer.parseInt(m.getResources().getStringArray(R.array.arr_badge_bottle)[40]);
		assertEquals(Math.min(195, bottle + bonus), prefs().getInt(key(R.string.my_bottle), 0));
		popup.dismiss();

		m.findViewById(R.id.mbtn_config_twt).performClick();
		assertEquals("https://www.twitter.com/intent/user?screen_name=example_en", shadowOf(m).getNextStartedActivity().getDataString());
		// Waits more than 3.5 seconds without a popup: the badge is already earned, so the second
		// page adds no bottles.
		long t = System.currentTimeMillis();
		waitUntil(() -> System.currentTimeMillis() - t > 3500);
		assertFalse(popup.isShowing());
		assertEquals(Math.min(195, bottle + bonus), prefs().getInt(key(R.string.my_bottle), 0));
	}

	/**
	 * Dispatches a down and then an up event at (1,1) with times 0, so the view's touch handling
	 * runs instead of performClick.
	 */
	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
