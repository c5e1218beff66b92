/*
 * launchUri handles survey and handout links by direct calls and sends every other host to
 * intentForUri, which maps the host and query parameters to an Intent or null. Unknown hosts, and
 * hosts whose handler returns null, open nothing. uriForHost builds links in the same scheme.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.talnora.android.followme.truckworld2012.R;

import java.util.HashMap;

/**
 * Opens the screen that an app link names: <fm_shortcode>://<host>?<key>=<value>&..., the form
 * of the dashboard's buttons and of the links in the app's pages.
 */
public class FMUriLauncher {

	public static void launchUri(Context ctx, Uri uri) {
		String host = uri.getHost();
		HashMap<String, String> params = parameters(uri);
		if ("survey".equals(host)) {
			SurveyDialogFragment survey = SurveyDialogFragment.handleSurveyFragmentAction(ctx, params);
			// A survey shows only when the handler returns a fragment and ctx is a
			// FragmentActivity; from a plain Context nothing is shown.
			if (survey != null && ctx instanceof FragmentActivity) {
				survey.show(((FragmentActivity) ctx).getSupportFragmentManager(), "survey");
			}
		} else if ("handout".equals(host)) {
			// Any other type, or none at all, goes to the event handler.
			if ("exhibitor".equals(params.get("type"))) {
				ExhibitorDetail.handleHandoutAction(ctx, params.get("url"));
			} else {
				EventDetail.handleHandoutAction(ctx, params.get("url"));
			}
		} else {
			Intent intent = intentForUri(ctx, uri);
			// A null intent means the link names no screen, so nothing happens.
			if (intent != null) {
				ctx.startActivity(intent);
			}
		}
	}

	/**
	 * Each key maps to its first value, so ?id=1&id=2 gives "1". Opaque URIs such as mailto:x give
	 * an empty map, since getQueryParameterNames throws on them.
	 */
	private static HashMap<String, String> parameters(Uri uri) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (uri.isHierarchical()) {
			for (String key : uri.getQueryParameterNames()) {
				params.put(key, uri.getQueryParameter(key));
			}
		}
		return params;
	}

	/**
	 * The screen that the link opens, or null when it opens none.
	 */
	static Intent intentForUri(Context ctx, Uri uri) {
		String host = uri.getHost();
		HashMap<String, String> params = parameters(uri);

		if ("settings".equals(host)) {
			return new Intent(ctx, Settings.class);
		} else if ("sync".equals(host)) {
			// A sync link goes through the launch screen with the force_sync and no_delay flags
			// set.
			Intent i = new Intent(ctx, LaunchScreen.class);
			i.putExtra("force_sync", true);
			i.putExtra("no_delay", true);
			return i;
		} else if ("alerts".equals(host)) {
			return new Intent(ctx, Alerts.class);
		} else if ("alert".equals(host)) {
			return AlertDetail.handleAlertAction(ctx, params);
		} else if ("news".equals(host)) {
			return News.handleNewsAction(ctx, params);
		} else if ("messages".equals(host)) {
			return new Intent(ctx, Messages.class);
		} else if ("schedule".equals(host)) {
			return new Intent(ctx, MySchedule.class);
		} else if ("scheduleItem".equals(host)) {
			// For example, scheduleItem?scheduleItem=12 opens EditEvent on rowid 12. A missing or
			// non-numeric value throws NumberFormatException.
			return new Intent(ctx, EditEvent.class).putExtra("id", Long.parseLong(params.get("scheduleItem")));
		} else if ("filters".equals(host)) {
			return new Intent(ctx, FilterSelection.class);
		} else if ("roomSessions".equals(host)) {
			// The id here is parsed as an int, not a long as scheduleItem is.
			return new Intent(ctx, RoomSessionsList.class).putExtra("id", Integer.parseInt(params.get("id")));
		} else if ("speakers".equals(host)) {
			return Speakers.handleSpeakersAction(ctx, params);
		} else if ("people".equals(host)) {
			return new Intent(ctx, People.class);
		} else if ("library".equals(host)) {
			return new Intent(ctx, Library.class);
		} else if ("speaker".equals(host)) {
			return SpeakerDetailHTML.handleSpeakerAction(ctx, params);
		} else if ("documents".equals(host) || "dailies".equals(host)) {
			// documents passes type "document"; dailies passes "daily".
			return new Intent(ctx, ShowDocuments.class).putExtra("type", "documents".equals(host) ? "document" : "daily");
		} else if ("downloads".equals(host) || "premiumDocuments".equals(host)) {
			return new Intent(ctx, PremiumDownloads.class);
		} else if ("events".equals(host)) {
			return Events.handleEventsAction(ctx, params);
		} else if ("entertainment".equals(host)) {
			// The same handler as events, with entertainment=true added to the parameters.
			params.put("entertainment", "true");
			return Events.handleEventsAction(ctx, params);
		} else if ("event".equals(host)) {
			return EventDetail.handleEventAction(ctx, params);
		} else if ("notes".equals(host)) {
			return Notes.handleNotesActivity(ctx, params);
		} else if ("exhibitor".equals(host)) {
			return ExhibitorDetail.handleExhibitorAction(ctx, params);
		} else if ("abstracts".equals(host)) {
			return AbstractsList.handleAbstractsAction(ctx, params);
		} else if ("exhibitors".equals(host)) {
			return Exhibitors.handleExhibitorsAction(ctx, params);
		} else if ("locateMe".equals(host)) {
			return new Intent(ctx, ExhibitorSearchList.class);
		} else if ("places".equals(host)) {
			return new Intent(ctx, Places.class);
		} else if ("products".equals(host)) {
			Intent list = Products.handleProductAction(ctx, params);
			if (list != null) return list;
			// the list needs two products; the dashboard offers the button with one, which opens it
			Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 1", null);
			// No products gives null, so nothing opens; otherwise the first row SQLite returns is
			// used, since there is no ORDER BY.
			Intent only = c.moveToFirst() ? new Intent(ctx, ProductDetail.class).putExtra("id", c.getLong(0)) : null;
			c.close();
			return only;
		} else if ("product".equals(host)) {
			return ProductDetail.handleProductAction(ctx, params);
		} else if ("offers".equals(host)) {
			return SpecialOffers.handleSpecialOffersAction(ctx, params);
		} else if ("offer".equals(host)) {
			// The offer parameter is an ad serverId, turned into the AdEngine rowid that
			// FullScreenAdView reads from its ad extra.
			Cursor c = AdEngine.getDatabase(ctx).rawQuery("SELECT rowid FROM ads WHERE serverId = ?", new String[] { params.get("offer") });
			Intent ad = c.moveToFirst() ? new Intent(ctx, FullScreenAdView.class).putExtra("ad", c.getLong(0)) : null;
			c.close();
			return ad;
		} else if ("pressCenter".equals(host)) {
			return new Intent(ctx, PressCenterList.class);
		} else if ("leads".equals(host)) {
			return new Intent(ctx, Leads.class);
		}
		// Reached for an unknown or missing host.
		return null;
	}

	/**
	 * A link to the host with the app's own scheme.
	 */
	static Uri uriForHost(Context ctx, String host) {
		// Host "alerts" gives <fm_shortcode>://alerts, which intentForUri maps to the Alerts
		// screen.
		return Uri.parse(ctx.getString(R.string.fm_shortcode) + "://" + host);
	}
}
