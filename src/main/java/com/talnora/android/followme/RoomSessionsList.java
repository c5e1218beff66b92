/*
 * Lists the session titles scheduled at one booth and opens the event detail screen for a tapped
 * schedule. The booth comes from the intent's "id" extra, read as an int. Schedules are joined
 * through boothSchedules to the booth and through sessions to their titles.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talnora.android.followme.truckworld2012.R;

public class RoomSessionsList extends TimedListActivity implements AdapterView.OnItemClickListener {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Room Sessions");
		
		setContentView(R.layout.room_schedule_list);
		
		// Without an "id" extra the booth id stays 0, and the list shows whatever schedules are
		// linked to booth 0.
		long boothId = 0;
		
		Bundle extras = getIntent().getExtras();
		
		if(extras != null && extras.containsKey("id")) {
			boothId = extras.getInt("id");
		}
		
		getListView().setOnItemClickListener(this);
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		// Inner joins drop schedules that have no session row, so only schedules with a title are
		// listed.
		Cursor schedules = db.rawQuery("SELECT schedules.rowid as _id, sessions.title as title FROM schedules INNER JOIN boothSchedules ON schedules.rowid = boothSchedules.scheduleid" +
				" INNER JOIN sessions ON sessions.rowid = schedules.sessionid WHERE boothschedules.boothid = ?", new String[]{Long.toString(boothId)});
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, schedules, new String[]{"title"}, new int[]{android.R.id.text1}));

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent sc = new Intent(this, EventDetail.class);
		// The clicked id is the schedule rowid, passed on as a long extra.
		sc.putExtra("id", id);
		startActivity(sc);		
	}
}
