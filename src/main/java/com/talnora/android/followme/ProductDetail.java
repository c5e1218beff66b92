/*
 * Renders one product's detail page as HTML into the inherited web view, filling a template from
 * the product row and its exhibitor. A static helper turns a product server id from an action's
 * parameters into an intent carrying the local rowid, which onCreate reads back as the long extra
 * "id". A rating section is included only when the show record names a product survey.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashMap;

import net.sf.jtpl.Template;

import org.json.JSONObject;

public class ProductDetail extends HTMLView {
		
	/**
	 * Returns null when no product has the server id given under "product", so callers must check
	 * before starting the intent.
	 */
	public static Intent handleProductAction(Context ctx, HashMap<String, String> parameters) {
		Intent intent = null;
		
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products WHERE serverId = ?", 
						new String[]{parameters.get("product")});
	
		if(c.moveToFirst()) {
			intent = new Intent(ctx, ProductDetail.class);
			intent.putExtra("id", c.getLong(0));
			c.close();
		}
		
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		
		// The left join keeps products whose exhibitorId matches no exhibitor row.
		Cursor product = FMDatabase.getDatabase(this).rawQuery(
				"SELECT " +
				"products.name, products.description, products.image_url, " +
				"exhibitors.serverId, exhibitors.name, products.serverId " +
				"FROM products LEFT JOIN exhibitors ON exhibitors.rowid = exhibitorId " +
				"WHERE products.rowid = ?", 
				new String[]{Long.toString(extras.getLong("id"))});
		
		// actionBar is inherited from HTMLView.
		actionBar.setText("Product");
		
		String html = SyncEngine.localizeString(this, 
				Utils.readRawTextFile(this, R.raw.product_html));
		
		Template tpl = new Template(html);
		product.moveToFirst();
		tpl.assign("NAME", product.getString(0));
		tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
		tpl.assign("DESCRIPTION", product.getString(1));
		
		// An empty or null image url hides the image block through display none instead of leaving
		// a broken image.
		if (product.getString(2) != null && product.getString(2).length() > 0) {
			tpl.assign("DISPLAYSTYLE", "block");
			tpl.assign("IMAGEURL", product.getString(2));
		} else {
			tpl.assign("DISPLAYSTYLE", "none");
		}
		// With no matching exhibitor the left join leaves columns 3 and 4 null.
		tpl.assign("EXHIBITORID", product.getString(3));
		tpl.assign("EXHIBITORNAME", product.getString(4));
		
		JSONObject show = SyncEngine.getShowRecord(this);
		if(show.has("product_survey_id")) {
			tpl.assign("PRODUCTID", product.getString(5));
			tpl.assign("SURVEYID", show.optString("product_survey_id"));
			tpl.assign("RATINGCLASS", "");
			// The nested rating block is parsed before main so its output is part of main when
			// main is parsed.
			tpl.parse("main.rating");
		}
		
		tpl.parse("main");
		
		// The asset base URL lets relative links in the template resolve against the app's assets
		// folder.
		webView.loadDataWithBaseURL("file:///android_asset/index.html", tpl.out(), "text/html", "UTF-8", null);
	}

}
