/*
 * Shows the books table as a list sorted by name, ignoring case, with the action bar titled
 * "Library", and opens BookDetail for the book that is tapped. The cursor adapter supplies each
 * book's rowid as the item id, which is passed on as the "id" extra.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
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

public class Library extends ListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library_list);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Library"));
		actionBar.setOnItemPressedListener(this);
		
		setupLibraryList();
		getListView().setOnItemClickListener(this);
	}
	
	private void setupLibraryList() {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		// "rowid as _id" gives the cursor adapter the id column it needs; onItemClick later
		// receives that value. Sorting by upper(name) makes the order case-insensitive.
		Cursor books = db.query("books", new String[] { "rowid as _id", "name" }, null, null, null, null, "upper(name)");
		
		setListAdapter(new AlphaSimpleCursorAdapter(this, R.layout.library_list_row, books, 1, new String[] { "name" }, new int[] { R.id.caption }));
	}
	
	/**
	 * For a cursor adapter, id is the row's _id, here the book's rowid. clearFocus is called on
	 * the list after the detail screen has been started.
	 */
	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		Intent i = new Intent(this, BookDetail.class);
		i.putExtra("id", id);
		startActivity(i);
		a.clearFocus();
	}
	
	public void onItemPressed(ActionBar actionBar, int index) {
	}
	
	/**
	 * Cursor adapter that colors each row from the cursor's column 3, on top of the usual name
	 * binding.
	 */
	private static class LibraryListAdapter extends AlphaSimpleCursorAdapter
	{
		public LibraryListAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// A value of -1 means the row keeps its default look. Any other value sets black text
			// and a background of that color with the alpha byte forced to FF, so 0x336699 becomes
			// 0xFF336699.
			int color = getCursor().getInt(3);
			if( color != -1 ) {
				TextView text = (TextView)view.findViewById(R.id.caption);
				text.setTextColor(Color.BLACK);
				view.setBackgroundColor(0xFF000000|color);
			}
			return view;
		}

	}
}
