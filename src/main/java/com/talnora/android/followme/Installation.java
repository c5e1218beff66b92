/*
 * The first call writes a random UUID as UTF-8 to the INSTALLATION file in the app's files, and
 * every call reads that file back whole. Later calls therefore return the same string while the
 * file exists, and synchronized keeps two first calls from writing two ids.
 */
package com.talnora.android.followme;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * One id per install: made the first time it is asked for and kept in a file.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	public static synchronized String id(Context ctx) {
		File file = new File(ctx.getFilesDir(), INSTALLATION);
		try {
			if (!file.exists()) {
				FileOutputStream out = new FileOutputStream(file);
				out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
				out.close();
			}
			FileInputStream in = new FileInputStream(file);
			// The array is sized from the file length, and the loop below reads until it is full.
			byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			in.close();
			return new String(bytes, "UTF-8");
		} catch (IOException e) {
			// I/O failures surface as unchecked exceptions to the caller.
			throw new RuntimeException(e);
		}
	}
}
