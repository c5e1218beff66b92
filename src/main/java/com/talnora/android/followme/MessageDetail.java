/*
 * Shows one received message, looked up by the row id passed in the "id" extra, and names its
 * sender when that sender's attendee id matches a row in friends. The action bar's button opens
 * SendMessage as a reply with a "Re: " subject and the original sender's id. When SendMessage
 * finishes, its result code picks a toast and friends are synced again. Tapping the layout opens
 * FriendDetail, but only when a friend row was found for the sender, which onCreate records in
 * friendRowId.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.truckworld2012.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MessageDetail extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener, View.OnClickListener {
	
	/**
	 * Row id of the sender in friends, kept as text; it stays null when the sender is not a
	 * friend, which turns off onClick.
	 */
	private String friendRowId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_detail);
		
		// Populate action bar
		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Message"));
        actionBar.setOnItemPressedListener(this);
        actionBar.addRightButton(getResources().getDrawable(R.drawable.messages));
		
		// Get data for this activity
		Long rowId = getIntent().getExtras().getLong("id");
		// Columns are read by position from this projection: 0 fromAttendeeId, 1 date, 2
		// fromExhibitorId, 3 message, 4 subject.
		Cursor message = UserDatabase.getDatabase(this).query("userMessages", new String[] {"fromAttendeeId", "date", "fromExhibitorId", "message", "subject"}, "rowId = ?", new String[] { Long.toString(rowId)}, null, null, null);
		message.moveToFirst();
		// The sender's attendee id is matched against friends.serverId rather than the friends row
		// id.
		Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[] {"firstName", "lastName", "rowId"}, "serverId = ?", new String[] { message.getString(0)}, null, null, null);
		// A sender who is not a friend, such as an exhibitor, is shown without a name.
		String fromName = "";
		if (friend.moveToFirst()) {
			fromName = friend.getString(0) + " " + friend.getString(1);
			friendRowId = friend.getString(2);
		}
		friend.close();
		
		// Populate view
		TextView tvFrom = (TextView) findViewById(R.id.tvFrom);
		tvFrom.setText("From: " + fromName);
		
		TextView tvSubject = (TextView) findViewById(R.id.tvSubject);
		tvSubject.setText("Subject: " + message.getString(4));
		
		SimpleDateFormat format;
		if (DateFormat.is24HourFormat(this)) {
			format = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "androidDateTimeFormatString24", "EEEE, MMM d HH:mm"));
		} else {
			format = new SimpleDateFormat("'Date: '" + SyncEngine.localizeString(this, "androidDateTimeFormatString", "EEEE, MMM d h:mm a"));
		}
		format.setTimeZone(FMDatabase.getTimeZone(this));
		TextView tvDate = (TextView) findViewById(R.id.tvDate);
		// The date column holds seconds and Date expects milliseconds, so a stored 90 becomes
		// 90000 ms.
		tvDate.setText(format.format(new Date(message.getLong(1) * 1000)));
		
		TextView tvBody = (TextView) findViewById(R.id.tvBody);
		tvBody.setText(message.getString(3));
		// Lets any link spans in the body text respond to taps instead of being plain text.
		tvBody.setMovementMethod(LinkMovementMethod.getInstance());
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout);
		layout.setOnClickListener(this);
	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Only index 0 starts a reply; any other index is ignored.
		if (index == 0) {
			// Reply to this message
			Long rowId = getIntent().getExtras().getLong("id");
			messageReply(rowId);
		}
	}
	
	public void messageReply(long rowId) {
		// The message is read again by column name, so this method works without the cursor opened
		// in onCreate.
		Cursor message = UserDatabase.getDatabase(this).rawQuery("SELECT fromAttendeeId, subject, message, date FROM userMessages WHERE rowId = ?", new String[] { String.valueOf(rowId) });
		message.moveToFirst();
		String friendId = message.getString(message.getColumnIndex("fromAttendeeId"));
		String friendMessageSubject = message.getString(message.getColumnIndex("subject"));
		
		Intent i = new Intent(this, SendMessage.class);
    	i.putExtra("id", friendId);
    	String subject = "";
    	// "Re: " is added only when the subject does not already start with it, so "Hello" becomes
    	// "Re: Hello" and "Re: Hello" stays as it is.
    	if (!friendMessageSubject.startsWith(SyncEngine.localizeString(this, "Re") + ": ")) {
			subject = SyncEngine.localizeString(this, "Re") + ": ";
		}
    	subject += friendMessageSubject;
    	i.putExtra("subject", subject);
    	// The request code is not checked in onActivityResult; only the result code matters there.
    	startActivityForResult(i, 0);
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 means sent and -1 means error; any other code shows nothing and does not sync.
        if (resultCode == 1)
        	message("Message sent successfully");
        else if (resultCode == -1)
        	message("There was an error sending your message");
    }
    
    private void message(String message) { 
		// The text is a localization key, so each fixed message above goes through localizeString
		// first.
		Toast.makeText(this, SyncEngine.localizeString(this, message), Toast.LENGTH_SHORT).show();
		SyncEngine.updateFriends(this);
	}
	
	public void onClick(View v) {
		// Show friend detail
		if (friendRowId != null) {
			Intent i = new Intent(this, FriendDetail.class);
			// FriendDetail receives the id as a long, so the stored text is parsed here.
			i.putExtra("id", Long.parseLong(friendRowId));
			startActivity(i);
		}
	}

}
