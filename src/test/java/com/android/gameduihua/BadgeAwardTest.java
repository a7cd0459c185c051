/*
 * Tests the badge awards Main makes outside the tabs. Each test starts a fresh English Main, then
 * drives it by seeding preferences or the badge database, by bringing Main back with comeBack, or
 * by delivering a gcm_review count as a new intent. It then reads the award from the latest badge
 * popup's icon resource, from the collected flags and from the stored bottle. The setUp listener
 * records every text set on the energy toast, so a test can check which bottle increases were
 * announced after the popup closed.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.collected;
import static com.android.gameduihua.TestSupport.comeBack;
import static com.android.gameduihua.TestSupport.controllerOf;
import static com.android.gameduihua.TestSupport.earned;
import static com.android.gameduihua.TestSupport.key;
import static com.android.gameduihua.TestSupport.post;
import static com.android.gameduihua.TestSupport.pref;
import static com.android.gameduihua.TestSupport.prefs;
import static com.android.gameduihua.TestSupport.text;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.android.gameduihua.util.DatabaseBadgeHandler;

// Badges Main awards beyond the tabs: review-OK from update.p or a push, kings, attendance, nudger.
@RunWith(RobolectricTestRunner.class)
public class BadgeAwardTest {
	Main main;
	/**
	 * Filled by the TextWatcher below; the list is never cleared, so each test checks with
	 * contains.
	 */
	List<String> toasts = new ArrayList<String>(); // the bottle toasts shown over the top bar

	@Before
	public void setUp() {
		main = TestSupport.startMain("English");
		((TextView) main.findViewById(R.id.tv_energy_toast)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable e) { toasts.add(e.toString()); }
		});
	}

	// The badge popup on screen shows this icon (0 when none shows).
	private int popupIcon() {
		Dialog d = ShadowDialog.getLatestDialog();
		View icon = d == null || !d.isShowing() ? null : d.findViewById(R.id.mv_badge_popup_icon);
		// The icon is identified by the drawable resource its background was created from, which
		// Robolectric's shadow records. A dialog that is missing or already dismissed reads as 0.
		return icon == null ? 0 : shadowOf(icon.getBackground()).getCreatedFromResId();
	}

	private void close() {
		ShadowDialog.getLatestDialog().findViewById(R.id.mv_badge_popup_close).performClick();
		// Closing may queue a follow-up popup or toast; idling the main looper lets those run
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int bottle() {
		return prefs().getInt(key(R.string.my_bottle), 0);
	}

	// A push with a review-OK count (reviewNoti) reaching Main.
	private void push(int count) {
		controllerOf(main).newIntent(new Intent(main, Main.class).putExtra("gcm_review", count));
		// Idling three seconds of main-looper time lets delayed popups that follow the intent
		// appear.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	@Test
	public void reviewOkBadgeFromUpdate() throws Exception {
		// Fresh uid and language suffixes keep the server's counts for this run apart from earlier
		// runs against the same server.
		String uid = pref(R.string.uid), lc = "x8" + System.nanoTime(), rater = "r8" + System.nanoTime();
		for (int i = 0; i < 3; i++) post("/app/aicr/teach.p", "uid=" + uid + "&lc=" + lc + "&req=q" + i + "&resp=a" + i);
		for (int i = 0; i < 3; i++) {
			String id = new JSONObject(post("/app/aicr/review.p", "uid=" + rater + "&lc=" + lc)).getString("id");
			// Each taught sentence is fetched and rated r=1 by a different user, which gives the
			// teacher three review-OKs.
			post("/app/aicr/review_report.p", "uid=" + rater + "&rid=" + id + "&r=1");
		}
		// A last date in the past makes the next start check review-OKs again instead of treating
		// today as already checked.
		prefs().edit().putString(key(R.string.badge_review_ok_lastdate), "20200101").commit(); // as a later start's splash seeds it
		comeBack(main);
		waitUntil(() -> popupIcon() == R.drawable.badge_basic_5_n);
		assertTrue(collected(5));
		close();
		assertTrue(toasts.contains("Energy bottle +2"));
		// 50 plus the announced 2 gives 52.
		assertEquals(52, bottle());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// One second after the close, the first-badge message follows in its own dialog.
		assertEquals(key(R.string.str_first_badge_for_popup), text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)));
	}

	@Test
	public void reviewOkTiersIncludeLowerOnesAndKingFollowsTheLast() {
		// A count of 2 awards nothing, so no popup shows.
		push(2);
		assertEquals(0, popupIcon());
		// 60 awards every tier it reaches in one step (5, 10 and 14, but not 18); the popup shows
		// the highest, and the bottle goes from 50 to 57.
		push(60);
		assertEquals(R.drawable.badge_advanced_14_n, popupIcon());
		assertTrue(collected(5) && collected(10) && collected(14) && !collected(18));
		assertEquals(57, bottle());
		close();
		assertTrue(toasts.contains("Energy bottle +7"));
		// Seeding 190 here, then expecting 195 after 700 review-OKs, shows the three higher tiers
		// add 5 between them.
		prefs().edit().putInt(key(R.string.my_bottle), 190).commit();
		push(700);
		assertEquals(R.drawable.badge_advanced_26_n, popupIcon());
		assertTrue(collected(18) && collected(22) && collected(26));
		assertEquals(195, bottle());
		close();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The king badge (31) pops up only after the last review-OK tier's popup is closed.
		assertEquals(R.drawable.badge_advanced_31_n, popupIcon());
		assertTrue(collected(31));
	}

	@Test
	public void kingOfAllAfterEverythingElseAndTheNextPopupHighlighted() {
		// The first award is closed so that the later popups can be read on their own.
		push(3);
		close();
		earned(R.string.badge_king_of_talk, R.string.badge_king_of_teach, R.string.badge_king_of_review,
				R.string.badge_king_of_review_ok, R.string.badge_broken_record, R.string.badge_tiresome_teacher, R.string.badge_gasbag,
				R.string.badge_foul_mouthed, R.string.badge_good_friend, R.string.badge_file_boner, R.string.badge_faithful_friend,
				R.string.badge_nudger, R.string.badge_online_buddy);
		comeBack(main);
		push(20);
		// With the other thirteen badges already earned, the popup for this award is highlighted.
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.mv_badge_popup_highlight).getVisibility());
		close();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Closing it brings badge 42 next, shown without the highlight, because it is the badge
		// earned for everything else.
		assertEquals(R.drawable.badge_maniac_42_n, popupIcon());
		assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.mv_badge_popup_highlight).getVisibility());
		assertTrue(collected(42));
		close();
		// Once 42 is held, a later award's popup is highlighted again.
		push(50);
		assertEquals(R.drawable.badge_advanced_14_n, popupIcon());
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.mv_badge_popup_highlight).getVisibility());
	}

	@Test
	public void progressRestoredFromCollectedBadgesWhenTheEnergyIsGone() throws Exception {
		DatabaseBadgeHandler db = new DatabaseBadgeHandler(main);
		BadgeData teach = db.getBadgeInfoByNum(new String[] { "27" });
		teach.setCollect("Y");
		// Marks badge 27 as collected directly in the badge database, as if it had been earned on
		// an earlier install.
		db.updateBadgeForCollect(teach, new String[] { "27", "N" });
		prefs().edit().remove(key(R.string.my_energy)).remove(key(R.string.my_bottle)).commit();
		comeBack(main);
		// With energy and bottle missing, comeBack rebuilds progress from the collected badges:
		// badge 27 alone yields a teach count of 1000 and a bottle of 55.
		assertEquals(1000, prefs().getInt(key(R.string.badge_teach_cnt), 0));
		assertEquals(55, bottle());
	}

	@Test
	public void attendanceForThreeSevenAndThirtyDaysInARow() {
		prefs().edit().putString(key(R.string.badge_review_ok_lastdate), "20200101").commit();
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String yesterday = new SimpleDateFormat("yyyyMMdd").format(Main.getYesterday(new Date()));
		int[][] steps = { { 2, R.drawable.badge_maniac_36_n }, { 6, R.drawable.badge_maniac_37_n }, { 29, R.drawable.badge_maniac_38_n } };
		int before = bottle();
		for (int[] s : steps) {
			// Yesterday as the last attendance day makes today's start extend the streak, so 2, 6
			// and 29 become 3, 7 and 30.
			prefs().edit().putString(key(R.string.attendance_last), yesterday).putInt(key(R.string.attendance_cnt), s[0]).commit();
			comeBack(main);
			waitUntil(() -> popupIcon() == s[1]);
			assertEquals(today, pref(R.string.attendance_last));
			close();
			comeBack(main); // again the same day: the streak stays
			long t = System.currentTimeMillis();
			// Waits two real seconds so that any award the second start might queue would have
			// appeared before the counts are checked.
			waitUntil(() -> System.currentTimeMillis() > t + 2000);
			assertEquals(s[0] + 1, prefs().getInt(key(R.string.attendance_cnt), 0));
			// Attendance badges leave the bottle where it was.
			assertEquals(before, bottle());
		}
		prefs().edit().remove(key(R.string.my_energy)).remove(key(R.string.my_bottle)).commit();
		// Rebuilding from collected badges, attendance ones included, must land on the same
		// bottle.
		comeBack(main); // the progress restore gives the same bottle
		assertEquals(before, bottle());
	}

	@Test
	public void nudgerAfterFifteenTapsOnTheUserIcon() {
		((TextView) main.findViewById(R.id.et_chat_input)).setText("nudge me " + System.nanoTime());
		main.findViewById(R.id.btn_chat_send).performClick();
		ListView list = (ListView) main.findViewById(R.id.listview_chat);
		// Child 1 is the row of the line just sent, which carries the user icon that is tapped
		// below.
		waitUntil(() -> list.getChildCount() > 1);
		View icon = list.getChildAt(1).findViewById(R.id.img_chat_user_icon);
		for (int i = 1; i <= 15; i++) {
			// The check runs before each touch, so the badge must not arrive before the fifteenth
			// tap.
			assertFalse(collected(39));
			icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(R.drawable.badge_maniac_39_n, popupIcon());
		assertTrue(collected(39));
	}
}
