package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

/**
 * A SimpleCursorAdapter whose sections are the letters A to Z, read from the first letter of one
 * column of its cursor, for the list's fast scroll. A NULL or empty value falls in the first
 * section (" ").
 */
public class AlphaSimpleCursorAdapter extends SimpleCursorAdapter implements SectionIndexer {
	private AlphabetIndexer indexer;

	public AlphaSimpleCursorAdapter(Context context, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
		super(context, layout, c, from, to);
		indexer = new AlphabetIndexer(c, alphaColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ") {
			@Override
			protected int compare(String word, String letter) {
				return super.compare(word == null ? "" : word, letter);
			}
		};
	}

	public Object[] getSections() {
		return indexer.getSections();
	}

	public int getPositionForSection(int section) {
		return indexer.getPositionForSection(section);
	}

	public int getSectionForPosition(int position) {
		return indexer.getSectionForPosition(position);
	}
}
