/*
 * Robolectric tests for SNS login and the badge list screen. setUp starts Main in English. Tests
 * seed earned badges and tokens in preferences, then open BadgeListActivity either from Main's
 * menu or directly with extras. They drive its grid cells and popups through the tap and click
 * helpers. Login runs through AuthSNSLoginActivity and AuthSNSFinishActivity; restarting Main then
 * shows which network its session check passed to the tabs. Other tests cover using a badge as the
 * chat icon, sharing, the catch-up award of king badges, an empty badge table and a list task that
 * runs late.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.cm;
import static com.android.gameduihua.TestSupport.collected;
import static com.android.gameduihua.TestSupport.comeBack;
import static com.android.gameduihua.TestSupport.controllerOf;
import static com.android.gameduihua.TestSupport.earned;
import static com.android.gameduihua.TestSupport.key;
import static com.android.gameduihua.TestSupport.launch;
import static com.android.gameduihua.TestSupport.pref;
import static com.android.gameduihua.TestSupport.prefs;
import static com.android.gameduihua.TestSupport.screen;
import static com.android.gameduihua.TestSupport.text;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.android.gameduihua.auth.AuthSNSFinishActivity;
import com.android.gameduihua.auth.AuthSNSLoginActivity;
import com.android.gameduihua.util.DatabaseBadgeHandler;

// SNS login through the stand-ins and Main's session check; the badge list with its popup, Use, Share and catch-up.
@RunWith(RobolectricTestRunner.class)
public class SnsBadgeListTest {
	/**
	 * Main from setUp; tests restart or resume it to rerun its session check.
	 */
	Main main;

	@Before
	public void setUp() {
		main = TestSupport.startMain("English");
	}

	// What TabsFragment hands the tabs after its session check.
	private String authSns() {
		// Reads auth_sns from the arguments of the Talk fragment's target; it is null when no
		// session is active.
		return main.getSupportFragmentManager().findFragmentByTag("Talk").getTargetFragment().getArguments().getString("auth_sns");
	}

	static BadgeListActivity loaded(BadgeListActivity list) {
		// The details line is filled only after loading ends, so non-empty text marks the list as
		// loaded.
		waitUntil(() -> text(list.findViewById(R.id.tv_my_badge_details)).length() > 0);
		return list;
	}

	private BadgeListActivity openList() {
		// Opens the list through Main's options menu item, as the app does.
		shadowOf(main).clickMenuItem(R.id.hdw_menu_badge_list);
		return loaded(launch(main, BadgeListActivity.class));
	}

	// The grid cell of badge num (badge 40 is left out of the list).
	private static View cell(Activity list, int num) {
		// Cells are tagged "num,row,column", three to a row and counting from zero, and skipping
		// 40 shifts the later badges back one place: badge 39 is index 38, tag "39,12,2"; badge 41
		// is index 39, tag "41,13,0".
		int i = num < 40 ? num - 1 : num - 2;
		return list.getWindow().getDecorView().findViewWithTag(num + "," + i / 3 + "," + i % 3);
	}

	static Dialog tap(Activity list, int num) {
		cell(list, num).performClick();
		// Returns the newest dialog, which the cell click is expected to have shown.
		return ShadowDialog.getLatestDialog();
	}

	static String click(Dialog d, int id) {
		d.findViewById(id).performClick();
		// Idling lets the follow-up dialog appear; its message text is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message));
	}

	@Test
	public void snsLogin() {
		earned(R.string.badge_nudger);
		BadgeListActivity list = openList();
		Dialog share = tap(list, 39);
		// The popup's cancel button shares; with no session, it shows the login prompt instead.
		assertEquals(key(R.string.str_dialog_login_message), click(share, R.id.ll_icon_pop_btn_cancel));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
		AuthSNSLoginActivity login = launch(list, AuthSNSLoginActivity.class);
		login.findViewById(R.id.btn_facebook_login).performClick();
		AuthSNSFinishActivity done = launch(login, AuthSNSFinishActivity.class);
		assertTrue(screen(done).contains(key(R.string.str_auth_login_completed)));
		assertNotNull(pref(R.string.fb_access_token));
		// The stored expiry must lie in the future.
		assertTrue(prefs().getLong(key(R.string.fb_access_expires), 0) > System.currentTimeMillis());
		done.findViewById(R.id.btn_sns_finish_done).performClick();
		assertTrue(done.isFinishing());

		// Restarting Main reruns the session check, which now passes facebook to the tabs and to
		// the menu's intent.
		controllerOf(main).restart().resume();
		assertEquals("facebook", authSns());
		shadowOf(main).clickMenuItem(R.id.hdw_menu_badge_list);
		assertEquals("facebook", shadowOf(main).getNextStartedActivity().getStringExtra("auth_sns"));
	}

	@Test
	public void loginWithoutNetworkWithRenrenAndAnExpiredSession() {
		NetworkInfo net = cm().getActiveNetworkInfo();
		// With no network, the login button only toasts and starts nothing; the saved info is
		// restored afterwards.
		shadowOf(cm()).setActiveNetworkInfo(null);
		AuthSNSLoginActivity login = TestSupport.start(AuthSNSLoginActivity.class, null);
		login.findViewById(R.id.btn_facebook_login).performClick();
		assertEquals(key(R.string.str_network_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		shadowOf(cm()).setActiveNetworkInfo(net);

		login.findViewById(R.id.btn_facebook_login).performClick();
		assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra("result_login", false));
		// Backdating the expiry makes the next comeBack treat the facebook session as over:
		// auth_sns becomes null and the token is removed.
		prefs().edit().putLong(key(R.string.fb_access_expires), System.currentTimeMillis() - 1000).commit();
		comeBack(main);
		assertNull(authSns());
		assertNull(pref(R.string.fb_access_token));

		login = TestSupport.start(AuthSNSLoginActivity.class, null);
		login.findViewById(R.id.btn_renren_login).performClick();
		assertTrue(shadowOf(login).getNextStartedActivity().getBooleanExtra("result_login", false));
		assertNotNull(pref(R.string.rn_access_token));
		comeBack(main);
		// A stored renren token makes the session check pass renren.
		assertEquals("renren", authSns());
	}

	@Test
	public void badgeList() {
		earned(R.string.badge_nudger);
		BadgeListActivity list = openList();
		// 41 listed badges with one collected: 1/41 is about 2.4%, shown as 2%.
		assertEquals("Collected: 1/41 (2%)", text(list.findViewById(R.id.tv_my_badge_details)));
		// Every number from 1 to 42 has a cell except 40.
		for (int n = 1; n <= 42; n++) assertEquals(n != 40, cell(list, n) != null);
		// Badge 39's mark shows the _n drawable and badge 1 shows the _f drawable.
		View mark39 = ((ViewGroup) cell(list, 39).getParent()).getChildAt(1);
		assertEquals(R.drawable.badge_maniac_39_n, shadowOf(mark39.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.badge_basic_1_f, shadowOf(cell(list, 1).getBackground()).getCreatedFromResId());

		Dialog popup = tap(list, 39);
		// The popup title is entry num - 1 of arr_badge_title, and its message offers Use; OK
		// applies the badge.
		assertEquals(main.getResources().getStringArray(R.array.arr_badge_title)[38], text(popup.findViewById(R.id.tv_icon_pop_title)));
		assertTrue(text(popup.findViewById(R.id.tv_icon_pop_message)).startsWith("Use"));
		assertEquals(key(R.string.popup_badge_popup_completed), click(popup, R.id.ll_icon_pop_btn_ok));
		list.findViewById(R.id.btn_badge_list_close).performClick();
		// Restarting Main lets the chat pick up the applied badge.
		controllerOf(main).restart().resume();

		((TextView) main.findViewById(R.id.et_chat_input)).setText("whose icon " + System.nanoTime());
		main.findViewById(R.id.btn_chat_send).performClick();
		ListView talk = (ListView) main.findViewById(R.id.listview_chat);
		waitUntil(() -> talk.getChildCount() > 1);
		View user = talk.getChildAt(1).findViewById(R.id.img_chat_user_icon);
		assertEquals(R.drawable.badge_maniac_39_i, shadowOf(user.getBackground()).getCreatedFromResId());

		popup = tap(openList(), 39);
		// On a second visit the popup offers Disuse, and OK clears the current theme in the badge
		// table.
		assertTrue(text(popup.findViewById(R.id.tv_icon_pop_message)).startsWith("Disuse"));
		click(popup, R.id.ll_icon_pop_btn_ok);
		assertNull(new DatabaseBadgeHandler(main).getBadgeCurrentTheme());
	}

	@Test
	public void shareOnFacebookNotForRenrenAndOpenedAtABadge() {
		earned(R.string.badge_nudger);
		// A facebook token that is valid for one more hour counts as an active session.
		prefs().edit().putString(key(R.string.fb_access_token), "t8").putLong(key(R.string.fb_access_expires), System.currentTimeMillis() + 3600000).commit();
		// Started with num 39, the list opens that badge's popup by itself.
		BadgeListActivity list = loaded(TestSupport.start(BadgeListActivity.class,
				new Intent(main, BadgeListActivity.class).putExtra("auth_sns", "facebook").putExtra("num", 39)));
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(main.getResources().getStringArray(R.array.arr_badge_title)[38], text(popup.findViewById(R.id.tv_icon_pop_title)));
		assertEquals(key(R.string.popup_badge_to_share), click(popup, R.id.ll_icon_pop_btn_cancel));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message);
		// Sharing finishes later, so the test polls until the message turns into the completed
		// text.
		waitUntil(() -> key(R.string.popup_badge_popup_share_completed).equals(text(message)));

		// After a renren login, opening the list at badge 1 shows no new dialog.
		TestSupport.start(AuthSNSLoginActivity.class, null).findViewById(R.id.btn_renren_login).performClick();
		int shown = ShadowDialog.getShownDialogs().size();
		list = loaded(TestSupport.start(BadgeListActivity.class,
				new Intent(main, BadgeListActivity.class).putExtra("auth_sns", "renren").putExtra("num", 1)));
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// Under renren, share from badge 39 shows str_is_sns_renren_message instead of sharing.
		assertEquals(key(R.string.str_is_sns_renren_message), click(tap(list, 39), R.id.ll_icon_pop_btn_cancel));
	}

	@Test
	public void catchUpAwardsEveryKingAndTheKingOfAll() {
		earned(R.string.badge_talk_7, R.string.badge_teach_7, R.string.badge_review_7, R.string.badge_review_ok_6,
				R.string.badge_broken_record, R.string.badge_tiresome_teacher, R.string.badge_gasbag, R.string.badge_foul_mouthed,
				R.string.badge_good_friend, R.string.badge_file_boner, R.string.badge_faithful_friend, R.string.badge_nudger,
				R.string.badge_online_buddy);
		BadgeListActivity list = openList();
		// 14 of 41 is about 34.1%, shown as 34%.
		assertEquals("Collected: 14/41 (34%)", text(list.findViewById(R.id.tv_my_badge_details)));
		// These cell numbers must report collected after the catch-up.
		for (int n : new int[] { 28, 29, 30, 31, 32, 35, 39, 41, 42 }) assertTrue("badge " + n, collected(n));
		for (int k : new int[] { R.string.badge_king_of_talk, R.string.badge_king_of_teach, R.string.badge_king_of_review,
				R.string.badge_king_of_review_ok, R.string.badge_king_of_simsimi })
			assertEquals("Y", pref(k));
		assertEquals(60, prefs().getInt(key(R.string.my_bottle), 0));
	}

	// As the splash leaves it when it cannot fill the badge table.
	@Test
	public void emptyBadgeTableShowsTheErrorToast() throws Exception {
		new DatabaseBadgeHandler(main).deleteAllBadges(new String[] { "42" });
		TestSupport.start(BadgeListActivity.class, null);
		// The toast comes from the list's background load, so the test polls for it.
		waitUntil(() -> key(R.string.toast_badge_list_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	// The list's task runs after the screen is shown, as when another task of the app was still running.
	@Test
	public void listLoadsWhenItsTaskRunsAfterTheScreenIsShown() {
		List<Runnable> held = new ArrayList<Runnable>();
		// The AsyncTask shadow gets an executor that only stores the task; the default executor is
		// restored and the stored task then runs on a new thread, after the screen is up.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		BadgeListActivity list = TestSupport.start(BadgeListActivity.class, null);
		ShadowPausedAsyncTask.overrideExecutor(null);
		new Thread(held.get(0)).start();
		// 0/41 because nothing is earned in this test.
		assertEquals("Collected: 0/41 (0%)", text(loaded(list).findViewById(R.id.tv_my_badge_details)));
	}
}
