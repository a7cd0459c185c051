package com.android.gameduihua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

// Plays the host's part for the tests and the start: the server stand-in, the main looper, and
// the activities an activity asks for, with their results handed back.
public class TestSupport {

	public static void startServer() {
		try {
			StubServer.start();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static SharedPreferences prefs() {
		Context c = RuntimeEnvironment.getApplication();
		return c.getSharedPreferences(c.getString(R.string.str_shared_pref_name), Context.MODE_MULTI_PROCESS);
	}

	public static String key(int res) {
		return RuntimeEnvironment.getApplication().getString(res);
	}

	// Runs the main looper, its clock going with real time, until cond holds: the app's AsyncTasks
	// and server calls run on real threads.
	public static void waitUntil(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
				if (cond.call()) return;
				if (System.currentTimeMillis() > end) fail("timed out");
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<Activity, ActivityController<? extends Activity>>();
	private static final Map<Activity, Intent> intents = new WeakHashMap<Activity, Intent>();

	// Starts an activity as the host would, and shows it.
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controllers.put(c.get(), c);
		intents.put(c.get(), intent);
		return c.get();
	}

	// Starts the activity that parent asked for last, over parent, and returns it.
	public static <T extends Activity> T launch(Activity parent, Class<T> type) {
		Intent intent = shadowOf(parent).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		if (controllers.containsKey(parent) && !parent.isFinishing()) controllers.get(parent).pause().stop();
		return start(type, intent);
	}

	// Closes the finished child and hands its result back to parent, which comes to the front again.
	public static void handBack(Activity child, Activity parent) {
		assertTrue("not finished", child.isFinishing());
		controllers.get(child).pause().stop().destroy();
		ActivityController<? extends Activity> c = controllers.get(parent);
		c.restart();
		shadowOf(parent).receiveResult(intents.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		c.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The host's controller of an activity it started, to take it away and bring it back.
	public static ActivityController<? extends Activity> controllerOf(Activity a) {
		return controllers.get(a);
	}

	// A running Main after the first-run start as AppStart goes, with the language named lang.
	public static Main startMain(String lang) {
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
		ViewGroup list = (ViewGroup) step2.findViewById(R.id.listview_lang_list);
		waitUntil(() -> list.getChildCount() > 1);
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder sb = new StringBuilder();
			collect(list.getChildAt(i), sb);
			if ((sb + " ").contains("| " + lang + " ")) list.getChildAt(i).findViewById(R.id.rl_lang).performClick();
		}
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

	// The texts a person sees on the screen, in order.
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString().trim();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" | ").append(((TextView) v).getText());
		else if (v instanceof ImageView && v.getId() > 0) sb.append(" | [").append(v.getResources().getResourceEntryName(v.getId())).append("]");
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
