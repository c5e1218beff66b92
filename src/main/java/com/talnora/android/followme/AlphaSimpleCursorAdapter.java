package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter whose list has alphabet sections, for fast scrolling, taken from the
 * first letter of one column of the cursor.
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private AlphabetIndexer indexer;

	public AlphaSimpleCursorAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
		super(ctx, layout, c, from, to);
		indexer = new AlphabetIndexer(c, alphaColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
	}

	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}

	public Object[] getSections() {
		return indexer.getSections();
	}
}
