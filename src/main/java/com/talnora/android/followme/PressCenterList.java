/*
 * Shows press items whose date is already past, newest first, and offers a dialog on tap to open,
 * download or email the chosen item. The list click looks up the item's url, server id and name by
 * rowid and hands them to a static handler that other screens can also call with just a Context.
 * That handler checks the user's download record for the url to decide whether Open, Download or
 * neither is offered, adds an optional Email button, and always adds Cancel.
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
import android.view.View;
import android.widget.AdapterView;

import com.talnora.android.followme.truckworld2012.R;

import java.util.Date;

public class PressCenterList extends TimedListActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	boolean filterFavorites = false;
	
	private void setupPressItemsList () {
		SQLiteDatabase db = FMDatabase.getDatabase (this);
		
		// The date column is compared with the current time in whole seconds (milliseconds /
		// 1000), so only items dated before now are listed.
		Cursor pressItems = db.query("pressItems", new String[]{"rowid as _id", "name"}, "date < ?", new String[]{Long.toString(new Date().getTime() / 1000)}, null, null, "date DESC");
				
		// Column 1 of the cursor, the name, is passed as the alpha column.
		setListAdapter(new PressItemListAdapter (this, R.layout.exhibitor_list_row, pressItems, 1, new String[]{"name"}, new int[] {R.id.caption}));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Press Center");
		
		setContentView(R.layout.press_list);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Press Center"));
		actionBar.setOnItemPressedListener(this);
		
		setupPressItemsList();
		getListView().setOnItemClickListener(this);
	}
	
	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
	}
	
	public void onItemClick (AdapterView<?> parent, final View view, int position, long id) {
		
		SQLiteDatabase db = FMDatabase.getDatabase(this);
		
		Cursor items = db.query("pressItems", new String[]{"url", "serverId", "name"}, "rowid = ?", 
				new String[]{Long.toString(id)}, null, null, null);
		
		// Assumes the rowid from the list still exists; the three columns are read in the order
		// url, serverId, name.
		items.moveToNext();
		
		handlePressItemAction(this, items.getString(0), items.getString(1), items.getString(2));
		items.close();
	}
	
	public static void handlePressItemAction(final Context ctx, final String url, final String serverId, final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		
		builder.setTitle(SyncEngine.localizeString(ctx, "What would you like to do with this press item?"));
		
		// Downloads are matched by url, not by server id.
		Cursor dl = UserDatabase.getDatabase(ctx).rawQuery("SELECT completed, rowid FROM userDownloads WHERE url = ?", new String[]{url});
		if(dl.moveToFirst()) {
			// A download row whose completed is null is still in progress, so no positive button
			// is added and only Email and Cancel remain.
			if(!dl.isNull(0)) {
				final String rowid = dl.getString(1);
				builder.setPositiveButton(SyncEngine.localizeString(ctx, "Open"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UserDatabase.logAction(ctx, "Opening Press Item", serverId);
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The download's rowid is appended to a content URI and left for whatever
						// activity handles ACTION_VIEW on it.
						i.setData(Uri.parse("content://com.talnora.android.followme.truckworld2012/"+rowid));
						ctx.startActivity(i);
					}
				});
			}
		}else {
			builder.setPositiveButton(SyncEngine.localizeString(ctx, "Download"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Runnable downloader = new Runnable() {
						public void run() {
							UserDatabase.logAction(ctx, "Downloading Press Item", serverId);
							// serverId and name are each passed twice, filling two pairs of
							// parameters with the same values.
							DownloadsManager.addDownload(
									ctx,
									"Press Center",
									serverId,
									name, 
									serverId,
									name,
									url);
						}};
					downloader.run();
				}
			});
		}
		dl.close();
        
        // The Email button is present unless the feature is switched off, since the default is
        // true.
        if(SyncEngine.isFeatureEnabled(ctx, "emailPressItems", true)) {
			builder.setNeutralButton(SyncEngine.localizeString(ctx, "Email"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UserDatabase.logAction(ctx, "Emailing Press Item", serverId);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Uri.encode escapes the name and url so spaces, ampersands or question marks
					// cannot break the mailto query string.
					i.setData(Uri.parse("mailto:?subject=" + Uri.encode(name) + "&body=" + Uri.encode(url)));
					ctx.startActivity(i);
				}
			});
        }

		builder.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"), null);
		
		builder.create().show();
	}
	
    private static class PressItemListAdapter extends AlphaSimpleCursorAdapter {
    	
    	public PressItemListAdapter(Context ctx, int layout, Cursor c,
    			int alphaColumn, String[] from, int[] to) {
			super(ctx, layout, c, alphaColumn, from, to);
		}
    }
}
