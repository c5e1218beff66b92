/*
 * Robolectric tests for ScreenRenderer drawing the dashboard, a screen stored as JSON in the
 * screens table and rendered to HTML. dashboard opens it by name and page returns its markup. Most
 * checks compare the positions or counts of strings in that markup, and button builds the onclick
 * text a dashboard button carries. Other checks cover action bar presses, links handed to the
 * WebView client, a PDF downloaded and then served through the content provider, and a profile
 * prompt that appears while the beta preference is set.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ShowServer.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.io.InputStream;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	/**
	 * Each call opens a fresh renderer, so it sees any database or preference changes made since
	 * the last call.
	 */
	static ScreenRenderer dashboard() {
		Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ScreenRenderer.class).putExtra("name", "dashboard");
		return ShowServer.open(ScreenRenderer.class, i);
	}


	/**
	 * Builds the exact onclick text of a button, so indexOf locates that button in the page.
	 */
	static String button(String target) {
		return "document.location='truckworld2012://" + target + "'";
	}

	@Test
	public void theDashboardShowsTheShowsBlocksAndItsButtonsOpenTheirScreens() throws Exception {
		// alert-2 is marked read so that only one unread alert remains, and a schedule item one
		// hour ahead, stored in seconds since the epoch, gives the upcoming list an entry.
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userReadAlerts (alertServerId, read) VALUES ('alert-2', 1)");
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userScheduleItems (name, date, duration, isDeleted) VALUES ('Meet the fleet team', ?, 30, 0)",
				new Object[] { new Date().getTime() / 1000 + 3600 });
		ScreenRenderer screen = dashboard();
		String html = page(screen);

		// buttons in the show's button order first, then as the screen lists them
		assertTrue(html.indexOf(button("events")) < html.indexOf(button("schedule")));
		assertTrue(html.indexOf(button("schedule")) < html.indexOf(button("alerts")));
		assertTrue(html.indexOf(button("alerts")) < html.indexOf(button("locateMe")));
		// market research comes as the fixed button, with the app's own scheme
		assertTrue(html.contains(button("premiumDocuments")));
		assertFalse(html.contains("ces2012://"));
		// newest alerts, only the unread one marked
		assertTrue(html.indexOf("Live demo at 2 PM") < html.indexOf("Doors open at 9:00") && !html.contains("Badge pickup open"));
		// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
		// how often the marker occurs; exactly one is expected.
		assertEquals(1, html.split("summary unread", -1).length - 1);
		assertTrue(html.contains("Meet the fleet team") && html.contains("://scheduleItem?scheduleItem="));
		assertTrue(html.contains("About Truck World 2012: 3 Alerts so far"));

		// settings (left image), search, sync (right image)
		screen.onItemPressed(screen.actionBar, 0);
		assertEquals(Settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onItemPressed(screen.actionBar, 2);
		Intent sync = shadowOf(screen).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), sync.getComponent().getClassName());
		// A sync started from the dashboard carries both force_sync and no_delay.
		assertTrue(sync.hasExtra("force_sync") && sync.hasExtra("no_delay"));
		// the sync notice's link goes the same way
		shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, "truckworld2012://sync");
		assertEquals(LaunchScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// another screen has no search button: its right button comes second
		FMDatabase.getDatabase(app).execSQL("INSERT INTO screens (name, json) VALUES ('more', ?)", new Object[] { "{\"name\": \"more\", \"version\": 1, "
				+ "\"leftButton\": {\"image\": \"sync.png\", \"target\": \"sync\"}, \"rightButton\": {\"image\": \"settings_small.png\", \"target\": \"settings\"}, \"content\": []}" });
		ScreenRenderer more = ShowServer.open(ScreenRenderer.class, new Intent().putExtra("name", "more"));
		more.onItemPressed(more.actionBar, 1);
		assertEquals(Settings.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buttonsWithNothingBehindThemStayHidden() throws Exception {
		assertFalse(page(dashboard()).contains(button("messages")));
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userMessages (serverId, subject, message, date) VALUES ('m1', 'Hi', 'Hello', 1334840000)");
		assertTrue(page(dashboard()).contains(button("messages")));
	}

	@Test
	public void withoutAStoredScreenTheBundledDashboardIsShown() throws Exception {
		// With the screens table empty, the renderer falls back to a dashboard that still has an
		// events button but not the stored screen's Visitor guide block.
		FMDatabase.getDatabase(app).execSQL("DELETE FROM screens");
		String html = page(dashboard());
		assertTrue(html.contains(button("events")));
		assertFalse(html.contains("Visitor guide"));
	}

	@Test
	public void aPdfLinkIsDownloadedThenOpened() throws Exception {
		// An activity for viewing application/pdf is registered with the package manager, so the
		// downloaded file has somewhere to open.
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addDataType("application/pdf");
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("reader", "reader.View"));
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("reader", "reader.View"), pdf);
		ScreenRenderer screen = dashboard();
		String url = "http://assets.example/truckworld2012/docs/visitor-guide.pdf";
		assertTrue(page(screen).contains(url));

		// Handing the PDF URL to the WebViewClient starts a download; the next started intent is a
		// chooser that wraps the ACTION_VIEW intent.
		shadowOf(screen.webView).getWebViewClient().shouldOverrideUrlLoading(screen.webView, url);
		Intent chooser = StartTest.nextScreen(screen);
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", view.getType());
		assertTrue(view.getData().getPath().endsWith("visitor-guide.pdf"));
		// The download is recorded as finished, with amountCompleted equal to totalSize.
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userPremiumDownloads WHERE completed = 1 AND amountCompleted = totalSize AND url = ?", new String[] { url }));

		// a finished download is also served to other applications by its row id
		android.database.Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT rowid FROM userDownloads WHERE url = ?", new String[] { url });
		c.moveToFirst();
		// The file is read back through the content provider by its userDownloads row id, and its
		// first five bytes must be the PDF header.
		InputStream in = app.getContentResolver().openInputStream(Uri.parse("content://com.talnora.android.followme.truckworld2012/" + c.getLong(0)));
		c.close();
		byte[] start = new byte[5];
		in.read(start);
		in.close();
		assertEquals("%PDF-", new String(start, "US-ASCII"));
	}

	@Test
	public void anIncompleteProfileIsAskedForWhileLeadsAreOn() throws Exception {
		// The beta preference turns leads on, which makes the dashboard ask for the incomplete
		// profile.
		app.getSharedPreferences("Prefs", 0).edit().putBoolean("beta", true).commit();
		ScreenRenderer screen = dashboard();
		AlertDialog nag = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(nag);
		nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the dialog's click is handled before the started activity is
		// checked.
		ShowServer.idleMainLooper();
		assertEquals(MyProfile.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// not again within the interval
		ShadowDialog.reset();
		dashboard();
		// The second dashboard opened within the interval shows no dialog.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
