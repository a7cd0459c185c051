/*
 * Robolectric tests for the app start. Main opens the splash, which registers a user, fills the
 * badge table and default settings, and fetches update counts. On a first run the splash leads
 * through the language steps, the intro pages and the terms. A later test picks the language from
 * the Setting tab, first from the server and then offline from a cache. setUp starts the test
 * server and keeps the active network info, so tests can drop the network and restore it. Each
 * child activity is followed with launch and closed with handBack, so its parent sees the child's
 * result.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.cm;
import static com.android.gameduihua.TestSupport.handBack;
import static com.android.gameduihua.TestSupport.key;
import static com.android.gameduihua.TestSupport.launch;
import static com.android.gameduihua.TestSupport.post;
import static com.android.gameduihua.TestSupport.pref;
import static com.android.gameduihua.TestSupport.prefs;
import static com.android.gameduihua.TestSupport.screen;
import static com.android.gameduihua.TestSupport.startAgain;
import static com.android.gameduihua.TestSupport.tabs;
import static com.android.gameduihua.TestSupport.tapToStart;
import static com.android.gameduihua.TestSupport.text;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.gameduihua.util.DatabaseBadgeHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// The start and registration, the first-run language steps, the intro and terms, and the
// Setting tab's language choice.
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The application context and the network info at start, which tests put back after setting
	 * the network to null.
	 */
	Context app;
	NetworkInfo online;

	@Before
	public void setUp() {
		TestSupport.startServer();
		app = RuntimeEnvironment.getApplication();
		online = cm().getActiveNetworkInfo();
	}

	@Test
	public void firstRunRegistersSeedsBadgesAndDefaultsThenAsksLanguage() {
		Main main = TestSupport.start(Main.class, null);
		SplashActivity splash = tapToStart(main);
		SharedPreferences p = prefs();
		assertFalse(p.getString(key(R.string.uid), "").isEmpty());
		// Registration stores a uid and a uuid of 36 characters, the length of a hyphenated UUID
		// string.
		assertEquals(36, p.getString(key(R.string.uuid), "").length());
		DatabaseBadgeHandler db = new DatabaseBadgeHandler(app);
		assertEquals(42, db.getBadgeTotalCnt(new String[] {"-1", "1", "3"}));
		// Badge 42's title is entry 41 of arr_badge_title, so badge numbers count from 1.
		assertEquals(app.getResources().getStringArray(R.array.arr_badge_title)[41], db.getBadgeInfoByNum(new String[] {"42"}).getTitle());
		// Defaults are filter N, notifications Y, sound Y and version status LATEST.
		assertEquals("N Y Y LATEST", pref(R.string.str_config_toggle_filter) + " " + pref(R.string.str_config_toggle_noti) + " "
				+ pref(R.string.str_config_toggle_sound) + " " + pref(R.string.str_curr_version_status));
		assertFalse(p.contains(key(R.string.read_notice_lastdate))); // no language yet: no update.p
		Intent i = shadowOf(splash).getNextStartedActivity();
		assertEquals(LanguageActivity.class.getName(), i.getComponent().getClassName());
		// The language screen is started as step 1.
		assertTrue(i.getBooleanExtra("isFromMainStep1", false));
	}

	@Test
	public void laterStartLandsUpdateCountsAndShowsTutorialOnce() throws Exception {
		post("/web/setup/notice.htm", "text=StartTest+notice");
		post("/web/setup/help.htm", "text=StartTest+help");
		// A known uid with a language and an old notice date makes this a later start; UPDATE is
		// seeded so the test sees the splash rewrite it.
		prefs().edit().putString(key(R.string.uid), "startjobs").putString(key(R.string.lang_nc), "en")
				.putString(key(R.string.read_notice_lastdate), "20000101").putString(key(R.string.str_curr_version_status), "UPDATE").commit();
		// The notice count before the start is the lower bound for the stored unread count; the
		// count read afterwards is the upper bound.
		int notices = new JSONObject(post("/app/update.p", "uid=startjobs&lc=en")).getInt("notice");
		Main main = TestSupport.start(Main.class, null);
		SplashActivity splash = tapToStart(main);
		JSONObject u = new JSONObject(post("/app/update.p", "uid=startjobs&lc=en"));
		// Today in the default zone as yyyyMMdd, the form in which the read dates are stored.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		int unread = Integer.parseInt(pref(R.string.unread_notice_count)); // others may add notices meanwhile
		assertTrue(unread >= notices && unread <= u.getInt("notice"));
		assertEquals(today, pref(R.string.read_notice_lastdate));
		assertNull(pref(R.string.unread_help_count)); // help seen the first time: only its date
		assertEquals(today, pref(R.string.read_help_lastdate));
		// UPDATE only when the bundled version sorts before the server's version, compared as
		// strings.
		assertEquals(key(R.string.app_current_version).compareTo(u.getString("version")) < 0 ? "UPDATE" : "LATEST", pref(R.string.str_curr_version_status));
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
		handBack(splash, main);
		// The tutorial shows once: tapping it stores Y, and the next start launches nothing.
		TutorialActivity tutorial = launch(main, TutorialActivity.class);
		tutorial.findViewById(R.id.mv_tutorial).performClick();
		handBack(tutorial, main);
		assertEquals("Y", pref(R.string.str_chat_tutorial));

		Main again = startAgain(null);
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void noNetworkSplashSaysSoAndBackEndsTheApp() {
		shadowOf(cm()).setActiveNetworkInfo(null);
		Main main = TestSupport.start(Main.class, null);
		SplashActivity splash = launch(main, SplashActivity.class);
		// With no network the splash waits; after 5 seconds of clock time it shows the error,
		// hides tap-to-start and registers no uid.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TextView msg = (TextView) splash.findViewById(R.id.tv_network_msg);
		assertTrue(msg.isShown());
		assertEquals(key(R.string.str_network_error), text(msg));
		assertFalse(splash.findViewById(R.id.mv_loading2).isShown());
		assertNull(pref(R.string.uid));
		// Back on the splash passes back to Main, which then finishes.
		splash.onBackPressed();
		handBack(splash, main);
		assertTrue(main.isFinishing());
	}

	@Test
	@Config(qualifiers = "ja")
	public void firstRunLanguageIsKeptThenConfirmed() {
		TimeZone tz = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // no time zone of tz_names overrides the device
		try {
			// With the warning already stored as Y, step 1 launches no intro here.
			prefs().edit().putString(key(R.string.str_simsimi_warning), "Y").commit();
			Main main = TestSupport.start(Main.class, null);
			SplashActivity splash = tapToStart(main);
			LanguageActivity step1 = launch(splash, LanguageActivity.class);
			// Nothing is chosen yet, so step 1 shows the language error and its OK button only
			// toasts.
			assertTrue(screen(step1).contains(key(R.string.toast_language_error)));
			assertToast(step1, R.id.btn_ok_from_main);
			// The arrow leads to step 2, the list.
			step1.findViewById(R.id.icon_lang_arrow).performClick();
			handBack(step1, splash);

			LanguageActivity step2 = launch(splash, LanguageActivity.class);
			ListView list = (ListView) step2.findViewById(R.id.listview_lang_list);
			waitUntil(() -> list.getChildCount() > 1);
			// The list header and Done come first, then 日本語 for the ja locale, then English.
			assertTrue(screen(step2).startsWith("| 语言 | Done | 日本語 | English | "));
			assertToast(step2, R.id.btn_language_done);
			list.getChildAt(0).findViewById(R.id.rl_lang).performClick();
			step2.findViewById(R.id.btn_language_done).performClick();
			// The choice is held in the tmp_ keys; lang_nc stays unset until it is confirmed.
			assertEquals("ja 日本語 null", pref(R.string.tmp_lang_nc) + " " + pref(R.string.tmp_lang_vnc) + " " + pref(R.string.lang_nc));
			assertTrue(prefs().contains(key(R.string.tmp_lang_cnt)));
			handBack(step2, splash);

			LanguageActivity confirm = launch(splash, LanguageActivity.class);
			assertTrue(screen(confirm).contains("日本語"));
			confirm.findViewById(R.id.btn_ok_from_main).performClick();
			// Confirming copies the choice to lang_nc and lang_vnc and clears tmp_lang_nc.
			assertEquals("ja 日本語 null", pref(R.string.lang_nc) + " " + pref(R.string.lang_vnc) + " " + pref(R.string.tmp_lang_nc));
			handBack(confirm, splash);
			assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	@Test
	public void introPagesAndTermsDisagreeEndsFirstRunAgreeGoesOn() {
		Main main = TestSupport.start(Main.class, null);
		SplashActivity splash = tapToStart(main);
		LanguageActivity step1 = launch(splash, LanguageActivity.class);
		ViewFlipperActivity intro = launch(step1, ViewFlipperActivity.class);
		ViewFlipper flipper = (ViewFlipper) intro.findViewById(R.id.viewFlipper);
		View prev = intro.findViewById(R.id.mv_viewflipper_prev);
		intro.findViewById(R.id.mv_viewflipper_next).performClick();
		assertEquals(1, flipper.getDisplayedChild());
		// Prev shows only when the flipper is past the first page.
		assertTrue(prev.isShown());
		prev.performClick();
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(prev.isShown());
		// A swipe from x=300 to x=100 moves forward a page; the reverse swipe moves back.
		swipe(flipper, 300, 100);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(flipper, 100, 300);
		assertEquals(0, flipper.getDisplayedChild());
		intro.findViewById(R.id.mv_viewflipper_skip).performClick();
		WarningActivity terms = launch(intro, WarningActivity.class);
		// Ids are kept as strings so that each pair holds a view id and its page path.
		String[][] links = {{"" + R.id.tv_auth_proc_1_term_priv_link, "/web/rules/privacy.htm"}, {"" + R.id.tv_auth_proc_1_term_serv_link, "/web/rules/service.htm"}};
		for (String[] l : links) {
			terms.findViewById(Integer.parseInt(l[0])).performClick();
			// The intent that was started is replayed into a real WebPopupActivity to see what it
			// loads.
			WebPopupActivity page = TestSupport.start(WebPopupActivity.class, shadowOf(terms).getNextStartedActivity());
			assertEquals(key(R.string.str_app_url) + l[1], loadedUrl(page));
			page.findViewById(R.id.btn_popup_cls).performClick();
			assertTrue(page.isFinishing());
		}
		WebPopupActivity notice = TestSupport.start(WebPopupActivity.class, new Intent(app, WebPopupActivity.class));
		assertTrue(loadedUrl(notice).endsWith("&v=" + key(R.string.app_current_version))); // str_curr_version is "version"
		// Disagreeing ends the whole first run: each step hands its result back until Main
		// finishes, and the warning stays unset.
		terms.findViewById(R.id.btn_warning_cancel).performClick();
		handBack(terms, intro);
		handBack(intro, step1);
		handBack(step1, splash);
		handBack(splash, main);
		assertTrue(main.isFinishing());
		assertNull(pref(R.string.str_simsimi_warning));

		WarningActivity back = TestSupport.start(WarningActivity.class, new Intent(app, WarningActivity.class));
		// Back on the terms counts as cancel.
		back.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
		assertTrue(back.isFinishing());

		Main main2 = TestSupport.start(Main.class, null);
		SplashActivity splash2 = tapToStart(main2);
		LanguageActivity step1b = launch(splash2, LanguageActivity.class);
		ViewFlipperActivity intro2 = launch(step1b, ViewFlipperActivity.class);
		for (int i = 0; i < 5; i++) intro2.findViewById(R.id.mv_viewflipper_next).performClick(); // Next on the last page skips
		WarningActivity terms2 = launch(intro2, WarningActivity.class);
		terms2.findViewById(R.id.btn_warning_ok).performClick();
		assertEquals("Y", pref(R.string.str_simsimi_warning));
		handBack(terms2, intro2);
		handBack(intro2, step1b);
		// Agreeing returns to step 1, which stays open and now shows its OK button.
		assertFalse(step1b.isFinishing());
		assertTrue(step1b.findViewById(R.id.btn_ok_from_main).isShown());
	}

	@Test
	public void settingLanguageFromServerThenFromCacheOffline() {
		// Seeds a registered English user who has seen the tutorial, so Main goes straight to the
		// tabs.
		prefs().edit().putString(key(R.string.uid), "startjobs").putString(key(R.string.lang_nc), "en").putString(key(R.string.lang_vnc), "English")
				.putString(key(R.string.str_chat_tutorial), "Y").commit();
		Main main = startAgain(null);
		tabs(main).getTabWidget().getChildTabViewAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView row = (TextView) main.findViewById(R.id.tv_config_language_status);
		assertEquals("English", text(row));

		shadowOf(cm()).setActiveNetworkInfo(null);
		LanguageActivity lang = openLanguage(main);
		// Offline with no cache, the bundled list shows English names with a count of 0.
		assertTrue(screen(lang).contains("Japanese | (0)")); // no cache yet: the bundled list
		lang.onBackPressed();
		handBack(lang, main);

		shadowOf(cm()).setActiveNetworkInfo(online);
		lang = openLanguage(main);
		// Online, the server's names appear in their own language with a count; the match is kept
		// to compare with the offline cache below.
		Matcher m = Pattern.compile("日本語 \\| \\(\\d+\\)").matcher(screen(lang));
		assertTrue(screen(lang), m.find());
		ListView list = (ListView) lang.findViewById(R.id.listview_lang_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if ("日本語".equals(text(r.findViewById(R.id.lang_title)))) r.findViewById(R.id.rl_lang).performClick();
		}
		lang.findViewById(R.id.btn_language_done).performClick();
		assertEquals("ja 日本語", pref(R.string.lang_nc) + " " + pref(R.string.lang_vnc));
		handBack(lang, main);
		assertEquals("日本語", text(row));

		shadowOf(cm()).setActiveNetworkInfo(null);
		lang = openLanguage(main);
		// Offline again, the cached server list comes back with the chosen language checked.
		assertTrue(screen(lang).contains(m.group()));
		assertFalse(screen(lang).contains("Japanese"));
		ListView cached = (ListView) lang.findViewById(R.id.listview_lang_list);
		assertEquals("日本語", ((LangData) cached.getItemAtPosition(cached.getCheckedItemPosition())).getVnc());
	}

	/**
	 * Opens the language screen from the Setting row and waits until the list has more than one
	 * row.
	 */
	static LanguageActivity openLanguage(Main main) {
		main.findViewById(R.id.btn_config_language).performClick();
		LanguageActivity lang = launch(main, LanguageActivity.class);
		ListView list = (ListView) lang.findViewById(R.id.listview_lang_list);
		waitUntil(() -> list.getChildCount() > 1);
		return lang;
	}

	static void assertToast(Activity a, int button) {
		// Clearing toasts first means the assertion sees only the toast from this click.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		assertEquals(key(R.string.toast_language_error), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	/**
	 * Sends a down at x=from and an up at x=to, both at y=100, with no moves in between.
	 */
	static void swipe(View v, int from, int to) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 100, 0));
	}

	static String loadedUrl(WebPopupActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.wv_popup)).getLastLoadedUrl();
	}

	@Test
	public void doneRightAfterComingBackStoresTheLanguageShown() throws Exception {
		Main main = TestSupport.startMain("English");
		TestSupport.tab(main, 4);
		LanguageActivity lang = openLanguage(main);
		ListView list = (ListView) lang.findViewById(R.id.listview_lang_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			if ("français".equals(text(r.findViewById(R.id.lang_title)))) r.findViewById(R.id.rl_lang).performClick();
		}
		CountDownLatch busy = new CountDownLatch(1); // the list's task waits its turn until the tap is done
		// The blocking task occupies AsyncTask's serial executor, so the list reload that comeBack
		// queues runs only after busy is released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { busy.await(); } catch (InterruptedException e) { } });
		try {
			// comeBack resumes the screen while its reload is held back; Done must still store
			// français, the row shown as chosen.
			TestSupport.comeBack(lang);
			lang.findViewById(R.id.btn_language_done).performClick();
		} finally {
			// Released in finally so that a failure does not leave the serial executor blocked for
			// later tasks.
			busy.countDown();
		}
		assertEquals("fr français", pref(R.string.lang_nc) + " " + pref(R.string.lang_vnc));
	}
}
