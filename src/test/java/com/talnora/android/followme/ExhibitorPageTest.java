/*
 * Robolectric tests drive the exhibitor page, its handout downloads, its survey dialog and the
 * floor map, starting from the show data that ShowServer.synced loads before each test. Each test
 * opens a screen through a deep link or an Intent and follows links in the HTML page that screen
 * renders. It then checks the Intent that was started or the rows left in UserDatabase. The static
 * helpers here open an exhibitor by server id, fetch the newest dialog, press a dialog button and
 * tap the map. ExhibitorsTest, FriendsTest and ProductsOffersTest reuse these helpers.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ShowServer.follow;
import static com.talnora.android.followme.ShowServer.open;
import static com.talnora.android.followme.ShowServer.page;
import static com.talnora.android.followme.ShowServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;

import com.talnora.android.followme.truckworld2012.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorPageTest {
	/**
	 * Context for the deep links and the UserDatabase checks; setUp sets it again before every
	 * test.
	 */
	private Activity app;

	@Before
	public void setUp() throws Exception {
		// Every test starts from the synced show data, so the ids the assertions name, such as
		// exh-1 and survey-1, exist.
		app = ShowServer.synced();
	}

	static ExhibitorDetail exhibitor(Activity app, String serverId) {
		return open(ExhibitorDetail.class, SessionsTest.link(app, "truckworld2012://exhibitor?exhibitor=" + serverId));
	}

	/**
	 * Idles the main looper first, so a dialog posted by a click is shown before ShadowDialog
	 * reports the latest one; the cast expects that dialog to be an AlertDialog.
	 */
	static AlertDialog dialog() {
		ShowServer.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * The button is a DialogInterface.BUTTON_* constant; idling afterwards lets work the click
	 * posts, such as a new dialog or a started screen, run before the caller checks.
	 */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShowServer.idleMainLooper();
	}

	@Test
	public void anExhibitorPageIsBookmarkedVisitedAndNoted() throws Exception {
		ExhibitorDetail page = exhibitor(app, "exh-1");
		String html = page(page);
		assertTrue(html.contains("<h1>Northern Haulage</h1>"));
		assertTrue(html.contains("<a href=\"booth://1:1\">Main Hall: 101</a>"));
		// The expected event text is formatted with the same pattern and instant, not written out
		// by hand.
		assertTrue(html.contains("event://7\">Northern Haulage Product Launch @ " + android.text.format.DateFormat.format("EEEE, MMM dd h:mmaa", 1334858400000L)));
		// The category and founding year show, while the internal rating field must stay off the
		// page.
		assertTrue(html.contains("<li>Long Haul</li>") && html.contains("Founded:</b> 1987") && !html.contains("Internal rating"));
		assertTrue(html.contains("href=\"http://www.northernhaulage.example\">www.northernhaulage.example<") && html.contains("tel:5550100"));
		assertTrue(html.contains("Our Fleet (1m 35s)"));
		assertTrue(html.contains("product?product=prod-1"));
		assertTrue(html.contains("rateExhibitor://exhibitor=exh-1"));

		// the booth and the event open with the rowids their screens read
		assertTrue(follow(page, "booth://1:1"));
		Intent map = started(page);
		assertEquals(1, map.getLongExtra("id", 0));
		assertEquals(1, map.getLongExtra("initialBoothId", 0));
		assertEquals("exh-1", map.getStringExtra("selectedExhibitorId"));
		assertTrue(follow(page, "event://7"));
		assertEquals(7, started(page).getLongExtra("id", 0));

		// Action bar item 0 bookmarks the exhibitor and the toggleVisit link marks it visited;
		// both are looked up by server id.
		page.onItemPressed(page.actionBar, 0);
		assertTrue(UserDatabase.isExhibitorBookmarked(app, "exh-1"));
		follow(page, "truckworld2012://toggleVisit");
		assertTrue(UserDatabase.isExhibitorVisited(app, "exh-1"));

		follow(page, "truckworld2012://notes");
		// The notes link only starts Notes, so the screen is opened here with the Intent the page
		// started.
		Notes notes = open(Notes.class, started(page));
		((EditText) notes.findViewById(R.id.noteEditText)).setText("Ask about rates");
		// Item 0 saves and finishes; the saved row keys the note by server id and noteType
		// 'exhibitor' and copies the exhibitor's name.
		notes.onItemPressed(null, 0);
		assertTrue(notes.isFinishing());
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userNotes WHERE linkedId = 'exh-1' AND noteType = 'exhibitor' AND linkedName = 'Northern Haulage' AND notes = 'Ask about rates'", null));
		// Opening notes?exhibitor=exh-1 again loads the saved text back into the editor.
		Notes again = open(Notes.class, SessionsTest.link(app, "truckworld2012://notes?exhibitor=exh-1"));
		assertEquals("Ask about rates", ((EditText) again.findViewById(R.id.noteEditText)).getText().toString());

		// bookmark and visit go up with the next sync
		ShowServer.sync(app);
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = 'exh-1' AND synced = 1", null));
	}

	@Test
	public void aHandoutIsDownloadedThenOpened() throws Exception {
		ExhibitorDetail page = exhibitor(app, "exh-1");
		String url = "http://assets.example/truckworld2012/handouts/fleet-services.pdf";
		assertTrue(page(page).contains("truckworld2012://handout?type=exhibitor&url=" + url));
		follow(page, "truckworld2012://handout?type=exhibitor&url=" + url);
		// Before anything is downloaded, the handout link offers Download as the positive button.
		AlertDialog choice = dialog();
		assertEquals("Download", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(choice, DialogInterface.BUTTON_POSITIVE);
		// The download finishes asynchronously, so this polls userDownloads up to 100 times, 50 ms
		// apart (about 5 seconds); the loop never fails by itself, and the Open check below is
		// what catches a download that never completed.
		for (int i = 0; i < 100 && !UserDatabase.queryHasResults(app, "SELECT rowid FROM userDownloads WHERE completed = 1 AND owningServerId = 'exh-1' AND id = 'eh-1'", null); i++) Thread.sleep(50);

		// Once the row is marked completed, the same link offers Open instead.
		follow(page, "truckworld2012://handout?type=exhibitor&url=" + url);
		AlertDialog open = dialog();
		assertEquals("Open", open.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		press(open, DialogInterface.BUTTON_POSITIVE);
		// The started Intent wraps the viewing Intent in EXTRA_INTENT, as a chooser does; the
		// inner Intent carries the PDF type and a path ending in the file name.
		Intent view = started(page).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith("fleet-services.pdf"));

		// a session's handout goes the same way
		EventDetail session = SessionsTest.session(1);
		// Here the session's URL is Uri.encode'd, while the exhibitor link above passes it raw;
		// both reach the Download choice.
		follow(session, "truckworld2012://handout?type=event&url=" + Uri.encode("http://assets.example/truckworld2012/handouts/fuel-checklist.pdf"));
		assertEquals("Download", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void theExhibitorSurveyIsAnsweredAndGoesUp() throws Exception {
		ExhibitorDetail page = exhibitor(app, "exh-1");
		follow(page, "rateExhibitor://exhibitor=exh-1");
		ShowServer.idleMainLooper();
		// The rateExhibitor link shows the survey as a DialogFragment tagged "survey"; idling
		// first lets the fragment transaction commit.
		DialogFragment survey = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("survey");
		assertNotNull(survey);
		AlertDialog dialog = (AlertDialog) survey.getDialog();
		LinearLayout questions = (LinearLayout) dialog.findViewById(R.id.questions_list);
		((RatingBar) questions.findViewById(1)).setRating(4);
		Spinner reason = (Spinner) questions.findViewById(2);
		reason.setSelection(1);
		// Idling lets the spinner's selection handling run before Save reads the answers.
		ShowServer.idleMainLooper();
		// the text answer is required: Save says so and keeps the survey open
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(dialog.isShowing() && ShadowDialog.getLatestDialog() != dialog);
		((EditText) questions.findViewById(4)).setText("Friendly staff");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());

		// The response is kept unsynced and tied to exh-1 through otherId; the rating of 4 is
		// stored as the text '4.0'.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT survey_responses.rowid FROM survey_responses INNER JOIN survey_response_answers ON surveyId = survey_responses.rowid "
				+ "WHERE surveyServerId = 'survey-1' AND otherId = 'exh-1' AND synced = 0 AND questionId = 1 AND value = '4.0'", null));
		// Spinner position 1 is stored as the value '2'.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM survey_response_answers WHERE questionId = 2 AND value = '2'", null));
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM survey_response_answers WHERE questionId = 4 AND value = 'Friendly staff'", null));
		// opened again, it shows the choice made
		follow(page, "rateExhibitor://exhibitor=exh-1");
		ShowServer.idleMainLooper();
		AlertDialog again = (AlertDialog) ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("survey")).getDialog();
		// On reopening, the stored '2' is mapped back to spinner position 1.
		assertEquals(1, ((Spinner) again.findViewById(R.id.questions_list).findViewById(2)).getSelectedItemPosition());
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM survey_response_answers WHERE questionId = 2 AND value = '2'", null));
		ShowServer.sync(app);
		// The sync sets the response's synced flag to 1.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM survey_responses WHERE synced = 1", null));
	}

	/**
	 * Sends a down and an up event 50 ms apart at the same point, then waits 400 ms of real time
	 * and idles the looper, so the tap has been handled before the caller looks for a started
	 * screen.
	 */
	static void tap(TileMapView map, float x, float y) throws Exception {
		long now = SystemClock.uptimeMillis();
		map.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Thread.sleep(400);
		ShowServer.idleMainLooper();
	}

	@Test
	@Config(shadows = ShadowZoomButtons.class)
	public void theMapOpensAtABoothWhoseTapOpensItsExhibitor() throws Exception {
		// Opened at booth 1 with exh-1 selected, the map centres that booth, so a tap in the
		// middle of the view opens its exhibitor, rowid 1.
		TileMap atBooth = open(TileMap.class, new Intent().putExtra("id", 1L).putExtra("initialBoothId", 1L).putExtra("selectedExhibitorId", "exh-1"));
		TileMapView map = (TileMapView) atBooth.findViewById(R.id.map);
		tap(map, map.getWidth() / 2, map.getHeight() / 2);
		Intent exhibitor = shadowOf(atBooth).getNextStartedActivity();
		assertEquals(ExhibitorDetail.class.getName(), exhibitor.getComponent().getClassName());
		assertEquals(1, exhibitor.getLongExtra("id", 0));

		// the whole floor: a room with two sessions lists them, one with a single session opens it
		TileMap floor = open(TileMap.class, new Intent().putExtra("id", 1L));
		TileMapView whole = (TileMapView) floor.findViewById(R.id.map);
		// Map coordinates are multiplied by zoomLevel to get view pixels; the point (100, 170)
		// falls in booth 4, a room with two sessions, so Events opens filtered by that boothId.
		tap(whole, 100 * whole.zoomLevel, 170 * whole.zoomLevel);
		Intent room = shadowOf(floor).getNextStartedActivity();
		assertEquals(Events.class.getName(), room.getComponent().getClassName());
		assertEquals(4, room.getLongExtra("boothId", 0));
		// The two child counts together give the room's two sessions.
		assertEquals(2, open(Events.class, room).getChildrenCount(0) + open(Events.class, room).getChildrenCount(1));
		// The point (280, 170) falls in a room with a single session, so EventDetail opens
		// directly with event id 2.
		tap(whole, 280 * whole.zoomLevel, 170 * whole.zoomLevel);
		Intent single = shadowOf(floor).getNextStartedActivity();
		assertEquals(EventDetail.class.getName(), single.getComponent().getClassName());
		assertEquals(2, single.getLongExtra("id", 0));
		// outside every booth nothing opens
		tap(whole, 210 * whole.zoomLevel, 100 * whole.zoomLevel);
		assertNull(shadowOf(floor).getNextStartedActivity());

		// a polygon booth whose outline is missing is drawn as its bounds
		FMDatabase.getDatabase(app).execSQL("DELETE FROM boothCoordinates");
		// With every outline row gone, getTile for column 0, row 0 still returns a drawable.
		assertNotNull(((TileMapView) open(TileMap.class, new Intent().putExtra("id", 1L)).findViewById(R.id.map)).getTile(0, 0, null));
	}

	/**
	 * NATIVE graphics mode gives bitmaps real pixels, so getPixel reads what was actually drawn.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = ShadowZoomButtons.class)
	public void aZoomedMapShowsItsPictureDownToTheBottom() throws Exception {
		ImageCaching.localPathForURL(app, "http://assets.example/truckworld2012/maps/parking.png", true);
		// Place 3 is the parking map, and its picture was handed to ImageCaching just above.
		TileMapView parking = (TileMapView) open(TileMap.class, new Intent().putExtra("id", 3L)).findViewById(R.id.map);
		// at zoom 2 the third row of tiles starts 256 units down the 300 units high picture
		parking.zoomLevel = 2;
		// getTile takes column 0 and row 2; a pixel 8 rows into that tile that is not white shows
		// the picture is drawn there rather than the background.
		Bitmap tile = ((BitmapDrawable) parking.getTile(0, 2, null)).getBitmap();
		assertTrue(tile.getPixel(20, 8) != Color.WHITE);
	}
}
