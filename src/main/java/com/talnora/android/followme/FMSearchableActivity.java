/*
 * Runs a free-text search across exhibitors, sessions, speakers, local places, papers and people,
 * and lists the matches with an icon for each kind. A search intent arrives either at creation or
 * through onNewIntent, and both paths call handleIntent, which builds one UNION ALL query and
 * hands its cursor to SearchResultsAdapter. Every row has the same ten columns, with the source
 * rowid copied into exactly one of the six id columns. The adapter finds the non-zero id column,
 * picks the icon and tags the row view with the result kind. onItemClick reads that tag and opens
 * the matching detail screen, passing the row's _id.
 */
package com.talnora.android.followme;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FMSearchableActivity extends ListActivity implements AdapterView.OnItemClickListener{

    /**
     * Column positions in the search query's result: _id, then the six per-kind id columns in
     * order. Positions 7 and 8 are name and description, which the adapter binds by column name
     * instead.
     */
    final int COL_ROWID = 0;
    final int COL_EXHIBITOR = 1;
    final int COL_SCHEDULE = 2;
    final int COL_SPEAKER = 3;
    final int COL_LOCALPLACE = 4;
    final int COL_ABSTRACT = 5;
    final int COL_ATTENDEE = 6;

	/**
	 * Position of the date column, which is non-zero only for schedule rows and holds seconds
	 * since the epoch.
	 */
	final int COL_DATE = 9;

    /**
     * Kind of a result row. It is stored as a view tag so the click handler does not have to
     * re-read the cursor.
     */
    private enum ResultType {unknown, exhibitor, schedule, speaker, localPlace, paper, attendee };



	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.search_results);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		// The title comes from SyncEngine's localization, looked up with the key Search.
		actionBar.setText(SyncEngine.localizeString(this, "Search"));

		handleIntent(getIntent());

        getListView().setOnItemClickListener(this);
	}

	@Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent keeps getIntent in step with the search just delivered to
        // this existing instance.
        setIntent(intent);
        handleIntent(intent);
    }


	private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            /*
             * Searches all content tables for the query text
             */
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Doubling each single quote lets the text sit inside the quoted LIKE patterns below.
            // Upper-casing matches the upper() applied to the searched columns; booth numbers are
            // compared as stored.
            query = query.replaceAll("'", "''").toUpperCase().trim();

            // Each branch copies rowid into _id and into its own id column, zeroes the others, and
            // shortens the description with substr plus an ellipsis. The inner joins limit the
            // exhibitor branch to exhibitors linked to a booth, and DISTINCT folds an exhibitor
            // with several matching booths into one row. Schedules carry an empty description and
            // their date. The ORDER BY applies to the whole union, so all kinds are interleaved
            // alphabetically by name.
            Cursor c = FMDatabase.getDatabase(this).rawQuery(
                    "SELECT DISTINCT exhibitors.rowid as _id, exhibitors.rowid as exhibitorId, 0 as scheduleId, 0 as speakerId, 0 as localPlaceId, 0 as abstractId, 0 as peopleId, name as name, substr(description,0,30) || '...' as description, 0 as date FROM exhibitors"
                            + " INNER JOIN boothExhibitors ON exhibitors.rowid = boothExhibitors.exhibitorId"
                            + " INNER JOIN booths ON boothExhibitors.boothId = booths.rowid"
                            + " WHERE upper(exhibitors.name) LIKE '%" + query + "%' OR upper(exhibitors.description) LIKE '%" + query + "%' OR booths.number LIKE '%" + query + "%'" +
                            " UNION ALL" +
                            " SELECT DISTINCT schedules.rowid as _id, 0 as exhibitorId, schedules.rowid as scheduleId, 0 as speakerId, 0 as localPlaceId, 0 as abstractId, 0 as peopleId, sessions.title as name, '' as description, schedules.date as date FROM schedules"
                            + " INNER JOIN sessions ON sessions.rowid = schedules.sessionId"
                            + " WHERE upper(sessions.title) LIKE '%" + query + "%' OR upper(sessions.description) LIKE '%" + query + "%'" +
                            " UNION ALL" +
                            " SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, rowid as speakerId, 0 as localPlaceId, 0 as abstractId, 0 as peopleId, name as name, bio as description, 0 as date FROM speakers"
                            + " WHERE upper(name) LIKE '%" + query + "%' OR upper(bio) LIKE '%" + query + "%'" +
                            " UNION ALL" +
                            " SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, 0 as speakerId, rowid as localPlaceId, 0 as abstractId, 0 as peopleId, name as name, substr(description,0,30) || '...' as description, 0 as date FROM localPlaces"
                            + " WHERE upper(name) LIKE '%" + query + "%' OR upper(description) LIKE '%" + query + "%'" +
                            " UNION ALL" +
                            " SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, 0 as speakerId, 0 as localPlaceId, rowid as abstractId, 0 as peopleId, name as name, substr(authors,0,30) || '...' as description, 0 as date FROM papers"
                            + " WHERE upper(name) LIKE '%" + query + "%' OR upper(keywords) LIKE '%" + query + "%' OR upper(authors) LIKE '%" + query + "%'" +
                            " UNION ALL" +
                            " SELECT DISTINCT rowid as _id, 0 as exhibitorId, 0 as scheduleId, 0 as speakerId, 0 as localPlaceId, 0 as abstractId, rowid as peopleId, name as name, substr(title,0,30) || '' as description, 0 as date FROM people"
                            + " WHERE upper(name) LIKE '%" + query + "%' OR upper(company) LIKE '%" + query + "%'" +
                            " ORDER BY name", null);

            // Binds name to text1 and description to text2 of each item; the adapter then adds the
            // icon and, for sessions, the date.
            setListAdapter(new SearchResultsAdapter(this, R.layout.search_result_item, c,
                    new String[]{"name", "description"},
                    new int[]{android.R.id.text1, android.R.id.text2}));
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag set in getView says which table the id came from. The id is the row's _id, the
        // rowid in that table, and it is passed as a long extra named id.
        ResultType type = (ResultType)view.getTag(R.id.description);

        // A row of unknown kind matches no case, so tapping it does nothing.
        switch (type){
            case exhibitor:
                Intent exhibitorIntent = new Intent (this, ExhibitorDetail.class);
                exhibitorIntent.putExtra("id", id);
                startActivity(exhibitorIntent);
                break;
            case schedule:
                Intent eventIntent = new Intent(this, EventDetail.class);
                eventIntent.putExtra("id", id);
                startActivity(eventIntent);
                break;
            case speaker:
                Intent speakerIntent = new Intent(this, SpeakerDetailHTML.class);
                speakerIntent.putExtra("id", id);
                startActivity(speakerIntent);
                break;
            case localPlace:
                Intent placeIntent = new Intent(this, LocalPlaceDetail.class);
                placeIntent.putExtra("id", id);
                startActivity(placeIntent);
                break;
            case paper:
                Intent paperIntent = new Intent(this, AbstractDetail.class);
                paperIntent.putExtra("id", id);
                startActivity(paperIntent);
                break;
            case attendee:
                Intent attendeeIntent = new Intent(this, PersonDetail.class);
                attendeeIntent.putExtra("id", id);
                startActivity(attendeeIntent);
                break;
        }

    }

    /**
     * Extends plain column binding with an icon and, for sessions, a formatted start time, and
     * records each row's kind on its view.
     */
    public class SearchResultsAdapter extends SimpleCursorAdapter {
        Context ctx;
        
        public SearchResultsAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
        	super(ctx, layout, c, from, to);
            this.ctx = ctx;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// The superclass moves the cursor to this position before binding, so getCursor below
        	// reads the same row.
        	View view = super.getView(position, convertView, parent);

            ImageView iv = (ImageView) view.findViewById(R.id.image);
            ResultType type = ResultType.unknown;

            // Only a branch's own id column can be non-zero, so the first positive column in this
            // order identifies the source table.
            if(getCursor().getInt(COL_EXHIBITOR)>0){
                type = ResultType.exhibitor;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.exhibitor));
            }
            else if(getCursor().getInt(COL_SCHEDULE)>0){
                type  =ResultType.schedule;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.events));

                TextView tv = (TextView) view.findViewById(android.R.id.text2);

                SimpleDateFormat timeFormatter;
                // The pattern follows the device's 12- or 24-hour setting. Each pattern has its
                // own localizable key with a built-in fallback.
                boolean militaryTime = DateFormat.is24HourFormat(getApplicationContext());

                if (militaryTime) {
                    timeFormatter = new SimpleDateFormat(
                            SyncEngine.localizeString(getApplicationContext(),
                                    "androidEventsDateTimeFormatString24", "MMMM d 'at' HH:mm"));
                }
                else {
                    timeFormatter = new SimpleDateFormat(
                            SyncEngine.localizeString(getApplicationContext(),
                                    "androidEventsDateTimeFormatString", "MMMM d 'at' h:mm a"));
                }

                // Formatting in the show's time zone shows session times as local to the show,
                // whatever zone the device is in.
                timeFormatter.setTimeZone(FMDatabase.getTimeZone(FMSearchableActivity.this));
                // Stored seconds are scaled to milliseconds. This text replaces the empty
                // description that the superclass bound.
                tv.setText(timeFormatter.format(new Date(getCursor().getLong(COL_DATE)*1000)));
            }
            else if(getCursor().getInt(COL_SPEAKER)>0){
                type = ResultType.speaker;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.speakers));
            }
            else if(getCursor().getInt(COL_LOCALPLACE)>0){
                type = ResultType.localPlace;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.highrise));
            }
            else if(getCursor().getInt(COL_ABSTRACT)>0){
                type = ResultType.paper;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.document_border));
            }
            else if(getCursor().getInt(COL_ATTENDEE)>0){
                type = ResultType.attendee;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.user_faded));
            }

            // The tag is set on every call, so a recycled view never keeps the kind of the row it
            // showed before.
            view.setTag(R.id.description, type);

        	return view;
        }
    }	
}
