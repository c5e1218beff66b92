/*
 * Shows one friend's stored profile as an HTML page and carries out the actions offered from that
 * page and the action bar. onCreate reads the row whose rowId came in the "id" intent extra, fills
 * a jtpl template block by block, and loads the result into the inherited web view. It also keeps
 * the friend's email and server id in fields that later handlers read. Links clicked in the page
 * go through shouldOverrideUrlLoading to open messaging, notes, mail or a removal request, and the
 * options menu copies the friend into the phone's contacts.
 */
package com.talnora.android.followme;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.truckworld2012.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sf.jtpl.Template;

public class FriendDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener {
	/**
	 * Set in onCreate and read later by the removal click handler and the notes link, so it always
	 * holds the most recently created FriendDetail.
	 */
	static Context ctx;
	/**
	 * Raw, unencoded address kept for the mailto handler; it stays null when the friend row has no
	 * email.
	 */
	String email;
	static String friendServerId; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ctx = this;
		super.onCreate(savedInstanceState);
        actionBar.setText(SyncEngine.localizeString(this, "Friend"));
        actionBar.setOnItemPressedListener(this);
        // This is the only right button added, so it arrives in onItemPressed as index 0.
        actionBar.addRightButton(getResources().getDrawable(R.drawable.messages));
        
        // The launching intent must carry extras; this id is the friends table rowId, not the
        // server id.
        Long friendId = getIntent().getExtras().getLong("id");
        
		try {
			Template tpl = new Template(new InputStreamReader(getResources().openRawResource(R.raw.friend_html), "UTF-8"));
        	// The getString indexes below follow this projection order (0 firstName through 9
        	// profileThumbUrl), so reordering the array means renumbering every index.
        	Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[]{"firstName", "lastName", "company", "title", "phone", "email", "twitterProfile", "status", "serverId", "profileThumbUrl"}, "rowId = ?", new String[]{Long.toString(friendId)}, null, null, null);
        	// With no matching row the first getString throws, the catch below logs it and the web
        	// view stays empty.
        	friend.moveToFirst();

        	tpl.assign("NAME", htmlText(friend.getString(0) + " "  + friend.getString(1)));
        	// Each optional field assigns its variable before parsing its nested block, because
        	// parse fills in the values assigned so far; a null or empty field leaves its block
        	// out of the page.
        	if(friend.getString(7) != null && friend.getString(7).length() > 0) {
        		tpl.assign("STATUS", htmlText(friend.getString(7)));
        		tpl.parse("main.status");
        	}
        	// Any thumbnail URL containing the text "null" is skipped as well; the URL is
        	// HTML-encoded so a quote in it cannot end the src attribute.
        	if(friend.getString(9) != null && friend.getString(9).length() > 0 && friend.getString(9).contains("null") == false) {
        		tpl.assign("PHOTO", "<img src=\"" + htmlText(friend.getString(9)) + "\">");
        		tpl.parse("main.photo");
        	}        	
        	if(friend.getString(2) != null && friend.getString(2).length() > 0) {
        		tpl.assign("COMPANY", htmlText(friend.getString(2)));
        		tpl.parse("main.company");
        	}
        	if(friend.getString(3) != null && friend.getString(3).length() > 0) {
        		tpl.assign("TITLE", htmlText(friend.getString(3)));
        		tpl.parse("main.title");
        	}
        	if(friend.getString(4) != null && friend.getString(4).length() > 0) {
        		tpl.assign("PHONE", htmlText(friend.getString(4)));
        		tpl.parse("main.phone");
        	}
        	if(friend.getString(5) != null && friend.getString(5).length() > 0) {
        		tpl.assign("EMAIL", htmlText(friend.getString(5)));
        		tpl.parse("main.email");
        		email = friend.getString(5);
        	}
        	if(friend.getString(6) != null && friend.getString(6).length() > 0) {
        		tpl.assign("TWITTER", htmlText(friend.getString(6)));
        		tpl.parse("main.twitter");
        	}
        	// Assigned with no emptiness check, unlike the optional fields above.
        	tpl.assign("FRIENDSERVERID", htmlText(friend.getString(8)));
        	friendServerId=friend.getString(8);
        	friend.close();
        	// The main block is parsed last so that the nested blocks already parsed are part of
        	// its output.
        	tpl.parse("main");
        	// The base URL lets relative references in the page resolve against the app's bundled
        	// assets.
        	webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		} catch(Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Null passes through unencoded; otherwise TextUtils.htmlEncode escapes characters such as <,
	 * >, & and quotes.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}
	
	/**
	 * Required by DownloadListener; this screen does nothing on download changes.
	 */
	public void downloadsChanged() {
	}

	public void onItemPressed(ActionBar actionBar, int index) {
		if(index == 0) {
			Intent i = new Intent(this, SendMessage.class);
			i.putExtra("id", friendServerId);
			startActivityForResult(i, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result codes 1 and -1 are reported; any other code, such as 0, shows nothing and
		// skips the friends refresh.
		if(resultCode == 1) {
			message("Message sent successfully");
		}
		else if(resultCode == -1) {
			message("There was an error sending your message");
		}
	}
	
	/**
	 * The text is used as a localization key, and both outcomes also start a friends sync.
	 */
	private void message(String message) {
		Toast.makeText(this, SyncEngine.localizeString(this, message), Toast.LENGTH_SHORT).show();
		SyncEngine.updateFriends(this);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true stops the web view from loading the handled schemes itself.
		boolean result = true;
		System.out.println(url);
		if(url.startsWith("message://")) {
			String[] parts = url.substring("message://".length()).split(":");
			String serverId = parts[0];
			Intent i = new Intent(this, SendMessage.class);
			i.putExtra("id", serverId);
			startActivityForResult(i, 0);
		}
		else if(url.startsWith("remove://")) {
			String[] parts = url.substring("remove://".length()).split(":");
			final String serverId = parts[0];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "removeFriendTitle", "Would you like to remove this friend?"));
			builder.setPositiveButton(SyncEngine.localizeString(this, "Yes"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String uid = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
					// Device id, friend id and install id are appended as query parameters without
					// URL encoding.
					String requestUrl = "http://m.eventguide.example/" + getString(R.string.fm_abbreviation) + "/android/defriend?device_id=" + uid + "&friend_id=" + serverId + "&install_id=" + Installation.id(FriendDetail.this);
			    	
					try {
			    		URL u = new URL(requestUrl);
			    		HttpURLConnection c = (HttpURLConnection) u.openConnection();
			    		c.setConnectTimeout(10000);
			    		c.setReadTimeout(60000);
			    		c.setRequestMethod("GET");
			    		c.connect();
			    		StringBuilder sb  = new StringBuilder();
			    		InputStream in = c.getInputStream();
			    		// Each byte is cast to a char on its own, so the check below only matches
			    		// single-byte text, and the reply must be exactly "OK" with no trailing
			    		// whitespace.
			    		byte[] buffer = new byte[1024];
			    		int count;
			    		while((count = in.read(buffer)) > 0) {
			    			for(int i = 0; i < count; i++) {
			    				sb.append((char)buffer[i]);
			    			}
			    		}
			    		// The server answers "OK" when the friend was removed
			    		if(sb.toString().equals("OK")) {
			    			// Friends are refreshed before the success dialog, whose OK button
			    			// closes this screen.
			    			SyncEngine.updateFriends(ctx);
			    			showRemovalSuccess();
			    		}
			    		else {
			    			showRemovalError();
			    		}
					}
					catch(Exception exc) {
						showRemovalError();
					}
				}
			});
			builder.setNegativeButton(SyncEngine.localizeString(this, "No"), null);
			builder.create().show();
		}
		else if(url.startsWith("notes://")) {
	    	// Notes are linked by the stored friendServerId, not by anything in the clicked URL.
	    	Intent i = new Intent(ctx, Notes.class);
	    	i.putExtra("linkedId", friendServerId);
	    	i.putExtra("type", "friend");
			startActivity(i);		
		}
		else if(url.startsWith("mailto:")) {
			// The address in the mailto URL is ignored; the recipient comes from the email field,
			// and a Google account must exist before the send chooser opens.
			Account[] account = AccountManager.get(this).getAccountsByType("com.google");
			if(account.length > 0) {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/html");
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
				startActivity(Intent.createChooser(i, "Email:"));
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(FriendDetail.this);
				builder.setTitle("Email Account Needed");
				builder.setMessage("You need an email account configured on your device to email your friends.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.setCancelable(true);
				builder.show();
			}
		}
		else {
			// Any other URL is left to HTMLView's handling.
			result = super.shouldOverrideUrlLoading(view, url);
		}
		return result;
	}
	
	private void showRemovalSuccess() {
		AlertDialog.Builder present = new AlertDialog.Builder(this);
		present.setTitle(SyncEngine.localizeString(this, "Success"));
		present.setMessage(SyncEngine.localizeString(this, "", "This friend has been removed successfully"));
		present.setNegativeButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The friend is gone, so closing the detail screen returns the user to the
				// previous screen.
				FriendDetail.this.finish();
			}
		});
		present.create().show();
	}
	
	private void showRemovalError() {
		AlertDialog.Builder present = new AlertDialog.Builder(this);
		present.setTitle("Error");
		present.setMessage("Error communicating it with the server, please try again.");
		present.setNegativeButton("OK", null);
		present.create().show();
	}
	
	/**
	 * Confirmation step before exportFriends; "No" only closes the dialog.
	 */
	private void exportDialog() {
		AlertDialog.Builder exportDialog = new AlertDialog.Builder(FriendDetail.this);
		exportDialog.setTitle("Export");
		exportDialog.setMessage("Export friend to phone contacts?");
		exportDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exportFriends();
			}
		});
		exportDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		exportDialog.show();
	}
	
	private void exportFriends() {
		// Re-queries the same row rather than reusing onCreate's cursor; columns are looked up by
		// name here, so the projection order does not matter.
		Long friendId = getIntent().getExtras().getLong("id");
		
    	Cursor friend = UserDatabase.getDatabase(this).query("friends", new String[]{"firstName", "lastName", "company", "title", "phone", "email", "twitterProfile", "status", "serverId"}, "rowId = ?", new String[]{Long.toString(friendId)}, null, null, null);
    	friend.moveToFirst();
    	
    	String friendName = friend.getString(friend.getColumnIndex("firstName")) + " " + friend.getString(friend.getColumnIndex("lastName"));
    	String friendNumber = friend.getString(friend.getColumnIndex("phone"));
    	String friendEmail = friend.getString(friend.getColumnIndex("email"));
    	
		ContentValues friendValues = new ContentValues();
		Uri phoneUri;
		Uri emailUri;

		friendValues.put(People.NAME, friendName);

		// Creates the person in the My Contacts group with the legacy Contacts API; the phone and
		// email rows are then inserted under this person's URI.
		Uri friendUri = People.createPersonInMyContactsGroup(getContentResolver(), friendValues);

		phoneUri = Uri.withAppendedPath(friendUri, People.Phones.CONTENT_DIRECTORY);
		emailUri = Uri.withAppendedPath(friendUri, People.ContactMethods.CONTENT_DIRECTORY);

		// Cleared between inserts so the keys of one row are not carried into the next.
		friendValues.clear();
		friendValues.put(People.Phones.TYPE, People.Phones.TYPE_MOBILE);
		friendValues.put(People.Phones.NUMBER, friendNumber);

		getContentResolver().insert(phoneUri, friendValues);

		friendValues.clear();
		friendValues.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
		friendValues.put(ContactMethods.DATA, friendEmail);
		friendValues.put(ContactMethods.TYPE, People.ContactMethods.TYPE_HOME);

		getContentResolver().insert(emailUri, friendValues);
		
		int duration = Toast.LENGTH_SHORT;
		String successMessage = "Successfully exported to contacts!";
		Toast toast = Toast.makeText(this, successMessage, duration);
		toast.show();
		// The cursor is closed only after both inserts and the toast.
		friend.close();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // The menu resource supplies the export item handled in onOptionsItemSelected.
	    inflater.inflate(R.menu.export_friends, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.export_friends:
	        	exportDialog();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
