/*
 * Lists each distinct speaker type and opens Speakers filtered by the tapped type's id; the
 * all-speakers button opens Speakers without a filter.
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

public class SpeakerCategories extends TimedListActivity implements ActionBar.ActionBarOnItemPressedListener, AdapterView.OnItemClickListener {

  long speakerType = 0;
  
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setTimedAction("Speaker Categories");
    
    setContentView(R.layout.speaker_categories);
    
    ActionBar actionBar = (ActionBar) findViewById(R.id.action_bar);
    actionBar.setOnItemPressedListener(this);
    
    Button all = (Button)findViewById(R.id.allSpeakersButton);
    all.setText(SyncEngine.localizeString(this, "All Speakers"));
    
    TextView browse = (TextView)findViewById(R.id.browse);
    browse.setText(SyncEngine.localizeString(this, "Browse by Speaker Type"));
    
    Bundle extras = getIntent().getExtras();
    // An incoming speakerType extra is kept as a long and also changes the button caption.
    if (extras != null && extras.containsKey("speakerType")) {
      speakerType = extras.getLong("speakerType");
      all.setText(SyncEngine.localizeString(this, "All Speaker Types ") + extras.getString("speakerType"));
    }
    
    getListView().setOnItemClickListener(this);
    
    // GROUP BY type collapses duplicate type names into one row, and SQLite takes the rowid of one
    // row in each group as _id. upper(type) makes the sort ignore case.
    setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, FMDatabase.getDatabase(this).rawQuery("SELECT rowid as _id, type FROM speakerTypes GROUP BY type ORDER BY upper(type)", null), new String[] { "type" }, new int[] { android.R.id.text1}));

  }

  /**
   * Action bar presses are accepted but have no effect here.
   */
  @Override
  public void onItemPressed(ActionBar bar, int index) {
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent i = new Intent(this, Speakers.class);
    // id is that grouped _id, passed on to Speakers as speakerTypeId.
    i.putExtra("speakerTypeId", id);
    startActivity(i);
    parent.clearFocus();
  }
  
  /**
   * Starts Speakers without a speakerTypeId extra, so no type filter is passed.
   */
  public void allSpeakersClicked(View view) {
    Intent i = new Intent(this, Speakers.class);
    startActivity(i);
  }
}
