/*
 * Lists the user's premium downloads from the user database with each row's name, a progress bar
 * while the download is running and a PDF icon for PDF links, and opens a finished item in an
 * outside PDF viewer when tapped. The activity owns one adapter whose cursor is dropped and lazily
 * re-queried on each refresh. Between onStart and onStop a timer asks for that refresh once a
 * second, and the handler moves each request onto the main thread before the adapter is touched.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PremiumDownloads extends ListActivity implements AdapterView.OnItemClickListener {
	/**
	 * The adapter lives for the whole activity, so each refresh swaps its cursor rather than
	 * building a new adapter.
	 */
	DownloadsListAdapter adapter = new DownloadsListAdapter(this);
	Timer timer;
	/**
	 * Created during construction on the main thread, so work posted to it from the timer thread
	 * runs on the thread that owns the list views.
	 */
	Handler handler = new Handler();

	protected void refreshList() {
		adapter.refreshData();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloads);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		TextView nothing = (TextView)findViewById(android.R.id.empty);
		// The text already in the layout's empty view is passed as the fallback when no localized
		// "emptyDownloads" string exists.
		nothing.setText(SyncEngine.localizeString(this, "emptyDownloads", nothing.getText().toString()));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new Timer is needed on each start because a cancelled Timer cannot schedule again.
		timer = new Timer();
		// Refresh the list every second on the UI thread
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask.run executes on the timer's own thread, so the refresh is posted to
				// the handler instead of calling the adapter directly.
				handler.post(new Runnable(){public void run() {adapter.refreshData();}});
				
			}
		}, 0, 1000);
	}
	
	@Override
	protected void onStop() {
		// Stops the refresh loop while the activity is hidden; onStart builds a fresh timer when
		// it returns.
		timer.cancel();
		timer = null;
		super.onStop();
	}

	private class DownloadsListAdapter extends BaseAdapter {
		Cursor downloadsCursor;
		Context ctx;
				
		@Override
		public boolean hasStableIds () {
			return true;
		}
		
		/**
		 * Queries lazily and caches the result until refreshData clears it, so a whole redraw pass
		 * shares one cursor.
		 */
		private Cursor getCursor () {
			if(downloadsCursor == null) {
				// A null lastAttempt becomes 2147483647000 and so sorts above any real timestamp
				// in descending order. With values 5000, null and 9000 the rows come out as null,
				// 9000, 5000. Column indexes used below are 0 rowid, 1 name, 2 amountCompleted, 3
				// totalSize, 4 completed, 5 url.
				downloadsCursor = UserDatabase.getDatabase(PremiumDownloads.this).rawQuery("SELECT rowid as _id, name, amountCompleted, totalSize, completed, url FROM userPremiumDownloads ORDER BY coalesce(lastAttempt,2147483647000) DESC", null);
			}
			return downloadsCursor;
		}
		
		@Override
		public int getCount() {
			return getCursor().getCount();
		}

		@Override
		public Object getItem(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			// Column 0 is the rowid alias _id.
			return c.getInt(0);
		}

		@Override
		public long getItemId(int position) {
			Cursor c = getCursor();
			c.moveToPosition(position);
			return c.getInt(0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = vi.inflate(R.layout.download_item, null);
            
            Cursor c = getCursor();
            c.moveToPosition(position);

            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            tv.setText(c.getString(1));
            
            // A null completed value marks a download that has not finished, which is drawn in
            // gray.
            if(c.isNull(4)) {
            	tv.setTextColor(Color.GRAY);
            }else{
            	tv.setTextColor(Color.BLACK);
            }

            tv = (TextView)v.findViewById(android.R.id.text2);
            tv.setText(c.getString(1));
            if(c.isNull(4)) {
            	tv.setTextColor(Color.GRAY);
            }else{
            	tv.setTextColor(Color.BLACK);
            }
            
            ProgressBar pv = (ProgressBar) v.findViewById(R.id.progress);
            
            // The bar shows only while unfinished and after some amount has been recorded. For 512
            // of 2048 bytes, 512 * 100 / 2048 gives 25; a total of 0 or below shows 0 instead of
            // dividing by zero.
            if(c.isNull(4) && !c.isNull(2)) {
            	long total = c.getLong(3);
	        	pv.setProgress(total > 0 ? (int) (c.getLong(2) * 100 / total) : 0);
            	pv.setVisibility(View.VISIBLE);
            } else {
            	pv.setVisibility(View.GONE);
            }
            
            ImageView iv = (ImageView)v.findViewById(R.id.image);
            // The text after the last dot is the extension, compared case-insensitively:
            // "files/Guide.PDF" yields "PDF", which lowercases to "pdf". A url with no dot yields
            // the whole string as the last part.
            String[] parts = c.getString(5).split("\\.");
            if("pdf".equals((parts[parts.length - 1]).toLowerCase())) {
            	iv.setImageResource(R.drawable.pdf);
            }
            
            return v;
		}
		
        public DownloadsListAdapter(Context ctx) {
			super();
			this.ctx = ctx;
		}
		
		@Override
		protected void finalize () throws Throwable {
			if (downloadsCursor != null)
				downloadsCursor.close();
			super.finalize ();
		}
		
		/**
		 * Closing and nulling the cursor makes the next getCount or getView run the query again,
		 * which notifyDataSetChanged triggers.
		 */
		public void refreshData () {
			if(downloadsCursor != null)
				downloadsCursor.close();
			downloadsCursor = null;
			notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// The id comes from getItemId, so it is the row's rowid.
		Cursor c = UserDatabase.getDatabase(this).rawQuery(
				"SELECT completed, type, localPath FROM userPremiumDownloads WHERE rowid = ?", new String[]{Long.toString(id)});
		if(c.moveToNext()) {
			// Only finished downloads open; taps on unfinished rows do nothing.
			if(!c.isNull(0)){
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					File file = new File(c.getString(2));
			        i.setDataAndType(Uri.fromFile(file),"application/pdf");  
					startActivity(Intent.createChooser(i, "Open PDF:"));
				}catch(Exception e) {
					new AlertDialog.Builder(this)
						.setTitle(SyncEngine.localizeString(this, "pdfApplicationNotFound", "Required Application Not Found"))
						.setMessage(SyncEngine.localizeString(this, "installPdfViewer", "Please make sure you have installed an application to view files of this type."))
						.setNegativeButton(SyncEngine.localizeString(this, "OK", "OK"), null)
						.create().show();
				}
			}
		}
		c.close();
	}
}
