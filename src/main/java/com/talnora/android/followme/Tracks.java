package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The session tracks: the top-level ones, or the sub-tracks of the track in the extra trackId
 * (tracks rowid). A track with sub-tracks opens them, any other track its sessions; the first row
 * opens all sessions, or those of the parent track.
 */
public class Tracks extends TimedListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Tracks");
		MatrixCursor all = new MatrixCursor(new String[] { "_id", "title" });
		all.addRow(new Object[] { -1, SyncEngine.localizeString(this, "All Sessions") });
		Cursor tracks = getIntent().hasExtra("trackId")
				? FMDatabase.getDatabase(this).rawQuery("SELECT rowid AS _id, title FROM tracks WHERE parentServerId = (SELECT serverId FROM tracks WHERE rowid = ?) ORDER BY upper(title)",
						new String[] { Long.toString(getIntent().getLongExtra("trackId", 0)) })
				: FMDatabase.getDatabase(this).rawQuery("SELECT rowid AS _id, title FROM tracks WHERE parentServerId IS NULL ORDER BY upper(title)", null);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, new MergeCursor(new Cursor[] { all, tracks }),
				new String[] { "title" }, new int[] { android.R.id.text1 }));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Intent i;
		if (id == -1) {
			i = new Intent(this, Events.class).replaceExtras(getIntent());
		} else {
			boolean hasSubTracks = FMDatabase.queryHasResults(this, "SELECT rowid FROM tracks WHERE parentServerId = (SELECT serverId FROM tracks WHERE rowid = ?)", new String[] { Long.toString(id) });
			i = new Intent(this, hasSubTracks ? Tracks.class : Events.class).putExtra("trackId", id);
		}
		startActivity(i);
	}
}
