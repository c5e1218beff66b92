package com.talnora.android.followme;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Keeps a repeating alarm that starts AlertService, which checks for a new alert; the alarm is set
 * again when the device boots.
 */
public class AlertBootReceiver extends BroadcastReceiver {
	static boolean installed = false;

	public static void installAlarm(Context ctx) {
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent check = PendingIntent.getService(ctx, 0, new Intent(ctx, AlertService.class), 0);
		alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, check);
		installed = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		installAlarm(context);
	}
}
