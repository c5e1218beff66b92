/*
 * Shows one scheduled event as an HTML page in a WebView and turns the page's custom links into
 * actions. onCreate reads the schedule rowid from the intent and sets up the time formatter and
 * bookmark button. onStart runs a series of queries (session, booth, parent, rating, tracks,
 * attributes, exhibitor, speakers, handouts, papers, sub-sessions) and fills a jtpl template
 * before loading it. shouldOverrideUrlLoading sends the link schemes to other screens, a survey
 * URL, the rating screen or the device calendar, using fields set in onCreate and onStart.
 * Bookmarking warns first about overlaps with the user's schedule, and the static helpers build
 * intents and dialogs for event and handout links from any context.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import net.sf.jtpl.Template;

public class EventDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener {
	
	long scheduleId; // rowid for the event so when events change this still works
	long sessionId;
	String owningId;
	/**
	 * Static, so it is shared by every EventDetail instance. onStart sets it from
	 * sessions.exhibitorId, and a booth link passes it to the map as selectedExhibitorId.
	 */
	static String exhibitorServerId="";
	
	/**
	 * Schedule serverId from onCreate. It tags the timed action, the map log entry and the
	 * EventRating extra.
	 */
	String scheduleServerId;
	/**
	 * Event start in epoch milliseconds, set in onStart from the stored seconds.
	 * copyEventToCalendar reads it.
	 */
	long eventStart;
	/**
	 * Event duration in milliseconds, set in onStart from the stored minutes.
	 */
	long eventDuration;
	String eventTitle;
	/**
	 * Set only by isCalendarValid during onStart. copyEventToCalendar treats 0 as no usable
	 * calendar.
	 */
	private int calendarId;

	private Context ctx;
	
	private String chevronUrl = "file:///android_asset/chevron.png";
	Handler handler = new Handler();
	
	private SimpleDateFormat timeFormatter;
    /**
     * Base survey URL. The rateschedule handler appends the session title, date and speaker
     * parameters to it.
     */
    final String LIMESURVEY_BASEURL = "http://survey.example/index.php?sid=24333&newtest=Y&lang=en";
    /**
     * One entry per speaker, in query order, used in the survey parameter names. There are seven
     * entries, matching the LIMIT 0,7 on the speaker query, so the index stays in range.
     */
    final int[] qids = new int[]{42,43,44,45,50,51,52};
    /**
     * Name of the sessionAttributes row that routes rating to the external survey instead of
     * EventRating.
     */
    final String LIMESURVEY_KEY="LimeSurvey";
	
	/**
	 * True from onCreate until the first onResume completes, so the scroll position is restored
	 * only on later resumes.
	 */
	boolean firstLoad;
	
	/**
	 * Item id of the single options menu entry; onOptionsItemSelected switches on it.
	 */
	final int MENU_BOOKMARK=1;
	
	/**
	 * Resolves a schedule serverId from the "event" parameter to a local rowid. It returns an
	 * EventDetail intent carrying that rowid as "id", or null when no schedule row matches.
	 */
	public static Intent handleEventAction(Context ctx, HashMap<String,String> parameters) {
        Cursor evt = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM schedules WHERE serverId = ?",new String[] {parameters.get("event")});
        Intent i=null;
        if(evt.moveToFirst()) {
            i = new Intent(ctx,EventDetail.class);
            i.putExtra("id", evt.getLong(0));
            evt.close();
        }
        return i;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLoad=true;
        
        Bundle extras = getIntent().getExtras();

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        ctx = this;
        
        // The "id" extra is the schedules rowid that every later query uses. Bundle.getLong gives
        // 0 when the key is missing.
        scheduleId = extras.getLong("id");
        
        // Uses the device's 12/24-hour setting to pick the localized pattern, with HH:mm or h:mm a
        // as the fallback. This formatter is used only in the overlap toast of eventScheduleCheck.
        if(DateFormat.is24HourFormat(this)) {
        	timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this,"androidTimeFormatString24","HH:mm"));
    	} else {
    		timeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this,"androidTimeFormatString","h:mm a"));
    	}
    	// Times are shown in the event database's time zone, not the device's.
    	timeFormatter.setTimeZone(FMDatabase.getTimeZone(this));

        // Only columns 7 and 8 (schedule and session serverIds) are read here. The full page is
        // built in onStart.
        Cursor event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, sessions.serverId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
        // Expects the schedule row to exist; the getString calls below read from this first row.
        event.moveToFirst();
        
        setTimedAction("Event Detail");
        scheduleServerId = event.getString(7);
        setTimedId(scheduleServerId);
        owningId = event.getString(8); 
        event.close();
        
        // The icon reflects the stored bookmark state. This right button is index 0, which
        // onItemPressed maps to toggleBookmark.
        if(UserDatabase.isScheduleBookmarked(this, scheduleId))
			actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab));
		else
			actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// onStart reloads the page on each return to the activity, so later resumes scroll back to
    	// the scrollPosition held by HTMLView.
    	if(firstLoad!=true) {
			webView.scrollTo(0, scrollPosition);
		}
		firstLoad=false;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }

    /**
     * Each custom scheme handled here returns true so the WebView does not try to load it. Any
     * other URL goes to HTMLView.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Rating opens only once the event has started. schedules.date is in seconds and is scaled
        // to milliseconds to compare with now; for example, date 1000 becomes 1,000,000 ms.
        if(url.startsWith("rateschedule://")) {
            Cursor evt = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.date, schedules.sessionId FROM schedules WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
            evt.moveToFirst();
            if(new Date().getTime() > evt.getLong(0) * 1000) {
                // A LimeSurvey attribute on the session opens the external survey in a browser.
                // Without one, the else branch opens the in-app EventRating screen with the
                // schedule serverId.
                Cursor lime = FMDatabase.getDatabase(this).rawQuery("SELECT rowId FROM sessionAttributes WHERE name = ? AND sessionId = ?", new String[] {LIMESURVEY_KEY, Integer.toString(evt.getInt(1))});
                if(lime.moveToNext()) {
                    String limeurl = LIMESURVEY_BASEURL;
                    
                    Cursor name = FMDatabase.getDatabase(this).rawQuery("SELECT title FROM sessions WHERE rowid = ?", new String[] {Integer.toString(evt.getInt(1))});
                    name.moveToNext();
                    // The session title is URL-encoded before it is appended as a query value.
                    limeurl += "&24333X7X28="+Uri.encode(name.getString(0));
                    
                    Date occurringDate = new Date(evt.getLong(0) * 1000);
                    // This formatter has no time zone set, so the date comes out in the device's
                    // default zone as yyyy-MM-dd.
                    SimpleDateFormat dateformatYYYYMMDD = new SimpleDateFormat("yyyy-MM-dd");
                    limeurl += "&24333X7X29="+dateformatYYYYMMDD.format(occurringDate);
                    
                    Cursor speakers = FMDatabase.getDatabase(this).rawQuery("SELECT speakers.name FROM speakers INNER JOIN scheduleSpeakers ON speakerId = speakers.rowId WHERE scheduleId = ? LIMIT 0,7", new String[] {Long.toString(scheduleId)});
                    int index =0;
                    // Each speaker name takes the next qids entry in its parameter name; for
                    // example, the second speaker uses 43.
                    while(speakers.moveToNext()) {
                        limeurl += "&24333X14X"+Integer.toString(qids[index++])+"="+speakers.getString(0);
                    }
                    
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(limeurl);
                    i.setData(uri);
                    startActivity(i);  
                } else {
                    Intent i = new Intent(this,EventRating.class);
                    i.putExtra("id", scheduleServerId);
                    startActivity(i);
                }
            } else {
            	// Before the start time, only a dismissible message is shown and the link is still
            	// consumed.
            	new AlertDialog.Builder(this).setMessage(SyncEngine.localizeString(getApplicationContext(), getString(R.string.rate_session_not_yet))) 
                .setNeutralButton(SyncEngine.localizeString(ctx,getString(android.R.string.cancel)), new DialogInterface.OnClickListener()
                { 
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
            	evt.close();
            }
            return true;
        } else if(url.startsWith("schedule://")) {
            String id = url.substring("schedule://".length());
            Intent i = new Intent(this,EventDetail.class);
            i.putExtra("id", Long.parseLong(id));
            startActivity(i);
            return true;
        } else if(url.startsWith("booth://")) {
        	System.out.println(url);
        	String[] parts = url.substring("booth://".length()).split(":");
        	long boothId = Long.parseLong(parts[0]);
        	long placeId = Long.parseLong(parts[1]);
        	Intent i = new Intent(this,TileMap.class);
            i.putExtra("id", placeId);
            i.putExtra("selectedExhibitorId", exhibitorServerId);
            i.putExtra("initialBoothId", boothId);
            startActivity(i);
            UserDatabase.logAction(this, "Locate Event on Map", scheduleServerId);
            return true;
        } else if(url.startsWith("abstract://")) {
        	// Abstract links are gated. When abstracts are locked the unlock dialog is shown
        	// instead, and the URL is consumed in both cases.
        	if(AbstractsList.areAbstractsUnlocked(this)) {
        		String id = url.substring("abstract://".length());
            	Intent i = new Intent(this,AbstractDetail.class);
                i.putExtra("id", Long.parseLong(id));
                startActivity(i);
                return true;
        	} else {
        	    AbstractsList.showUnlockDialog(this);
        	    return true;
        	}
        } else if(url.startsWith("copytocalendar://")) {
        	copyEventToCalendar();
            return true;
        } else if(url.startsWith("exhibitor://")) {
        	// The id is the exhibitors rowid that onStart assigns to EXHIBITORID.
        	String id = url.substring("exhibitor://".length());
        	Intent i = new Intent(this,ExhibitorDetail.class);
            i.putExtra("id", Long.parseLong(id));
            startActivity(i);
            return true;
        } else {
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
    
    // Returns the id of the first calendar on the device, or 0 if none was found
    private int getCalendarId() {
		    
        // Reads the calendar content provider through managedQuery, which ties the cursor to this
        // activity's lifecycle.
        String[] projection = new String[]{"_id", "name"};
        Uri calendars = Uri.parse("content://com.android.calendar/calendars");
        
        Cursor managedCursor = managedQuery(calendars, projection, null, null, null);
        // Stays 0 when the provider returns no rows, which isCalendarValid treats as invalid.
        int cal_id = 0;
        try {
            // Only the first calendar row is used.
            if (managedCursor.moveToFirst()) {
                cal_id = managedCursor.getInt(managedCursor.getColumnIndex("_id"));
            }
        } catch(NumberFormatException e){
        }
        return cal_id;
    }
	
	/**
	 * Has a side effect: on success it stores the id in calendarId. onStart relies on this so the
	 * copy button and copyEventToCalendar share the same calendar.
	 */
	private boolean isCalendarValid(){
		
		if( isCalendarInstalled() ){
			// check that the calendar can be accessed without error
	        	int calId = getCalendarId();

	        	// Ids of 0 or below are treated as no calendar.
	        	if( calId > 0 ){
	        		calendarId = calId;
	        		return true;
	        	} 						
		} 
		return false;
	}
	
	/**
	 * Inserts the event into the device calendar using eventTitle, eventStart and eventDuration
	 * from onStart. It then shows the outcome in an OK dialog.
	 */
	private void copyEventToCalendar(){
        
        CharSequence dialogMessage;        
        if(calendarId > 0 ){
        	
        	ContentValues event = new ContentValues();

            event.put("calendar_id", calendarId);
            event.put("title", eventTitle);

            event.put("dtstart", eventStart);
            // dtend is start plus duration in milliseconds; for example, start 1,000,000 with a
            // 30-minute event gives 2,800,000.
            event.put("dtend", eventStart + eventDuration);
            event.put("eventStatus", 1);
            event.put("visibility", 0);
            event.put("hasAlarm", 0);
            // Uses the same zone as the times shown on the page.
            event.put("eventTimezone", FMDatabase.getTimeZone(this).getID());

            Uri eventsUri = Uri.parse("content://com.android.calendar/events");
            // display a success or failure message
            if (getContentResolver().insert(eventsUri, event) != null) {
            	dialogMessage = eventTitle + " has been added to your calendar";
            } else {
            	dialogMessage = SyncEngine.localizeString(this, "An error has occured");
            }
        } else {
        	// Reached when isCalendarValid never found a calendar id.
        	dialogMessage = SyncEngine.localizeString(this, "An error has occured");
        }
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(dialogMessage)
    	.setNeutralButton(SyncEngine.localizeString(this, "OK","OK"), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.dismiss();	
    		}
    	});

    	AlertDialog alert = builder.create();
    	alert.show();
	}
	
    /**
     * Checks that the calendar provider package is installed. NameNotFoundException from the
     * package manager means it is absent.
     */
    public boolean isCalendarInstalled() {

        boolean calendarInstalled = true;

        String calendarPackage = "com.android.providers.calendar";
        try
        {
            getPackageManager().getPackageInfo(calendarPackage, PackageManager.GET_ACTIVITIES);
        }
        catch( PackageManager.NameNotFoundException ex )
        {
            calendarInstalled = false;
        }
        return( calendarInstalled );
    }

    @Override
    protected void onStart() {
        super.onStart();
        actionBar.setText(SyncEngine.localizeString(this, "Event"));
        // Button presses on the action bar come back to onItemPressed.
        actionBar.setOnItemPressedListener(this);

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        
        Cursor event;
        
        // When the schedule has a boothSchedules row, column 8 is the joined booth serverId;
        // otherwise it is schedules.locationBoothId. Both queries return the same twelve columns
        // in the same order, so the reads below work for either.
        if(FMDatabase.queryHasResults(this, "SELECT rowid FROM boothSchedules WHERE scheduleId = ? LIMIT 1", new String[] { Long.toString(scheduleId) })) {
        event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, booths.serverId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId INNER JOIN boothSchedules ON boothSchedules.scheduleId = schedules.rowid INNER JOIN booths ON booths.rowid = boothSchedules.boothId WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
        } else {
        event = db.rawQuery("SELECT sessions.title, schedules.date, schedules.duration, schedules.locationDescription, sessions.locationDescription, coalesce(sessions.description,''), sessions.rowid, schedules.serverId, schedules.locationBoothId, sessions.exhibitorId, schedules.parentServerId, schedules.exhibitorServerId FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
    }
        
        event.moveToFirst();
        
        sessionId = event.getLong(6);
        String boothID=event.getString(8);
        // A missing booth becomes "0" so the booth query later always has a non-null argument.
        if(boothID==null) {
        	boothID="0";
        }
        System.out.println("Found boothId for this event: "+boothID);

	    exhibitorServerId = event.getString(9);
	    
	    try {
	    	
	        eventTitle = event.getString(0);
	        // The date is stored in seconds and the duration in minutes. For example, date 3600.5
	        // gives 3,600,500 ms and duration 45 gives 2,700,000 ms.
	        eventStart = (long) (event.getDouble(1) * 1000);
	        eventDuration = (long) (event.getDouble(2) * 60000);
	
	        // The raw template is passed through localizeString before parsing, then each block
	        // below is filled and parsed on its own.
	        String html = SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.event_html));
	        Template tpl = new Template(html);
	        // htmlText escapes database text before it is placed in the HTML.
	        tpl.assign("NAME", htmlText(event.getString(0)));
	        tpl.assign("SCHEDULEID", htmlText(event.getString(7)));
	        tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
	        tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
	        tpl.assign("CHEVRONURL", chevronUrl);
	        
	        // If there is a parent show it
	        if(event.getString(10) != null && event.getString(10).length() > 0) {
	        	Cursor parent = db.rawQuery("SELECT sessions.title FROM schedules INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE schedules.serverId = ?", new String[] { event.getString(10) });
	        	if(parent.moveToNext()) {
	        		tpl.assign("EVENTID",htmlText(event.getString(10)));
	        		tpl.assign("PARENTSESSION", htmlText(parent.getString(0)));
	        		tpl.parse("main.parent");
	        	}
	        }
	    	
			SimpleDateFormat dateTimeFormatter;
			SimpleDateFormat endTimeFormatter;
			if(DateFormat.is24HourFormat(this)) {
				dateTimeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidEventDateTimeFormatString24", "MMMM d 'at' HH:mm"));
				endTimeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidtimeFormatString24", "HH:mm"));
			} else {
				dateTimeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidEventDateTimeFormatString", "MMMM d 'at' h:mm a"));
				endTimeFormatter = new SimpleDateFormat(SyncEngine.localizeString(this, "androidtimeFormatString", "h:mm a"));
			}
			dateTimeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			Date date = new Date((long) (event.getDouble(1)*1000));
	        String dateDescription = dateTimeFormatter.format(date);
			endTimeFormatter.setTimeZone(FMDatabase.getTimeZone(this));
			// The result reads like "March 5 at 9:00 AM - 10:30 AM": start date and time, then the
			// end time only.
			dateDescription = dateDescription + " - ";
			dateDescription = dateDescription + endTimeFormatter.format(new Date(eventStart+eventDuration));
			
	        tpl.assign("DATE", dateDescription);
	
	        // When the feature is on, rating is offered unless a Ratable attribute exists with
	        // value "false"; a missing attribute counts as ratable. A stored rating of 0 or below
	        // shows the unrated block.
	        if (SyncEngine.isFeatureEnabled(this, "sessionRating", true)) {
	            Cursor ratingEnabled = db.rawQuery("SELECT value FROM scheduleAttributes WHERE name = 'Ratable' AND scheduleId = ?", new String[] { Long.toString(scheduleId) });
	            if(!ratingEnabled.moveToFirst() || !ratingEnabled.getString(0).equals("false")) {
	                if(UserDatabase.getSessionRating(this, scheduleId)<=0) {
	                    tpl.parse("main.norating");
	                } else {
	                    tpl.assign("RATING", Integer.toString(UserDatabase.getSessionRating(this, scheduleId)));
	                    tpl.parse("main.rating");
	                }
	            }
	            ratingEnabled.close();
	        }
	        
	        
	
	        // Column 5 is coalesced to '' in SQL, so an empty description skips the about block.
	        if(event.getString(5)!=null && event.getString(5).length() > 0) {
	        	String description = event.getString(5);
	        	
	        	// process links
	        	String regex = "(((file|gopher|news|nntp|telnet|http|ftp|https|ftps|sftp)://)|(www.))+(([a-zA-Z0-9._-]+.[a-zA-Z]{2,6})|([0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}))(/[a-zA-Z0-9\\&amp;%_./-~-]*)?";
		        String fixedDescription = description.replaceAll(regex, "<a href=\"$0\">$0</a>");
		        
	        	tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this,fixedDescription));
	        	tpl.parse("main.about");
	        }
	        // The schedule's location is used first, falling back to the session's. A matching
	        // booth below replaces either with a map link.
	        String location = htmlText(event.getString(3));
	        if(location==null || location.length()==0) {
	            location = htmlText(event.getString(4));
	        }
	        
	        Cursor booth = db.rawQuery("SELECT name, number, booths.rowid, places.rowid FROM booths INNER JOIN places on places.rowid = placeId WHERE booths.serverId = ?", new String[] {boothID});
	        if(booth.moveToNext()) {
	            location = "<a href=\"booth://"+booth.getString(2)+":"+booth.getString(3)+"\">"+htmlText(booth.getString(0))+": "+htmlText(booth.getString(1))+"</a>";
	        }
	        booth.close();
	        
	        if(location!=null && location.length()>0) {
	        	tpl.assign("LOCATION", location);
	        	tpl.parse("main.location");
	        }
	        
	        StringBuilder tracksList = new StringBuilder();
	
	        // Track titles are escaped, sorted case-insensitively and comma-joined, for example
	        // "Safety, Trucks".
	        Cursor tracks = db.rawQuery("SELECT tracks.title as name, tracks.rowid as _id FROM tracks INNER JOIN trackSessions on trackSessions.trackId = tracks.rowid WHERE trackSessions.sessionId = ? ORDER BY upper(tracks.title)", new String[] { Long.toString(sessionId) });
	        while (tracks.moveToNext()) {
	            if (tracksList.length() > 0) {
	                tracksList.append(", ");
	            }
	            tracksList.append(htmlText(tracks.getString(0)));
	        }
	        tracks.close();
	        if (tracksList.length() > 0) {
	        	tpl.assign("TRACKS", tracksList.toString());
	        	tpl.parse("main.tracks");
	        }
	        
	        // Visible schedule attributes and then visible session attributes fill the same
	        // repeated row. The surrounding block is parsed only if at least one row was added.
	        Cursor attributes = db.rawQuery("SELECT name, value FROM scheduleAttributes WHERE visible = 1 AND scheduleId = ?", new String[] { Long.toString(scheduleId) });
	        boolean hasAttribs = false;
	        while(attributes.moveToNext()) {
	            hasAttribs = true;
	            tpl.assign("ATTRIBUTE_NAME", htmlText(attributes.getString(0)));
	            tpl.assign("ATTRIBUTE_VALUE", htmlText(attributes.getString(1)));
	            tpl.parse("main.attributes.attribute");
	        }
	        attributes.close();
	        attributes = db.rawQuery("SELECT name, value FROM sessionAttributes WHERE visible = 1 AND sessionId = ?", new String[] { Long.toString(sessionId) });
	        while(attributes.moveToNext()) {
	            hasAttribs = true;
	            tpl.assign("ATTRIBUTE_NAME", htmlText(attributes.getString(0)));
	            tpl.assign("ATTRIBUTE_VALUE", htmlText(attributes.getString(1)));
	            tpl.parse("main.attributes.attribute");
	        }
	        attributes.close();
	        if(hasAttribs) {
	            tpl.parse("main.attributes");
	        }
	
			// isCalendarValid runs first and stores calendarId. The button needs both a calendar
			// and the copyToPhoneCalendar feature, which defaults to off.
			if (isCalendarValid() && SyncEngine.isFeatureEnabled(this, "copyToPhoneCalendar", false)) {
	        	tpl.assign("COPYTOCALENDAR", SyncEngine.localizeString(this, "Copy to Device Calendar"));
	        	tpl.parse("main.copytocalendar");
	        }
	        
	        // Column 11 is schedules.exhibitorServerId, which is resolved to a local rowid for the
	        // exhibitor link.
	        if(!event.isNull(11)) {
	            Cursor exhibitor = db.rawQuery("SELECT rowId, name FROM exhibitors WHERE serverId = ?", new String[] {event.getString(11)});
	            if (exhibitor.moveToFirst()) {
	                tpl.assign("EXHIBITORID", exhibitor.getString(0));
	                tpl.assign("EXHIBITORNAME", htmlText(exhibitor.getString(1)));
	                tpl.parse("main.exhibitor");
	            }
	            exhibitor.close();
	        }
	        
	        boolean hasSpeakers = false;
	        // Speakers are ordered by role. The first one gets the CSS class "first", and an empty
	        // or null role shows as "Speaker". Inner blocks are parsed before their parent, and
	        // the outer speakers block is parsed once at the end.
	        Cursor speakers = db.rawQuery("SELECT speakers.name as name, scheduleSpeakers.role, speakers.serverId as _id, speakers.rowid as rowid FROM speakers INNER JOIN scheduleSpeakers on scheduleSpeakers.speakerId = speakers.rowid WHERE scheduleSpeakers.scheduleId = ? ORDER BY upper(scheduleSpeakers.role)", new String[] { Long.toString(scheduleId) });
	        while (speakers.moveToNext()) {
	        	tpl.assign("CSSCLASS", hasSpeakers ? "" : "first");
	            hasSpeakers = true;
	            if ((!speakers.isNull(1) && speakers.getString(1).length() > 0)) {
	            	tpl.assign("SPEAKERROLE", htmlText(speakers.getString(1)));
	            } else {
	            	tpl.assign("SPEAKERROLE", "Speaker");
		        }
	            tpl.assign("SPEAKERNAME", htmlText(speakers.getString(0)));
	            tpl.assign("SPEAKERID", htmlText(speakers.getString(2)));
	            tpl.parse("main.speakers.speaker.role");
	            tpl.parse("main.speakers.speaker");
	        }
	        if(hasSpeakers) {
	        	tpl.parse("main.speakers");
	        }
	        speakers.close();
	        
	        // Only handouts past holdUntil and before removeAfter appear; both are compared with
	        // now in epoch seconds. Each link uses the app's shortcode scheme with the permalink
	        // URL-encoded.
	        Cursor eventHandouts = db.rawQuery("SELECT sessionHandouts.permalink as permalink,sessionHandouts.name as name, sessionHandouts.serverId as id FROM sessionHandouts WHERE sessionHandouts.sessionId = ? AND (holdUntil IS NULL OR holdUntil < ?) AND (removeAfter IS NULL OR removeAfter > ?) ORDER BY sessionHandouts.name", new String[] { Long.toString(sessionId), Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000) });
	        boolean hasHandouts = false;
	        while (eventHandouts.moveToNext()) {
	        	tpl.assign("CSSCLASS", hasHandouts ? "" : "first");
	        	hasHandouts = true;
	            String name = eventHandouts.getString(1);
	            String link = eventHandouts.getString(0);
	            tpl.assign("HANDOUTURL", getString(R.string.fm_shortcode)+"://handout?type=event&url="+Uri.encode(link));
	            tpl.assign("HANDOUTNAME", htmlText(name));
	            tpl.assign("HANDOUTIMAGE", "file:///android_asset/pdf.png");
	            tpl.parse("main.handouts.handout");
	        }
	        if(hasHandouts) {
	        	tpl.parse("main.handouts");
	        }
	        eventHandouts.close();
	        
	        // Papers sort by poster number when present, else by name. A poster number prefixes
	        // the label, for example "12. Title".
	        Cursor sessionPapers = db.rawQuery("SELECT papers.rowid, papers.name, sessionPapers.posterNumber FROM papers INNER JOIN sessionPapers ON paperServerId = papers.serverId WHERE sessionId = ? ORDER BY coalesce(sessionPapers.posterNumber, papers.name)", new String[] { Long.toString(sessionId) });
	        boolean hasSessionPapers = false;
	        while (sessionPapers.moveToNext()) {
	            tpl.assign("CSSCLASS","");
	        	hasSessionPapers = true;
	            if (!sessionPapers.isNull(2) && sessionPapers.getString(2).length() > 0) {
	            	tpl.assign("ABSTRACTNAME", htmlText(sessionPapers.getString(2) + ". " + sessionPapers.getString(1)));
	            } else {
	            	tpl.assign("ABSTRACTNAME", htmlText(sessionPapers.getString(1)));
	            }
	            tpl.assign("ABSTRACTID", Long.toString(sessionPapers.getLong(0)));
	            tpl.parse("main.abstracts.abstract");
	        }
	        if(hasSessionPapers) {
	        	tpl.parse("main.abstracts");
	        }
	        
	        // Children are schedules whose parentServerId is this schedule's serverId (column 7),
	        // listed by start date with their rowids.
	        Cursor subsessions = db.rawQuery("SELECT schedules.rowid, sessions.title FROM schedules INNER JOIN sessions ON sessionId = sessions.rowid WHERE schedules.parentServerId = ? ORDER BY date ASC",new String[] { event.getString(7) });
	        boolean hasSubsessions = false;
	        while(subsessions.moveToNext()) {
	        	tpl.assign("CSSCLASS","");
	        	hasSubsessions = true;
	        	tpl.assign("SCHEDULENAME", htmlText(subsessions.getString(1)));
	        	tpl.assign("SCHEDULEID", Long.toString(subsessions.getLong(0)));
	        	tpl.parse("main.children.child");
	        }
	        if (hasSubsessions) {
	        	tpl.parse("main.children");
	        }
	        subsessions.close();
	        
	        event.close();
	        
	        tpl.parse("main");
	        webView.loadDataWithBaseURL("file:///android_asset/index.html",tpl.out(), "text/html", "UTF-8", null);
	        // Paired with removeListener in onStop, so download callbacks arrive only while the
	        // activity is started.
	        DownloadsManager.addListener(this);
	    }
	    catch(Exception exc)
	    {
	    	   // Any failure while building the page is printed, and the page is not loaded.
	    	   System.out.println("Error: "+exc.getLocalizedMessage());
	    }
	    
	    handleHandouts();
    }
    
    @Override
    protected void onStop() {
        // Unregisters the listener added in onStart before the activity stops.
        DownloadsManager.removeListener(this);
        super.onStop();
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
    	// This single item is what onPrepareOptionsMenu reads as getItem(0).
    	menu.add(0, MENU_BOOKMARK, 0, R.string.add_to_schedule);
    	return true;
    }
    

  //Scheduling Conflict Check
    public void eventScheduleCheck(){

        // Runs only when the event is not yet bookmarked, since toggleBookmark calls it just
        // before adding.
        if(UserDatabase.isScheduleBookmarked(this, scheduleId)==false){

	        SQLiteDatabase ud = UserDatabase.getDatabase(this);
	        
	        //Query for pre-existing events in my-schedule.
	    	Cursor my_events = ud.rawQuery("SELECT date, duration, name FROM userScheduleItems WHERE date >0", null);
	    	SQLiteDatabase db = FMDatabase.getDatabase(this);
	    	
	    	//Query for selected events data.
	        Cursor event = db.rawQuery("SELECT date, duration FROM schedules WHERE schedules.rowid=?", new String[] { Long.toString(scheduleId) });
	        
	        // If either the selected event or the user's dated schedule items are empty, no
	        // overlap check happens.
	        if (event.moveToFirst() && my_events.moveToFirst())
			{
	        	int new_start_time_index = event.getColumnIndex("date");
				long new_event_start_seconds = event.getLong(new_start_time_index);
				int new_duration_index = event.getColumnIndex("duration");
				// Durations are stored in minutes and converted to seconds so the end times
				// compare with start times in seconds.
				long new_duration_seconds = event.getLong(new_duration_index) * 60;
				long new_event_end_seconds = new_event_start_seconds + new_duration_seconds;
	            Context context = getApplicationContext();
	            int duration = Toast.LENGTH_SHORT;
        		while (my_events.isAfterLast() == false)
				{
					int old_start_index = my_events.getColumnIndex("date");
					long old_event_start_seconds = my_events.getLong(old_start_index);
					int old_duration_index = my_events.getColumnIndex("duration");
					long old_event_end_seconds = old_event_start_seconds + (my_events.getLong(old_duration_index) * 60);

	            	// Two intervals overlap when each starts before the other ends. New 9:00-10:00
	            	// against old 9:30-10:30 overlaps; an old item ending exactly at 9:00 does
	            	// not.
	            	if( (new_event_start_seconds < old_event_end_seconds && old_event_start_seconds < new_event_end_seconds) ){
	            		
	            		
	            		// transform to timezone-aware
	            		GregorianCalendar cal = new GregorianCalendar(FMDatabase.getTimeZone(this));
	            		
	            		cal.setTime(new Date(old_event_start_seconds * 1000));
	            		Date start = cal.getTime();
	            		cal.setTime(new Date(old_event_end_seconds * 1000));
	            		Date end = cal.getTime();
	            		
	            		String name;
	            		// An item with an empty name is called "an event" in the message.
	            		if (my_events.getString(2).length() == 0) {
	            			name = SyncEngine.localizeString(this, "an event");
	            		}
	            		else {
	            			name = my_events.getString(2);
	            		}
	                    CharSequence text = SyncEngine.localizeString(this, "Your Schedule already contains ")
	                    		+ name
	                    		+ SyncEngine.localizeString(this, " between ")
	                    		+ timeFormatter.format(start)
	                    		+ SyncEngine.localizeString(this, " and ")
	                    		+ timeFormatter.format(end);
	                    // One short toast is shown for each overlapping item.
	                    Toast toast = Toast.makeText(context, text, duration);
	                    toast.show();
	                    
	            	}
	            
	            my_events.moveToNext();
	          
				}
        	event.close();
        	my_events.close();
		}       
	}
}
    
    /**
     * The overlap check must run before the toggle, because it only acts while the event is still
     * unbookmarked.
     */
    private void toggleBookmark() {
    	// If this event overlaps an existing one, show a message to that effect.
    	eventScheduleCheck();
    	
    	UserDatabase.toggleScheduleBookmark(this, scheduleId);
		// The icon is set from the state after the toggle, not assumed from the previous state.
		if (UserDatabase.isScheduleBookmarked(this, scheduleId))
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		else
		    actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
    }
	
	public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle item selection
        switch (item.getItemId()) 
        {
        	case MENU_BOOKMARK:
	        	toggleBookmark();
	        	return true;
	        	
	        default:
	        	return false;
        }
    }
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Relabels the single bookmark item each time the menu opens, to match the current
		// bookmark state.
		if(super.onPrepareOptionsMenu(menu)) {
	    	MenuItem bmark = menu.getItem(0);
	    	if(UserDatabase.isScheduleBookmarked(this, scheduleId))
	    		bmark.setTitle(R.string.remove_from_schedule);
	    	else
	    		bmark.setTitle(R.string.add_to_schedule);
	    	return true;
		}
		return false;
    }
    
    public void onItemPressed(ActionBar actionBar, int index) {
    	switch(index) {
    	// Index 0 is the bookmark button added in onCreate.
    	case 0:
    		toggleBookmark();
    		break;
    	}
    }

    /**
     * Offers actions for a handout found by its permalink. It gives Open if a completed download
     * is recorded, Download if none is recorded, optional Email, and Cancel. A recorded but
     * unfinished download gets no positive button.
     */
    public static void handleHandoutAction(Context ctx, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this handout?"));
        
        // Spaces are escaped as %20 before matching, so the permalink and userDownloads lookups
        // use the same form.
        url = url.replace(" ", "%20");
        
        Cursor handout = FMDatabase.getDatabase(ctx).rawQuery("SELECT sessionHandouts.serverId, sessions.serverId, sessionHandouts.name, sessions.title, sessionHandouts.permalink FROM sessionHandouts INNER JOIN sessions ON sessions.rowid = sessionHandouts.sessionId WHERE permalink = ?", new String[] {url} );
        
        // An unknown permalink returns without showing any dialog.
        if (!handout.moveToFirst()) {
            handout.close();
            return;    
        }
        final String handoutId = handout.getString(0);
        // The session's serverId and title are passed on as the download's owner.
        final String sessionServerId = handout.getString(1);
        final String handoutName = handout.getString(2);
        final String sessionTitle = handout.getString(3);
        final String permalink = handout.getString(4);
        final String escapedUrl = url;
        
        
        Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {escapedUrl});
        if(dl.moveToFirst()) {
            // A non-null completed column marks a finished download at localPath.
            if(!dl.isNull(0)) {
                dl.getString(1);
                final String path = dl.getString(2);
                builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        try {
                            UserDatabase.logAction(ctx, "Displaying Handout");
                            
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            File file = new File(path);
                            i.setDataAndType(Uri.fromFile(file), "application/pdf");
                            // Opens a PDF chooser for the local file. Any exception shows a dialog
                            // asking the user to install a viewer.
                            ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
                        } catch(Exception e) {
                    	    new AlertDialog.Builder(ctx)
                                .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound","Required Application Not Found"))
                                .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer","Please make sure you have installed an application to view files of this type."))
                                .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
                                .create().show();
                        }
                    }
                });
            }
        } else {
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    Runnable downloader = new Runnable() {
                        public void run() {
                            UserDatabase.logAction(ctx, "Downloading Event Handout", sessionServerId, handoutId);
                            DownloadsManager.addDownload(ctx, "sessionHandout", sessionServerId, sessionTitle, handoutId, handoutName, escapedUrl);
                        }
                    };
                    // When handouts are locked, the download runs only if the unlock result lists
                    // "eventHandouts" among the new features.
                    if(SyncEngine.isFeatureLocked(ctx, "eventHandouts", false))
                        SyncEngine.handleUnlock(ctx, "eventHandouts", new SyncEngine.UnlockDelegate() {
                            
                            @Override
                            public void unlockFinished(Boolean success, String[] newFeatures) {
                                if(newFeatures != null)
                                    for(String feature : newFeatures)
                                        if("eventHandouts".equals(feature))
                                            downloader.run();
                            }
                        });
                    else
                        downloader.run();
                }
            });
        }
        dl.close();
        
        // Email is offered unless the emailEventHandouts feature is turned off; it defaults to on.
        if (SyncEngine.isFeatureEnabled(ctx, "emailEventHandouts", true))
            builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    UserDatabase.logAction(ctx, "Emailing Event Handout", sessionServerId, handoutId);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The subject and body are URL-encoded, so a handout "Guide" in session
                    // "Keynote" gives the subject "Guide from Keynote" with the permalink as the
                    // body.
                    i.setData(Uri.parse("mailto:?subject="+Uri.encode(handoutName)+"%20from%20"+Uri.encode(sessionTitle)+"&body="+Uri.encode(permalink)));
                    ctx.startActivity(i);
                }
            });

        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
        
        builder.create().show();
        
        return;
    }

    private void handleHandouts() {
    }

    private static String htmlText(String text) {
        // Null passes through unchanged, so callers can test the result for null or empty.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    @Override
    public void downloadsChanged() {
        handleHandouts();
    }
}
