package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Setting tab (issue 7): rows, badges, version, toggles, team pages, more apps.
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {
	static final String W = "st" + Long.toString(System.nanoTime() % 1000000, 36);

	@Test
	public void settingTab() throws Exception {
		startServer();
		String APP = key(R.string.str_app_url), BI = "?nc=en&bi=" + key(R.string.app_simsimi_package_name);
		HttpConnection.OpenHttpConnection(APP + "/web/setup/notice.htm", "text=Notice+" + W, null);
		HttpConnection.OpenHttpConnection(APP + "/web/setup/help.htm", "text=Help+" + W, null);
		prefs().edit().putString(key(R.string.read_notice_lastdate), "20000101").putString(key(R.string.read_help_lastdate), "20000101").commit();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		Main m = main(true);
		JSONObject up = new JSONObject(HttpConnection.OpenHttpConnection(APP + "/app/update.p", "uid=x", null));
		View tabBadge = tabs(m).getTabWidget().getChildTabViewAt(4).findViewById(R.id.tv_badge);
		assertTrue(tabBadge.isShown());
		tab(m, 4);
		assertFalse(tabBadge.isShown());
		assertEquals(up.getString("notice"), text(m, R.id.tv_config_notice_badge));
		assertEquals(up.getString("help"), text(m, R.id.tv_config_help_badge));
		assertTrue(screen(m).contains("Version | 0.9 | Update | N"));

		touch(m.findViewById(R.id.tr_notice));
		SettingWebActivity web = launch(m, SettingWebActivity.class);
		assertEquals("NOTICE", text(web, R.id.tv_setting_web_title));
		waitUntil(() -> shadowOf((WebView) web.findViewById(R.id.webview_setting_web)).getLastLoadedUrl() != null);
		assertEquals(APP + "/web/setup/notice.htm" + BI, shadowOf((WebView) web.findViewById(R.id.webview_setting_web)).getLastLoadedUrl());
		web.onBackPressed();
		handBack(web, m);

		m.findViewById(R.id.btn_config_notice).performClick();
		assertFalse(m.findViewById(R.id.tv_config_notice_badge).isShown());
		assertFalse(prefs().contains(key(R.string.unread_notice_count)));
		m.findViewById(R.id.btn_config_version).performClick();
		assertEquals("market://details?id=" + key(R.string.app_simsimi_package_name), shadowOf(m).getNextStartedActivity().getDataString());
		tab(m, 0);
		assertTrue(tabBadge.isShown());
	}

	@Test
	public void rowsOpenTheirPages() throws Exception {
		Main m = main(false);
		String APP = key(R.string.str_app_url), BI = "?nc=en&bi=" + key(R.string.app_simsimi_package_name);
		tab(m, 4);
		assertTrue(screen(m).contains("Version | 1.0.0 | Latest version | Company"));
		assertFalse(m.findViewById(R.id.btn_config_version).isShown());
		assertEquals(key(R.string.str_more_apps_url), shadowOf((WebView) m.findViewById(R.id.config_webview_more_apps)).getLastLoadedUrl());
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
		shadowOf(m.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		touch(m.findViewById(R.id.tr_notice));
		assertNull(shadowOf(m).getNextStartedActivity());
		assertEquals(key(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void togglesStoreYNAndFilterSendsFt() throws Exception {
		teach(W + " rude", "damn " + W);
		Main m = main(false);
		assertEquals("damn " + W, talk(m, W + " rude"));
		tab(m, 4);
		for (int id : new int[] {R.id.toggle_filter, R.id.toggle_noti, R.id.toggle_sound}) m.findViewById(id).performClick();
		assertEquals("Y", prefs().getString(key(R.string.str_config_toggle_filter), null));
		assertEquals("N", prefs().getString(key(R.string.str_config_toggle_noti), null));
		assertEquals("N", prefs().getString(key(R.string.str_config_toggle_sound), null));
		tab(m, 0);
		assertEquals(key(R.string.str_chat_no_sentence_response), talk(m, W + " rude"));
	}

	@Test
	public void teamPagesAwardOnlineBuddyOnce() {
		Main m = main(false);
		tab(m, 4);
		int bottle = prefs().getInt(key(R.string.my_bottle), 0);
		m.findViewById(R.id.mbtn_config_fb).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://www.facebook.com/exampleteam", i.getDataString());
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog popup = ShadowDialog.getLatestDialog();
		assertNotNull(popup.findViewById(R.id.mv_badge_popup_icon));
		assertEquals("Y", prefs().getString(key(R.string.badge_online_buddy), null));
		int bonus = Integer.parseInt(m.getResources().getStringArray(R.array.arr_badge_bottle)[40]);
		assertEquals(Math.min(195, bottle + bonus), prefs().getInt(key(R.string.my_bottle), 0));
		popup.dismiss();

		m.findViewById(R.id.mbtn_config_twt).performClick();
		assertEquals("https://www.twitter.com/intent/user?screen_name=example_en", shadowOf(m).getNextStartedActivity().getDataString());
		long t = System.currentTimeMillis();
		waitUntil(() -> System.currentTimeMillis() - t > 3500);
		assertFalse(popup.isShowing());
		assertEquals(Math.min(195, bottle + bonus), prefs().getInt(key(R.string.my_bottle), 0));
	}

	static TabHost tabs(Main m) {
		return (TabHost) m.findViewById(android.R.id.tabhost);
	}

	static void tab(Main m, int i) {
		tabs(m).setCurrentTab(i);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	// Sends a sentence on the Talk tab and returns the reply row's text.
	static String talk(Main m, String s) {
		ListView l = (ListView) m.findViewById(R.id.listview_chat);
		int n = l.getAdapter().getCount();
		((EditText) m.findViewById(R.id.et_chat_input)).setText(s);
		m.findViewById(R.id.btn_chat_send).performClick();
		waitUntil(() -> l.getAdapter().getCount() > n);
		return ((ChatData) l.getAdapter().getItem(n)).getSentence_response();
	}

	static void teach(String req, String resp) throws Exception {
		startServer();
		HttpsConnection.OpenHttpsConnection(key(R.string.str_app_url_ssl) + "/app/aicr/teach.p",
				"req=" + req.replace(' ', '+') + "&resp=" + resp.replace(' ', '+') + "&uid=t7&lc=en&os=android&av=1.0.0", null);
	}

	// A running Main in English, started as AppStart does (first run); again: then started once more,
	// as the next start of the app, so the splash asks update.p. The tab singletons start fresh, as in
	// a new process.
	static Main main(boolean again) {
		try {
			for (Class<?> c : new Class<?>[] {TeachContentFragment.class, ReviewContentFragment.class, QuotesContentFragment.class, SettingContentFragment.class}) {
				java.lang.reflect.Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, c.getDeclaredConstructor().newInstance());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		startServer();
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
		if (!again) return main;
		Main next = start(Main.class, null);
		SplashActivity s = launch(next, SplashActivity.class);
		waitUntil(() -> s.findViewById(R.id.mv_loading2).isShown());
		s.findViewById(R.id.mv_loading2).performClick();
		handBack(s, next);
		return next;
	}
}
