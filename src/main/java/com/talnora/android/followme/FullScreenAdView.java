package com.talnora.android.followme;

import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talnora.android.followme.truckworld2012.R;

/**
 * An offer's landing page, the ad (AdEngine ads rowid) in the extra ad, stretched over the screen.
 * A tap inside one of the ad's regions, given in the page's own 320x417 units, opens the region's
 * action as a link; an action without a scheme gets the app's own, as banner actions do. A support
 * FragmentActivity (TimedActivity), so that a survey action can show.
 */
public class FullScreenAdView extends TimedActivity implements View.OnTouchListener {
	private AdEngine.AdRect[] regions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdEngine.Ad ad = AdEngine.load(this, getIntent().getLongExtra("ad", 0));
		regions = AdEngine.getAdRects(this, ad);
		ImageView page = new ImageView(this);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		page.setImageBitmap(ImageCaching.imageForURL(this, ad.landingPageURL, true));
		page.setOnTouchListener(this);
		setContentView(page);
	}

	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float x = event.getX() * 320 / view.getWidth();
			float y = event.getY() * 417 / view.getHeight();
			for (AdEngine.AdRect region : regions) {
				if (x >= region.x && x < region.x + region.width && y >= region.y && y < region.y + region.height) {
					String action = region.action.contains("://") ? region.action : getString(R.string.fm_shortcode) + "://" + region.action;
					FMUriLauncher.launchUri(this, Uri.parse(action));
					break;
				}
			}
		}
		return true;
	}
}
