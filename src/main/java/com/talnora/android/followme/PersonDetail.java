/*
 * Renders one person as HTML. The people row whose rowid arrives in the "id" extra fills a
 * template read from a raw resource and localized, and the result is loaded into the inherited web
 * view. The favorite button toggles a bookmark keyed by the person's name in the user database and
 * then shows the stored state.
 */
package com.talnora.android.followme;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.truckworld2012.R;

import net.sf.jtpl.Template;

public class PersonDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener {
	String name;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		long personId = extras.getLong("id");
		actionBar.setText(SyncEngine.localizeString(this, "Person"));
		actionBar.addRightButton(getResources().getDrawable(R.drawable.favorite_ab));
		
		
		// Column positions follow this projection, from 0 name to 12 photoUrl; the isNull and
		// getString indexes below depend on this order.
		Cursor person = db.query("people", new String[] { "name", "title", "company", "bio", "address1", "address2", "city", "state", "zip", "country", "email", "phone", "photoUrl" }, "rowid = ?", new String[] { Long.toString(personId) }, null, null, null);
		// The id is expected to match a row; getString on an empty cursor fails.
		person.moveToFirst();
		if (UserDatabase.queryHasResults(this, "SELECT name FROM userPersonTags WHERE name = ?" , new String[] { person.getString(0) })) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		}
		actionBar.setOnItemPressedListener(this);
		name = person.getString(0);
		
		String content = SyncEngine.localizeString(this,
		 Utils.readRawTextFile(this, R.raw.person_html));

		Template tpl = new Template(content);

		tpl.assign("NAME", TextUtils.htmlEncode(person.getString(0)));
		
		// Uses the cached local copy of the photo when the cache has one; otherwise the remote URL
		// goes into the page and caching of it starts, so a later visit can use the local file.
		if (!person.isNull(12)) {
			if (ImageCaching.localURLForURL(this, person.getString(12), false) != null) { 
				String localURL = ImageCaching.localURLForURL(this, person.getString(12), true).toString();
				tpl.assign("PHOTOSRC", TextUtils.htmlEncode(localURL));
			} else {
				tpl.assign("PHOTOSRC", TextUtils.htmlEncode(person.getString(12)));
				ImageCaching.cacheURL(this, person.getString(12), null);				
			}
			tpl.parse("main.picture");
		}
		// Each optional field is HTML-encoded and its block parsed only when the column is not
		// NULL, so missing fields add no markup.
		if (!person.isNull(1)) {
			tpl.assign("TITLE", TextUtils.htmlEncode(person.getString(1)));
			tpl.parse("main.title");
		}
		if (!person.isNull(2)) {
			tpl.assign("COMPANY", TextUtils.htmlEncode(person.getString(2)));
			tpl.parse("main.company");
		}
		if (!person.isNull(3)) {
			tpl.assign("BIO", TextUtils.htmlEncode(person.getString(3)));
			tpl.parse("main.biography");
		}
		
		if (!person.isNull(4)) {
			tpl.assign("ADD1", TextUtils.htmlEncode(person.getString(4)));
			tpl.parse("main.add1");
		}
		if (!person.isNull(5)) {
			tpl.assign("ADD2", TextUtils.htmlEncode(person.getString(5)));
			tpl.parse("main.add2");
		}
		if (!person.isNull(6)) {
			tpl.assign("CITY", TextUtils.htmlEncode(person.getString(6)));
			tpl.parse("main.city");
		}
		if (!person.isNull(7)) {
			tpl.assign("STATE", TextUtils.htmlEncode(person.getString(7)));
			tpl.parse("main.state");
		}
		if (!person.isNull(8)) {
			tpl.assign("ZIP", TextUtils.htmlEncode(person.getString(8)));
			tpl.parse("main.zip");
		}
		if (!person.isNull(9)) {
			tpl.assign("COUNTRY", TextUtils.htmlEncode(person.getString(9)));
			tpl.parse("main.country");
		}
		if (!person.isNull(10)) {
			tpl.assign("EMAIL", TextUtils.htmlEncode(person.getString(10)));
			tpl.parse("main.email");
		}
		if (!person.isNull(11)) {
			tpl.assign("PHONE", TextUtils.htmlEncode(person.getString(11)));
			tpl.parse("main.phone");
		}

	
		// main is parsed last so that it takes in the sub-blocks parsed above.
		tpl.parse("main");

		person.close();

		// The asset base URL lets relative references in the template resolve against the app's
		// assets.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(),
				"text/html", "UTF-8", null);
	}
	
	public void onItemPressed(ActionBar actionBar, int index) {
		// The icon follows the state read back after the toggle.
		UserDatabase.togglePersonBookmark(this, name);
		if (UserDatabase.isPersonBookmarked(this, name)) {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
		} else {
			actionBar.setRightButton(getResources().getDrawable(R.drawable.favorite_ab), 0);			
		}
	}
}
