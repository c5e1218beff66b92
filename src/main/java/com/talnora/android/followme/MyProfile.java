/*
 * Edits the user's profile, which is kept in the "FM_Profile" shared preferences. onCreate loads
 * the saved values into the fields and marks the required ones that are empty. The action bar
 * saves every field and then checks the saved copy with profileFilledOut: if the profile is
 * complete, it is sent to the server and the picture is uploaded; if not, a dialog keeps the user
 * here. The back key is also blocked while the leads feature is on and the profile is incomplete.
 * Picking a picture or a contact returns through onActivityResult, and badge linking fetches a
 * profile over HTTP and writes it into the same preferences and fields.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfile extends TimedActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, ActionBar.ActionBarOnItemPressedListener,TextWatcher
{
  // Preferences strings
  private static String FNAME = "FM_First_Name";
  /**
   * FNAME, LNAME and EMAIL are static because the static profileFilledOut reads them; the other
   * keys are used only by instance methods.
   */
  private static String LNAME = "FM_Last_Name";
  private static String EMAIL = "FM_Email";
  private String JOBTITLE = "FM_Job_Title";
  private String COMPANY = "FM_Company";
  private String PHONE = "FM_Phone";
  private String TWITTER = "FM_Twitter";
  /**
   * Written only by badge linking; nothing here reads it back.
   */
  private String VERSION = "FM_Profile_Version";
  private String PROFILE_PICTURE = "FM_Profile_Picture";
  /**
   * Error text put on empty required fields; it is built in onCreate before any setError call.
   */
  private SpannableStringBuilder ssbuilder;
  
  /**
   * Static, so a value set by an earlier instance stays until onCreate or the picker overwrites
   * it; onItemPressed saves whatever it holds.
   */
  private static String profilePictureUri;
  /**
   * Request code for the image picker, told apart from PICK_CONTACT in onActivityResult.
   */
  final int PICTURE = 1;
  /**
   * Set in onCreate from the "leads" feature; when true, email is required as well and errors
   * update while typing.
   */
  private static boolean leadsEnabled;
  final int PICK_CONTACT = 2;

  private EditText etFName;
  private EditText etLName;
  private EditText etEmail;
  private EditText etTitle;
  private EditText etCompany;
  private EditText etPhone;
  private EditText etTwitter;
  
  private final ContactAbstractor mContactAbstractor = ContactAbstractor.getInstance();
  /**
   * Application context, used for the leads check and for sendUserInformation.
   */
  private Context ctx;
  
  @Override
  public void onConfigurationChanged(Configuration config) {
	  super.onConfigurationChanged(config);
	  // Trimmed, so a field that holds only spaces counts as empty and gets the marker again.
	  if(etFName.getText().toString().trim().length() <=0){
	    	etFName.setError(ssbuilder);
	    }
	    if(etLName.getText().toString().trim().length() <=0){
	    	etLName.setError(ssbuilder);
	    }
	    if(leadsEnabled){
		    if(etEmail.getText().toString().trim().length() <=0){
		    	etEmail.setError(ssbuilder);
		    }
	    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTimedAction("My Profile");
    setContentView(R.layout.my_profile);
    
    // Set up context and leads variables
    ctx = getApplicationContext();
    // Read before the fields are built, because the email handling below depends on it.
    leadsEnabled = SyncEngine.isFeatureEnabled(ctx, "leads", false);
    
    // Setup "Link with Badge" button
    Button linkbtn = (Button)findViewById(R.id.link_btn);
    if(!SyncEngine.isFeatureEnabled(this, "leadsAllowBadgeLink", false)) {
    	linkbtn.setVisibility(View.GONE);
    }
    
    // Setup "Import Contact" button
    Button importBtn = (Button)findViewById(R.id.import_btn);
    if(!SyncEngine.isFeatureEnabled(this, "importContactToProfile", false)) {
    	importBtn.setVisibility(View.GONE);
    }
    
    // Only the link button gets this activity as its listener here.
    linkbtn.setOnClickListener(this);

    
    // Populate picture button
    Button pictureSelect = (Button) findViewById(R.id.pictureSelectButton);
    pictureSelect.setOnClickListener(this);
    pictureSelect.setText(SyncEngine.localizeString(this, "Select Picture"));
    
    // Populate top action bar
    ActionBar ab = (ActionBar)findViewById(R.id.action_bar);
    ab.setOnItemPressedListener(this);
    
    // Create required symbol
    String estring = SyncEngine.localizeString(this, "Required")+"     ";
	ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);
	ssbuilder = new SpannableStringBuilder(estring);
	// The span covers the whole text, trailing spaces included, and colors it black.
	ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
    
    // Get shared prefs
    SharedPreferences myPrefs = getSharedPreferences("FM_Profile", MODE_PRIVATE);
    
    // Populate profile picture
    if(myPrefs.getString(PROFILE_PICTURE, null)!=null){
    	ImageView profilePicture =(ImageView)findViewById(R.id.profilePictureView);
    	profilePicture.setImageURI(Uri.parse(myPrefs.getString(PROFILE_PICTURE, null)));
    	profilePicture.setVisibility(View.VISIBLE);
    	profilePictureUri = myPrefs.getString(PROFILE_PICTURE, null);
    }
    
    // Populate first name
    TextView FName = (TextView) findViewById(R.id.FirstName);
    FName.setText(SyncEngine.localizeString(this, "First Name"));
    etFName = (EditText) findViewById(R.id.firstname);
    // A missing key yields null, which TextView shows as empty.
    etFName.setText(myPrefs.getString(FNAME, null)); 
    etFName.setHint(SyncEngine.localizeString(this, "First Name")); 

    // Populate last name
    TextView LName = (TextView) findViewById(R.id.LastName);
    LName.setText(SyncEngine.localizeString(this, "Last Name"));
    etLName  = (EditText) findViewById(R.id.lastname);
    etLName.setText(myPrefs.getString(LNAME, null)); 
    etLName.setHint(SyncEngine.localizeString(this, "Last Name")); 

    // Populate email
    TextView Email = (TextView) findViewById(R.id.Email);
    Email.setText(SyncEngine.localizeString(this, "Email"));
    etEmail = (EditText) findViewById(R.id.email);
    etEmail.setText(myPrefs.getString(EMAIL, null));
    etEmail.setHint(SyncEngine.localizeString(this, "Email"));
    
    // Populate title
    TextView Title = (TextView) findViewById(R.id.Title);
    Title.setText(SyncEngine.localizeString(this, "Title"));
    etTitle = (EditText) findViewById(R.id.jobtitle);
    etTitle.setText(myPrefs.getString(JOBTITLE, null)); 
    etTitle.setHint(SyncEngine.localizeString(this, "Title")); 
    
    // Populate company
    TextView Company = (TextView) findViewById(R.id.Company);
    Company.setText(SyncEngine.localizeString(this, "Company"));
    etCompany = (EditText) findViewById(R.id.company);
    etCompany.setText(myPrefs.getString(COMPANY, null)); 
    etCompany.setHint(SyncEngine.localizeString(this, "Company")); 
    
    // Populate phone
    TextView Phone = (TextView) findViewById(R.id.Phone);
    Phone.setText(SyncEngine.localizeString(this, "Phone"));
    etPhone = (EditText) findViewById(R.id.phone);
    etPhone.setText(myPrefs.getString(PHONE, null)); 
    etPhone.setHint(SyncEngine.localizeString(this, "Phone")); 
    
    // Populate Twitter
    TextView Twitter = (TextView) findViewById(R.id.Twitter);
    Twitter.setText(SyncEngine.localizeString(this, "Twitter"));
    etTwitter = (EditText) findViewById(R.id.twitter);
    etTwitter.setText(myPrefs.getString(TWITTER, null)); 
    etTwitter.setHint(SyncEngine.localizeString(this, "Twitter")); 

    // Show "First Name", "Last Name" & "Email" as required field and add error handling
    if(etFName.getText().length()<=0){
    	etFName.setError(ssbuilder);
    }
    if(etLName.getText().length()<=0){
    	etLName.setError(ssbuilder);
    }
    // The watchers call onTextChanged for every edit in these fields; email is watched only when
    // leads is enabled.
    etFName.addTextChangedListener(this);
    etLName.addTextChangedListener(this);
    if(leadsEnabled){
    	if(etEmail.getText().length()<=0){
    		etEmail.setError(ssbuilder);
    	}
    	etEmail.addTextChangedListener(this);
    }
  }
  
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Only with leads enabled are the markers updated as the user types; an edit in any watched
    // field rechecks all three.
    if(leadsEnabled){
    	if(etFName.getText().toString().trim().length()<1){
    		etFName.setError(ssbuilder);
    	}else{
    		etFName.setError(null);
    	}
    	if(etLName.getText().toString().trim().length()<1){
    		etLName.setError(ssbuilder);
    	}else{
    		etLName.setError(null);
    	}
		if(etEmail.getText().toString().trim().length()<1){
			etEmail.setError(ssbuilder);
		}else{
			etEmail.setError(null);
		}
	}  
  }

  public void afterTextChanged(Editable s) {}
  
  /**
   * Checks the saved preferences, not the on-screen fields, so callers must commit first. A first
   * name of "  " trims to empty, so the check returns false; any exception also gives false.
   */
  public static boolean profileFilledOut(Context context){
	  try{
		  SharedPreferences myPrefs = context.getSharedPreferences("FM_Profile", MODE_PRIVATE);
		  // leadsEnabled is static and set only in onCreate, so before any instance has been
		  // created it is false and only the names are required.
		  if(leadsEnabled){
			  return(myPrefs.getString(FNAME, null)!=null 
				      && myPrefs.getString(FNAME, null).trim().length() > 0
				      && myPrefs.getString(LNAME, null)!=null 
				      && myPrefs.getString(LNAME, null).trim().length() > 0
				      && myPrefs.getString(EMAIL, null)!=null 
				      && myPrefs.getString(EMAIL, null).trim().length() > 0);
		  } else{
			  return(myPrefs.getString(FNAME, null)!=null 
				      && myPrefs.getString(FNAME, null).trim().length() > 0
				      && myPrefs.getString(LNAME, null)!=null 
				      && myPrefs.getString(LNAME, null).trim().length() > 0);
		  }
	  }catch(Exception e){
		  return false;
	  }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onItemPressed(ActionBar actionBar, int index)
  { 
	// Write preferences
    SharedPreferences myPrefs = getSharedPreferences("FM_Profile", MODE_PRIVATE);
    SharedPreferences.Editor prefsEditor = myPrefs.edit();
    // Every field is saved whether or not the profile is complete, so the check below sees current
    // input.
    prefsEditor.putString(FNAME, etFName.getText().toString());
    prefsEditor.putString(LNAME, etLName.getText().toString());
    prefsEditor.putString(EMAIL, etEmail.getText().toString());
    prefsEditor.putString(JOBTITLE, etTitle.getText().toString());
    prefsEditor.putString(COMPANY, etCompany.getText().toString());
    prefsEditor.putString(PHONE, etPhone.getText().toString());
    prefsEditor.putString(TWITTER, etTwitter.getText().toString());
    // A null URI given to putString removes the key, so no stale picture stays saved.
    prefsEditor.putString(PROFILE_PICTURE, profilePictureUri);
    // commit writes at once, which profileFilledOut needs, because it reads the preferences right
    // after.
    prefsEditor.commit();
    
    // Check to see if the profile is filled out
    if(!profileFilledOut(this)){
    	// Prompt the user if the profile isn't filled out
		new AlertDialog.Builder(this)
		.setTitle(SyncEngine.localizeString(this, "Your Profile"))
	    .setMessage(SyncEngine.localizeString(this, "closeProfileMessage", "You must complete filling out your profile before leaving this activity."))
	    .setPositiveButton(SyncEngine.localizeString(this, "OK"), null)
	    .create().show();	
    } else{
      // Send user information to the server and close activity
      SyncEngine.sendUserInformation(ctx);
      // The upload happens only when a picture was chosen now or loaded from preferences.
      if(profilePictureUri != null) {
   		SyncEngine.uploadProfilePicture(this, Uri.parse(profilePictureUri));
   	  }
      finish();
    }
  }


  public void pickPicture() {
    Intent intent = new Intent(Intent.ACTION_PICK,
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    startActivityForResult(intent, PICTURE);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The chosen image is only shown and remembered here; it reaches preferences when the action
    // bar saves.
    if(resultCode == RESULT_OK && requestCode == PICTURE) {
      Uri selectedImage = data.getData();
      ImageView imageView = (ImageView) findViewById(R.id.profilePictureView);
      profilePictureUri = selectedImage.toString();
      imageView.setImageURI(Uri.parse(profilePictureUri));
      imageView.setVisibility(View.VISIBLE);
    } else if (resultCode == RESULT_OK && requestCode == PICK_CONTACT) {
        // Title and company are cleared too, because a contact supplies only name, email and
        // phone; Twitter is left as it is.
        resetEditTexts();
        ContactInfo contactInfo = mContactAbstractor.loadContact(getContentResolver(), data.getData());
        // The display name is split on runs of whitespace: "One Two Three" gives first "One" and
        // last "Two", and "Three" is dropped. A leading space makes the first part empty.
        String[] contactName = contactInfo.getDisplayName().split("\\s+");
        etFName.setText(contactName[0]);
        etLName.setText(contactName.length > 1 ? contactName[1] : "");
        etEmail.setText(contactInfo.getEmailAddress());
        etPhone.setText(contactInfo.getPhoneNumber());
    }
  }
  
  private void resetEditTexts() {
     etCompany.setText("");
     etEmail.setText("");
     etFName.setText("");
     etLName.setText("");
     etPhone.setText("");
     etTitle.setText("");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onItemSelected(AdapterView<?> parent,
                             View view, int position, long id)
  {
	//empty method
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {
	//empty method
  }
  
  public void importContact(View v) {
        // The contact comes back with request code PICK_CONTACT and fills the fields in
        // onActivityResult.
        startActivityForResult(mContactAbstractor.getPickContactIntent(), PICK_CONTACT);
    }

	@Override
	public void onClick(View v) {
		SharedPreferences myPrefs = getSharedPreferences("FM_Profile", MODE_PRIVATE);
	    // A fresh editor is made on every click; only the link dialog's callback writes to it.
	    final SharedPreferences.Editor prefsEditor = myPrefs.edit();
		switch (v.getId()) {
			
			// Link with Badge dialog
			case R.id.link_btn:
				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(
						R.layout.link_badge_dialog, null);
				final TextView badgeField = (TextView) textEntryView
						.findViewById(R.id.badge);
				final TextView lastNameField = (TextView) textEntryView
						.findViewById(R.id.last_name);
				new AlertDialog.Builder(this).setTitle("Link Account")
						.setView(textEntryView)
						.setPositiveButton("Link", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String badge = badgeField.getText().toString();
								String lastName = lastNameField.getText().toString();
								// The request carries the device's Android ID and the badge and
								// last name, both URL-encoded.
								String url = "https://m.event-host.example/" + getString(R.string.fm_abbreviation)+"/android/linkBadge?"
										+ "device_id="
										+ android.provider.Settings.System
												.getString(getContentResolver(),
														android.provider.Settings.Secure.ANDROID_ID)
										+ "&badge=" + Uri.encode(badge)
										+ "&lastname=" + Uri.encode(lastName);
								// Stays true on any exception or when the reply has no "error"
								// key, because optBoolean falls back to true.
								boolean error = true;
								JSONObject root = null;
								try {
									HttpURLConnection c = (HttpURLConnection)new URL(
											url).openConnection();
									c.setConnectTimeout(30000);
									c.setReadTimeout(60000);
									c.setRequestMethod("GET");
									c.addRequestProperty("Content-Type",
											"application/json");
									c.setDoInput(true);
									c.connect();

									StringBuilder b = new StringBuilder();
									BufferedReader reader = new BufferedReader(
											new InputStreamReader(c.getInputStream(), "UTF-8"));
									// The reader reads the whole reply, adding a newline after
									// each line, before it is parsed as one JSON object.
									for (String oneLine = reader.readLine(); oneLine != null; oneLine = reader
											.readLine()) {
										b.append(oneLine);
										b.append('\n');
									}
									root = new JSONObject(b.toString());
									error = root.optBoolean("error", true);
								} catch (Exception e) {
								}
								// root is non-null here, because error can only become false after
								// parsing succeeded.
								if (!error) {
									try {
										// getJSONObject throws when "profile" is missing, which
										// lands in showError below.
										JSONObject profile = root
												.getJSONObject("profile");
										prefsEditor.putString(FNAME, profile
												.optString("first_name", ""));
										prefsEditor.putString(LNAME, profile
												.optString("last_name", ""));
										prefsEditor.putString(EMAIL, profile
												.optString("email", ""));
										prefsEditor.putString(JOBTITLE,
												profile.optString("title", ""));
										prefsEditor.putString(COMPANY,
												profile.optString("company", ""));
										prefsEditor.putString(PHONE, profile
												.optString("phone", ""));
										prefsEditor.putString(TWITTER, profile
												.optString("twitter_profile",
														""));
										// The version defaults to 1 when the server omits it.
										prefsEditor.putInt(VERSION, profile
												.optInt("version", 1));
										// The preferences are committed before the fields change,
										// so a later check sees the linked profile even without
										// saving.
										prefsEditor.commit();
										// The open fields show the linked profile, so that saving
										// keeps it.
										etFName.setText(profile.optString("first_name", ""));
										etLName.setText(profile.optString("last_name", ""));
										etEmail.setText(profile.optString("email", ""));
										etTitle.setText(profile.optString("title", ""));
										etCompany.setText(profile.optString("company", ""));
										etPhone.setText(profile.optString("phone", ""));
										etTwitter.setText(profile.optString("twitter_profile", ""));
									} catch (JSONException e) {
										e.printStackTrace();
										showError();
									}
								} else {
									showError();
								}
							}
						})
						.setNegativeButton("Cancel", null).create().show();
				break;
			case R.id.pictureSelectButton:
				pickPicture();
				break;
		}
	}
  
  private void showError() {
	  // Used for both outcomes: a failed request or refusal, and a reply without a usable profile.
	  new AlertDialog.Builder(MyProfile.this).setTitle("Error")
			.setMessage("Your badge could not be linked. Please re-check your settings and try again.")
			.setNegativeButton("OK", null)
			.create().show();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {  
      // The check reads the saved preferences, so text typed but not yet saved does not unblock
      // the back key. Returning true consumes the key press.
      if (keyCode == KeyEvent.KEYCODE_BACK
              && SyncEngine.isFeatureEnabled(getApplicationContext(), "leads", false) 
              && !profileFilledOut(this)) {
              return true;
      }
      return super.onKeyDown(keyCode, event);
  }

}
