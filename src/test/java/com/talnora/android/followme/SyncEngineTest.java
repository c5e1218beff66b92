/*
 * Checks SyncEngine against ShowServer. Each test resets the app and builds a bare Activity as
 * context, and every test here runs one full sync before checking what it left. The sync helper
 * forwards to ShowServer.sync, so a second call runs another sync over the state the first one
 * left. Results are read directly from FMDatabase, UserDatabase, the show record and the Prefs and
 * FM_Profile preferences.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncEngineTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		ShowServer.resetApp();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void sync() throws Exception {
		ShowServer.sync(activity);
	}

	@Test
	public void fullSyncBringsTheShowAndTradesTheUsersData() throws Exception {
		sync();
		assertTrue(FMDatabase.isValidDatabase(activity));
		assertTrue(new File(activity.getFilesDir(), "show.json").exists());
		assertEquals("Truck World 2012", SyncEngine.getShowRecord(activity).getString("name"));
		SharedPreferences prefs = activity.getSharedPreferences("Prefs", 0);
		String fmId = prefs.getString("FMID", "");
		// The install id stored under FMID is reused below to build the friend's install id and
		// the second device's request.
		assertTrue(fmId.startsWith("fm-"));
		assertTrue(prefs.getLong("last_sync_date", -1) > 0);

		// The user bookmarks a session, rates it and fills in a profile; a friend writes.
		Cursor s = FMDatabase.getDatabase(activity).rawQuery("SELECT rowid, serverId FROM schedules LIMIT 1", null);
		s.moveToFirst();
		UserDatabase.toggleScheduleBookmark(activity, s.getLong(0));
		String scheduleServerId = s.getString(1);
		s.close();
		SQLiteDatabase user = UserDatabase.getDatabase(activity);
		// uploaded = 0 marks the rating as pending; the second sync must set it to 1.
		user.execSQL("INSERT INTO userScheduleRatings (scheduleId, date, rating, uploaded) VALUES (?, 1334840000, 4, 0)", new Object[] { scheduleServerId });
		activity.getSharedPreferences("FM_Profile", 0).edit().putString("FM_First_Name", "Pat").putString("FM_Last_Name", "Quinn").commit();
		// The friend's attendee id returned here is what the userMessages and friends rows are
		// matched against after the second sync; the message goes to this user's FMID before that
		// sync runs.
		String friend = ShowServer.otherDevice("test-friend-" + fmId, "Robin", "Lee");
		ShowServer.call("POST", "http://m.eventapps.example/truckworld2012/android/sendMessage", "application/x-www-form-urlencoded",
				"install_id=test-friend-" + fmId + "&to=" + fmId + "&subject=Lunch&message=At+noon%3F");

		sync();
		assertTrue(UserDatabase.queryHasResults(activity, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND synced = 1 AND name IS NOT NULL", new String[] { scheduleServerId }));
		assertTrue(UserDatabase.queryHasResults(activity, "SELECT rowid FROM userScheduleRatings WHERE uploaded = 1", null));
		// The profile version goes from 0 to 1 once the edited profile has gone up.
		assertEquals(1, activity.getSharedPreferences("FM_Profile", 0).getInt("FM_Profile_Version", 0));
		assertTrue(UserDatabase.queryHasResults(activity, "SELECT rowid FROM userMessages WHERE fromAttendeeId = ? AND subject = 'Lunch'", new String[] { friend }));
		assertTrue(UserDatabase.queryHasResults(activity, "SELECT rowid FROM friends WHERE serverId = ? AND firstName = 'Robin'", new String[] { friend }));
		// the first sync's timing went up and was deleted; only this sync's own is left
		Cursor stats = user.rawQuery("SELECT rowid FROM userStatistics WHERE action = 'Synchronization'", null);
		assertEquals(1, stats.getCount());
		stats.close();

		// A second device of the same account gets the bookmark and the profile that went up.
		JSONObject other = new JSONObject(ShowServer.call("POST", ShowServer.DEVICES + "android/update?si=0&ei=0&fmid=" + fmId,
				"application/json", new JSONObject().put("install_id", "test-second-" + fmId).toString()));
		// A different install id on the same fmid receives the bookmark and the last name, so both
		// must have reached the server and not only the local databases.
		assertEquals(scheduleServerId, other.getJSONArray("schedule").getJSONObject(0).getString("schedule_id"));
		assertEquals("Quinn", other.getJSONObject("profile").getString("last_name"));
	}

	@Test
	public void autosyncSkipsAFreshSync() throws Exception {
		sync();
		long lastSync = activity.getSharedPreferences("Prefs", 0).getLong("last_sync_date", -1);
		// A one-element array lets the anonymous delegate set a flag that the test can read.
		final boolean[] done = { false };
		SyncEngine.autosync(activity, new SyncEngine.Delegate() {
			public void syncDone() {
				done[0] = true;
			}
		}, true);
		// When the last sync is fresh, syncDone must already have run before autosync returns.
		// Idling the looper afterwards and finding last_sync_date unchanged shows that no sync was
		// queued.
		assertTrue(done[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(lastSync, activity.getSharedPreferences("Prefs", 0).getLong("last_sync_date", -1));
	}

	@Test
	public void localizeStringLooksUpTheShowLanguageFirstAndExpandsTokens() throws Exception {
		sync();
		// show row in the show's language, then generic rows, then the caption itself
		assertEquals("Seminars", SyncEngine.localizeString(activity, "Sessions"));
		assertEquals("Speakers", SyncEngine.localizeString(activity, "Speakers"));
		assertEquals("Nothing here", SyncEngine.localizeString(activity, "Nothing here"));
		// The test relies on getShowRecord returning the same object each time, so changing
		// language_code here changes later lookups; it is set back to en before the caption
		// checks.
		SyncEngine.getShowRecord(activity).put("language_code", "fr");
		assertEquals("Conférenciers", SyncEngine.localizeString(activity, "Speakers"));
		SyncEngine.getShowRecord(activity).put("language_code", "en");
		// custom captions replace the key before the lookup
		assertEquals("Equipment", SyncEngine.localizeString(activity, "Products"));
		// %%SCHEME%% becomes truckworld2012 and %%ALERTCOUNT%% becomes 3. %%Sessions%% is
		// localized like a caption, which gives Seminars.
		assertEquals("truckworld2012://alerts has 3 Seminars",
				SyncEngine.localizeString(activity, "%%SCHEME%%://alerts has %%ALERTCOUNT%% %%Sessions%%"));
	}

	@Test
	public void featureFlagsFollowBetaAndAccessCodes() throws Exception {
		sync();
		assertTrue(SyncEngine.isFeatureEnabled(activity, "screens", false));
		assertFalse(SyncEngine.isFeatureEnabled(activity, "leads", false));
		// With beta set in Prefs, leads turns on, although it was off just before.
		activity.getSharedPreferences("Prefs", 0).edit().putBoolean("beta", true).commit();
		assertTrue(SyncEngine.isFeatureEnabled(activity, "leads", false));

		assertTrue(SyncEngine.isFeatureLocked(activity, "abstracts", false));
		assertFalse(SyncEngine.isFeatureLocked(activity, "speakers", false));
		assertEquals(5, SyncEngine.buttonOrder(activity).length);
		activity.getSharedPreferences("FM_Profile", 0).edit().putString("features", "photos,abstracts").commit();
		// A comma-separated features string in FM_Profile that lists abstracts unlocks it.
		assertFalse(SyncEngine.isFeatureLocked(activity, "abstracts", false));

		// a show record without features has no button order
		SyncEngine.getShowRecord(activity).remove("features");
		assertEquals(0, SyncEngine.buttonOrder(activity).length);
	}

	@Test
	public void fixTracksNumbersTheTreeAsNestedSets() throws Exception {
		sync();
		SyncEngine.startFixTracks(activity);
		Cursor c = FMDatabase.getDatabase(activity).rawQuery("SELECT serverId, lowerHierarchyTest, upperHierarchyTest FROM tracks ORDER BY lowerHierarchyTest", null);
		StringBuilder numbering = new StringBuilder();
		while (c.moveToNext()) {
			numbering.append(c.getString(0)).append(' ').append(c.getInt(1)).append('-').append(c.getInt(2)).append(';');
		}
		c.close();
		// The numbering follows a depth-first walk. track-1 spans 0-5 and holds track-3 (1-2) and
		// track-4 (3-4), while track-2 is a separate root at 6-7, so each child's range lies
		// inside its parent's.
		assertEquals("track-1 0-5;track-3 1-2;track-4 3-4;track-2 6-7;", numbering.toString());
	}

	@Test
	public void aRefusedAccessCodeAsksAgainAndUnlocksNothing() throws Exception {
		sync();
		final boolean[] unlocked = { false };
		// The server refuses TRY-1234, so the delegate must not run. Instead, a dialog with the
		// unlock_code field is shown again, and features still lacks abstracts.
		SyncEngine.callUnlockAPI(activity, "TRY-1234", "abstracts", new SyncEngine.UnlockDelegate() {
			public void unlockFinished(Boolean success, String[] features) {
				unlocked[0] = true;
			}
		});
		assertFalse(unlocked[0]);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog.findViewById(R.id.unlock_code));
		assertFalse(activity.getSharedPreferences("FM_Profile", 0).getString("features", "").contains("abstracts"));
		assertTrue(SyncEngine.isFeatureLocked(activity, "abstracts", false));
	}
}
