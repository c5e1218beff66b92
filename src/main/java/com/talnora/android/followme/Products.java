/*
 * Lists all products alphabetically with their names and images, and opens the product detail
 * screen for a tapped row. Each row's image is fetched from its stored url and decoded while the
 * row view is built. The static helper gives an intent for this screen only when the products
 * query returns a row.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class Products extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener {
	
	public static Intent handleProductAction(Context ctx,
			HashMap<String, String> parameters) {
	     	Intent intent = null;
	     	// LIMIT 1,1 skips the first row, so a row, and thus an intent, comes back only when
	     	// the table holds at least two products.
	     	Cursor c = FMDatabase.getDatabase(ctx).rawQuery("SELECT rowid FROM products LIMIT 1,1", null);
	     	if(c.moveToFirst()) {
	     		intent = new Intent(ctx, Products.class);
	     		c.close();
	     	}
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTimedAction("Products");
		
		setContentView(R.layout.exhibitors_list);
		
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText(SyncEngine.localizeString(this, "Products"));
		actionBar.setOnItemPressedListener(this);
		
		TextView nothing = (TextView)findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyProducts", "There are no products available at this time."));
		
		// Column 2, image_url, is read by the adapter for each row's picture.
		Cursor products = FMDatabase.getDatabase(this).query(
			"products", new String[]{"rowid as _id", "name", "image_url"}, null, null, null, null, "name");
		
		setListAdapter(new ProductListAdapter(this, R.layout.product_list_row, products, 
					new String[]{"name"}, new int[]{R.id.title}));
		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long id) {
		Intent i = new Intent(this, ProductDetail.class);
		// The list id is the product rowid, matching the long "id" extra that ProductDetail reads.
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}
		
	private static class ProductListAdapter extends SimpleCursorAdapter {

		public ProductListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass moves the cursor to this position while binding, so getCursor() below
			// reads the same row.
			View view = super.getView(position, convertView, parent);
            Cursor cursor = getCursor();
    		
			ImageView icon = (ImageView)view.findViewById(R.id.product_image);
			
			// Fetch the product image synchronously from its URL
			if (cursor.getString(2) != null) {
				try {
					URL url = new URL(Uri.parse(cursor.getString(2)).toString());
					HttpURLConnection c = (HttpURLConnection)url.openConnection();
					c.setDoInput(true);
					c.connect();
					InputStream is = c.getInputStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					// Errors are only printed, leaving the icon with whatever image the row layout
					// or a recycled view already had.
					icon.setImageBitmap(bitmap);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}		
            
            return view;
		}
	}

}
