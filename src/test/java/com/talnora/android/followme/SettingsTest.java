package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.talnora.android.followme.truckworld2012.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	private static AlertDialog fillAndConfirm(int firstField, String first, int secondField, String second) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(firstField)).setText(first);
		((EditText) dialog.findViewById(secondField)).setText(second);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShowServer.idleMainLooper();
		return dialog;
	}

	private static void choose(Settings settings, String caption) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (caption.equals(list.getAdapter().getItem(i))) {
				settings.onItemClick(list, null, i, i);
				return;
			}
		}
		throw new AssertionError("no item " + caption);
	}

	@Test
	public void anOnlineAccountIsLinkedAndItsProfileArrivesWithTheNextSync() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals(5, settings.getListView().getAdapter().getCount());
		choose(settings, "Online Profile Login");
		AlertDialog first = fillAndConfirm(R.id.email_address, "driver@example.com", R.id.password, "nope");
		assertTrue(ShadowDialog.getLatestDialog() != first);
		assertFalse(settings.isFinishing());

		choose(settings, "Online Profile Login");
		fillAndConfirm(R.id.email_address, "driver@example.com", R.id.password, "convoy");
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(LaunchScreen.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasExtra("force_sync") && restart.hasExtra("no_delay"));
		assertTrue(settings.isFinishing());
		assertEquals("driver@example.com", app.getSharedPreferences("FM_Profile", 0).getString("OnlineUsername", null));
		assertFalse(app.getSharedPreferences("FM_Profile", 0).contains("OnlinePassword"));

		ShowServer.sync(app);
		assertEquals("fm-account-1", app.getSharedPreferences("Prefs", 0).getString("FMID", null));
		assertEquals("Dana", app.getSharedPreferences("FM_Profile", 0).getString("FM_First_Name", null));
	}

	@Test
	public void aBadgeIsLinkedFromSettings() throws Exception {
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userAssets (serverId, url) VALUES ('a1', 'http://assets.example/a1.png')");
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		choose(settings, "Link My Badge");
		fillAndConfirm(R.id.email_address, "1001", R.id.password, "smith");
		assertEquals(LaunchScreen.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1001", app.getSharedPreferences("FM_Profile", 0).getString("BadgeId", null));
		assertFalse(UserDatabase.queryHasResults(app, "SELECT rowid FROM userAssets", null));
	}

	@Test
	public void theProfileIsCheckedSavedAndSent() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		choose(settings, "MyProfile");
		Intent open = shadowOf(settings).getNextStartedActivity();
		MyProfile profile = Robolectric.buildActivity(MyProfile.class, open).setup().get();
		((EditText) profile.findViewById(R.id.firstname)).setText("Pat");
		profile.onItemPressed(null, 0);
		assertFalse(profile.isFinishing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		((EditText) profile.findViewById(R.id.lastname)).setText("Quinn");
		((EditText) profile.findViewById(R.id.company)).setText("Quinn Logistics");
		profile.onItemPressed(null, 0);
		assertTrue(profile.isFinishing());
		SharedPreferences saved = app.getSharedPreferences("FM_Profile", 0);
		assertEquals("Quinn Logistics", saved.getString("FM_Company", null));
		assertEquals(1, saved.getInt("FM_Profile_Version", 0));

		// other devices see the new profile
		String fmId = app.getSharedPreferences("Prefs", 0).getString("FMID", null);
		assertEquals("Quinn", friendOf(fmId).getString("last_name"));

		// and the picture that the profile sends, picked from the user's photos, once its upload is through
		MyProfile again = Robolectric.buildActivity(MyProfile.class).setup().get();
		again.findViewById(R.id.pictureSelectButton).performClick();
		assertEquals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(again).getNextStartedActivityForResult().intent.getData());
		File picture = new File(app.getCacheDir(), "me.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SyncEngine.uploadProfilePicture(profile, Uri.fromFile(picture));
		for (int i = 0; i < 100 && !friendOf(fmId).optString("profile_image_url").contains(fmId); i++) Thread.sleep(50);
		assertTrue(friendOf(fmId).getString("profile_image_url").contains(fmId));
	}

	private static JSONObject friendOf(String fmId) throws Exception {
		JSONArray friends = new JSONObject(ShowServer.call("POST", ShowServer.DEVICES + "android/friends?install_id=looking-" + fmId, "application/json", "{}")).getJSONArray("friends");
		for (int i = 0; i < friends.length(); i++) {
			if (fmId.equals(friends.getJSONObject(i).getString("id"))) return friends.getJSONObject(i);
		}
		return new JSONObject();
	}

	@Test
	public void aBadgeFillsTheProfile() throws Exception {
		MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
		profile.onClick(profile.findViewById(R.id.link_btn));
		fillAndConfirm(R.id.badge, "1001", R.id.last_name, "nobody");
		assertEquals("Error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		profile.onClick(profile.findViewById(R.id.link_btn));
		fillAndConfirm(R.id.badge, "1001", R.id.last_name, "Smith");
		assertEquals("Sam", app.getSharedPreferences("FM_Profile", 0).getString("FM_First_Name", null));
		assertEquals("sam.smith@example.com", app.getSharedPreferences("FM_Profile", 0).getString("FM_Email", null));
		// the open fields show it, so that saving keeps it
		assertEquals("Sam", ((EditText) profile.findViewById(R.id.firstname)).getText().toString());
	}

	@Test
	public void notesAreMailedWhole() throws Exception {
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userNotes (linkedId, noteType, notes, linkedName) VALUES ('exh-1', 'exhibitor', 'Rates & terms? Ask #2', 'Northern Haulage')");
		ComponentName mail = new ComponentName("mail", "mail.Compose");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, view);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		choose(settings, "Email all Notes");
		String link = shadowOf(settings).getNextStartedActivity().getDataString();
		Uri asQuery = Uri.parse("mail://compose?" + link.substring(link.indexOf('?') + 1));
		assertEquals("Notes from truckworld2012", asQuery.getQueryParameter("subject"));
		assertEquals("Northern Haulage Notes: \nRates & terms? Ask #2", asQuery.getQueryParameter("body").trim());
	}

	@Test
	public void aContactFillsTheProfile() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		MyProfile profile = Robolectric.buildActivity(MyProfile.class).setup().get();
		profile.findViewById(R.id.import_btn).performClick();
		Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		assertEquals("Ada", ((EditText) profile.findViewById(R.id.firstname)).getText().toString());
		assertEquals("Lovelace", ((EditText) profile.findViewById(R.id.lastname)).getText().toString());
		assertEquals("ada@example.com", ((EditText) profile.findViewById(R.id.email)).getText().toString());
		assertEquals("555-0199", ((EditText) profile.findViewById(R.id.phone)).getText().toString());
	}

	/** The device's contacts, holding one contact. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getPath().startsWith("/contacts/7")) c.addRow(new Object[] { "7", "Ada Lovelace" });
			else if (uri.getPath().contains("emails") && "7".equals(args[0])) c.addRow(new Object[] { "ada@example.com" });
			else if (uri.getPath().contains("phones") && "7".equals(args[0])) c.addRow(new Object[] { "555-0199" });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
