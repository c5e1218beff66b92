/*
 * Lists people from the show database sorted by sortText, with the first letter of sortText as the
 * alpha column. A favorites toggle limits the list to names tagged in the user database. The list
 * is rebuilt on create, on resume and on each toggle. Tapping a row opens PersonDetail with that
 * row's rowid.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;

public class People extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener {
	/**
	 * When true, setupPeopleList shows only tagged names.
	 */
	boolean filterFavorites = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Exhibitors");
		setContentView(R.layout.people_list);
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		actionBar.setText(SyncEngine.localizeString(this, "People") );
		
		actionBar.setOnItemPressedListener(this);
	
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyPeople", "There are currently no %%people%% available"));
		
		setupPeopleList();
	}
	
	public void setupPeopleList() {
		SQLiteDatabase fmDb = FMDatabase.getDatabase(this);
		
		Cursor cursor;
		if (filterFavorites) {
			// Builds one placeholder per tag: two tags give name IN(?,?) with two bound names.
			// With no tags the clause is name IN(), which SQLite treats as matching no rows.
			Cursor userPersonRows = UserDatabase.getDatabase(this).rawQuery("SELECT name FROM userPersonTags", null);
			StringBuilder query = new StringBuilder();
			ArrayList<String> names = new ArrayList<String>();
			query.append("name IN(");
			boolean first = true;
			while (userPersonRows.moveToNext()) {
				if (first) {
					first = false;
				}
				else {
					query.append(',');
				}
				// Bound as a parameter so names with quotes work
				query.append('?');
				// String.valueOf turns a NULL tag into the text "null", so the bind array never
				// holds null.
				names.add(String.valueOf(userPersonRows.getString(0)));
			}
			query.append(")");
			userPersonRows.close();
			
			cursor = FMDatabase.getDatabase(this).rawQuery("SELECT rowId as _id, name, SUBSTR(sortText,1,1) as alpha FROM people WHERE " + query.toString() + " ORDER BY sortText", names.toArray(new String[names.size()]));
		} else {
			cursor = fmDb.rawQuery("SELECT rowId as _id, name, SUBSTR(sortText,1,1) as alpha FROM people ORDER BY sortText", null);
		}
		
		// Column 2 of the query is alpha.
		setListAdapter(new AlphaSimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, cursor, 2, new String[] { "name" }, new int[] { android.R.id.text1 } ));

		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent i = new Intent(this, PersonDetail.class);
		// id is the row's _id, the people rowId that PersonDetail queries by.
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Keep selection position
		ListView lv = (ListView)findViewById(android.R.id.list);
		// Rebuilding sets a new adapter, so the first visible position is saved first and restored
		// after.
		int selection = lv.getFirstVisiblePosition();
		setupPeopleList();
		lv.setSelectionFromTop(selection, 0);
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		if (index == 0) {
			// Index 0 is the favorites button; its icon is swapped to show the new state before
			// the list is rebuilt.
			filterFavorites = !filterFavorites;
			if (filterFavorites) {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
			} else {
				actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
			}
			setupPeopleList();

		}
	}
}
