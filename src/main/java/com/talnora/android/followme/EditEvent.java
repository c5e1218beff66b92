/*
 * onCreate fills the form either from an existing userScheduleItems row or with a 9:00 start and
 * 60 minutes on the given day, in the time zone FMDatabase.getTimeZone gives. saveEvent reads the
 * pickers back into that same Calendar, then inserts or updates the row with synced = 0. The date
 * column holds seconds, while the date and currentDate extras hold milliseconds.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.talnora.android.followme.truckworld2012.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Makes a personal schedule item on the day in the extra date (ms), or edits the one in the extra
 * id (userScheduleItems rowid). The item is saved unsynced, so that the next sync uploads it, and
 * its day goes back to the caller as currentDate (ms).
 */
public class EditEvent extends TimedActivity {
	/**
	 * Parallel arrays: spinner position i shows COLOR_NAMES[i] and stores COLORS[i], so both must
	 * keep the same length and order.
	 */
	private static final String[] COLOR_NAMES = { "Blue", "Green", "Orange", "Red" };
	private static final int[] COLORS = { 0x1976d2, 0x388e3c, 0xf57c00, 0xd32f2f };

	/**
	 * -1 marks a new item, which makes saveEvent insert instead of update.
	 */
	private long rowid = -1;
	/**
	 * Carries the configured time zone, so picker values are read and written as times in that
	 * zone.
	 */
	private Calendar start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Edit Event");
		setContentView(R.layout.edit_event);
		Spinner color = (Spinner) findViewById(R.id.color);
		ArrayAdapter<String> colors = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, COLOR_NAMES);
		colors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		color.setAdapter(colors);

		start = new GregorianCalendar(FMDatabase.getTimeZone(this));
		int duration = 60;
		Bundle extras = getIntent().getExtras();
		if (extras.containsKey("id")) {
			rowid = extras.getLong("id");
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT name, location, notes, date, duration, color FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(rowid) });
			c.moveToFirst();
			((EditText) findViewById(R.id.name)).setText(c.getString(0));
			((EditText) findViewById(R.id.location)).setText(c.getString(1));
			((EditText) findViewById(R.id.notes)).setText(c.getString(2));
			// Stored seconds become milliseconds: 1330000000 becomes 1330000000000.
			start.setTimeInMillis(c.getLong(3) * 1000);
			duration = c.getInt(4);
			for (int i = 0; i < COLORS.length; i++) {
				// A stored color not in COLORS leaves the spinner on position 0, Blue, and a save
				// then writes Blue back.
				if (COLORS[i] == c.getInt(5)) color.setSelection(i);
			}
			c.close();
		} else {
			// A new item takes the caller's day, and the time is set to 9:00 below.
			start.setTimeInMillis(extras.getLong("date"));
			start.set(Calendar.HOUR_OF_DAY, 9);
			start.set(Calendar.MINUTE, 0);
		}
		((DatePicker) findViewById(R.id.date)).updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) findViewById(R.id.time);
		time.setCurrentHour(start.get(Calendar.HOUR_OF_DAY));
		time.setCurrentMinute(start.get(Calendar.MINUTE));
		((EditText) findViewById(R.id.duration)).setText(Integer.toString(duration));
	}

	/** The Save button. */
	public void saveEvent(View view) {
		DatePicker date = (DatePicker) findViewById(R.id.date);
		TimePicker time = (TimePicker) findViewById(R.id.time);
		// DatePicker months are 0-based, as Calendar.MONTH expects.
		start.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getCurrentHour(), time.getCurrentMinute(), 0);
		String duration = ((EditText) findViewById(R.id.duration)).getText().toString();
		// values holds the six column values, then rowid. The insert binds only the first six
		// through Arrays.copyOf, while the update binds all seven, with rowid last for the WHERE.
		Object[] values = { ((EditText) findViewById(R.id.name)).getText().toString(), ((EditText) findViewById(R.id.location)).getText().toString(),
				((EditText) findViewById(R.id.notes)).getText().toString(), start.getTimeInMillis() / 1000,
				duration.length() > 0 ? Integer.parseInt(duration) : 0, COLORS[((Spinner) findViewById(R.id.color)).getSelectedItemPosition()], rowid };
		if (rowid == -1) {
			// A new row is personal (isExternal and isFromServer 0), not deleted, and unsynced.
			UserDatabase.getDatabase(this).execSQL("INSERT INTO userScheduleItems (name, location, notes, date, duration, color, isExternal, isFromServer, isDeleted, synced) VALUES (?, ?, ?, ?, ?, ?, 0, 0, 0, 0)",
					Arrays.copyOf(values, 6));
		} else {
			UserDatabase.getDatabase(this).execSQL("UPDATE userScheduleItems SET name = ?, location = ?, notes = ?, date = ?, duration = ?, color = ?, synced = 0 WHERE rowid = ?", values);
		}
		// Returns the start in milliseconds, the same unit as the date extra.
		setResult(RESULT_OK, new Intent().putExtra("currentDate", start.getTimeInMillis()));
		finish();
	}
}
