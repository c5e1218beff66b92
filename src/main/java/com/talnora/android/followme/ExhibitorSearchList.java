/*
 * Lets the user type an exhibitor name or booth number, shows the matching exhibitors, and opens
 * the map for the booth the user picks. Each edit reschedules a delayed Runnable on a Handler, so
 * the adapter is filtered again only after typing pauses for half a second. Tapping a row looks up
 * that exhibitor's booths by the adapter's row id. With several booths a dialog asks which one is
 * meant, with one booth the map opens directly, and with none nothing happens. A tip toast appears
 * until a stored preference flag is cleared.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashMap;
import java.util.TimerTask;

public class ExhibitorSearchList extends TimedListActivity implements TextWatcher, AdapterView.OnItemClickListener {

	private ExhibitorSearchListAdapter listAdapter;
	private EditText searchField;
	
	/**
	 * Runs on the main thread through mHandler, so it can change the adapter and call
	 * notifyDataSetChanged directly.
	 */
	private Runnable mUpdateListTask = new Runnable() {
		public void run() {
			String newSearchText = searchField.getText().toString();
			
			listAdapter.setSearchText(newSearchText);
			listAdapter.notifyDataSetChanged();
		}
	};
	private Handler mHandler = new Handler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("LocateMe");
		setContentView(R.layout.exhibitor_search_list);
		
		searchField = (EditText)findViewById(R.id.searchField);
		searchField.addTextChangedListener(this);
		searchField.setHint(SyncEngine.localizedStringResource(this, "What exhibitor do you see near you?"));
		
		
		
		getListView().setOnItemClickListener(this);
		listAdapter = new ExhibitorSearchListAdapter(this, R.id.caption);
		setListAdapter(listAdapter);
		
		// The flag defaults to true, so the tip appears until this branch first writes false.
		// commit writes the change synchronously, before onCreate continues.
		SharedPreferences settings = this.getSharedPreferences("locatemetoast", MODE_PRIVATE);
		boolean showToast = settings.getBoolean("showlocatemetoast", true);
		if (showToast) {
			CharSequence text = SyncEngine.localizeString(this, "locateMeTip", "To use the 'Locate Me' feature, type in an exhibitor you see near you or their booth number.");
			int duration = Toast.LENGTH_LONG;
			
			Toast toast = Toast.makeText(getApplicationContext(), text, duration);
			toast.show();
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("showlocatemetoast", false);
			editor.commit();
		}
		
	}
	
	protected void updateSearchResults() {}

	public void afterTextChanged(Editable s) {
		// Removing the pending run before posting it again debounces typing. Example: with
		// keystrokes 200 ms apart, only the run scheduled 500 ms after the last keystroke fires.
		mHandler.removeCallbacks(mUpdateListTask);
		mHandler.postDelayed(mUpdateListTask, 500);
	}
	
	class UpdateListTask extends TimerTask {

		public void run() {
			String newSearchText = searchField.getText().toString();
			
			listAdapter.setSearchText(newSearchText);
			listAdapter.notifyDataSetChanged();
		}
		
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// Booths are sorted by area, largest first, so the dialog lists bigger booths at the top.
		// Column 1 is the booth number shown in the dialog, and columns 4 and 5 are the place and
		// booth server ids passed to displayOption.
		final Cursor c = db.rawQuery("SELECT booths.rowid as _id, number, places.name, places.rowid, places.serverId, booths.serverId " +
				"FROM booths INNER JOIN boothExhibitors ON booths.rowid = boothExhibitors.boothId " +
				"INNER JOIN places ON booths.placeId = places.rowid " +
				"WHERE boothExhibitors.exhibitorId = ? " +
				"ORDER BY (booths.boundsHeight * booths.boundsWidth) DESC", new String[]{Long.toString(id)});
		
		// The adapter item is the HashMap built by ExhibitorSearchListAdapter, so its serverId
		// entry identifies the exhibitor in the log, along with its rank in the results.
		UserDatabase.logAction(this, "ExhibitorLocated", ((HashMap<String, String>)getListAdapter().getItem(position)).get("serverId"), Integer.toString(position));
		
		if (c.getCount() > 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "Multiple Booths", "This exhibitor has multiple booths. Which one is closest to you?"));
			// The cursor stays open while the dialog is showing and is closed after a booth is
			// chosen. The label column passed last is the booth number.
			builder.setCursor(c, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						
						c.moveToPosition(which);
						displayOption(c.getString(4), c.getString(5));
						c.close();
					}
	
				}, c.getColumnName(1));
			builder.setNegativeButton(SyncEngine.localizedStringResource(this, "Cancel"), null);
			AlertDialog alert = builder.create();
			alert.show();
		} else if (c.getCount() == 1) {
			c.moveToFirst();
			displayOption(c.getString(4), c.getString(5));
			c.close();
		} else {
			c.close();
		}
	}
	
	/**
	 * Places.handleMapAction turns the two server ids into the intent that is started here.
	 */
	public void displayOption(String placeServerId, String boothServerId) {
		Intent i = Places.handleMapAction(this, placeServerId, boothServerId);
		startActivity(i);
	}

}
