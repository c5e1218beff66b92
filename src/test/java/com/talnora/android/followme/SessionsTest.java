/*
 * Robolectric tests of the session list, the track screens, a session's page and its links,
 * rating, copying to the device calendar and the locked abstract link, over show data that setUp
 * syncs. The link helper turns an app URI into the Intent that FMUriLauncher would start, so
 * screens are opened as their links open them; session opens a session page by schedule rowid.
 * Calendar stands in for the device's calendar provider in the calendar test.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ShowServer.follow;
import static com.talnora.android.followme.ShowServer.open;
import static com.talnora.android.followme.ShowServer.page;
import static com.talnora.android.followme.ShowServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.talnora.android.followme.truckworld2012.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	static Intent link(Activity from, String uri) {
		return FMUriLauncher.intentForUri(from, Uri.parse(uri));
	}

	static EventDetail session(long scheduleRowid) {
		return open(EventDetail.class, new Intent().putExtra("id", scheduleRowid));
	}

	@Test
	public void theSessionListGoesByDayAndWarnsOfAClash() throws Exception {
		Events events = open(Events.class, new Intent());
		// the plain sessions only: the concert is entertainment, the launch an exhibitor's
		assertEquals(3, events.getGroupCount());
		assertEquals("Thursday, April 19", events.getGroup(0));
		assertEquals(2, events.getChildrenCount(0));
		assertEquals("Cutting Fuel Costs", events.getChild(0, 0));

		View first = events.getChildView(0, 0, false, null, null);
		first.findViewById(R.id.bookmark).performClick();
		assertTrue(UserDatabase.isScheduleBookmarked(app, 1));
		assertNull(ShadowToast.getTextOfLatestToast());
		events.getChildView(0, 1, false, null, null).findViewById(R.id.bookmark).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your Schedule already contains Cutting Fuel Costs between 10:00 AM and 11:00 AM"));
		assertTrue(UserDatabase.isScheduleBookmarked(app, 2));

		events.onChildClick(null, first, 0, 0, events.getChildId(0, 0));
		assertEquals(1, started(events).getLongExtra("id", 0));

		Events concerts = open(Events.class, link(app, "truckworld2012://entertainment"));
		assertEquals("Evening Concert", concerts.getChild(0, 0));

		// a room's sessions go by day in date order, whatever their order in the show data
		FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET date = date + 172800 WHERE rowid = 1");
		assertEquals("Friday, April 20", open(Events.class, new Intent().putExtra("boothId", 4L)).getGroup(0));
	}

	@Test
	public void tracksLeadToTheirSessions() throws Exception {
		Intent sessions = link(app, "truckworld2012://events");
		assertEquals(Tracks.class.getName(), sessions.getComponent().getClassName());
		Tracks tracks = open(Tracks.class, sessions);
		ListView list = tracks.getListView();
		// Three rows: the All Sessions row that Tracks puts first, plus two top-level tracks.
		assertEquals(3, list.getCount());
		// Fleet Management has sub-tracks
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		// The first real track has sub-tracks, so its click starts Tracks again with a trackId;
		// the sub-list again counts the All Sessions row.
		Tracks fleet = open(Tracks.class, started(tracks));
		assertEquals(3, fleet.getListView().getCount());
		fleet.getListView().performItemClick(null, 1, fleet.getListView().getItemIdAtPosition(1));
		// A sub-track without sub-tracks opens Events, here with two day groups.
		Events fuel = open(Events.class, started(fleet));
		assertEquals(2, fuel.getGroupCount());
		assertEquals("Fuel Economy Posters", fuel.getChild(1, 0));
		// all sessions
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		// Row 0 has id -1 and copies the top-level screen's own extras, which hold no trackId, so
		// Events shows every session.
		assertFalse(started(tracks).hasExtra("trackId"));
	}

	@Test
	public void aSessionPageShowsWhatBelongsToIt() throws Exception {
		EventDetail detail = session(1);
		String html = page(detail);
		assertTrue(html.contains("<h1>Cutting Fuel Costs</h1>"));
		assertTrue(html.contains("April 19 at 10:00 AM - 11:00 AM"));
		assertTrue(html.contains("Moderator</span> Alex Morgan") && html.contains("speaker?speaker=spk-1"));
		assertTrue(html.contains("Speaker</span> Jordan Lee"));
		// A handout's URL is passed URI-encoded in the handout link's query.
		assertTrue(html.contains("handout?type=event&url=" + Uri.encode("http://assets.example/truckworld2012/handouts/fuel-checklist.pdf")));
		assertFalse(html.contains("old-slides"));
		// Level and language are shown while the raw code is not.
		assertTrue(html.contains("Level:</b> Intermediate") && html.contains("Language:</b> English") && !html.contains("FUEL-1"));
		assertTrue(html.contains("<a href=\"booth://4:1\">Main Hall: Room 101</a>"));
		assertTrue(html.contains("Fuel Efficiency"));
		assertTrue(html.contains("<a href=\"www.truckworld.example/fuel\">"));

		// bookmark, then the map at the room
		detail.onItemPressed(detail.actionBar, 0);
		assertTrue(UserDatabase.isScheduleBookmarked(app, 1));
		assertTrue(follow(detail, "booth://4:1"));
		Intent map = started(detail);
		assertEquals(TileMap.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getLongExtra("id", 0));
		// The booth link resolves to a TileMap intent with place rowid 1 and booth rowid 4, the
		// extras TileMap reads.
		assertEquals(4, map.getLongExtra("initialBoothId", 0));

		String workshop = page(session(3));
		assertTrue(workshop.contains("schedule://4\">Hours of Service Rules") && workshop.contains("schedule://5\">Load Securement Demo"));
		assertTrue(page(session(4)).contains("event?event=schedule-3\">Safety Workshop"));
		assertTrue(page(session(8)).contains("abstract://1\">P1. Aerodynamic Trailer Skirts"));
		assertTrue(page(session(7)).contains("exhibitor://1\">Northern Haulage"));
		// an exhibitor that left the show takes nothing else off the page
		FMDatabase.getDatabase(app).execSQL("UPDATE schedules SET exhibitorServerId = 'exh-gone' WHERE rowid = 7");
		assertTrue(page(session(7)).contains("<h1>Northern Haulage Product Launch</h1>"));
		// the concert is not ratable
		assertFalse(page(session(6)).contains("rateschedule://"));
		// the time on a page goes into the statistics, with what it showed
		org.robolectric.Robolectric.buildActivity(EventDetail.class, new Intent(app, EventDetail.class).putExtra("id", 3L)).setup().pause();
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userStatistics WHERE action = 'Event Detail' AND serverId = 'schedule-3' AND duration >= 0", null));
	}

	@Test
	public void aSessionIsRatedAndTheRatingGoesUp() throws Exception {
		EventDetail detail = session(1);
		assertTrue(page(detail).contains("Rate this session"));
		assertTrue(follow(detail, "rateschedule://"));
		Intent rate = started(detail);
		// The rating screen gets the session's server id as a string, not its rowid.
		assertEquals("schedule-1", rate.getStringExtra("id"));
		EventRating rating = open(EventRating.class, rate);
		((RatingBar) rating.findViewById(R.id.rating)).setRating(4);
		((EditText) rating.findViewById(R.id.comments)).setText("Useful");
		rating.submitRating(null);
		assertTrue(rating.isFinishing());
		assertEquals(4, UserDatabase.getSessionRating(app, 1));
		assertTrue(page(session(1)).contains("Your rating: 4 / 5"));

		ShowServer.sync(app);
		// The rating row has uploaded = 1 only after a sync.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userScheduleRatings WHERE scheduleId = 'schedule-1' AND uploaded = 1", null));
	}

	@Test
	public void aSessionIsCopiedToTheDeviceCalendarInTheShowsTimeZone() throws Exception {
		PackageInfo calendarApp = new PackageInfo();
		calendarApp.packageName = "com.android.providers.calendar";
		// A package with the platform calendar provider's name is installed and the stub is
		// registered under its authority, so the app sees a calendar on the device.
		shadowOf(app.getPackageManager()).installPackage(calendarApp);
		Robolectric.setupContentProvider(Calendar.class, "com.android.calendar");
		// Calendar copying is a feature switched on in the show record; without it the page would
		// have no copy link.
		SyncEngine.getShowRecord(app).getJSONObject("features").put("copyToPhoneCalendar", true);
		EventDetail detail = session(1);
		assertTrue(follow(detail, "copytocalendar://") && page(detail).contains("copytocalendar://"));
		assertEquals("America/Toronto", Calendar.event.getAsString("eventTimezone"));
		// dtstart is compared as an exact epoch value in milliseconds, as it must come out in the
		// show's zone.
		assertEquals(1334844000000L, (long) Calendar.event.getAsLong("dtstart"));
		assertEquals("Cutting Fuel Costs has been added to your calendar", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/** The device's calendar, holding one calendar; like the platform's, it takes an event only with its time zone. */
	public static class Calendar extends ContentProvider {
		/**
		 * The values of the last insert; onCreate clears them so each test sees only its own
		 * event.
		 */
		static ContentValues event;

		public boolean onCreate() {
			event = null;
			return true;
		}

		/**
		 * Every query, whatever its arguments, returns one calendar with _id 1.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
			c.addRow(new Object[] { 1, "Personal" });
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// A missing time zone makes the insert throw, so the test fails when the app leaves it
			// out.
			if (!values.containsKey("eventTimezone")) throw new IllegalArgumentException("eventTimezone is required");
			event = values;
			return Uri.withAppendedPath(uri, "1");
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void anAbstractLinkAsksForTheAccessCodeWhileLocked() throws Exception {
		EventDetail detail = session(8);
		// While abstracts are locked, the link is handled but starts no screen; a dialog asking
		// for the access code shows instead.
		assertTrue(follow(detail, "abstract://1"));
		assertNull(started(detail));
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
}
