/*
 * Shows one conference alert as an HTML page built from a template, and records that the user has
 * read it. handleAlertAction turns an alert's server id into an intent that carries the alert's
 * local rowid as "id". onCreate reads that row and fills the TITLE, DATE and TEXT slots, plus an
 * optional exhibitor block. It loads the page into the inherited webView and then marks the alert
 * read in userReadAlerts.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.talnora.android.followme.truckworld2012.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.sf.jtpl.Template;

public class AlertDetail extends HTMLView {
	/**
	 * Builds a detail intent for the alert whose server id is given in the "alert" parameter.
	 * @param context
	 * @param params
	 * @return the intent, or null if the alert is unknown
	 */
	public static Intent handleAlertAction(Context context, HashMap<String, String> params) {
		// Looks up the local rowid for the server id in the "alert" parameter. The result is null
		// when no row matches.
		Cursor alert = FMDatabase.getDatabase(context).rawQuery("SELECT rowid FROM conferenceAlerts WHERE serverId = ?", new String[] { params.get("alert") });
		
		Intent i = null;
		
		if (alert.moveToFirst()) {
			i = new Intent(context, AlertDetail.class);
			i.putExtra("id", alert.getLong(0));
			
			alert.close();
		}
		
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String src = SyncEngine.localizeString(this, "alertDetailHtml", Utils.readRawTextFile(this, R.raw.alert_detail));
		Template tpl = new Template(src);
		Bundle extras = getIntent().getExtras();
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		// The "id" extra must be a rowid in conferenceAlerts. The code below reads the selected
		// columns by index 0 to 4 in this order.
		Cursor alert = db.query("conferenceAlerts", new String[] { "status", "description", "date", "serverId", "fromExhibitorId" }, "rowid=?",
				new String[] { Long.toString(extras.getLong("id")) },
				null, null, null);
		alert.moveToFirst();
		
		setTimedAction("Alert Detail");
		// The timed id is the alert's serverId, not its local rowid.
		setTimedId(alert.getString(3));
		
		tpl.assign("TITLE", TextUtils.htmlEncode(alert.getString(0)));
		
		SimpleDateFormat sdf;
		// The device's 24-hour setting chooses between the two date patterns, and the date is
		// formatted in FMDatabase's time zone.
		if (DateFormat.is24HourFormat(this)) {
			sdf = new SimpleDateFormat(SyncEngine.localizeString(this, "androidAlertDateTimeFormatString24", "'Sent at' EEEE MMM d '<br>' 'at' HH:mm"));
		} else {
			sdf = new SimpleDateFormat(SyncEngine.localizeString(this, "androidAlertDateTimeFormatString", "'Sent at' EEEE MMM d '<br>' 'at' h:mm a"));
		}
		sdf.setTimeZone(FMDatabase.getTimeZone(this));
		// Dates are stored in seconds, so they are multiplied by 1000 to get milliseconds for
		// Date.
		tpl.assign("DATE", sdf.format(new Date(alert.getLong(2) * 1000)));
		
		// The text is escaped first and the CRLF pairs are turned into <br> afterward, so the
		// break tags themselves are not escaped.
		String text = TextUtils.htmlEncode(alert.getString(1)).replaceAll("\r\n", "<br>");
		
		// Matches links that use the app's shortcode scheme. Ampersands are accepted as the
		// escaped &amp; because the text is already HTML-encoded. The matched link becomes both
		// the href and the link text.
		String regex = "(" + getString(R.string.fm_shortcode) + "://(?:[\\w\\d\\&\\?\\+\\=\\_\\-\\/\\:\\.\\%20]|&amp;)+)";
		
		text = text.replaceAll(regex, "<a href=\"$1\">$1</a>");
		
		tpl.assign("TEXT", text);
		
		System.out.println(alert.getString(4));
		
		// A null fromExhibitorId skips the exhibitor block. The main.exhibitor block is parsed
		// only when the exhibitor exists, and before main is parsed.
		if (alert.getString(4) != null) {
			Cursor exhibitor = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE serverId = ?", new String[] { alert.getString(4) });
		
			if (exhibitor.moveToFirst()) {
				tpl.assign("EXHIBITOR", SyncEngine.localizeString(this, "From") + ": <a href='" + getString(R.string.fm_shortcode) + "://exhibitor?exhibitor=" + TextUtils.htmlEncode(alert.getString(4)) + "'>" + TextUtils.htmlEncode(exhibitor.getString(0)) + "</a>");
			
				tpl.parse("main.exhibitor");
			}
			exhibitor.close();
		}
		
		tpl.parse("main");
		
		String html = tpl.out();
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		// With the asset base URL, relative paths in the template resolve against the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
		
	//Mark that you've read this alert
	Cursor read = UserDatabase.getDatabase(this).rawQuery("SELECT read FROM userReadAlerts WHERE alertServerId = ?",
			new String[] { alert.getString(3) });
						
	// On a fresh cursor, moveToNext moves to the first row. A missing row is inserted as read, a
	// row with read 0 is updated to 1, and a row already read is left alone.
	if (!read.moveToNext()) {
		//Didn't exist, make it
		UserDatabase.getDatabase(this).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES(?, 1)",
				new String[] { alert.getString(3) });
	} else if (read.getInt(0) == 0) {
		//Exists, but set to unread. change to read
		UserDatabase.getDatabase(this).execSQL("UPDATE userReadAlerts SET read = 1 WHERE alertServerId = ?",
				new String[] { alert.getString(3) });
	}
	read.close();
		
		alert.close();
	}
}
