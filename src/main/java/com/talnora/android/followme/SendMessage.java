/*
 * Shows a compose screen for a message to the friend whose server id arrives in the "id" extra.
 * onCreate fills the recipient's name from the friends table, pre-fills an optional subject and
 * wires the action bar's Send button. Pressing Send posts the subject and body, together with the
 * device and install ids, as a form to the server. It then sets result 1 when the server returns
 * HTTP 200 and -1 otherwise, and finishes the activity.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendMessage extends TimedActivity implements ActionBar.ActionBarOnItemPressedListener {
	private String friendServerId;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.send_message);

		Bundle extras = getIntent().getExtras();

		// The friend's server id addresses the message, tags the timed action and keys the friend
		// lookup.
		friendServerId = extras.getString("id");

		if (extras.getString("subject") != null) {
			EditText et = (EditText)findViewById(R.id.etSubject);
			et.setText(extras.getString("subject"));
			// Places the cursor after a pre-filled subject.
			et.setSelection(et.getText().length());
		}

		setTimedAction("Compose Message");
		setTimedId(friendServerId);
		
		ActionBar ab = (ActionBar)findViewById(R.id.action_bar);
		ab.setText(SyncEngine.localizeString(this, "Compose"));
        ab.addRightButton(SyncEngine.localizeString(this, "Send"));

        ab.setOnItemPressedListener(this);
        
        Cursor c = UserDatabase.getDatabase(this).rawQuery("SELECT firstName, lastName FROM friends WHERE serverId = ?", new String [] { friendServerId });
        c.moveToFirst();
        
        TextView tvTo = (TextView)findViewById(R.id.tvTo);
        tvTo.setText(SyncEngine.localizeString(this, "To") + ": " + c.getString(0) + " " + c.getString(1));
        
        c.close();
        
        TextView tvSubject = (TextView)findViewById(R.id.tvSubject);
        tvSubject.setText(SyncEngine.localizeString(this, "Subject") + ": ");
	}
    
    @Override
	public void onItemPressed(ActionBar actionBar, int position) {
    	
    	// Send is the only button added to the action bar, at position 0.
    	if(position == 0) {
    		// Send
    		sendMessage();
    	}
    	
    }

	private void sendMessage() {
		EditText etSubject = (EditText)findViewById(R.id.etSubject);
		EditText etBody = (EditText)findViewById(R.id.etBody);

		String subject = etSubject.getText().toString().trim();
		String body = etBody.getText().toString().trim();

		// The device's ANDROID_ID is sent alongside the per-install id.
		String uid = android.provider.Settings.System.getString(getContentResolver(),
				android.provider.Settings.System.ANDROID_ID);

		String url = "https://m.eventapps.example/"+getString(R.string.fm_abbreviation)+"/android/sendMessage";

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("device_id", uid));
			nameValuePairs.add(new BasicNameValuePair("install_id", Installation.id(SendMessage.this)));
			nameValuePairs.add(new BasicNameValuePair("to", friendServerId));
			nameValuePairs.add(new BasicNameValuePair("message", body));
			nameValuePairs.add(new BasicNameValuePair("subject", subject));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			// Only status 200 counts as success; result 1 tells the caller the message was sent,
			// and -1 tells it the send failed.
			if (response.getStatusLine().getStatusCode() == 200) {
				// Request successful
				setResult(1);
				
				UserDatabase.logAction(SendMessage.this, "Sent message", friendServerId);
				
			} else {
				
				setResult(-1);
				UserDatabase.logAction(SendMessage.this, "Error occured sending message", friendServerId);
				
			}

		} catch (Exception e) {
			// Network or encoding failures also report -1 but are not logged.
			setResult(-1);
		}
		// Runs on every path, so the screen always closes and the caller receives the result set
		// above.
		finish();
	}
}
