/*
 * Holds one shared SQLite connection to the show's database file and answers the date, time-zone
 * and count questions that screens ask of it. Every query method reaches the file through
 * getDatabase, which opens it on first use and caches it in a static field until resetDatabase
 * closes it. Show and schedule times are stored as seconds since the epoch and read as doubles.
 * They are turned into Dates and snapped to day boundaries in the show's own time zone, which is
 * read from the shows table. getNumberOfDays combines getEarliestScheduleDate and getShowEndDate,
 * so all three share the same day arithmetic.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FMDatabase {

    /**
     * Cached connection shared by all callers; null until a successful open, and null again after
     * resetDatabase.
     */
    private static SQLiteDatabase mDB = null;

	/**
	 * Builds the file name from the app's abbreviation string resource, inside the app's database
	 * directory; the file is not created here.
	 */
	public static File getDatabasePath(Context ctx){
        //App must have all the db files with this format: <abbreviation>_db.sqlite3
		return ctx.getDatabasePath(ctx.getString(R.string.fm_abbreviation) + "_db.sqlite3");
	}

    /**
     * Opens the file only when it already exists. If the file is missing, null is returned and the
     * cache stays empty, so a later call tries again.
     */
    public static SQLiteDatabase getDatabase(Context ctx) {
        if (mDB == null){
            File db = getDatabasePath(ctx);
            if (db.exists()){
                mDB = SQLiteDatabase.openOrCreateDatabase(db, null);
            }
        }

        return mDB;
    }

    /**
     * Returns column 0 of the first row as an int, for single-value queries such as counts; the
     * query must yield at least one row.
     */
    public static int scalarQuery(Context ctx, String rawQuery, String[] params){
        Cursor c = getDatabase(ctx).rawQuery(rawQuery, params);
        c.moveToFirst();

        int result = c.getInt(0);
        c.close();

        return result;
    }

    /**
     * True when the query yields at least one row; the row contents are never read.
     */
    public static boolean queryHasResults(Context ctx, String rawQuery, String[] params){
        Cursor c = FMDatabase.getDatabase(ctx).rawQuery(rawQuery, params);
        boolean result = c.moveToFirst();
        c.close();
        return result;
    }

    /**
     * After this, the next getDatabase call reopens the file from disk.
     */
    public static void resetDatabase(){
        if(mDB != null){
            mDB.close();
            mDB = null;
        }
    }

    public static Date getShowStartDate(Context ctx){
        Cursor c = getDatabase(ctx).rawQuery("SELECT startDate FROM shows", null);
        c.moveToFirst();
        // The cast binds before the multiply, so fractional seconds are dropped first: 1.7 seconds
        // becomes 1, then 1000 ms. Only the first row of shows is read.
        Date d = new Date((long) c.getDouble(0)*1000);

        c.close();

        return d;
    }

    public static Date getEarliestScheduleDate(Context ctx) {
        Date d;
        Cursor c = getDatabase(ctx).rawQuery(
                "SELECT date FROM schedules ORDER BY date ASC LIMIT 0,1", null);
        // With no schedules, the show start is returned as is, without the one-day shift or the
        // flooring below.
        if(!c.moveToFirst()) {
            c.close();
            d = getShowStartDate(ctx);
        }
        else {
            Date earliestSchedule = new Date((long) c.getDouble(0) * 1000);
            c.close();

            // Takes the earlier of show start and first schedule and steps back one day. For
            // example, a first schedule at 10:00 on day 5, earlier than the show start, yields
            // midnight of day 4.
            long val = Math.min(getShowStartDate(ctx).getTime(), earliestSchedule.getTime());
            long oneDayInMillis = 1000 * 60 * 60 * 24;
            val -= oneDayInMillis;

            Date temp = new Date(val);
            d = floorDateToDay(ctx, temp);
        }
        return d;
    }

    /**
     * Truncates to 00:00:00.000 of the same calendar day as seen in the show's time zone, not the
     * device's.
     */
    public static Date floorDateToDay(Context ctx, Date dt) {
        Calendar cal = new GregorianCalendar(getTimeZone(ctx));
        cal.setTime(dt);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static Date getEffectiveDate(Context ctx) {
        Date effectiveDate;

        Date d = new Date();
        Date startDate = getShowStartDate(ctx);

        // Before the show the start date is used, and once the end day's last millisecond has
        // passed it falls back to the start date again; only during the show is today, floored to
        // midnight, returned.
        if (d.getTime() < startDate.getTime()) {
            effectiveDate = startDate;
        }
        else {
            Date endDate = getShowEndDate(ctx);

            if (endDate.getTime() <= d.getTime()) {
                effectiveDate = startDate;
            }
            else {
                effectiveDate = floorDateToDay(ctx, d);
            }
        }

        return effectiveDate;
    }

    public static int getNumberOfDays(Context ctx) {
        int tempDays = 0;
        Date latestScheduleDate;

        // compute number of show days, from the earliest schedule date
        // to the later of the show end date and the latest schedule date,
        // plus one extra day
        Cursor c = getDatabase(ctx).rawQuery(
                "SELECT date FROM schedules ORDER BY date DESC LIMIT 0,1", null);

        if(c.moveToFirst()) {
            latestScheduleDate = new Date((long) c.getDouble(0) * 1000);

            Calendar cal = new GregorianCalendar(getTimeZone(ctx));
            cal.setTime(latestScheduleDate);
            // Pushing the latest schedule to 23:59:59.999 makes its whole day count.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);

            latestScheduleDate = cal.getTime();
            c.close();
        }
        else {
            c.close();
            // Without schedules the show start stands in, and the max below then picks the show
            // end.
            latestScheduleDate = new Date(FMDatabase.getShowStartDate(ctx).getTime());
        }

        Date showEndTime = getShowEndDate(ctx);

        latestScheduleDate = new Date(Math.max(showEndTime.getTime(), latestScheduleDate.getTime()));

        // Example: a show on days 1 to 3 with a first schedule on day 1 gives an earliest date of
        // day 0 at 00:00. The end is day 3 at 23:59:59.999, plus one day gives day 4 at
        // 23:59:59.999, so delta is five days less 1 ms.
        long delta = (latestScheduleDate.getTime() + 24 * 60 * 60 * 1000) -
                getEarliestScheduleDate(ctx).getTime();

        long oneDayInMillis = 1000 * 60 * 60 * 24;
        long oneDayLessOneMSec = 1000 * 60 * 60 * 24 - 1;
        // Ceiling division: adding one day less a millisecond before dividing rounds any partial
        // day up, so the example above gives 5, while an exact multiple of a day stays as is.
        tempDays = (int) ((delta + oneDayLessOneMSec) / oneDayInMillis);

        return tempDays;
    }

    /**
     * Returns the last millisecond of the end day in the show time zone, so comparisons treat the
     * whole end day as part of the show.
     */
    public static Date getShowEndDate(Context ctx){
        Cursor c = getDatabase(ctx).rawQuery("SELECT endDate FROM shows", null);
        c.moveToFirst();
        Date d = new Date((long) c.getDouble(0)*1000);

        Calendar cal = new GregorianCalendar(getTimeZone(ctx));
        cal.setTime(d);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);

        d = cal.getTime();

        c.close();

        return d;
    }

    public static TimeZone getTimeZone(Context ctx){
        Cursor c = getDatabase(ctx).rawQuery("SELECT localTimezone FROM shows", null);
        c.moveToFirst();
        // The stored text is used as a time zone ID; Java returns GMT for an ID it does not
        // recognise.
        TimeZone tz = TimeZone.getTimeZone(c.getString(0));
        c.close();

        return tz;
    }

    /**
     * Treats the file as usable when the ConferenceAlerts table can be queried. Any exception,
     * including one caused by a missing file leaving getDatabase null, gives false.
     */
    public static boolean isValidDatabase(Context ctx){
        boolean valid = false;

        try {
            Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT * FROM ConferenceAlerts", null);
            c.close();
            valid = true;
        }
        catch (Exception e){
            
        }

        return valid;
    }
}
