/*
 * Splash activity that shows a launch or sponsor image, can require a server-checked login, runs a
 * data sync, and then replaces itself with the dashboard or main screen. onStart leads to
 * initializeApp, which calls handleUnlock or handleSync. handleSync starts the sync with this
 * activity as delegate and may arm a minimum-delay timer. syncDone is the sync callback: it checks
 * the data, caches images, and shows update or error dialogs. The callback and the delay timer
 * share syncFinished, launchNewActivity and artificialDelayTimer, so whichever of them runs second
 * calls launchMainActivity.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.InputStream;
import java.net.URI;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class LaunchScreen extends Activity implements SyncEngine.Delegate {
	
	/**
	 * Set to the most recently created LaunchScreen in onCreate. The dialog click handlers and the
	 * storage warning use it, and getContext hands it to other classes.
	 */
	static Context ctx;
	
	/**
	 * Set to true in syncDone. The delay timer reads it to choose between launching and showing
	 * the sync progress dialog.
	 */
	private boolean syncFinished;
	/**
	 * Stays true only when syncDone found nothing that needs the user. The update and error
	 * dialogs clear it, so neither the timer nor syncDone launches on its own while a dialog is
	 * up.
	 */
	private boolean launchNewActivity;
	/**
	 * Non-null while the minimum display delay is pending. Its task sets it back to null, and
	 * syncDone checks that to decide whether it must launch the next screen itself.
	 */
	private Timer artificialDelayTimer;
	
	/**
	 * Swaps in the cached sponsor image halfway through the delay.
	 */
	private Timer sponsorLaunchTimer;
	/**
	 * Created in onCreate on the UI thread. The sponsor timer posts through it so the ImageView is
	 * changed on that thread.
	 */
	private Handler handler;
	
	public static Context getContext() {
		return ctx;
	}

	/**
	 * Called by SyncEngine when a sync ends. Both flags are set first so that a timer firing later
	 * sees a finished sync; the rest decides whether to block on a dialog or go ahead.
	 */
	@Override
	public void syncDone() {
		
		launchNewActivity = true;
		syncFinished = true;
		
		if(SyncEngine.isUpdateAvailable()){
			// A required update gets a non-cancelable dialog whose only button is Download, so the
			// user has no path into the app from it.
			if(SyncEngine.isUpdateRequired()){	
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(SyncEngine.localizeString(this, "updateRequiredTitle", "An update is required"));
				builder.setMessage(SyncEngine.localizeString(this, "updateRequiredMessage", "An update to this application is required and available in the Market. Click Download to view the update inside of the Market"));
				
				builder.setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int id) {
						
						// Opens the store listing by package name when store access is available.
						// Otherwise it opens the app's own download page, built from
						// fm_abbreviation.
						if(SyncEngine.checkIfMarketAccess(ctx)){
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + getPackageName()));
							startActivity(i);
						}else{
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.eventapp.example/"+ getString(R.string.fm_abbreviation) + "/android"));
							startActivity(i);
						}
					}
				});
			
				builder.setCancelable(false);
				
				AlertDialog dlg = builder.create();
				dlg.show();
				
			}else{ //is not required, but is available
							
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle(SyncEngine.localizeString(this, "updatedAvailableTitle", "An update is available"));
				builder.setMessage(SyncEngine.localizeString(this, "updateAvailableMessage", "An update to this application is available in the Market. Click Download to view the update inside of the Market"));
				
				builder.setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int id) {
						if(SyncEngine.checkIfMarketAccess(ctx)){
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/search?q=pname:" + getPackageName()));
							startActivity(i);
						}else{
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.eventapp.example/"+ getString(R.string.fm_abbreviation) + "/android"));
							startActivity(i);
						}
					}
				});
			
				// Not Now is the optional-update dialog's only path into the app, because
				// launchNewActivity is cleared below.
				builder.setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						launchMainActivity();
						dialog.cancel();
					}
				});
				builder.setCancelable(false);
				
				AlertDialog dlg = builder.create();
				dlg.show();
				
			}
		
			// From here on, launching is left to the dialog buttons.
			launchNewActivity = false;
		}
		
		// Without a valid database or show record there is nothing to display. The user can only
		// exit or email the sync log, and the method returns before any caching.
		if( !FMDatabase.isValidDatabase(this) || SyncEngine.getShowRecord(this)==null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(SyncEngine.localizeString(this, "internetRequiredTitle", "Internet is required to initialize this app"));
			builder.setMessage(SyncEngine.localizeString(this, "internetRequiredMesssage", "An error has occurred downloading data for this app. This app requires internet connectivity on the first launch to download the data for the show. Please check your connectivity and try launching the application again. If you continue to get this error, please click \"Email\" to send us an email with information that may help us diagnose the error."));

			builder.setPositiveButton(SyncEngine.localizeString(this, "OK"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setNegativeButton(SyncEngine.localizeString(this, "Email"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The subject and the log from SyncEngine.getSyncLog are URL-encoded so line
					// breaks and spaces survive inside the mailto data.
					i.setData(Uri.parse("mailto:support%2Bandroid@eventapp.example?subject="+Uri.encode("Error Downloading Updates on Android for "+getString(R.string.app_name))+"&body="+Uri.encode("If you have any information that my help us, please add a message before the error log:\n\n\n\nError Log:\n"+SyncEngine.getSyncLog())));
			    	startActivity(i);
			    	finish();
				}
			});
			builder.setCancelable(false);
			
			AlertDialog dlg = builder.create();
			dlg.show();
			
			
			syncFinished = true;
			launchNewActivity = false;
			return;
		}
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
        
        // If we just downloaded a database we have to get the current alert
        if( SyncEngine.downloadedUpdates() ) {
                // Find the ID of the most recent past alert...
                Cursor c = db.rawQuery("SELECT serverId FROM conferenceAlerts WHERE date < ? ORDER BY date DESC LIMIT 1", new String[]{ Long.toString(new Date().getTime()/1000) });
                // The date column is compared in seconds, so the current time is divided by 1000;
                // for example, 12,345,678 ms becomes 12,345, and only alerts strictly before that
                // count. If no past alert exists, the stored LatestAlertId is left unchanged.
                if( c.moveToFirst() ) {
                        SharedPreferences prefs = getSharedPreferences("Prefs",MODE_PRIVATE);
                        SharedPreferences.Editor pedit = prefs.edit();
                        // ... and store it as our new "latest past alert".
                        pedit.putString("LatestAlertId",c.getString(0));
                        pedit.commit();
                }
                c.close();
        }
        
        // Background images of all places are cached right after the sync, so later screens can
        // load them from the cache. Rows with a null image are skipped.
        Cursor c = db.rawQuery("SELECT backgroundImage FROM places", null);
        while(c.moveToNext()){
        	if(!c.isNull(0)){
        		ImageCaching.cacheURL(this, c.getString(0), null);
        	}
        }
        c.close();
        
        // show is known to be non-null here because the check above returned otherwise.
        JSONObject show = SyncEngine.getShowRecord(this);
        if(show.has("sponsor_launch_url")){
        	ImageCaching.cacheURL(this, show.optString("sponsor_launch_url"), null);	
        }
        if(show.has("sponsor_logo_url")){
        	ImageCaching.cacheURL(this, show.optString("sponsor_logo_url"), null);	
        }
        
        //we're ready to go!
        if(launchNewActivity && artificialDelayTimer == null){
			launchNewActivity = false;
        	launchMainActivity();
        }else{
        	// Reached when the delay timer is still pending, which will launch once it fires since
        	// syncFinished is now true. Also reached when a dialog above has taken over.
        	System.out.println("Sync finished, but timer appears to be alive");
        }		
		
	}
	
	/**
	 * Starts background work, opens the next screen and finishes, so the launch screen leaves the
	 * back stack. It is called from syncDone, from the delay timer and from the Not Now button.
	 */
	private void launchMainActivity(){
		
		// The alert alarm is installed once per process, guarded by the static installed flag.
		if(!AlertBootReceiver.installed) AlertBootReceiver.installAlarm(LaunchScreen.this);
        // Push registration is attempted only on API level 8 (Froyo) and above.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO){
        	registerForC2dm();
        }
        DownloadsManager.startServiceIfNeeded(LaunchScreen.this);
        
		// The "screens" feature defaults to true when the show record doesn't set it. Track fixing
		// then runs on its own thread so it doesn't hold up opening the dashboard.
		if(SyncEngine.isFeatureEnabled(this, "screens", true)) {
			
			new Thread(new Runnable(){
				public void run() {
					SyncEngine.startFixTracks(LaunchScreen.this);
				}
			}).start();
			
			Intent sr = new Intent(this, ScreenRenderer.class);
			sr.putExtra("name", "dashboard");
			// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing copy of the target in
			// the task instead of stacking a new copy on top.
			sr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(sr);
		} else {
			Intent main = new Intent(this, Main.class);
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(main);
		}
		
		finish();
	}
	
	/**
	 * Asks the C2DM registration service to register this app. The broadcast PendingIntent
	 * identifies which app is asking, and "sender" names the account that will push messages.
	 */
	private void registerForC2dm(){
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(LaunchScreen.this, 0, new Intent("com.talnora.android.followme.C2DMHandler"), 0));
		registrationIntent.putExtra("sender", "C2DM_SENDER_ID_PLACEHOLDER");
		// The registration service is Google Services Framework's; naming it keeps the intent explicit.
		registrationIntent.setPackage("com.google.android.gsf");
		startService(registrationIntent);
	}

	/**
	 * Only sets up the view; syncing starts in onStart. The bundled launch image is used unless
	 * this launch is a forced sync and a cached sponsor image already exists.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        
        JSONObject show = SyncEngine.getShowRecord(this, false, false);
        
        
        handler = new Handler();
        // ctx is set here so that the dialogs built later in onStart and syncDone have a context.
        ctx = this;
        setContentView(R.layout.launch_screen);
        
        ImageView image = (ImageView)findViewById(R.id.image);

        
        if(extras == null || !extras.containsKey("force_sync") || ImageCaching.imageForURL(this, show.optString("sponsor_launch_url"), false) == null)
		{
			Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.launch_screen);
			// On screens at least 480x800 the bitmap is marked as 72 dpi, lower than the screen
			// density, so it is drawn scaled up.
			if(getResources().getDisplayMetrics().widthPixels >= 480 && getResources().getDisplayMetrics().heightPixels >= 800){
				img.setDensity(72);
			}
			image.setImageBitmap(img);
		}
		else
		{
			Bitmap img = ImageCaching.imageForURL(this, show.optString("sponsor_launch_url"), false);
			if(getResources().getDisplayMetrics().widthPixels >= 480 && getResources().getDisplayMetrics().heightPixels >= 800){
				img.setDensity(72);
			}
			image.setImageBitmap(img);
			UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
		}
			
        // On screens of exactly 320x480 the image is centered at its own size instead of being
        // scaled by the layout.
        if(getResources().getDisplayMetrics().widthPixels == 320 && getResources().getDisplayMetrics().heightPixels == 480)
        {
        	 image.setScaleType(ImageView.ScaleType.CENTER);
        }
		
    }

    /**
     * Starts the sync and, unless the launch intent has no_delay, keeps the launch screen up for a
     * minimum time. With sponsor_resume_duration d (default 1.5 s), the delay timer fires at 2d,
     * i.e. 3000 ms, when a cached sponsor image exists, and at d, i.e. 1500 ms, otherwise.
     */
    public void handleSync(){
    	Bundle extras = getIntent().getExtras();    
    	syncFinished = false;
        
    	boolean showProgress = true;
    	JSONObject show = SyncEngine.getShowRecord(this, false, false);
    	
		boolean hasSponsorLaunch = false;
		if(show != null && show.has("sponsor_launch_url")){
			Bitmap img = ImageCaching.imageForURL(this, show.optString("sponsor_launch_url"), false);
			if(img != null){
				hasSponsorLaunch = true;
			}
		}
    	
    	if(extras == null || !extras.containsKey("no_delay")){
    		// With the delay active, the sync is told not to show its own progress. If the sync is
    		// still running when the timer fires, the timer shows the progress dialog instead.
    		showProgress = false;
	    	artificialDelayTimer = new Timer();
			artificialDelayTimer.schedule(new TimerTask(){
				// Runs on the Timer's thread, not the UI thread. Clearing the field first tells
				// syncDone that the delay is over and that it must launch by itself.
				public void run() {
					artificialDelayTimer = null;
					// If the sync finished but a dialog cleared launchNewActivity, nothing is
					// launched here; the dialog buttons decide what happens.
					if(syncFinished){
				        if(launchNewActivity){
				        	launchMainActivity();
				        	System.out.println("Launching main activity from timer");
				        }else{
				        	System.out.println("Sync finished, but launchNewActivity is false");
				        }
					}else{
						SyncEngine.displayProgressDialog();
						System.out.println("Displaying progress bar...");
					}
				}
				}, hasSponsorLaunch ? (long)(SyncEngine.positiveFloatNamed(LaunchScreen.this, "sponsor_resume_duration", 1.5f)*2*1000) : (long)(SyncEngine.positiveFloatNamed(LaunchScreen.this, "sponsor_resume_duration", 1.5f)*1000));
	    	
			if(hasSponsorLaunch){

				sponsorLaunchTimer = new Timer();
				// Fires at d, halfway through the 2d delay, so the launch image and the sponsor
				// image each show for about d.
				sponsorLaunchTimer.schedule(new TimerTask(){
					public void run() {
						
						// Posted to the handler because views may only be changed on the UI
						// thread.
						handler.post(new Runnable(){
							public void run() {
								
								JSONObject show = SyncEngine.getShowRecord(LaunchScreen.this, false, false);
								
								if(show != null && show.has("sponsor_launch_url")){
									Bitmap img = ImageCaching.imageForURL(LaunchScreen.this, show.optString("sponsor_launch_url"), false);
									
									if(img != null){
										ImageView image = (ImageView)findViewById(R.id.image);
										if(getResources().getDisplayMetrics().widthPixels >= 480 && getResources().getDisplayMetrics().heightPixels >= 800){
											img.setDensity(72);
										}
										image.setImageBitmap(img);
										UserDatabase.logAction(getApplicationContext(), "Showing Sponsor Page", show.optString("sponsor_launch_url"));
							    		    
										if(getResources().getDisplayMetrics().widthPixels == 320 && getResources().getDisplayMetrics().heightPixels == 480)
										{
											 image.setScaleType(ImageView.ScaleType.CENTER);
										}
									}
								}
							}
						});
						
						
					}
				}
				, (long)(SyncEngine.positiveFloatNamed(LaunchScreen.this, "sponsor_resume_duration", 1.5f)*1000));
			}	
    	}
		
		// A force_sync extra on the launch intent runs a full sync; otherwise autosync runs. In
		// both cases this activity is the delegate, so syncDone is called when the sync ends.
		if(extras!=null && extras.containsKey("force_sync")){
			SyncEngine.sync(LaunchScreen.this, LaunchScreen.this, showProgress);
		}else{
			SyncEngine.autosync(LaunchScreen.this, LaunchScreen.this, showProgress);
		}
    }

    /**
     * Shows a login dialog that back cannot dismiss. Cancel finishes the activity, and Done or the
     * keyboard action passes the entered code and username to checkUnlock.
     */
    private void handleUnlock() {
    	LayoutInflater factory = LayoutInflater.from(this);                
    	final View textEntryView = factory.inflate(R.layout.unlock_dialog, null);
    	
    	TextView username = (TextView) textEntryView.findViewById(R.id.username);
    	username.setHint(SyncEngine.localizeString(this, "Username"));
    	TextView passcodeField = (TextView) textEntryView.findViewById(R.id.unlock_code);
    	passcodeField.setHint(SyncEngine.localizeString(this, "Password"));
    	
		// Listener for the "action" button on the keyboard.
		
    	TextView.OnEditorActionListener exampleListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				
				// actionId 0 is EditorInfo.IME_NULL, which the enter key sends. Returning false
				// leaves the event to the field's default handling.
				if(actionId == 0){

					TextView tv = (TextView)textEntryView.findViewById(R.id.unlock_code);
					String code = tv.getText().toString();
					TextView tv1 = (TextView)textEntryView.findViewById(R.id.username);
					String username = tv1.getText().toString();
					checkUnlock(code, username);
				}
				return false;
			}
			
		};
		username.setOnEditorActionListener(exampleListener);
		passcodeField.setOnEditorActionListener(exampleListener);
    	
        new AlertDialog.Builder(this)
            .setTitle(SyncEngine.localizeString(this, "Login"))
            .setView(textEntryView)
            .setPositiveButton(SyncEngine.localizeString(this, "Done"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	TextView tv = (TextView)textEntryView.findViewById(R.id.unlock_code);
        			String code = tv.getText().toString();
        			TextView tv1 = (TextView)textEntryView.findViewById(R.id.username);
        			String username = tv1.getText().toString();
        			checkUnlock(code, username);
                }
            })
            .setNegativeButton(SyncEngine.localizeString(this, "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                }
            })
            .setCancelable(false)
            .create().show();
    }
    
    /**
     * Sends the URL-encoded code and username to the server's unlock endpoint on the calling
     * thread and parses the body as JSON. Only a result of "OK" counts as success. Any other reply
     * or any exception reopens the login dialog.
     */
    public void checkUnlock(String code, String username){
    	
    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	
    	try{ 
    		
    		HttpGet method = new HttpGet(new URI("https://m.eventapp.example/"+ getString(R.string.fm_abbreviation) + "/unlock/"+Uri.encode(code)+"?username="+Uri.encode(username)));
	    
	    	HttpResponse response;
	    
	    	response = httpClient.execute(method);
	    	InputStream in = response.getEntity().getContent();
	    
	    	StringBuilder sb = new StringBuilder();
	    	int len = -1;
	    	byte[] buffer = new byte[1024];
	    	// Each byte is appended as one char, so the body is read as single-byte text.
	    	while( ( len = in.read(buffer)) > 0) {
	    		for( int i = 0; i < len; i++ ) {
	    			sb.append((char)buffer[i]);
	    		}
	    	}
	    	String value = sb.toString();
	    	JSONObject retValue = new JSONObject(value);
	    
	    	if( retValue.optString("result").equals("OK") ) {
	    		// We have unlocked!!
	    		// Start up the sync engine
	    		handleSync();
	    		// The sync starts before the flag is saved. The "unlocked" key in this activity's
	    		// own preferences is what lets later launches skip the login.
	    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    		SharedPreferences.Editor editPrefs = prefs.edit();
	    		editPrefs.putBoolean("unlocked",true);
	    		editPrefs.commit();
	    		return;
	    	}
    	}catch (Exception e){}
    	handleUnlock();
    }
    
    /**
     * The login gate is on only when the locked string resource equals "true". Only whether the
     * "unlocked" key exists is checked, not its value.
     */
    private void initializeApp() {
    	if( getResources().getString(R.string.locked).equals("true") ) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( ! prefs.contains("unlocked") ) {
				handleUnlock();
			} else {
				// Start up the sync engine
				handleSync();
			}
		} else {
			// Start up the sync engine
			handleSync();
		}
    }
    
    /**
     * Runs each time the activity starts. With under 20 of free storage (MB, per the message) and
     * the warning not yet accepted, a dialog holds up startup. Continue stores storageNagSeen in
     * the "Profile" preferences so the warning is not shown again, and Exit finishes the activity.
     */
    public void onStart() {
    	super.onStart();
    	
        SharedPreferences prefs = getSharedPreferences("Profile", MODE_PRIVATE);
    	long storage = SyncEngine.getStorageSpace();
    	if( storage < 20 && !prefs.getBoolean("storageNagSeen", false)) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    		builder.setTitle("More storage space necessary");
    		builder.setMessage("Your phone is very low on storage space. For best performance, please have a minimum of 20 MB free on your device.");
    		builder.setCancelable(false);
    		builder.setNegativeButton("Exit", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
    		});
    		builder.setPositiveButton("Continue", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					prefs.edit().putBoolean("storageNagSeen", true).commit();
					initializeApp();
				}
    		});
    		builder.show();
    	} else {
    		initializeApp();
    	}
    }
}
