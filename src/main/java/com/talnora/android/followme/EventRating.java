/*
 * Looks up the session title by joining schedules to sessions on the schedule's serverId. On
 * submit it stores one userScheduleRatings row with the whole-star rating, the comments, the
 * current time in seconds and uploaded = 0.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.Date;

/**
 * Rates a session: the extra id is its schedule serverId. The rating and comments go into
 * userScheduleRatings, which the next sync uploads.
 */
public class EventRating extends TimedActivity {
	private String scheduleServerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_rating);
		scheduleServerId = getIntent().getStringExtra("id");
		setTimedAction("Event Rating");
		setTimedId(scheduleServerId);
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?",
				new String[] { scheduleServerId });
		// With no matching schedule, the title view keeps its layout text.
		if (c.moveToFirst()) ((TextView) findViewById(R.id.title)).setText(c.getString(0));
		c.close();
	}

	/** The Submit button. */
	public void submitRating(View view) {
		// The float is truncated, so 3.5 stars stores 3.
		int rating = (int) ((RatingBar) findViewById(R.id.rating)).getRating();
		String comments = ((EditText) findViewById(R.id.comments)).getText().toString();
		// q1 to q5 are always 0 here, and each submit inserts a new row, so submitting twice
		// stores two ratings.
		UserDatabase.getDatabase(this).execSQL("INSERT INTO userScheduleRatings (scheduleId, date, rating, q1, q2, q3, q4, q5, comments, uploaded) VALUES (?, ?, ?, 0, 0, 0, 0, 0, ?, 0)",
				new Object[] { scheduleServerId, new Date().getTime() / 1000, rating, comments });
		finish();
	}
}
