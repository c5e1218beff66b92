/*
 * Lets the user pick a top-level category and, when it has children, a subcategory from two
 * spinners, and saves the chosen rowids in the FM_Filters preferences. onCreate restores saved
 * choices by matching rowids against freshly queried category lists, each with a No Category entry
 * at index 0. onItemSelected writes new choices by resolving the displayed name back to a rowid,
 * storing -1 for no choice. A new primary choice always resets the saved subcategory to -1.
 * Spinner positions line up with the cats and subcats arrays, which both handlers index.
 */
package com.talnora.android.followme;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talnora.android.followme.truckworld2012.R;

public class FilterSelection extends TimedActivity implements AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemSelectedListener{

	/**
	 * Display names of the spinner entries. Index 0 is the localized No Category entry and the
	 * rest follow UPPER(name) order, so a spinner position indexes straight into the array.
	 */
	String[] cats;
	String[] subcats;
    /**
     * Top-level categories are those whose parentId is 0.
     */
    String parentId;

    static final String PRIMARY_CATEGORY = "FMPrimaryCategory";
    static final String SECONDARY_CATEGORY = "FMSecondaryCategory";

    /**
     * Stays set until the first onItemSelected call, which is ignored whichever spinner raises it.
     */
    boolean firstSelection = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTimedAction("Filters");

        setContentView(R.layout.filter_selection);

		ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
		actionBar.setOnItemPressedListener(this);

        // Lookup previously selected items
        SharedPreferences myPrefs = this.getSharedPreferences("FM_Filters", MODE_PRIVATE);
        // -1 marks no saved choice. selectIndex stays 0, the No Category entry, unless a saved
        // rowid is found.
        int previouslySelectedRowId = -1;
        int selectIndex = 0;
        int previouslySelectedSubIndex = 0;

        if (myPrefs.contains(PRIMARY_CATEGORY)){
            previouslySelectedRowId = myPrefs.getInt(PRIMARY_CATEGORY, -1);
        }

        int previouslySelectedSubId = -1;
        if (myPrefs.contains(SECONDARY_CATEGORY)){
            previouslySelectedSubId = myPrefs.getInt(SECONDARY_CATEGORY, -1);
        }

		Spinner s = (Spinner) findViewById(R.id.spinner1);
        Spinner s2 = (Spinner) findViewById(R.id.spinner2);

        s2.setVisibility(View.INVISIBLE);
        s2.setOnItemSelectedListener(this);


        parentId = "0";

		Cursor mainCats = FMDatabase.getDatabase(FilterSelection.this).query("categories", new String[] { "rowid as _id", "name" },
                "parentId = ?", new String[]{parentId}, null, null, "UPPER(name)");

		// One extra slot holds No Category at index 0, so the first cursor row lands at index 1.
		cats = new String[mainCats.getCount() + 1];
		cats[0] = SyncEngine.localizeString(FilterSelection.this, "No Category");
		int i = 1;
		while(mainCats.moveToNext()) {
            if(previouslySelectedRowId == mainCats.getInt(0)) {
                selectIndex = i;
            }

			cats[i] = mainCats.getString(1);
			i++;
		}

		s.setAdapter(new ArrayAdapter<String>(FilterSelection.this,
                android.R.layout.simple_spinner_item, cats));

        s.setOnItemSelectedListener(this);
        s.setSelection(selectIndex);

        // The subcategory spinner is filled only when the saved primary was found among the
        // top-level categories, and its children are queried by that saved rowid.
        if (selectIndex > 0){
            Cursor subCats = FMDatabase.getDatabase(FilterSelection.this).query("categories", new String[] { "name", "rowid" }, "parentId = ?",
                    new String[]{Integer.toString((previouslySelectedRowId))}, null, null, "UPPER(name)");

            if (subCats.getCount() == 0){
                s2.setVisibility(View.INVISIBLE);
            } else {
                s2.setVisibility(View.VISIBLE);

                subcats = new String[subCats.getCount() + 1];
                subcats[0] = SyncEngine.localizeString(FilterSelection.this, "No Category");

                int j = 1;
                while(subCats.moveToNext()) {
                    // Subcategories are matched by rowid in column 1, so the saved secondary
                    // choice is restored only if it still belongs to this parent.
                    if(previouslySelectedSubId == subCats.getInt(1)) {
                        previouslySelectedSubIndex = j;
                    }

                    subcats[j] = subCats.getString(0);
                    j++;
                }

                s2.setAdapter(new ArrayAdapter<String>(FilterSelection.this,
                        android.R.layout.simple_spinner_item, subcats));

                s2.setOnItemSelectedListener(this);
                s2.setSelection(previouslySelectedSubIndex);
            }
        }
	}

	/**
	 * Required by the action bar listener; presses are not handled here.
	 */
	public void onItemPressed(ActionBar actionBar, int index) {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

        //Skip the first selection callback
        if(firstSelection) {
            firstSelection = false;
            return;
        }

		SharedPreferences myPrefs = this.getSharedPreferences("FM_Filters", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();

		// Equals the position argument; it indexes cats or subcats.
		int i = parent.getSelectedItemPosition();

		if (parent.getId() == R.id.spinner1) {

			Spinner s2 = (Spinner) findViewById(R.id.spinner2);

			// Position 0 is No Category, which clears both saved choices.
			if (i == 0){
				//no category selected so we can't have filtered sub categories
			    subcats = null;
				s2.setVisibility(View.INVISIBLE);
                prefsEditor.putInt(PRIMARY_CATEGORY, -1);
                prefsEditor.putInt(SECONDARY_CATEGORY, -1);
            }
			else{
				// The rowid is looked up by display name among the top-level categories.
				Cursor mainCategory = FMDatabase.getDatabase(FilterSelection.this).query("categories", new String[] { "rowid" },
                        "name = ? AND parentId = ?", new String[]{ cats[i], parentId }, null, null, null);
				mainCategory.moveToFirst();
                // Saving a primary resets the secondary, since any earlier subcategory belonged to
                // a different parent.
                prefsEditor.putInt(PRIMARY_CATEGORY, (int)mainCategory.getLong(0));
                prefsEditor.putInt(SECONDARY_CATEGORY, -1);

				// Children are queried by the rowid just found and sorted the same way as before,
				// so subcats positions match the next subcategory selection.
				Cursor subCats = FMDatabase.getDatabase(FilterSelection.this).query("categories", new String[] { "name" }, "parentId = ?",
						new String[] { Long.toString(mainCategory.getLong(0)) }, null, null, "UPPER(name)");
				if (subCats.getCount() == 0){
					s2.setVisibility(View.INVISIBLE);
				} else {
					subcats = new String[subCats.getCount() + 1];
					subcats[0] = SyncEngine.localizeString(FilterSelection.this, "No Category");

					int j = 1;
					while(subCats.moveToNext()) {
						subcats[j] = subCats.getString(0);
						j++;
					}

					s2.setAdapter(new ArrayAdapter<String>(
							FilterSelection.this,
							android.R.layout.simple_spinner_item, subcats));

					// The spinner is shown only after its new adapter is set.
					s2.setVisibility(View.VISIBLE);
				}
			}
		} else {
            if (i == 0){
                //no subcategory selected
                prefsEditor.putInt(SECONDARY_CATEGORY, -1);

            } else {
                // The parent is the saved primary rowid committed by an earlier callback, so the
                // name is resolved only among the current parent's children.
                Cursor subCategory = FMDatabase.getDatabase(FilterSelection.this).query("categories", new String[] { "rowid" },
                        "name = ? AND parentId = ?", new String[] { subcats[i], Integer.toString(myPrefs.getInt(PRIMARY_CATEGORY, -1)) }, null, null, null);
                subCategory.moveToFirst();


                prefsEditor.putInt(SECONDARY_CATEGORY, subCategory.getInt(0));
            }
		}

        // commit writes synchronously, so the values are stored before the next callback reads
        // PRIMARY_CATEGORY.
        prefsEditor.commit();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
