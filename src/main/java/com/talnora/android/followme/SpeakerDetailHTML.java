package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.talnora.android.followme.truckworld2012.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import net.sf.jtpl.Template;

public class SpeakerDetailHTML extends HTMLView {
	/**
	 * Local rowid of the speaker being shown, read from the "id" extra in onCreate and bound into
	 * each query that follows.
	 */
	long speakerId;
	/**
	 * Gives each paper the speaker authored as name and rowid; the rowid becomes PAPERID in the
	 * page.
	 */
	private static final String ABSTRACT_QUERY = "SELECT p.name, p.rowid FROM papers p, paperAuthors a " + 
		"WHERE p.rowId = a.paperId AND a.speakerId = ?";
	/**
	 * Returns null when no speaker row has the given server id, so callers must handle a missing
	 * intent.
	 */
	public static Intent handleSpeakerAction(Context ctx, HashMap<String, String> parameters) {
		Cursor speaker = FMDatabase.getDatabase(ctx).
				rawQuery("SELECT rowid FROM speakers WHERE serverId = ?", new String[] {parameters.get("speaker")});
		Intent i = null;
		if (speaker.moveToFirst()) {
			i = new Intent(ctx, SpeakerDetailHTML.class);
			i.putExtra("id", speaker.getLong(0));
		} 
		speaker.close();
		
		return i;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		actionBar.setText(SyncEngine.localizeString(this, "Speaker"));
		speakerId = extras.getLong("id");

		Cursor speaker = FMDatabase.getDatabase(this).rawQuery("SELECT speakers.name, speakers.title, speakers.company, speakers.bio, speakers.rowid, speakers.serverId, speakers.picture FROM speakers WHERE speakers.rowid=?", new String[] { Long.toString(speakerId) });
		speaker.moveToFirst();

		setTimedAction("Speaker Detail");
		// Column 5 is the server id, so the timed action is tagged with it rather than with the
		// local rowid.
		setTimedId(speaker.getString(5));
		
		try {
			// Localization runs over the whole template text before parsing, so translated strings
			// end up in the markup.
			String text = SyncEngine.localizeString(this, 
					Utils.readRawTextFile(this, R.raw.speaker_html));

			Template tpl = new Template(text);
			tpl.assign("URLSCHEME", getString(R.string.fm_abbreviation));
			
			if (!speaker.isNull(6)) {
				// A cached local copy of the picture is preferred; on a miss the page shows the
				// remote URL directly and caching is started for later views.
				Uri localPath = ImageCaching.localURLForURL(this, speaker.getString(6), false);
				if (localPath != null) {
					tpl.assign("IMGSRC", localPath.toString());
				} else { 
					tpl.assign("IMGSRC", speaker.getString(6));
					ImageCaching.cacheURL(this, speaker.getString(6), null);
				}

				// Blocks are emitted only when parsed, so a speaker without a picture gets no
				// image markup at all.
				tpl.parse("main.image");
			}
			
			tpl.assign("NAME", htmlText(speaker.getString(0)));
			if (!speaker.isNull(1)) {
				tpl.assign("TITLE", htmlText(speaker.getString(1)));
				tpl.parse("main.title");
			}
			if (!speaker.isNull(2)) {
				tpl.assign("COMPANY", htmlText(speaker.getString(2)));
				tpl.parse("main.company");
			}
			// An empty bio is treated like a null one, so the about block is left out.
			if (!speaker.isNull(3) && speaker.getString(3).length() > 0) {
				String description = speaker.getString(3);
				String regex = "(((file|gopher|news|nntp|telnet|http|ftp|https|ftps|sftp)://)|(www.))+(([a-zA-Z0-9._-]+.[a-zA-Z]{2,6})|([0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}))(/[a-zA-Z0-9\\&amp;%_./-~-]*)?";
				// Each web address found in the bio becomes an anchor whose href and visible text
				// are both the whole match ($0).
				String fixedDescription = description.replaceAll(regex, "<a href=\"$0\">$0</a>");
				// Conversion runs after the anchors are inserted, so they pass through
				// convertPlainTextToHtml along with the text.
				tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, fixedDescription));
				tpl.parse("main.about");
			}
			
			// Sessions are ordered by date, so the earliest one is listed first and receives the
			// "first" CSS class.
			Cursor speakerSchedules = FMDatabase.getDatabase(this).rawQuery("SELECT schedules.rowid, schedules.serverId, sessions.title, schedules.date FROM scheduleSpeakers INNER JOIN schedules ON schedules.rowid = scheduleSpeakers.scheduleId INNER JOIN sessions ON sessions.rowid = schedules.sessionId WHERE scheduleSpeakers.speakerId = ? ORDER BY schedules.date",new String[] { Long.toString(speakerId) });
			SimpleDateFormat format;
			// Follows the device's 12/24-hour setting; a localized pattern replaces the built-in
			// fallback given as the last argument.
			if (DateFormat.is24HourFormat(this)) {
				format = new SimpleDateFormat(SyncEngine.localizeString(this, "androidUpcomingScheduleDateTimeFormatString24", "EEEE, MMMM d 'at' HH:mm"));
			} else {
				format = new SimpleDateFormat(SyncEngine.localizeString(this, "androidUpcomingScheduleDateTimeFormatString", "EEEE, MMMM d 'at' h:mm a"));
			}
			// Times are shown in the time zone stored in the database, not the device's.
			format.setTimeZone(FMDatabase.getTimeZone(this));
			boolean hasEvents = false;
			while (speakerSchedules.moveToNext()) {
				// Later rows reset CSSCLASS to empty, so only the first event is marked.
				tpl.assign("CSSCLASS", hasEvents ? "" : "first");
				tpl.assign("SCHEDULEID", speakerSchedules.getString(1));
				// Dates are stored in seconds, so they are scaled to milliseconds; a stored 3600
				// becomes 3,600,000 ms, one hour after the epoch.
				tpl.assign("SCHEDULEDESC", htmlText(speakerSchedules.getString(2) + " on " +  format.format(new Date(speakerSchedules.getLong(3) * 1000))));
				
				tpl.parse("main.events.event");
				hasEvents = true;
			}
			// The outer events block is parsed once after all its rows, and only if there was at
			// least one.
			if (hasEvents) {
				tpl.parse("main.events");
			}
			speakerSchedules.close();
			
			Cursor abstracts = FMDatabase.getDatabase(this).rawQuery(ABSTRACT_QUERY,new String[] { Long.toString(speakerId) });
			boolean hasAbstracts = false;
			// moveToFirst followed by the moveToNext loop visits each row once; the flag records
			// whether the papers block has any rows.
			if (abstracts.moveToFirst()) {
				assignAbstracts(tpl, abstracts);
				hasAbstracts = true;
			}
			while (abstracts.moveToNext()) {
				assignAbstracts(tpl, abstracts);
			}
			if (hasAbstracts) {
				tpl.parse("main.papers");
			}
			abstracts.close();
			
			// main is parsed last so it takes in every nested block parsed above.
			tpl.parse("main");
			
			// Relative references in the template resolve against the asset base URL; relative
			// links therefore carry this prefix, which shouldOverrideUrlLoading strips.
			webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Placed after the try so the speaker cursor is released even when rendering throws.
		speaker.close();
	}
	
	/**
	 * Emits one paper row from the cursor's current position; the caller advances the cursor.
	 */
	private void assignAbstracts(Template tpl, Cursor abstracts) {
		tpl.assign("PAPERNAME", htmlText(abstracts.getString(0)));
		tpl.assign("PAPERID", abstracts.getString(1));
		tpl.parse("main.papers.paper");
	}

	/**
	 * Null is passed through so a missing column stays null instead of reaching htmlEncode.
	 */
	private static String htmlText(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}


	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = false;
		if (url.startsWith("abstract://")) {
			// When abstracts are locked, the unlock dialog is shown instead; in both cases the URL
			// is consumed.
			if (AbstractsList.areAbstractsUnlocked(this)) {		
				String id = url.substring("abstract://".length());
				Intent i = new Intent(this, AbstractDetail.class);
				i.putExtra("id", Long.parseLong(id));
				startActivity(i);
			} else {
				AbstractsList.showUnlockDialog(this);
			}

			result = true;
		}
		else if(url.contains("http") || url.contains("www")) {
			if(url.contains("file:///android_asset/")) {
				url = url.replace("file:///android_asset/", "");
				if(!url.contains("http://") && (!url.contains("https://"))) {
					url = "http://" + url;
				}
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			else {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
			// Every URL containing http or www is consumed, so the web view itself never navigates
			// away from the page.
			result = true;
		} else {
			// All other URLs go to the base class handling.
			result = super.shouldOverrideUrlLoading(view, url);
		}
		
		return result;
	}

}
