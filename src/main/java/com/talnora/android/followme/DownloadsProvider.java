/*
 * Each request looks up the rowid from the URI's last segment among completed userDownloads rows
 * and opens the stored path read-only, while getType maps the file's extension to a MIME type.
 * Query, insert, delete and update do nothing, returning null or 0.
 */
package com.talnora.android.followme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves each finished download as content://<package>/<userDownloads rowid>, so that other
 * applications can open it.
 */
public class DownloadsProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// Nothing to set up; the database is fetched through UserDatabase on each request.
		return true;
	}

	/**
	 * Throws FileNotFoundException for an unknown rowid, one not yet completed, or a NULL
	 * localPath, and openFile passes it on to the caller.
	 */
	private File file(Uri uri) throws FileNotFoundException {
		Cursor c = UserDatabase.getDatabase(getContext()).rawQuery("SELECT localPath FROM userDownloads WHERE rowid = ? AND completed = 1",
				new String[] { uri.getLastPathSegment() });
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null) throw new FileNotFoundException(uri.toString());
		return new File(path);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The requested mode is ignored; the file always opens read-only.
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		try {
			String name = file(uri).getName();
			// Takes the text after the last dot, lower-cased: "7-Guide.PDF" gives "pdf". A name
			// with no dot yields the whole name, which usually maps to no type, giving null.
			return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
