/*
 * Shows a news page in the inherited web view, loading a server page for this show built from the
 * fm_abbreviation string and optionally narrowed to one feed. The right action bar button reloads
 * the page.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.talnora.android.followme.truckworld2012.R;

import java.net.URLEncoder;
import java.util.HashMap;

public class News extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {

	String feedName;
	
	/**
	 * Builds the launch intent; only a feedName parameter is carried over, so without it the full
	 * news page is shown.
	 */
	public static Intent handleNewsAction(Context ctx, HashMap<String, String> parameters) {
		Intent i = new Intent(ctx, News.class);
		if (parameters.containsKey("feedName")) {
			i.putExtra("feedName", parameters.get("feedName"));
		}
		return i;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("feedName")) {
			feedName = getIntent().getExtras().getString("feedName");
		}
		actionBar.setText("News");
		actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));

		actionBar.setOnItemPressedListener(this);
		setTimedAction("News");
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The feed name is URL-encoded into the feedName query parameter; a null or empty name
		// falls back to the page without a filter.
		if (feedName != null && feedName.length() > 0) {
			webView.loadUrl("http://m.showapp.example/" +
					getString(R.string.fm_abbreviation)
					+ "/news/android?feedName=" +
					URLEncoder.encode(feedName));
		} else {
			webView.loadUrl("http://m.showapp.example/" +
					getString(R.string.fm_abbreviation) + "/news/android");
		}
		
	}
	public void onItemPressed(ActionBar actionBar, int index) {
		webView.reload();
	}
	
}
