/*
 * Robolectric tests of Main's Teach and Review tabs, run after TestSupport.startMain and driven
 * through TalkTest's helpers. Teach checks the login step, the send and confirm dialogs, the
 * energy left, badge 6 and that the taught pair then answers in Talk, plus refusals for empty
 * fields, a mismatched language and low energy. Review works on pairs taught under a language code
 * made from W, so only those items come up; it checks the yes and hmm reports, Back on the result,
 * badge 3, the end message and the teacher's count kept by the server.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TalkTest.W;
import static com.android.gameduihua.TalkTest.away;
import static com.android.gameduihua.TalkTest.badge;
import static com.android.gameduihua.TalkTest.dialog;
import static com.android.gameduihua.TalkTest.ok;
import static com.android.gameduihua.TalkTest.say;
import static com.android.gameduihua.TalkTest.shown;
import static com.android.gameduihua.TestSupport.handBack;
import static com.android.gameduihua.TestSupport.key;
import static com.android.gameduihua.TestSupport.launch;
import static com.android.gameduihua.TestSupport.post;
import static com.android.gameduihua.TestSupport.pref;
import static com.android.gameduihua.TestSupport.prefs;
import static com.android.gameduihua.TestSupport.screen;
import static com.android.gameduihua.TestSupport.startMain;
import static com.android.gameduihua.TestSupport.tab;
import static com.android.gameduihua.TestSupport.text;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.android.gameduihua.auth.AuthSNSLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeachReviewTest {

	@Test
	public void teach() throws Exception {
		Main m = startMain("English");
		tab(m, 1);
		// Without a login, Send asks to log in first; OK on that dialog starts
		// AuthSNSLoginActivity.
		fill(m, W + " ask", W + " answer");
		ok(R.string.str_dialog_login_title);
		AuthSNSLoginActivity login = launch(m, AuthSNSLoginActivity.class);
		// The Facebook button finishes the login screen; after its result reaches Main the same
		// pair is sent again.
		login.findViewById(R.id.btn_facebook_login).performClick();
		handBack(login, m);
		fill(m, W + " ask", W + " answer");
		ok(R.string.dialog_teach_send_title);
		// The send runs off the main thread; its result dialog has the confirm title and a message
		// starting Taught.
		waitUntil(() -> ("" + shown(R.id.tv_dialog_message)).startsWith("Taught"));
		ok(R.string.dialog_teach_confirm_title);
		// The energy shown after teaching, then badge 6's popup, which leaves 52 bottles.
		assertEquals("45", text(m, R.id.tv_top_my_energy));
		badge(m, 6, 52);
		tab(m, 0);
		say(m, W + " ask");
		// The pair just taught is now Main's reply in Talk.
		assertTrue(screen(m).contains(W + " ask | [img_chat_user_icon] | [img_chat_bot_icon] | " + W + " answer"));
	}

	// Empty fields, the language check, Back on the result, too little energy, the menu's Clear.
	@Test
	public void teachRules() throws Exception {
		Main m = startMain("English");
		tab(m, 1);
		fill(m, "", W);
		assertEquals(key(R.string.toast_teach_request), ShadowToast.getTextOfLatestToast());
		// A response of one space is refused like an empty one.
		fill(m, W, " ");
		assertEquals(key(R.string.toast_teach_response), ShadowToast.getTextOfLatestToast());
		// A Facebook token that expires a minute from now; after away() resumes Main, Send no
		// longer asks to log in.
		prefs().edit().putString(key(R.string.fb_access_token), "t").putLong(key(R.string.fb_access_expires), System.currentTimeMillis() + 60000).commit();
		away(m);
		// A Korean response with English chosen brings the language dialog; its OK goes on, and
		// the second OK is on the dialog that follows.
		fill(m, W + " hi", "안녕하세요");
		ok(R.string.dialog_teach_send_title);
		waitUntil(() -> key(R.string.dialog_teach_detect_title).equals(shown(R.id.tv_dialog_title)));
		assertTrue(shown(R.id.tv_dialog_message).contains("Input : Korean"));
		dialog().findViewById(R.id.btn_dialog_ok).performClick();
		dialog().findViewById(R.id.btn_dialog_ok).performClick();
		waitUntil(() -> ("" + shown(R.id.tv_dialog_message)).startsWith("Taught"));
		// Back on the result does what OK did in teach(): the same energy and badge 6.
		dialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("45", text(m, R.id.tv_top_my_energy));
		badge(m, 6, 52);

		// With energy 4, Send shows the lack-of-energy popup instead of sending.
		prefs().edit().putInt(key(R.string.my_energy), 4).commit();
		fill(m, W + " hi", W + " low");
		assertEquals(key(R.string.str_energy_pop_lack_of_energy_title), shown(R.id.tv_energy_pop_cont_title));
		shadowOf(m).clickMenuItem(R.id.hdw_menu_teach_clear);
		assertEquals("", text(m, R.id.tv_teach_request) + text(m, R.id.tv_teach_response));
	}

	@Test
	public void review() throws Exception {
		Main m = startMain("English");
		// A language code of its own, so the review list holds only the pair taught here.
		String lc = "r" + W;
		TalkTest.teach(W + " q", W + " review me", lc);
		// With badge_review_cnt at 2, this review is the one that brings badge 3.
		prefs().edit().putString(key(R.string.lang_nc), lc).putInt(key(R.string.badge_review_cnt), 2).commit();
		openReview(m);
		// Opening Review started nothing more after the tutorial.
		assertNull(shadowOf(m).getNextStartedActivity());
		m.findViewById(R.id.btn_review_yes).performClick();
		assertEquals(key(R.string.dialog_review_report_sentence), shown(R.id.tv_dialog_message));
		dialog().findViewById(R.id.btn_dialog_ok).performClick();
		waitUntil(() -> key(R.string.dialog_review_report_confirm_sentence).equals(shown(R.id.tv_dialog_message)));
		dialog().findViewById(R.id.btn_dialog_ok).performClick();
		assertEquals("48", text(m, R.id.tv_top_my_energy));
		badge(m, 3, 52);
		// With its one item done, Review shows the end message.
		waitUntil(() -> m.findViewById(R.id.tv_review_final).isShown());
		assertEquals(key(R.string.str_review_final_0_sentence), text(m, R.id.tv_review_final));
		// The server's record for the teacher's uid counts one successful review.
		assertTrue(post("/app/update.p", "uid=" + W + lc).contains("\"succeedReviewCount\":\"1\""));
	}

	// Back on the result does what OK does (cost, next item); too little energy brings the popup.
	@Test
	public void reviewRules() throws Exception {
		Main m = startMain("English");
		String lc = "s" + W;
		TalkTest.teach(W + " q1", W + " first", lc);
		TalkTest.teach(W + " q2", W + " second", lc);
		prefs().edit().putString(key(R.string.lang_nc), lc).commit();
		openReview(m);
		m.findViewById(R.id.btn_review_hmm).performClick();
		// OK on the hmm dialog sends the review; Back on the result then loads the next item, as
		// OK would.
		dialog().findViewById(R.id.btn_dialog_ok).performClick();
		waitUntil(() -> key(R.string.dialog_review_report_confirm_sentence).equals(shown(R.id.tv_dialog_message)));
		dialog().onBackPressed();
		waitUntil(() -> (W + " second").equals(text(m, R.id.tv_review_response)));
		assertEquals("48", text(m, R.id.tv_top_my_energy));
		// badge_review_cnt counted the one review.
		assertEquals(1, prefs().getInt(key(R.string.badge_review_cnt), 0));

		// With energy 1, No brings the lack-of-energy popup.
		prefs().edit().putInt(key(R.string.my_energy), 1).commit();
		m.findViewById(R.id.btn_review_no).performClick();
		assertEquals(key(R.string.str_energy_pop_lack_of_energy_title), shown(R.id.tv_energy_pop_cont_title));
	}

	// Fills Teach's two fields and taps Send.
	static void fill(Main m, String req, String resp) {
		((TextView) m.findViewById(R.id.tv_teach_request)).setText(req);
		((TextView) m.findViewById(R.id.tv_teach_response)).setText(resp);
		// Idles so the toasts and dialogs the tap sets off are in place before the caller checks
		// them.
		m.findViewById(R.id.btn_teach_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Opens Review: its tutorial comes first (review mode), Skip closes it, then the first item loads.
	static void openReview(Main m) {
		tab(m, 2);
		// The first visit to Review starts the flipper with review_tutorial set; Skip finishes it
		// and the flag is stored as Y.
		ViewFlipperActivity tutorial = launch(m, ViewFlipperActivity.class);
		assertTrue(tutorial.getIntent().getBooleanExtra("review_tutorial", false));
		tutorial.findViewById(R.id.mv_viewflipper_skip).performClick();
		handBack(tutorial, m);
		assertEquals("Y", pref(R.string.review_tutorial));
		// Waits for the first item's response from the server.
		waitUntil(() -> text(m, R.id.tv_review_response).length() > 0);
	}
}
