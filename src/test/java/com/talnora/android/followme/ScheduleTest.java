/*
 * Robolectric tests of the personal schedule's day view, the count of show days, the saved
 * category filters and a room's session list, each run against show data that setUp gets from
 * ShowServer.synced(). The drawn and tap helpers work together: drawn lays out and paints the day
 * into an off-screen bitmap, and tap then sends touch events at a point found from an hour and a
 * fraction of the width. The first test is one long sequence: bookmark, create, edit, sync and
 * then remove a personal item, each step relying on the state left by the one before.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ShowServer.open;
import static com.talnora.android.followme.ShowServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.talnora.android.followme.truckworld2012.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	/** Draws the day as the screen would, so that taps find its items. */
	static ScheduleView drawn(MySchedule screen) {
		ShowServer.idleMainLooper();
		ScheduleView day = (ScheduleView) screen.findViewById(R.id.schedule);
		// The cache is reset and the day is painted on every call, because the tests change the
		// schedule between taps and want the items as they are now.
		day.resetCache();
		day.draw(new Canvas(Bitmap.createBitmap(day.getWidth(), day.getHeight(), Bitmap.Config.ARGB_8888)));
		return day;
	}

	/** A tap at the hour (of the day shown) and the fraction of the width. */
	static void tap(View view, float hour, float across) {
		// The first 50 pixels of width are skipped and each hour is 44 pixels tall; for a
		// 370-pixel-wide view, hour 10.5 and across 0.5 give x = 50 + 320 × 0.5 = 210 and y = 462.
		float x = 50 + (view.getWidth() - 50) * across, y = hour * 44;
		long now = SystemClock.uptimeMillis();
		// Down and up come 20 ms apart at the same point, well inside the platform's long-press
		// delay, so the view sees a single tap.
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void myScheduleShowsBookmarksAndPersonalItemsMadeEditedAndRemoved() throws Exception {
		// Bookmarking schedule rowid 1 puts the 10:00 session on the first day shown.
		UserDatabase.toggleScheduleBookmark(app, 1);
		MySchedule screen = open(MySchedule.class, SessionsTest.link(app, "truckworld2012://schedule"));
		Spinner days = (Spinner) screen.findViewById(R.id.daypicker);
		assertEquals(FMDatabase.getNumberOfDays(app), days.getCount());
		assertEquals("Thursday, Apr 19", days.getSelectedItem());

		// the bookmarked session at 10:00
		tap(drawn(screen), 10.5f, 0.5f);
		assertEquals(1, started(screen).getLongExtra("id", 0));

		// a personal item at 14:00, made on the day shown
		screen.onItemPressed(null, 0);
		Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
		EditEvent edit = open(EditEvent.class, create);
		((EditText) edit.findViewById(R.id.name)).setText("Lunch with Dana");
		((TimePicker) edit.findViewById(R.id.time)).setCurrentHour(14);
		((EditText) edit.findViewById(R.id.duration)).setText("45");
		edit.saveEvent(null);
		shadowOf(screen).receiveResult(create, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("Thursday, Apr 19", days.getSelectedItem());
		// synced = 0 marks an item that has not yet been uploaded.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScheduleItems WHERE name = 'Lunch with Dana' AND duration = 45 AND synced = 0", null));

		// a tap on it opens it for editing, as the dashboard's link to it does
		tap(drawn(screen), 14.5f, 0.5f);
		Intent editing = started(screen);
		// The id the tap opens must match the id that the scheduleItem link resolves to, so both
		// routes reach the same item.
		assertEquals(editing.getLongExtra("id", 0), SessionsTest.link(app, "truckworld2012://scheduleItem?scheduleItem=" + editing.getLongExtra("id", 0)).getLongExtra("id", -1));
		EditEvent change = open(EditEvent.class, editing);
		assertEquals("Lunch with Dana", ((EditText) change.findViewById(R.id.name)).getText().toString());
		((EditText) change.findViewById(R.id.name)).setText("Lunch with Dana and Sam");
		change.saveEvent(null);

		// it goes up with the next sync and gets a server id
		ShowServer.sync(app);
		// After a sync the same row has synced = 1 and a positive server id.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScheduleItems WHERE name = 'Lunch with Dana and Sam' AND synced = 1 AND serverId > 0", null));

		// removed from the context menu of a long press
		ScheduleView day = drawn(screen);
		long now = SystemClock.uptimeMillis();
		// onLongPress is called directly with a down event at mid-width and hour 14.5, so no
		// gesture timing is involved.
		day.onLongPress(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, day.getWidth() / 2, 14.5f * 44, 0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove Event", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		// The LIKE pattern matches both the first and the edited name, so neither may remain.
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScheduleItems WHERE name LIKE 'Lunch%'", null));
	}

	@Test
	public void overlappingItemsShareTheHourSideBySide() throws Exception {
		// Rowids 1 and 2 overlap for half an hour, so they are drawn side by side.
		UserDatabase.toggleScheduleBookmark(app, 1);
		UserDatabase.toggleScheduleBookmark(app, 2);
		MySchedule screen = open(MySchedule.class, new Intent());
		ScheduleView day = drawn(screen);
		// 10:00-11:00 and 10:30-11:15: each gets half the width
		tap(day, 10.75f, 0.25f);
		assertEquals(1, started(screen).getLongExtra("id", 0));
		tap(day, 10.75f, 0.75f);
		assertEquals(2, started(screen).getLongExtra("id", 0));
		// before the second starts, only the first is there
		tap(day, 10.25f, 0.75f);
		// started gives null when the tap started nothing: at 10:15 the right half is still empty.
		assertEquals(null, started(screen));
		// a bookmark whose session left the show opens nothing
		FMDatabase.getDatabase(app).execSQL("DELETE FROM schedules WHERE rowid = 2");
		// The day is not drawn again after the delete, so the tap lands on the old layout and must
		// still open nothing once the session row is gone.
		tap(day, 10.75f, 0.75f);
		assertEquals(null, started(screen));
	}

	@Test
	public void theShowDaysRunFromTheDayBeforeTheFirstSessionToTheDayAfterTheLast() throws Exception {
		// sessions from Thursday April 19 to Saturday April 21
		assertEquals(5, FMDatabase.getNumberOfDays(app));
		// Moving the last session (schedule-8) 86400 seconds, one day, later adds one day to the
		// count: three session days plus one day on each side give 5, and then 6.
		FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = date + 86400 WHERE serverId = 'schedule-8'");
		assertEquals(6, FMDatabase.getNumberOfDays(app));
	}

	@Test
	@Config(shadows = ShadowZoomButtons.class)
	public void chosenCategoriesAreKeptAndColourTheMap() throws Exception {
		// a carrier's subcategory has the name of an equipment one
		FMDatabase.getDatabase(app).execSQL("UPDATE categories SET name = 'Tires' WHERE rowid = 2");
		FilterSelection filters = open(FilterSelection.class, SessionsTest.link(app, "truckworld2012://filters"));
		Spinner main = (Spinner) filters.findViewById(R.id.spinner1);
		Spinner sub = (Spinner) filters.findViewById(R.id.spinner2);
		assertEquals(3, main.getCount());
		main.setSelection(2);
		// The looper is run so that the spinner's selection callback saves the choice before the
		// preferences are read.
		ShowServer.idleMainLooper();
		// Position 2 in the main spinner is stored as category id 3, and position 2 in the sub
		// spinner as id 4.
		assertEquals(3, app.getSharedPreferences("FM_Filters", 0).getInt("FMPrimaryCategory", 0));
		assertEquals(View.VISIBLE, sub.getVisibility());
		sub.setSelection(2);
		ShowServer.idleMainLooper();
		assertEquals(4, app.getSharedPreferences("FM_Filters", 0).getInt("FMSecondaryCategory", 0));

		TileMap map = open(TileMap.class, new Intent().putExtra("id", 1L));
		// The map of place rowid 1 reads the saved filters and keeps the single matching
		// exhibitor.
		assertEquals("[exh-2]", ((TileMapView) map.findViewById(R.id.map)).filters.toString());
	}

	@Test
	public void aRoomListsItsSessions() throws Exception {
		RoomSessionsList room = open(RoomSessionsList.class, SessionsTest.link(app, "truckworld2012://roomSessions?id=4"));
		ListView list = room.getListView();
		assertEquals(2, list.getCount());
		// Position 1 in the room's two-row list opens schedule rowid 3.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		assertEquals(3, started(room).getLongExtra("id", 0));
	}
}
