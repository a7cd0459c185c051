/*
 * Tests Main's energy bar: spending, recovery while shown, the recovery popup, the full-energy
 * alarm and notification, and the credit given for time away. Energy recovers 4 points per
 * 120-second cycle up to the bottle, which is the maximum shown after the slash.
 * recovery_past_time and recovery_past_ticktick together hold the clock at pause, with ticktick
 * counting the seconds left in the current cycle. The tests set these preferences directly and
 * cycle Main's lifecycle through its controller.
 */
package com.android.gameduihua;

import static com.android.gameduihua.TestSupport.controllerOf;
import static com.android.gameduihua.TestSupport.key;
import static com.android.gameduihua.TestSupport.prefs;
import static com.android.gameduihua.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// Energy in Main's top bar: spending, live recovery, the popup, the alarm with BadgeAlarmReceiver, the offline credit.
@RunWith(RobolectricTestRunner.class)
public class EnergyTest {
	Main main;
	AlarmManager am;
	NotificationManager nm;

	@Before
	public void setUp() {
		main = TestSupport.startMain("English");
		am = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The window's part, which Robolectric leaves out: Main's views learn that its window shows,
		// so its chronometer ticks.
		main.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
	}

	// What Teach (5) and Review (2) do when they spend energy.
	private void spendTo(int energy) {
		prefs().edit().putInt(key(R.string.my_energy), energy).commit();
		// Writing the preference alone does not redraw the bar; this call makes Main read the new
		// value.
		main.handleMyEnergy(711);
	}

	private String bar() {
		return text(main.findViewById(R.id.tv_top_my_energy)) + "/" + text(main.findViewById(R.id.tv_top_my_bottle));
	}

	private Dialog popup() {
		main.findViewById(R.id.ll_top_energy_status).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private void away(int secondsAgo, int ticktick) {
		// Pausing and stopping saves the clock; the preferences are then overwritten before
		// restart, so recovery counts from the faked moment.
		controllerOf(main).pause().stop();
		prefs().edit().putLong(key(R.string.recovery_past_time), System.currentTimeMillis() - secondsAgo * 1000L)
				.putInt(key(R.string.recovery_past_ticktick), ticktick).commit();
		controllerOf(main).restart().resume();
	}

	private ScheduledAlarm pauseForAlarm() {
		controllerOf(main).pause().stop();
		// Stopping Main is when the alarm is scheduled, so the next scheduled alarm is read right
		// after it.
		return shadowOf(am).peekNextScheduledAlarm();
	}

	private String notification() {
		// Looked up by the app-name tag and fixed id that the energy notification is posted under;
		// null means nothing is posted.
		android.app.Notification n = shadowOf(nm).getNotification(key(R.string.app_name), 332);
		return n == null ? null : n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void energy() {
		assertEquals("50/50", bar());
		spendTo(30);
		assertEquals("30/50", bar());
		Dialog d = popup();
		assertEquals(key(R.string.str_energy_pop_recovery_title), text(d.findViewById(R.id.tv_energy_pop_cont_title)));
		// 20 missing points need 5 cycles, which is 600 s; the popup counts down from just under
		// that.
		assertEquals("00:09:58", text(d.findViewById(R.id.tv_energy_pop_cont_subtitle)));
		d.findViewById(R.id.btn_energy_pop_ok).performClick();
		// One cycle at 4 points: 30 becomes 34.
		ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
		assertEquals("34/50", bar());

		ScheduledAlarm alarm = pauseForAlarm();
		long past = prefs().getLong(key(R.string.recovery_past_time), 0);
		int tick = prefs().getInt(key(R.string.recovery_past_ticktick), 0);
		// 16 missing points need 4 cycles. The alarm fires when the current cycle's ticktick
		// seconds run out plus 3 full cycles, which equals 4*120 - (120 - tick) seconds after the
		// pause.
		assertEquals(past + (4 * 120 - (120 - tick)) * 1000L, alarm.triggerAtTime);
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, prefs().getInt(key(R.string.my_energy), 0));
		// The alarm refills energy to the bottle and posts the full-energy notification.
		assertEquals(key(R.string.str_energy_full_notification_message), notification());

		controllerOf(main).restart().resume();
		assertEquals("50/50", bar());
		// Coming back removes the full-energy notification.
		assertNull(notification());
	}

	@Test
	public void offlineCreditIsFourPointsACycle() {
		spendTo(20);
		// 20 + 3 cycles * 4 = 32.
		away(250, 5); // cycles end after 5, 125 and 245 s
		assertEquals("32/50", bar());
		// A month away would give far more than 30 points, but the credit is capped at the bottle.
		away(30 * 24 * 3600, 50);
		assertEquals("50/50", bar());
	}

	@Test
	public void popupAndLiveRecoveryStopAtTheBottle() {
		assertEquals(key(R.string.str_energy_pop_full_title), text(popup().findViewById(R.id.tv_energy_pop_cont_title)));
		spendTo(48);
		Dialog d = popup();
		// 2 missing points need one 120-second cycle.
		assertEquals("00:01:58", text(d.findViewById(R.id.tv_energy_pop_cont_subtitle)));
		ShadowLooper.idleMainLooper(240, TimeUnit.SECONDS);
		// 240 s would add 8, but energy stops at the bottle and the popup switches to its full
		// title.
		assertEquals("50/50", bar());
		assertEquals(key(R.string.str_energy_pop_full_title), text(d.findViewById(R.id.tv_energy_pop_cont_title)));
	}

	@Test
	public void alarmOnlyBelowSeventyPercentAndKeptAfterQuit() {
		spendTo(35);
		// 35 of 50 is exactly 70%, which schedules no alarm; 34 is below that and does.
		assertNull(pauseForAlarm());
		controllerOf(main).restart().resume();

		// With notifications turned off, the alarm still refills energy but posts nothing.
		prefs().edit().putString(key(R.string.str_config_toggle_noti), "N").commit();
		spendTo(34);
		ScheduledAlarm alarm = pauseForAlarm();
		shadowOf(am).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(50, prefs().getInt(key(R.string.my_energy), 0));
		assertNull(notification());

		controllerOf(main).restart().resume();
		spendTo(20);
		shadowOf(main).clickMenuItem(R.id.hdw_menu_quit);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
		// Quitting through the menu's confirm dialog leaves the alarm scheduled.
		assertNotNull(shadowOf(am).peekNextScheduledAlarm());
	}
}
