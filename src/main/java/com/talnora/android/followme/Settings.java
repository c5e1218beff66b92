/*
 * Shows a settings list whose entries depend on feature flags, and handles each tap by comparing
 * the tapped caption with the same localized strings used to build the list. The two linking
 * entries open a two-field dialog and send the input to a web service. Only on an explicit success
 * reply do they store the linked identity, clear server-sourced local rows, restart LaunchScreen
 * with forced-sync extras and close this screen. The other entries open MyProfile, compose an
 * invitation email, or mail every stored note.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class Settings extends ListActivity  implements AdapterView.OnItemClickListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings);

    // Entries appear in the order they are added. The login and badge entries are present only
    // when their flags are on, so the positions of the later entries shift with the flags; this is
    // why onItemClick matches on caption text rather than position.
    ArrayList<String> options = new ArrayList<String>();
    if (SyncEngine.isFeatureEnabled(this, "onlineProfile", false)) {
      options.add(SyncEngine.localizeString(this, "Online Profile Login"));
    }
    if (SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)) {
      options.add(SyncEngine.localizeString(this, "Link My Badge"));
    }
    options.add(SyncEngine.localizeString(this, "MyProfile"));
    options.add(SyncEngine.localizeString(this, "Invite your Friends"));
    // This caption is not localized, and onItemClick compares it as the same literal, so both
    // places must change together.
    options.add("Email all Notes");
    
    TextView versionNumber = (TextView) findViewById(R.id.version);
    
    PackageManager pm = getPackageManager();
    
    // If the package lookup fails, pi stays null and the version view keeps whatever text the
    // layout gives it.
    PackageInfo pi = null;
	try {
		pi = pm.getPackageInfo( getPackageName(), 0);
	} catch (PackageManager.NameNotFoundException e) {
		e.printStackTrace();
	}
           
    if (pi != null) {           
        versionNumber.setText("Follow Me v" + pi.versionName);
    }


    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, android.R.id.text1, options);
    setListAdapter(adapter);
    
    getListView().setOnItemClickListener(this);
  }

  /**
   * Each branch localizes the caption again and compares it with the tapped item, so it relies on
   * localizeString returning the same text for a key on both calls. If two captions ever
   * coincided, the first matching branch would win.
   */
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    String caption = (String) getListAdapter().getItem(position);
    if (caption.equals(SyncEngine.localizeString(this, "Online Profile Login"))) {
      LayoutInflater inflater = LayoutInflater.from(this);
      final View textEntryView = inflater.inflate(R.layout.link_account_dialog, null);
      TextView helpField = (TextView)textEntryView.findViewById(R.id.online_profile_help);
      helpField.setText(SyncEngine.localizeString(this, "onlineProfileExplanation", "This allows your online schedule and exhibitors to be imported. Changes on the show's website can take up to 24 hours to be imported."));
      
      EditText emailAddress = (EditText)textEntryView.findViewById(R.id.email_address);
      emailAddress.setHint(SyncEngine.localizeString(this, "Email Address"));
      EditText password = (EditText)textEntryView.findViewById(R.id.password);
      password.setHint(SyncEngine.localizeString(this, "Password"));
      
      
      // The FM_Profile store prefills the dialog with the last username and any stored password. A
      // successful link later keeps the username and removes the password.
      final SharedPreferences myPrefs = this.getSharedPreferences("FM_Profile", MODE_PRIVATE);
      
      final EditText emailAddressField = (EditText)textEntryView.findViewById(R.id.email_address);
      emailAddressField.setText(myPrefs.getString("OnlineUsername", ""));
      // This hint replaces the one set a few lines above, because both lookups return the same
      // email_address view; the same holds for the password hint below.
      emailAddressField.setHint(SyncEngine.localizeString(this, "onlineProfileUsername"));
      
      final EditText passwordField = (EditText)textEntryView.findViewById(R.id.password);
      passwordField.setHint(SyncEngine.localizeString(this, "onlineProfilePassword"));
      passwordField.setText(myPrefs.getString("OnlinePassword", ""));
      
      // Kept so the anonymous listener can pass the activity where a Context is needed, since this
      // inside the listener refers to the listener itself.
      final Settings settings = this;
      
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(SyncEngine.localizeString(this, "Link Account"))
          .setView(textEntryView)
          .setPositiveButton(SyncEngine.localizeString(this, "Link"), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                String emailAddress = emailAddressField.getText().toString();
                String password = passwordField.getText().toString();
                // Device and install identifiers travel in the query string, while the credentials
                // go in the POST body built on the next lines.
                String link = "https://m.eventapp.example/"+getString(R.string.fm_abbreviation) +"/android/linkAccount?device_id="+android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)+"&install_id="+Installation.id(settings);
                // The login goes in the request body, which servers and proxies do not log as they do URLs
                String login = "username="+Uri.encode(emailAddress) + "&password="+Uri.encode(password);
                // Starts as failure, so any exception, a non-JSON reply or a reply without an
                // error field leaves the account unlinked.
                boolean error = true;
                
                try {
                    URL url = new URL(link);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setConnectTimeout(30 * 1000);
                    c.setReadTimeout(60 * 1000);
                    c.setRequestMethod("POST");
                    c.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.setDoInput(true);
                    c.setDoOutput(true);
                    c.connect();
                    // The body can only be written because setDoOutput(true) was called; without
                    // it, getOutputStream refuses to open a request body.
                    OutputStream out = c.getOutputStream();
                    out.write(login.getBytes("UTF-8"));
                    out.close();
                    
                    StringBuilder b = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                    String oneLine;
                    // readLine drops line terminators, so a newline is appended after each line to
                    // keep the text as received.
                    while ( (oneLine = reader.readLine()) != null) { b.append(oneLine).append('\n'); }
                    System.out.println(b.toString());
                    
                    // A reply that is not a JSON object throws here and is caught below, which
                    // keeps error true.
                    JSONObject root = new JSONObject(b.toString());
                    
                    // optBoolean falls back to true, so only a reply that explicitly carries error
                    // false counts as success; for example {"error":false} links, while {} does
                    // not.
                    error = root.optBoolean("error", true);
                    
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // All stored state is rewritten before LaunchScreen starts, and commit writes
                // synchronously, so the preferences are already updated when the new screen opens.
                if (!error) {
                	Intent i = new Intent(Settings.this, LaunchScreen.class);
                	i.putExtra("force_sync", true);
                	i.putExtra("no_delay", true);
                    SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    prefsEditor.putString("OnlineUsername", emailAddress);
                    // Only the username is kept; the password typed in the dialog is not saved,
                    // and any previously stored one is removed.
                    prefsEditor.remove("OnlinePassword");
                    prefsEditor.commit();
                    SharedPreferences prefs = Settings.this.getSharedPreferences("Prefs", MODE_PRIVATE);
                    prefsEditor = prefs.edit();
                    // SI and EI in the Prefs store are set back to 0 together with the row
                    // deletions below.
                    prefsEditor.putInt("SI", 0);
                    prefsEditor.putInt("EI", 0);
                    prefsEditor.commit();
                    // Rows with a nonzero isFromServer flag are removed from all three tables;
                    // rows with isFromServer 0 stay.
                    UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userScheduleItems WHERE isFromServer <> 0");
                    UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userExhibitorTags WHERE isFromServer <> 0");
                    UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userExhibitorVisits WHERE isFromServer <> 0");

                	// finish runs after startActivity, so pressing Back from LaunchScreen does not
                	// return to this settings screen.
                	startActivity(i);
                	Settings.this.finish();
                }
                else {
                // On failure nothing is written and no local data is cleared; only this alert
                // appears.
                new AlertDialog.Builder(Settings.this)
                .setTitle("Error")
                		.setMessage(SyncEngine.localizeString(settings, "invalidLinkMessage", "Your account could not be linked. Please re-check your settings and try again."))
                		.setNegativeButton(SyncEngine.localizeString(settings, "OK"), null)
                		.create()
                		.show();
              }
              }
          })
          .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null)
          .create();
      dialog.show();
    } else if (caption.equals(SyncEngine.localizeString(this, "MyProfile"))) {
      Intent i = new Intent(this, MyProfile.class);
      startActivity(i);
    } else if (caption.equals(SyncEngine.localizeString(this, "Invite your Friends"))) {
      inviteYourFriends();
    } else if (caption.equals("Email all Notes")) {
    	emailNotes();
    } else if (caption.equals(SyncEngine.localizeString(this, "Link My Badge"))) {
        // The badge dialog reuses the account layout: the email_address field takes the badge
        // number and the password field takes the last name.
        LayoutInflater inflater = LayoutInflater.from(this);
        final View textEntryView = inflater.inflate(R.layout.link_account_dialog, null);
        TextView helpField = (TextView)textEntryView.findViewById(R.id.online_profile_help);
        helpField.setText(SyncEngine.localizeString(this, "linkBadgeExplaination", "This allows you to link your show badge to this device."));
        
        EditText badgeNumber = (EditText)textEntryView.findViewById(R.id.email_address);
        badgeNumber.setHint(SyncEngine.localizeString(this, "Badge Number"));
        EditText lastName = (EditText)textEntryView.findViewById(R.id.password);
        lastName.setHint(SyncEngine.localizeString(this, "Last Name"));
        
        
        final EditText badgeField = (EditText)textEntryView.findViewById(R.id.email_address);
        final EditText lastNameField = (EditText)textEntryView.findViewById(R.id.password);
        final Settings settings = this;
        
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(SyncEngine.localizeString(this, "Link Account"))
            .setView(textEntryView)
            .setPositiveButton(SyncEngine.localizeString(this, "Link"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  String badge = badgeField.getText().toString();
                  String lastName = lastNameField.getText().toString();
                  // Badge and last name are percent-encoded with Uri.encode before entering the
                  // query string; for example, a last name "O Neil" becomes "O%20Neil".
                  String link = "https://m.eventapp.example/"+getString(R.string.fm_abbreviation) +"/android/linkBadge?device_id="+android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)+"&install_id="+Installation.id(settings) + "&badge="+Uri.encode(badge) + "&lastname="+Uri.encode(lastName);
                  // The reply is read exactly as in the profile link. An exception, non-JSON text
                  // or a missing error field leaves error true, and exceptions here are not
                  // printed.
                  boolean error = true;
                  
                  try {
                      URL url = new URL(link);
                      HttpURLConnection c = (HttpURLConnection) url.openConnection();
                      c.setConnectTimeout(30 * 1000);
                      c.setReadTimeout(60 * 1000);
                      c.setRequestMethod("GET");
                      c.addRequestProperty("Content-Type", "application/json");
                      c.setDoInput(true);
                      c.connect();
                      
                      StringBuilder b = new StringBuilder();
                      BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                      String oneLine;
                      while ( (oneLine = reader.readLine()) != null) { b.append(oneLine).append('\n'); }

                      JSONObject root = new JSONObject(b.toString());
                      
                      error = root.optBoolean("error", true);
                      
                  } catch (Exception e1) {
                  }

                  if (!error) {
                    Intent i = new Intent(Settings.this, LaunchScreen.class);
                    i.putExtra("force_sync", true);
                    i.putExtra("no_delay", true);
                    SharedPreferences myPrefs = Settings.this.getSharedPreferences("FM_Profile", MODE_PRIVATE);
                    final SharedPreferences.Editor prefsEditor = myPrefs.edit();
                    // The badge number is stored as typed. Every row of userAssets is then removed
                    // (WHERE 1 matches all rows) before the forced sync starts.
                    prefsEditor.putString("BadgeId", badge);
                    prefsEditor.commit();
                    UserDatabase.getDatabase(Settings.this).execSQL("DELETE FROM userAssets WHERE 1");
                    
                    
                    
                    startActivity(i);
                    Settings.this.finish();
                  }
                  else {
                  new AlertDialog.Builder(Settings.this)
                  .setTitle(SyncEngine.localizeString(settings, "Error"))
                  .setMessage(SyncEngine.localizeString(settings, "invalidBadgeMessage", "The badge and last name do not match. Please re-check your badge and try again. If you recently registered, please try again in a few hours."))
                  .setNegativeButton(SyncEngine.localizeString(settings, "OK"), null)
                  .create()
                  .show();
                }
                }
            })
            .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null)
            .create();
        dialog.show();
    }
  }
  
  /**
   * Composes an invitation through a mailto ACTION_SENDTO chooser when
   * FMApplication.isIntentAvailable returns true for ACTION_VIEW. Otherwise it shows an alert
   * asking for an email account.
   */
  private void inviteYourFriends() {
    if (FMApplication.isIntentAvailable(this, Intent.ACTION_VIEW)) {
      // The localized inviteFriendsEmailBody is used when present. The default text embeds the
      // show name from the show record's name field, which optString turns into an empty string if
      // that field is absent.
      String body = 
        SyncEngine.localizeString(this, 
            "inviteFriendsEmailBody",
            "I'm using the mobile app for "+SyncEngine.getShowRecord(this).optString("name")+" and think you'd like it too.  Here is a link: \n" +
            "http://m.eventapp.example/"+getString(R.string.fm_abbreviation));
        
      // A bare mailto: URI with ACTION_SENDTO limits handlers to email apps; the subject and text
      // travel as extras.
      Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
      i.putExtra(Intent.EXTRA_SUBJECT, SyncEngine.localizeString(this, "inviteFriendsEmailSubject", "Check out the app for "+SyncEngine.getShowRecord(this).optString("name")));
      // The body passes through Html.fromHtml, so any markup in a localized body is rendered as
      // styled text.
      i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
      
      startActivity(Intent.createChooser(i, "Email:"));
    } else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(SyncEngine.localizeString(this, "Email Account Needed"));
      builder.setMessage(SyncEngine.localizeString(this, "inviteFriendsNoEmailMessage", "You need an email account configured on your device to invite your friends."));
      builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        }
      });
      builder.setCancelable(true);
      builder.show();
    }
  }
  
  /**
   * Concatenates every row of userNotes into one HTML string and opens a mailto URI carrying both
   * subject and body.
   */
  private void emailNotes() {
	  if (FMApplication.isIntentAvailable(this, Intent.ACTION_VIEW)) {
	      String body = "";

	      Cursor cur = UserDatabase.getDatabase(this).rawQuery("SELECT linkedName, notes FROM userNotes", null);
	      while (cur.moveToNext()) {
	    	  // Example: rows ("Booth 12", "Call back") and ("Talk", "Slides") give "Booth 12
	    	  // Notes: <br>Call back<br><br>Talk Notes: <br>Slides<br><br>". With no rows, the
	    	  // body stays empty.
	    	  body += cur.getString(0) + " Notes: <br>" + cur.getString(1) + "<br><br>"; 
	      }
	        
	      Intent i = new Intent(Intent.ACTION_VIEW);
	      // fromHtml(...).toString() turns the <br> tags into line breaks and drops markup.
	      // Uri.encode then percent-encodes subject and body, so characters such as & or ? cannot
	      // break the mailto query.
	      i.setData(Uri.parse("mailto:?subject="+Uri.encode("Notes from "+getString(R.string.fm_shortcode))+"&body="+Uri.encode(Html.fromHtml(body).toString())));
	      
	      startActivity(i);
	    } else {
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);
	      builder.setTitle("Email Account Needed");
	      builder.setMessage("You need an email account configured on your device to email your notes.");
	      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        }
	      });
	      builder.setCancelable(true);
	      builder.show();
	    }
	}
  
}
