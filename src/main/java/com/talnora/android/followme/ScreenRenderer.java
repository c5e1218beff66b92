/*
 * Builds one screen of the app as an HTML page from a JSON screen description and shows it in the
 * web view, then keeps parts of that page current while it is visible. reload picks the
 * description: the screens table first, then the show record's screens array, then a bundled
 * resource for the dashboard. loadHTMLForScreen then walks the content blocks in order and hands
 * each known type to a nested static helper that appends its HTML. Later updates are "javascript:"
 * URLs built from jQuery calls such as $('#banner').html(quoted) and run through loadUrl. These
 * run on resume, from timers started in onStart and cancelled in onStop, and from updateContent.
 * PDF links are intercepted: a finished download is opened at once, otherwise it is queued and
 * opened when downloadsChanged sees it completed.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.WebView;
import android.widget.Toast;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenRenderer extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener {
	/**
	 * Current screen description; onResume, the timers and refreshIcons all read it, so it must be
	 * set by reload before any of them run.
	 */
	private JSONObject screen;
	private String screenName;
	/**
	 * Numbers the localized html blocks of one build so each gets a distinct div id (chunk_1,
	 * chunk_2, ...); reset at the start of every build.
	 */
	private int htmlChunkCtr;
	/**
	 * Raw, unlocalized content of each %%-bearing html block, keyed by the div id it was written
	 * into.
	 */
	private HashMap<String,String> localizedHtmlChunks;
	/**
	 * Both timers exist only between onStart and onStop, and only when the matching block is on
	 * the screen.
	 */
	private Timer bannerRefreshTimer;
	private Timer syncCheckTimer;
	/**
	 * Set when the page has a banner or sync notice block; onStart uses these to decide which
	 * timers to start.
	 */
	private JSONObject bannerAdBlock;
	private JSONObject syncAvailableBlock;
	/**
	 * A nonzero count means onResume and updateContent rebuild the alert list with that many rows.
	 */
	private int visibleAlertsCount;
	private int visibleActivityCount;
	private int visibleScheduleCount;
	private JSONObject buttonGridBlock;
	/**
	 * Row id of the newest visible alert, refreshed after each alerts render; 0 when there is
	 * none.
	 */
	private long lastAlertId;
	private long lastScheduleId;
	/**
	 * URLs of PDFs whose download this screen started and still has to open; recreated empty on
	 * every onResume.
	 */
	private ArrayList<String> requestedDocuments;
	
	
	// encodes plain text for placement inside HTML element content
	private static String htmlText(String text) {
		// Escapes <, >, &, and quote characters so database text renders as text inside the page.
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	// resolves an image name or URL to a cached local URL, falling back to the remote one
	private static String URLForImage(Context ctx, String url) {
		// Returns the best image URL string: a bundled screen image, then a locally cached copy,
		// then the remote URL itself.
		Uri imageUri = null;
		
		// A bare name such as "logo.png" is first looked up as a bundled screen image; only if
		// that fails is it prefixed with the remote screens base URL.
		if(!url.contains("://")) {
			imageUri = ImageCaching.screenImageUri(ctx, url);
			if(imageUri==null)
				url = "http://assets.example/screens/"+url;
		}
		// On a cache miss the remote URL is used for this render and a cache fetch is started, so
		// a later render can use the local copy.
		if(imageUri==null) {
			imageUri = ImageCaching.localURLForURL(ctx, url, false);
			if(imageUri==null) {
				imageUri = Uri.parse(url);
				ImageCaching.cacheURL(ctx, url,null);
			}
		}
		
		if(imageUri!=null)
			url = imageUri.toString();
		else {
			url = Uri.parse(url).toString();
		}
		return url;
	}
	
	/**
	 * Returns false only when onlyIfNeeded is set and the found description has the same "version"
	 * as the current one; otherwise it returns true, including when it finishes the activity.
	 */
	public boolean reload(boolean onlyIfNeeded) {
		JSONObject newScreen = null;
		boolean results = true;
		// The show record's screens array is only a fallback for when the database has no usable
		// row.
		JSONArray content = SyncEngine.getShowRecord(this).optJSONArray("screens");
		
		//if db already has screen ...
		Cursor currentScreenCursor =
		FMDatabase.getDatabase(this).rawQuery("SELECT json FROM screens WHERE name = ?",new String[] {screenName});
			// A row whose JSON does not parse is ignored, and the lookup falls through to the show
			// record.
			if(currentScreenCursor.moveToFirst()) {
				try { newScreen = new JSONObject(currentScreenCursor.getString(0)); }
				catch(JSONException e) { }
			}
		currentScreenCursor.close();
		

		//else if db does not have screen
		if(content!=null && newScreen == null) {
			// The loop does not stop at a match, so if several entries share the name the last one
			// wins.
			for(int i = 0; i < content.length(); i++) {
				JSONObject screen = content.optJSONObject(i);
				if(screen.optString("name").equals(screenName))
					newScreen = screen;
			}
		}
		// The dashboard always has a bundled default, so it can render even before any data has
		// been synced.
		if(newScreen == null && "dashboard".equals(screenName)) {
			try { newScreen = new JSONObject(Utils.readRawTextFile(this, R.raw.dashboard)); }
			catch(JSONException e) { }
		}
		// A screen with no description anywhere closes itself instead of showing an empty page.
		if(newScreen == null)
			finish();
		else if(onlyIfNeeded && newScreen!=null && screen!=null && newScreen.optInt("version",0) == screen.optInt("version",0))
			results = false;
		else {
			screen = newScreen;
			loadHTMLForScreen();
		}
		return results;
	}
	
	/**
	 * Rebuilds the whole page from screen; screen must already be set, and the fields reset here
	 * are filled again by the block loop below.
	 */
	void loadHTMLForScreen() {
		htmlChunkCtr = 0;
		localizedHtmlChunks = new HashMap<String,String>();
		bannerAdBlock = null;
		buttonGridBlock = null;
		visibleActivityCount = 0;
		visibleAlertsCount = 0;
		visibleScheduleCount = 0;
		
		actionBar.setText(screen.optString("title"));

		StringBuilder html = new StringBuilder();
		html.append("<html>");
		
		// optString gives "" for a missing key, so the length check skips resource substitution
		// when there is no css.
		String css = screen.optString("css");
		if(css != null && css.length() > 0)  {
			// Each [[name]] placeholder is replaced by that resource's cached local URL, or by its
			// remote URL while a cache fetch starts; e.g. resources {"bg": url} turns
			// "url([[bg]])" into url(<local or remote>).
			if(screen.has("resources")) {
				JSONObject resources = screen.optJSONObject("resources");
				if(resources!=null) {
					JSONArray names = resources.names();
					for(int i=0;i<names.length();i++) {
						String name = names.optString(i);
						String url = resources.optString(name);
						Uri uri = ImageCaching.localURLForURL(this, url, false);
						if(uri==null) {
							ImageCaching.cacheURL(this, url,null);
							uri = Uri.parse(url);
						}
						css = css.replaceAll("\\[\\["+name+"\\]\\]",uri.toString());
					}
				}
			}
		}
		html.append("<head>");
		html.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\" />");
		html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />");
		// jQuery is loaded because every later update script calls $(...) on this page.
		html.append("<script type=\"text/javascript\" src=\"file:///android_asset/jquery.js\"></script>");
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/dashboard.css\"/>");
		html.append("<style type=\"text/css\">");
		html.append(css);
		html.append("</style>");
		html.append("</head>");
		
		html.append("<body>");
		
		// Cleared first so a rebuild does not stack a second set of buttons onto the action bar.
		actionBar.clearButtons();
		
		// Button order is left, then search on the dashboard, then right; onItemPressed and
		// refreshIcons rely on this order. Only the two known image names add a button.
		if(screen.has("leftButton")) {
			JSONObject button = screen.optJSONObject("leftButton");
			if(button.has("image")) {
				String imgname = button.optString("image");
				if("sync.png".equals(imgname))
					actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
				else if("settings_small.png".equals(imgname)) 
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
			}
		}
		if(screenName.equals("dashboard")) {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.search_ab));
		}
		if(screen.has("rightButton")) {
			JSONObject button = screen.optJSONObject("rightButton");
			if(button.has("image")) {
				String imgname = button.optString("image");
				if("sync.png".equals(imgname))
					actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
				else if("settings_small.png".equals(imgname)) 
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
			}
		}
		
		// Blocks are rendered in list order, and types not listed below add nothing.
		JSONArray blocks = screen.optJSONArray("content");
		for(int n = 0;n < blocks.length();n++) {
			JSONObject block = blocks.optJSONObject(n);
			String type = block.optString("type");
			if("syncNotice".equals(type)) {
				// Kept so onStart starts the periodic server update check for this page.
				syncAvailableBlock = block;
				SyncAvailableBlock.appendHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			}
			else if("bannerAd".equals(type)) {
				bannerAdBlock = block;
				BannerAdBlock.appendHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			}
			else if("recentAlerts".equals(type)) {
				// Default of 3 rows matches the default used when the block is rendered.
				visibleAlertsCount = block.optInt("count",3);
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
				RecentActivityBlock.appendAlertsHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			}
			else if("upcomingSchedule".equals(type)) {
				UpcomingScheduleBlock.appendScheduleHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			}
			else if("recentMessages".equals(type)) {
				RecentActivityBlock.appendMessagesHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			}
			else if("recentActivity".equals(type)) {
				// Both alert block types render the same alert list, so the activity count drives
				// the same refresh.
				visibleActivityCount = block.optInt("count",3);
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
				RecentActivityBlock.appendActivityHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			}
			else if("buttonGrid".equals(type)) {
				buttonGridBlock = block;
				ButtonGridBlock.appendButtonGridHtmlForBlock(this, screen.optJSONObject("templates"), block, html);
			}
			else if("html".equals(type)) {
				// Free HTML gets the same [[name]] resource substitution as the css.
				String content = block.optString("content");
				
				if(content != null && content.length() > 0)  {
					if(screen.has("resources")) {
						JSONObject resources = screen.optJSONObject("resources");
						if(resources!=null) {
							JSONArray names = resources.names();
							for(int i=0;i<names.length();i++) {
								String name = names.optString(i);
								String url = resources.optString(name);
								Uri uri = ImageCaching.localURLForURL(this, url, false);
								if(uri==null) {
									ImageCaching.cacheURL(this, url,null);
									uri = Uri.parse(url);
								}
								content=content.replaceAll("\\[\\["+name+"\\]\\]",uri.toString());
							}
						}
					}
				}
				
				// Only content with %% markers is localized and wrapped; e.g. the second such
				// block becomes <div id="chunk_2"> with its localized text, and its raw text is
				// stored under "chunk_2".
				if(content.contains("%%")) {
					htmlChunkCtr++;
					String newName = "chunk_"+Integer.toString(htmlChunkCtr);
					localizedHtmlChunks.put(newName,content);
					html.append("<div id=\""+newName+"\">");
					html.append(SyncEngine.localizeString(this,content));
					html.append("</div>");
				}
				else {
					html.append(content);
				}
			}
		}
		
		html.append("</body>");
		html.append("</html>");
		
		// The asset base URL lets relative references in the page resolve to files bundled with
		// the app.
		webView.loadDataWithBaseURL("file:///android_asset/", html.toString(), "text/html", "utf-8","");
		
		// The profile prompt is only considered on the dashboard, after each build of it.
		if(screenName.equals("dashboard")) {
			handleProfileStuff();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry the screen name under "name"; every lookup and timing
		// label uses it.
		screenName = extras.getString("name");
		
		setTimedAction("Screen: "+screenName);
		
		actionBar.setOnItemPressedListener(this);
		
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// Passing false forces a full build even though no screen is loaded yet.
		reload(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh list on every resume means a download requested before a pause is not opened
		// automatically afterwards.
		requestedDocuments = new ArrayList<String>();
		// Refresh scripts are built only when the page shows an alert list. Each refresh replaces
		// the list HTML, so alerts that arrived while the screen was hidden appear without a full
		// rebuild.
		if(visibleAlertsCount > 0 || visibleActivityCount > 0 || visibleScheduleCount > 0) {
			StringBuilder updateJs = new StringBuilder();
			updateJs.append("javascript:");
			if(visibleAlertsCount>0 || visibleActivityCount>0) {
				if(visibleActivityCount>0) {
					RecentActivityBlock.appendActivityUpdateJsForBlock(this, screen.optJSONObject("templates"), visibleActivityCount, updateJs);
				}
				if(visibleAlertsCount>0) {
					RecentActivityBlock.appendAlertsUpdateJsForBlock(this, screen.optJSONObject("templates"), visibleAlertsCount, updateJs);
				}
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
			}
			// The schedule section is re-rendered into #schedule along with the alerts.
			UpcomingScheduleBlock.appendUpdateJsForBlock(this, screen.optJSONObject("templates"), 1, updateJs);
			// The script is run only if something was appended after the "javascript:" prefix.
			if(updateJs.length()>"javascript:".length()) {
				webView.loadUrl(updateJs.toString());
			}
		}
		// Feature flag that pins this screen to portrait while it is shown.
		if(SyncEngine.isFeatureEnabled(this, "screenReaderOrientationLock", false)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with stopTimingAction in onStop, so the recorded time covers the visible period.
		UserDatabase.timeAction(this, "Screen: "+screenName);
		
		// TimerTask runs on the timer's background thread, so the work is posted through a Handler
		// made here on the UI thread, where the web view may be used.
		if(bannerAdBlock!=null) {
			bannerRefreshTimer = new Timer();
			final Handler handler = new Handler();
			bannerRefreshTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							StringBuilder updateJs = new StringBuilder();
							updateJs.append("javascript:");
							BannerAdBlock.appendUpdateJsForBlock(ScreenRenderer.this, screen.optJSONObject("templates"), bannerAdBlock, updateJs);
							webView.loadUrl(updateJs.toString());
						}
					});
				}
			}, SyncEngine.bannerRefreshPeriod(this) * 1000L,SyncEngine.bannerRefreshPeriod(this) * 1000L);
		}
		
		// Periodically asks the server for updates, shows or hides the sync notice, and swaps the
		// banner in the same script.
		if(syncAvailableBlock!=null) {
			syncCheckTimer = new Timer();
			final Handler handler = new Handler();
			syncCheckTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							StringBuilder updateJs = new StringBuilder();
							updateJs.append("javascript:");
							try {
								// If the check throws, the message is printed and the banner part
								// of the script still runs.
								if(SyncEngine.serverHasUpdates(ScreenRenderer.this)) {
									SyncAvailableBlock.appendUpdateJsForBlock(ScreenRenderer.this, screen.optJSONObject("templates"), true, updateJs);
									runOnUiThread(new Runnable() {
										public void run() {
											refreshIcons(true);
										}
									});
								}
								else {
									SyncAvailableBlock.appendUpdateJsForBlock(ScreenRenderer.this, screen.optJSONObject("templates"), false, updateJs);
									runOnUiThread(new Runnable() {
										public void run() {
											refreshIcons(false);
										}
									});
								}
							}
							catch(Exception e) {
								System.out.println("Unable to check version on server");
							}
							BannerAdBlock.appendUpdateJsForBlock(ScreenRenderer.this, screen.optJSONObject("templates"), bannerAdBlock, updateJs);
							webView.loadUrl(updateJs.toString());
						}
					});
				}
			}, (long) (SyncEngine.positiveFloatNamed(this, "sponsor_resume_duration", 1.5f) * 1000)+5000,
			(long) (SyncEngine.positiveFloatNamed(this, "versionCheckTime", 600) * 1000));
		}
	}
	
	/**
	 * Rebuilds the action bar in the same order as loadHTMLForScreen; only a sync image on the
	 * right button changes, to the red icon, when the server has updates.
	 */
	protected void refreshIcons(boolean serverHasUpdates) {
		actionBar.clearButtons();
		if(screen.has("leftButton")) {
			JSONObject button = screen.optJSONObject("leftButton");
			if(button.has("image")) {
				String imgname = button.optString("image");
				if("sync.png".equals(imgname))
					actionBar.addRightButton(getResources().getDrawable(R.drawable.sync_ab));
				else if("settings_small.png".equals(imgname)) 
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
			}
		}
		if(screenName.equals("dashboard")) {
			actionBar.addRightButton(getResources().getDrawable(R.drawable.search_ab));
		}
		if(screen.has("rightButton")) {
			JSONObject button = screen.optJSONObject("rightButton");
			if(button.has("image")) {
				String imgname = button.optString("image");
				if("sync.png".equals(imgname))
					actionBar.addRightButton(getResources().getDrawable(serverHasUpdates ? R.drawable.sync_red : R.drawable.sync_ab));
				else if("settings_small.png".equals(imgname)) 
					actionBar.addRightButton(getResources().getDrawable(R.drawable.settings_small));
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		UserDatabase.stopTimingAction(this, "Screen: "+screenName);
		
		// A cancelled Timer cannot be scheduled again, so the fields are nulled and onStart makes
		// new ones; this also stops scripts being run while the screen is stopped.
		if(bannerRefreshTimer!=null) {
			bannerRefreshTimer.cancel();
			bannerRefreshTimer = null;
		}
		
		if(syncCheckTimer!=null) {
			syncCheckTimer.cancel();
			syncCheckTimer = null;
		}
		// Matches the addListener done when a PDF link is tapped, so completion callbacks stop
		// once the screen is stopped.
		DownloadsManager.removeListener(this);
	}

	/**
	 * Uses reload(true): a changed version rebuilds the whole page, and otherwise only the alert
	 * list is patched in place.
	 */
	void updateContent() {
		boolean foundUpdate = false;
		if(!(foundUpdate = reload(true))) {
			StringBuilder updateJs = new StringBuilder();
			updateJs.append("javascript:");
			if(visibleActivityCount>0) {
				RecentActivityBlock.appendActivityUpdateJsForBlock(this, screen.optJSONObject("templates"), visibleActivityCount, updateJs);
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
			}
			if(visibleAlertsCount>0) {
				RecentActivityBlock.appendAlertsUpdateJsForBlock(this, screen.optJSONObject("templates"), visibleAlertsCount, updateJs);
				lastAlertId = RecentActivityBlock.mostRecentAlertId(this);
			}
			if(buttonGridBlock!=null) {			
			}
			webView.loadUrl(updateJs.toString());
		}
	}

	/**
	 * Targets without a scheme get the app's own scheme; e.g. "sync" becomes
	 * "<fm_shortcode>://sync" before launch.
	 */
	public void openTarget(String target) {
		String uri = target;
		if(!uri.contains("://"))
			uri = getString(R.string.fm_shortcode)+"://"+target;
						
		FMUriLauncher.launchUri(this, Uri.parse(uri));
	}
	
	/**
	 * The index mapping assumes the action bar buttons were added in the order used by
	 * loadHTMLForScreen and refreshIcons: left button, then search on the dashboard, then right
	 * button. On the dashboard with all three, indices 0, 1 and 2 become btn -1, 0 and 1 after the
	 * decrement below; elsewhere there is no search button, so the right button is btn 0.
	 */
	@Override
	public void onItemPressed(ActionBar actionBar, int buttonIndex) {
		int btn = buttonIndex;
		if(screen.has("leftButton")) {
			if(btn==0) {
				String target = screen.optJSONObject("leftButton").optString("target");
				openTarget(target);
			}
			btn--;
		}
		if(screen.has("rightButton")) {
			if(btn==(screenName.equals("dashboard") ? 1 : 0)) {
				String target = screen.optJSONObject("rightButton").optString("target");
				openTarget(target);
			}
		}
		if(screenName.equals("dashboard")) {
			if(SyncEngine.isFeatureEnabled(this, "dashboardSearchButton", true)) {
				if(btn==0) {
					onSearchRequested();
				}
			}
		}
		btn--;
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void handleProfileStuff() {
		
		// leadsNagTime is in minutes and integer-divided into hours: the 360 default gives 6, 90
		// gives 1. The 12-hour value applies only when the show record has no features object.
		JSONObject features = SyncEngine.getShowRecord(getApplicationContext()).optJSONObject("features");
		int nagHours = 12;//hours
		if(features != null) {
			long time = features.optLong("leadsNagTime", 360);
			nagHours = (int) (time / 60);
		}
		long diffInMs = -1;
		// The last prompt time is kept twice, as a Date string and as epoch milliseconds; diffInMs
		// stays -1 when neither is stored.
		SharedPreferences settings = getSharedPreferences("Profile", MODE_PRIVATE);
		String lnStr = settings.getString("lastnag", null);
		Long lastNagMillis = settings.getLong("lastProfileNag", 0);
		
		if(lnStr != null || lastNagMillis != 0) {
			Date lastNagTime;
			try {
				// When the string form cannot be parsed, the milliseconds form is used instead.
				lastNagTime = new Date(lnStr);
			}
			catch(IllegalArgumentException e) {
				lastNagTime = new Date(lastNagMillis);
			}
			diffInMs = (new Date().getTime() - lastNagTime.getTime());
		}
		
		// -1 means no prompt was ever recorded, so it prompts at once; otherwise it waits for the
		// interval, e.g. 6 hours is 21600000 ms.
		if((diffInMs == -1) || (diffInMs > (1000 * 60 * 60 * nagHours))) {
			//it is time to nag!
			if(!MyProfile.profileFilledOut(this)) {
				SharedPreferences.Editor prefseditor = settings.edit();
				prefseditor.putString("lastnag", new Date().toString());
				prefseditor.putLong("lastProfileNag", new Date().getTime());
				prefseditor.commit();
		
			
				// With a required profile the dialog has only the profile button and cannot be
				// cancelled; the plain "leads" variant adds a "Not Now" button that just closes
				// it.
				if(SyncEngine.isFeatureEnabled(this, "leadsRequireProfile", false)) {
					final Context renderer = this;
					AlertDialog.Builder prof = new AlertDialog.Builder(this);
					prof.setTitle(SyncEngine.localizeString(this, "Your Profile"))
			        .setMessage(SyncEngine.localizeString(this, "profileRequiredNagMessage", "It looks like you haven't filled in your profile yet. You must do so in order to use this application."))
			        .setPositiveButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent myp = new Intent(renderer, MyProfile.class);
							startActivity(myp);
						}
					}).setCancelable(false).create().show();
				}
				else if(SyncEngine.isFeatureEnabled(this, "leads", false)) {
					final Context renderer = this;
					AlertDialog.Builder prof = new AlertDialog.Builder(this);
					prof.setTitle(SyncEngine.localizeString(this, "Your Profile"))
			        .setMessage(SyncEngine.localizeString(this, "profileNagMessage", "It looks like you haven't filled in your profile yet.\n\nFilling in your profile enables the ability to exchange virtual business cards and use the Friends feature."))
			        .setPositiveButton(SyncEngine.localizeString(this, "My Profile"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent myp = new Intent(renderer, MyProfile.class);
							startActivity(myp);
						}
					})
			        .setNegativeButton(SyncEngine.localizeString(this, "Not Now"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					}).setCancelable(false).create().show();
				}
			}
		}
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The extension is the text after the last dot of the last path segment, compared
		// case-insensitively; e.g. "guide.v2.PDF" passes "v2" on as the document name.
		Uri uri = Uri.parse(url);
		String last = uri.getLastPathSegment();
		if(last!=null) {
			String[] pieces = last.split("\\.");
			String extension = pieces[pieces.length-1];
			if(extension.toLowerCase().equals("pdf")) {
				if(canDisplayPdf(this)) {
					// Registered before the document is handled so a download started now reports
					// back through downloadsChanged.
					DownloadsManager.addListener(this);
					handleDocument(pieces[pieces.length-2],url);
				}
				else {
					Toast.makeText(this,
							SyncEngine.localizeString(this, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		return super.shouldOverrideUrlLoading(view, url);
	}
	
	/**
	 * A download row with a non-null completed column opens the stored file through a chooser; a
	 * row with null completed does nothing; with no row, a download is queued and its URL
	 * remembered.
	 */
	private void handleDocument(String name, String url) {
		Cursor c = UserDatabase.getDatabase(ScreenRenderer.this).rawQuery("SELECT completed, rowid, localPath FROM userDownloads WHERE url = ?", new String[] {url});
		if(c.moveToFirst()) {
			if(!c.isNull(0)) {
				try {
					 Intent intent = new Intent(Intent.ACTION_VIEW);
			         File file = new File(c.getString(2));
			         intent.setDataAndType(Uri.fromFile(file), "application/pdf");
			         UserDatabase.logAction(this, "Viewing PDF", url);
			         startActivity(Intent.createChooser(intent, "Open PDF:"));
				}
				catch(Exception e) {
					Toast.makeText(this,
							SyncEngine.localizeString(this, "Please make sure you have installed an application to view files of this type."), Toast.LENGTH_SHORT).show();
					
				}
			}
		}
		else {
			
			DownloadsManager.addDownload(this, "document", null, null, null, name, url);
			// Remembered so downloadsChanged opens this file once the download completes.
			requestedDocuments.add(url);
			UserDatabase.logAction(this, "Downloading PDF", url);
		}
		c.close();
		
	}
	
	/**
	 * True when at least one installed activity handles ACTION_VIEW for application/pdf.
	 */
	private boolean canDisplayPdf(Context context) {
	    PackageManager packageManager = context.getPackageManager();
	    Intent testIntent = new Intent(Intent.ACTION_VIEW);
	    testIntent.setType("application/pdf");
	    if (packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
	        return true;
	    }
	    return false;
	}
	@Override
	public void downloadsChanged() {
		// Scans every completed download but opens only those this screen requested, removing each
		// URL so it opens once.
		Cursor c = UserDatabase.getDatabase(ScreenRenderer.this).rawQuery("SELECT url, rowId, localPath FROM userDownloads WHERE completed = 1", null);        
		while(c.moveToNext()) {
			if(requestedDocuments.contains(c.getString(0))) {
				try {
					 Intent intent = new Intent(Intent.ACTION_VIEW);
			         File file = new File(c.getString(2));
			         intent.setDataAndType(Uri.fromFile(file), "application/pdf");
			         requestedDocuments.remove(c.getString(0));
			         startActivity(Intent.createChooser(intent, "Open PDF:"));
				}
				catch(Exception e) {
					Toast.makeText(this,
							"Please make sure you have installed an application to view files of this type.", Toast.LENGTH_SHORT).show();
					
				}
			}
		}
		c.close();
	}

	private static class ButtonGridBlock {
		/**
		 * Writes one button per entry, ordered by SyncEngine.buttonOrder, and leaves out targets
		 * with no data or a disabled feature.
		 */
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			JSONArray content = block.optJSONArray("content");
			ArrayList<JSONObject> buttons = new ArrayList<JSONObject>(content.length());
			// On duplicate targets the map keeps the last entry, so only that one can be moved to
			// the front.
			HashMap<String,JSONObject> buttonsByTarget = new HashMap<String,JSONObject>();
			for(int i=0; i<content.length(); i++) {
				JSONObject buttonObject = content.optJSONObject(i);
				buttons.add(buttonObject);
				buttonsByTarget.put(buttonObject.optString("target"), buttonObject);
			}
			ArrayList<JSONObject> orderedButtons = new ArrayList<JSONObject>(buttons.size());
			// Buttons named in the order come first in that order, and the rest keep their
			// original order; e.g. content [a, b, c] with order [c, a] gives c, a, b.
			String[] orderedTargets = SyncEngine.buttonOrder(ctx);
			for(String orderedTarget : orderedTargets) {
				JSONObject buttonObject = buttonsByTarget.get(orderedTarget);
				if(buttonObject!=null) {
					buttons.remove(buttonObject);
					orderedButtons.add(buttonObject);
				}
			}
			orderedButtons.addAll(buttons);
			boolean printPremiumDocumentsButton = false;
			boolean printRegistrationButton = false;
			for(JSONObject buttonBlock : orderedButtons) {
				String target = buttonBlock.optString("target");
				
				// Each clause hides one target: an empty table or a disabled feature skips it.
				// "barcodeScanner" is always hidden, and "premiumDocuments" is skipped when its
				// feature is enabled.
				if(("offers".equals(target) && !AdEngine.queryHasResults(ctx, "SELECT rowid FROM ads WHERE type = 'coupon' and live <> 0 LIMIT 1", null)) ||
					("news".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "news", false)) ||
					("exhibitors".equals(target) && !FMDatabase.queryHasResults(ctx,  "SELECT rowid from exhibitors LIMIT 1", null)) ||
					("speakers".equals(target) && !FMDatabase.queryHasResults(ctx,  "SELECT rowid from speakers LIMIT 1", null)) ||
					("events".equals(target) && (
						SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false) ?
						(!FMDatabase.queryHasResults(ctx,  "SELECT rowid from sessions WHERE type is null LIMIT 1", null)) :
						(!FMDatabase.queryHasResults(ctx,  "SELECT rowid from sessions LIMIT 1", null)))) ||
					("entertainment".equals(target) && ( (!SyncEngine.isFeatureEnabled(ctx, "EventFiltering", false)) || (!FMDatabase.queryHasResults(ctx,  "SELECT rowid from sessions WHERE type == 'Entertainment' LIMIT 1", null)) ) ) ||
					("localPlaces".equals(target) && !FMDatabase.queryHasResults(ctx,  "SELECT rowid from localPlaces LIMIT 1", null)) ||
					("places".equals(target) && (!FMDatabase.queryHasResults(ctx,  "SELECT rowid from places LIMIT 1", null) || (!(FMDatabase.queryHasResults(ctx, "SELECT rowid FROM booths LIMIT 1",null)||
																															  FMDatabase.queryHasResults(ctx, "SELECT rowid FROM places WHERE type = 'static' LIMIT 1", null))))) ||
					("twitter".equals(target) && SyncEngine.getShowRecord(ctx).optString("twitter_hash_tag").length() == 0) ||
					("alerts".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from conferenceAlerts LIMIT 1", null)) ||
					("messages".equals(target) && !UserDatabase.queryHasResults(ctx, "SELECT rowid FROM userMessages LIMIT 1", null)) ||
					("downloads".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from exhibitorHandouts LIMIT 1",null) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from exhibitorVideos LIMIT 1",null)&& !FMDatabase.queryHasResults(ctx, "SELECT rowid from sessionHandouts LIMIT 1",null))||
					("documents".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from documents WHERE type = 'document' LIMIT 1",null)) ||
					("dailies".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from documents WHERE type = 'daily' LIMIT 1",null)) ||
					("photos".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "photos", false)) ||
					("videos".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "videos", false)) ||
					("friends".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "friends", false)) ||
					("library".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid from books LIMIT 1", null)) ||
					("pressCenter".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid FROM pressItems LIMIT 1", null)) ||
					("abstracts".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT * FROM papers LIMIT 1", null)) ||
					("barcodeScanner".equals(target)) ||
					("products".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid FROM products LIMIT 1", null)) ||
					("registration".equals(target) && !SyncEngine.isFeatureEnabled(ctx, "registration", false)) ||
					("premiumDocuments".equals(target) && SyncEngine.isFeatureEnabled(ctx, "premiumDocuments", false))
						) {
					continue;
				}
				// Flags record that a button was written in place so the trailing fallback buttons
				// are not written a second time.
				if("premiumDocuments".equals(target)) {
					printPremiumDocumentsButton = true;
				}
				else if ("registration".equals(target)) {
					printRegistrationButton = true;
				}
				else if("people".equals(target) && !FMDatabase.queryHasResults(ctx, "SELECT rowid FROM people LIMIT 1", null)) {
					continue;
				}
				
				String theTarget = target;
				// Targets that already have a scheme, or are mailto: links, are used as they are.
				if(!theTarget.contains("://") && !theTarget.startsWith("mailto:"))
					theTarget = ctx.getString(R.string.fm_shortcode)+"://"+target;
				
				html.append("<div class=\"button\" onclick=\"document.location=\'");
				html.append(theTarget);
				html.append("\'\">");
				
				html.append("<img src=\"");
				{
					String imgUrl = buttonBlock.optString("image");
					html.append(URLForImage(ctx,imgUrl));
				}
				html.append("\"/>");
				html.append("<p>");
				html.append(SyncEngine.localizeString(ctx, buttonBlock.optString("caption")));
				html.append("</p>");
				// Each button carries an empty "<target>_badge" div that scripts can fill later.
				html.append("<div id=\"");
				html.append(target);
				html.append("_badge");
				html.append("\" class=\"badge\"></div>");
				html.append("</div>");
			}
			// With the feature enabled the configured entry was skipped above, so this fixed
			// button is appended at the end of the grid instead.
			if(!printPremiumDocumentsButton && SyncEngine.isFeatureEnabled(ctx, "premiumDocuments", false)) {
				html.append("<div class=\"button\" onclick=\"document.location=\'");
				html.append(ctx.getString(R.string.fm_shortcode)+"://premiumDocuments");
				html.append("\'\">");
				
				html.append("<img src=\"");
				{
					String imgUrl = "http://assets.example/2012ces/icons/Market-Research.png";
					html.append(URLForImage(ctx,imgUrl));
				}
				html.append("\"/>");
				html.append("<p>");
				html.append(SyncEngine.localizeString(ctx, "Market Research"));
				html.append("</p>");
				html.append("<div id=\"premiumDocuments_badge\" class=\"badge\"></div>");
				html.append("</div>");
			}
			// Added only when registration is enabled and the grid had no registration entry of
			// its own.
			if(!printRegistrationButton && SyncEngine.isFeatureEnabled(ctx, "registration", false)) {
				String theTarget = "registration";
				if(!theTarget.contains("://"))
					theTarget = ctx.getString(R.string.fm_shortcode)+"://"+"registration";
				
				html.append("<div class=\"button\" onclick=\"document.location=\'");
				html.append(theTarget);
				html.append("\'\">");
				
				html.append("<img src=\"");
				{
					String imgUrl = "badge_white.png";
					html.append(URLForImage(ctx,imgUrl));
				}
				html.append("\"/>");
				html.append("<p>");
				html.append(SyncEngine.localizeString(ctx, "Registration"));
				html.append("</p>");
				html.append("<div id=\""+"registration"+"_badge\" class=\"badge\"></div>");
				html.append("</div>");
			}
		}
		public static void appendButtonGridHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			
			html.append("<div class=\"buttonGrid\">");
			
			html.append("<div class=\"buttonGridButtons\">");
			appendInnerHtmlForBlock(ctx,templates,block,html);
			html.append("</div>");
			html.append("</div>");
		}
	}
	
	private static class UpcomingScheduleBlock {
		/**
		 * Shows only the soonest future item that is not deleted; dates are epoch seconds compared
		 * to now/1000. With no such item nothing is written, so an update clears the #schedule
		 * section.
		 */
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			//section
			Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT scheduleServerId, rowid, name, date FROM userScheduleItems WHERE (isDeleted = 0 OR isDeleted IS NULL) AND date > ? ORDER BY date ", new String[] {Long.toString(new Date().getTime()/1000)});
			if(c.moveToFirst()) {
				html.append("<div id=\"scheduleContents\">");
				html.append("<h3>"+SyncEngine.localizeString(ctx, "Upcoming Schedule")+"</h3>");

				//item
				html.append("<div class=\"schedule\">");

				// Items from the server link to their event; local-only items link by row id to
				// the schedule item screen.
				if(c.getString(0)!=null && c.getString(0).length() > 0) {
					html.append("<div class=\"scheduleItem\" onclick=\"document.location='");
					html.append(ctx.getString(R.string.fm_shortcode));
					html.append("://event?event="+c.getString(0)+"'\">");
				}
				else {
					html.append("<div class=\"scheduleItem\" onclick=\"document.location='");
					html.append(ctx.getString(R.string.fm_shortcode));
					html.append("://scheduleItem?scheduleItem="+c.getString(1)+"'\">");
				}
					
				//summary
				html.append("<p class=\"summary\">");
				html.append(htmlText(c.getString(2)));
				html.append("</p>");

				//info
				Calendar cal = Calendar.getInstance(FMDatabase.getTimeZone(ctx));
				cal.setTime(new Date(c.getLong(3)*1000));
				SimpleDateFormat sdf;
				if(DateFormat.is24HourFormat(ctx)) {
					// The pattern follows the device's 24-hour setting and can be overridden by a
					// localized string.
					sdf = new SimpleDateFormat(SyncEngine.localizeString(ctx, "androidUpcomingScheduleDateTimeFormatString24", "EEEE, MMMM d 'at' HH:mm"));
				}
				else {
					sdf = new SimpleDateFormat(SyncEngine.localizeString(ctx, "androidUpcomingScheduleDateTimeFormatString", "EEEE, MMMM d 'at' h:mm a"));
					
				}
				
				// The calendar uses the event time zone from FMDatabase, so times print in that
				// zone rather than the device's.
				sdf.setCalendar(cal);

				html.append("<p class=\"info\">");
				html.append(SyncEngine.localizeString(ctx, "On "));
				html.append(sdf.format(cal.getTime()));
				html.append("</p>");
				//end item
				html.append("</div></div></div>");
			}
			c.close();
		}
		public static void appendScheduleHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			html.append("<div id=\"schedule\">");
			appendInnerHtmlForBlock(ctx,templates,block,html);
			html.append("</div>");
		}
		public static void appendUpdateJsForBlock(Context ctx, JSONObject templates, int count, StringBuilder js) {
			StringBuilder html = new StringBuilder();
			// A null block is passed because the inner method never reads it.
			appendInnerHtmlForBlock(ctx,templates,null,html);
			js.append("$('#schedule').html(");
			js.append(JSONObject.quote(html.toString()));
			js.append(");");
		}
	}
	
	private static class RecentActivityBlock {

		public static long mostRecentAlertId(Context ctx) {
			// Newest alert dated before now and flagged for Android; returns 0 when there is none.
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT 1", new String[] {Long.toString(new Date().getTime()/1000)});
			long result = 0;
			if(c.moveToFirst()) {
				result = c.getLong(0);
			}
			c.close();
			return result;
		}

		private static void appendAlertHtml(Context ctx, JSONObject templates, StringBuilder html, boolean unread, String alertServerId, long alertRowId, String alertText, Date alertDate) {
			SimpleDateFormat sdf;
			if(DateFormat.is24HourFormat(ctx)) {
				sdf = new SimpleDateFormat(SyncEngine.localizeString(ctx, "androidDateTimeFormatString24", "EEEE MMM d, HH:mm"));
			}
			else {
				sdf = new SimpleDateFormat(SyncEngine.localizeString(ctx, "androidDateTimeFormatString", "EEEE MMM d, h:mm a"));
				
			}
			
			// Unread alerts get an icon and an extra "unread" class; the summary id
			// "alert_<rowid>" lets each row be found in the page.
			if(unread) {
				html.append("<img src=\"file:///android_asset/alerts.png\" style=\"float:left;margin-left:7px;margin-top:17px;\">");
			}
			html.append("<div class=\"alert\" onclick=\"document.location='");
			html.append(ctx.getString(R.string.fm_shortcode));
			html.append("://alert?alert=");
			html.append(alertServerId);
			html.append("';\">");
			html.append("<p class=\"summary");
				if(unread) {
					html.append(" unread\" style=\"background-image:file:///android_asset/alerts.png;\\");
				}
			html.append("\" id=\"alert_");
			html.append(Long.toString(alertRowId));
			html.append("\">");
			html.append(htmlText(alertText));
			html.append("</p>");
			html.append("<p class=\"info\">");
			html.append(SyncEngine.localizeString(ctx, "received on"));
			html.append(' ');
			html.append(sdf.format(alertDate));
			html.append("</p>");
			html.append("</div>");
		}
		
		public static void appendActivityHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			appendAlertsHtmlForBlock(ctx, templates, block, html);
		}
		public static void appendMessagesHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
		}
		/**
		 * Writes the newest count past alerts; a "heading" in the recentActivity template replaces
		 * the default heading, and either one is localized. With no alerts nothing is written.
		 */
		public static void appendAlertsHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			String heading = "<h3>Recent %%Alerts%%</h3>";
			if(templates != null && templates.has("recentActivity")) {
				JSONObject myTemplate = templates.optJSONObject("recentActivity");
				if(myTemplate.has("heading")) {
					heading = myTemplate.optString("heading");
				}
			}
			// The count is an int, so concatenating it into LIMIT yields a plain number, e.g.
			// LIMIT 3.
			int count = block.optInt("count",3);
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT "+Integer.toString(count), new String[] {Long.toString(new Date().getTime()/1000)});

			if(c.moveToFirst()) {
				c.moveToPosition(-1);
				html.append("<div id=\"activity\">");
				html.append("<div id=\"activitycontainer\">");
				html.append(SyncEngine.localizeString(ctx, heading));
				html.append("<div class=\"activity\">");
				while(c.moveToNext()) {
					// An alert counts as read only when its row in the user database has read = 1;
					// a missing row or any other value shows it as unread.
					Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[] {c.getString(1)});
					if(cursor.moveToFirst()) {
						int x = cursor.getInt(0);
						if(x == 1) {
							appendAlertHtml(ctx, templates, html, false, c.getString(1), c.getLong(0), c.getString(2), new Date(c.getLong(3)*1000));
						}
						else {
							appendAlertHtml(ctx, templates, html, true, c.getString(1), c.getLong(0), c.getString(2), new Date(c.getLong(3)*1000));	
						}
					}
					else {
						appendAlertHtml(ctx, templates, html, true, c.getString(1), c.getLong(0), c.getString(2), new Date(c.getLong(3)*1000));
					}
					cursor.close();
				}
				html.append("</div></div></div>");
			}
			c.close();
		}
		public static void appendActivityUpdateJsForBlock(Context ctx, JSONObject templates, int count, StringBuilder js) {
			appendAlertsUpdateJsForBlock(ctx, templates, count, js);
		}
		/**
		 * Renders the same alert rows without the wrappers and replaces the contents of .activity;
		 * with no alerts the list is emptied.
		 */
		public static void appendAlertsUpdateJsForBlock(Context ctx, JSONObject templates, int count, StringBuilder js) {
			StringBuilder html = new StringBuilder();
			
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid as _id, serverId, status, date FROM conferenceAlerts WHERE date < ? AND android <> 0 ORDER BY date DESC LIMIT "+Integer.toString(count), new String[] {Long.toString(new Date().getTime()/1000)});
			
			if(c.moveToFirst()) {
				c.moveToPosition(-1);
				while(c.moveToNext()) {
					Cursor cursor = UserDatabase.getDatabase(ctx).rawQuery("SELECT read from userReadAlerts WHERE alertServerId = ?", new String[] {c.getString(1)});
					if(cursor.moveToFirst()) {
						int x = cursor.getInt(0);
						if(x == 1) {
							appendAlertHtml(ctx, templates, html, false, c.getString(1), c.getLong(0), c.getString(2), new Date(c.getLong(3)*1000));
						}
						else {
							appendAlertHtml(ctx, templates, html, true, c.getString(1), c.getLong(0), c.getString(2), new Date(c.getLong(3)*1000));	
						}
					}
					else {
						appendAlertHtml(ctx, templates, html, true, c.getString(1), c.getLong(0), c.getString(2), new Date(c.getLong(3)*1000));
					}
					cursor.close();
				}
			}
			c.close();
			js.append("$('.activity').html(");
			js.append(JSONObject.quote(html.toString()));
			js.append(");");
		}
		
	}
	
	private static class BannerAdBlock {
		
		/**
		 * Takes the next ad and tries up to five times to find its banner in the local cache,
		 * starting a cache fetch on each miss; if no copy is found, no banner is written.
		 */
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			AdEngine.Ad ad = AdEngine.getNextAd(ctx);
			if(ad!=null) {
				for(int i=0;i<5;i++) {
					Uri uri = ImageCaching.localURLForURL(ctx, ad.bannerImageURL, false);
					if(uri==null) {
						ImageCaching.cacheURL(ctx, ad.bannerImageURL,null);
						continue;
					}
					else {
						// Link priority: a landing page opens the offer screen, then the ad's
						// action (bare names get the app scheme), then the exhibitor page,
						// otherwise "#".
						String href = "#";
						if(ad.landingPageURL!=null && ad.landingPageURL.length()>0) {
							href = ctx.getString(R.string.fm_shortcode)+"://offer?offer="+ad.serverId;
						}
						else if(ad.action!=null && ad.action.length()>0) {
							if(ad.action.contains("://")) {
								href = ad.action;
							}
							else {
								href = ctx.getString(R.string.fm_shortcode)+"://"+ad.action;
							}
						}
						else if(ad.exhibitorId!=null && ad.exhibitorId.length()>0) {
							href = ctx.getString(R.string.fm_shortcode)+"://exhibitor?exhibitor="+ad.exhibitorId;
						}
						html.append("<a href=\"");
						html.append(href);
						html.append("\"><img src=\"");
						html.append(uri.toString());
						html.append("\" width=\"320\" height=\"55\" id=\"bannerAdImg\"/></a>");
						break;
					}
				}
			}
		}
		
		/**
		 * Replaces the contents of the #banner div written by appendHtmlForBlock.
		 */
		public static void appendUpdateJsForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder js) {
			StringBuilder html = new StringBuilder();
			appendInnerHtmlForBlock(ctx,templates,block,html);
			js.append("$('#banner').html(");
			js.append(JSONObject.quote(html.toString()));
			js.append(");");
		}
		
		public static void appendHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			html.append("<div class=\"banner\" id=\"banner\">");
			appendInnerHtmlForBlock(ctx,templates,block,html);
			html.append("</div>");
		}
	}
	
	private static class SyncAvailableBlock {
		
		private static void appendInnerHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			// The notice HTML can be replaced by a localized string; the default links to the sync
			// action using fm_abbreviation as the scheme.
			html.append(SyncEngine.localizeString(ctx, "syncUpdateHTMLText", "<div class=\"syncNotice\" style=\"color:#FFFFFF; background:#FF0000;\" align=\"center\" onclick=\"document.location='"+ctx.getString(R.string.fm_abbreviation)+"://sync'\">New information is available, tap here to sync ↑</div>"));
		}
		
		public static void appendUpdateJsForBlock(Context ctx, JSONObject templates, boolean updateReady, StringBuilder js) {
			// Shows or hides the wrapper by rewriting its style to display:inline or display:none.
			js.append("$('.updateAvailable').attr('style', 'display:"+(updateReady ? "inline":"none")+"');");
		}
		
		public static void appendHtmlForBlock(Context ctx, JSONObject templates, JSONObject block, StringBuilder html) {
			// Starts hidden and stays hidden until the update check reports that the server has
			// updates.
			html.append("<div class=\"updateAvailable\" id=\"updateAvailable\" style=\"display:none;\">");
			appendInnerHtmlForBlock(ctx,templates,block,html);
			html.append("</div>");
		}
	}
}
