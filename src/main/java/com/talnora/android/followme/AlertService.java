/*
 * Each time it handles an intent, it asks SyncEngine for the newest alert and, if there is one,
 * posts a notification showing its title and description. Tapping the notification opens
 * LaunchScreen with force_sync set. Every notification uses id 0, so a new one replaces the last.
 */
package com.talnora.android.followme;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talnora.android.followme.truckworld2012.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {
	public AlertService() {
		super("Follow Me Alerter");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		JSONObject alert = SyncEngine.getNewestAlert(this);
		
		if (alert != null) {
			try {
				NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
				Intent i = new Intent(this, LaunchScreen.class);
				// The flag is read by LaunchScreen when the notification is tapped.
				i.putExtra("force_sync", true);
			
				Notification not = new Notification.Builder(this).setSmallIcon(R.drawable.icon).setTicker("New Alert from " + getString(R.string.app_name)).setWhen(System.currentTimeMillis() + 5000L)
						.setContentTitle(alert.getString("title")).setContentText(alert.getString("description")).setContentIntent(PendingIntent.getActivity(this, 0, i, Intent.FLAG_ACTIVITY_NEW_TASK)).build();
		
				not.defaults = Notification.DEFAULT_ALL;
				// Assigning the flags replaces any flags set before, and the notification is
				// dismissed when tapped.
				not.flags = Notification.FLAG_AUTO_CANCEL;
		
				manager.notify(0, not);
			}
			catch (JSONException e) { }
		}
	}
}
