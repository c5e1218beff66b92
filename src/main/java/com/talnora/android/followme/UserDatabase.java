/*
 * Keeps one static SQLiteDatabase on user.sqlite3. The first getDatabase call opens it and creates
 * any table in TABLES that is missing, and every other method reaches the file through
 * getDatabase. Time on screen works in two steps: timeAction stores a start time per action name,
 * and stopTimingAction removes it and writes a userStatistics row. Schedule and exhibitor
 * bookmarks are soft-deleted by flipping isDeleted and clearing synced, while abstract and person
 * bookmarks are inserted and deleted outright. Sessions are identified by the schedule serverId,
 * looked up in FMDatabase from a rowid.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashMap;

/**
 * The user's own data: bookmarks, visits, ratings, notes, messages, friends, downloads and the
 * statistics that SyncEngine uploads. One handle is shared by every caller, like FMDatabase;
 * SyncEngine passes its static context, which is null outside a sync, so the context is only
 * needed to open the file.
 */
public class UserDatabase {
	private static SQLiteDatabase mDB = null;
	/**
	 * Application context saved from the first open, so updateBookmarks can still reach FMDatabase
	 * when it is given a null context.
	 */
	private static Context appContext;
	/**
	 * Maps an action name to its start time in milliseconds. There is one entry per name, so
	 * calling timeAction twice before a stop replaces the first start.
	 */
	private static HashMap<String, Long> timedActions = new HashMap<String, Long>();

	/**
	 * Each entry is appended to "CREATE TABLE IF NOT EXISTS". A table that already exists keeps
	 * its columns, so editing an entry here does not change a file that is already created.
	 */
	private static final String[] TABLES = {
		"userStatistics (action TEXT, serverId TEXT, date INTEGER, duration REAL, subId TEXT)",
		"userScheduleRatings (scheduleId TEXT, date INTEGER, rating INTEGER, q1 INTEGER, q2 INTEGER, q3 INTEGER, q4 INTEGER, q5 INTEGER, comments TEXT, uploaded INTEGER DEFAULT 0)",
		"userScheduleItems (name TEXT, location TEXT, notes TEXT, scheduleServerId TEXT, exhibitorServerId TEXT, date INTEGER, duration REAL, color INTEGER, isExternal INTEGER, isFromServer INTEGER, isDeleted INTEGER, serverId INTEGER, synced INTEGER)",
		"userExhibitorTags (exhibitorServerId TEXT, isDeleted INTEGER, isFromServer INTEGER, synced INTEGER)",
		"userExhibitorVisits (exhibitorServerId TEXT, isDeleted INTEGER, isFromServer INTEGER, synced INTEGER)",
		"userAbstractTags (serverId TEXT, name TEXT)",
		"userAbstractVisits (serverId TEXT)",
		"userPersonTags (name TEXT)",
		"userReadAlerts (alertServerId TEXT, read INTEGER)",
		"userMessages (serverId TEXT, fromAttendeeId TEXT, date INTEGER, fromExhibitorId TEXT, message TEXT, subject TEXT)",
		"friends (serverId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, email TEXT, twitterProfile TEXT, profileImageUrl TEXT, profileThumbUrl TEXT, status TEXT, statusDate REAL, statusExhibitorId TEXT, phone TEXT, shareSchedule INTEGER, scheduleSharedByFriend INTEGER, timeStamp INTEGER)",
		"userNotes (linkedId TEXT, noteType TEXT, notes TEXT, linkedName TEXT)",
		"userDownloads (url TEXT, type TEXT, owningServerId TEXT, owningName TEXT, id TEXT, name TEXT, localPath TEXT, completed INTEGER)",
		"userPremiumDownloads (name TEXT, url TEXT, type TEXT, localPath TEXT, amountCompleted INTEGER, totalSize INTEGER, completed INTEGER, lastAttempt INTEGER)",
		"userAssets (serverId TEXT, url TEXT)",
		"survey_responses (surveyServerId TEXT, otherId TEXT, date INTEGER, synced INTEGER)",
		"survey_response_answers (surveyId INTEGER, questionId INTEGER, value TEXT)",
		"completedGoals (synced INTEGER)",
		"leads (badgeId TEXT, firstName TEXT, lastName TEXT, title TEXT, company TEXT, phone TEXT, email TEXT, date TEXT)"
	};

	/**
	 * Synchronized, so simultaneous first calls open the file only once. The context is used only
	 * while mDB is null; after that, a null ctx still returns the handle.
	 */
	public static synchronized SQLiteDatabase getDatabase(Context ctx) {
		if (mDB == null) {
			appContext = ctx.getApplicationContext();
			mDB = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("user.sqlite3"), null);
			for (String table : TABLES) {
				mDB.execSQL("CREATE TABLE IF NOT EXISTS " + table);
			}
		}
		return mDB;
	}

	/**
	 * True when the query returns at least one row.
	 */
	public static boolean queryHasResults(Context ctx, String rawQuery, String[] params) {
		Cursor c = getDatabase(ctx).rawQuery(rawQuery, params);
		// moveToFirst returns true only if the cursor has a row.
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}

	public static void logAction(Context ctx, String action) {
		logAction(ctx, action, null, null);
	}

	public static void logAction(Context ctx, String action, String serverId) {
		logAction(ctx, action, serverId, null);
	}

	public static void logAction(Context ctx, String action, String serverId, String subId) {
		// The date is stored in whole seconds, and duration is left null for plain log entries.
		getDatabase(ctx).execSQL("INSERT INTO userStatistics (action, serverId, subId, date) VALUES (?, ?, ?, ?)",
				new Object[] { action, serverId, subId, new Date().getTime() / 1000 });
	}

	public static void timeAction(Context ctx, String action) {
		synchronized (timedActions) {
			timedActions.put(action, new Date().getTime());
		}
	}

	/**
	 * Writes one userStatistics row for the action: when it started and how long it ran, in
	 * seconds. Nothing is written if timeAction was not called for it.
	 */
	public static void stopTimingAction(Context ctx, String action) {
		stopTimingAction(ctx, action, null);
	}

	/**
	 * The same, with the id of what was shown.
	 */
	public static void stopTimingAction(Context ctx, String action, String serverId) {
		Long start;
		synchronized (timedActions) {
			// The start is removed under the lock, so it is used only once and a second stop for
			// the same action writes nothing.
			start = timedActions.remove(action);
		}
		if (start != null) {
			getDatabase(ctx).execSQL("INSERT INTO userStatistics (action, serverId, date, duration) VALUES (?, ?, ?, ?)",
					new Object[] { action, serverId, start / 1000, (new Date().getTime() - start) / 1000.0 });
		}
	}

	/**
	 * Copies name, date, duration and location of the bookmarked sessions from the show database
	 * into their userScheduleItems rows, which the schedule screens read. Rows that the sync brings
	 * hold only the schedule's serverId.
	 */
	public static void updateBookmarks(Context ctx) {
		// Uses appContext when ctx is null, and returns without changes if no show database is
		// available.
		SQLiteDatabase showDb = FMDatabase.getDatabase(ctx != null ? ctx : appContext);
		if (showDb == null) return;
		// Items whose schedule serverId is null or empty are skipped. Every matching row is
		// refreshed, not just a new one.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, scheduleServerId FROM userScheduleItems WHERE scheduleServerId IS NOT NULL AND scheduleServerId <> ''", null);
		while (c.moveToNext()) {
			Cursor s = showDb.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] { c.getString(1) });
			// If the schedule is not found, the row is left as it was.
			if (s.moveToFirst()) {
				getDatabase(ctx).execSQL("UPDATE userScheduleItems SET name = ?, date = ?, duration = ?, location = ? WHERE rowid = ?",
						new Object[] { s.getString(0), s.getLong(1), s.getLong(2), s.getString(3), c.getLong(0) });
			}
			s.close();
		}
		c.close();
	}

	private static String scheduleServerId(Context ctx, long scheduleRowid) {
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM schedules WHERE rowid = ?", new String[] { Long.toString(scheduleRowid) });
		String serverId = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return serverId;
	}

	public static boolean isScheduleBookmarked(Context ctx, long scheduleRowid) {
		return queryHasResults(ctx, "SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ? AND IFNULL(isDeleted, 0) = 0",
				new String[] { scheduleServerId(ctx, scheduleRowid) });
	}

	/**
	 * Adds the session to the user's schedule, or marks its row deleted; either way the row is
	 * left unsynced so that the next sync uploads it.
	 */
	public static void toggleScheduleBookmark(Context ctx, long scheduleRowid) {
		// Returns null when the rowid has no schedules row.
		String serverId = scheduleServerId(ctx, scheduleRowid);
		if (!toggleDeleted(ctx, "userScheduleItems", "scheduleServerId", serverId)) {
			// The new row is not from the server, not deleted, unsynced and gets a fixed colour.
			// updateBookmarks then fills in its name, date, duration and location.
			getDatabase(ctx).execSQL("INSERT INTO userScheduleItems (scheduleServerId, isFromServer, isDeleted, synced, color) VALUES (?, 0, 0, 0, 12607521)", new Object[] { serverId });
			updateBookmarks(ctx);
		}
	}

	/**
	 * Flips isDeleted of the row for the id and marks it unsynced. False when there is no row.
	 */
	private static boolean toggleDeleted(Context ctx, String table, String column, String id) {
		// The table and column names are concatenated into the SQL; callers here pass only literal
		// names. If several rows match, only the first one is flipped.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, IFNULL(isDeleted, 0) FROM " + table + " WHERE " + column + " = ?", new String[] { id });
		boolean exists = c.moveToFirst();
		if (exists) {
			// A null isDeleted counts as 0, so it becomes 1. Any other value becomes 0.
			getDatabase(ctx).execSQL("UPDATE " + table + " SET isDeleted = ?, synced = 0 WHERE rowid = ?", new Object[] { c.getInt(1) == 0 ? 1 : 0, c.getLong(0) });
		}
		c.close();
		return exists;
	}

	/**
	 * Shared by the exhibitor bookmark and visited toggles, which differ only in the table they
	 * pass.
	 */
	private static void toggleExhibitorTag(Context ctx, String table, String exhibitorServerId) {
		if (!toggleDeleted(ctx, table, "exhibitorServerId", exhibitorServerId)) {
			getDatabase(ctx).execSQL("INSERT INTO " + table + " (exhibitorServerId, isFromServer, isDeleted, synced) VALUES (?, 0, 0, 0)", new Object[] { exhibitorServerId });
		}
	}

	/**
	 * The latest rating of the session, or 0 when it is not rated. Ratings are stored by the
	 * schedule's serverId.
	 */
	public static int getSessionRating(Context ctx, long scheduleRowid) {
		// Takes the rating with the latest date; on equal dates, the highest rowid, which is the
		// last one inserted, wins.
		Cursor c = getDatabase(ctx).rawQuery("SELECT rating FROM userScheduleRatings WHERE scheduleId = ? ORDER BY date DESC, rowid DESC LIMIT 1",
				new String[] { scheduleServerId(ctx, scheduleRowid) });
		int rating = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return rating;
	}

	public static boolean isExhibitorBookmarked(Context ctx, String exhibitorServerId) {
		return queryHasResults(ctx, "SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ? AND IFNULL(isDeleted, 0) = 0", new String[] { exhibitorServerId });
	}

	public static void toggleExhibitorBookmark(Context ctx, String exhibitorServerId) {
		toggleExhibitorTag(ctx, "userExhibitorTags", exhibitorServerId);
	}

	public static boolean isExhibitorVisited(Context ctx, String exhibitorServerId) {
		return queryHasResults(ctx, "SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ? AND IFNULL(isDeleted, 0) = 0", new String[] { exhibitorServerId });
	}

	public static void toggleExhibitorVisited(Context ctx, String exhibitorServerId) {
		toggleExhibitorTag(ctx, "userExhibitorVisits", exhibitorServerId);
	}

	public static boolean isAbstractBookmarked(Context ctx, String serverId) {
		// Abstract, visit and person rows have no isDeleted or synced column. They are removed
		// outright, and the next sync is not told.
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractTags WHERE serverId = ?", new String[] { serverId });
	}

	public static void toggleAbstractBookmark(Context ctx, String name, String serverId) {
		if (isAbstractBookmarked(ctx, serverId)) {
			getDatabase(ctx).execSQL("DELETE FROM userAbstractTags WHERE serverId = ?", new Object[] { serverId });
		} else {
			getDatabase(ctx).execSQL("INSERT INTO userAbstractTags (name, serverId) VALUES (?, ?)", new Object[] { name, serverId });
		}
	}

	public static boolean isAbstractVisited(Context ctx, String serverId) {
		return queryHasResults(ctx, "SELECT rowid FROM userAbstractVisits WHERE serverId = ?", new String[] { serverId });
	}

	public static void toggleAbstractVisit(Context ctx, String serverId) {
		if (isAbstractVisited(ctx, serverId)) {
			getDatabase(ctx).execSQL("DELETE FROM userAbstractVisits WHERE serverId = ?", new Object[] { serverId });
		} else {
			getDatabase(ctx).execSQL("INSERT INTO userAbstractVisits (serverId) VALUES (?)", new Object[] { serverId });
		}
	}

	/**
	 * Person bookmarks are matched by name, so two people with the same name share one bookmark.
	 */
	public static boolean isPersonBookmarked(Context ctx, String name) {
		return queryHasResults(ctx, "SELECT rowid FROM userPersonTags WHERE name = ?", new String[] { name });
	}

	public static void togglePersonBookmark(Context ctx, String name) {
		if (isPersonBookmarked(ctx, name)) {
			getDatabase(ctx).execSQL("DELETE FROM userPersonTags WHERE name = ?", new Object[] { name });
		} else {
			getDatabase(ctx).execSQL("INSERT INTO userPersonTags (name) VALUES (?)", new Object[] { name });
		}
	}
}
