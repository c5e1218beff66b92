/*
 * Keeps a local SQLite cache of advertisements and of the tappable regions on their landing pages,
 * fills it from a JSON feed, and picks ads for display by weighted random choice. getDatabase
 * lazily opens one static database handle and creates the tables, and every other method goes
 * through it. synchronize downloads the feed and merges it into the tables inside one transaction,
 * then calls reload. reload rebuilds the in-memory list of live ads and their summed bias, which
 * getNextAd draws from. load and getAdRects read a single ad and its regions straight from the
 * database.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdEngine {
	/**
	 * Created on the first call to getNextAd and reused for every later pick.
	 */
	private static Random adGenerator;
	/**
	 * Opened once per process; later calls to getDatabase return this handle whatever Context they
	 * pass.
	 */
	private static SQLiteDatabase mDB;

	public static File getDatabasePath(Context ctx) {
		// The file name includes the app's abbreviation string, so each build of the app keeps its
		// own ad database.
		return ctx.getDatabasePath("advertising-" + ctx.getString(R.string.fm_abbreviation) + ".sqlite3");
	}

	public static SQLiteDatabase getDatabase(Context ctx) {
		if (mDB == null) {
			File db = getDatabasePath(ctx);
			mDB = SQLiteDatabase.openOrCreateDatabase(db, null);
			
			// CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so a database created
			// earlier without the action column still lacks it after these statements.
			mDB.execSQL("CREATE TABLE IF NOT EXISTS adRects (rowid INTEGER PRIMARY KEY AUTOINCREMENT, adId INTEGER, width REAL, height REAL, action TEXT COLLATE NOCASE, y REAL, x REAL)");
			mDB.execSQL("CREATE TABLE IF NOT EXISTS ads (rowid INTEGER PRIMARY KEY AUTOINCREMENT, status TEXT COLLATE NOCASE, bannerImageURL TEXT COLLATE NOCASE, metro TEXT COLLATE NOCASE, vendor TEXT COLLATE NOCASE, isFavorite INTEGER, listingId TEXT COLLATE NOCASE, show TEXT COLLATE NOCASE, platform TEXT COLLATE NOCASE, live INTEGER, bias INTEGER, landingPageURL TEXT COLLATE NOCASE, exhibitorId TEXT COLLATE NOCASE, serverId TEXT COLLATE NOCASE, type TEXT COLLATE NOCASE, action TEXT)");
			
			try {
				// Probes for the action column: the query throws when the column is missing, and
				// the catch then adds it with ALTER TABLE.
				Cursor c = mDB.rawQuery("SELECT action FROM ads LIMIT 1", null);
				c.close();
			}
			catch (Exception e) {
				// doesn't exist, make it
				mDB.execSQL("ALTER TABLE ads ADD COLUMN action TEXT");
			}
		}
		
		return mDB;
	}
	
	/**
	 * All database work in a sync happens in one transaction. It is marked successful only after
	 * every feed row has been merged, so any exception rolls back all of its changes.
	 * endTransaction and reload run whether or not the sync succeeds.
	 */
	public static void synchronize(Context ctx) {
		// Attempt to download new ad data.
		getDatabase(ctx).beginTransaction();
		
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://api.adservice.example/" + ctx.getString(R.string.fm_abbreviation) + "/ads/android.json").openConnection();
			c.setRequestMethod("GET");
			c.connect();
						
			StringBuilder sb = new StringBuilder();
			InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8");
			char[] buffer = new char[1024];
			while (true) {
				int count = in.read(buffer);
					
				// read returns -1 at end of stream, which ends the loop.
				if (count <= 0) {
					break;
				}
					
				sb.append(buffer, 0, count);
			}
			
			String value = sb.toString();
			
			JSONObject ads = new JSONObject(value);

			// Ads without a serverId are dropped before the merge. Ads from the server are updated
			// in place by serverId, and ones missing from the feed stay in the table.
			getDatabase(ctx).execSQL("DELETE FROM ads WHERE serverId IS NULL OR serverId = ''");
			
			JSONArray rows = ads.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				
				// getString and getJSONObject throw on a missing key, which aborts the whole sync
				// and rolls it back. The optString and optInt calls below instead give an empty
				// string or 0.
				String serverId = row.getString("id");
				JSONObject adObj = row.getJSONObject("value");

				long rowid = -1;
				
				// Does this row exist?
				Cursor existingObj = getDatabase(ctx).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] { serverId });
				if (existingObj.moveToFirst()) {
					rowid = existingObj.getLong(0);
					// For an existing ad, its old regions are deleted so the feed's region list
					// replaces them completely. The ad keeps its rowid.
					getDatabase(ctx).execSQL("DELETE FROM adRects WHERE adId = ?", new String[] { Long.toString(rowid) });
				}
				existingObj.close();
				
				String metro = adObj.getString("metro_id");
				String show = adObj.getString("show_id");
				String exhibitorId = adObj.optString("exhibitor_id");
				String type = adObj.optString("ad_type");
				String status = adObj.getString("status");
				boolean live = (adObj.getInt("live") != 0);
				String vendor = adObj.optString("vendor");
				int bias = adObj.optInt("bias");
				String bannerImageURL = adObj.getString("banner_320x55_url");
				String landingPageURL = adObj.optString("landing_page_320x417_url");
				String action = adObj.optString("banner_action");
				
				// The banner is always cached; the landing page is cached only when the feed gives
				// a non-empty URL.
				ImageCaching.cacheURL(ctx, bannerImageURL, null);
				
				if (landingPageURL.length() > 0) {
					ImageCaching.cacheURL(ctx, landingPageURL, null);
				}
				
				// Exists, update
				if (rowid != -1) {
					// Every value is bound as a string, with live stored as "1" or "0" and bias as
					// its decimal text.
					getDatabase(ctx).execSQL("UPDATE ads SET metro = ?, show = ?, exhibitorId = ?, type = ?, status = ?, live = ?, vendor = ?, bias = ?, bannerImageURL = ?, landingPageURL = ?, action = ? WHERE rowid = ?", new String[] { metro, show, exhibitorId, type, status, (live ? "1" : "0"), vendor, Integer.toString(bias), bannerImageURL, landingPageURL, action, Long.toString(rowid) });
				}
				else { // doesn't exist, insert
					getDatabase(ctx).execSQL("INSERT INTO ads (metro, show, exhibitorId, type, status, live, vendor, bias, bannerImageURL, landingPageURL, action, serverId) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] { metro, show, exhibitorId, type, status, (live ? "1" : "0"), vendor, Integer.toString(bias), bannerImageURL, landingPageURL, action, serverId });
					
					// Reads back the new row's id so the regions inserted below can point to it
					// through adId.
					existingObj = getDatabase(ctx).rawQuery("SELECT last_insert_rowid()", null);
					existingObj.moveToFirst();
					rowid = existingObj.getLong(0);
					existingObj.close();
				}
				
				// optJSONArray returns null when the key is absent, and the ad then has no
				// regions.
				JSONArray regions = adObj.optJSONArray("landing_page_regions");
				
				if (regions != null) {
					for (int j = 0; j < regions.length(); j++) {
						JSONObject region = regions.getJSONObject(j);

						getDatabase(ctx).execSQL("INSERT INTO adRects (adId, x, y, width, height, action) values (?, ?, ?, ?, ?, ?)", new String[] { Long.toString(rowid), Double.toString(region.getDouble("x")), Double.toString(region.getDouble("y")), Double.toString(region.getDouble("width")), Double.toString(region.getDouble("height")), region.getString("action") });
					}
				}
			}
			
			getDatabase(ctx).setTransactionSuccessful();
		}
		catch (Exception e) {
			// The failure is only printed. Because the transaction was never marked successful,
			// endTransaction rolls the sync back.
			System.out.println("Exception occurred while downloading ads.");
		}
		
		getDatabase(ctx).endTransaction();
		
		// Runs even after a failed sync, so activeAds always matches what the database now holds.
		reload(ctx);
	}
	
	/**
	 * Holds one row of the ads table. reload and load do not select status, metro, show or
	 * platform, so those fields stay null on the objects they build.
	 */
	public static class Ad {
		public long rowid;
		public String status;
		public String bannerImageURL;
		public String metro;
		public String vendor;
		public boolean isFavorite;
		public String show;
		public String platform;
		public boolean isLive;
		public int bias;
		public String landingPageURL;
		public String exhibitorId;
		public String serverId;
		public String type;
		public String action;
	}
	
	/**
	 * Null until the first reload; getNextAd triggers that load when needed.
	 */
	private static ArrayList<Ad> activeAds;
	/**
	 * The sum of bias over activeAds, which sets the range of the random draw in getNextAd.
	 */
	private static int totalBias;
	
	/**
	 * Replaces the list and total rather than adding to them. Only rows with live set to a
	 * non-zero value are included.
	 */
	public static void reload(Context ctx) {
		// generate list of ads we can deliver... theoretically
		activeAds = new ArrayList<Ad>();
		totalBias = 0;
		
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE live <> 0", null);
		while (c.moveToNext()) {
			Ad ad = new Ad();
			
			ad.rowid = c.getLong(0);
			ad.bannerImageURL = c.getString(1);
			ad.vendor = c.getString(2);
			ad.landingPageURL = c.getString(3);
			ad.exhibitorId = c.getString(4);
			ad.serverId = c.getString(5);
			ad.type = c.getString(6);
			ad.isFavorite = (c.getInt(7) != 0);
			ad.isLive = (c.getInt(8) != 0);
			ad.bias = c.getInt(9);
			ad.action = c.getString(10);
			
			activeAds.add(ad);
			
			totalBias += ad.bias;
		}
		c.close();
	}
	
	/**
	 * Precondition: rowid must exist in ads, because the cursor is read right after moveToFirst.
	 */
	public static Ad load(Context ctx, long rowid) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT rowid, bannerImageURL, vendor, landingPageURL, exhibitorId, serverId, type, isFavorite, live, bias, action FROM ads WHERE rowid = ?", new String[] { Long.toString(rowid) });
		c.moveToFirst();

		Ad ad = new Ad();
		
		ad.rowid = c.getLong(0);
		ad.bannerImageURL = c.getString(1);
		ad.vendor = c.getString(2);
		ad.landingPageURL = c.getString(3);
		ad.exhibitorId = c.getString(4);
		ad.serverId = c.getString(5);
		ad.type = c.getString(6);
		ad.isFavorite = (c.getInt(7) != 0);
		ad.isLive = (c.getInt(8) != 0);
		ad.bias = c.getInt(9);
		ad.action = c.getString(10);

		c.close();
		
		return ad;
	}
	
	public static class AdRect {
		public double x, y, width, height;
		public String action;
	}
	
	/**
	 * Returns the regions stored for ad.rowid in query order, or an empty array when there are
	 * none.
	 */
	public static AdRect[] getAdRects(Context ctx, Ad ad) {
		Cursor c = getDatabase(ctx).rawQuery("SELECT x, y, width, height, action FROM adRects WHERE adId = ?", new String[] { Long.toString(ad.rowid) });
		
		ArrayList<AdRect> rects = new ArrayList<AdRect>();
		
		while (c.moveToNext()) {
			AdRect r = new AdRect();
			
			r.x = c.getDouble(0);
			r.y = c.getDouble(1);
			r.width = c.getDouble(2);
			r.height = c.getDouble(3);
			r.action = c.getString(4);
			
			rects.add(r);
		}
		
		c.close();
		
		AdRect[] outArray = new AdRect[rects.size()];
		
		return rects.toArray(outArray);
	}
	
	/**
	 * True when the query returns at least one row. Only the first row is read.
	 */
	public static boolean queryHasResults(Context ctx, String query, String[] params) {
		Cursor c = getDatabase(ctx).rawQuery(query, params);
		boolean result = c.moveToFirst();
		c.close();
		
		return result;
	}
	
	/**
	 * Picks an ad with probability bias divided by totalBias, and returns null when the total is 0
	 * or no ads are live. For example, with biases 3, 1, 0 the draw is 0 to 3: draws 0 to 2 fall
	 * below zero after subtracting 3 and give the first ad, and a draw of 3 reaches 0, then -1,
	 * and gives the second. An ad with bias 0 is never picked.
	 */
	public static Ad getNextAd(Context ctx) {
		if (activeAds == null) {
			reload(ctx);
		}
		
		if (totalBias == 0) {
			return null;
		}
		
		if (activeAds.size() == 0) {
			return null;
		}
		
		if (adGenerator == null) {
			adGenerator = new Random();
		}
		int bias = adGenerator.nextInt(totalBias);
		
		for (int i = 0; i < activeAds.size(); i++) {
			Ad ad = activeAds.get(i);
			
			bias -= ad.bias;
			
			if (bias < 0) {
				return ad;
			}
		}
		
		// This is reached only if the running value never drops below zero, which can happen only
		// when some biases are negative.
		return activeAds.get(activeAds.size() - 1);
	}
}
