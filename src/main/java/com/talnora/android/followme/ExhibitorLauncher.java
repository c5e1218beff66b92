/*
 * Shows a three-button menu, sets the localized button captions when it is created, and starts one
 * of three exhibitor-browsing screens depending on the button pressed; each click method takes the
 * clicked View, which is the signature Android expects of a handler named in a layout's onClick
 * attribute.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talnora.android.followme.truckworld2012.R;

public class ExhibitorLauncher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.exhibitor_launcher);
		
		Button exhibBtn = (Button)findViewById(R.id.allExhibitorsButton);
		exhibBtn.setText(SyncEngine.localizeString(this, "All %%Exhibitors%%"));
		
		Button catBtn = (Button)findViewById(R.id.allCategoriesButton);
		catBtn.setText(SyncEngine.localizeString(this, "Browse by Category"));
		
		Button placeBtn = (Button)findViewById(R.id.allLocationsButton);
		placeBtn.setText(SyncEngine.localizeString(this, "Browse by Location"));
	}
	
	public void allExhibitorsClicked(View v) {
		Intent i = new Intent(this, Exhibitors.class);
		startActivity(i);
	}
	
	public void categoriesClicked(View v) {
		Intent i = new Intent(this, ExhibitorCategories.class);
		startActivity(i);		
	}
	
	public void allLocationsClicked(View v) {
		Intent i = new Intent(this, ExhibitorLocations.class);
		startActivity(i);		
	}
}
