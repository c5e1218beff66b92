/*
 * Builds the navigation grid from host names. Hosts from SyncEngine.buttonOrder come first, then
 * every HOSTS entry not yet listed. A host becomes an item only when FMUriLauncher turns its URI
 * into an intent. The label list and destinations are filled in the same order, so a grid position
 * is also an index into destinations.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;

/**
 * The navigation grid, opened instead of the dashboard when the show's screens feature is off.
 * It lists the items whose screen exists, those in the show's button order first; each opens the
 * same screen as the dashboard button for its host.
 */
public class Main extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * ITEMS and HOSTS are parallel arrays, so entry i labels the host at entry i. They must keep
	 * the same length and order; for example, the maps label opens the places host.
	 */
	private static final int[] ITEMS = { R.string.exhibitors, R.string.events, R.string.entertainment, R.string.schedule,
			R.string.speakers, R.string.maps, R.string.alerts, R.string.news, R.string.library, R.string.press_center,
			R.string.show_documents, R.string.show_dailies, R.string.downloads };
	private static final String[] HOSTS = { "exhibitors", "events", "entertainment", "schedule",
			"speakers", "places", "alerts", "news", "library", "pressCenter",
			"documents", "dailies", "downloads" };

	private ArrayList<Intent> destinations = new ArrayList<Intent>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Each host is kept once, even if the button order repeats it. A name in the button order
		// that matches no HOSTS entry produces no item.
		ArrayList<String> hosts = new ArrayList<String>();
		for (String target : SyncEngine.buttonOrder(this)) {
			if (!hosts.contains(target)) hosts.add(target);
		}
		for (String host : HOSTS) {
			if (!hosts.contains(host)) hosts.add(host);
		}
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (String host : hosts) {
			for (int i = 0; i < HOSTS.length; i++) {
				// Only the HOSTS entry equal to host can give an intent, and a null intent drops
				// the item. For example, if the button order is [news], news comes first and
				// exhibitors follows, provided both resolve.
				Intent destination = HOSTS[i].equals(host) ? FMUriLauncher.intentForUri(this, FMUriLauncher.uriForHost(this, host)) : null;
				if (destination != null) {
					items.add(ITEMS[i]);
					destinations.add(destination);
				}
			}
		}

		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new NavigationAdapter(this, items.toArray(new Integer[items.size()])));
		grid.setOnItemClickListener(this);
	}

	/**
	 * The position is safe to use as an index into destinations because the adapter got the labels
	 * in the same order.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(destinations.get(position));
	}
}
