/*
 * Shows the name and description of the localPlaces row whose rowid is in the intent's id extra,
 * and logs time on screen as Local Place Detail.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

/**
 * A local place (restaurant, hotel and the like): extra id is its localPlaces rowid.
 */
public class LocalPlaceDetail extends TimedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Local Place Detail");
		setContentView(R.layout.local_place_detail);
		// Without the extra this queries rowid 0. The row must exist, because the result of
		// moveToFirst is not checked before getString reads it.
		Cursor place = FMDatabase.getDatabase(this).rawQuery("SELECT name, description FROM localPlaces WHERE rowid = ?",
				new String[] { Long.toString(getIntent().getLongExtra("id", 0)) });
		place.moveToFirst();
		((TextView) findViewById(R.id.title)).setText(place.getString(0));
		((TextView) findViewById(R.id.description)).setText(place.getString(1));
		place.close();
	}
}
