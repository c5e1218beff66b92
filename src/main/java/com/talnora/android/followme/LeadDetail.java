/*
 * Shows one captured lead as an HTML page. onCreate reads the lead's rowid from the intent;
 * onStart loads that row from the user database, fills a localized template read from a raw
 * resource, and renders the result in the inherited web view. Because the query runs in onStart,
 * the lead is reloaded each time the screen comes back into view.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.talnora.android.followme.truckworld2012.R;

import net.sf.jtpl.Template;

public class LeadDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	private long leadId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		// The id extra is the lead's rowid.
		leadId = extras.getLong("id");
		
		setTimedAction("Lead Detail");
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		actionBar.setText(SyncEngine.localizeString(this, "Lead"));
		actionBar.setOnItemPressedListener(this);
		
		SQLiteDatabase db = UserDatabase.getDatabase(this);
		// The getString indices below follow this select list, for example 6 is date and 7 is
		// email.
		Cursor lead = db.rawQuery("SELECT badgeId, firstName, lastName, title, company, phone, date, email FROM leads WHERE rowId = ?",new String[]{Long.toString(leadId)});
		lead.moveToFirst();
		
		String text = SyncEngine.localizeString(this, Utils.readRawTextFile(this, R.raw.lead));
		Template tpl = new Template(text);
		
		tpl.assign("NAME", lead.getString(1)+" "+lead.getString(2));
        tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
        
        tpl.assign("BADGEID", lead.getString(0));
        tpl.assign("CAPTUREDATE",lead.getString(6));
        // Each optional block (date, title, company, email, phone) is parsed right after its value
        // is assigned so it is included in the output. "main" is parsed last so it wraps all of
        // them.
        tpl.parse("main.date");
        tpl.assign("CONTACTTITLE",lead.getString(3));
        tpl.parse("main.title");
        tpl.assign("COMPANY", lead.getString(4));
        tpl.parse("main.company");
        tpl.assign("EMAIL",lead.getString(7));
        tpl.parse("main.email");
        tpl.assign("PHONE",lead.getString(5));
        tpl.parse("main.phone");
        
        tpl.parse("main");
        
        // The bundled asset index page is used as base URL so that relative references in the
        // template resolve against app assets.
        webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);		
        lead.close();
	}

	public void onItemPressed(ActionBar actionBar, int index) {
	}

}
