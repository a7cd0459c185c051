/*
 * Robolectric tests of Main's Talk tab: sending sentences, reply rows, reports, the teach link,
 * clearing, refused sends, badges and recreation. Each test first runs TestSupport.startMain
 * through the first-run screens, may teach pairs to the server through teach(), and then drives
 * Main with say(), row(), ok() and badge(). Server calls run on real threads, so every check that
 * waits goes through waitUntil, and dialogs are always read from the latest one Robolectric saw.
 * cut() changes JVM-wide proxy properties, so each test that cuts puts them back in a finally
 * block.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.cm;
import static com.android.gameduihua.TestSupport.collected;
import static com.android.gameduihua.TestSupport.controllerOf;
import static com.android.gameduihua.TestSupport.handBack;
import static com.android.gameduihua.TestSupport.key;
import static com.android.gameduihua.TestSupport.launch;
import static com.android.gameduihua.TestSupport.post;
import static com.android.gameduihua.TestSupport.prefs;
import static com.android.gameduihua.TestSupport.screen;
import static com.android.gameduihua.TestSupport.startMain;
import static com.android.gameduihua.TestSupport.tabs;
import static com.android.gameduihua.TestSupport.text;
import static com.android.gameduihua.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.util.Arrays;

import android.app.Dialog;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TalkTest {
	/**
	 * A prefix that differs from run to run, put before every sentence and uid these tests make,
	 * so their pairs differ between runs.
	 */
	static final String W = "t" + (int) (Math.random() * 1e6);

	@Test
	public void talk() throws Exception {
		// Taught as another user, so Main's reply to this sentence is the taught answer and its
		// row can be reported.
		teach(W + " hello", W + " hi there", "en");
		Main m = startMain("English");
		// Row 0 is present before anything is sent: one of the greetings.
		assertTrue(Arrays.asList(m.getResources().getStringArray(R.array.greetings)).contains(text(row(m, 0, R.id.btn_chat_response))));
		say(m, W + " hello");
		// The reportable row keeps its flag through the parcel that takes it to the share screen.
		Parcel p = Parcel.obtain();
		((ChatData) list(m).getAdapter().getItem(1)).writeToParcel(p, 0);
		// Writing leaves the position at the end; rewinding lets createFromParcel read the row
		// back from the start.
		p.setDataPosition(0);
		assertTrue(((ChatData) ChatData.CREATOR.createFromParcel(p)).isAvailable_report());
		EditText in = m.findViewById(R.id.et_chat_input);
		in.setText(W + " who");
		// Done on the keyboard sends as the Send button does; the wait is for the third row and
		// for the field to be enabled again.
		in.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil(() -> list(m).getAdapter().getCount() == 3 && in.isEnabled());
		// Each exchange is one row: the user's sentence and icon, the bot icon and reply, and here
		// the report icon.
		assertTrue(screen(m).contains(W + " hello | [img_chat_user_icon] | [img_chat_bot_icon] | " + W + " hi there | [img_chat_report_icon]"));
		// A sentence nobody taught gets the no-sentence reply; the trailing " |" checks that the
		// reply text ends there.
		assertTrue(screen(m).contains(W + " who | [img_chat_user_icon] | [img_chat_bot_icon] | " + key(R.string.str_chat_no_sentence_response) + " |"));

		// After its dialog is OK'd, the row's teach icon moves to the Teach tab with the row's
		// sentence as the request.
		row(m, 1, R.id.img_chat_teach_icon).performClick();
		ok(R.string.dialog_chat_teach_title);
		assertEquals(1, tabs(m).getCurrentTab());
		assertEquals(W + " hello", text(m, R.id.tv_teach_request));

		tabs(m).setCurrentTab(0);
		// Clearing leaves a single row, as before anything was sent.
		shadowOf(m).clickMenuItem(R.id.hdw_menu_chat_clear);
		ok(R.string.dialog_chat_clear_title);
		assertEquals(1, list(m).getAdapter().getCount());
	}

	@Test
	public void report() throws Exception {
		teach(W + " report", W + " rude answer", "en");
		Main m = startMain("English");
		say(m, W + " report");
		row(m, 1, R.id.img_chat_report_icon).performClick();
		ok(R.string.dialog_chat_report_title);
		// The server's answer carries the reply's report count, 1 for a pair taught in this test.
		waitUntil(() -> ("" + shown(R.id.tv_dialog_message)).startsWith("Reported. This reply has 1 report"));
		dialog().findViewById(R.id.btn_dialog_ok).performClick();

		cut(true); // a report that fails; its dialog has its head again
		try {
			row(m, 1, R.id.img_chat_report_icon).performClick();
			ok(R.string.dialog_chat_report_title);
			// With the proxy port cut the call cannot connect and the dialog shows Fail...; ok()
			// has already checked that its title is shown again.
			waitUntil(() -> "Fail...".equals(shown(R.id.tv_dialog_message)));
		} finally {
			// The properties outlive this test, so they are restored even when an assertion fails.
			cut(false);
		}
	}

	// A second Send tap while a sentence is on its way, then the send fails; no network; no language.
	@Test
	public void sendRefusals() throws Exception {
		Main m = startMain("English");
		EditText in = m.findViewById(R.id.et_chat_input);
		View send = m.findViewById(R.id.btn_chat_send);
		cut(true);
		try {
			in.setText(W + " lost");
			// The second tap comes while the first send is on its way; the wait is for the error
			// toast after the connection fails.
			send.performClick();
			send.performClick();
			waitUntil(() -> key(R.string.toast_response_error).equals(ShadowToast.getTextOfLatestToast()));
			// A failed send keeps the typed sentence in the field.
			assertEquals(W + " lost", in.getText().toString());
		} finally {
			cut(false);
		}
		// With no active network, Send is refused with the network toast at once; the saved
		// network is then put back.
		android.net.NetworkInfo net = cm().getActiveNetworkInfo();
		shadowOf(cm()).setActiveNetworkInfo(null);
		send.performClick();
		assertEquals(key(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
		shadowOf(cm()).setActiveNetworkInfo(net);

		// Without a stored language, Send is refused with the language toast; away() takes Main
		// through pause and resume first.
		prefs().edit().remove(key(R.string.lang_nc)).commit();
		away(m);
		send.performClick();
		assertEquals(key(R.string.toast_language_error), ShadowToast.getTextOfLatestToast());
		// Neither the failed send nor the refused ones added a row.
		assertEquals(1, list(m).getAdapter().getCount());
	}

	// Replies 3 and 15, the fifth same sentence, a 20-letter sentence and a slang reply bring
	// badges 1, 32, 34, 35 and 2 with their bottles; the first badge is explained; the 25th reply
	// asks for a market review.
	@Test
	public void talkBadges() throws Exception {
		// Taught first, so the seventh sentence gets this slang reply.
		teach(W + " rude", "damn " + W, "en");
		Main m = startMain("English");
		for (int i = 1; i <= 25; i++) {
			// Sentences 1 to 5 are the same, 6 is the long one, 7 the taught one, the rest differ
			// by number, e.g. W + " n12" for i = 12.
			say(m, i <= 5 ? W + " a" : i == 6 ? W + " is a long sentence" : i == 7 ? W + " rude" : W + " n" + i);
			if (i == 3) {
				Dialog p = badge(m, 1, 52); // then the first-badge dialog, then the quit dialog has its title
				waitUntil(() -> ShadowDialog.getLatestDialog() != p);
				assertEquals(key(R.string.str_first_badge_for_popup), shown(R.id.tv_dialog_message));
				dialog().findViewById(R.id.btn_dialog_ok).performClick();
				m.onBackPressed();
				assertEquals(key(R.string.str_dialog_exit_title), shown(R.id.tv_dialog_title));
				dialog().findViewById(R.id.btn_dialog_cancel).performClick();
			}
			// Bottles shown go 52, 55, 58, 61 and 63 as each popup closes: three per badge here,
			// two for badge 2.
			if (i == 5) badge(m, 32, 55);
			if (i == 6) badge(m, 34, 58);
			if (i == 7) badge(m, 35, 61);
			if (i == 15) badge(m, 2, 63);
			// No dialog is up after the 24th reply, so the review dialog checked below comes with
			// the 25th.
			if (i == 24) assertFalse(dialog().isShowing());
		}
		assertEquals(key(R.string.dialog_chat_review_title), shown(R.id.tv_dialog_title));
	}

	// Turning the device keeps the talk: its rows, and its clear menu.
	@Test
	public void turn() throws Exception {
		Main m = startMain("English");
		say(m, W + " turn");
		// recreate() destroys m and builds a new Main from its saved state; the idle runs its
		// posted work before the rows are counted.
		Main t = (Main) controllerOf(m).recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list(t).getAdapter().getCount());
		shadowOf(t).clickMenuItem(R.id.hdw_menu_chat_clear);
		ok(R.string.dialog_chat_clear_title);
	}

	// Leaves Main for the badge list and comes back, so Main and its tabs resume.
	static void away(Main m) {
		// launch() starts the badge list and stops Main; handBack() restarts and resumes Main.
		shadowOf(m).clickMenuItem(R.id.hdw_menu_badge_list);
		BadgeListActivity b = launch(m, BadgeListActivity.class);
		b.finish();
		handBack(b, m);
	}

	// Teaches a pair straight to the server stand-in, as another user (uid W + lc).
	static void teach(String req, String resp, String lc) throws Exception {
		// Sentences hold spaces, so they are URL-encoded for the form body.
		post("/app/aicr/teach.p", "uid=" + W + lc + "&lc=" + lc + "&req=" + URLEncoder.encode(req, "UTF-8") + "&resp=" + URLEncoder.encode(resp, "UTF-8"));
	}

	// Takes the JVM's plain-HTTP way to the server away (calls then fail to connect), or gives it back.
	static void cut(boolean off) {
		// Port 9 makes connections fail; 18931 is the port post() uses for the server, so the
		// app's calls reach it again.
		System.setProperty("http.proxyPort", off ? "9" : "18931");
		if (off) System.setProperty("http.nonProxyHosts", "");
		else System.clearProperty("http.nonProxyHosts");
	}

	static ListView list(Main m) {
		return m.findViewById(R.id.listview_chat);
	}

	static View row(Main m, int i, int id) {
		// getChildAt counts from the first visible row, so list index i is shifted; row i must be
		// on screen.
		return list(m).getChildAt(i - list(m).getFirstVisiblePosition()).findViewById(id);
	}

	// Types s in Talk, taps Send, waits for the reply and returns it.
	static String say(Main m, String s) {
		int n = list(m).getAdapter().getCount();
		EditText in = m.findViewById(R.id.et_chat_input);
		in.setText(s);
		m.findViewById(R.id.btn_chat_send).performClick();
		// n is the count before sending, so the new row sits at index n; the field enabled again
		// marks the reply as in.
		waitUntil(() -> list(m).getAdapter().getCount() > n && in.isEnabled());
		return ((ChatData) list(m).getAdapter().getItem(n)).getSentence_response();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	// The text of view id in the dialog up, or null when not shown.
	static String shown(int id) {
		View v = dialog().findViewById(id);
		// isShown() needs the view and its parents visible, so a hidden title gives null and fails
		// a string compare.
		return v != null && v.isShown() ? text(v) : null;
	}

	// The dialog up has this title (its head shown); OK on it.
	static void ok(int title) {
		// Idles first so a dialog posted by the last click is up, and after so what OK starts has
		// run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(key(title), shown(R.id.tv_dialog_title));
		dialog().findViewById(R.id.btn_dialog_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Main's popup for badge n is up and the badge collected; closing it shows the new bottle.
	static Dialog badge(Main m, int n, int bottle) {
		// The latest dialog must be badge n's popup, already showing, with the badge marked
		// collected in the app's database.
		Dialog p = dialog();
		assertTrue(p.isShowing());
		assertTrue(collected(n));
		p.findViewById(R.id.mv_badge_popup_close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Read from Main's top bar after the close, e.g. 52 after the first badge.
		assertEquals("" + bottle, text(m, R.id.tv_top_my_bottle));
		return p;
	}
}
