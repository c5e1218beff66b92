/*
 * Lists one level of the exhibitor category tree: the categories whose parentid equals the
 * parentId extra (0 at the top level), sorted ignoring case. Tapping a category opens this same
 * screen one level deeper if that category has subcategories, and otherwise opens the exhibitor
 * list filtered by it. The "all" button opens exhibitors for the current parent category.
 */
package com.talnora.android.followme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

public class ExhibitorCategories extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener {

    /**
     * 0 stands for the top level. It is used both in the category query and in the all-exhibitors
     * button.
     */
    private long parentId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
		setTimedAction("Exhibitor Categories");

        setContentView(R.layout.exhibitor_categories);

        ActionBar actionBar = (ActionBar)findViewById(R.id.action_bar);
        actionBar.setOnItemPressedListener(this);

        // Tweak the UI a little
        Button all = (Button) findViewById(R.id.allExhibitorsButton);
        all.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%"));
        TextView browse = (TextView) findViewById(R.id.browse);
        browse.setText(SyncEngine.localizeString(this, "Browse by %%Category%%"));

        // Process the extras
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("parentId")) {
            parentId = extras.getLong("parentId");
            // When opened for a subcategory, the button label ends with the category name passed
            // by the caller.
            all.setText(SyncEngine.localizeString(this, "All %%Exhibitors%% in %%Category%% ") + extras.getString("category"));
        }

        getListView().setOnItemClickListener(this);

        // List all the categories
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1,
                FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, name FROM categories WHERE parentid = ? ORDER BY upper(name)",
                new String[] { Long.toString(parentId) }), new String[] { "name" }, new int[] { android.R.id.text1 }));

    }
    
    @Override
    public void onItemPressed(ActionBar actionBar, int index) {
    }
    
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        // Fetching at most one row is enough to test whether the tapped category has children. The
        // id is the category rowid, exposed as _id for the cursor adapter.
        if (FMDatabase.queryHasResults(this, "SELECT rowid FROM categories WHERE parentId = ? LIMIT 0,1",
                new String[] { Long.toString(id) } )) {

            Intent intent = new Intent(this, ExhibitorCategories.class);
            intent.putExtra("parentId", id);
            // The tapped row's text becomes the "category" extra, which the next level shows on
            // its all-exhibitors button.
            intent.putExtra("category", ((TextView) v.findViewById(android.R.id.text1)).getText().toString());
            startActivity(intent);
            l.clearFocus();

        } else {

            Intent intent = new Intent(this, Exhibitors.class);
            intent.putExtra("categoryId", id);
            startActivity(intent);
            l.clearFocus();

        }
    }

    public void allExhibitorsClicked(View v) {

        Intent intent = new Intent(this, Exhibitors.class);
        // Only a positive parentId adds a filter, so at the top level every exhibitor is listed.
        if (parentId > 0) intent.putExtra("categoryId", parentId);
        startActivity(intent);

    }

    
}
