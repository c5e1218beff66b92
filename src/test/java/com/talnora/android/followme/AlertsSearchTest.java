/*
 * Robolectric tests for the alerts list and detail, the news screen and system search, all run
 * against the show data loaded in setUp. rowText and find read rows by building them from the
 * adapter. find first hands the search screen a query the way the system would, then taps the row
 * that matches. Alert tests read back the read state from UserDatabase. Search tests compare the
 * class and id of the intent that each result starts.
 */
package com.talnora.android.followme;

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
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertsSearchTest {
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	/**
	 * Builds the row at that position and returns the trimmed text of one of its views, so padding
	 * in the row text does not affect comparisons.
	 */
	static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString().trim();
	}

	@Test
	public void alertsGoByDayAndAreReadOneByOneOrAllAtOnce() throws Exception {
		Alerts alerts = open(Alerts.class, SessionsTest.link(app, "truckworld2012://alerts"));
		ListView list = (ListView) alerts.findViewById(android.R.id.list);
		// a header row before each day's alerts; alerts not yet sent or not for Android are left out
		assertEquals(6, list.getCount());
		// Row 0 is a disabled header that holds the date, so the first alert sits at position 1.
		assertFalse(list.getAdapter().isEnabled(0));
		assertEquals("Friday, April 20, 2012", list.getAdapter().getItem(0).toString().trim());
		assertEquals("Live demo at 2 PM", rowText(list, 1, R.id.list_complex_title));
		assertEquals("Doors open at 9:00", rowText(list, 3, R.id.list_complex_title));

		// A null view is enough for this click; position 1 opens Live demo at 2 PM.
		list.performItemClick(null, 1, 1);
		AlertDetail demo = open(AlertDetail.class, started(alerts));
		String html = page(demo);
		assertTrue(html.contains("<h1>Live demo at 2 PM</h1>"));
		// The sender appears twice: once in the From line with single-quoted markup, and once as a
		// double-quoted link in the body.
		assertTrue(html.contains("From: <a href='truckworld2012://exhibitor?exhibitor=exh-1'>Northern Haulage</a>"));
		assertTrue(html.contains("<a href=\"truckworld2012://exhibitor?exhibitor=exh-1\">"));
		// Opening the detail records alert-3 as read in userReadAlerts.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userReadAlerts WHERE alertServerId = 'alert-3' AND read = 1", null));
		// The alert link resolves to row id 3, and a server id that matches no alert resolves to
		// null instead of an intent.
		assertEquals(3, SessionsTest.link(app, "truckworld2012://alert?alert=alert-3").getLongExtra("id", 0));
		assertNull(SessionsTest.link(app, "truckworld2012://alert?alert=nothing"));
		// from an exhibitor that left the show
		FMDatabase.getDatabase(app).execSQL("UPDATE conferenceAlerts SET fromExhibitorId = 'exh-gone' WHERE serverId = 'alert-3'");
		// With the sender's exhibitor row missing, the page still renders the title but drops the
		// From line.
		String without = page(open(AlertDetail.class, SessionsTest.link(app, "truckworld2012://alert?alert=alert-3")));
		assertTrue(without.contains("<h1>Live demo at 2 PM</h1>") && !without.contains("From:"));

		// The first action bar item asks for confirmation before marking all alerts read;
		// accepting leaves five alerts marked read.
		alerts.onItemPressed(null, 0);
		AlertDialog ask = ExhibitorPageTest.dialog();
		ExhibitorPageTest.press(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, UserDatabase.getDatabase(app).rawQuery("SELECT rowid FROM userReadAlerts WHERE read = 1", null).getCount());
	}

	@Test
	public void theNewsScreenLoadsItsFeedsPage() throws Exception {
		News news = open(News.class, SessionsTest.link(app, "truckworld2012://news?feedName=industry"));
		// The news screen only loads a URL into its WebView; the test fetches the same URL from
		// ShowServer to check that the industry feed has one item and lacks another.
		String url = shadowOf(news.webView).getLastLoadedUrl();
		assertEquals("http://m.showapp.example/truckworld2012/news/android?feedName=industry", url);
		String feed = ShowServer.call("GET", url, null, null);
		assertTrue(feed.contains("Diesel prices ease") && !feed.contains("Record attendance"));
	}

	/** Searches as the system does, and opens the row that shows the name. */
	static Intent find(FMSearchableActivity search, String query, String name) {
		// onNewIntent is called directly, as for a new search on a running activity, so the list
		// is rebuilt for the query before its rows are read.
		search.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		ListView list = search.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
				// The click goes through the activity's own onItemClick rather than the list's
				// performItemClick.
				search.onItemClick(list, row, i, list.getAdapter().getItemId(i));
				return started(search);
			}
		}
		throw new AssertionError("not found: " + name);
	}

	@Test
	public void searchFindsEachKindAndOpensItsPage() throws Exception {
		// the system search reaches this screen
		assertEquals(FMSearchableActivity.class.getName(), app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);
		// The first search opens the screen with a query that matches a single row.
		FMSearchableActivity search = open(FMSearchableActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "apex"));
		assertEquals(1, search.getListView().getCount());

		// The class name and id are joined into one string so that one assertion checks both, for
		// each kind of result in turn.
		Intent exhibitor = find(search, "201", "Blue Line Telematics");
		assertEquals(ExhibitorDetail.class.getName() + 3, exhibitor.getComponent().getClassName() + exhibitor.getLongExtra("id", 0));
		Intent session = find(search, "telematics", "Telematics in Practice");
		assertEquals(EventDetail.class.getName() + 2, session.getComponent().getClassName() + session.getLongExtra("id", 0));
		// After the telematics search, the second line of row 1 shows the session's day and time.
		assertEquals("April 19 at 10:30 AM", rowText(search.getListView(), 1, android.R.id.text2));
		Intent speaker = find(search, "casey", "Casey Brooks");
		assertEquals(SpeakerDetailHTML.class.getName() + 3, speaker.getComponent().getClassName() + speaker.getLongExtra("id", 0));
		Intent paper = find(search, "casey", "Driver Fatigue Monitoring");
		assertEquals(AbstractDetail.class.getName() + 3, paper.getComponent().getClassName() + paper.getLongExtra("id", 0));
		Intent person = find(search, "truck world", "Morgan Chu");
		assertEquals(PersonDetail.class.getName() + 1, person.getComponent().getClassName() + person.getLongExtra("id", 0));
		// The place is checked by opening its detail and reading the title, rather than by its id.
		Intent place = find(search, "o'clock", "Harbour Diner");
		LocalPlaceDetail diner = open(LocalPlaceDetail.class, place);
		assertEquals("Harbour Diner", ((TextView) diner.findViewById(R.id.title)).getText().toString());
	}
}
