/*
 * Shows the live coupon ads as a list of banner images and opens the full-screen ad view when a
 * tapped coupon has a landing page. handleSpecialOffersAction returns null when no live coupon
 * exists, so the screen is reached only when there is something to show. The list reuses the
 * exhibitors layout with its empty-list text replaced. A custom adapter loads each row's banner
 * through the image cache.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashMap;

public class SpecialOffers extends TimedListActivity implements AdapterView.OnItemClickListener {
	public static Intent handleSpecialOffersAction(Context ctx, HashMap<String, String> parameters) {
		Intent intent = null;
		// LIMIT 1 is enough because only existence is tested; live <> 0 counts any non-zero value
		// as live.
		if (AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE type = 'coupon' AND live <> 0 LIMIT 1", null)) {
			intent = new Intent(ctx, SpecialOffers.class);
		}

		return intent;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Special Offers");
		setContentView(R.layout.exhibitors_list);
		
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Special Offers"));
		TextView nothing = (TextView) findViewById(android.R.id.empty);
		// The list view shows this text when the cursor has no rows, for instance if coupons
		// stopped being live after the entry check.
		nothing.setText(SyncEngine.localizeString(this, "emptyAds", "There are no special offers currently available"));
		
		// Same filter as the entry check; rowid is aliased _id for the adapter, and those ids are
		// what onItemClick receives.
		Cursor offers = AdEngine.getDatabase(this).rawQuery("SELECT rowid as _id, bannerImageURL FROM ads WHERE type = 'coupon' AND live <> 0", null);

		
		// The base adapter also binds bannerImageURL to textView1, and getView sets the image
		// itself.
		SimpleCursorAdapter adapter = new SpecialOfferListAdapter(this, R.layout.special_offer_list_row, offers,
				new String[] {"bannerImageURL"}, new int[] {R.id.textView1});
		setListAdapter(adapter);

		getListView().setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor ad = AdEngine.getDatabase(this).rawQuery("SELECT landingPageURL FROM ads WHERE rowid = ?", new String[] {Long.toString(id)});
		ad.moveToFirst();
		
		// A tap on a coupon whose landing page URL is null or empty does nothing.
		if (ad.getString(0) != null && ad.getString(0).length() > 0) {

			Intent i = new Intent(this, FullScreenAdView.class);
			i.putExtra("ad", id);
			startActivity(i);
		}
		ad.close();
	}
	
	private static class SpecialOfferListAdapter extends SimpleCursorAdapter {

		public SpecialOfferListAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
			super(ctx, layout, c, from, to);
		}
		
		/**
		 * Relies on the base getView having moved the cursor to position, so column 1 holds this
		 * row's banner URL.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
	
			Cursor c = getCursor();
			ImageView image = (ImageView) view.findViewById(R.id.imageView1);
			image.setAdjustViewBounds(true);
			// The image is looked up on each bind, so a recycled row always gets the banner for
			// its current position.
			image.setImageBitmap(ImageCaching.imageForURL(view.getContext(), c.getString(1), true));

			return view;
		}
	}
}
