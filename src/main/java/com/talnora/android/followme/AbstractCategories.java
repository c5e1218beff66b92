/*
 * Browses papers by category in two levels, narrowed by the optional "category" and "type" extras.
 * Without a category it lists distinct categories; with one it lists that category's
 * subcategories. A tap on a top-level category with subcategories reopens this activity one level
 * deeper, and any other tap opens AbstractsList with the chosen filters. The two String fields
 * carry the extras from onCreate to the click handlers.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

public class AbstractCategories extends TimedListActivity implements AdapterView.OnItemClickListener {

	/**
	 * An empty string means no filter, so the code checks length instead of null throughout.
	 */
	String category = "";
	String type = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstract Categories");
		setContentView(R.layout.abstract_categories);
		ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
		actionBar.setText("Abstracts");
		Button all = (Button)findViewById(R.id.allAbstractsButton);
		all.setText(SyncEngine.localizeString(this, "All Abstracts"));
		TextView browse = (TextView)findViewById(R.id.browse);
		browse.setText(SyncEngine.localizeString(this, "Browse by Category"));
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("category")) {
			category = extras.getString("category");
			// Inside a category the button is relabelled, for example "All Safety", and
			// allAbstractsClicked narrows to that category.
			all.setText(SyncEngine.localizeString(this, "All ") + category);
		}
		if (extras != null && extras.containsKey("type")) {
			type = extras.getString("type");
		}
		getListView().setOnItemClickListener(this);
		Cursor listItems;
		// Four query variants. When a category is set, subcategories are aliased to "category" so
		// the one adapter binding fits every case, and a type further restricts by paperType.
		// GROUP BY yields one row per distinct value, and rowid is aliased to _id as cursor
		// adapters require.
		if (category.length() > 0) {
			if (type.length() > 0) {
				listItems = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, subcategory as category FROM papers WHERE category = ? AND subcategory IS NOT NULL AND paperType = ? GROUP BY subcategory ORDER BY subcategory", new String[]{category, type});
			}
			else {
				listItems = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, subcategory as category FROM papers WHERE category = ? AND subcategory IS NOT NULL GROUP BY subcategory ORDER BY subcategory", new String[]{category});
				
			}
		}
		else if (type.length() > 0) {
			listItems = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, category FROM papers WHERE category IS NOT NULL AND paperType = ? GROUP BY category ORDER BY category", new String[]{type});
		}
		else {
			listItems = FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, category FROM papers WHERE category IS NOT NULL GROUP BY category ORDER BY category", null);
		}
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, listItems, new String[]{"category"}, new int[]{android.R.id.text1});
		setListAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
		// Only the top level decides depth. For example, if COUNT returns 3 for "Safety", this
		// activity reopens with category=Safety; if it returns 0, the abstract list opens
		// directly.
		if (category.length() == 0) {
			Cursor subcats = FMDatabase.getDatabase(getApplicationContext()).rawQuery("SELECT COUNT (subcategory) FROM papers WHERE category = ?",
					new String[]{((TextView)view.findViewById(android.R.id.text1)).getText().toString()});
			// COUNT skips NULL subcategories, so a category whose papers all lack one yields 0
			// and opens the abstract list.
			subcats.moveToFirst();
			if (subcats.getInt(0) > 0) {
				Intent i = new Intent(this, AbstractCategories.class);
				i.putExtra("category", ((TextView)view.findViewById(android.R.id.text1)).getText().toString());
				startActivity(i);
			}
			else {
				Intent i = new Intent(this, AbstractsList.class);
				i.putExtra("category", ((TextView)view.findViewById(android.R.id.text1)).getText().toString());
				startActivity(i);
			}
			subcats.close();
		}
		else {
			// At the second level the tapped text is a subcategory, so both the parent category
			// and the subcategory are passed on.
			Intent i = new Intent(this, AbstractsList.class);
			i.putExtra("category", category);
			i.putExtra("subcategory", ((TextView)view.findViewById(android.R.id.text1)).getText().toString());
			startActivity(i);
		}
	}
	
	/**
	 * Opens the full abstract list, narrowed to the current category only when one is set.
	 */
	public void allAbstractsClicked(View view) {
		Intent i = new Intent(this, AbstractsList.class);
		if (category.length() > 0) i.putExtra("category", category);
		startActivity(i);
	}
	


}
