/*
 * Shows one book's title, author and description, read from the books table by the rowid in the id
 * extra.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

/**
 * A book of the show's library: extra id is its books rowid.
 */
public class BookDetail extends TimedActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Book Detail");
		setContentView(R.layout.book_detail);
		// The rowid goes in as a bound string argument; a missing id extra is read as 0.
		Cursor book = FMDatabase.getDatabase(this).rawQuery("SELECT name, author, description FROM books WHERE rowid = ?",
				new String[] { Long.toString(getIntent().getLongExtra("id", 0)) });
		book.moveToFirst();
		((TextView) findViewById(R.id.title)).setText(book.getString(0));
		((TextView) findViewById(R.id.author)).setText(book.getString(1));
		((TextView) findViewById(R.id.description)).setText(book.getString(2));
		// Closed once the three strings have been copied into the views.
		book.close();
	}
}
