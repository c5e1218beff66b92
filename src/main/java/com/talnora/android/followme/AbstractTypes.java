/*
 * Lists the distinct non-empty paper types, each shown with its first letter capitalized, and
 * opens AbstractsList filtered by the type tapped. The cursor is copied into an in-memory list and
 * closed before a SimpleAdapter is built over that list.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AbstractTypes extends TimedListActivity implements AdapterView.OnItemClickListener {

	/**
	 * One map per type, holding "_id" and the display text under "paperType".
	 */
	List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstract Types");
		setContentView(R.layout.abstract_categories);//We reuse the layout for categories
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText("Abstracts");
		Button all = (Button)findViewById(R.id.allAbstractsButton);
		all.setText(SyncEngine.localizeString(this, "All Abstracts"));
		TextView browse = (TextView)findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by Type"));
		getListView().setOnItemClickListener(this);
		Cursor listItems = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, paperType FROM papers WHERE paperType IS NOT NULL AND paperType <> '' GROUP BY paperType ORDER BY paperType", null);
		while (listItems.moveToNext()) { // capitalize the first letter of each type
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("_id", listItems.getString(0));
			// For example, "poster" becomes "Poster". The WHERE clause drops NULL and empty
			// values, so substring(0, 1) always has a character to read.
			item.put("paperType", listItems.getString(1).substring(0, 1).toUpperCase().concat(listItems.getString(1).substring(1, listItems.getString(1).length())));
			arrayList.add(item);
		}
		listItems.close();
		SimpleAdapter adapter = new SimpleAdapter(this, arrayList, android.R.layout.simple_list_item_1, new String[]{"paperType"}, new int[]{android.R.id.text1});
		setListAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		Intent i = new Intent(this, AbstractsList.class);
		// Lowercases the label back, for example "Poster" to "poster". This matches the stored
		// paperType only when that value was all lowercase.
		i.putExtra("type", ((TextView)view.findViewById(android.R.id.text1)).getText().toString().toLowerCase());
		startActivity(i);
	}
	

	/**
	 * Opens the unfiltered list of every abstract.
	 */
	public void allAbstractsClicked(View view) {
		Intent i = new Intent(this, AbstractsList.class);
		startActivity(i);
	}
	


}
