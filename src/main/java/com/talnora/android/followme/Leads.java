/*
 * Lists the user's captured leads by first and last name, in ascending date order, and opens
 * LeadDetail for the lead that is tapped. Because the plain array adapter carries no database ids,
 * each lead's rowid is kept in a parallel array indexed by list position.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.talnora.android.followme.truckworld2012.R;

public class Leads extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	
	private long[] rowIds;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.leads_list);
		
		setupLeadsList();
	}

	public void onItemPressed(ActionBar actionBar, int index) {
	}

	/**
	 * For an ArrayAdapter the id equals the position, so the lead's rowid is taken from rowIds.
	 */
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Intent i = new Intent(this, LeadDetail.class);
        i.putExtra("id", rowIds[position]);
        startActivity(i);
	}
	
	/**
	 * Fills a name array for the adapter and a rowIds array in the same order, so index i in both
	 * refers to the same lead. For example, rows with rowid 7, 3 and 9 give rowIds {7, 3, 9}, and
	 * tapping position 1 opens lead 3. Columns 2 and 3 are the first and last name.
	 */
	public void setupLeadsList() {
		Cursor leads = UserDatabase.getDatabase(this).query("leads", new String[] { "rowId AS _id", "title", "firstName", "lastName", "date" }, null, null, null, null, "date");
		String[] listItems = new String[leads.getCount()];
		rowIds = new long[leads.getCount()];
		
		int i = 0;
		while( leads.moveToNext() ) {
			rowIds[i] = leads.getLong(0);
			listItems[i++] = leads.getString(2) + " " + leads.getString(3);
		}
		
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems));
		getListView().setOnItemClickListener(this);
	}
	
}
