/*
 * Shows a list of exhibitors, optionally narrowed to one category, one place or the user's
 * favorites, and opens a detail screen for the row the user taps. onCreate reads the categoryId
 * and locationId extras into the filter fields before it builds the list. getExhibitorCursor picks
 * one query from the filters, checking favorites first, then category, then location, and
 * setupExhibitorsList wraps the result in ExhibitorListAdapter. The action bar's favorite button
 * toggles the favorites filter and rebuilds the list. The static handleExhibitorsAction turns
 * action parameters into an intent for this screen or one of the browse screens.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Exhibitors extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * -1 means no filter. getExhibitorCursor applies a filter only when its value is above zero,
	 * so the 0 passed when a serverId lookup fails also leaves the list unfiltered.
	 */
	private long categoryFilter = -1;
	private long locationFilter = -1;
	boolean filterFavorites = false;
	
	public static Intent handleExhibitorsAction(Context ctx, HashMap<String, String> parameters) {
		Intent intent;
		
		// The category and location parameters carry server ids, which are translated to local
		// rowids. If no row matches, rowid stays 0.
		if (parameters.containsKey("category")) {
			long rowid = 0;
			
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM categories WHERE serverId = ?", new String[] {parameters.get("category")});
			if (c.moveToFirst()) {
				rowid = c.getLong(0);
			}
			
			intent = new Intent(ctx, Exhibitors.class);
			intent.putExtra("categoryId", rowid);
			c.close();
		} else if (parameters.containsKey("location")) {
			long rowid = 0;
			
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM places WHERE serverId = ?", new String[] {parameters.get("location")});
			if (c.moveToFirst()) {
				rowid = c.getLong(0);
			}
			
			intent = new Intent(ctx, Exhibitors.class);
			intent.putExtra("locationId", rowid);
			c.close();
		} else {
			// LIMIT 2 is enough to tell whether exhibitors are spread over more than one place.
			// With categories and two or more places the launcher menu opens. With categories
			// alone the category screen opens, and with no categories the plain list opens.
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT DISTINCT placeId FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId WHERE boothExhibitors.exhibitorId IS NOT NULL LIMIT 2", null);
			if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null) && c.getCount() > 1) {
				c.close();
				intent = new Intent(ctx, ExhibitorLauncher.class);
			} else {
				c.close();
				if (FMDatabase.queryHasResults(ctx, "SELECT rowid FROM exhibitorCategories LIMIT 0,1", null)) {
					intent = new Intent(ctx, ExhibitorCategories.class);
				} else {
					intent = new Intent(ctx, Exhibitors.class);
				}
			}
		}
		
		return intent;
	}
		
	/**
	 * Index 0 is the only right button added in onCreate. Its icon is swapped to show whether the
	 * favorites filter is on.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
		if (index == 0) {
			filterFavorites = !filterFavorites;
			
			if (filterFavorites) {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
			} else {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
			}
			
			setupExhibitorsList();
		}
	}
	
	
	private Cursor getExhibitorCursor() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		Bundle extras = getIntent().getExtras();
		
		Cursor exhibitors;
		
		// Favorites are stored as tags in the separate user database, so their exhibitor server
		// ids are read there and then matched against this database. Example: two tags produce
		// serverId IN(?,?).
		if (filterFavorites) {
			Cursor c = UserDatabase.getDatabase(this).query("userExhibitorTags", new String[]{"exhibitorServerId"}, "isDeleted IS NULL or isDeleted = 0", null, null, null, null);

			StringBuilder bookmarks = new StringBuilder();
			bookmarks.append("serverId IN(");
			
			// bookmarked server ids are bound as arguments, one placeholder each
			ArrayList<String> serverIds = new ArrayList<String>();
			
			boolean first = true;
			
			while (c.moveToNext()) {
				if (first) {
					first = false;
				} else {
					bookmarks.append(',');
				}
				
				bookmarks.append('?');
				serverIds.add(String.valueOf(c.getString(0)));
			}
			
			bookmarks.append(")");
			
			c.close();
			
			exhibitors = db.query("exhibitors", new String[] {"rowid as _id", "name", "alpha", "rowColor"}, bookmarks.toString(), serverIds.toArray(new String[serverIds.size()]), null, null, "coalesce(sort_text,upper(name))");
		} else if (categoryFilter > 0) {
			// A category covers its subcategories through a numeric range. An exhibitor qualifies
			// when any of its categories has a lowerHierarchyTest at or above the chosen
			// category's and an upperHierarchyTest at or below it, which places that category
			// inside the chosen range.
			Cursor cat = db.query("categories", new String[] {"lowerHierarchyTest", "upperHierarchyTest"}, "rowId = ?", new String[] {Long.toString(categoryFilter)}, null, null, null);
			cat.moveToFirst();
			String lower = Long.toString(cat.getLong(0));
			String higher = Long.toString(cat.getLong(1));
			cat.close();
			
			// GROUP BY name turns an exhibitor matched through several categories into a single
			// row.
			exhibitors = db.rawQuery("SELECT exhibitors.rowId as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor FROM exhibitors INNER JOIN exhibitorCategories ON exhibitorCategories.exhibitorId = exhibitors.rowid INNER JOIN categories on categories.rowid = exhibitorCategories.categoryId WHERE categories.lowerHierarchyTest >= ? AND categories.upperHierarchyTest <= ? GROUP BY exhibitors.name ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))", new String[] {lower, higher});
		} else if (locationFilter > 0) {
			// GROUP BY name turns an exhibitor with several booths in this place into a single
			// row.
			exhibitors = db.rawQuery("SELECT exhibitors.rowid as _id, exhibitors.name as name, exhibitors.alpha as alpha, exhibitors.rowColor as rowColor " +
					"FROM exhibitors " +
					"INNER JOIN boothExhibitors on exhibitors.rowid = boothExhibitors.exhibitorId " +
					"INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
					"INNER JOIN places ON booths.placeId = places.rowid " +
					"WHERE places.rowid = ? " +
					"GROUP BY exhibitors.name " +
					"ORDER BY coalesce(exhibitors.sort_text,upper(exhibitors.name))", new String[] {Long.toString(locationFilter)});
		} else {
			exhibitors = db.query("exhibitors", new String[] {"rowid as _id", "name", "alpha", "rowColor"}, null, null, null, null, "coalesce(sort_text,upper(name))");
		}

		return exhibitors;
	}
	
	private void setupExhibitorsList() {
		Cursor exhibitors = getExhibitorCursor();
		
		// 2 is the position of the alpha column, passed as alphaIndex. Every branch of
		// getExhibitorCursor returns _id, name, alpha and rowColor in that order, and
		// ExhibitorListAdapter relies on this order when it reads column 3.
		setListAdapter(new ExhibitorListAdapter(this, R.layout.exhibitor_list_row,
						exhibitors,
						2,
						new String[] {"name"},
						new int[] { R.id.caption }));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitors");
		setContentView(R.layout.exhibitors_list);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Exhibitors"));
		actionBar.setOnItemPressedListener(this);
		actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		
		TextView nothing = (TextView)findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyExhibitors", nothing.getText().toString()));
		
		Bundle extras = getIntent().getExtras();
		
		// Both extras are read independently, but if both are set, getExhibitorCursor applies the
		// category filter and ignores the location.
		if (extras != null && extras.containsKey("categoryId")) {
			categoryFilter = extras.getLong("categoryId");
		}
		
		if (extras != null && extras.containsKey("locationId")) {
			locationFilter = extras.getLong("locationId");
		}
		
		setupExhibitorsList();
		
		getListView().setOnItemClickListener(this);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
		Intent i = new Intent(this, ExhibitorDetail.class);
		// The row id, which is the exhibitor rowid from the _id alias, is passed to the detail
		// screen as its id extra.
		i.putExtra("id", id);
		
		startActivity(i);
		parent.clearFocus();
	}
	
	public static class ExhibitorListAdapter extends AlphaSimpleCursorAdapter {
		public ExhibitorListAdapter(Context ctx,
				int layout, Cursor c, int alphaIndex, String[] from, int[] to) {
			super(ctx, layout, c, alphaIndex, from, to);
		}
		
		/**
		 * Relies on super.getView leaving the cursor on this row, as CursorAdapter's getView does,
		 * so getInt(3) reads this row's rowColor.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			Cursor c = getCursor();
			
			int color = c.getInt(3);
			// -1 marks a row with no colour. Any other value gets full alpha OR'd in, so a stored
			// 0x3366CC is drawn as the opaque colour 0xFF3366CC. The transparent branch is needed
			// because a recycled row may still carry an earlier row's colour.
			if (color != -1) {
				TextView caption = (TextView)view.findViewById(R.id.caption);
				
				view.setBackgroundColor(color|0xFF000000);
			} else {
				TextView caption = (TextView)view.findViewById(R.id.caption);
				
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return view;
		}
	}	
}
