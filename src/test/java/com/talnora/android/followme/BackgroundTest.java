/*
 * Robolectric tests for work that starts without the user choosing a screen. The first follows a
 * chain: the boot broadcast schedules an alarm, the alarm's intent runs AlertService, and the
 * service posts a notification; a second run must post nothing new. The second turns off the
 * show's screens feature and checks that LaunchScreen leads to the Main grid and that the grid
 * keeps the show's button order.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	@Test
	public void theAlarmChecksForANewAlertAndNotifiesOnce() throws Exception {
		Activity app = ShowServer.synced();
		new AlertBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent is unwrapped to get the intent that AlertService would
		// receive.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		Intent check = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlertService.class.getName(), check.getComponent().getClassName());

		// The service is built and handed that intent directly, without waiting for the alarm to
		// fire.
		AlertService service = Robolectric.buildIntentService(AlertService.class, check).create().get();
		service.onHandleIntent(check);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		Notification n = shadowOf(notifications).getNotification(0);
		assertEquals("Live demo at 2 PM", shadowOf(n).getContentTitle().toString());
		assertTrue(shadowOf(n).getContentText().toString().startsWith("See the new long-haul tracking at the Northern Haulage booth, next to the café."));
		// Tapping the notification opens LaunchScreen with a request to sync.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(LaunchScreen.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasExtra("force_sync"));

		// The shown notifications are cleared before the second run, so any count above zero could
		// only come from that run.
		notifications.cancelAll();
		service.onHandleIntent(check);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void withoutScreensTheAppStartsOnTheNavigationGrid() throws Exception {
		Activity app = ShowServer.synced();
		// Turns off the screens feature in the show record before LaunchScreen is built.
		SyncEngine.getShowRecord(app).getJSONObject("features").put("screens", false);
		app.getSharedPreferences(LaunchScreen.class.getName(), 0).edit().putBoolean("unlocked", true).commit();
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 100000, 50000, 50000);
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		Intent main = StartTest.nextScreen(launch);
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		Main grid = Robolectric.buildActivity(Main.class, main).setup().get();
		android.widget.GridView items = (android.widget.GridView) grid.findViewById(com.talnora.android.followme.truckworld2012.R.id.grid);
		// the show's button order first: exhibitors, events, schedule, speakers, alerts; then the rest
		assertEquals(13, items.getCount());
		assertEquals(com.talnora.android.followme.truckworld2012.R.string.alerts, items.getAdapter().getItem(4));
		assertEquals(com.talnora.android.followme.truckworld2012.R.string.entertainment, items.getAdapter().getItem(5));
		// Position 3 is speakers, and the activity it starts matches the one the speakers link
		// resolves to.
		items.performItemClick(null, 3, 3);
		assertEquals(SessionsTest.link(app, "truckworld2012://speakers").getComponent(), shadowOf(grid).getNextStartedActivity().getComponent());
	}
}
