package com.talnora.android.followme;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

	/**
	 * The whole text of a raw resource, read as UTF-8.
	 */
	public static String readRawTextFile(Context ctx, int resId) {
		try {
			InputStream in = ctx.getResources().openRawResource(resId);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Line breaks become <br/>; any markup already in the text, such as links, is kept.
	 */
	public static String convertPlainTextToHtml(Context ctx, String text) {
		return text.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "<br/>");
	}
}
