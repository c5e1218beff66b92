package com.talnora.android.followme;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.Html;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The README's start command (mvn test -Dtest=Start), not a test: it does the host's part for a
 * new user. It starts LaunchScreen, signs in with the stand-in's first account, lets the first sync
 * run against the stand-in server, opens the screen that LaunchScreen starts and prints it as text.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final Pattern BUTTON = Pattern.compile("onclick=\"document.location='([^']*)'\">\\s*<img[^>]*>\\s*<p>(.*?)</p>");
	private static final Pattern DIV = Pattern.compile("<div|</div>");

	@Test
	public void start() throws Exception {
		ShowServer.resetApp();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		JSONObject account = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/show/accounts.json")), "UTF-8")).getJSONObject(0);

		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		StartTest.logIn(account.getString("username"), account.getString("password"));
		Intent next = StartTest.nextScreen(launch);

		Activity screen = ShowServer.open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		StringBuilder out = new StringBuilder("\n== " + screen.getClass().getSimpleName() + " \"" + next.getStringExtra("name") + "\"\n");
		if (screen instanceof HTMLView) {
			String body = ShowServer.page((HTMLView) screen).replaceAll("(?s).*<body>|</body>.*", "");
			// each top-level block of the page, as the screen lists them
			for (int start = 0; (start = body.indexOf("<div", start)) >= 0;) {
				int end = blockEnd(body, start);
				String block = body.substring(start, end);
				start = end;
				if (block.matches("(?s)<div[^>]*display:none.*")) continue;
				out.append("-- ").append(block.replaceAll("(?s)<div (id|class)=\"([^\"]*)\".*", "$2")).append('\n');
				int lines = out.length();
				Matcher button = BUTTON.matcher(block);
				while (button.find()) out.append("   ").append(button.group(2)).append(" -> ").append(button.group(1)).append('\n');
				if (out.length() > lines) continue;
				for (String line : block.replaceAll("</(p|h3|div)>", "\n").split("\n")) {
					String text = Html.fromHtml(line.replaceAll("<[^>]*>", "")).toString().trim();
					if (text.length() > 0) out.append("   ").append(text).append('\n');
				}
				if (out.length() == lines) out.append("   (no text)\n");
			}
		}
		System.out.println(out);
	}

	/** The index just past the div that opens at start, nested divs counted. */
	private static int blockEnd(String html, int start) {
		int depth = 0;
		Matcher tag = DIV.matcher(html);
		tag.region(start, html.length());
		while (tag.find()) {
			depth += tag.group().equals("<div") ? 1 : -1;
			if (depth == 0) return tag.end();
		}
		return html.length();
	}
}
