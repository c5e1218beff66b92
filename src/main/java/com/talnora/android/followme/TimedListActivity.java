package com.talnora.android.followme;

import android.app.ListActivity;

/**
 * A list screen whose time on screen goes into the user's statistics, like TimedActivity.
 */
public class TimedListActivity extends ListActivity {
	private String timedAction;
	private String timedId;

	/**
	 * The action under which the time on this screen is logged; null logs nothing.
	 */
	public void setTimedAction(String action) {
		timedAction = action;
	}

	public void setTimedId(String id) {
		timedId = id;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (timedAction != null) UserDatabase.timeAction(this, timedAction);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timedAction != null) UserDatabase.stopTimingAction(this, timedAction, timedId);
	}
}
