/*
 * Lists past alerts newest first, grouped under one header per day, with an icon marking unread
 * ones. setupAlertsList rebuilds the whole list on every onResume and after markAllAsRead. It
 * fills a SeparatedListAdapter with one section per day and records in rowIdMap which list
 * position holds which alert rowid, which onItemClick uses to open AlertDetail. The fields
 * previousAlertDate and currentAlertDate are shared between setupAlertsList and
 * isCurrentAlertOnNewDay.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talnora.android.followme.truckworld2012.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Alerts extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Maps a list position, counting header rows, to the conferenceAlerts rowid at that position.
	 */
	private HashMap<Integer, Long> rowIdMap;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.alerts_list);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.addRightButton(SyncEngine.localizeString(this, "Mark All As Read", "Mark All As Read"));
		actionBar.setOnItemPressedListener(this);

        setTimedAction("Alerts");
    }
    
    private Date previousAlertDate = null;
    private Date currentAlertDate = null;
    
	/**
	 * Compares the day of year and the year of the two dates in FMDatabase's time zone, so a
	 * change of year also counts as a new day. It returns false when there is no previous alert.
	 */
	public boolean isCurrentAlertOnNewDay(){
    	boolean isNewDay = false;
    	
    	if(previousAlertDate != null){
    		//Get the current alert's day of the year
    		Calendar currentDate = Calendar.getInstance(FMDatabase.getTimeZone(this));
    		currentDate.setTime(currentAlertDate);
    		int currentDay = currentDate.get(Calendar.DAY_OF_YEAR);
    		
    		//Get the previous alert's day of the year
    		Calendar previousDate = Calendar.getInstance(FMDatabase.getTimeZone(this));
    		previousDate.setTime(previousAlertDate);
    		int previousDay = previousDate.get(Calendar.DAY_OF_YEAR);
    		if(currentDay != previousDay || currentDate.get(Calendar.YEAR) != previousDate.get(Calendar.YEAR)) isNewDay = true;
    	}
    	
    	return isNewDay;
    }
    
    @Override
    protected void onResume() {
    	setupAlertsList();
    	super.onResume();
    }
    
    /**
     * The keys match the from-array given to SimpleAdapter. Unread alerts get the alerts icon, and
     * read alerts get the blank one.
     */
    public Map<String, ?> createItem(String title, String caption, boolean read) {
    	Map<String, Object> item = new HashMap<String, Object>();
    	
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        if(read != true)
        	item.put(ITEM_IMAGE, R.raw.alerts);
        else
        	item.put(ITEM_IMAGE, R.raw.blankalert);        
        return item;
    }
    
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_CAPTION = "caption";
    public static final String ITEM_IMAGE = "image";
    
    private void setupAlertsList() {
    	SQLiteDatabase db = FMDatabase.getDatabase(this);
    	// Only alerts dated before now (both in seconds) with a non-zero android flag are shown,
    	// newest first. rowid is aliased to _id.
    	Cursor alerts = db.query("conferenceAlerts", new String[] { "rowid as _id", "status", "date", "serverId" }, "date < ? and android <> 0", new String[] { Long.toString((new Date()).getTime() / 1000) }, null, null, "DATE desc");

    	SimpleDateFormat sentDateFormat = new SimpleDateFormat("'Sent on '" + SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMMM d 'at' HH:mm"));
    	sentDateFormat.setTimeZone(FMDatabase.getTimeZone(this));
   
    	
    	String listItemMargin = "     ";
    	SeparatedListAdapter adapterList = new SeparatedListAdapter(this);
    	
    	//Default list value
    	List<Map<String, ?>> tempList = new LinkedList<Map<String, ?>>();
    	
    	SimpleDateFormat dayHeaderFormat = new SimpleDateFormat("  " + SyncEngine.localizeString(this, "extendedListDateFormatString", "EEEE, MMMM d, yyyy"));
    	dayHeaderFormat.setTimeZone(FMDatabase.getTimeZone(this));
    	
    	rowIdMap = new HashMap<Integer, Long>();
    	
		// When no alert matches, no adapter is set, so the list is left as it was.
		if(alerts.moveToFirst()) {
			//Setup current & previous alert dates
			currentAlertDate = new Date(alerts.getLong(2) * 1000);
			
			//Check if the alert has been read
			boolean read = false;
			Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?",
					new String[] {alerts.getString(3)});
			if(c.moveToFirst()) {
				// An alert counts as read only when its stored read value is 1. A missing row
				// means unread.
				if (c.getInt(0) == 1) read = true;
			}
			c.close();
			
			tempList.add(createItem(listItemMargin + alerts.getString(1), listItemMargin + listItemMargin + sentDateFormat.format(new Date(alerts.getLong(2) * 1000)), read));

			previousAlertDate = currentAlertDate;
        	
        	// Position 0 is the first day header, so the first alert sits at position 1.
        	int index = 1;
        	rowIdMap.put(new Integer(index), new Long(alerts.getLong(0)));
    		index++;
    		
			 while(alerts.moveToNext()){
				currentAlertDate = new Date(alerts.getLong(2) * 1000);
				if(isCurrentAlertOnNewDay()){
					// When the day changes, the finished day's items become a section headed by
					// previousAlertDate, and a new item list is started. The index moves past one
					// position for the new header. For example, alerts A and B on one day and C on
					// the day before map to positions 1, 2 and 4, with headers at 0 and 3.
					adapterList.addSection(dayHeaderFormat.format(previousAlertDate), new SimpleAdapter(this,tempList, R.layout.alerts_list_complex,
							new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_IMAGE }, 
		    	        	new int[] { R.id.list_complex_title, R.id.list_complex_caption, R.id.unread_icon }));
					
					tempList = new LinkedList<Map<String, ?>>();
					
					index++;
				}
				
				previousAlertDate = currentAlertDate;
				
				
				//Check if the alert has been read
				 read = false;
				 c = UserDatabase.getDatabase(this).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?",
							new String[] {alerts.getString(3)});
				 if(c.moveToFirst()) {
					if (c.getInt(0) == 1) read = true;
				}
				 c.close();
				 
				 tempList.add(createItem(listItemMargin + alerts.getString(1), listItemMargin + listItemMargin + sentDateFormat.format(new Date(alerts.getLong(2) * 1000)), read));
				

	        	rowIdMap.put(new Integer(index), new Long(alerts.getLong(0)));
	    		index++;
			 }
			 
			 // The last day's items are added after the loop, because no later change of day
			 // closes that section.
			 adapterList.addSection(dayHeaderFormat.format(previousAlertDate), new SimpleAdapter(this, tempList, R.layout.alerts_list_complex,
	        	new String[] { ITEM_TITLE, ITEM_CAPTION, ITEM_IMAGE },
	        	new int[] { R.id.list_complex_title, R.id.list_complex_caption, R.id.unread_icon }));
			 
			ListView list = (ListView)findViewById(android.R.id.list);
			list.setAdapter(adapterList);
	    	list.setOnItemClickListener(this);
		}
		alerts.close();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
		Intent i = new Intent(this, AlertDetail.class);
		
		// The extra is whatever rowIdMap holds for the clicked position.
		i.putExtra("id", rowIdMap.get(new Integer(position)));
		
		startActivity(i);
		
		parent.clearFocus();
	}
	
	/**
	 * Adds a read=1 row for every alert whose serverId has no read=1 row yet, then rebuilds the
	 * list. The same ContentValues object is reused, and both keys are overwritten before each
	 * insert.
	 */
	public void markAllAsRead() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		SQLiteDatabase userDb = UserDatabase.getDatabase(this);

    	Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts", null);
    	Cursor userRead = userDb.rawQuery("SELECT alertServerId FROM userReadAlerts WHERE read = 1", null);
    	
    	String[] readAlerts = null;
    	
    	if(userRead.moveToFirst()) {
    		// Copies the server ids of alerts already marked read, for the membership check below.
    		readAlerts = new String[userRead.getCount()];
    		
    		for(int i = 0; i < userRead.getCount(); i++){
    			readAlerts[i] = userRead.getString(0);
    			userRead.moveToNext();
    		}
    	}

    	if(c.moveToFirst()) {
    		ContentValues cv = new ContentValues();
    		
	    	for(int i = 0; i < c.getCount(); i++){
	    		boolean alreadyRead = false;
	    		if(readAlerts != null)
	    			alreadyRead = Arrays.asList(readAlerts).contains(c.getString(0));
	    		
	    		//Didn't exist, make it
	    		if(alreadyRead != true){
	    			cv.put("alertServerId", c.getString(0));
	    			cv.put("read", 1);
	    			userDb.insert("userReadAlerts", null, cv);
	    		}

	    		c.moveToNext();
	    	}
    	}
    	c.close();
		userRead.close();

		setupAlertsList();
	}

	/**
	 * Any press on the action bar asks for confirmation. Yes calls markAllAsRead, and No just
	 * closes the dialog.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(SyncEngine.localizeString(this, "Mark All Read", "Mark All Read"));
		builder.setMessage(SyncEngine.localizeString(this, "Would you like to mark all alerts as read?", "Would you like to mark all alerts as read?"));
		builder.setPositiveButton(SyncEngine.localizeString(this, "Yes", "Yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				markAllAsRead();
			}
		});
		builder.setNegativeButton(SyncEngine.localizeString(this, "No", "No"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Just leave
			}
		});
		builder.show();	
	}
}
