/*
 * Robolectric tests cover friends and messages. setUp gives this device a profile name, registers
 * a second device through ShowServer.otherDevice as the friend Robin Lee, and syncs so that the
 * local friends table holds that friend. The tests send messages from FriendDetail and
 * MessageDetail, read the friend's inbox by posting an update as the other device, and sync the
 * friend's replies back. They also cover notes, contact export and removal. A nested
 * ContentProvider records the rows written to contacts so the export can be checked.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ShowServer.follow;
import static com.talnora.android.followme.ShowServer.open;
import static com.talnora.android.followme.ShowServer.page;
import static com.talnora.android.followme.ShowServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private Activity app;
	/**
	 * me is this device's FMID from the Prefs preferences; friend is the server id that
	 * otherDevice returns.
	 */
	private String me, friend;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
		me = app.getSharedPreferences("Prefs", 0).getString("FMID", null);
		// commit writes the profile before the sync below reads it.
		app.getSharedPreferences("FM_Profile", 0).edit().putString("FM_First_Name", "Pat").putString("FM_Last_Name", "Quinn").commit();
		// The friend's install id is "friend-of-" plus me; friendsInbox and the sendMessage call
		// use the same id to act as that device.
		friend = ShowServer.otherDevice("friend-of-" + me, "Robin", "Lee");
		ShowServer.sync(app);
	}

	private long friendRow() {
		// FriendDetail takes this local rowid as its id extra; the lookup relies on setUp's sync
		// having stored the friend.
		Cursor c = UserDatabase.getDatabase(app).rawQuery("SELECT rowid FROM friends WHERE serverId = ?", new String[] { friend });
		c.moveToFirst();
		long rowid = c.getLong(0);
		c.close();
		return rowid;
	}

	/** The friend's device syncs: its inbox. */
	private JSONArray friendsInbox() throws Exception {
		// Posts an update as the friend's install id and returns its inbox array; messages appear
		// in the order they were sent, so index 0 is the first message and 1 is the reply.
		return new JSONObject(ShowServer.call("POST", ShowServer.DEVICES + "android/update?si=0&ei=0", "application/json",
				new JSONObject().put("install_id", "friend-of-" + me).toString())).getJSONArray("inbox");
	}

	private void write(Intent compose, String subject, String body) {
		SendMessage send = open(SendMessage.class, compose);
		assertEquals("To: Robin Lee", ((TextView) send.findViewById(R.id.tvTo)).getText().toString());
		// A null subject leaves the field as the compose Intent filled it, which keeps a reply's
		// "Re:" subject.
		if (subject != null) ((EditText) send.findViewById(R.id.etSubject)).setText(subject);
		((EditText) send.findViewById(R.id.etBody)).setText(body);
		send.onItemPressed(null, 0);
		// Item 0 sends the message, and the screen must return result code 1.
		assertEquals(1, shadowOf(send).getResultCode());
	}

	@Test
	public void aMessageReachesTheFriendWhoAnswersAndIsAnsweredBack() throws Exception {
		FriendDetail robin = open(FriendDetail.class, new Intent().putExtra("id", friendRow()));
		assertTrue(page(robin).contains("<h1>Robin Lee</h1>"));
		// Item 0 on the friend's page starts SendMessage for a result.
		robin.onItemPressed(null, 0);
		write(shadowOf(robin).getNextStartedActivityForResult().intent, "Coffee?", "At the Main Hall entrance");
		JSONObject received = friendsInbox().getJSONObject(0);
		assertEquals(me, received.getString("from_attendee_id"));
		assertEquals("Coffee?", received.getString("subject"));

		// The friend answers by posting a form-encoded message as its install id; %3F is "?" and
		// "+" is a space.
		ShowServer.call("POST", "http://m.eventapps.example/truckworld2012/android/sendMessage", "application/x-www-form-urlencoded",
				"install_id=friend-of-" + me + "&to=" + me + "&subject=Coffee%3F&message=See+you+at+10");
		ShowServer.sync(app);
		Messages messages = open(Messages.class, SessionsTest.link(app, "truckworld2012://messages"));
		ListView list = messages.getListView();
		assertEquals("Coffee?", AlertsSearchTest.rowText(list, 0, R.id.caption));
		// Clicks row 0 with that row's own id, so the screen opens that row's message.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		MessageDetail message = open(MessageDetail.class, started(messages));
		assertEquals("From: Robin Lee", ((TextView) message.findViewById(R.id.tvFrom)).getText().toString());
		assertEquals("See you at 10", ((TextView) message.findViewById(R.id.tvBody)).getText().toString());

		message.onItemPressed(null, 0);
		Intent reply = shadowOf(message).getNextStartedActivityForResult().intent;
		// Replying prefixes "Re: " to the subject of the message being answered.
		assertEquals("Re: Coffee?", reply.getStringExtra("subject"));
		write(reply, null, "Great");
		assertEquals("Re: Coffee?", friendsInbox().getJSONObject(1).getString("subject"));

		message.findViewById(R.id.relativeLayout).performClick();
		// Tapping the sender area opens FriendDetail with the friend's rowid.
		assertEquals(friendRow(), started(message).getLongExtra("id", 0));

		// a message from someone who is not a friend, such as an exhibitor
		long fromExhibitor = UserDatabase.getDatabase(app).compileStatement("INSERT INTO userMessages (serverId, fromAttendeeId, fromExhibitorId, subject, message, date) "
				+ "VALUES ('m-exh', '', 'exh-1', 'Visit us', 'At booth 101', 1334840000)").executeInsert();
		MessageDetail offer = open(MessageDetail.class, new Intent().putExtra("id", fromExhibitor));
		assertEquals("At booth 101", ((TextView) offer.findViewById(R.id.tvBody)).getText().toString());
		assertEquals("From: ", ((TextView) offer.findViewById(R.id.tvFrom)).getText().toString());
		// a tap opens no friend, and does not fail
		offer.findViewById(R.id.relativeLayout).performClick();
	}

	@Test
	public void aFriendIsNotedExportedAndRemoved() throws Exception {
		FriendDetail robin = open(FriendDetail.class, new Intent().putExtra("id", friendRow()));
		follow(robin, "notes://" + friend);
		// The notes link only starts Notes, so the screen is opened with the Intent that was
		// started.
		Notes note = open(Notes.class, started(robin));
		((EditText) note.findViewById(R.id.noteEditText)).setText("Met at the fuel session");
		note.onItemPressed(null, 0);
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userNotes WHERE noteType = 'friend' AND linkedId = ?", new String[] { friend }));

		// Registers Contacts under the old contacts API authority, so the export writes into it.
		Robolectric.setupContentProvider(Contacts.class, android.provider.Contacts.AUTHORITY);
		robin.onOptionsItemSelected(new RoboMenuItem(R.id.export_friends));
		// Export asks for confirmation first; the positive button exports the friend and shows the
		// toast.
		ExhibitorPageTest.press(ExhibitorPageTest.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Successfully exported to contacts!", ShadowToast.getTextOfLatestToast());
		assertTrue(Contacts.inserted.toString().contains("name=Robin Lee"));

		follow(robin, "remove://" + friend);
		// The remove link also asks first; its positive button deletes the friend row.
		ExhibitorPageTest.press(ExhibitorPageTest.dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM friends WHERE serverId = ?", new String[] { friend }));
		// A second dialog follows, and its negative button finishes the friend's page.
		ExhibitorPageTest.press(ExhibitorPageTest.dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(robin.isFinishing());
	}

	/** The device's contacts, in the old contacts API, keeping what is written to them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static, so the test can read what was written through the provider instance Robolectric
		 * creates; onCreate clears it, so each setup starts from an empty list.
		 */
		static ArrayList<String> inserted = new ArrayList<String>();

		public boolean onCreate() {
			inserted.clear();
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Every query, whatever it asks, gets one row with _id 1.
			MatrixCursor c = new MatrixCursor(new String[] { "_id" });
			c.addRow(new Object[] { 1 });
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values.toString());
			// The new row's id is the running count of inserts, so the first insert gets 1.
			return Uri.withAppendedPath(uri, Integer.toString(inserted.size()));
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
