/*
 * Shows a cursor of abstracts as rows, each with a title and a bookmark star. Tapping the star
 * flips the bookmark in UserDatabase and redraws the icon from the stored state. getView positions
 * the kept cursor for each row and reads column 1 as the title and column 2 as the id.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

public class AbstractAdapter extends SimpleCursorAdapter { 
	LayoutInflater mLayoutInflater;
	/**
	 * Static, so every instance shares the context of whichever adapter was constructed most
	 * recently.
	 */
	static Context ctx;
	/**
	 * getView reads rows through this field, so the cursor passed in must have the name at index 1
	 * and the id at index 2.
	 */
	Cursor c;
	public AbstractAdapter(Context context, int layout, Cursor cursor,
			String[] from, int[] to) {
		super(context, layout, cursor, from, to);

		ctx = context;
		mLayoutInflater = LayoutInflater.from(ctx);
		c =  cursor;
	}

	/**
	 * Asks the database for the current bookmark state on every call, so the icon follows stored
	 * state both on bind and after a toggle.
	 */
	public void setUpButtons(ImageView button, String abstractId) {
		if (UserDatabase.isAbstractBookmarked(ctx, 
				abstractId)) {
			Drawable d = ctx.getResources().getDrawable(
					R.drawable.favorite_selected);
			button.setImageDrawable(d);
		}
		else {
			Drawable d = ctx.getResources().getDrawable(
					R.drawable.favorite);
			button.setImageDrawable(d);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		// Inflates only when no recycled row is supplied; otherwise the passed view is rebound in
		// place.
		if (convertView == null) {
				convertView = mLayoutInflater.inflate(
						R.layout.abstract_list_row, null);
		}
		c.moveToPosition(position);
		final String abstractId = c.getString(2);
		final String name = c.getString(1);
		TextView abstractName = (TextView) convertView.findViewById(
				R.id.title);
		final ImageView button = (ImageView) convertView.findViewById(
				R.id.bookmark);
		abstractName.setText(name);
		setUpButtons(button, abstractId);
		// A fresh listener is attached on each bind, so a recycled row's button uses this row's
		// name and id and not those of the row it showed before.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDatabase.toggleAbstractBookmark(ctx, 
						name, abstractId);
				setUpButtons(button, abstractId);
			}
		});
		return convertView;
	}
}
