/*
 * Each addDownload writes a row in both tables under one rowid, and start runs a thread per rowid,
 * with the running set making sure a rowid is fetched by at most one thread at a time. The thread
 * resets progress, streams the body into a file named after the rowid, updates amountCompleted
 * after every read, and marks both rows completed at the end. Every change reaches the listeners
 * through notifyListeners, which posts to the main looper.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Downloads documents (handouts, press items, show documents, papers) into the app's files. Each
 * download has a userDownloads row, completed NULL until the file is whole, and a
 * userPremiumDownloads row with its progress, which the downloads screen lists. Listeners hear of
 * every change on the UI thread.
 */
public class DownloadsManager {

	/**
	 * Runs on the main thread after a download is added and after each download thread ends,
	 * whether it succeeded or failed.
	 */
	public interface DownloadListener {
		void downloadsChanged();
	}

	/**
	 * Guarded by its own monitor; notifyListeners copies it before calling out, so a listener may
	 * add or remove itself inside downloadsChanged.
	 */
	private static final ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();
	/**
	 * Rowids whose download thread is running; add returning false for a rowid already present is
	 * how start skips duplicates.
	 */
	private static final HashSet<Long> running = new HashSet<Long>();
	/**
	 * Made on the first notification; it targets the main looper whichever thread asks.
	 */
	private static Handler handler;

	public static void addListener(DownloadListener listener) {
		synchronized (listeners) {
			// Adding the same listener twice keeps one entry, so it hears each change once.
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}

	public static void removeListener(DownloadListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private static void notifyListeners() {
		if (handler == null) handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				ArrayList<DownloadListener> current;
				synchronized (listeners) {
					current = new ArrayList<DownloadListener>(listeners);
				}
				for (DownloadListener listener : current) {
					listener.downloadsChanged();
				}
			}
		});
	}

	/**
	 * Records the download at once and fetches the file in the background.
	 */
	public static void addDownload(Context ctx, String type, String owningServerId, String owningName, String id, String name, String url) {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		db.execSQL("INSERT INTO userDownloads (url, type, owningServerId, owningName, id, name) VALUES (?, ?, ?, ?, ?, ?)",
				new Object[] { url, type, owningServerId, owningName, id, name });
		// last_insert_rowid belongs to the connection, so it must run on this database right after
		// the insert to get the new userDownloads rowid.
		Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
		c.moveToFirst();
		long rowid = c.getLong(0);
		c.close();
		// The progress row takes the same rowid, which ties both rows and the file name together.
		db.execSQL("INSERT INTO userPremiumDownloads (rowid, name, url, type, amountCompleted) VALUES (?, ?, ?, ?, 0)", new Object[] { rowid, name, url, type });
		start(ctx.getApplicationContext(), rowid, url);
		notifyListeners();
	}

	/**
	 * Resumes the downloads that did not finish, such as those cut off when the app last stopped.
	 */
	public static void startServiceIfNeeded(Context ctx) {
		// Unfinished rows include ones still downloading; start skips those through the running
		// set.
		Cursor c = UserDatabase.getDatabase(ctx).rawQuery("SELECT rowid, url FROM userDownloads WHERE completed IS NULL", null);
		while (c.moveToNext()) {
			start(ctx.getApplicationContext(), c.getLong(0), c.getString(1));
		}
		c.close();
	}

	private static void start(final Context ctx, final long rowid, final String url) {
		synchronized (running) {
			// The check and the add happen in one synchronized step, so two callers with the same
			// rowid start only one thread.
			if (!running.add(rowid)) return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					download(ctx, rowid, url);
				} catch (Exception e) {
					System.out.println("Download of " + url + " failed: " + e);
				}
				// Removed whether or not the download succeeded, so a later start can retry it.
				synchronized (running) {
					running.remove(rowid);
				}
				notifyListeners();
			}
		}, "Download " + rowid).start();
	}

	private static void download(Context ctx, long rowid, String url) throws Exception {
		SQLiteDatabase db = UserDatabase.getDatabase(ctx);
		// Each attempt starts over at zero, and the file is rewritten from its beginning.
		db.execSQL("UPDATE userPremiumDownloads SET lastAttempt = ?, amountCompleted = 0 WHERE rowid = ?", new Object[] { new Date().getTime(), rowid });

		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10 * 1000);
		c.setReadTimeout(60 * 1000);
		InputStream in = c.getInputStream();
		// getContentLength is -1 when the server sends no length, and that -1 is what gets stored
		// as totalSize.
		db.execSQL("UPDATE userPremiumDownloads SET totalSize = ? WHERE rowid = ?", new Object[] { c.getContentLength(), rowid });

		File dir = ctx.getExternalFilesDir("downloads");
		// getExternalFilesDir returns null when external storage is unavailable; internal files
		// are used then.
		if (dir == null) dir = new File(ctx.getFilesDir(), "downloads");
		dir.mkdirs();
		String name = Uri.parse(url).getLastPathSegment();
		// The rowid prefix keeps apart downloads with the same last segment: rowids 7 and 8 of
		// .../guide.pdf become 7-guide.pdf and 8-guide.pdf.
		File file = new File(dir, rowid + "-" + (name == null ? "download" : name));
		FileOutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int len;
		long done = 0;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
			done += len;
			// One UPDATE per buffer: a 1 MB body read in full 8192-byte chunks gives 128 updates.
			db.execSQL("UPDATE userPremiumDownloads SET amountCompleted = ? WHERE rowid = ?", new Object[] { done, rowid });
		}
		out.close();
		in.close();

		// The path is written only once the file is whole, and DownloadsProvider requires
		// completed = 1, so it never serves a partial file.
		db.execSQL("UPDATE userDownloads SET localPath = ?, completed = 1 WHERE rowid = ?", new Object[] { file.getAbsolutePath(), rowid });
		db.execSQL("UPDATE userPremiumDownloads SET localPath = ?, completed = 1 WHERE rowid = ?", new Object[] { file.getAbsolutePath(), rowid });
	}
}
