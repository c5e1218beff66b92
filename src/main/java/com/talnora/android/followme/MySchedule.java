/*
 * Shows one day of the user's schedule in a ScheduleView, with a spinner of day captions that
 * picks which day is shown. Spinner index and date convert through whole days counted from the
 * earliest schedule date: onCreate and onActivityResult turn a date into an index, and
 * onItemSelected turns the index back into the view's date. New events open EditEvent for the day
 * shown. The context menu stores the pressed row in contextMenuRowid for the item handler that
 * follows. A posted runnable scrolls to the current hour, and resuming or stopping clears the
 * view's cache.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.talnora.android.followme.truckworld2012.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MySchedule extends TimedActivity implements AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Scrolls the schedule so the row for the current hour sits at the top, with each hour row
	 * taken as 44 dp tall.
	 */
	final Runnable scrollDown = new Runnable() {
		public void run() {
			ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
			// Calculate location
			float density = getBaseContext().getResources().getDisplayMetrics().densityDpi;
			// Factor from dp to pixels: on a 240 dpi screen 240 / 160 gives 1.5, so a row is 66
			// px.
			float scale = density / DisplayMetrics.DENSITY_DEFAULT;
			// Height of one hour row in dp
			float lineSize = 44.0F * scale;
			Date fromDate = new Date();
			// lineSize is cut to an int before the multiply; at 14:00 on that screen 66 * 14 = 924
			// px. getHours reads the hour in the device's default time zone.
			int location = (int)lineSize * fromDate.getHours();
			
			View scrollView = MySchedule.this.findViewById(R.id.scrollview);
			scrollView.scrollTo(0, location);
		}
	};
	
	private final int MENU_NEW_EVENT = 1;
	private final int MENU_VIEW_EVENT = 2;
	private final int MENU_REMOVE_EVENT = 3;

	/**
	 * Row id of the entry the context menu was opened on; set in onCreateContextMenu and read when
	 * a menu item is chosen.
	 */
	long contextMenuRowid;

	/**
	 * Passes the shown day as epoch milliseconds under "date"; any returned date comes back
	 * through onActivityResult.
	 */
	public void createNewEvent() {
		Intent i = new Intent(this, EditEvent.class);
		ScheduleView schedule = (ScheduleView)this.findViewById(R.id.schedule);
		i.putExtra("date", schedule.getCurrentDate().getTime());
		startActivityForResult(i, 0);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with no intent or no extras leaves the day selection as it is.
		if (data == null) {
			return;
		}
		Bundle extras = data.getExtras();
		if (extras == null) {
			return;
		}
		if (extras.containsKey("currentDate")) {
			Date currentDate = new Date(extras.getLong("currentDate"));

			long dt = currentDate.getTime();
			dt -= FMDatabase.getEarliestScheduleDate(this).getTime();
			// Milliseconds become whole days, truncated: a date 2.5 days after the earliest gives
			// index 2. The index must fall within the spinner's captions.
			dt = dt/24/60/60/1000;
			Spinner spinner = (Spinner)findViewById(R.id.daypicker);
			spinner.setSelection((int)dt);
		}
	}
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		switch (index) {
		case 0: {
			createNewEvent();
			break;
		}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		Date earliest = FMDatabase.getEarliestScheduleDate(this);
		// For an ArrayAdapter the row id equals the position, so id is the day offset; id 3 moves
		// the earliest date forward by 3 * 86400000 ms.
		earliest = new Date(earliest.getTime() + (86400000L * id));
		System.out.println("Setting schedule begin date as: " + (earliest.getTime() / 1000));
		scheduleView.setCurrentDate(earliest);
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("My Schedule");
		setContentView(R.layout.my_schedule);

		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText("My Schedule");

		ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);

		// This date holds until the spinner selection below reports through onItemSelected, which
		// sets the date again from the index.
		scheduleView.setCurrentDate(FMDatabase.getEffectiveDate(this));

		long dt = FMDatabase.getEffectiveDate(this).getTime();
		dt -= FMDatabase.getEarliestScheduleDate(this).getTime();
		// Same whole-day index as in onActivityResult, used for the first spinner selection.
		dt = dt/24/60/60/1000;

		registerForContextMenu(scheduleView);

		Spinner spinner = (Spinner)findViewById(R.id.daypicker);

		// The sponsor logo is shown only when the show record has a URL and the image cache
		// returns a bitmap; otherwise the view keeps its layout content.
		JSONObject show = SyncEngine.getShowRecord(this);
		if (show.has("sponsor_logo_url")) {
			Bitmap logo = ImageCaching.imageForURL(this,
					show.optString("sponsor_logo_url"), false);
			if (logo != null) {
				ImageView sponsorLogoView = (ImageView)findViewById(R.id.sponsor);
				sponsorLogoView.setImageBitmap(logo);
			}
		}

		int numberOfDays = FMDatabase.getNumberOfDays(this);
		String[] captions = new String[numberOfDays];
		// Captions step one calendar day at a time in the show's time zone from the earliest date,
		// so caption i matches the index i that onItemSelected turns into a date.
		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
		cal.setTime(FMDatabase.getEarliestScheduleDate(this));
		
		SimpleDateFormat dayFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "dateFormatString", "EEEE, MMM d"));
		dayFormatter.setTimeZone(FMDatabase.getTimeZone(this));

		for (int i = 0; i < numberOfDays; i++) {
			captions[i] = dayFormatter.format(cal.getTime());
			cal.add(Calendar.DATE, 1);
		}

		actionBar.setOnItemPressedListener(this);


		ArrayAdapter<String> dates = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, captions);
		dates.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The listener is attached before the adapter and selection so that the first selection
		// reaches onItemSelected.
		spinner.setOnItemSelectedListener(this);
		spinner.setAdapter(dates);
		spinner.setSelection((int)dt);

		Handler handler = new Handler();
		// Defers the scroll until after onCreate returns, when the views have been laid out.
		handler.postDelayed(scrollDown, 10);

	}
	protected void onStart() {
		super.onStart();
	}
	protected void onResume() {
		// Clears cached schedule data on return so that entries changed in other screens are drawn
		// fresh.
		ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		scheduleView.resetCache();
		scheduleView.postInvalidate();
		super.onResume();
	}
	protected void onStop() {
		ScheduleView scheduleView = (ScheduleView)findViewById(R.id.schedule);
		scheduleView.resetCache();
		super.onStop();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = true;
		switch (item.getItemId()) {
		case MENU_NEW_EVENT: {
			createNewEvent();
			break;
		}
		default: {
			rval = super.onOptionsItemSelected(item);
		}
		}
		return rval;
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_NEW_EVENT, 0, R.string.new_event).setIcon(android.R.drawable.ic_menu_add);
		return true;		
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Labels depend on whether the row has a non-empty scheduleServerId: such rows get
		// bookmark labels, others event labels. Both variants use the same item ids, so
		// onContextItemSelected handles them alike.
		if (v.getId() == R.id.schedule) {
			ScheduleView.ContextMenuInfo info = (ScheduleView.ContextMenuInfo)menuInfo;
			contextMenuRowid = info.rowid;
			
			Cursor cursor = UserDatabase.getDatabase(this).rawQuery("SELECT scheduleServerId, rowid FROM userScheduleItems WHERE rowid = ?", new String[] { Long.toString(contextMenuRowid) });
			if (cursor.moveToFirst() && !cursor.isNull(0) && cursor.getString(0).length() > 0) {
				menu.add(Menu.NONE, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Bookmark"));
				menu.add(Menu.NONE, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Bookmark", "Remove Bookmark"));
			} else {
				menu.add(Menu.NONE, MENU_VIEW_EVENT, 0, SyncEngine.localizeString(this, "View Event"));
				menu.add(Menu.NONE, MENU_REMOVE_EVENT, 0, SyncEngine.localizeString(this, "Remove Event", "Remove Event"));
			}
			cursor.close();
		} else {
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Both items act on the row stored by onCreateContextMenu; the result of super is returned
		// in every case.
		switch (item.getItemId()) {
		case MENU_VIEW_EVENT: {
			ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
			sv.openEventWithRowid(contextMenuRowid);
			break;
		}
		case MENU_REMOVE_EVENT: {
			ScheduleView sv = (ScheduleView)findViewById(R.id.schedule);
			sv.removeEventWithRowid(contextMenuRowid);
			break;
		}
		}
		return super.onContextItemSelected(item);
	}
}
