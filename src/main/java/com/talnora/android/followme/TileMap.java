/*
 * Reads one places row into a Place. The map view then gets the booth to open at, the exhibitor to
 * highlight and three sets of exhibitor serverIds: bookmarked, visited and in the chosen category.
 * Bookmarks and visits come from the user database, skipping rows marked deleted; the category set
 * comes from the show database. loadPlace is called after all of these are set.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashSet;

/**
 * The floor map of one place. Extras: id (places rowid), and optionally initialBoothId (booths
 * rowid) to open at a booth and selectedExhibitorId (exhibitor serverId) to highlight. Booths of
 * bookmarked and visited exhibitors, and of those in the categories chosen in FilterSelection,
 * are coloured.
 */
public class TileMap extends Activity {

	/**
	 * Drawing parameters of a place, filled from its places row in onCreate and handed to
	 * TileMapView.loadPlace.
	 */
	public static class Place {
		long id;
		float scale;
		String backgroundImageURL;
		float backgroundImageScale;
		float offsetX, offsetY;
	}

	private TileMapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tile_map);
		Bundle extras = getIntent().getExtras();

		Place place = new Place();
		Cursor c = FMDatabase.getDatabase(this).rawQuery("SELECT rowid, scale, backgroundImage, backgroundImageScale, offsetX, offsetY FROM places WHERE rowid = ?",
				new String[] { Long.toString(extras.getLong("id")) });
		c.moveToFirst();
		place.id = c.getLong(0);
		// A null scale or background image scale counts as 1.
		place.scale = c.isNull(1) ? 1 : c.getFloat(1);
		place.backgroundImageURL = c.getString(2);
		place.backgroundImageScale = c.isNull(3) ? 1 : c.getFloat(3);
		place.offsetX = c.getFloat(4);
		place.offsetY = c.getFloat(5);
		c.close();

		mapView = (TileMapView) findViewById(R.id.map);
		// -1 stands for no booth to open at.
		mapView.setInitialBooth(extras.getLong("initialBoothId", -1));
		mapView.setSelectedExhibitor(extras.getString("selectedExhibitorId"));
		mapView.setBookmarkedBooths(exhibitors(UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorTags WHERE IFNULL(isDeleted, 0) = 0", null)));
		mapView.setVisitedBooths(exhibitors(UserDatabase.getDatabase(this).rawQuery("SELECT exhibitorServerId FROM userExhibitorVisits WHERE IFNULL(isDeleted, 0) = 0", null)));
		SharedPreferences filters = getSharedPreferences("FM_Filters", MODE_PRIVATE);
		// The secondary category wins over the primary. With neither set, category stays -1 and is
		// still bound into the query.
		int category = filters.getInt("FMSecondaryCategory", -1);
		if (category == -1) category = filters.getInt("FMPrimaryCategory", -1);
		// Matches exhibitors in the category itself or in its direct children, one level down
		// only.
		mapView.setFilteredBooths(exhibitors(FMDatabase.getDatabase(this).rawQuery("SELECT exhibitors.serverId FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid "
				+ "WHERE exhibitorCategories.categoryId = ? OR exhibitorCategories.categoryId IN (SELECT rowid FROM categories WHERE parentId = ?)",
				new String[] { Integer.toString(category), Integer.toString(category) })));
		mapView.loadPlace(place);
	}

	/**
	 * Collects column 0 of every row and closes the cursor. Repeated serverIds collapse into one
	 * entry.
	 */
	private static HashSet<String> exhibitors(Cursor c) {
		HashSet<String> serverIds = new HashSet<String>();
		while (c.moveToNext()) {
			serverIds.add(c.getString(0));
		}
		c.close();
		return serverIds;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the map view's zoom buttons when the screen is paused.
		mapView.mZoomButtonsController.setVisible(false);
	}
}
