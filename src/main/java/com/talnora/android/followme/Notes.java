/*
 * Edits a free-text note kept in the user database under a (linkedId, type) pair. onCreate reads
 * these keys from the intent and preloads any saved note. Saving, from the menu or the first
 * action bar button, updates that note or inserts a new one and then finishes the activity.
 * handleNotesActivity builds the intent only for exhibitor notes.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashMap;

public class Notes extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {
	private String type;
	private String linkedId;
	private Long exhibitorId;
	/**
	 * Name stored with a new note; set only for exhibitor notes whose exhibitor row is found,
	 * otherwise it stays null.
	 */
	private String linkedName;
	/**
	 * Menu item id matched in onOptionsItemSelected.
	 */
	final int SAVE_MENU = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("My Profile");
		setContentView(R.layout.notes);
		// Extras must be present, or the next line throws. Bundle.getLong returns 0 when
		// exhibitorId is absent.
		Bundle extras = getIntent().getExtras();
		type = extras.getString("type");
		linkedId = extras.getString("linkedId");
		exhibitorId = extras.getLong("exhibitorId");
		ActionBar actionBar = ((ActionBar)findViewById(R.id.action_bar));
		actionBar.setOnItemPressedListener(this);
		Cursor oldNote = UserDatabase.getDatabase(this).rawQuery("SELECT notes from userNotes WHERE linkedId = ? AND noteType = ?", new String[] { linkedId, type });
		// Only the first matching row fills the field; with no row the field keeps its layout
		// content.
		if (oldNote.moveToNext()) {
			EditText noteField = (EditText)findViewById(R.id.noteEditText);
			noteField.setText(oldNote.getString(0));
		}
		
		oldNote.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, SAVE_MENU, 0, R.string.save);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = false;
		switch (item.getItemId()) {
		case SAVE_MENU: {
			EditText noteField = (EditText)findViewById(R.id.noteEditText);
			saveNote(type, linkedId, noteField.getText().toString());
			finish();
			rval = true;
			break;
		}
		default: {
			rval = false;
		}
		}
		return rval;
	}

	/**
	 * Keeps one note per (linkedId, type): an existing row is updated in place by rowid, otherwise
	 * a new row is inserted.
	 */
	private void saveNote(String type, String linkedId, String note) {
		Cursor oldNote = UserDatabase.getDatabase(this).rawQuery("SELECT rowId from userNotes WHERE linkedId = ? AND noteType = ?", new String[] { linkedId, type });
		if (oldNote.moveToNext()) {
			UserDatabase.getDatabase(this).execSQL("UPDATE userNotes SET notes = ? WHERE rowid = ?", new String[] { note, Long.toString(oldNote.getLong(0)) });
		} else {
			// exhibitorId is looked up as a rowid in the exhibitors table to fetch the name stored
			// with the note.
			if (type.equals("exhibitor")) {
				Cursor exhibitorNameCursor = FMDatabase.getDatabase(this).rawQuery("SELECT name FROM exhibitors WHERE rowid = ?", new String[] {Long.toString(exhibitorId)});
				if (exhibitorNameCursor.moveToFirst()) {
					linkedName = exhibitorNameCursor.getString(0);
				}
				exhibitorNameCursor.close();
			}
			UserDatabase.getDatabase(this).execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName) VALUES(?,?,?,?)",
					new String[] { linkedId, type, note, linkedName });
		}

		oldNote.close();
	}
	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 0 does the same as the Save menu item: save, then finish.
		switch (index) {
		case 0: {
			EditText noteField = (EditText)findViewById(R.id.noteEditText);
			saveNote(type, linkedId, noteField.getText().toString());
			finish();
			break;
		}
		}
		
	}
	
	/**
	 * Returns null unless parameters has an "exhibitor" key; that value is the exhibitor's
	 * serverId, used as linkedId and looked up to find the rowid passed as exhibitorId.
	 */
	public static Intent handleNotesActivity(Context ctx, HashMap<String, String> parameters) {
		Intent i = null;
		if (parameters.containsKey("exhibitor")) {
			i = new Intent(ctx, Notes.class);
			i.putExtra("linkedId", parameters.get("exhibitor"));
			i.putExtra("type", "exhibitor");
			Cursor exhibitor = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { parameters.get("exhibitor") });
			// With no matching exhibitor the extra is left out, and onCreate then reads
			// exhibitorId as 0.
			if (exhibitor.moveToFirst()) {
				i.putExtra("exhibitorId", exhibitor.getLong(0));
			}
			exhibitor.close();
		}
		return i;
	}
}
