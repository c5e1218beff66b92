/*
 * Lists the places that hold at least one booth with an exhibitor assigned, sorted by name
 * ignoring case, and opens the exhibitor list filtered to the place the user taps. The rows are
 * bound directly to a SQLite cursor, and the id handed to onItemClick is the place rowid, because
 * the query aliases it as _id.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

public class ExhibitorLocations extends TimedListActivity	implements AdapterView.OnItemClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Locations");
		setContentView(R.layout.exhibitor_locations);
		
		Button exhibitorButton = (Button)findViewById(R.id.allExhibitorsButton);
		exhibitorButton.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%"));
		
		TextView browseByLocation = (TextView)findViewById(R.id.browse);
		browseByLocation.setText(SyncEngine.localizeString(this, "Browse by %%Location%%"));
		
		
		setupLocationList();
	}
	
	public void allExhibitorsClicked(View v) {
		Intent i = new Intent(this, Exhibitors.class);
		startActivity(i);
	}	
	
	public void setupLocationList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
			
		// DISTINCT merges the duplicate place rows the joins produce when a place has several
		// booths or exhibitors. SimpleCursorAdapter needs the _id alias to supply each row's id.
		Cursor locations = db.rawQuery("SELECT DISTINCT places.rowid as _id, places.name as name, places.serverId as serverId " +
				"FROM places INNER JOIN booths ON places.rowid = booths.placeId " +
				"INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId " +
				"WHERE boothExhibitors.exhibitorId IS NOT NULL " +
				"ORDER BY upper(name)", null);
				
			
		getListView().setOnItemClickListener(this);
		
		setListAdapter(new SimpleCursorAdapter(this, 
				android.R.layout.simple_list_item_1, 
				locations,
				new String[] {"name"},
				new int[] {android.R.id.text1}));
	}

	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		Intent i = new Intent(this, Exhibitors.class);
		// Exhibitors reads this long extra into locationFilter, and a rowid above zero switches on
		// its location filter.
		i.putExtra("locationId", id);
		startActivity(i);
	}
}
