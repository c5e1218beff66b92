/*
 * Builds and shows the detail page for one exhibitor. onCreate reads the exhibitor row by the
 * local rowid passed in the intent, and runs separate queries for scheduled sessions, handouts,
 * booths, videos, attributes, products and categories. It fills an HTML template with the results
 * and loads it into the web view. Links clicked in the page come back through
 * shouldOverrideUrlLoading, which opens the map, event, notes or survey screens or toggles the
 * visited mark. Between onStart and onStop the activity listens for download changes, so
 * downloadsChanged can refresh each handout's spinner and chevron. The static handleHandoutAction
 * offers open, download or email for a single handout.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

import net.sf.jtpl.Template;

import org.json.JSONException;

/**
 * Receives action bar presses, where index 0 toggles the bookmark, and download change
 * notifications. Everything it shows depends on the state set up in onCreate.
 */
public class ExhibitorDetail extends HTMLView implements ActionBar.ActionBarOnItemPressedListener, DownloadsManager.DownloadListener{
    /**
     * Local rowid of the exhibitor, taken from the "id" extra. It binds every per-exhibitor query
     * except the sessions query, which matches by server id.
     */
    long exhibitorId;
    /**
     * Server-side id, read from column 6 of the exhibitor row in onCreate. It keys the bookmark,
     * visited and download records in UserDatabase, the logged actions, and the links built for
     * notes, map and survey.
     */
    String exhibitorServerId;
    /**
     * Image set as a handout's chevron src once its download is complete. Handouts not yet
     * downloaded get an empty src instead.
     */
    private String chevronUrl = "file:///android_asset/chevron.png";

    /**
     * Item id of the only options menu entry. onPrepareOptionsMenu relies on that entry sitting at
     * index 0.
     */
    final int MENU_BOOKMARK = Menu.FIRST;

    /**
     * Created together with the activity, so it posts to the activity's UI thread.
     * downloadsChanged uses it to run its web view calls there.
     */
    Handler handler = new Handler();

    /**
     * Encodes HTML special characters in values placed into the template. A null input passes
     * through as null.
     */
    private static String escapeHtml(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Resolves the "exhibitor" parameter, a server id, to the local rowid and returns an intent
     * for this screen carrying it as "id". Example: a parameter matching rowid 7 yields an intent
     * with id 7.
     */
    public static Intent handleExhibitorAction(final Context ctx, HashMap<String, String> parameters) {
        SQLiteDatabase db = FMDatabase.getDatabase(ctx);
        Cursor c = db.rawQuery("SELECT rowid FROM exhibitors WHERE serverId = ?", new String[] { parameters.get("exhibitor") });

        Intent i = null;
        // When no exhibitor matches, null is returned so the caller can skip opening the screen.
        if (!c.moveToFirst()) return i;

        i = new Intent(ctx, ExhibitorDetail.class);
        i.putExtra("id", c.getLong(0));
        c.close();

        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar.setText(SyncEngine.localizeString(this, "Exhibitor"));
        actionBar.setOnItemPressedListener(this);

        Bundle extras = getIntent().getExtras();
        // A missing "id" extra reads as 0, because getLong falls back to 0.
        exhibitorId = extras.getLong("id");
        String exhibitorIdString = Long.toString(exhibitorId);

        SQLiteDatabase db = FMDatabase.getDatabase(this);
        // Later code reads these columns by index, so their order matters: 0 name, 1 description,
        // 2 website, 3 phone, 4 logoURL, 5 email, 6 serverId, 7 contactName, 8 contactTitle, 9
        // fax, 10 rowId.
        Cursor exhibitor = db.query(
                "exhibitors",
                new String[] {
                        "name",
                        "description",
                        "website",
                        "phone",
                        "logoURL",
                        "email",
                        "serverId",
                        "contactName",
                        "contactTitle",
                        "fax",
                        "rowId"
                },
                "rowid=?",
                new String[] { exhibitorIdString },
                null,
                null,
                null
        );
        // Assumes the row exists. The cursor stays open until the end of onCreate because the
        // template code reads it column by column.
        exhibitor.moveToFirst();
        exhibitorServerId = exhibitor.getString(6);
        // The right action bar button starts with the filled or empty favorite icon, matching the
        // stored bookmark. toggleBookmark later replaces the button in slot 0.
        if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
            actionBar.addRightButton(this.getResources().getDrawable(R.drawable.favorite_selected_ab));
        } else {
            actionBar.addRightButton(this.getResources().getDrawable(R.drawable.favorite_ab));
        }

        System.out.println("Found Exhibitor with serverId " + exhibitor.getString(6));

        Cursor events = db.rawQuery(
                "SELECT schedules.rowid, sessions.title, schedules.date " +
                        "FROM sessions " +
                        "INNER JOIN schedules " +
                        "ON schedules.sessionId = sessions.rowId " +
                        "WHERE schedules.exhibitorServerId = ?",
                new String[] { exhibitor.getString(6) }
        );
        System.out.println("Found " + events.getCount() + " events");

        // Only handouts visible right now are returned. The current time in seconds is bound
        // twice, so a handout appears only after holdUntil and before removeAfter, and a NULL
        // bound means no limit. Example: at time 1000, holdUntil 900 with removeAfter 1200 passes,
        // while removeAfter 1000 does not.
        Cursor exhibitorHandouts = db.rawQuery(
                "SELECT exhibitorHandouts.permalink as permalink, " +
                        "exhibitorHandouts.name as name, " +
                        "exhibitors.serverId as exId, " +
                        "exhibitorHandouts.serverId as id " +
                        "FROM exhibitorHandouts " +
                        "INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid " +
                        "WHERE exhibitorHandouts.exhibitorId = ? " +
                        "AND (holdUntil IS NULL OR holdUntil < ?) " +
                        "AND (removeAfter IS NULL OR removeAfter > ?) " +
                        "ORDER BY exhibitorHandouts.name",
                new String[] { exhibitorIdString, Long.toString(new Date().getTime()/1000), Long.toString(new Date().getTime()/1000) }
        );

        // Booths linked to the exhibitor, with each place's name and rowid. Rows are sorted by
        // place name, then booth number.
        Cursor exhibitorBooths = db.rawQuery(
                "SELECT booths.number," +
                        " places.name," +
                        " places.rowid," +
                        " booths.rowid " +
                        "FROM boothExhibitors " +
                        "INNER JOIN booths ON boothExhibitors.boothId = booths.rowid " +
                        "INNER JOIN places ON places.rowid = booths.placeId " +
                        "WHERE boothExhibitors.exhibitorId=? " +
                        "ORDER BY places.name, booths.number",
                new String[] { exhibitorIdString } );

        // Only mp4 videos are listed, sorted by name. The duration column is formatted as seconds
        // further down.
        Cursor exhibitorVideos = db.rawQuery(
                "SELECT permalink, name, duration, thumbnail " +
                        "FROM exhibitorVideos " +
                        "WHERE format = 'mp4' AND exhibitorId = ? " +
                        "ORDER BY name",
                new String[] { exhibitorIdString }
        );

        // Only visible attributes where both name and value are present, so the template never
        // receives an empty pair.
        Cursor attribs = db.rawQuery(
                "SELECT name, value " +
                        "FROM exhibitorAttributes " +
                        "WHERE exhibitorId = ? AND visible = 1 AND value IS NOT NULL AND name IS NOT NULL",
                new String[] { exhibitorIdString }
        );

        Cursor products = db.rawQuery(
                "SELECT serverId, name, description, image_url " +
                        "FROM products " +
                        "WHERE exhibitorId = ?",
                new String[] { exhibitorIdString }
        );

        // Category names come through the link table. The query is bound with the row's rowId
        // column (index 10), the same value as exhibitorId.
        Cursor categories = db.rawQuery(
                "SELECT c.name " +
                "FROM exhibitorCategories ec, categories c " +
                "WHERE ec.exhibitorId = ? " +
                "AND ec.categoryId = c.rowId",
                new String[] { exhibitor.getString(10) }
        );

        setTimedAction("Exhibitor Detail");
        setTimedId(exhibitorServerId);

        try {
            // The page source is a localized HTML string, and its stylesheet reference is pointed
            // at the bundled exhibitor.css.
            String src = SyncEngine.localizeString(this, "Localized Exhibitor HTML");
            src = src.replaceAll("style.css", "file:///android_asset/exhibitor.css");
            // Collects jQuery calls that hide disabled sections or mark the visited state. They
            // are injected as one script just before </body>, so they run after the page markup
            // has been parsed.
            StringBuilder removals = new StringBuilder();

            // Each feature flag here defaults to off except exhibitorNotes, which stays shown
            // unless it is explicitly disabled.
            if (!SyncEngine.isFeatureEnabled(this, "showExhibitorBookmark", false)) {
                removals.append("$('#bookmark').hide();");
            }

            // The visited marker is hidden when the feature is off. When the feature is on and a
            // visit is already recorded, it gets the visited class, which toggleVisited later adds
            // or removes.
            if (!SyncEngine.isFeatureEnabled(this, "showExhibitorVisited", false)) {
                removals.append("$('#visited').hide();");
            } else if (UserDatabase.isExhibitorVisited(this, exhibitorServerId)) {
                removals.append("$('#visited').addClass('visited');");
            }

            if (!SyncEngine.isFeatureEnabled(this, "locateExhibitorOnMap", false)) {
                removals.append("$('#map').hide();");
            }

            if (!SyncEngine.isFeatureEnabled(this, "addExhibitorToSchedule", false)) {
                removals.append("$('#addToSchedule').hide();");
            }

            if (!SyncEngine.isFeatureEnabled(this, "exhibitorNotes", true)) {
                removals.append("$('#notes').hide();");
            }
            // The page is only modified when at least one call was collected, so an empty script
            // tag is never added.
            if (removals.toString().length() > 0) {
                src = src.replace("</body>", "<script type=\"text/javascript\">" + removals.toString() + "</script></body>");
            }
            if (SyncEngine.getShowRecord(this).has("exhibitor_survey_id")) {
                src = src.replaceFirst(
                        "</ul>",
                        "<li><a href=\"rateExhibitor://exhibitor=" + exhibitorServerId + "\" id=\"rateExhibitor\"><div class=\"starSmall\"></div>"
                            + SyncEngine.localizeString(this, "Rate Exhibitor")
                            + "</a></li></ul>"
                );
            }
            // The template works by assigning variables and then parsing named blocks. A block
            // appears in the output only if it is parsed, and each parse of a nested block emits
            // one copy. That is how every list below gets one entry per cursor row.
            Template tpl = new Template(src);

            tpl.assign("SERVERID", exhibitorServerId);
            tpl.assign("URLSCHEME", getString(R.string.fm_shortcode));
            tpl.assign("SPINNERURL", "file:///android_asset/spinner.gif");

            tpl.assign("CHEVRONURL", chevronUrl);
            tpl.assign("JQUERYURL", "file:///android_asset/jquery.js");

            // For the logo, the cached local file is used when it exists. Otherwise the remote URL
            // is used and caching starts, so a later visit can use the local copy.
            if (!exhibitor.isNull(4)) {
                Uri localPath = ImageCaching.localURLForURL(this, exhibitor.getString(4), false);
                if (localPath != null) {
                    tpl.assign("LOGOSRC", localPath.toString());
                } else {
                    tpl.assign("LOGOSRC", exhibitor.getString(4));
                    ImageCaching.cacheURL(this, exhibitor.getString(4), null);
                }
                tpl.parse("main.logo");
            }

            // The name is shown unless a cached logo exists and the show record has
            // hide_name_with_logo. In that case NAME is set to the empty string.
            if (exhibitor.getString(0) != null) {
                if (ImageCaching.localURLForURL(this, exhibitor.getString(4), false) == null) {
                    tpl.assign("NAME", escapeHtml(exhibitor.getString(0)));
                } else if (!SyncEngine.getShowRecord(this).has("hide_name_with_logo")) {
                    tpl.assign("NAME", escapeHtml(exhibitor.getString(0)));
                } else {
                    tpl.assign("NAME", "");
                }
            }
            if (exhibitor.getString(1) != null && exhibitor.getString(1).length() > 0) {
                tpl.assign("DESCRIPTION", Utils.convertPlainTextToHtml(this, exhibitor.getString(1)));
                tpl.parse("main.about");
            }
            if (exhibitor.getString(2) != null && exhibitor.getString(2).length() > 0) {
                String website = exhibitor.getString(2);
                if (!website.startsWith("http")) { website = "http://" + website; }
                tpl.assign("WEBSITEURL", escapeHtml(website));
                tpl.assign("WEBSITE", escapeHtml(website.replaceAll("http://", "")));
                tpl.parse("main.website");
            }
            if (exhibitor.getString(3) != null && exhibitor.getString(3).length() > 0) {
                // Spaces are stripped from the phone number; for example, "12 34 56" becomes
                // "123456".
                tpl.assign("PHONE", escapeHtml(exhibitor.getString(3).replaceAll(" ", "")));
                tpl.parse("main.phone");
            }
            if (exhibitor.getString(5) != null && exhibitor.getString(5).length() > 0) {
                tpl.assign("EMAIL", escapeHtml(exhibitor.getString(5)));
                tpl.parse("main.email");
            }
            // Contact, title and fax each have their own block, and each appears only when its
            // column is non-null and non-empty.
            if (!exhibitor.isNull(7) && exhibitor.getString(7).length() > 0) {
                tpl.assign("CONTACTNAME", escapeHtml(exhibitor.getString(7)));
                tpl.parse("main.contact");
            }
            if (!exhibitor.isNull(8) && exhibitor.getString(8).length() > 0) {
                tpl.assign("CONTACTTITLE", escapeHtml(exhibitor.getString(8)));
                tpl.parse("main.title");
            }
            if (!exhibitor.isNull(9) && exhibitor.getString(9).length() > 0) {
                tpl.assign("FAX", escapeHtml(exhibitor.getString(9)));
                tpl.parse("main.fax");
            }
            // Each attribute row emits one entry. The enclosing block is parsed only if at least
            // one row was seen, so an empty section is left out. The same pattern is used for
            // events, videos, booths, handouts and products.
            boolean hasAttribs = false;
            while (attribs.moveToNext()) {
                hasAttribs = true;
                tpl.assign("ATTRIBUTE_NAME", escapeHtml(attribs.getString(0)));
                tpl.assign("ATTRIBUTE_VALUE", escapeHtml(attribs.getString(1)));
                tpl.parse("main.attributes.attribute");
            }
            if (hasAttribs) {
                tpl.parse("main.attributes");
            }
            boolean hasEvents = false;
            while (events.moveToNext()) {
                hasEvents = true;
                tpl.assign("EVENTID", events.getString(0));
                // Schedule dates are stored in seconds and multiplied by 1000 for Date. The entry
                // text is the session title, " @ ", and the formatted day, date and time.
                CharSequence date = DateFormat.format("EEEE, MMM dd h:mmaa", new Date(events.getLong(2) * 1000));
                tpl.assign("EVENTNAME", escapeHtml(events.getString(1) + " @ " + date));
                tpl.parse("main.events.event");
            }

            if (hasEvents) {
                tpl.parse("main.events");
            }

            // Uses the row count instead of a flag, with the same effect: the outer categories
            // block is parsed only when rows exist.
            if (categories.getCount() > 0) {
                while (categories.moveToNext()) {
                    tpl.assign("CATEGORYNAME", escapeHtml(categories.getString(0)));
                    tpl.parse("main.categories.category");
                }
                tpl.parse("main.categories");
            }

            boolean hasVideos = false;
            while (exhibitorVideos.moveToNext()) {
                hasVideos = true;
                tpl.assign("VIDEOURL", exhibitorVideos.getString(0));
                tpl.assign("VIDEOTHUMB", exhibitorVideos.getString(3));
                tpl.assign("VIDEOOVERLAY", "file:///android_asset/play_overlay.png");
                tpl.assign("VIDEONAME", escapeHtml(exhibitorVideos.getString(1)));

                // Durations over 60 seconds put whole minutes first. Example: 135 gives 135/60 = 2
                // and 135%60 = 15, shown as "2m 15s". Exactly 60 stays "60s" because the test is
                // strictly greater than 60.
                String durationString = "";
                int duration = exhibitorVideos.getInt(2);
                if (duration > 60) {
                    int minutes = duration / 60;
                    duration = duration % 60;
                    durationString += Integer.toString(minutes) + "m ";
                }
                durationString += Integer.toString(duration) + "s";
                tpl.assign("VIDEODURATION", durationString);
                tpl.parse("main.videos.video");
            }
            if (hasVideos) {
                tpl.parse("main.videos");
            }

            // Booth text is "place: number" when the place has a name, otherwise just the number.
            // Example: place "Hall A" with booth 12 gives "Hall A: 12". The place and booth rowids
            // go into PLACEID and BOOTHID.
            boolean hasBooths = false;
            while (exhibitorBooths.moveToNext()) {
                hasBooths = true;
                String boothName = "";
                if (!exhibitorBooths.isNull(1)) {
                    boothName += exhibitorBooths.getString(1);
                    boothName += ": ";
                }
                boothName += exhibitorBooths.getString(0);
                tpl.assign("BOOTH", escapeHtml(boothName));
                tpl.assign("PLACEID", exhibitorBooths.getString(2));
                tpl.assign("BOOTHID", exhibitorBooths.getString(3));
                tpl.parse("main.booths.booth");
            }
            if (hasBooths) {
                tpl.parse("main.booths");
            }

            // Each handout entry carries its permalink, name and server id. The server id is the
            // suffix of the chevron_ and spinner_ element ids that handleHandouts and
            // downloadsChanged address.
            boolean hasHandouts = false;
            while (exhibitorHandouts.moveToNext()) {
                hasHandouts = true;
                String name = exhibitorHandouts.getString(1);
                String link = exhibitorHandouts.getString(0);
                exhibitorHandouts.getString(2);
                String id = exhibitorHandouts.getString(3);

                tpl.assign("HANDOUTURL", link);
                tpl.assign("HANDOUTNAME", escapeHtml(name));
                tpl.assign("HANDOUTID", id);
                tpl.assign("HANDOUTIMAGE", "file:///android_asset/pdf.png");
                tpl.parse("main.handouts.handout");
            }
            if (hasHandouts) {
                tpl.parse("main.handouts");
            }

            boolean hasProducts = false;
            while (products.moveToNext()) {
                hasProducts = true;

                tpl.assign("PRODUCTID", products.getString(0));
                tpl.assign("PRODUCTNAME", escapeHtml(products.getString(1)));

                // The image class is set to hidden whether or not an image URL exists. When a URL
                // exists, the cached local path is used if present; otherwise the remote URL is
                // assigned and caching starts.
                if (products.getString(3) != null && products.getString(3).length() > 0) {
                    tpl.assign("PRODUCTIMAGECLASS", "hidden");
                    if (ImageCaching.localPathForURL(this, products.getString(3), false) != null) {
                        tpl.assign("PRODUCTIMAGE", ImageCaching.localPathForURL(this, products.getString(3), false));
                    } else {
                        ImageCaching.cacheURL(this, products.getString(3), null);
                        tpl.assign("PRODUCTIMAGE", products.getString(3));
                    }
                } else {
                    tpl.assign("PRODUCTIMAGE","");
                    tpl.assign("PRODUCTIMAGECLASS", "hidden");
                }

                tpl.parse("main.products.product");
            }
            if (hasProducts) {
                tpl.parse("main.products");
            }

            // The main block is parsed last, after all nested blocks, so out() returns the
            // complete page.
            tpl.parse("main");
            String html = tpl.out();

            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
            // Sets each handout's chevron from the stored download records.
            handleHandouts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        attribs.close();
        products.close();
        categories.close();
        events.close();
        exhibitor.close();
        exhibitorHandouts.close();
        exhibitorBooths.close();
        exhibitorVideos.close();
    }

    // Shows the chevron for handouts that have already been downloaded
    private void handleHandouts() {
        // Selects all of this exhibitor's handouts, without the holdUntil and removeAfter filter
        // used for the page. For each one it looks up a completed download matching both the
        // exhibitor server id and the handout id.
        Cursor exhibitorHandouts = FMDatabase.getDatabase(this).rawQuery(
                "SELECT exhibitorHandouts.serverId as id, " +
                        "exhibitorHandouts.name " +
                        "FROM exhibitorHandouts " +
                        "INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid " +
                        "WHERE exhibitorHandouts.exhibitorId = ?  " +
                        "ORDER BY exhibitorHandouts.name",
                new String[] { Long.toString(exhibitorId) }
        );

        while (exhibitorHandouts.moveToNext()) {
            Cursor c = UserDatabase.getDatabase(this).rawQuery(
                    "SELECT * FROM userDownloads WHERE completed = 1 AND owningServerId = ? AND id = ?",
                    new String[] { exhibitorServerId, exhibitorHandouts.getString(0) }
            );
            // For a completed download the chevron image is set. Otherwise its src is cleared so
            // no chevron shows.
            if (c.moveToFirst()) {
                webView.loadUrl("javascript:$('#chevron_" + exhibitorHandouts.getString(0) + "').attr('src', '" + chevronUrl + "')");
                continue;
            }
            webView.loadUrl("javascript:$('#chevron_" + exhibitorHandouts.getString(0) + "').attr('src', '')");
        }
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, final String url) {
        System.out.println(url);
        if (url.startsWith("booth://")) {
            String[] parts = url.substring("booth://".length()).split(":");
            long boothId = Long.parseLong(parts[1]);
            long placeId = Long.parseLong(parts[0]);
            Intent i = new Intent(this, TileMap.class);
            i.putExtra("id", placeId);
            i.putExtra("selectedExhibitorId", exhibitorServerId);
            i.putExtra("initialBoothId", boothId);
            startActivity(i);
            UserDatabase.logAction(this, "Locate Exhibitor on Map", exhibitorServerId);
            return true;
        } else if (url.startsWith("event://")) {
            String[] parts = url.substring("event://".length()).split(":");
            System.out.println("Passing eventId of " + parts[0]);
            long eventId = Long.parseLong(parts[0]);
            Intent i = new Intent(this, EventDetail.class);
            i.putExtra("id", eventId);
            startActivity(i);
            return true;
        } else if (url.startsWith("rateExhibitor://")) {
            url.substring("rateExhibitor://".length()).split(":");
            StringBuilder newurl = new StringBuilder();
            newurl.append(getString(R.string.fm_shortcode));
            try {
              newurl.append("://survey?survey=" + SyncEngine.getShowRecord(this).getString("exhibitor_survey_id"));
            } catch (JSONException e) {
              e.printStackTrace();
              return true;
            }
            newurl.append("&otherId=" + exhibitorServerId);
            return super.shouldOverrideUrlLoading(view, newurl.toString());
        } else if (url.startsWith("ift11://")) {
            toggleVisited();
            return true;
        } else if (url.startsWith(getString(R.string.fm_shortcode) + "://toggleVisit")) {
            toggleVisited();
            return true;
        } else if (url.startsWith(getString(R.string.fm_shortcode) + "://notes")) {
            // The notes screen receives the server id as linkedId, the local rowid, and the type
            // "exhibitor".
            Intent i = new Intent(this, Notes.class);
            i.putExtra("linkedId", exhibitorServerId);
            i.putExtra("exhibitorId", exhibitorId);
            i.putExtra("type", "exhibitor");
            startActivity(i);
            return true;
        } else {
            // Any other URL is left to the base class.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // There is a single menu item. onPrepareOptionsMenu sets its title to match the current
        // bookmark state each time the menu is shown.
        menu.add(0, MENU_BOOKMARK, 0, SyncEngine.localizeString(this, "Bookmark", "Bookmark"));
        return true;
    }

    /**
     * Flips the stored bookmark and then re-reads it, so the action bar icon reflects what was
     * actually stored.
     */
    private void toggleBookmark() {
        UserDatabase.toggleExhibitorBookmark(this, exhibitorServerId);
        if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
            actionBar.setRightButton(this.getResources().getDrawable(R.drawable.favorite_selected_ab), 0);
        } else {
            actionBar.setRightButton(this.getResources().getDrawable(R.drawable.favorite_ab), 0);
        }
    }

    /**
     * Flips the stored visit and re-reads it, like toggleBookmark. The page's #visited element is
     * then updated through jQuery instead of the action bar.
     */
    private void toggleVisited() {
        UserDatabase.toggleExhibitorVisited(this, exhibitorServerId);
        if (UserDatabase.isExhibitorVisited(this, exhibitorServerId)) {
            webView.loadUrl("javascript:$('#visited').addClass('visited');");
        } else {
            webView.loadUrl("javascript:$('#visited').removeClass('visited');");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case MENU_BOOKMARK:
            toggleBookmark();
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 is retitled to add or remove the bookmark only when the base class allows the
        // menu to show.
        if (super.onPrepareOptionsMenu(menu)) {
            MenuItem bmark = menu.getItem(0);
            if (UserDatabase.isExhibitorBookmarked(this, exhibitorServerId)) {
                bmark.setTitle(SyncEngine.localizeString(this, "Remove Exhibitor Bookmark", "Remove Exhibitor Bookmark"));
            } else {
                bmark.setTitle(SyncEngine.localizeString(this, "Bookmark", "Bookmark"));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onItemPressed(ActionBar actionBar, int index) {
        // Index 0 is the favorite button added in onCreate.
        if (index == 0) {
            toggleBookmark();
        }
    }

    /**
     * Shows a dialog for the handout whose permalink equals url, and returns without a dialog when
     * none matches. A download record with non-null completed gives an Open button, a null
     * completed gives no positive button, and no record gives Download. Email appears when
     * enabled, and Cancel is always present.
     */
    public static void handleHandoutAction(final Context ctx, final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this handout?"));
        Cursor handout = FMDatabase.getDatabase(ctx).rawQuery(
            "SELECT exhibitorHandouts.serverId, " +
                    "exhibitors.serverId, " +
                    "exhibitorHandouts.name, " +
                    "exhibitors.name, " +
                    "exhibitorHandouts.permalink " +
                    "FROM exhibitorHandouts " +
                    "INNER JOIN exhibitors ON exhibitors.rowid = exhibitorHandouts.exhibitorId " +
                    "WHERE permalink = ?",
            new String[] { url }
        );
        if (!handout.moveToFirst()) {
            handout.close();
            return;
        }

        final String handoutId = handout.getString(0);
        final String exhibitorId = handout.getString(1);
        final String handoutName = handout.getString(2);
        final String exhibitorName = handout.getString(3);
        final String permalink = handout.getString(4);

        Cursor dl = UserDatabase.getDatabase(ctx).rawQuery(
            "SELECT completed, rowid, localPath " +
                    "FROM userDownloads " +
                    "WHERE url = ?",
            new String[] { url }
        );

        if (dl.moveToFirst()) {
            if (!dl.isNull(0)) {
                dl.getString(1);
                // The Open action views the stored local path as application/pdf through a
                // chooser. If starting the activity throws, an alert asks the user to install a
                // viewer.
                final String filePath = dl.getString(2);
                builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            UserDatabase.logAction(ctx, "Opening Exhibitor Handout", exhibitorId, handoutId);

                            Intent i = new Intent(Intent.ACTION_VIEW);
                            File file = new File(filePath);
                            i.setDataAndType(Uri.fromFile(file), "application/pdf");
                            ctx.startActivity(Intent.createChooser(i, "Open PDF:"));
                        } catch(Exception e) {
                            new AlertDialog.Builder(ctx)
                                    .setTitle(SyncEngine.localizeString(ctx, "pdfApplicationNotFound", "Required Application Not Found"))
                                    .setMessage(SyncEngine.localizeString(ctx, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
                                    .setNegativeButton(SyncEngine.localizeString(ctx, "OK"), null)
                                    .create()
                                    .show();
                        }
                    }
                });
            }
        } else {
            builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The download step is wrapped in a Runnable so it can run immediately or
                    // after an unlock completes.
                    final Runnable downloader = new Runnable() {
                        @Override
                        public void run() {
                            UserDatabase.logAction(ctx, "Downloading Exhibitor Handout", exhibitorId, handoutId);
                            DownloadsManager.addDownload(ctx, "exhibitorHandout", exhibitorId, exhibitorName, handoutId, handoutName, url);
                        }
                    };

                    // When the feature is locked, the download runs only if the unlock result
                    // lists exhibitorHandouts among the new features. A null list, or one without
                    // that feature, ends without downloading.
                    if (SyncEngine.isFeatureLocked(ctx, "exhibitorHandouts", false)) {
                        SyncEngine.handleUnlock(ctx, "exhibitorHandouts", new SyncEngine.UnlockDelegate() {
                            @Override
                            public void unlockFinished(Boolean success, String[] newFeatures) {
                                if (newFeatures == null) return;

                                for (String feature : newFeatures) {
                                    if ("exhibitorHandouts".equals(feature)) {
                                        downloader.run();
                                    }
                                }
                            }
                        });
                    } else {
                        downloader.run();
                    }
                }
            });
        }
        dl.close();
        // Email defaults to enabled. The mail link has no recipient, a subject of "<handout> from
        // <exhibitor>", and the permalink as body, with each part URI-encoded.
        if (SyncEngine.isFeatureEnabled(ctx, "emailExhibitorHandouts", true)) {
            builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    UserDatabase.logAction(ctx, "Emailing Exhibitor Handout", exhibitorId, handoutId);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("mailto:?subject=" + Uri.encode(handoutName) + "%20from%20" + Uri.encode(exhibitorName) + "&body=" + Uri.encode(permalink)));
                    ctx.startActivity(i);
                }
            });
        }
        builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
        builder.create().show();
    }

    @Override
    protected void onStart() {
        // The listener is registered only while the activity is started, and onStop removes it
        // again.
        DownloadsManager.addListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        DownloadsManager.removeListener(this);
        super.onStop();
    }

    @Override
    public void downloadsChanged() {
        // The work is posted through handler so the web view calls run on the activity's UI
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Handouts are matched to download records by exhibitor server id and handout id.
                // A completed value of 1 hides the spinner and shows the chevron, any other value
                // shows the spinner, and no record hides the spinner.
                Cursor exhibitorHandouts = FMDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
                        "SELECT exhibitorHandouts.serverId as id " +
                                "FROM exhibitorHandouts " +
                                "INNER JOIN exhibitors ON exhibitorHandouts.exhibitorId = exhibitors.rowid WHERE exhibitorHandouts.exhibitorId = ?  " +
                                "ORDER BY exhibitorHandouts.name",
                        new String[] { Long.toString(exhibitorId) }
                );
                while (exhibitorHandouts.moveToNext()) {
                    Cursor c = UserDatabase.getDatabase(ExhibitorDetail.this).rawQuery(
                            "SELECT completed FROM userDownloads WHERE owningServerId = ? AND id = ?",
                            new String[] { exhibitorServerId, exhibitorHandouts.getString(0) }
                    );
                    if (c.moveToNext()) {
                        if (c.getInt(0) == 1) {
                            webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').hide()");
                            webView.loadUrl("javascript:$('#chevron_" + exhibitorHandouts.getString(0) + "').attr('src', '" + chevronUrl + "')");
                        } else {
                            webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').show()");
                        }
                    } else {
                        webView.loadUrl("javascript:$('#spinner_" + exhibitorHandouts.getString(0) + "').hide()");
                    }
                    c.close();
                }
                exhibitorHandouts.close();
            }
        });
    }
}
