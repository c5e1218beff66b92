/*
 * Robolectric tests that measure, lay out and draw an ActionBar at a fixed width of 480 pixels
 * before touching it or reading what it drew, then check which button indexes taps report and what
 * text the label buttons draw.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.talnora.android.followme.truckworld2012.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

	@Test
	public void aTapReportsTheLeftButtonOrTheRightButtonsInTheOrderAdded() {
		ActionBar bar = new ActionBar(RuntimeEnvironment.getApplication());
		bar.setText("Title");
		bar.setLeftButton(RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.settings_small));
		bar.addRightButton(RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.search_ab));
		bar.addRightButton(RuntimeEnvironment.getApplication().getResources().getDrawable(R.drawable.sync_ab));
		// The height is left UNSPECIFIED so the bar chooses it; the taps below treat that measured
		// height h as the width of each square right button.
		bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 480, bar.getMeasuredHeight());
		bar.draw(new Canvas(Bitmap.createBitmap(480, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888)));
		final ArrayList<Integer> pressed = new ArrayList<Integer>();
		bar.setOnItemPressedListener(new ActionBar.ActionBarOnItemPressedListener() {
			public void onItemPressed(ActionBar actionBar, int index) {
				pressed.add(index);
			}
		});
		int h = bar.getMeasuredHeight();
		// Touches are traced from right to left. x = 479 falls in the rightmost button, the last
		// one added, which reports 1. x = 480 - h - 1 falls just inside the button to its left,
		// the first one added, which reports 0. x = 1 hits the left button, which reports -1. x =
		// 240 lands on the title and adds nothing.
		for (float x : new float[] { 479, 480 - h - 1, 1, 240 }) {
			// Only ACTION_UP events are sent, so each index is reported from a release alone.
			bar.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, h / 2, 0));
		}
		// the title between the buttons reports nothing
		assertEquals("[1, 0, -1]", pressed.toString());
	}

	@Test
	public void aLabelButtonShowsItsCaptionInTheShowsWords() throws Exception {
		// The show must be loaded first, since the expected caption, Seminars, is not the Sessions
		// text passed to addRightButton.
		ShowServer.synced();
		ActionBar bar = new ActionBar(RuntimeEnvironment.getApplication());
		bar.setText("Title");
		bar.addRightButton("Sessions");
		bar.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 480, bar.getMeasuredHeight());
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, bar.getMeasuredHeight(), Bitmap.Config.ARGB_8888));
		bar.draw(canvas);
		// the title, then the button
		assertEquals("Seminars", shadowOf(canvas).getDrawnTextEvent(1).text);
	}
}
