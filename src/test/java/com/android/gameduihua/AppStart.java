package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.launch;
import static com.android.gameduihua.TestSupport.screen;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start (README): runs Main under Robolectric as its host would, starting the activities that
// Main and SplashActivity ask for and handing their results back, and prints each screen.
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		TestSupport.startServer();
		Main main = TestSupport.start(Main.class, null);
		SplashActivity splash = launch(main, SplashActivity.class);
		waitUntil(() -> splash.findViewById(R.id.mv_loading2).isShown());
		print("Splash", splash);
		splash.findViewById(R.id.mv_loading2).performClick();

		LanguageActivity step1 = launch(splash, LanguageActivity.class);
		ViewFlipperActivity intro = launch(step1, ViewFlipperActivity.class);
		print("Intro", intro);
		intro.findViewById(R.id.mv_viewflipper_skip).performClick();
		WarningActivity terms = launch(intro, WarningActivity.class);
		print("Terms", terms);
		terms.findViewById(R.id.btn_warning_ok).performClick();
		TestSupport.handBack(terms, intro);
		TestSupport.handBack(intro, step1);
		print("Language, step 1", step1);
		step1.findViewById(R.id.icon_lang_arrow).performClick();
		TestSupport.handBack(step1, splash);

		LanguageActivity step2 = launch(splash, LanguageActivity.class);
		ListView list = (ListView) step2.findViewById(R.id.listview_lang_list);
		waitUntil(() -> list.getChildCount() > 1);
		print("Language, step 2", step2);
		list.getChildAt(0).findViewById(R.id.rl_lang).performClick();
		step2.findViewById(R.id.btn_language_done).performClick();
		TestSupport.handBack(step2, splash);

		LanguageActivity confirm = launch(splash, LanguageActivity.class);
		print("Language, step 1", confirm);
		confirm.findViewById(R.id.btn_ok_from_main).performClick();
		TestSupport.handBack(confirm, splash);
		TestSupport.handBack(splash, main);

		TutorialActivity tutorial = launch(main, TutorialActivity.class);
		print("Tutorial", tutorial);
		tutorial.findViewById(R.id.mv_tutorial).performClick();
		TestSupport.handBack(tutorial, main);
		print("Main", main);
	}

	static void print(String name, android.app.Activity a) {
		System.out.println("[" + name + "] " + screen(a));
	}
}
