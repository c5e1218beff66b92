/*
 * Lists every saved message, newest first, with its subject and a formatted date. Each row's id is
 * the table rowid, which onItemClick passes to MessageDetail as its "id" extra. The nested adapter
 * builds one date format when it is created and uses it to fill the caption and date of each row
 * it binds.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Messages extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {

	private void setupMessagesList() {
		SQLiteDatabase db = UserDatabase.getDatabase(this);
        // The rowid is aliased to _id because cursor adapters need that column, and the list
        // passes it back as the item id.
        Cursor messages = db.query("userMessages", new String[] {"rowid as _id", "subject", "message", "fromAttendeeId", "date"}, null, null, null, null, "date DESC");
        
        // Column index 2 of this projection is message; only subject is bound through from/to, and
        // getView sets the date itself.
        setListAdapter(new MessagesListAdapter(this, R.layout.message_list_row, messages, 2, new String[] {"subject"}, new int[] { R.id.caption }));
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTimedAction("Messages");
        setContentView(R.layout.messages_list);

        ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
        // All buttons are cleared, so onItemPressed below has nothing to handle.
        actionBar.clearButtons();
        actionBar.setText(SyncEngine.localizeString(this, "Messages"));
        actionBar.setOnItemPressedListener(this);
        
        // Populate data for this activity
        setupMessagesList();
        getListView().setOnItemClickListener(this);
        
    }
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    Intent i = new Intent(this, MessageDetail.class);
    	// id is the _id alias of rowid, which MessageDetail uses in its rowId query.
    	i.putExtra("id", id);
        startActivity(i);
        parent.clearFocus();
	}
	
	private static class MessagesListAdapter extends AlphaSimpleCursorAdapter {
		
		/**
		 * Built once per adapter from the 24-hour setting and the app's time zone, then reused for
		 * every row.
		 */
		SimpleDateFormat format;
		
		public MessagesListAdapter(Context ctx, int layout, Cursor c, int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
			if (DateFormat.is24HourFormat(ctx)) {
				format = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(ctx, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm"));
			} else {
				format = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(ctx, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
			}
			format.setTimeZone(FMDatabase.getTimeZone(ctx));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// The cursor is read right after super.getView, on the assumption that it is then
			// positioned at this row.
			Cursor c = getCursor();
			
			TextView caption = (TextView) view.findViewById(R.id.caption);
			caption.setText(c.getString(1));
			
			TextView date = (TextView) view.findViewById(R.id.date);
			// Column 4 is date in seconds, multiplied by 1000 for Date; for example 60 becomes
			// 60000 ms.
			date.setText(format.format(new Date(c.getLong(4) * 1000)));
			
			return view;
		}

		
		
		
	}
	
}
