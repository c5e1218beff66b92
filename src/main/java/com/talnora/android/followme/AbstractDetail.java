/*
 * Renders a single paper as HTML. It fills a jtpl template, taken from a localized string, with
 * the paper's fields, authors, first linked session and full-paper link, then loads the result
 * into the inherited webView. Links in the page that use the app's shortcode scheme come back
 * through shouldOverrideUrlLoading to toggle the bookmark or visit state. The action bar star does
 * the same. Each toggle writes to UserDatabase, rereads the state, and patches the page with
 * jQuery instead of reloading it.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashMap;

import net.sf.jtpl.Template;

public class AbstractDetail extends HTMLView implements View.OnClickListener, ActionBar.ActionBarOnItemPressedListener {

	/**
	 * Key for the bookmark and visit records in UserDatabase and for the session lookup below.
	 */
	String abstractServerId;
	long rowid;
	Template tpl;
	String name;
	String abstractURL;
	boolean abstractURLIsDownload;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		// The later getString indices follow this projection: 0 name, 1 body, 3 serverId, 5
		// fullPaper, 6 rowid, 9 number, 10 paperType. The intent must carry an "id" extra.
		Cursor abs = db.query("papers", new String[]{"name", "body", "datePublished", "serverId", "truncated", "fullPaper", "rowid", "authors", "fullPaperIsDownload", "number", "paperType"}, "rowid=?", new String[]{Long.toString(extras.getLong("id"))}, null, null, null);
		abs.moveToFirst();
		String src = SyncEngine.localizeString(this, "Localized Abstract HTML");
		// Points the template's stylesheet reference at the bundled asset.
		src = src.replaceAll("style.css", "file:///android_asset/abstract.css");
		tpl = new Template(src);
		abstractServerId = abs.getString(3);
		rowid = abs.getLong(6);
		name = abs.getString(0);
		System.out.println("Found abstract with serverId: " + abstractServerId);
		this.setTimedAction("Abstract Detail");
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Abstract"));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		// These values fill the template's links, which return through shouldOverrideUrlLoading.
		tpl.assign("URLSCHEME", getString(R.string.fm_abbreviation));
		tpl.assign("SERVERID", abstractServerId);
		// The action bar star and the page's BOOKMARKED class are set from the same stored state,
		// so both agree when the page first opens.
		if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		} else {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);			
		}
		if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) tpl.assign("BOOKMARKED", "bookmarked");
		System.out.println(abs.getString(10));
		// The visited control is emitted only for posters. Sub-blocks are parsed before "main",
		// because the final parse("main") assembles what tpl.out returns.
		if ("poster".equals(abs.getString(10))) {
			if (UserDatabase.isAbstractVisited(this, abstractServerId)) tpl.assign("VISITED", "visited");
			tpl.parse("main.visited");
		}
		tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");
		actionBar.setOnItemPressedListener(this);
		if (abs.getString(0) != null) tpl.assign("NAME", abs.getString(0));
		// Optional sections are parsed only when their column is non-null, so missing fields
		// produce no empty block.
		if (abs.getString(9) != null) {
			tpl.assign("NUMBER", abs.getString(9));
			tpl.parse("main.number");
		}
		if (abs.getString(1) != null) {
			tpl.assign("BODY", abs.getString(1));
			tpl.parse("main.abstractBody");			
		}

		Cursor authors = FMDatabase.getDatabase(this).rawQuery("SELECT speakers.name, speakers.serverId FROM speakers INNER JOIN paperAuthors ON paperAuthors.speakerId = speakers.rowid INNER JOIN papers ON paperAuthors.paperId = papers.rowid WHERE papers.rowid = ?", new String[]{Long.toString(extras.getLong("id"))});
		// The heading appears only when there are authors. Each assign-then-parse pass appends one
		// author entry, and "main.authors" is parsed after the loop whether or not any rows came
		// back.
		if (authors.getCount() > 0) {
			tpl.assign("AUTHORHEADING", SyncEngine.localizeString(this, "Authors"));
		}
		while (authors.moveToNext()) {
			tpl.assign("AUTHORS", authors.getString(0));
			tpl.assign("SPEAKERID", authors.getString(1));
			tpl.parse("main.authors.author");
		}
		tpl.parse("main.authors");
		Cursor schedules = FMDatabase.getDatabase(this).rawQuery("SELECT title, schedules.serverId FROM sessions INNER JOIN schedules ON schedules.sessionId = sessions.rowId INNER JOIN sessionPapers ON sessionPapers.sessionServerId = sessions.serverId WHERE paperServerId = ?", new String[]{abstractServerId});
		// Only the first matching session is shown, even when the paper appears in several.
		if (schedules.moveToFirst()) {
			tpl.assign("SESSIONS", schedules.getString(0));			
			tpl.assign("SESSIONID", schedules.getString(1));			
		}
		tpl.parse("main.sessions");
		// The download block is emitted only when the paper has a full-paper URL.
		if (abs.getString(5) != null) {
			tpl.assign("PAPERURL", abs.getString(5));
			tpl.assign("DOWNLOADICON", "file:///android_asset/chevron.png");
			tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");
			tpl.parse("main.fullPaper");
		}
		tpl.parse("main");
		// The base URL lies in the asset folder, so relative references in the page resolve to
		// bundled files.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}
	
	@Override
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returns true for the two toggle links so the WebView does not try to navigate to them;
		// other URLs are left to HTMLView.
		boolean retVal = true;
		if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleBookmark")) {
			toggleBookmark();
		}
		else if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleVisit")) {
			toggleVisited();
		}
		else {
			retVal = super.shouldOverrideUrlLoading(view, url);
		}
		return retVal;
	}
	
	public void onClick(View v) {
		if (v.getId() == R.id.full_abstract) {
			// Builds the abstract's mobile web page address from the app abbreviation and the
			// server id, and opens it outside the app.
			String url = "http://m.mobile-guide.example/" + getString(R.string.fm_abbreviation) + "/abstracts/" + abstractServerId + "/iphone";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
		else if (v.getId() == R.id.sessionButton) {
			HashMap<String, String> parameters = new HashMap<String, String>();
			// The session button's tag holds the event id. handleEventAction may return null, in
			// which case nothing starts.
			parameters.put("event", v.getTag().toString());
			Intent i = EventDetail.handleEventAction(this, parameters);
			if (i != null) startActivity(i);
		}
		else if (v.getId() == R.id.full_paper_url) {
			// Looks up this paper's download record. A completed record (completed == 1) gets an
			// Open button. A record that is not yet complete leaves only Cancel. No record gets a
			// Download button that hands the URL to DownloadsManager.
			if (abstractURLIsDownload) {
				final AbstractDetail detail = this;
				final Cursor downloads = UserDatabase.getDatabase(this).rawQuery("SELECT localPath, completed, rowid FROM userDownloads WHERE owningServerId = ? AND url = ?", new String[]{abstractServerId, abstractURL});
				AlertDialog.Builder newDialog = new AlertDialog.Builder(this);
				newDialog.setTitle(SyncEngine.localizeString(this, "What would you like to do?"));
				if (downloads.moveToNext()) {
					if (downloads.getInt(1) == 1) {
						newDialog.setPositiveButton(SyncEngine.localizeString(this, "Open"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								// The content URI ends with the download's rowid, which is column
								// 2 of the query.
								i.setData(Uri.parse("content://com.talnora.android.followme.truckworld2012/" + downloads.getString(2)));
								detail.startActivity(i);

							}

						});
					}
				}
				else {
					newDialog.setPositiveButton(SyncEngine.localizeString(this, "Download"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DownloadsManager.addDownload(detail, "Abstract", abstractServerId, null, Long.toString(rowid), name, abstractURL);							
							
						}
					});
				}
			
				newDialog.setNegativeButton(SyncEngine.localizeString(this, "Cancel"), null);
				newDialog.create().show();
			}
			else {
				// A non-download URL is handed to whatever app handles ACTION_VIEW.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(abstractURL));
				startActivity(i);
			}
		}
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		toggleBookmark();
	}
	
	/**
	 * Rereads the state after toggling, so the icon and the page class always show what was
	 * stored, whichever of the two triggered the toggle.
	 */
	public void toggleBookmark() {
		UserDatabase.toggleAbstractBookmark(this, name, abstractServerId);
		if (UserDatabase.isAbstractBookmarked(this, abstractServerId)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
			webView.loadUrl("javascript:$('#bookmark').addClass('bookmarked');");
		} else {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);
			webView.loadUrl("javascript:$('#bookmark').removeClass('bookmarked');");
		}
	}
	
	/**
	 * Follows the same pattern as toggleBookmark, but only the page is updated because the action
	 * bar has no visit icon.
	 */
	public void toggleVisited() {
		UserDatabase.toggleAbstractVisit(this, abstractServerId);
		if (UserDatabase.isAbstractVisited(this, abstractServerId)) {
			webView.loadUrl("javascript:$('#visited').addClass('visited');");
		} else {
			webView.loadUrl("javascript:$('#visited').removeClass('visited');");
		}
	}
	
	
	
}
