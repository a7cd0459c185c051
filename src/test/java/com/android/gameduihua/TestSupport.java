/*
 * Robolectric harness shared by the tests and by AppStart: it starts StubServer, acts as the host
 * that starts activities and hands their results back, and pumps the main looper. start() builds
 * an activity through its ActivityController and keeps the controller and intent in weak maps;
 * launch() takes the intent a parent last asked for, stops the parent and starts the child;
 * handBack() destroys the finished child, restarts the parent, delivers the result and resumes it.
 * launch and handBack only work on activities made through start(), and must follow the app's own
 * order of startActivity and finish. screen() flattens the visible views into one string the tests
 * search.
 */
package com.android.gameduihua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.gameduihua.util.DatabaseBadgeHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

// Plays the host's part for the tests and the start: the server stand-in, the main looper, and
// the activities an activity asks for, with their results handed back.
public class TestSupport {

	/**
	 * Wraps StubServer.start's checked exception; post() and startMain() call this each time.
	 */
	public static void startServer() {
		try {
			StubServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static SharedPreferences prefs() {
		Context c = RuntimeEnvironment.getApplication();
		// The app's preference file, named by its own string resource, so tests read and write
		// what the app sees.
		return c.getSharedPreferences(c.getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
	}

	// The string stored under the key that res names, or null.
	public static String pref(int res) {
		return prefs().getString(key(res), null);
	}

	public static ConnectivityManager cm() {
		return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
	}

	public static String key(int res) {
		// Resource strings serve both as preference keys and as the texts tests expect on screen.
		return RuntimeEnvironment.getApplication().getString(res);
	}

	// Runs the main looper, its clock going with real time, until cond holds: the app's AsyncTasks
	// and server calls run on real threads.
	public static void waitUntil(Callable<Boolean> cond) {
		// A 20-second deadline in real time.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				// Each pass advances the main looper's clock 20 ms and runs what is due, checks
				// cond, then sleeps 20 ms so worker threads can post their results.
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
				if (cond.call()) return;
				// fail's AssertionError is an Error, not an Exception, so it passes the catch
				// below unwrapped.
				if (System.currentTimeMillis() > end) fail("timed out");
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Weak keys let destroyed activities be collected; an activity not built through start() has
	 * no entry, so controllerOf() gives null for it.
	 */
	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<Activity, ActivityController<? extends Activity>>();
	private static final Map<Activity, Intent> intents = new WeakHashMap<Activity, Intent>();

	// Starts an activity as the host would, and shows it.
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.put(c.get(), c);
		// Kept so handBack() can return the child's result together with the intent that started
		// it.
		intents.put(c.get(), intent);
		return c.get();
	}

	// Starts the activity that parent asked for last, over parent, and returns it.
	public static <T extends Activity> T launch(Activity parent, Class<T> type) {
		// Takes the next intent from the queue of started activities, so each call consumes one;
		// an empty queue fails the test.
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The parent is stopped, unless it is finishing or was not built through start().
		if (controllers.containsKey(parent) && !parent.isFinishing()) controllers.get(parent).pause().stop();
		return start(type, intent);
	}

	// Closes the finished child and hands its result back to parent, which comes to the front again.
	public static void handBack(Activity child, Activity parent) {
		assertTrue("not finished", child.isFinishing());
		// The child must have called finish(); it is destroyed before the parent comes back.
		controllers.get(child).pause().stop().destroy();
		ActivityController<? extends Activity> c = controllers.get(parent);
		// The result is delivered after restart and before resume, so onActivityResult runs before
		// onResume.
		c.restart();
		shadowOf(parent).receiveResult(intents.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The host's controller of an activity it started, to take it away and bring it back.
	public static ActivityController<? extends Activity> controllerOf(Activity a) {
		return controllers.get(a);
	}

	// Prints each screen startMain passes, as "[name] texts" (AppStart sets it).
	public static boolean show;

	public static void show(String name, Activity a) {
		if (show) System.out.println("[" + name + "] " + screen(a));
	}

	// As in a new process: the tabs' static fragments are made anew.
	public static void newProcess() {
		// Each fragment class keeps a static instance field; a fresh no-arg instance replaces it,
		// so state from an earlier test is gone, and a class without that field or constructor
		// makes this throw.
		try {
			for (Class<?> c : new Class<?>[] {TeachContentFragment.class, ReviewContentFragment.class, QuotesContentFragment.class, SettingContentFragment.class}) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, c.getDeclaredConstructor().newInstance());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Main asks for the splash; waits for "tap to start" and taps it.
	public static SplashActivity tapToStart(Main main) {
		SplashActivity splash = launch(main, SplashActivity.class);
		// The test taps mv_loading2 once the splash shows it.
		waitUntil(() -> splash.findViewById(R.id.mv_loading2).isShown());
		show("Splash", splash);
		splash.findViewById(R.id.mv_loading2).performClick();
		return splash;
	}

	// A later start in a new process, past the splash; tap: the intent Main gets (null: from the launcher).
	public static Main startAgain(Intent tap) {
		// The first-run steps are not repeated here; the splash is the only screen between start
		// and Main.
		newProcess();
		Main main = start(Main.class, tap);
		handBack(tapToStart(main), main);
		return main;
	}

	// A running Main in a new process after the first-run start, with the language named lang:
	// Main, Splash, Language step 1, intro, terms, step 2, step 1 again, Main, Tutorial.
	public static Main startMain(String lang) {
		newProcess();
		// Main starts with no intent, as from the launcher, and at once asks for the splash.
		startServer();
		Main main = start(Main.class, null);
		SplashActivity splash = tapToStart(main);
		LanguageActivity step1 = launch(splash, LanguageActivity.class);
		ViewFlipperActivity intro = launch(step1, ViewFlipperActivity.class);
		show("Intro", intro);
		intro.findViewById(R.id.mv_viewflipper_skip).performClick();
		WarningActivity terms = launch(intro, WarningActivity.class);
		show("Terms", terms);
		terms.findViewById(R.id.btn_warning_ok).performClick();
		handBack(terms, intro);
		handBack(intro, step1);
		show("Language, step 1", step1);
		// The arrow finishes step 1; back on the splash, it asks for step 2.
		step1.findViewById(R.id.icon_lang_arrow).performClick();
		handBack(step1, splash);
		LanguageActivity step2 = launch(splash, LanguageActivity.class);
		ViewGroup list = (ViewGroup) step2.findViewById(R.id.listview_lang_list);
		// Waits until the language list has more than one row.
		waitUntil(() -> list.getChildCount() > 1);
		show("Language, step 2", step2);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collect(list.getChildAt(i), sb);
			// The trailing space makes the match whole-word: lang "Kor" would not pick a row
			// reading "Korean"; every matching row is clicked.
			if ((sb + " ").contains("| " + lang + " ")) list.getChildAt(i).findViewById(R.id.rl_lang).performClick();
		}
		step2.findViewById(R.id.btn_language_done).performClick();
		handBack(step2, splash);
		// The splash asks for step 1 again to confirm; after its OK the splash finishes back to
		// Main, which then asks for the tutorial.
		LanguageActivity confirm = launch(splash, LanguageActivity.class);
		show("Language, step 1", confirm);
		confirm.findViewById(R.id.btn_ok_from_main).performClick();
		handBack(confirm, splash);
		handBack(splash, main);
		TutorialActivity tutorial = launch(main, TutorialActivity.class);
		show("Tutorial", tutorial);
		tutorial.findViewById(R.id.mv_tutorial).performClick();
		handBack(tutorial, main);
		return main;
	}

	// Pauses the activity and resumes it, as when a person comes back to it.
	public static void comeBack(Activity a) {
		// Pause then resume on the same controller; onStop does not run.
		controllerOf(a).pause().resume();
	}

	// POSTs body to the server stand-in at path; returns its answer.
	public static String post(String path, String body) throws Exception {
		startServer();
		// Plain HTTP to localhost on the port cut() also uses; setDoOutput makes this a POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18931" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes("UTF-8"));
		}
		// Any answer other than 200 fails the test.
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	public static TabHost tabs(Main m) {
		return (TabHost) m.findViewById(android.R.id.tabhost);
	}

	public static void tab(Main m, int i) {
		tabs(m).setCurrentTab(i);
		// Idles so the new tab's content is in place.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(View v) {
		// The view must be a TextView, else a ClassCastException.
		return ((TextView) v).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.findViewById(id));
	}

	public static boolean collected(int num) {
		// Reads the badge's collect flag from the app's badge database; only "Y" counts as
		// collected.
		return "Y".equals(new DatabaseBadgeHandler(RuntimeEnvironment.getApplication()).getBadgeInfoByNum(new String[] { "" + num }).getCollect());
	}

	// Marks these badge flags as earned.
	public static void earned(int... keys) {
		// Each key is committed on its own.
		for (int k : keys) prefs().edit().putString(key(k), "Y").commit();
	}

	// The texts a person sees on the screen, in order.
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		// trim drops the leading space, so the text starts with "| ".
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is not VISIBLE hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		// An empty TextView adds nothing; an ImageView shows as its id's resource name in
		// brackets, and one without an id (NO_ID is -1) is left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
		else if (v instanceof ImageView && v.getId() > 0) sb.append(" | [").append(v.getResources().getResourceEntryName(v.getId())).append("]");
		if (v instanceof ViewGroup) {
			// Children are visited in order, depth first, so texts come in view-tree order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
