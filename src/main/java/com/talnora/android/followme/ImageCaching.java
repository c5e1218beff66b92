package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * A file cache of images (and other files such as ad landing pages) by URL, in the app's cache
 * folder.
 */
public class ImageCaching {

	private static File cacheFile(Context ctx, String url) {
		try {
			StringBuilder name = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
				name.append(String.format("%02x", b));
			}
			File dir = new File(ctx.getCacheDir(), "images");
			dir.mkdirs();
			return new File(dir, name.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Downloads the URL into the cache, replacing the file only once the whole body has arrived.
	 */
	private static File download(Context ctx, String url) throws IOException {
		File file = cacheFile(ctx, url);
		File tmp = new File(file.getPath() + ".part");
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10 * 1000);
		c.setReadTimeout(60 * 1000);
		InputStream in = c.getInputStream();
		FileOutputStream out = new FileOutputStream(tmp);
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		out.close();
		in.close();
		tmp.renameTo(file);
		return file;
	}

	/**
	 * Starts a background download of the URL into the cache, then runs done (when given).
	 */
	public static void cacheURL(final Context ctx, final String url, final Runnable done) {
		if (url == null || url.length() == 0) return;
		new Thread(new Runnable() {
			public void run() {
				try {
					download(ctx, url);
				} catch (IOException e) {
					System.out.println("Could not cache " + url + ": " + e);
				}
				if (done != null) done.run();
			}
		}, "ImageCaching").start();
	}

	/**
	 * The path of the cached copy of the URL, or null when it is not cached. With download set, a
	 * missing copy is fetched first, on the calling thread.
	 */
	public static String localPathForURL(Context ctx, String url, boolean download) {
		if (url == null || url.length() == 0) return null;
		File file = cacheFile(ctx, url);
		if (!file.exists() && download) {
			try {
				download(ctx, url);
			} catch (IOException e) {
				System.out.println("Could not fetch " + url + ": " + e);
			}
		}
		return file.exists() ? file.getAbsolutePath() : null;
	}

	public static Uri localURLForURL(Context ctx, String url, boolean download) {
		String path = localPathForURL(ctx, url, download);
		return path == null ? null : Uri.fromFile(new File(path));
	}

	/**
	 * A newly decoded Bitmap of the cached image on every call (callers recycle it), or null.
	 */
	public static Bitmap imageForURL(Context ctx, String url, boolean download) {
		String path = localPathForURL(ctx, url, download);
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * A screen image bundled with the app (assets/screens/name), or null when there is none.
	 */
	public static Uri screenImageUri(Context ctx, String name) {
		try {
			ctx.getAssets().open("screens/" + name).close();
			return Uri.parse("file:///android_asset/screens/" + name);
		} catch (IOException e) {
			return null;
		}
	}
}
