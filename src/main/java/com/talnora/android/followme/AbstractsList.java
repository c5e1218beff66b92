/*
 * Lists conference papers from the papers table, narrowed by the "type", "category" and
 * "subcategory" intent extras. It can also be narrowed by the user's tagged and visited paper ids,
 * which come from a separate user database. The static router chooses between this list, a type
 * picker and a category picker. onCreate builds the action bar and calls setupAbstracts, which
 * rebuilds the cursor adapter; the action-bar toggles flip two filter flags and rebuild it again.
 * Static helpers also check a password with a server, read an unlock flag from preferences and
 * show the password dialog.
 */
package com.talnora.android.followme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talnora.android.followme.truckworld2012.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class AbstractsList extends TimedListActivity implements
		AdapterView.OnItemClickListener, ActionBar.ActionBarOnItemPressedListener {
	/**
	 * Flipped by action-bar button 0; when true, only papers whose serverId appears in
	 * userAbstractTags are listed.
	 */
	boolean filterFavorites = false;
	/**
	 * Flipped by action-bar button 1; when true, only papers whose serverId appears in
	 * userAbstractVisits are listed.
	 */
	boolean filterVisited = false;
	/**
	 * Picks the screen to open for an abstracts action. For a "type" of "poster" or "abstract" it opens the
	 * category screen when any paper of that type has a category, and opens the list directly
	 * otherwise.
	 */
	public static Intent handleAbstractsAction(Context ctx,
			HashMap<String, String> parameters) {
		Intent intent = null;
		// Each LIMIT 1 query only tests whether any matching row exists. types and cats are
		// queried on every call but are read only when the type parameter is neither poster nor
		// abstract.
		boolean types = FMDatabase.queryHasResults(ctx,
				"SELECT rowid FROM papers WHERE paperType IS NOT NULL LIMIT 1",
				null);
		boolean cats = FMDatabase.queryHasResults(ctx,
				"SELECT rowid FROM papers WHERE category IS NOT NULL LIMIT 1",
				null);

		// Calling equals on the literal means a missing "type" key (get returns null) does not
		// throw; it falls through to the last branch.
		if ("poster".equals(parameters.get("type"))) {
			if (FMDatabase
					.queryHasResults(
							ctx,
							"SELECT rowid FROM papers WHERE category IS NOT NULL AND paperType ='poster' LIMIT 1",
							null)) {
				intent = new Intent(ctx, AbstractCategories.class).putExtra(
						"type", "poster");
			} else {
				intent = new Intent(ctx, AbstractsList.class).putExtra("type",
						"poster");
			}
		} else if ("abstract".equals(parameters.get("type"))) {
			if (FMDatabase
					.queryHasResults(
							ctx,
							"SELECT rowid FROM papers WHERE category IS NOT NULL AND paperType = 'abstract' LIMIT 1",
							null)) {
				intent = new Intent(ctx, AbstractCategories.class).putExtra(
						"type", "abstract");
			} else {
				intent = new Intent(ctx, AbstractsList.class).putExtra("type",
						"abstract");
			}
		} else {
			// With no usable type, the type picker wins if any paper has a paperType, then the
			// category picker if any has a category, else the flat list. For example, papers with
			// categories but every paperType null open AbstractCategories with no extras.
			if (types)
				intent = new Intent(ctx, AbstractTypes.class);
			else if (cats)
				intent = new Intent(ctx, AbstractCategories.class);
			else
				intent = new Intent(ctx, AbstractsList.class);
		}

		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTimedAction("Abstracts");
		setContentView(R.layout.abstracts_list);


		ActionBar actionBar = ((ActionBar) findViewById(R.id.action_bar));
		actionBar.setText(SyncEngine.localizeString(this, "Abstracts"));

		actionBar.setOnItemPressedListener(this);


		Bundle extras = getIntent().getExtras();

		// These buttons are appended after any declared in the layout. With none declared, the
		// favorite icon is index 0 and the poster-only Visited label is index 1, the indices
		// onItemPressed checks.
		actionBar.addRightButton(getResources().getDrawable(
				R.drawable.favorite_ab));
		if (extras != null && "poster".equals(extras.getString("type")))
			actionBar.addRightButton(SyncEngine
					.localizeString(this, "Visited"));

		TextView nothing = (TextView) findViewById(android.R.id.empty);
		nothing.setText(SyncEngine.localizeString(this, "emptyAbstracts",
				"There are no abstracts"));

		setupAbstracts();
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Rebuilds the adapter from scratch. The two flags pick the user-id clause, then the extras
	 * are tried in the order type, category with subcategory, category alone, none. A type extra
	 * therefore overrides category extras, and subcategory is ignored without category. rowid is
	 * aliased to _id, the column cursor adapters use as the row id, and rows sort
	 * case-insensitively by name.
	 */
	private void setupAbstracts() {
		Bundle extras = getIntent().getExtras();

		// With both filters on, tagged and visited ids are combined into one IN list
		Cursor abstracts;
		// A single IN list means a paper is shown if it is tagged or visited, and an id in both
		// tables just appears twice. For example, tags {'7'} and visits {'9'} give serverId
		// IN('7','9').
		if(filterFavorites && filterVisited) {
			Cursor c = UserDatabase
					.getDatabase(this)
					.rawQuery("SELECT serverId FROM userAbstractTags", null);

			Cursor c2 = UserDatabase
					.getDatabase(this)
					.rawQuery("SELECT serverId FROM userAbstractVisits", null);
			
			// Each id is written as a quoted SQL string literal; first suppresses the comma before
			// the first entry.
			StringBuilder bookmarks = new StringBuilder();
			bookmarks.append("serverId IN(");
			boolean first = true;
			while (c.moveToNext()) {
				if (first)
					first = false;
				else
					bookmarks.append(',');
				bookmarks.append('\'');
				bookmarks.append(c.getString(0));
				bookmarks.append('\'');
			}
			
			// first is not reset, so visited ids continue the same comma list after the tagged
			// ones, even when there were no tagged ids.
			while(c2.moveToNext()) {
				if (first) {
					first = false;
				} else {
					bookmarks.append(',');
				}
				bookmarks.append('\'');
				bookmarks.append(c2.getString(0));
				bookmarks.append('\'');
			}
			
			bookmarks.append(")");
			
			c.close();
			c2.close();
			// getExtras returns null when the intent carries no extras; that case and the final
			// else both run the query scoped only by the IN list.
			if (extras == null) {
				abstracts = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, name, serverId FROM papers WHERE " + bookmarks.toString() + " ORDER BY upper(name)", null);
			} else if (extras.containsKey("type")) {
				// Only the extras values are bound as ? parameters; the IN list is spliced into
				// the SQL text.
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE paperType = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("type") });
			} else if (extras.containsKey("subcategory")
					&& extras.containsKey("category")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE category = ? AND subcategory = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("category"),
										extras.getString("subcategory") });
			} else if (extras.containsKey("category")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE category = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("category") });
			} else {
				abstracts = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, name, serverId FROM papers WHERE " + bookmarks.toString() + " ORDER BY upper(name)", null);
			}
		} else if (filterFavorites && !filterVisited) {
			// Same shape as the combined branch, but only tagged ids form the IN list.
			Cursor c = UserDatabase
					.getDatabase(this)
					.rawQuery("SELECT serverId FROM userAbstractTags", null);

			StringBuilder bookmarks = new StringBuilder();
			bookmarks.append("serverId IN(");
			boolean first = true;
			while (c.moveToNext()) {
				if (first)
					first = false;
				else
					bookmarks.append(',');
				bookmarks.append('\'');
				bookmarks.append(c.getString(0));
				bookmarks.append('\'');
			}
			
			bookmarks.append(")");
			
			c.close();
			if (extras == null) {
				abstracts = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, name, serverId FROM papers WHERE " + bookmarks.toString() + " ORDER BY upper(name)", null);
			} else if (extras.containsKey("type")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE paperType = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("type") });
			} else if (extras.containsKey("subcategory")
					&& extras.containsKey("category")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE category = ? AND subcategory = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("category"),
										extras.getString("subcategory") });
			} else if (extras.containsKey("category")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE category = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("category") });
			} else {
				abstracts = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, name, serverId FROM papers WHERE " + bookmarks.toString() + " ORDER BY upper(name)", null);
			}
		} else if (!filterFavorites && filterVisited) {
			// Same shape again, with only visited ids in the IN list.
			Cursor c = UserDatabase
					.getDatabase(this)
					.rawQuery("SELECT serverId FROM userAbstractVisits", null);

			StringBuilder bookmarks = new StringBuilder();
			bookmarks.append("serverId IN(");
			boolean first = true;
			while (c.moveToNext()) {
				if (first)
					first = false;
				else
					bookmarks.append(',');
				bookmarks.append('\'');
				bookmarks.append(c.getString(0));
				bookmarks.append('\'');
			}
			
			bookmarks.append(")");
			
			c.close();
			if (extras == null) {
				abstracts = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, name, serverId FROM papers WHERE " + bookmarks.toString() + " ORDER BY upper(name)", null);
			} else if (extras.containsKey("type")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE paperType = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("type") });
			} else if (extras.containsKey("subcategory")
					&& extras.containsKey("category")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE category = ? AND subcategory = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("category"),
										extras.getString("subcategory") });
			} else if (extras.containsKey("category")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE category = ? AND " + bookmarks.toString() + " ORDER BY upper(name)",
								new String[] { extras.getString("category") });
			} else {
				abstracts = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, name, serverId FROM papers WHERE " + bookmarks.toString() + " ORDER BY upper(name)", null);
			}
		} else {
			// Neither filter is on, so only the extras scope the query.
			if (extras == null) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers ORDER BY upper(name)",
								null);
			} else if (extras.containsKey("type")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE paperType = ? ORDER BY upper(name)",
								new String[] { extras.getString("type") });
			} else if (extras.containsKey("subcategory")
					&& extras.containsKey("category")) {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers WHERE category = ? AND subcategory = ? ORDER BY upper(name)",
								new String[] { extras.getString("category"),
										extras.getString("subcategory") });
			} else if (extras.containsKey("category")) {
				abstracts = FMDatabase.getDatabase(this).rawQuery(
						"SELECT rowid as _id, name, serverId FROM papers WHERE category = ? ORDER BY upper(name)",
						new String[] { extras.getString("category") });
			} else {
				abstracts = FMDatabase
						.getDatabase(this)
						.rawQuery(
								"SELECT rowid as _id, name, serverId FROM papers ORDER BY upper(name)",
								null);
			}
		}

		// Each call installs a new adapter with a freshly run query, so toggles and resumes always
		// reread both databases. The name column fills R.id.title in each abstract_list_row.
		setListAdapter(new AbstractAdapter(this,
				R.layout.abstract_list_row, abstracts, new String[] { "name" },
				new int[] { R.id.title }));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// id is the adapter's row id for the tapped row, which the queries fill from papers.rowid.
		// It is passed on as a long extra named "id".
		Intent i = new Intent(this, AbstractDetail.class);
		i.putExtra("id", id);
		startActivity(i);
		parent.clearFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListView lv = getListView();
		// The first visible position is captured before the adapter is replaced and restored
		// after. Returning from another screen then keeps the scroll spot while tag and visit
		// changes are reloaded.
		int selection = lv.getFirstVisiblePosition();
		lv.invalidateViews();
		setupAbstracts();
		lv.setSelection(selection);
	}

	@Override
	public void onItemPressed(ActionBar actionBar, int index) {
		// Index 1 flips the visited filter and relabels the button with the opposite state; index
		// 0 flips favorites and swaps the icon. Any other index, including -1 from the left
		// button, is ignored here.
		if (index == 1) {
			filterVisited = !filterVisited;
			if(filterVisited)
				actionBar.setRightButton(
						SyncEngine.localizeString(this, "Not Visited"), 1);
			else
				actionBar.setRightButton(
						SyncEngine.localizeString(this, "Visited"), 1);
					
			setupAbstracts();
		} else if (index == 0) {
			filterFavorites = !filterFavorites;
			if (filterFavorites) {
				actionBar.setRightButton(getResources().getDrawable(
						R.drawable.favorite_selected_ab), index);
			} else {
				actionBar.setRightButton(getResources().getDrawable(
						R.drawable.favorite_ab), index);
			}
			setupAbstracts();
		}
	}

	/**
	 * Builds a GET path from the fm_abbreviation string and the password, adding the ANDROID_ID
	 * and Installation.id as query parameters. It blocks the calling thread. It returns true only
	 * when the reply parses as JSON whose "result" is exactly "OK". Any network, HTTP or parse
	 * failure is printed and yields false.
	 */
	public static boolean unlockAbstracts(final Context ctx, String password) {
		boolean result = false;

		// Uri.encode escapes the password so characters such as '/' or spaces stay within one path
		// segment.
		String url = "https://m.conference-host.example/"
				+ ctx.getString(R.string.fm_abbreviation) + "/unlock/"
				+ Uri.encode(password) + "?android_id="
				+ android.provider.Settings.Secure.getString(
						ctx.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID)
				+ "&install_id=" + Installation.id(ctx);
		try {
			URL requestURL = new URL(url);
			HttpURLConnection c = (HttpURLConnection) requestURL
					.openConnection();
			// Connecting may wait up to 30 s, and each read may wait up to 60 s.
			c.setConnectTimeout(30000);
			c.setReadTimeout(60000);
			c.setRequestMethod("GET");
			c.addRequestProperty("Content-Type", "application/json");
			c.setDoInput(true);

			c.connect();
			StringBuilder b = new StringBuilder();
			// getInputStream throws for HTTP error statuses, so those end in the catch and return
			// false.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					c.getInputStream(), "UTF-8"));
			String oneLine;
			while ((oneLine = reader.readLine()) != null) {
				b.append(oneLine);
				b.append('\n');
			}
			JSONObject response = new JSONObject(b.toString());

			// getString throws when "result" is missing, which also ends in false.
			if (response.getString("result").equals("OK")) {
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Reads abstracts_unlocked from the private "Prefs" file and returns false when it is unset;
	 * unlockAbstracts does not write this flag.
	 */
	public static boolean areAbstractsUnlocked(Context ctx) {
		return ctx.getSharedPreferences("Prefs", 0).getBoolean(
				"abstracts_unlocked", false);
	}

	/**
	 * Shows a non-cancelable password dialog that stays open until the unlock succeeds or Cancel
	 * is pressed.
	 */
	public static void showUnlockDialog(final Context ctx) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		int layoutId = R.layout.link_account_dialog;

		View textEntryView = inflater.inflate(layoutId, null);

		final TextView username = (TextView) textEntryView
				.findViewById(R.id.email_address);
		username.setHint(SyncEngine.localizeString(ctx, "Email"));
		// The email field of the shared layout is hidden, so only the password is entered.
		username.setVisibility(View.GONE);
		final TextView passcodeField = (TextView) textEntryView
				.findViewById(R.id.password);

		passcodeField.setHint(SyncEngine.localizeString(ctx, "Password"));

		TextView text = (TextView) textEntryView
				.findViewById(R.id.online_profile_help);
		text.setText(SyncEngine.localizeString(ctx,
				"Enter your password to unlock abstracts"));

		final AlertDialog d = new AlertDialog.Builder(ctx)
				.setTitle(SyncEngine.localizeString(ctx, "Abstracts"))
				.setView(textEntryView)
				.setPositiveButton(SyncEngine.localizeString(ctx, "Done"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Just to override the button to prevent closing
								// the
								// AlertDialog
							}
						})
				.setNegativeButton(SyncEngine.localizeString(ctx, "Cancel"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Just to override the button to prevent closing
								// the
								// AlertDialog
							}
						}).setCancelable(false).create();

		// The dialog's buttons exist only once it is shown, so their handlers are replaced here. A
		// View click listener set on the button replaces the dialog's own handler, which would
		// otherwise dismiss it. That is what lets a wrong password leave the dialog open.
		d.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				Button btnPos = d.getButton(AlertDialog.BUTTON_POSITIVE);
				btnPos.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String password = passcodeField.getText().toString();
						// The unlock request runs inside this click handler on the UI thread and
						// holds it until the server answers or the timeouts expire.
						if (unlockAbstracts(ctx, password)) {
							Toast.makeText(
									ctx,
									SyncEngine.localizeString(ctx,
											"Abstracts are unlocked"),
									Toast.LENGTH_LONG).show();
							d.dismiss();
							// On success the dialog closes first, then
							// SyncEngine.sendUserInformation runs.
							SyncEngine.sendUserInformation(ctx);
						} else {
							Toast.makeText(ctx, SyncEngine.localizeString(ctx,
									"Incorrect password"), Toast.LENGTH_SHORT)
									.show();
						}
					}
				});

				Button btnNeg = d.getButton(AlertDialog.BUTTON_NEGATIVE);
				btnNeg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
			}
		});
		d.show();
	}
}
