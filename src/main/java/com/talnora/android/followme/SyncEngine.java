/*
 * Keeps the app's local data in step with its web service and serves the downloaded show settings.
 * sync or autosync stores the context and delegate in static fields and runs doSync on a
 * background thread. doSync checks the server revision, may download a new SQLite database and
 * show config, uploads user activity and applies the reply, and refreshes friends, ads and the
 * version check. It then posts postSync through a Handler to record the sync and call the
 * delegate. The static cancelled flag, set from the progress dialog, is polled between steps. The
 * cached show record drives feature flags, colours, captions and unlock checks.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEngine {
	/**
	 * Context and delegate of the running sync, set by sync and cleared by postSync; several
	 * statements in sendUserInformation and updateFriends write through syncContext rather than
	 * their ctx argument, so those methods rely on a sync having set it.
	 */
	private static Context syncContext;
	private static Delegate syncCallback;
	/**
	 * Created on the first sync or autosync call, so it posts to the looper of that calling
	 * thread; doSync uses it to get back to that thread when it finishes.
	 */
	private static Handler handler;
	/**
	 * Estimate set by downloadDatabase as three times the compressed content length; it stays 0
	 * until a download has connected.
	 */
	private static long databaseSize;
	/**
	 * Carries the picture from the caller's thread, which loads and scales it, to the upload
	 * thread, which compresses it.
	 */
	static Bitmap uploadingBitmap;
	/**
	 * In-memory cache of the show settings JSON; null until getShowRecord or downloadShowConfig
	 * fills it.
	 */
	static JSONObject showRecord;
	private static boolean updateAvailable;
	private static boolean updateRequired;
	/**
	 * Set before each config download attempt so that getShowRecord's default path hits the
	 * network only once; doSync clears it just before forcing a refresh.
	 */
	static boolean hasTriedDownloadingShowConfig;
	/**
	 * Set by the progress dialog's cancel listener and reset at the start of each doSync; the sync
	 * steps poll it between stages and inside their read loops.
	 */
	static boolean cancelled = false;
	private static ProgressDialog progressDialog;
	/**
	 * True when this sync either fetched a new database or found nothing newer on the server;
	 * postSync stores the sync date and version only when it is set.
	 */
	private static boolean downloadedUpdates;
	
	private static ArrayList<SyncLogEntry> syncLog;
	
	/**
	 * Drops the oldest entries until 50 remain. It is called only at the start of sync and
	 * autosync, so entries added during a run can push the list past 50 until the next start.
	 */
	private static void trimSyncLog() {
		if(syncLog != null) {
			while(syncLog.size() > 50) {
				syncLog.remove(0);
			}
		} 
	}
	/**
	 * Creates the list lazily, so logging works before any trim has run.
	 */
	private static void addToSyncLog(String message) {
		if(syncLog == null) syncLog = new ArrayList<SyncLogEntry>();
		syncLog.add(new SyncLogEntry(message));
	}
	/**
	 * Renders every entry oldest first as a UTC timestamp in the form 'Mar 4, 9:05 PM' followed by
	 * the message, with a blank line between entries; returns an empty string when nothing has
	 * been logged.
	 */
	public static String getSyncLog() {
		if(syncLog == null) return "";
		StringBuilder builder = new StringBuilder();

		SimpleDateFormat df = new SimpleDateFormat("MMM d, h:mm a");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		for(SyncLogEntry entry : syncLog) {
			builder.append(df.format(entry.date) + ": " + entry.message + "\n\n");
		}
		
		return builder.toString();
	}
	
	
	private static boolean wasCancelled() {
		return cancelled;
	}
	/**
	 * Told on the handler's thread that a sync has ended, or straight away on the calling thread
	 * when autosync decides no sync is needed.
	 */
	public static interface Delegate {
		public void syncDone();
	}
	/**
	 * Runs on the handler's thread after doSync finishes. The stored last_sync_date and
	 * last_sync_version are what autosync compares against, so a sync that neither downloaded nor
	 * confirmed current data is retried next time. Clearing syncContext afterwards also lets a
	 * late displayProgressDialog runnable bail out.
	 */
	private static Runnable postSync = new Runnable() {
		public void run() {
			if(downloadedUpdates) {
				SharedPreferences prefs = syncContext.getSharedPreferences("Prefs", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("last_sync_date", new Date().getTime());
				try {
					// versionCode is an int widened to long; autosync reads it back with getLong
					// and compares it with the running package's code.
					editor.putLong("last_sync_version", syncContext.getPackageManager().getPackageInfo(syncContext.getPackageName(), PackageManager.GET_META_DATA).versionCode);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				editor.commit();
			}
			
			// The delegate is called before the dialog is dismissed; syncCallback is expected to
			// be non-null here, which sync sets up.
			syncCallback.syncDone();
			syncCallback = null;
			syncContext = null;
			if(progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	};
	/**
	 * Set by checkForUpdate at the end of a sync; autosync clears it before deciding whether to
	 * sync.
	 */
	public static boolean isUpdateAvailable() {
		return updateAvailable;
	}
	public static boolean isUpdateRequired() {
		return updateRequired;
	}
	/**
	 * Sets updateAvailable when the show record's current_android_version exceeds the installed
	 * versionCode, and updateRequired only inside that case, when required_android_version exceeds
	 * it too. Example: installed 12, current 14, required 13 sets both; required 12 sets only
	 * updateAvailable. Missing keys read as 0, which never exceeds a real version. A null show
	 * record throws inside the outer try and is only logged.
	 */
	private static void checkForUpdate(Context ctx) {
		try {
			JSONObject showRecord = getShowRecord(ctx);
			int newestVersion = showRecord.optInt("current_android_version", 0);
			int requiredVersion = showRecord.optInt("required_android_version", 0);
			
			try {
				PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				if(newestVersion > pInfo.versionCode) {
					updateAvailable = true;
					if(requiredVersion > pInfo.versionCode) {
						updateRequired = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading android version: " + exc.toString());
			System.out.println("Exception occurred while downloading android version.");
		}
	}
	public static long getDatabaseSize() {
		return databaseSize;
	}
	/**
	 * Free space on the data partition in whole megabytes. The casts keep block size times block
	 * count in long arithmetic: 4096-byte blocks times 1,048,576 free blocks give 4,294,967,296
	 * bytes, reported as 4096, instead of overflowing an int.
	 */
	public static long getStorageSpace() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		stat.restat(Environment.getDataDirectory().getPath());
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		long megabytesAvailable = bytesAvailable / 1024 / 1024;
		
		return megabytesAvailable;
	}
	/**
	 * Streams the gzipped database from the server and inflates it into tmp.sqlite3 beside the
	 * live database file. It swaps that file in only if the loop ended without cancellation. Any
	 * exception is logged, and a throw before the swap leaves downloadedUpdates false.
	 */
	private static void downloadDatabase(Context ctx) {
		try {
			addToSyncLog("Downloading database");
			URL u = new URL("https://api.sync-host.example/" + ctx.getString(R.string.fm_abbreviation) + "/data/db.sqlite3.gz");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();

			c.setConnectTimeout(10 * 1000 /* milliseconds */);
	        c.setReadTimeout(240 * 1000 /* milliseconds */);
			c.setRequestMethod("GET");
			c.connect();
			
			// Compressed size from the Content-Length header; the progress calculation below
			// compares decompressed bytes against it, and a zero length makes that division throw
			// into the catch.
			int fs = c.getContentLength();
			databaseSize = fs * 3;
			
			FMDatabase.resetDatabase();
			
			File db = FMDatabase.getDatabasePath(ctx);
			db.getParentFile().mkdirs();
			
			// Writing to a separate file means the code itself touches the live database file only
			// after the whole stream has been inflated.
			File dbtmp = new File(db.getParentFile(), "tmp.sqlite3");
			dbtmp.createNewFile();
			FileOutputStream f = new FileOutputStream(dbtmp.getAbsolutePath());
			
			
			InputStream in = c.getInputStream();
			GZIPInputStream gz = new GZIPInputStream(in);		//Get a gzip stream as input
			byte[] buffer = new byte[1024];
			int len1;
			int downloaded = 0;
			while ( (len1 = gz.read(buffer)) > 0 ) {
				f.write(buffer, 0, len1);
				downloaded += len1;
				// Integer division of decompressed bytes by compressed size, scaled by 25 for the
				// 0 to 100 bar. With a 1,000,000-byte download, 2,600,000 inflated bytes give 2,
				// shown as 50.
				int progress = (downloaded / fs);
				// The dialog is made on the UI thread, which may not have run yet
				if(progressDialog != null) progressDialog.setProgress(progress * 25);
				
				if(cancelled == true) {
					break;
				}
			}
			f.close();
			
			if(cancelled == false) {
				downloadedUpdates = true;
				
				// The old file is deleted first because File.renameTo onto an existing file is
				// platform dependent and may not replace it.
				db.delete();
				dbtmp.renameTo(db);
			}
				
			} catch (Exception exc) {
			exc.fillInStackTrace();
			addToSyncLog("Exception occurred while downloading new database: " + exc.toString());
			System.out.println("Exception occurred while downloading database.");
		}
		
	}
	/**
	 * Decides whether a database download is needed by comparing the local shows.currentRevision
	 * with the plain integer the server returns. Example: local 41 with server '42' gives true,
	 * while server '41' gives false. Every doubtful case answers true so the caller downloads: no
	 * local database, cancellation during the read, an unparsable body or any exception such as an
	 * empty shows table.
	 */
	public static boolean serverHasUpdates(Context ctx) {
		try {
			addToSyncLog("Checking for updates: checking for local database");
			SQLiteDatabase db = FMDatabase.getDatabase(ctx);
			if(db != null) {
				addToSyncLog("Checking for updates: pinging server for current revision");
				Cursor version = db.rawQuery("SELECT currentRevision FROM shows LIMIT 1", null);
				version.moveToFirst();
				int localVersion = version.getInt(0);
				version.close();
	
				URL u = new URL("http://api.sync-host.example/" + ctx.getString(R.string.fm_abbreviation) + "/data/currentVersion");
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
	
				c.setConnectTimeout(10 * 1000 /* milliseconds */);
		        c.setReadTimeout(240 * 1000 /* milliseconds */);
				c.setRequestMethod("GET");
				c.connect();
				
				StringBuilder fullJSON = new StringBuilder();
				InputStream in = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len1;
				// Bytes are cast straight to chars, which only suits single-byte text such as
				// digits; parseInt then rejects surrounding whitespace or a newline, which lands
				// in the catch and returns true.
				while ( (len1 = in.read(buffer)) > 0 ) {
					for(int i = 0; i < len1; i++) {
						fullJSON.append((char)buffer[i]);
					}
					if(cancelled == true) {
						return true;
					}
				}
				
				String value = fullJSON.toString();
				int serverVersion = Integer.parseInt(value);

				if(serverVersion > localVersion) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading current version: " + exc.toString());
			System.out.println("Exception occurred while downloading current version.");
			return true;
		}
	}
	/**
	 * True only when the installer package name reported by the PackageManager contains
	 * 'com.google'; when the installer is unknown the name is null and the result is false.
	 */
	public static boolean checkIfMarketAccess(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String installSource = pm.getInstallerPackageName(ctx.getPackageName());
		return (installSource != null && installSource.contains("com.google"));
	}
	/**
	 * Probes for the upperHierarchyTest column: the SELECT throws SQLiteException when the column
	 * does not exist, and only then are both hierarchy columns added.
	 */
	public static void checkForFixedTracks(Context ctx) {
		try {
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT upperHierarchyTest FROM tracks LIMIT 1", null);
			c.close();
		} catch (SQLiteException exc) {
			FMDatabase.getDatabase(ctx).execSQL("ALTER TABLE tracks ADD COLUMN upperHierarchyTest INTEGER");
			FMDatabase.getDatabase(ctx).execSQL("ALTER TABLE tracks ADD COLUMN lowerHierarchyTest INTEGER");
		}
	}
	/**
	 * Writes the two bounds with separate UPDATE statements matched on serverId, so every track
	 * row sharing that serverId gets the same pair.
	 */
	public static void updateTrack(Context ctx, String serverId, int lowerHierarchyTest, int upperHierarchyTest) {
		ContentValues cv = new ContentValues();
		cv.put("lowerHierarchyTest", lowerHierarchyTest);
		cv.put("upperHierarchyTest", upperHierarchyTest);
		FMDatabase.getDatabase(ctx).execSQL("UPDATE tracks SET lowerHierarchyTest = ? WHERE serverId = ?", new String[]{String.valueOf(lowerHierarchyTest), serverId});
		FMDatabase.getDatabase(ctx).execSQL("UPDATE tracks SET upperHierarchyTest = ? WHERE serverId = ?", new String[]{String.valueOf(upperHierarchyTest), serverId});
	}
	/**
	 * Depth-first numbering of the tracks tree. Each child gets a lower bound before its subtree
	 * is numbered and an upper bound after it, and the returned counter is one past the last
	 * number used. Example from startFixTracks with root A holding children B and C: B gets (1,2),
	 * C gets (3,4) and A gets (0,5), so a track lies under A exactly when its bounds fall inside 0
	 * to 5.
	 */
	public static int fixTracks(Context ctx, String parentServerId, int start) {
		// Runs on every recursive call, so the columns exist before any updateTrack, including the
		// root updates in startFixTracks, which come after their fixTracks call.
		checkForFixedTracks(ctx);
		int current = start;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId = ?", new String[]{parentServerId});
		while(c.moveToNext()) {
			int lowerHierarchyTest = current;
			current = fixTracks(ctx, c.getString(0), current + 1);
			int upperHierarchyTest = current;
			updateTrack(ctx, c.getString(0), lowerHierarchyTest, upperHierarchyTest);
			current++;
		}
		return current;
	}
	/**
	 * Numbers each top-level track (null parentServerId) in turn starting at 0, carrying the
	 * counter across roots so separate trees get ranges that do not overlap.
	 */
	public static void startFixTracks(Context ctx) {
		int current = 0;
		Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT serverId FROM tracks WHERE parentServerId IS NULL", null);
		while(c.moveToNext()) {
			int lowerHierarchyTest = current;
			current = fixTracks(ctx, c.getString(0), current + 1);
			int upperHierarchyTest = current;
			updateTrack(ctx, c.getString(0), lowerHierarchyTest, upperHierarchyTest);
			current++;
		}
	}
	/**
	 * Fetches the show settings, joining lines without separators, parses them and only then
	 * writes show.json, so a body that is not valid JSON never replaces the copy on disk. Returns
	 * false on cancellation or any exception; a failure before parsing leaves showRecord as it
	 * was.
	 */
	private static boolean downloadShowConfig(Context ctx) {
		hasTriedDownloadingShowConfig = true;
		try {
			addToSyncLog("Downloading show config");
			URL u = new URL("https://m.event-host.example/" + ctx.getString(R.string.fm_abbreviation) + "/settings/json");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();

			c.setConnectTimeout(10 * 1000 /* milliseconds */);
	        c.setReadTimeout(60 * 1000 /* milliseconds */);
			c.setRequestMethod("GET");
			c.connect();
			
			StringBuilder b = new StringBuilder();
			InputStream in = c.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			
			while(true) {
				String oneLine = br.readLine();
				if(oneLine == null) break;
				b.append(oneLine);
				
				if(cancelled == true) return false;
			}

			String fullString = b.toString();
			showRecord = new JSONObject(fullString);

			FileOutputStream os = new FileOutputStream(new File(ctx.getFilesDir(), "show.json"));
			os.write(fullString.getBytes("UTF-8"));
			os.close();

			return true;
			
		} catch (Exception exc) {
			addToSyncLog("Exception occurred while downloading show config: " + exc.toString());
			System.out.println("Exception occurred while downloading show config: " + exc.toString());
		}
		return false;
	}
	/**
	 * Default lookup: downloads only if nothing is cached in memory and no download has been tried
	 * yet, then falls back to the disk and asset copies.
	 */
	public static JSONObject getShowRecord(Context ctx) {
		return getShowRecord(ctx, true, false);
	}
	/**
	 * Synchronized so the sync thread and UI callers do not load the record at the same time. The
	 * order is network, when forced or when nothing is cached and no attempt was made, then
	 * show.json in the files dir, then cache/show.json in the assets. The result is null if all
	 * three fail.
	 */
	public static synchronized JSONObject getShowRecord(Context ctx, boolean tryToDownload, boolean forceDownload) {
		if(forceDownload || (showRecord == null && !hasTriedDownloadingShowConfig)) {
			downloadShowConfig(ctx);
		}
		if(showRecord == null) {
			try {
				//Try loading from disk
				File f = new File(ctx.getFilesDir(), "show.json");
				
				BufferedReader stream = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
				
				StringBuilder b = new StringBuilder();
				while(true) {
					String oneLine = stream.readLine();
					if(oneLine == null) break;
					// Unlike the network read, the disk and asset reads keep the newlines; either
					// form is valid JSON whitespace.
					b.append(oneLine).append('\n');
				}
				stream.close();
				
				showRecord = new JSONObject(b.toString());
			} catch(Exception exc) {
				addToSyncLog("Exception occurred while loading show config from disk: " + exc.toString());
			}
			
			if(showRecord == null) {
				try {
					//Try loading from the bundled assets
					BufferedReader stream = new BufferedReader(new InputStreamReader(ctx.getAssets().open("cache/show.json"), "UTF-8"));
					
					StringBuilder b = new StringBuilder();
					while(true) {
						String oneLine = stream.readLine();
						if(oneLine == null) break;
						b.append(oneLine).append('\n');
					}
					stream.close();
					
					showRecord = new JSONObject(b.toString());
				} catch(Exception exc) {
					addToSyncLog("Exception occurred while loading show config from cache: " + exc.toString());
				}
			}
		}
		return showRecord;
	}
	static SimpleDateFormat serverDf1;
	static SimpleDateFormat serverDf2;
	static SimpleDateFormat serverDf3;
	/**
	 * Tries three GMT-based patterns in order and returns the first that parses, or null. A value
	 * with slashes, a time and an offset matches the first pattern. Dashes with a time and an
	 * offset fail the first at the dash and match the second. A bare yyyy-MM-dd reaches the third
	 * and yields midnight GMT. The formatters are built on first use and then reused.
	 */
	private static Date dateFromServerString(Context ctx, String date) {
		if(serverDf1 == null) {
			serverDf1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
			serverDf1.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if(serverDf2 == null) {
			serverDf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
			serverDf2.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		if(serverDf3 == null) {
			serverDf3 = new SimpleDateFormat("yyyy-MM-dd");
			serverDf3.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		Date value = null;
		try {
			value = serverDf1.parse(date);
		} catch(Exception exc) {
			try {
				value = serverDf2.parse(date);
			} catch(Exception exc2) {
				try {
					value = serverDf3.parse(date);
				} catch(Exception exc3) {
					value = null;
				}
			}
		}
		return value;
	}
	/**
	 * Loads the picked image and shrinks it so its longer side is at most 1024 pixels. A new
	 * thread then compresses it as 80-quality JPEG and posts it as multipart form data. Example:
	 * 3264 by 2448 gives a scale of 1024/3264, about 0.314, and a 1024 by 768 bitmap. Loading and
	 * scaling run on the caller's thread; a failure there is printed and no thread starts.
	 */
	public static void uploadProfilePicture(final Context context, Uri pictureUri) {
		try {
			uploadingBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), pictureUri);
			
			int biggestSide = Math.max(uploadingBitmap.getWidth(), uploadingBitmap.getHeight());
			if(biggestSide > 1024) {
				float scale = 1024.0f / biggestSide;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				
				uploadingBitmap = Bitmap.createBitmap(uploadingBitmap, 0, 0, uploadingBitmap.getWidth(), uploadingBitmap.getHeight(), matrix, true);
			}

			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						System.out.println("Got bitmap");
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						System.out.println("Compressing");
						uploadingBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
						byte[] data = os.toByteArray();
						os.close();
						
						ByteArrayOutputStream body = new ByteArrayOutputStream();

						// Each part opens with the boundary line, then headers, a blank line and
						// the value, and the closing delimiter adds two trailing dashes; the
						// boundary must match the one named in the Content-Type header below.
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						body.write("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n".getBytes("UTF8"));
						body.write(android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID).getBytes());
						body.write("\r\n".getBytes());
						
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						body.write("Content-Disposition: form-data; name=\"install_id\"\r\n\r\n".getBytes("UTF8"));
						body.write(Installation.id(context).getBytes());
						body.write("\r\n".getBytes());

						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$\r\n".getBytes("UTF8"));
						body.write("Content-Disposition: form-data; name=\"image\"; filename=\"upload.jpg\"\r\nContent-Type: image/jpg\r\n\r\n".getBytes("UTF8"));
						body.write(data);
						body.write("\r\n".getBytes());
						
						body.write("--AaB03xNAbAbAnAbAnsldkANbglkn$$--\r\n\r\n".getBytes("UTF8"));			
						
						byte[] fullBody = body.toByteArray();

						System.out.println("Creating client");
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost("https://m.event-host.example/" + context.getString(R.string.fm_abbreviation) + "/android/uploadProfilePicture");
						
						post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
						post.addHeader("Content-Type", "multipart/form-data; boundary=AaB03xNAbAbAnAbAnsldkANbglkn$$");
						System.out.println("Encoding data");
						post.setEntity(new ByteArrayEntity(fullBody));
						System.out.println("Executing");
						// The response body is not read; only the status code is printed.
						HttpResponse response = client.execute(post);
						System.out.println(response.getStatusLine().getStatusCode());
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
	}
	/**
	 * Keys in the FM_Profile preferences, shared by the upload payload and by the reply handler
	 * that may overwrite the profile.
	 */
	private static String FNAME = "FM_First_Name";
	private static String LNAME = "FM_Last_Name";
	private static String EMAIL = "FM_Email";
	private static String JOBTITLE = "FM_Job_Title";
	private static String COMPANY = "FM_Company";
	private static String PHONE = "FM_Phone";
	private static String TWITTER = "FM_Twitter";
	private static String VERSION = "FM_Profile_Version";
	private static String STATUS = "FM_STATUS";
	
	/**
	 * Synchronous - uploads local information (statistics, ratings, schedule) to the server, if internet connectivity permits
	 */
	public static void sendUserInformation(Context ctx) {
		// The rowid lists record exactly what goes into this payload, so only those rows are
		// deleted or marked synced after a 200 reply; rows written while the request is in flight
		// stay pending for the next run.
		JSONObject fullObject = new JSONObject();
		String jsonSource = null;
		ArrayList<Long> statisticsUploaded = new ArrayList<Long>();
		ArrayList<Long> ratingsUploaded = new ArrayList<Long>();
		ArrayList<Long> unsyncedScheduleItems = new ArrayList<Long>();
		ArrayList<Long> unsyncedExhibitorVisits = new ArrayList<Long>();
		ArrayList<Long> unsyncedExhibitorBookmarks = new ArrayList<Long>();
		ArrayList<Long> unsyncedSurveys = new ArrayList<Long>();
		ArrayList<Long> unsyncedHuntCodes = new ArrayList<Long>();
		

		try {
			addToSyncLog("Updating server information");
			ctx.getSharedPreferences("Prefs", 0);
			
			fullObject.put("device_id", android.provider.Settings.System.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			fullObject.put("install_id", Installation.id(ctx));
			
			fullObject.put("device_model", android.os.Build.MODEL);
			fullObject.put("device_brand", android.os.Build.BRAND);
			fullObject.put("system_version", android.os.Build.VERSION.RELEASE);
			
			SimpleDateFormat dateFormatter = new SimpleDateFormat("yyMMddHHmm");
			dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

			// These maps intern repeated strings to small integers: records carry indices and each
			// map is sent once, as 'sn' and 'i'. Example: actions view, tap, view become 0, 1, 0
			// with sn = {view:0, tap:1}. sidMap is shared by statistic ids, sub ids and rating
			// schedule ids, so one id gets one index everywhere.
			HashMap<String, Integer> stringMap = new HashMap<String, Integer>();
			HashMap<String, Integer> sidMap = new HashMap<String, Integer>();
			
			JSONObject oneStat;

			//Collect user statistics
			JSONArray statistics = new JSONArray();
			Cursor c;
			
			SQLiteDatabase userDatabase = UserDatabase.getDatabase(ctx);
			Cursor stats = userDatabase.rawQuery("SELECT rowid,action,serverId,date,duration,subId FROM userStatistics", null);
			while(stats.moveToNext()) {
				oneStat = new JSONObject();

				statisticsUploaded.add(stats.getLong(0));
				// Rows with a null action are still listed in statisticsUploaded, so they are
				// deleted after a successful upload without being sent.
				if(stats.getString(1) != null) {
					Integer actionIndex = stringMap.get(stats.getString(1));
					if(actionIndex == null) {
						actionIndex = stringMap.size();
						stringMap.put(stats.getString(1), actionIndex);
					}
					oneStat.put("n", actionIndex);
					// Stored dates are Unix seconds; they go out as yyMMddHHmm in GMT, dropping
					// the seconds.
					oneStat.put("d", dateFormatter.format(new Date(stats.getLong(3) * 1000)));
					
					if(!stats.isNull(2)) {
						Integer idIndex = sidMap.get(stats.getString(2));
						if(idIndex == null) {
							idIndex = sidMap.size();
							sidMap.put(stats.getString(2), idIndex);
						}
						oneStat.put("o", idIndex);	
					}
					if(!stats.isNull(5)) {
						Integer subidIndex = sidMap.get(stats.getString(5));
						if(subidIndex == null) {
							subidIndex = sidMap.size();
							sidMap.put(stats.getString(5), subidIndex);
						}
						oneStat.put("i", subidIndex);	
					}
					// Durations of zero or less are left out rather than sent as 0.
					if(stats.getFloat(4) > 0) {
						oneStat.put("s", Float.valueOf(stats.getFloat(4)));
					}
					statistics.put(oneStat);
				}
			}
			stats.close();
			
			//Collect user schedule ratings
			JSONArray ratings = new JSONArray();
			Cursor ratingsc = userDatabase.rawQuery("SELECT rowid, scheduleId, date, rating, q1, q2, q3, q4, q5, comments FROM userScheduleRatings WHERE uploaded = 0", null);
			while(ratingsc.moveToNext()) {
				JSONObject oneRating = new JSONObject();
				oneRating.put("d", dateFormatter.format(new Date(ratingsc.getLong(2) * 1000)));
				Integer idIndex = sidMap.get(ratingsc.getString(1));
				if(idIndex == null) {
					idIndex = sidMap.size();
					sidMap.put(ratingsc.getString(1), idIndex);
				}
				oneRating.put("s", idIndex);
				oneRating.put("r", ratingsc.getInt(3));
				oneRating.put("q1", ratingsc.getInt(4));
				oneRating.put("q2", ratingsc.getInt(5));
				oneRating.put("q3", ratingsc.getInt(6));
				oneRating.put("q4", ratingsc.getInt(7));
				oneRating.put("q5", ratingsc.getInt(8));
				oneRating.put("c", ratingsc.getString(9));
				
				ratings.put(oneRating);
				
				ratingsUploaded.add(ratingsc.getLong(0));
			}
			ratingsc.close();
			
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, name, location, notes, scheduleServerId, exhibitorServerId, date, duration, color, isExternal, isFromServer, isDeleted, serverId FROM userScheduleItems WHERE synced = 0 OR synced is null", null);
			JSONObject oneItem;
			JSONArray scheduleItems = new JSONArray();
			while(c.moveToNext()) {
				oneItem = new JSONObject();
				unsyncedScheduleItems.add(c.getLong(0));
				oneItem.put("n", c.getString(1));
				oneItem.put("l", c.getString(2));
				oneItem.put("not", c.getString(3));
				oneItem.put("ssid", c.getString(4));
				oneItem.put("esid", c.getString(5));
				oneItem.put("date", dateFormatter.format(new Date(c.getLong(6) * 1000)));
				oneItem.put("dur", c.getFloat(7));
				oneItem.put("c", c.getInt(8));
				oneItem.put("ex", c.getInt(9) != 0);
				oneItem.put("s", c.getInt(10) != 0);
				oneItem.put("del", c.getInt(11) != 0);
				// A serverId of 0 means the item has no server id yet, so 'id' is omitted; the
				// reply's new_schedule_ids assigns one.
				if(c.getInt(12) != 0) {
					oneItem.put("id", c.getInt(12));
				}
				scheduleItems.put(oneItem);
			}
			c.close();
			
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, exhibitorServerId, isDeleted FROM userExhibitorTags WHERE synced = 0 OR synced is null", null);
			JSONArray exhibitorBookmarks = new JSONArray();
			while(c.moveToNext()) {
				unsyncedExhibitorBookmarks.add(c.getLong(0));
				oneItem = new JSONObject();
				oneItem.put("esi", c.getString(1));
				oneItem.put("del", c.getInt(2) != 0);
				exhibitorBookmarks.put(oneItem);
			}
			c.close();
			
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, exhibitorServerId, isDeleted FROM userExhibitorVisits WHERE synced = 0 OR synced is null", null);
			JSONArray exhibitorVisits = new JSONArray();
			while(c.moveToNext()) {
				unsyncedExhibitorVisits.add(c.getLong(0));
				oneItem = new JSONObject();
				oneItem.put("esi", c.getString(1));
				oneItem.put("del", c.getInt(2) != 0);
				exhibitorVisits.put(oneItem);
			}
			c.close();

			JSONObject profile = new JSONObject();
			SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", 0);
			profile.put("fn", myPrefs.getString(FNAME, null));
			profile.put("ln", myPrefs.getString(LNAME, null));
			profile.put("e", myPrefs.getString(EMAIL, null));
			profile.put("t", myPrefs.getString(JOBTITLE, null));
			profile.put("c", myPrefs.getString(COMPANY, null));
			profile.put("p", myPrefs.getString(PHONE, null));
			profile.put("tp", myPrefs.getString(TWITTER, null));
			// Sends one more than the stored profile version; the reply handler only overwrites
			// the local profile when the server's pversion is greater than the stored one.
			profile.put("v", myPrefs.getInt(VERSION, 0) + 1);
			profile.put("s", myPrefs.getString(STATUS, null));
			
			JSONArray surveys = new JSONArray();
			// This query matches only synced = 0, whereas the earlier ones also pick up rows where
			// synced is NULL.
			c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, surveyServerId, otherId, date FROM survey_responses WHERE synced = 0", null);
			while(c.moveToNext()) {
				unsyncedSurveys.add(c.getLong(0));
				JSONObject survey = new JSONObject();
				survey.put("sid", c.getString(1));
				survey.put("oid", c.getString(2));
				survey.put("d", dateFormatter.format(new Date(c.getLong(3) * 1000)));
				
				// Answers are linked through the response's rowid and sent ordered by questionId.
				Cursor answers = UserDatabase.getDatabase(ctx).rawQuery("SELECT questionId, value FROM survey_response_answers WHERE surveyId = ? ORDER BY questionId ASC", new String[]{Long.toString(c.getLong(0))});
				JSONArray a = new JSONArray();
				while(answers.moveToNext()) {
					JSONObject oneAnswer = new JSONObject();
					oneAnswer.put("idx", answers.getLong(0));
					oneAnswer.put("v", answers.getString(1));
					a.put(oneAnswer);
				}
				answers.close();
				survey.put("a", a);
				
				surveys.put(survey);
			}	
			c.close();

			fullObject.put("sn", new JSONObject(stringMap));
			fullObject.put("s", statistics);
			fullObject.put("i", new JSONObject(sidMap));
			fullObject.put("r", ratings);
			fullObject.put("p", profile);
			fullObject.put("si", scheduleItems);
			fullObject.put("eb", exhibitorBookmarks);
			fullObject.put("ev", exhibitorVisits);
			fullObject.put("survey", surveys);
			jsonSource = fullObject.toString();
		} catch (JSONException exc) {
			System.out.println();
		}
		
		if(jsonSource != null) {
			try {
				SharedPreferences prefs = ctx.getSharedPreferences("Prefs", 0);
				
				byte[] data = jsonSource.getBytes("UTF-8");
		
				String urlString = "https://m.event-host.example/" +  ctx.getString(R.string.fm_abbreviation) + "/android/update";
				urlString += "?si=" + Integer.toString(prefs.getInt("SI", 0));
				urlString += "&ei=" + Integer.toString(prefs.getInt("EI", 0));
				
				// fmid is added on the first sync ever, when no sync date is stored and the value
				// may be empty, and whenever a non-empty FMID is stored.
				if(prefs.getLong("last_sync_date", -1) < 0 || prefs.getString("FMID", "").length() > 0) {
					urlString += "&fmid=";
					urlString += prefs.getString("FMID", "");
				}

				
				URL u = new URL(urlString);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
	
				c.setConnectTimeout(10 * 1000 /* milliseconds */);
		        c.setReadTimeout(60 * 1000 /* milliseconds */);
				c.setRequestMethod("POST");
				c.addRequestProperty("Content-Type", "application/json");
				c.setDoOutput(true);
				c.setDoInput(true);
				c.connect();
				
				
				OutputStream upload = c.getOutputStream();
				upload.write(data);
				upload.close();
				
				int status = c.getResponseCode();
				// Only a 200 reply marks local rows and applies the server's data; any other
				// status leaves everything pending.
				if(status == 200) {
					StringBuilder b = new StringBuilder();
					BufferedReader stream = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
					while(true) {
						String oneLine = stream.readLine();
						if(oneLine == null) break;
						b.append(oneLine).append('\n');
						
						// Cancelling while the reply is read returns before anything is marked, so
						// the same rows are sent again next time.
						if(cancelled == true) return;
					}
					stream.close();
					
					// Rows are marked before the reply is parsed; if the body then fails to parse,
					// the upload still counts as done and only the server's changes are lost.
					SQLiteDatabase db = UserDatabase.getDatabase(ctx);
					for(Long id : statisticsUploaded) {
						db.execSQL("DELETE FROM userStatistics WHERE rowid=?", new String[] {Long.toString(id)});
					}
					for(Long id : ratingsUploaded) {
						db.execSQL("UPDATE userScheduleRatings SET uploaded = 1 WHERE rowid=?", new String[] {Long.toString(id)});
					}
					
					for(Long uid : unsyncedExhibitorBookmarks) {
						db.execSQL("UPDATE userExhibitorTags SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(uid)});
					}
					for(Long uid : unsyncedExhibitorVisits) {
						db.execSQL("UPDATE userExhibitorVisits SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(uid)});
					}
					for(Long uid : unsyncedScheduleItems) {
						db.execSQL("UPDATE userScheduleItems SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(uid)});
					}
					for(Long uid : unsyncedSurveys) {
						db.execSQL("UPDATE survey_responses SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(uid)});
					}
					for(Long uid : unsyncedHuntCodes) {
						db.execSQL("UPDATE completedGoals SET synced = 1 WHERE rowid = ?", new String[] {Long.toString(uid)});
					}
					
					String jsonString = b.toString();
					
					JSONObject jsonResponse = new JSONObject(jsonString);
					
					//UPDATE SCHEDULE ITEM SERVER IDS
					JSONArray newScheduleIds = jsonResponse.optJSONArray("new_schedule_ids");
					// Ids are matched to rows purely by position, so they are applied only when
					// their count equals the number of items sent.
					if(newScheduleIds != null && newScheduleIds.length() == unsyncedScheduleItems.size()) {
						for(int i = 0; i < unsyncedScheduleItems.size(); i++) {
							db.execSQL("UPDATE userScheduleItems SET synced = 1, serverId = ? WHERE rowid = ?", new String[] {Integer.toString(newScheduleIds.getInt(i)), Long.toString(unsyncedScheduleItems.get(i))});
						}
					}					
					
					//UPDATE SCHEDULE
					JSONArray schedules = jsonResponse.optJSONArray("schedule");
					if(schedules != null) {
						for(int i = 0; i < schedules.length(); i++) {
							JSONObject schedule = schedules.getJSONObject(i);
							// Upserts by scheduleServerId: an existing row is flagged as coming
							// from the server with the reply's deletion state; otherwise a bare
							// row with just the id, flags and a fixed colour value is inserted.
							Cursor existingScheduleItem = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userScheduleItems WHERE scheduleServerId = ?", new String[]{schedule.optString("schedule_id")});
							Integer deleted = schedule.getBoolean("is_deleted") ? 1 : 0;
							if(existingScheduleItem.moveToFirst()) {
								UserDatabase.getDatabase(syncContext).execSQL("UPDATE userScheduleItems SET isFromServer = 1, isDeleted = ?, color= 12607521 WHERE rowid = ?", new Object[]{deleted, existingScheduleItem.getLong(0)});
							} else {
								UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userScheduleItems (scheduleServerId, isFromServer, isDeleted, color) values (?, 1, ?, 12607521)", new Object[]{schedule.optString("schedule_id"), deleted});
							}
							existingScheduleItem.close();
						}
					}		
					//UPDATE CUSTOM SCHEDULE
					schedules = jsonResponse.optJSONArray("custom_schedule");
					if(schedules != null) {
						for(int i = 0; i < schedules.length(); i++) {
							JSONObject schedule = schedules.getJSONObject(i);
							ContentValues values = new ContentValues();
							// Entries whose start cannot be parsed are skipped entirely. The
							// others replace or insert a full row keyed by the server's numeric id
							// and are marked synced, so they are not sent back on the next upload.
							Date dt = dateFromServerString(ctx, schedule.getString("start"));
							if(dt != null) {
								values.put("date", dt.getTime() / 1000);
								values.put("duration", schedule.getInt("minutes_long"));
								values.put("name", schedule.getString("title"));
								values.put("scheduleServerId", schedule.getString("schedule_id"));
								values.put("isExternal", schedule.getBoolean("is_external") ? 1 : 0);
								values.put("location", schedule.getString("location_description"));
								values.put("notes", schedule.getString("notes"));
								values.put("color", schedule.getInt("color"));
								values.put("exhibitorServerId", schedule.getString("exhibitor_id"));
								values.put("synced", 1);
								values.put("isFromServer", 1);
								values.put("isDeleted", schedule.getBoolean("deleted") ? 1 : 0);
								values.put("serverId", schedule.getInt("id"));
								
								Cursor existingItem = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM userScheduleItems WHERE serverId = ?", new String[] {Integer.toString(schedule.getInt("id"))});
								if(existingItem.moveToFirst()) {
									UserDatabase.getDatabase(ctx).update("UserScheduleItems", values, "rowid = ?", new String[]{Long.toString(existingItem.getLong(0))});
								} else {
									UserDatabase.getDatabase(ctx).insert("UserScheduleItems", "", values);
								}
								existingItem.close();
							}
						}
					}		

					UserDatabase.updateBookmarks(syncContext);

					//UPDATE EXHIBITORS BOOKMARKED
					JSONArray exhibitors = jsonResponse.optJSONArray("exhibitors");
					if(exhibitors != null) {

						for(int i = 0; i < exhibitors.length(); i++) {
							JSONObject exhibitor = exhibitors.getJSONObject(i);
							// Bookmarks here and visits below are upserted the same way: keyed by
							// exhibitorServerId, setting isFromServer and the reply's deletion
							// state.
							Cursor existingTag = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userExhibitorTags WHERE exhibitorServerId = ?", new String[]{exhibitor.getString("exhibitor_id")});
							Integer deleted = exhibitor.getBoolean("deleted") ? 1 : 0;

							if(existingTag.moveToFirst()) {
								UserDatabase.getDatabase(syncContext).execSQL("UPDATE userExhibitorTags SET isFromServer = 1, isDeleted = ? WHERE rowid = ?", new Object[]{deleted, existingTag.getLong(0)});
							} else {
								UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userExhibitorTags (exhibitorServerId, isFromServer, isDeleted) values (?, 1, ?)", new Object[]{exhibitor.getString("exhibitor_id"), deleted});
							}
							existingTag.close();
						}
					}

					//UPDATE EXHIBITORS VISITED TAGS
					JSONArray exhibitorsVisited = jsonResponse.optJSONArray("exhibitors_visited");
					if(exhibitorsVisited != null) {
						for(int i = 0; i < exhibitorsVisited.length(); i++) {
							JSONObject exhibitor = exhibitorsVisited.getJSONObject(i);
							Cursor existingTag = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userExhibitorVisits WHERE exhibitorServerId = ?", new String[]{exhibitor.getString("exhibitor_id")});
							Integer deleted = exhibitor.getBoolean("deleted") ? 1 : 0;

							if(existingTag.moveToFirst()) {
								UserDatabase.getDatabase(syncContext).execSQL("UPDATE userExhibitorVisits SET isFromServer = 1, isDeleted = ? WHERE rowid = ?", new Object[]{deleted, existingTag.getLong(0)});
							} else {
								UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userExhibitorVisits (exhibitorServerId, isFromServer, isDeleted) values (?, 1, ?)", new Object[]{exhibitor.getString("exhibitor_id"), deleted});
							}
							existingTag.close();
						}
					}
					
					//UPDATE USER ASSETS
					JSONArray assets = jsonResponse.optJSONArray("assets");
					if(assets != null) {
						for(int i = 0; i < assets.length(); i++) {
							JSONObject a = assets.getJSONObject(i);
							// Assets flagged deleted are removed by serverId; the others update
							// the url of an existing row or insert a new row.
							if(a.has("deleted") && a.getBoolean("deleted")) {
								UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM userAssets WHERE serverId = ?", new String[] {a.getString("id")});
							} else {
								Cursor existingAsset = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userAssets WHERE serverId = ?", new String[] {a.getString("id")});
								if(existingAsset.moveToNext()) {
									UserDatabase.getDatabase(syncContext).execSQL("UPDATE userAssets SET url = ? WHERE rowid = ?", new String[] {a.getString("image_url"), Long.toString(existingAsset.getLong(0))});
								} else {
									UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userAssets (url, serverId) VALUES (?, ?)", new String[] {a.getString("image_url"), a.getString("id")});
								}
							}
						}
					}
					
					SharedPreferences.Editor prefsEditor = prefs.edit();
					prefsEditor.putBoolean("beta", jsonResponse.optBoolean("beta", false));
					prefsEditor.putInt("SI", jsonResponse.optInt("si"));
					prefsEditor.putInt("EI", jsonResponse.optInt("ei"));
					// optString gives an empty string when fm_id is absent, so an empty FMID is
					// stored and the next request omits fmid once a sync date exists.
					prefsEditor.putString("FMID", jsonResponse.optString("fm_id"));
					// Also tags crash reports sent through ACRA's ErrorReporter with the same id.
					ErrorReporter.getInstance().putCustomData("fmid", jsonResponse.optString("fm_id"));
					if(jsonResponse.has("quick_checkin_image_url") && jsonResponse.getString("quick_checkin_image_url") != null) {
						prefsEditor.putString("QuickCheckinImage", jsonResponse.getString("quick_checkin_image_url"));
					}

					
					try {
						
						// Only the abstracts feature gets its own boolean here; the full set of
						// unlocked names is written to FM_Profile further down.
						if(jsonResponse.has("unlocked_features")) {
							JSONObject locked = jsonResponse.getJSONObject("unlocked_features");
							if(locked.optBoolean("abstracts", false)) {
								prefsEditor.putBoolean("abstracts_unlocked", true);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					
					
					
					prefsEditor.commit();
					
					JSONObject newProfile = jsonResponse.optJSONObject("profile");
					SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", 0);
					SharedPreferences.Editor editor = myPrefs.edit();
					int version = jsonResponse.optInt("pversion", 0);
					int curVersion = myPrefs.getInt(VERSION, 0);
					
					// newProfile is read only when the version rises; if pversion is higher but
					// profile is absent, getString throws and the outer catch skips the rest of
					// the reply, messages included.
					if(version > curVersion) {
						editor.putString(FNAME, newProfile.getString("first_name"));
						editor.putString(LNAME, newProfile.getString("last_name"));
						editor.putString(EMAIL, newProfile.getString("email"));
						editor.putString(JOBTITLE, newProfile.getString("title"));
						editor.putString(COMPANY, newProfile.getString("company"));
						editor.putString(PHONE, newProfile.getString("phone"));
						editor.putString(TWITTER, newProfile.getString("twitter_profile"));
						editor.putInt(VERSION, version);
					}
					
					// Rebuilds 'features' as the comma-joined key names of unlocked_features,
					// whatever their values, replacing anything callUnlockAPI had appended.
					// Without that object it becomes empty. Example: {abstracts:true, maps:true}
					// stores 'abstracts,maps' in the order names() returns. isFeatureLocked reads
					// this list.
					StringBuilder featuresb = new StringBuilder();
					JSONObject featuresObject = jsonResponse.optJSONObject("unlocked_features");
					
					if(featuresObject != null) {
						JSONArray features = featuresObject.names();
						
						for(int i = 0; i < features.length(); i++) {
							if(featuresb.length() > 0) featuresb.append(',');
							featuresb.append(features.getString(i));
						}
					}
					
					editor.putString("features", featuresb.toString());
					editor.commit();
					
					//UPDATE USER MESSAGES
					JSONArray messages = jsonResponse.optJSONArray("inbox");
					if(messages != null) {
						for(int i = 0; i < messages.length(); i++) {
							JSONObject message = messages.getJSONObject(i);
							Cursor existingMessage = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM userMessages WHERE serverId = ?", new String[]{message.getString("_id")});

							// Server dates become Unix seconds; an unparsable date makes
							// dateFromServerString return null, and calling getTime on it throws
							// into the outer catch, skipping the remaining messages.
							Long dateLong = dateFromServerString(ctx, message.getString("date")).getTime() / 1000L;
							
							if(existingMessage.moveToFirst()) {
								UserDatabase.getDatabase(syncContext).execSQL("UPDATE userMessages SET fromAttendeeId = ?, date = ?, fromExhibitorId = ?, message = ?, subject = ?  WHERE rowid = ?", new Object[]{message.getString("from_attendee_id"), dateLong, message.getString("from_exhibitor_id"), message.getString("message"), message.getString("subject"), existingMessage.getLong(0)});
							} else {
								UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO userMessages (serverId, fromAttendeeId, date, fromExhibitorId, message, subject) values (?, ?, ?, ?, ?, ?)", new Object[]{message.getString("_id"), message.getString("from_attendee_id"), dateLong, message.getString("from_exhibitor_id"), message.getString("message"), message.getString("subject")});
							}
							existingMessage.close();
						}
					}
				}
			} catch (Exception exc) {
				exc.fillInStackTrace();
				addToSyncLog("Exception occurred while updating server information: " + exc.toString());
			}
		}
		
		
	}
	/**
	 * Posts a fixed body with an empty friends array, identifying the device and install in the
	 * query string, then replaces the local friends table with the server's list.
	 */
	static void updateFriends(Context ctx) {
		JSONObject fullObject = new JSONObject();
		String jsonSource = "{\"friends\":[]}";
		
		addToSyncLog("Updating friends");
		String uid = android.provider.Settings.System.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		try {
			byte[] data = jsonSource.getBytes("UTF-8");
	
			String urlString = "https://m.event-host.example/" +  ctx.getString(R.string.fm_abbreviation) + "/android/friends?device_id=" + uid + "&ts=1";
			urlString += "&install_id=" + Installation.id(ctx);
			
			
			URL u = new URL(urlString);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();

			c.setConnectTimeout(10 * 1000 /* milliseconds */);
	        c.setReadTimeout(60 * 1000 /* milliseconds */);
			c.setRequestMethod("POST");
			c.addRequestProperty("Content-Type", "application/json");
			c.setDoOutput(true);
			c.setDoInput(true);
			c.connect();
			
			
			OutputStream upload = c.getOutputStream();
			upload.write(data);
			upload.close();
			
			int status = c.getResponseCode();
			if(status == 200) {
				StringBuilder b = new StringBuilder();
				BufferedReader stream = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
				while(true) {
					String oneLine = stream.readLine();
					if(oneLine == null) break;
					b.append(oneLine).append('\n');
					
					if(cancelled == true) return;
				}
				stream.close();
				
				String jsonString = b.toString();
				
				JSONObject jsonResponse = new JSONObject(jsonString);

				//UPDATE FRIENDS
				JSONArray newFriends = jsonResponse.optJSONArray("friends");
				if(newFriends != null) {
					// The table is emptied first, so the lookup below only finds rows inserted
					// earlier in this same loop; a repeated id in the reply updates that row
					// instead of adding a second one. The delete runs only when the reply carries
					// a friends array.
					UserDatabase.getDatabase(syncContext).execSQL("DELETE FROM friends WHERE 1");
					for(int i = 0; i < newFriends.length(); i++) {
						JSONObject friend = newFriends.getJSONObject(i);
						Cursor existingFriend = UserDatabase.getDatabase(syncContext).rawQuery("SELECT rowid FROM friends WHERE serverId = ?", new String[] {friend.optString("id")});
						if(existingFriend.moveToFirst()) {
							UserDatabase.getDatabase(syncContext).execSQL("UPDATE friends SET firstName = ?, lastName = ?, title = ?, company = ?, email = ?, twitterProfile = ?, profileImageUrl = ?,profileThumbUrl = ?, status = ?, statusDate = ?, statusExhibitorId = ?, phone = ?, shareSchedule = ?, scheduleSharedByFriend = ?, timeStamp = ? WHERE rowid = ?", new Object[] {friend.optString("first_name"), friend.optString("last_name"), friend.optString("title"), friend.optString("company"), friend.optString("email"), friend.optString("twitter_profile"), friend.optString("profile_image_url"), friend.optString("profile_thumb_url"), friend.optString("status"), friend.optDouble("status_date"), friend.optString("status_exhibitor_id"), friend.optString("phone"), friend.optInt("sending_schedule"), friend.optInt("sharing_schedule"), friend.optInt("ts"), existingFriend.getLong(0)});
						} else {
							UserDatabase.getDatabase(syncContext).execSQL("INSERT INTO friends(firstName, lastName, title, company, email, twitterProfile, profileImageUrl, profileThumbUrl, status, statusDate, statusExhibitorId, phone, shareSchedule, scheduleSharedByFriend, timeStamp, serverId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {friend.optString("first_name"), friend.optString("last_name"), friend.optString("title"), friend.optString("company"), friend.optString("email"), friend.optString("twitter_profile"), friend.optString("profile_image_url"), friend.optString("profile_thumb_url"), friend.optString("status"), friend.optDouble("status_date"), friend.optString("status_exhibitor_id"), friend.optString("phone"), friend.optInt("sending_schedule"), friend.optInt("sharing_schedule"), friend.optInt("ts"), friend.optString("id")});
						}
						existingFriend.close();
					}
				}
			} else {
				// Non-200 replies are logged with their status and leave the friends table
				// unchanged.
				addToSyncLog("Bad response code from server on friend sync: " + c.getResponseCode());
			}
		} catch (Exception exc) {
			exc.fillInStackTrace();
			addToSyncLog("Exception occurred while updating friends information: " + exc.toString());
		}
		
		
	}
	
	/**
	 * Reads a numeric setting from the show record. !(value > 0) also catches NaN, so zero,
	 * negative, NaN, missing keys and a null record, whose exception is caught, all give
	 * defaultValue. Example: forcedSyncHours of -1 makes autosync use 24.
	 */
	public static float positiveFloatNamed(Context ctx, String name, float defaultValue) {
		try {
			JSONObject showRecord = SyncEngine.getShowRecord(ctx);
			float value = (float)showRecord.optDouble(name, defaultValue);
			if(!(value > 0)) {
				value = defaultValue;
			}
			return value;
		} catch(Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Body of the Synchronizer thread. The database download precedes the forced config refresh,
	 * and the user upload, friends, ads and version check follow in that order. Once cancelled is
	 * set, each guarded step after that point is skipped, but timing, logging and the postSync
	 * post still run, so the delegate is still called.
	 */
	private static Runnable doSync = new Runnable() {
		public void run() {
			cancelled = false;
			
			addToSyncLog("Synchronizing");
			UserDatabase.timeAction(syncContext, "Synchronization");
			downloadedUpdates = false;
			if(serverHasUpdates(syncContext) == true) {
				if(!SyncEngine.wasCancelled()) downloadDatabase(syncContext);
				// Cleared so the forced fetch and later default lookups count as a fresh attempt;
				// downloadShowConfig sets it again.
				hasTriedDownloadingShowConfig = false;
				if(!SyncEngine.wasCancelled()) getShowRecord(syncContext, true, true);
			} else {
				// Nothing newer on the server counts as up to date, so postSync still records the
				// sync date.
				downloadedUpdates = true;
			}

			if(!SyncEngine.wasCancelled()) sendUserInformation(syncContext);
			if(!SyncEngine.wasCancelled()) updateFriends(syncContext);
			if(!SyncEngine.wasCancelled()) AdEngine.synchronize(syncContext);
			if(!SyncEngine.wasCancelled()) checkForUpdate(syncContext);
			UserDatabase.stopTimingAction(syncContext, "Synchronization");
			addToSyncLog("Done syncing");
			// Returns to the handler's looper thread for the delegate call and the dialog
			// dismissal.
			handler.post(postSync);
		}
	};
	public static boolean downloadedUpdates() {
		return downloadedUpdates;
	}
	/**
	 * Syncs only when the last recorded sync is older than forcedSyncHours,
	 * FMDatabase.isValidDatabase fails or the app version differs from the recorded one; otherwise
	 * the callback runs at once. Example: with the default 24 hours the window is 86,400,000 ms;
	 * with nothing stored lastSyncDate is -1, so the first test is true.
	 */
	public static void autosync(Context ctx, Delegate callback, boolean displayDialog) {
		trimSyncLog();
		addToSyncLog("Autosyncing");
		
		// Handler() binds to the calling thread's looper, so the first call must come from a
		// thread that has one.
		if(handler == null) {
			handler = new Handler();
		}
		
		SharedPreferences prefs = ctx.getSharedPreferences("Prefs", 0);
		long lastSyncDate = prefs.getLong("last_sync_date", -1);
		long lastSyncVersion = prefs.getLong("last_sync_version", -1);
		long currentVersion = -1;
		long now = new Date().getTime();
		try {
			currentVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Cleared here; checkForUpdate at the end of doSync sets it again if a newer version is
		// listed.
		updateAvailable = false;
		if(lastSyncDate + positiveFloatNamed(ctx, "forcedSyncHours", 24) * 60 * 60 * 1000 < now || !FMDatabase.isValidDatabase(ctx) || lastSyncVersion != currentVersion) {
			sync(ctx, callback, false);
		} else {
			callback.syncDone();
		}
	}
	/**
	 * Returns the server's alert object only the first time its _id is seen, storing that id as
	 * LatestAlertId; a repeated alert or any network or parse failure gives null.
	 */
	public static JSONObject getNewestAlert(Context ctx) {
		try {
			URL u = new URL("http://api.sync-host.example/" + ctx.getString(R.string.fm_abbreviation) + "/data/alert.android.json");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();

			c.setRequestMethod("GET");
			c.connect();
			
			StringBuilder fullJSON = new StringBuilder();
			InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8");
			char[] buffer = new char[1024];
			int len1;
			while ( (len1 = in.read(buffer)) > 0 ) {
				fullJSON.append(buffer, 0, len1);
			}			
			
			String stringValue = fullJSON.toString();
			JSONObject object = new JSONObject(stringValue);
			
			SharedPreferences prefs = ctx.getSharedPreferences("Prefs", 0);
			
			String latestAlert = prefs.getString("LatestAlertId", null);
			if(latestAlert != null && latestAlert.equals(object.getString("_id"))) {
				object = null;
			} else {
				SharedPreferences.Editor pedit = prefs.edit();
				pedit.putString("LatestAlertId", object.getString("_id"));
				pedit.commit();
			}
			
			return object;
		} catch (Exception exc) {
			System.out.println();
		}
		return null;
	}
	/**
	 * Needs the handler that sync creates. The dialog is built later on the handler's thread,
	 * which is why downloadDatabase checks progressDialog for null before updating it.
	 */
	public static void displayProgressDialog() {
		handler.post(new Runnable() {
			public void run() {
				// A sync that finished before this ran has nothing left to show
				if(syncContext == null) return;
				progressDialog = new ProgressDialog(syncContext);

				progressDialog.setMessage(localizeString(syncContext, "Downloading Updates", "Downloading Updates") + "\n" + localizeString(syncContext, "Please wait...", "Please wait...") + "\n" + localizeString(syncContext, "backButtonCancel", "Press back to cancel."));
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(true);
				progressDialog.setMax(100);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Replacing progressDialog with the indeterminate 'Cancelling...' dialog
						// lets postSync dismiss that one when the worker finally stops.
						cancelled = true;
						progressDialog = ProgressDialog.show(syncContext, localizeString(syncContext, "Please wait...", "Please wait..."), localizeString(syncContext, "Cancelling...", "Cancelling..."), true);
					}
					
				});
				progressDialog.show();
			}
		});
	}

	/**
	 * Reads bannerRotationTime from the show record's features, returning 30 when either the key
	 * or the features object is missing.
	 */
	public static long bannerRefreshPeriod(Context ctx) {
		JSONObject showRecord = getShowRecord(ctx);
		JSONObject features = showRecord.optJSONObject("features");
		if(features != null) {
			return features.optLong("bannerRotationTime", 30);
		} else {
			return 30;
		}
	}
	
	/**
	 * A feature is on when features says so, or by defaultValue when the key is absent. If that
	 * gives false but betaFeatures marks it true, the beta flag stored from the last sync reply
	 * decides. Example: features.x=false, betaFeatures.x=true and beta=true give true.
	 */
	public static boolean isFeatureEnabled(Context ctx, String name, boolean defaultValue) {
		JSONObject showRecord = getShowRecord(ctx);
		JSONObject features = showRecord.optJSONObject("features");
		JSONObject betaFeatures = showRecord.optJSONObject("betaFeatures");
		boolean val = defaultValue;
		if(features != null) {
			val = features.optBoolean(name, defaultValue);
		}
		
		if(!val && betaFeatures != null && betaFeatures.optBoolean(name, false)) {
			val = ctx.getSharedPreferences("Prefs", 0).getBoolean("beta", false);
		}
		return val;
	}
	/**
	 * Returns the integer stored under name in features, or defaultColor when either the key or
	 * features is missing.
	 */
	public static int colorNamed(Context ctx, String name, int defaultColor) {
		JSONObject showRecord = getShowRecord(ctx);
		JSONObject features = showRecord.optJSONObject("features");
		if(features != null) {
			return features.optInt(name, defaultColor);
		} else {
			return defaultColor;
		}
	}
	/**
	 * An android-specific buttonOrder inside features.android wins over the shared
	 * features.buttonOrder; with neither, the result is an empty array. Entries come back through
	 * optString, so non-strings become their string form and nulls become empty strings.
	 */
	public static String[] buttonOrder(Context ctx) {
		JSONObject showRecord = getShowRecord(ctx);
		JSONObject features = showRecord.optJSONObject("features");
		JSONObject androidFeatures = features != null ? features.optJSONObject("android") : null;
		JSONArray buttonOrder = null;
		if(androidFeatures != null && androidFeatures.has("buttonOrder")) {
			buttonOrder = androidFeatures.optJSONArray("buttonOrder");
		} else if(features != null && features.has("buttonOrder")) {
			buttonOrder = features.optJSONArray("buttonOrder");
		}
		String[] returnValue;
		if(buttonOrder != null) {
			returnValue = new String[buttonOrder.length()];
			for(int i = 0; i < returnValue.length; i++) {
				returnValue[i] = buttonOrder.optString(i);
			}
		} else {
			returnValue = new String[0];
		}
		
		return returnValue;
	}
	/**
	 * Stores the callback and context in the static fields read by doSync and postSync, then
	 * starts the worker; a second call before postSync runs replaces those fields.
	 */
	public static void sync(Context ctx, Delegate callback, boolean displayDialog) {
		trimSyncLog();
		addToSyncLog("Sync");
		
		if(handler == null) {
			handler = new Handler();
		}
		syncCallback = callback;
		syncContext = ctx;
		
		Thread thread = new Thread(null, doSync, "Synchronizer");
		thread.start();
		// The progress dialog is always shown, whatever displayDialog says
		displayProgressDialog();
	}
	/**
	 * Uses the key itself as the fallback text.
	 */
	public static String localizeString(Context ctx, String original) {
		return localizeString(ctx, original, original);
	}
	/**
	 * Returns the show's custom_captions entry for key when it is non-empty, else original; a null
	 * key returns null. optString yields an empty string for a missing key, which falls through to
	 * original.
	 */
	private static String transmogrifyCaption(Context ctx, String key, String original) {
		if(key != null) {
			JSONObject show = SyncEngine.getShowRecord(ctx);
			if(show != null && show.has("custom_captions")) {
				JSONObject captions = show.optJSONObject("custom_captions");
				String custom = captions.optString(key);
				if(custom != null && custom.length() > 0) {
					return custom;
				}
			}
			return original;
		}
		return key;
	}
	/**
	 * When set, localizeString shifts every ASCII letter 13 places within its case, so applying it
	 * twice restores the text; other characters pass through unchanged.
	 */
	static boolean rot = false;
	/**
	 * Resolves a caption in stages: custom caption override, then a strings-table lookup by that
	 * caption, falling back to the caption itself. Text split on '%%' alternates literals and
	 * tokens: 'Tap %%SCHEME%% now' gives 'Tap ', 'SCHEME', ' now' and puts the shortcode between
	 * the literals. SCHEME, ABOUTSHOW and ALERTCOUNT have fixed expansions, and any other token is
	 * localized recursively. The assembled text goes once more through the caption overrides,
	 * keyed by the whole result.
	 */
	public static String localizeString(Context ctx, String key, String original) {
		String newCaption = transmogrifyCaption(ctx, key, original);
		if(key != null) {
			String localizedVersion = localizedStringResource(ctx, newCaption);
			if(localizedVersion == null || localizedVersion.length() == 0) {
				localizedVersion = newCaption;
			}
			
			
			String[] parts = localizedVersion.split("%%");
			if(parts.length == 1) {
				if(rot) {
					StringBuilder rotted = new StringBuilder();
					for(int i = 0; i < localizedVersion.length(); i++) {
						char c = localizedVersion.charAt(i);
						if(c >= 'a' && c <= 'm') {
							c += 13;
						} else if(c >= 'n' && c <= 'z') {
							c -= 13;
						} else if(c >= 'A' && c <= 'M') {
							c += 13;
						} else if(c >= 'A' && c <= 'Z') {
							c -= 13;
						}
						rotted.append(c);
					}
					localizedVersion = rotted.toString();
				}

				return localizedVersion;
			} else {
				StringBuilder output = new StringBuilder();
				for(int i = 0; i < parts.length; i++) {
					output.append(parts[i]);
					// Odd indices are tokens: this extra increment plus the loop's own step makes
					// each pass consume one literal and the token after it.
					i++;
					
					if(i < parts.length) {
						if("SCHEME".equals(parts[i])) {
							output.append(ctx.getString(R.string.fm_shortcode));
						} else if("ABOUTSHOW".equals(parts[i])) {
							output.append(localizeString(ctx, "About %@").replace("%@", getShowRecord(ctx).optString("name")));
						} else if("ALERTCOUNT".equals(parts[i])) {
							// Counts alerts whose time in seconds is already past and whose
							// android column is non-zero.
							Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT count(*) FROM conferenceAlerts WHERE date < ? and android <> 0", new String[]{Long.toString(new Date().getTime() / 1000)});
							c.moveToFirst();
							output.append(c.getString(0));
							c.close();
						} else {
							output.append(localizeString(ctx, parts[i]));
						}
					}
				}
				
				if(rot) {
					StringBuilder rotted = new StringBuilder();
					for(int i = 0; i < output.toString().length(); i++) {
						char c = output.charAt(i);
						if(c >= 'a' && c <= 'm') {
							c += 13;
						} else if(c >= 'n' && c <= 'z') {
							c -= 13;
						} else if(c >= 'A' && c <= 'M') {
							c += 13;
						} else if(c >= 'A' && c <= 'Z') {
							c -= 13;
						}
						rotted.append(c);
					}
					output = rotted;
				}
				return transmogrifyCaption(ctx, output.toString(), output.toString());
			}
		} else {
			return newCaption;
		}
	}
	/**
	 * Looks up a translated value in four steps and stops at the first hit: this show in the
	 * show's language, this show in English, shared strings (null showAbbreviation) in the show's
	 * language, then shared strings in English. The language comes from language_code and defaults
	 * to en. Returns an empty string when nothing matches or a query fails, which localizeString
	 * treats as untranslated.
	 */
	public static String localizedStringResource(Context ctx, String key) {
		String string = "";
		Cursor c;
		
		String languageCode = "en";
		try {
			try {
				languageCode = SyncEngine.getShowRecord(ctx).getString("language_code");
			} catch (JSONException ex) {

			}

			c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation = ? AND language = ?", new String[]{key, ctx.getString(R.string.fm_abbreviation), languageCode});
			if(c.moveToFirst()) {
				string = c.getString(0);
				c.close();
			} else {
				c.close();
				c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation = ? AND language = 'en'", new String[]{key, ctx.getString(R.string.fm_abbreviation)});
				if(c.moveToFirst()) {
					string = c.getString(0);
					c.close();
				} else {
					c.close();
					c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation is null AND language = ?", new String[]{key, languageCode});
					if(c.moveToFirst()) {
						string = c.getString(0);
						c.close();
					} else {
						c.close();
						c = FMDatabase.getDatabase(ctx).rawQuery("SELECT value FROM strings WHERE name = ? AND showAbbreviation is null AND language = 'en'", new String[]{key});
						if(c.moveToFirst()) {
							string = c.getString(0);
							c.close();
						} else {
							c.close();
							string = "";
						}	
					}
				}	
			} 
		} catch (Exception exc) {
			string = "";
		}
		return string;
	}
	/**
	 * Reads the locked flag from features.locked, using defaultValue when it is absent. A locked
	 * feature counts as unlocked when its exact name appears in the comma-separated features list
	 * in FM_Profile, written by sync replies and callUnlockAPI.
	 */
	public static boolean isFeatureLocked(Context ctx, String name, boolean defaultValue) {
		JSONObject showRecord = getShowRecord(ctx);
		JSONObject features = showRecord.optJSONObject("features");
		boolean val = defaultValue;
		if(features != null) {
			JSONObject locked = features.optJSONObject("locked");
			if(locked != null) {
				val = locked.optBoolean(name, defaultValue);
			}
		}
		if(val) {
			//Feature is locked, check to see if user has it unlocked w/ an access code
			SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", 0);
			if(myPrefs.contains("features")) {
				String[] enabledFeatures = myPrefs.getString("features", "").split(",");
				for(String feature : enabledFeatures) {
					if(feature.equals(name)) {
						return false;
					}
				}
				
			}
		}
		return val;
	}
	/**
	 * Told after the server accepts a code, with the feature names it returned, or null if the
	 * reply listed none.
	 */
	public interface UnlockDelegate {
		void unlockFinished(Boolean success, String[] features);
	}
	
	/**
	 * Sends the code to the unlock endpoint on the calling thread and appends every returned
	 * feature to FM_Profile's list, duplicates included. If result is not OK or anything throws,
	 * handleUnlock shows the code dialog again, so the user is asked until a code works or they
	 * cancel. An OK reply that lacks the wanted feature, or has no features array, still reports
	 * success but shows the 'Code Accepted' notice.
	 */
	public static void callUnlockAPI(Context ctx, String unlockCode, String featureName, UnlockDelegate delegate) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet method = new HttpGet(new URI("https://m.event-host.example/" + ctx.getString(R.string.fm_abbreviation) + "/unlock/" + Uri.encode(unlockCode)) + "?android_id=" + Uri.encode(android.provider.Settings.System.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)));
			HttpResponse response = httpClient.execute(method);
			
			InputStream in = response.getEntity().getContent();
			StringBuilder jsonString = new StringBuilder();
			byte[] buffer = new byte[1024];
			int len1;
			while ( (len1 = in.read(buffer)) > 0) {
				for(int i = 0; i < len1; i++) {
					jsonString.append((char)buffer[i]);
				}
			}
			
			JSONObject result = new JSONObject(jsonString.toString());
			if(result.optString("result").equals("OK")) {
				JSONArray features = result.optJSONArray("features");
				boolean foundFeature = false;
				String[] featuresArray = null;
				if(features != null) {
					//Feature codes were unlocked
					SharedPreferences myPrefs = ctx.getSharedPreferences("FM_Profile", 0);
					String existingFeatures = myPrefs.getString("features", "");
					featuresArray = new String[features.length()];
					for(int i = 0; i < features.length(); i++) {
						String feature = features.getString(i);
						if(existingFeatures.length() > 0) existingFeatures += ",";
						existingFeatures += feature;
						featuresArray[i] = feature;
						if(foundFeature || featureName.equals(feature)) foundFeature = true;
					}
					SharedPreferences.Editor editor = myPrefs.edit();
					editor.putString("features", existingFeatures);
					editor.commit();
				}
				
				if(delegate != null) {
					delegate.unlockFinished(true, featuresArray);
				}
				
				if(!foundFeature) {
					//This is a set of codes, but the one we want wasn't included yet.
					AlertDialog d = new AlertDialog.Builder(ctx)
							.setTitle("Code Accepted")
							.setMessage("The code entered is valid, but did not unlock the feature you were trying to use. If you have another code, please try it.")
							.setNeutralButton("OK", null)
							.create();
							
					d.show();
				}
				return;
			}

		} catch (Exception exc) {
		}
		
		handleUnlock(ctx, featureName, delegate);
	}

	/**
	 * Shows the code entry dialog with the text for lockedFeature:<name>, or the generic
	 * lockedFeature caption when that one comes back empty. The layout's username field is hidden
	 * so only the code field shows, and OK hands the entered text to callUnlockAPI, which can call
	 * back here on failure.
	 */
	public static void handleUnlock(final Context ctx, final String featureName, final UnlockDelegate delegate) {
		String localized = localizeString(ctx, "lockedFeature:" + featureName, "");
		
		if(localized.length() == 0) {
			localized = localizeString(ctx, "lockedFeature", "This feature requires permissions to use. If you have an access code, please enter it below.");
		}

		View textEntryView = LayoutInflater.from(ctx).inflate(R.layout.unlock_dialog, null);
		TextView explanationField = (TextView)textEntryView.findViewById(android.R.id.text1);
		explanationField.setText(localized);
		
		EditText tmp = (EditText)textEntryView.findViewById(R.id.username);
		tmp.setVisibility(View.GONE);
		tmp = (EditText)textEntryView.findViewById(R.id.unlock_code);
		final EditText tv = tmp;
		
		AlertDialog d = new AlertDialog.Builder(ctx)
			.setTitle(localizeString(ctx, "Enter Code"))
			.setView(textEntryView)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String code = tv.getText().toString();
					callUnlockAPI(ctx, code, featureName, delegate);
				}
			})
			.setNegativeButton("Cancel", null)
			.create();
			
			d.show();
	}
	
	/**
	 * Log line stamped with the time it was created.
	 */
	private static class SyncLogEntry {
		public Date date = new Date();
		public String message;
		
		public SyncLogEntry(String message) {
			this.message = message;
		}
	} 
}
