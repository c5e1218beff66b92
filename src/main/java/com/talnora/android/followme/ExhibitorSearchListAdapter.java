/*
 * Holds every exhibitor in memory and serves only those that match the current search text,
 * highest score first. setup loads all rows once into cachedExhibitors as string maps.
 * setSearchText lowercases the query and calls rescore, which rebuilds currentResults by scoring
 * and sorting the matches. The ArrayAdapter's own list is left empty here, and getCount, getItem,
 * getItemId and getView all read currentResults instead, so callers must call notifyDataSetChanged
 * after setSearchText for the list to redraw.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ExhibitorSearchListAdapter extends ArrayAdapter<HashMap<String, String>> {
	
	private LayoutInflater mInflater;
	
	/**
	 * cachedExhibitors is the full list, loaded once. currentResults is the filtered and sorted
	 * subset, replaced as a whole on every rescore.
	 */
	private ArrayList<HashMap<String, String>> cachedExhibitors;
	private ArrayList<HashMap<String, String>> currentResults;
	private String searchText;
	
	public ExhibitorSearchListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		
		setup(context);
	}
	
	public void setup(Context ctx) {
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		SQLiteDatabase db = FMDatabase.getDatabase(ctx);
		
		// The numeric column indexes below follow this projection order: 0 _id, 2 boothNumbers, 3
		// score, 4 serverId.
		Cursor exhibitors = db.query("exhibitors", new String[] {"rowid as _id", "name", "boothNumbers", "score", "serverId"}, null, null, null, null, "coalesce(sort_text,upper(name))");
		
		int nameIndex = exhibitors.getColumnIndex("name");
		
		cachedExhibitors = new ArrayList<HashMap<String, String>>();
		currentResults = new ArrayList<HashMap<String, String>>();
		searchText = "";
		
		while (exhibitors.moveToNext()) {
			HashMap<String, String> exhibMap = new HashMap<String, String>();
			
			exhibMap.put("serverId", exhibitors.getString(4));
			exhibMap.put("rowid", Long.toString(exhibitors.getLong(0)));
			exhibMap.put("name", exhibitors.getString(nameIndex));
			// lname is compared against the lowercased search text, so name matching ignores case.
			exhibMap.put("lname", exhibitors.getString(nameIndex).toLowerCase());
			exhibMap.put("score", Integer.toString(exhibitors.getInt(3)));
			// baseScore keeps the stored score, because rescore overwrites score with a multiplied
			// value on every search.
			exhibMap.put("baseScore", Integer.toString(exhibitors.getInt(3)));
			exhibMap.put("booths", exhibitors.getString(2));
			
			cachedExhibitors.add(exhibMap);
		}
		exhibitors.close();
		
		rescore();
	}
	
	public void setSearchText(String newSearchText) {
		searchText = newSearchText.toLowerCase();
		
		rescore();
	}
	
	public void rescore() {
		currentResults = new ArrayList<HashMap<String, String>>();
		
		// An empty query gives no results rather than the whole list, so the screen starts blank.
		if (searchText == null || searchText.equals("")) {
			return;
		} else {
			UserDatabase.logAction(getContext(), "LocateMeSearch", searchText);
			
			for (HashMap<String, String> exhibitor : cachedExhibitors) {
				float multiplier = 0;
					
				// A name that starts with the query scores 1.0, and a match elsewhere in the name
				// scores 0.3. Each comma-separated booth number that starts with the query adds
				// 1.0. Example: query "12", name "Acme" and booths "12A, 120" give 0 + 1.0 + 1.0 =
				// 2.0, so a base score of 5 becomes 10.0.
				int location = exhibitor.get("lname").indexOf(searchText);
				
				if (location == 0) {
					multiplier = 1.0f;
				} else if (location != -1) {
					multiplier = 0.3f;
				}
				
				String boothString = exhibitor.get("booths");
				
				if (boothString != null && boothString.length() > 0) {
					String booths[] = boothString.split(",");
					
					for (String booth : booths) {
						if (booth.trim().toLowerCase().indexOf(searchText) == 0) {
							multiplier += 1.0f;
						}
					}
				}
					
				// Exhibitors that match nothing are dropped. A match with a baseScore of 0 is
				// still listed, with a score of 0.0.
				if (multiplier > 0) {
					exhibitor.remove("score");
					exhibitor.put("score", Float.toString(Float.valueOf(exhibitor.get("baseScore")) * multiplier));
					currentResults.add(exhibitor);
				}
			}
			
			Collections.sort(currentResults, new Comparator<HashMap<String, String>>() {
				public int compare(HashMap<String, String> ex1,
						HashMap<String, String> ex2) {
					float score1 = Float.valueOf(ex1.get("score"));
					float score2 = Float.valueOf(ex2.get("score"));
					
					// Higher scores sort first, and equal scores fall back to name order, ignoring
					// case.
					return score1 == score2 ? ex1.get("lname").compareToIgnoreCase(ex2.get("lname")) : score1 - score2 < 0.0f ? 1 : -1;
				}
			});
		}
	}
	
	public int getCount() {
		return currentResults.size();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		if (convertView == null) {
			view = mInflater.inflate(R.layout.exhibitor_list_row, null);
		} else {
			view = convertView;
		}
		
		TextView tv = (TextView)view.findViewById(R.id.caption);
		tv.setText(currentResults.get(position).get("name"));
		
		return view;
	}

	public HashMap<String, String> getItem(int position) {
		return currentResults.get(position);
	}
	
	/**
	 * The row id is the exhibitor rowid, which ExhibitorSearchList uses to look up booths.
	 */
	public long getItemId(int position) {
		return Long.valueOf(currentResults.get(position).get("rowid"));
	}
}
