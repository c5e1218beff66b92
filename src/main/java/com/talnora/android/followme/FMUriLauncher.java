package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashMap;

/**
 * Opens the screen that an app link names: <fm_shortcode>://<host>?<key>=<value>&..., the form
 * of the dashboard's buttons and of the links in the app's pages.
 */
public class FMUriLauncher {

	public static void launchUri(Context ctx, Uri uri) {
		Intent intent = intentForUri(ctx, uri);
		if (intent != null) {
			ctx.startActivity(intent);
		}
	}

	/**
	 * The screen that the link opens, or null when it opens none.
	 */
	static Intent intentForUri(Context ctx, Uri uri) {
		String host = uri.getHost();
		HashMap<String, String> params = new HashMap<String, String>();
		if (uri.isHierarchical()) {
			for (String key : uri.getQueryParameterNames()) {
				params.put(key, uri.getQueryParameter(key));
			}
		}

		if ("settings".equals(host)) {
			return new Intent(ctx, Settings.class);
		} else if ("sync".equals(host)) {
			Intent i = new Intent(ctx, LaunchScreen.class);
			i.putExtra("force_sync", true);
			i.putExtra("no_delay", true);
			return i;
		}
		return null;
	}

	/**
	 * A link to the host with the app's own scheme.
	 */
	static Uri uriForHost(Context ctx, String host) {
		return Uri.parse(ctx.getString(R.string.fm_shortcode) + "://" + host);
	}
}
