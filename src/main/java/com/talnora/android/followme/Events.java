/*
 * Lists scheduled sessions in an expandable list with one group per calendar day and one child row
 * per session. handleEventsAction picks the screen an action opens. onCreate reads intent extras
 * to choose a filter (booth, track, session type, or none), builds the list of distinct event days
 * and sets up the date formatters. The adapter methods then query one cursor per day through
 * getGroupCursor and cache it in eventsByGroup until onDestroy closes them. Tapping a row opens
 * its detail screen, and the bookmark icon warns about time overlaps before it toggles the
 * bookmark.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.truckworld2012.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The activity is its own ExpandableListAdapter, so groups and rows come straight from the fields
 * that onCreate fills. The filter chain in onCreate and the one in getGroupCursor pick their
 * branch from the same extras in the same order, so the day groups and their rows stay in step.
 */
public class Events extends TimedExpandableListActivity implements ExpandableListView.OnChildClickListener, ExpandableListAdapter {

		View buttonView; 
	
		/**
		 * dateFormatter formats the day captions. timeFormatter ends up with a date-and-time
		 * pattern for each row's start. timeFormatter2 stays time-only for conflict toasts.
		 * endFormatter gives each row's end time.
		 */
		private SimpleDateFormat dateFormatter;
		private SimpleDateFormat timeFormatter;
		private SimpleDateFormat timeFormatter2;
		private SimpleDateFormat endFormatter;
		
		/**
		 * Holds one cached cursor per day group. Each slot stays null until getGroupCursor first
		 * queries that day, and the array length equals the number of distinct event days.
		 */
		private Cursor[] eventsByGroup;
		
		/**
		 * startDate is the earliest matching schedule time, moved to the start of its day in the
		 * database time zone. eventStartDates keeps one entry per distinct day in ascending order,
		 * and its index is the group position.
		 */
		private Date startDate;
		ArrayList<Date> eventStartDates;
		private int numberOfDays;
		private int numberOfDaysWithEvents;
		
		/**
		 * Only the presence of the "entertainment" key matters, not its value. With the key, this
		 * screen opens filtered to type "Entertainment". Without it, the tracks screen opens if
		 * the tracks table has at least one row, and otherwise the unfiltered events list opens.
		 */
		public static Intent handleEventsAction(Context ctx, HashMap<String,String> parameters) {
			Intent intent;
	    	if (parameters.containsKey("entertainment")) {
	            intent = new Intent(ctx, Events.class);
				// specify the "type" for filtering entertainment events.
	            intent.putExtra("type", "Entertainment");
	        } else {
				// if we have tracks, show tracks, else show events
				if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM tracks LIMIT 1", null)){
					intent = new Intent(ctx, Tracks.class);
				} else {
			        intent = new Intent(ctx, Events.class);
				}
	        }
	    	return intent;
		}
		
		@Override
	    public void onCreate(Bundle savedInstanceState) {
			
	        super.onCreate(savedInstanceState);
			setTimedAction("Events");
	        SQLiteDatabase db = FMDatabase.getDatabase(this);
	        
			// Both time-only formatters follow the device's 24-hour setting and use a localized
			// pattern, with a built-in default as the fallback. timeFormatter is replaced further
			// down, so only timeFormatter2 keeps this pattern.
			if (DateFormat.is24HourFormat(this)) {
				timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
				timeFormatter2 = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
			} else {
				timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
				timeFormatter2 = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
			}
			// Conflict toasts show times in the database time zone, the same zone used to split
			// events into days.
			timeFormatter2.setTimeZone(FMDatabase.getTimeZone(this));
			
			//Cursor date commands
			Cursor dates;
			Cursor allDates;
			
			//if a booth schedule is wanted, get the events in that booth schedule
	        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("boothId")) {
	        	String boothId = Long.toString(getIntent().getExtras().getLong("boothId"));
	        	dates = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE schedules.parentServerId is NULL AND boothSchedules.boothId = ?", 
	            																new String[] { boothId });
	        	    																	
	        	allDates = db.rawQuery("SELECT date FROM schedules INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid WHERE schedules.parentServerId is NULL AND boothSchedules.boothId = ? ORDER BY date", 
					new String[] { boothId });
	        } else if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("trackId")) {
	        	//if a track is wanted, get the events for that track
		        dates = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN trackSessions ON trackSessions.sessionId = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.exhibitorServerId IS NULL AND trackSessions.trackId = ?",
		                new String[] { Long.toString(getIntent().getExtras().getLong("trackId")) });
			    
		        allDates = db.rawQuery("SELECT date FROM schedules INNER JOIN trackSessions ON trackSessions.sessionId = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.exhibitorServerId IS NULL AND trackSessions.trackId = ? ORDER BY date",
		                new String[] { Long.toString(getIntent().getExtras().getLong("trackId")) });
	        //if the app is set up for EventFiltering, filter by session type
	        } else if (SyncEngine.isFeatureEnabled(this,"EventFiltering",false)) {
	        	if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
	        		dates = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.exhibitorServerId IS NULL AND schedules.sessionId IS NOT NULL AND sessions.type = ?", new String[] { getIntent().getExtras().getString("type") });
	 		        allDates = db.rawQuery("SELECT date FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.sessionId IS NOT NULL AND schedules.exhibitorServerId IS NULL AND sessions.type = ? ORDER BY date", new String[] { getIntent().getExtras().getString("type") });
	 		    } else {
	 		        dates = db.rawQuery("SELECT min(date), max(date) FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.exhibitorServerId IS NULL AND schedules.sessionId IS NOT NULL AND sessions.type IS NULL", null);
	 		        allDates = db.rawQuery("SELECT date FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.parentServerId IS NULL AND schedules.sessionId IS NOT NULL AND schedules.exhibitorServerId IS NULL AND sessions.type IS NULL ORDER BY date", null);
	 		    }
	 		} else {
	 			// Unlike the default per-day query in getGroupCursor, this one does not exclude
	 			// parent or exhibitor schedules. The day list can therefore include days whose
	 			// rows are filtered out later.
	 			dates = db.rawQuery("SELECT min(date), max(date) FROM schedules WHERE schedules.sessionId IS NOT NULL", null);
 		        allDates = db.rawQuery("SELECT date FROM schedules WHERE schedules.sessionId IS NOT NULL ORDER BY date", null);
	 		}
		    
	        // An aggregate query returns exactly one row, so a single moveToFirst is enough. Dates
	        // are stored in seconds and are multiplied by 1000 to get milliseconds.
	        dates.moveToFirst();
		    startDate = new Date((long)(dates.getDouble(0) * 1000));
		    Date endDate = new Date((long)(dates.getDouble(1) * 1000));
	        dates.close();
	
	        eventStartDates = new ArrayList<Date>();
	        ArrayList<Integer> tempDatesList = new ArrayList<Integer>();
	        // Adds one entry for each new DAY_OF_YEAR. Because allDates is ordered by date, the
	        // first time seen for each day is kept and the list stays ascending. For example,
	        // sessions at 09:00 and 09:45 on the same day give one entry.
	        while(allDates.moveToNext()) {
	        	Date tempDate = new Date(allDates.getLong(0) * 1000);
	        	GregorianCalendar tempCal = new GregorianCalendar(FMDatabase.getTimeZone(this));
	        	tempCal.setTime(tempDate);

				// Calendar.HOUR is the 12-hour field and AM_PM is left unchanged. So 09:30 becomes
				// 00:00, but 14:30 becomes 12:00. getGroupCursor later sets HOUR_OF_DAY itself, so
				// the day's query range still starts at midnight.
				tempCal.set(Calendar.HOUR, 0);
				tempCal.set(Calendar.MINUTE,0);
				tempCal.set(Calendar.SECOND,0);
				tempCal.set(Calendar.MILLISECOND,0);
				tempDate = tempCal.getTime();

				if(!tempDatesList.contains(tempCal.get(Calendar.DAY_OF_YEAR))) {
	        		eventStartDates.add(tempDate);
	        		tempDatesList.add(tempCal.get(Calendar.DAY_OF_YEAR));
	        	}
	        }

	        // Strip the time so the range runs from the start of the first day
	        // to the end of the last day.
			GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));
			// The start moves back to 00:00:00 of its day and the end moves forward to 23:59:59 of
			// its day in the database time zone. Milliseconds are not cleared here.
			calendar.setTime(startDate);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
			calendar.set(GregorianCalendar.MINUTE, 0);
			calendar.set(GregorianCalendar.SECOND, 0);
			startDate = calendar.getTime();
			calendar.setTime(endDate);
			calendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
			calendar.set(GregorianCalendar.MINUTE, 59);
			calendar.set(GregorianCalendar.SECOND, 59);

	        long diff = calendar.getTime().getTime() - startDate.getTime();
	
	        // Converts the span to whole days, rounding up. For example, a first event on the 10th
	        // and a last event on the 12th give 10th 00:00:00 to 12th 23:59:59, which is about
	        // 2.99999 days, and the ceiling makes it 3.
	        numberOfDays = (int) Math.ceil(diff / 24.0 / 60.0 / 60.0 / 1000.0);
			allDates.close();

			// The group count is the number of distinct days, and the cursor cache is sized to
			// match so that each group position has its own slot.
			numberOfDaysWithEvents = eventStartDates.size();
			eventsByGroup = new Cursor[numberOfDaysWithEvents];

	        // Day captions default to a weekday, month and day pattern and use the database time
	        // zone, matching how the days were derived.
	        dateFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "dateFormatString", "EEEE, MMMM d"));
	        dateFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			if (DateFormat.is24HourFormat(this)) {
		        // Replaces the earlier time-only timeFormatter with a date-and-time pattern. A row
		        // then reads as the start date "at" a time, a dash, and the end time from
		        // endFormatter.
		        timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidEventsDateTimeFormatString24", "MMMM d 'at' HH:mm"));
				endFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString24", "HH:mm"));
			} else {
		        timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidEventsDateTimeFormatString", "MMMM d 'at' h:mm a"));
				endFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidTimeFormatString", "h:mm a"));
			}
	        timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			endFormatter.setTimeZone(FMDatabase.getTimeZone(this));

	        setContentView(R.layout.events_list);
	        // The list may ask for group counts as soon as the adapter is set, so every field
	        // above must be ready before this call.
	        setListAdapter(this);
	        
	        getExpandableListView().setOnChildClickListener(this);
	        
            // When there is only one day, its group is expanded at once so the sessions are
            // visible without a tap.
            if (numberOfDaysWithEvents == 1) {
		        ExpandableListView elv = (ExpandableListView) findViewById(android.R.id.list);
		    	if(elv != null) {
			    	elv.expandGroup(0);
    			} else {
                    System.out.println("elv is null");
                }
            }
			
		}

		/**
		 * The id here is the child id from getChildId, which is the schedules rowid, and it is
		 * passed to the detail screen as "id". Returning true marks the click as handled.
		 */
		@Override
	    public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {

			Intent intent = new Intent(this, EventDetail.class);
			intent.putExtra("id", id);
			startActivity(intent);
			
			return true;
		}
	    
	    public boolean areAllItemsEnabled() {
	        return true;
	    }

	    /**
	     * The day's cursor is shared by every call, so each read moves it to the requested row
	     * first. Column 1 is the session title.
	     */
	    public Object getChild(int groupPosition, int childPosition) {
            Cursor cursor = getGroupCursor(groupPosition);
            cursor.moveToPosition(childPosition);

            return cursor.getString(1);
	    }

	    /**
	     * Column 0 is the schedules rowid. This becomes the child id used by onChildClick and by
	     * the bookmark handling.
	     */
	    public long getChildId(int groupPosition, int childPosition) {
            // Get the schedule id
            Cursor cursor = getGroupCursor(groupPosition);
            cursor.moveToPosition(childPosition);

            return cursor.getLong(0);
	    }

	    /**
	     * The first call for a day runs that day's query. Later calls reuse the cached cursor.
	     */
	    public int getChildrenCount(int groupPosition) {
            // See how many events we have for this day
            return getGroupCursor(groupPosition).getCount();
	    }

	    /**
	     * Reads the current bookmark state from the user database and picks the filled or plain
	     * favorite icon. It runs when the row is built and again after each toggle.
	     */
	    public void setUpButtons(ImageView button, Long scheduleId) {
			if (UserDatabase.isScheduleBookmarked(this,scheduleId)) {
				Drawable favoriteDrawable = getResources().getDrawable(R.drawable.favorite_selected);
				button.setImageDrawable(favoriteDrawable);
			} else {
				Drawable favoriteDrawable = getResources().getDrawable(R.drawable.favorite);
				button.setImageDrawable(favoriteDrawable);
			}
		}

	    /**
	     * Inflates a new row on every call instead of reusing convertView, so each row is built
	     * directly from the cursor position.
	     */
	    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {

            // Get the data
			Cursor cursor = getGroupCursor(groupPosition);
            cursor.moveToPosition(childPosition);

			// The id is copied into a final local because the shared cursor will have moved to
			// another row by the time the icon is tapped.
			final long scheduleId = cursor.getLong(0);

            // Inflate the correct layout
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.events_list_event, null);

			ImageView button = (ImageView)view.findViewById(R.id.bookmark);
			setUpButtons(button, scheduleId);
			// The conflict check runs before the toggle because it warns only while the schedule
			// is not yet bookmarked, which means the tap is adding it. After the toggle, the icon
			// is redrawn from the new state.
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					eventConflictCheck(Events.this, scheduleId);
					UserDatabase.toggleScheduleBookmark(Events.this,scheduleId);
					setUpButtons(button,scheduleId);
				}
			});

            TextView titleView = (TextView) view.findViewById(R.id.title);
            titleView.setText(cursor.getString(1));

            TextView dateTextView = (TextView) view.findViewById(R.id.date);
            // Column 2 is the start time in seconds and column 3 is the duration in minutes. The
            // end time is start × 1000 + duration × 60000 ms, so a 90-minute session starting at
            // 09:00 shows an end of 10:30.
            Date date = new Date((long)(cursor.getDouble(2) * 1000));
            
            //Get end date
            dateTextView.setText(timeFormatter.format(date) + " - " + endFormatter.format(new Date((long)(cursor.getDouble(2) * 1000 + cursor.getDouble(3) * 1000 * 60))));

            // Column 6 is rowColor, and -1 leaves the default background. Any other value is
            // forced fully opaque, so 0x3366CC becomes 0xFF3366CC.
            int color = cursor.getInt(6);
            if (color != -1) {
                view.setBackgroundColor(color | 0xff000000);
            }

            view.invalidate();

            return view;
	    }
		
		/**
		 * When the schedule is not yet bookmarked, its time span is compared with every saved user
		 * item whose date is above 0. One toast is shown for each overlapping item. Times are in
		 * seconds and durations are in minutes, multiplied by 60.
		 */
		public void eventConflictCheck(Context ctx,long scheduleId) {
			if (UserDatabase.isScheduleBookmarked(this,scheduleId) == false) {
				SQLiteDatabase userDb = UserDatabase.getDatabase(this);
				Cursor savedEvent = userDb.rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE date >0", null);
				SQLiteDatabase db = FMDatabase.getDatabase(this);
				Cursor newEvent = db.rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
				if (newEvent.moveToFirst() && savedEvent.moveToFirst()) {
					long newEventStartTime = newEvent.getLong(newEvent.getColumnIndex("date"));
					long newEventEndTime = newEventStartTime + newEvent.getLong(newEvent.getColumnIndex("duration"))*60;
					while (!savedEvent.isAfterLast()) {
						long savedEventStartTime = savedEvent.getLong(savedEvent.getColumnIndex("date"));
						long savedEventEndTime = savedEventStartTime + savedEvent.getLong(savedEvent.getColumnIndex("duration"))*60;
						// Half-open overlap test: two spans that only touch do not conflict. For
						// example, a new item 10:00–11:00 against a saved item 10:30–11:30 gives
						// 10:00 < 11:30 and 10:30 < 11:00, which is a conflict. A saved item
						// 11:00–12:00 fails 11:00 < 11:00, so no toast is shown.
						if (newEventStartTime < savedEventEndTime && savedEventStartTime < newEventEndTime) {
							int toastDuration = Toast.LENGTH_SHORT;
							GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
							cal.setTime(new Date(savedEventStartTime*1000));
							Date start = cal.getTime();
							cal.setTime(new Date(savedEventEndTime*1000));
							Date end = cal.getTime();
							String name;
							// A saved item with an empty name is described as "an event" in the
							// message.
							if (savedEvent.getString(2).length() == 0) {
								name = "an event";
							} else {
								name = savedEvent.getString(2);
							}
							CharSequence text = "Your Schedule already contains " + name + " between " + timeFormatter2.format(start) + " and " + timeFormatter2.format(end);
							
							Toast toast = Toast.makeText(ctx, text, toastDuration);
							toast.show();
						}
						savedEvent.moveToNext();
					} 
					
				}
				// Both cursors are closed after the loop, whether or not either one returned rows.
				newEvent.close();
				savedEvent.close();
			}
		}

	    /**
	     * Puts the group id in the upper 32 bits and the child id in the lower bits. For example,
	     * group 2 and child 5 give 0x0000000200000005.
	     */
	    public long getCombinedChildId(long groupId, long childId) {
            return groupId << 32 | childId;
	    }

	    public long getCombinedGroupId(long groupId) {
	        return groupId << 32;
	    }

	    /**
	     * Returns the day caption for the group, formatted in the database time zone.
	     */
	    public Object getGroup(int groupPosition) {
	        GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));
	        calendar.setTime(eventStartDates.get(groupPosition));
	        
	        return dateFormatter.format(calendar.getTime());
	    }

	    public int getGroupCount() {
	        return eventStartDates.size();
	    }

	    /**
	     * The group id is the position. This is stable because eventStartDates does not change
	     * after onCreate, which is why hasStableIds returns true.
	     */
	    public long getGroupId(int groupPosition) {
	        return groupPosition;
	    }

	    /**
	     * For a shown group, this inflates the date layout and sets its caption from getGroup. A
	     * hidden group gets an empty view marked GONE.
	     */
	    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {

            View v;

            // If there are no events for that group, don't display a view.
            if (!displayGroup(groupPosition)) {
                v = new View(this);
                v.setVisibility(View.GONE);
            } else {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.events_list_date, null);
                TextView captionView = (TextView) v.findViewById(R.id.caption);
                captionView.setText((String) getGroup(groupPosition));
            }

            return v;
	    }

	    public boolean hasStableIds() {
	        return true;
	    }

	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }

	    public boolean isEmpty() {
	        return false;
	    }

	    public void onGroupCollapsed(int groupPosition) {
	    }

	    private boolean displayGroup(int groupPosition) {
	        GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));
	        calendar.setTime(startDate);
	        calendar.add(GregorianCalendar.DAY_OF_MONTH, groupPosition);
	        
	        return true;
	    }

	    /**
	     * Loads and caches one day's events. The cursors stay open in eventsByGroup, are reused by
	     * every later child call, and are closed in onDestroy.
	     */
	    private Cursor getGroupCursor(int groupPosition) {
			
            // For memoization reasons, it's better to store
            // the results as a member variable.
            if (eventsByGroup[groupPosition] == null) {

                // Compute the timestamps for the beginning and end of this day
                GregorianCalendar calendar = new GregorianCalendar(FMDatabase.getTimeZone(this));

                // Starts from the day's entry and sets HOUR_OF_DAY rather than HOUR. This gives
                // 00:00:00.000 to 23:59:59.999 in the database time zone, even when onCreate left
                // the entry at noon.
                calendar.setTime(eventStartDates.get(groupPosition));
				
				calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
				calendar.set(GregorianCalendar.MINUTE, 0);
				calendar.set(GregorianCalendar.SECOND, 0);
				calendar.set(GregorianCalendar.MILLISECOND, 0);
                long thisDayStart = calendar.getTimeInMillis();

                calendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
                calendar.set(GregorianCalendar.MINUTE, 59);
                calendar.set(GregorianCalendar.SECOND, 59);
                calendar.set(GregorianCalendar.MILLISECOND, 999);
                long thisDayEnd = calendar.getTimeInMillis();
    	
    			// The bounds are divided by 1000 because schedule dates are stored in seconds.
    			SQLiteDatabase db = FMDatabase.getDatabase(this);
			
				//if a booth schedule is wanted, get the events in that booth schedule
		        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("boothId")) {
		            // Every branch selects the same seven columns in the same order: rowid, title,
		            // date, duration, locationDescription, title again, and rowColor. The row
		            // methods read them by index, so this order must not change.
		            eventsByGroup[groupPosition] =
		                    db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor "
		                    + "FROM schedules "
		                    + "INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
		                    + "INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid "
		                    + "WHERE schedules.parentServerId is NULL "
		                    + "AND date >= ? AND date < ? "
		                    + "AND boothSchedules.boothId = ?",
		                    new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000), Long.toString(getIntent().getExtras().getLong("boothId")) });
				//if a track is wanted, get the events for that track
				} else if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("trackId")) {
					// On top of the track filter, this branch also drops exhibitor sessions and
					// orders rows by start time.
					eventsByGroup[groupPosition] =
		                    db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor "
		                    + "FROM schedules "
		                    + "INNER JOIN sessions ON sessions.rowid = schedules.sessionId "
		                    + "INNER JOIN trackSessions ON trackSessions.sessionId = schedules.sessionId "
		                    + "WHERE schedules.parentServerId IS NULL "
							+ "AND schedules.exhibitorServerId IS NULL "
		                    + "AND schedules.date >= ? AND schedules.date < ? "
							+ "AND trackSessions.trackId = ? AND sessions.exhibitorId IS NULL ORDER BY schedules.date",
		                    new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000), Long.toString(getIntent().getExtras().getLong("trackId")) });
				} else if (SyncEngine.isFeatureEnabled(this,"EventFiltering",false)) {
	            	// Uses the same type filter as onCreate, so these rows belong to the days that
	            	// onCreate listed.
	            	if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")) {
	            		eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor " +
	            				"FROM schedules " +
	            				"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
	            				"WHERE schedules.parentServerId IS NULL " +
	    						"AND schedules.date >= ? AND schedules.date < ? " +
	    						"AND sessions.exhibitorId IS NULL " +
								"AND schedules.exhibitorServerId IS NULL " +
	    						"AND sessions.type = ? " +
	            				"ORDER BY schedules.date",
		    					new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000), getIntent().getExtras().getString("type") });
	 		        } else {
	 		        	eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor " +
	            				"FROM schedules " +
	            				"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
	            				"WHERE schedules.parentServerId IS NULL " +
	    						"AND schedules.date >= ? AND schedules.date < ? " +
	    						"AND sessions.exhibitorId IS NULL " +
								"AND schedules.exhibitorServerId IS NULL " +
	    						"AND sessions.type IS NULL " +
	            				"ORDER BY schedules.date",
		    					new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000) });
	 		        }
	            } else { 
	            	// The default branch keeps non-child, non-exhibitor schedules of every session
	            	// type, in start-time order.
	            	eventsByGroup[groupPosition] = db.rawQuery("SELECT schedules.rowid, sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.title, schedules.rowColor " +
	            				"FROM schedules " +
	            				"INNER JOIN sessions ON sessions.rowid = schedules.sessionId " +
	            				"WHERE schedules.parentServerId IS NULL " +
	    						"AND schedules.date >= ? AND schedules.date < ? " +
	    						"AND sessions.exhibitorId IS NULL " +
								"AND schedules.exhibitorServerId IS NULL " +
	            				"ORDER BY schedules.date",
		    					new String[] { Long.toString(thisDayStart / 1000), Long.toString(thisDayEnd / 1000) });
	            }
            }

            // Returns the cached cursor without positioning it, so callers must move it before
            // reading.
            return eventsByGroup[groupPosition];
	    }

	    public void onGroupExpanded(int groupPosition) {
	    }

	    public void registerDataSetObserver(DataSetObserver observer) {
	    }

	    public void unregisterDataSetObserver(DataSetObserver observer) {
	    }
	    
	    /**
	     * Records which groups are open, then collapses and re-expands each one. This makes the
	     * list rebuild their rows, for example to redraw bookmark icons. The cached cursors are
	     * not queried again.
	     */
	    public void resetGroups() {
	        ExpandableListView elv = (ExpandableListView) findViewById(android.R.id.list);
			int[] wasGroupExpanded = new int [elv.getCount()];		
	    	if(elv != null) {
				//remember the current group state
		    	for (int i=0; i < elv.getCount()-1; i++) {
					if(elv.isGroupExpanded(i)) {
						wasGroupExpanded[i] = 1;
					} else {
						wasGroupExpanded[i] = 0;
					}
				}
				//collapse then expand the groups
		    	for (int i=0; i <= wasGroupExpanded.length-1; i++) {
					if(wasGroupExpanded[i] == 1) {
						elv.collapseGroup(i);
                        elv.expandGroup(i);
					}
				}
		    }
	    }

		/**
		 * After coming back from another screen, such as the event detail screen, open groups are
		 * rebuilt so bookmark icons match the user database.
		 */
		@Override
		protected void onResume(){
	        super.onResume();
	        //update the expandable list
			resetGroups();
		}

		/**
		 * The cached day cursors are closed with the screen.
		 */
		@Override
		protected void onDestroy() {
			// Closes each cached day cursor. Slots for days that were never opened stay null and
			// are skipped.
			for (Cursor day : eventsByGroup) {
				if (day != null) day.close();
			}
			super.onDestroy();
		}

}
