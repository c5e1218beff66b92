/*
 * An Application subclass with one static helper, which asks the package manager for default
 * activities matching a bare intent with the given action.
 */
package com.talnora.android.followme;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FMApplication extends Application {

	/**
	 * True when some installed application handles the action.
	 */
	public static boolean isIntentAvailable(Context ctx, String action) {
		return ctx.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}
}
