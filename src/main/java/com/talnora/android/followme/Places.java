package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The floor maps: the places that have booths, and the static ones (a plain picture). Tapping one
 * opens its map.
 */
public class Places extends TimedListActivity {

	/**
	 * The map of the place (serverId) opened at the booth (serverId), as TileMap reads them: by rowid.
	 */
	public static Intent handleMapAction(Context ctx, String placeServerId, String boothServerId) {
		Intent intent = new Intent(ctx, TileMap.class);
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT places.rowid, booths.rowid FROM places LEFT JOIN booths ON booths.placeId = places.rowid AND booths.serverId = ? WHERE places.serverId = ?",
				new String[] { boothServerId, placeServerId });
		if (c.moveToFirst()) {
			intent.putExtra("id", c.getLong(0));
			if (!c.isNull(1)) intent.putExtra("initialBoothId", c.getLong(1));
		}
		c.close();
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Places");
		Cursor places = FMDatabase.getDatabase(this).rawQuery("SELECT rowid AS _id, name FROM places WHERE rowid IN (SELECT placeId FROM booths) OR type = 'static' ORDER BY upper(name)", null);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, places, new String[] { "name" }, new int[] { android.R.id.text1 }));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		startActivity(new Intent(this, TileMap.class).putExtra("id", id));
	}
}
