package com.android.gameduihua;

import static com.android.gameduihua.TalkTest.say;
import static com.android.gameduihua.TalkTest.teach;
import static com.android.gameduihua.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.android.gameduihua.auth.AuthSNSLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Quotes tab and chat share.
@RunWith(RobolectricTestRunner.class)
public class QuotesShareTest {
	/**
	 * W is derived from the clock in base 36, so it is short and differs from run to run.
	 */
	static final String W = "qs" + Long.toString(System.nanoTime() % 1000000, 36);

	@Test
	public void chatShare() throws Exception {
		ChatShareActivity cs = share(login("fb"));
		// The screen lists both user lines and the bot's answer, joined by the " | " separator
		// that screen() produces.
		assertTrue(screen(cs).contains(W + " one | [img_chat_user_icon] | [img_chat_bot_icon] | first " + W + " | " + W + " two"));
		((EditText) cs.findViewById(R.id.et_chat_share_input)).setText("Chat " + W);
		// The counter shows the title's length in characters.
		assertEquals(String.valueOf(("Chat " + W).length()), text(cs, R.id.tv_chat_share_chat_share_input_curr_cnt));
		Dialog d = send(cs, false);
		waitUntil(() -> d.findViewById(R.id.btn_dialog_ok).isShown());
		assertEquals(key(R.string.dialog_chat_share_confirm_sentence), msg(d));
		d.findViewById(R.id.btn_dialog_ok).performClick();
		assertTrue(cs.isFinishing());
		// The shared entry appears in the "d" list as HTML: the title, then each line prefixed
		// with its speaker.
		assertTrue(list("d").contains("<h3>Chat " + W + "</h3><p>Me: " + W + " one</p><p>Bot: first " + W + "</p><p>Me: " + W + " two</p>"));
	}

	@Test
	public void chatShareChecksSelectionAndSns() throws Exception {
		Main m = login("fb");
		ChatShareActivity cs = share(m);
		EditText title = (EditText) cs.findViewById(R.id.et_chat_share_input);
		title.setText("   ");
		cs.findViewById(R.id.btn_chat_share_send).performClick();
		assertEquals(key(R.string.str_chat_share_input_message), ShadowToast.getTextOfLatestToast());
		// A blank title is rejected with a toast and the field is emptied.
		assertEquals("", title.getText().toString());
		title.setText("A title far longer than the limit " + W);
		// Input longer than the limit is cut to int_chat_share_input_max_cnt characters.
		assertEquals(Integer.parseInt(key(R.string.int_chat_share_input_max_cnt)), title.getText().length());

		shadowOf(cs).clickMenuItem(R.id.hdw_menu_chat_share_deselect_all);
		assertFalse(checkbox(cs).isChecked());
		Dialog d = send(cs, false);
		waitUntil(() -> d.findViewById(R.id.btn_dialog_ok).isShown());
		// With every line deselected, sending yields the empty-share message.
		assertEquals(key(R.string.toast_chat_empty_share), msg(d));
		d.findViewById(R.id.btn_dialog_ok).performClick();
		shadowOf(cs).clickMenuItem(R.id.hdw_menu_chat_share_select_all);
		assertTrue(checkbox(cs).isChecked());

		title.setText("Sns " + W);
		Dialog ok = send(cs, true);
		waitUntil(() -> ok.findViewById(R.id.btn_dialog_ok).isShown());
		assertEquals(key(R.string.dialog_chat_share_confirm_sentence), msg(ok));
		ok.findViewById(R.id.btn_dialog_ok).performClick();
		// In an SNS share, the space in the title is URL-encoded as + in the link.
		Matcher id = Pattern.compile("share\\?id=(\\d+)&title=Sns\\+" + W).matcher(list("d"));
		assertTrue(id.find());
		assertTrue(post("/share/view/" + id.group(1) + "/", "").contains("Sns " + W));

		handBack(cs, m);
		ChatShareActivity again = share(m);
		((EditText) again.findViewById(R.id.et_chat_share_input)).setText("Lost " + W);
		Dialog lost = send(again, true);
		// The network is dropped after sending, so the SNS step fails while the share itself is
		// stored, as the assertion below shows.
		shadowOf(cm()).setActiveNetworkInfo(null);
		waitUntil(() -> lost.findViewById(R.id.btn_dialog_ok).isShown());
		assertEquals(key(R.string.dialog_chat_share_on_sns_error), msg(lost));
		assertTrue(list("d").contains("Lost " + W));
	}

	@Test
	public void quotesTab() throws Exception {
		quote("Quote " + W);
		Main m = login("fb");
		tab(m, 3);
		WebView wv = (WebView) m.findViewById(R.id.share_webview);
		// The list URL carries the OS parameter, the device time zone and the language; the o=
		// value picks the sort.
		String url = key(R.string.str_share_url) + "/list?os=" + key(R.string.str_app_param_os) + "&ln=" + URLEncoder.encode(java.util.TimeZone.getDefault().getID(), "UTF-8") + "&lc=en&o=";
		assertEquals(url + "d", shadowOf(wv).getLastLoadedUrl());
		int[] sorts = {R.id.btn_share_top2, R.id.btn_share_top3, R.id.btn_share_top1};
		for (int i = 0; i < 3; i++) {
			m.findViewById(sorts[i]).performClick();
			// top2, top3 and top1 select the sorts r, t and d in that order.
			assertEquals(url + "rtd".charAt(i), shadowOf(wv).getLastLoadedUrl());
		}
		Dialog d = link(m, "Quote");
		assertEquals(key(R.string.popup_badge_to_share), msg(d));
		// OK on the badge popup goes on to the share; the same dialog then shows the quote-share
		// confirmation.
		d.findViewById(R.id.btn_dialog_ok).performClick();
		waitUntil(() -> d.findViewById(R.id.btn_dialog_ok).isShown());
		assertEquals(key(R.string.dialog_quotes_share_confirm_sentence), msg(d));
	}

	@Test
	public void quotesLinksWithoutLogin() throws Exception {
		quote("Guest " + W);
		Main m = startMain("English");
		tab(m, 3);
		Dialog d = link(m, "Guest");
		assertEquals(key(R.string.str_dialog_login_message), msg(d));
		d.findViewById(R.id.btn_dialog_ok).performClick();
		// A guest tapping a quote is asked to log in, and OK opens the SNS login.
		assertEquals(AuthSNSLoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		link(m, null);
		AuthSNSLoginActivity login = launch(m, AuthSNSLoginActivity.class);
		shadowOf(cm()).setActiveNetworkInfo(null);
		// Backing out of the login while offline returns to Main, where the Quotes page shows its
		// error view.
		login.onBackPressed();
		handBack(login, m);
		assertTrue(m.findViewById(R.id.mv_share_page_error).isShown());
		assertTrue(screen(m).contains(key(R.string.str_webview_fail_error)));
	}

	@Test
	public void renrenUserSharesWithoutSns() throws Exception {
		Main m = login("rn");
		ChatShareActivity cs = share(m);
		((EditText) cs.findViewById(R.id.et_chat_share_input)).setText("Renren " + W);
		cs.findViewById(R.id.btn_chat_share_send).performClick();
		Dialog pop = ShadowDialog.getLatestDialog();
		// For a Renren user, the share-on-SNS checkbox is hidden.
		assertFalse(pop.findViewById(R.id.checkbox_con_pop_share_with).isShown());
		pop.findViewById(R.id.ll_icon_pop_btn_ok).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		waitUntil(() -> d.findViewById(R.id.btn_dialog_ok).isShown());
		assertEquals(key(R.string.dialog_chat_share_confirm_sentence), msg(d));
		d.findViewById(R.id.btn_dialog_ok).performClick();
		handBack(cs, m);
		tab(m, 3);
		assertEquals(key(R.string.str_is_sns_renren_message), msg(link(m, "Renren")));
	}

	@Test
	public void switchFromFacebookToRenren() throws Exception {
		quote("Switch " + W);
		earned(R.string.badge_nudger);
		Main m = login("fb");
		shadowOf(m).clickMenuItem(R.id.hdw_menu_badge_list);
		// With a Facebook login, the badge list is opened with auth_sns set to "facebook".
		assertEquals("facebook", shadowOf(m).getNextStartedActivity().getStringExtra("auth_sns"));
		tab(m, 3);
		assertEquals(key(R.string.popup_badge_to_share), msg(link(m, "Switch")));
		link(m, null);
		launch(m, AuthSNSLoginActivity.class).findViewById(R.id.btn_renren_login).performClick();
		// After the Renren login, Main is restarted so that it picks up the new session.
		controllerOf(m).restart().resume();
		assertEquals(key(R.string.str_is_sns_renren_message), msg(link(m, "Switch")));
		shadowOf(m).clickMenuItem(R.id.hdw_menu_badge_list);
		BadgeListActivity list = SnsBadgeListTest.loaded(launch(m, BadgeListActivity.class));
		// Badge 39 was earned above, so its share in the badge list is refused with the Renren
		// message.
		assertEquals(key(R.string.str_is_sns_renren_message), SnsBadgeListTest.click(SnsBadgeListTest.tap(list, 39), R.id.ll_icon_pop_btn_cancel));
	}

	static void quote(String title) throws Exception {
		// Uploads a quote directly to the server, with two lines and the given title, in English
		// and UTC.
		String data = "{\"stype\":\"facebook\",\"sid\":\"7\",\"sname\":\"T\",\"q\":[{\"d\":\"r\",\"s\":\"hi\"},{\"d\":\"l\",\"s\":\"hello\"}],\"t\":\"" + title + "\",\"lc\":\"en\",\"ln\":\"UTC\"}";
		post("/share/proc/quotesUpload", "data=" + URLEncoder.encode(data, "UTF-8"));
	}

	// A running Main whose SNS login ("fb", "rn" or none) is stored as the stand-ins store it.
	static Main login(String sns) {
		// Each session is stored with a one-day expiry, so it is valid for the whole test.
		if ("fb".equals(sns)) prefs().edit().putString(key(R.string.fb_access_token), "local-fb-" + W).putLong(key(R.string.fb_access_expires), System.currentTimeMillis() + 86400000L).commit();
		if ("rn".equals(sns)) RuntimeEnvironment.getApplication().getSharedPreferences("renren_session", 0).edit().putString("access_token", "local-rn-" + W).putLong("expires", System.currentTimeMillis() + 86400000L).commit();
		return startMain("English");
	}

	// Talks two taught sentences and opens the chat share from the Talk menu.
	static ChatShareActivity share(Main m) throws Exception {
		teach(W + " one", "first " + W, "en");
		teach(W + " two", "second " + W, "en");
		say(m, W + " one");
		say(m, W + " two");
		shadowOf(m).clickMenuItem(R.id.hdw_menu_chat_share);
		return launch(m, ChatShareActivity.class);
	}

	// Send, then the popup's Send (with "share on SNS" ticked or not); returns the result dialog.
	static Dialog send(ChatShareActivity cs, boolean sns) {
		cs.findViewById(R.id.btn_chat_share_send).performClick();
		Dialog pop = ShadowDialog.getLatestDialog();
		((CheckBox) pop.findViewById(R.id.checkbox_con_pop_share_with)).setChecked(sns);
		pop.findViewById(R.id.ll_icon_pop_btn_ok).performClick();
		return ShadowDialog.getLatestDialog();
	}

	// Fetches the list page the Quotes tab asked for, as the WebView would, and follows its link
	// (userauth, or the share link of the title word + W) through the app's own client.
	static Dialog link(Main m, String word) throws Exception {
		WebView wv = (WebView) m.findViewById(R.id.share_webview);
		// With null, the userauth link is matched; otherwise the share link whose title is the
		// word, then a plus sign, then W.
		String re = word == null ? "simsimi://userauth" : "simsimi://share\\?id=\\d+&title=" + word + "\\+" + W;
		Matcher l = Pattern.compile(re).matcher(HttpConnection.OpenHttpConnection(shadowOf(wv).getLastLoadedUrl()));
		assertTrue(l.find());
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, l.group()));
		return ShadowDialog.getLatestDialog();
	}

	static CheckBox checkbox(ChatShareActivity cs) {
		// The looper is idled first so that the list has laid out its rows before child 1 is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (CheckBox) ((ListView) cs.findViewById(R.id.listview_chat_share)).getChildAt(1).findViewById(R.id.checkbox_chat_response);
	}

	static String list(String o) throws Exception {
		return post("/share/list?lc=en&o=" + o, "");
	}

	static String msg(Dialog d) {
		return text(d.findViewById(R.id.tv_dialog_message));
	}

	@Test
	public void expiredRenrenSessionStopsTheShareAndKeepsThePopup() throws Exception {
		ChatShareActivity cs = share(login("rn"));
		// An expiry of 0 makes the stored session expired before sending.
		RuntimeEnvironment.getApplication().getSharedPreferences("renren_session", 0).edit().putLong("expires", 0).commit();
		((EditText) cs.findViewById(R.id.et_chat_share_input)).setText("Expired " + W);
		Dialog pop = send(cs, false);
		assertEquals(key(R.string.toast_share_auth_error), ShadowToast.getTextOfLatestToast());
		// The share stops with an auth-error toast, and the popup stays open so the user can
		// retry.
		assertTrue(pop.isShowing());
		assertNotNull(pop.findViewById(R.id.ll_icon_pop_btn_ok));
	}

	@Test
	public void quotesAfterConfigurationChange() throws Exception {
		quote("Turn " + W);
		Main m = login("fb");
		tab(m, 3);
		m.findViewById(R.id.btn_share_top2).performClick();
		String url = shadowOf((WebView) m.findViewById(R.id.share_webview)).getLastLoadedUrl();
		Configuration c = new Configuration(m.getResources().getConfiguration());
		// Changing the font scale recreates Main through the configuration change.
		c.fontScale = 1.3f;
		Main again = (Main) controllerOf(m).configurationChange(c).get();
		tab(again, 3);
		// The recreated Main reloads the sort that was chosen before the change.
		assertEquals(url, shadowOf((WebView) again.findViewById(R.id.share_webview)).getLastLoadedUrl());
		assertEquals(key(R.string.popup_badge_to_share), msg(link(again, "Turn")));
	}
}
