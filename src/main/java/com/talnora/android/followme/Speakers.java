/*
 * Lists speakers alphabetically, optionally limited to one speaker type, and opens
 * SpeakerDetailHTML for the tapped row. handleSpeakersAction picks the screen: a given type goes
 * straight to this list; otherwise a category picker is shown when any speaker types exist, and
 * the full list when none do. onCreate resolves the type from either a type string or a
 * speakerTypes rowid extra, then queries and binds the rows.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashMap;

public class Speakers extends TimedListActivity implements AdapterView.OnItemClickListener {
	public static Intent handleSpeakersAction(Context ctx, HashMap<String, String> parameters)
	{
		Intent intent;
		if (parameters.containsKey("type"))
		{
			intent = new Intent(ctx, Speakers.class);
			intent.putExtra("speakerType", parameters.get("type"));
		}
		else if (FMDatabase.queryHasResults(ctx, "SELECT rowid as _id FROM speakerTypes", null))
		{
			intent = new Intent(ctx, SpeakerCategories.class);
		}
		else
		{
			intent = new Intent(ctx, Speakers.class);
		}
		return intent;
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Speakers");
	
		Cursor speakers;
		
		Bundle extras = getIntent().getExtras();
		String speakerType = null;
		if (extras != null && extras.containsKey("speakerType"))
		{
			speakerType = extras.getString("speakerType");
		}
		else if (extras != null && extras.containsKey("speakerTypeId"))
		{
			// A type rowid is turned into its type string; if no row matches, speakerType stays
			// null and the unfiltered list is shown.
			Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT type FROM speakerTypes WHERE rowId = ? LIMIT 1", new String[] {Long.toString(extras.getLong("speakerTypeId"))});
			if (c.moveToNext())
			{
				speakerType = c.getString(0);
			}
			c.close();
		}
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		if (speakerType == null)
		{
			// GROUP BY name folds speakers who share a name into one row; sort_text, when set,
			// replaces the uppercased name as the sort key.
			speakers = db.rawQuery("SELECT rowid as _id,  name as name, speakers.sort_text as sort_text FROM speakers GROUP BY name ORDER BY coalesce(speakers.sort_text,upper(speakers.name))", null);
		}
		else
		{
			// Same query joined on speakerTypes, keeping only speakers tagged with the requested
			// type.
			speakers = db.rawQuery("SELECT speakers.rowid as _id,  speakers.name as name, speakers.sort_text as sort_text FROM speakers INNER JOIN speakerTypes ON speakerTypes.speakerID = speakers.rowid WHERE speakerTypes.type = ? GROUP BY name ORDER BY coalesce(speakers.sort_text,upper(speakers.name))", new String[] {speakerType});
		}
		
		setContentView(R.layout.speakers_list);

		// The rowid is aliased _id because cursor adapters need that column, and 2 is the index of
		// sort_text in both queries.
		setListAdapter(new AlphaSimpleCursorAdapter(this, R.layout.speaker_list_row, speakers, 2, new String[] {"name"}, new int[] {R.id.caption2}));


		getListView().setOnItemClickListener(this);

	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, SpeakerDetailHTML.class);
		// id is the _id column, that is, the speaker rowid that SpeakerDetailHTML expects in its
		// "id" extra.
		i.putExtra("id", id);
		startActivity(i);

		parent.clearFocus();
	}
}
