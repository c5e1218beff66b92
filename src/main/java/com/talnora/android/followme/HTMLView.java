package com.talnora.android.followme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.truckworld2012.R;

/**
 * A screen showing an HTML page under an ActionBar. Links with the app's own scheme open their
 * screen through FMUriLauncher; other links (http, mailto, tel) go to the system.
 */
public class HTMLView extends TimedActivity {
	protected ActionBar actionBar;
	protected WebView webView;
	/** The page's scroll offset when the screen was last paused. */
	protected int scrollPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_view);
		actionBar = (ActionBar) findViewById(R.id.action_bar);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return HTMLView.this.shouldOverrideUrlLoading(view, url);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		scrollPosition = webView.getScrollY();
	}

	/**
	 * True when the link was handled here and the page stays.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (getString(R.string.fm_shortcode).equals(uri.getScheme())) {
			FMUriLauncher.launchUri(this, uri);
			return true;
		}
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()) || "mailto".equals(uri.getScheme()) || "tel".equals(uri.getScheme())) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				System.out.println("No application opens " + url);
			}
			return true;
		}
		return false;
	}
}
