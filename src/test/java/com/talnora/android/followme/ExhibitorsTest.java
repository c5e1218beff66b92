/*
 * Robolectric tests walk the exhibitor lists: browsing by category and by location from the
 * launcher, the favourites star, the locate-me search that leads to the map, and how the search
 * adapter scores its matches. The static helpers read every row's caption, tap a row and return
 * the started Intent, press the star through the action bar, and type into the search field;
 * ProductsOffersTest reuses captions and tapRow. Each test starts from ShowServer.synced, and its
 * four exhibitors are the names the assertions list.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.AbstractsTest.choose;
import static com.talnora.android.followme.ShowServer.open;
import static com.talnora.android.followme.ShowServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	/** The captions of a list whose rows are exhibitor_list_row. */
	static String captions(ListActivity screen) {
		ListView list = screen.getListView();
		ArrayList<String> names = new ArrayList<String>();
		// Each row is built through the adapter's getView with no recycled view, so rows are read
		// whether or not the list has laid them out; the result is in ArrayList.toString form,
		// such as "[Apex Tires]".
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.caption)).getText().toString());
		}
		return names.toString();
	}

	/** Taps the list's row at the position; gives the screen it opens. */
	static Intent tapRow(ListActivity screen, int position) {
		// started gives null when the tap opened no screen, and the locate-me and offers tests
		// check for that.
		DirectoryTest.click(screen.getListView(), position);
		return started(screen);
	}

	@Test
	public void exhibitorsAreBrowsedByCategoryAndByLocation() throws Exception {
		// categories and two places: the launcher offers both ways
		Intent exhibitors = SessionsTest.link(app, "truckworld2012://exhibitors");
		ExhibitorLauncher launcher = open(ExhibitorLauncher.class, exhibitors);
		launcher.findViewById(R.id.allCategoriesButton).performClick();
		ExhibitorCategories top = open(ExhibitorCategories.class, started(launcher));
		// choose opens the row with that caption; a category with subcategories opens another
		// ExhibitorCategories screen whose button names the category.
		ExhibitorCategories equipment = open(ExhibitorCategories.class, choose(top, "Equipment"));
		assertEquals("All Exhibitors in Category Equipment", ((TextView) equipment.findViewById(R.id.allExhibitorsButton)).getText().toString());
		Exhibitors tires = open(Exhibitors.class, choose(equipment, "Tires"));
		assertEquals("[Apex Tires]", captions(tires));
		// Apex Tires opens its detail screen with rowid 2.
		assertEquals(2, tapRow(tires, 0).getLongExtra("id", 0));

		launcher.findViewById(R.id.allLocationsButton).performClick();
		ExhibitorLocations places = open(ExhibitorLocations.class, started(launcher));
		// Only two locations have exhibitors.
		assertEquals(2, AbstractsTest.rows(places));
		Exhibitors centre = open(Exhibitors.class, choose(places, "Conference Centre"));
		assertEquals("[Blue Line Telematics]", captions(centre));
		Intent detail = tapRow(centre, 0);
		assertEquals(ExhibitorDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(3, detail.getLongExtra("id", 0));
	}

	static void pressStar(Exhibitors screen) {
		ActionBar bar = (ActionBar) screen.findViewById(R.id.action_bar);
		// The bar is drawn into an off-screen bitmap before the touch.
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		// A single ACTION_UP lands 2 pixels in from the right edge at half height, where the test
		// expects the star.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() - 2, bar.getHeight() / 2, 0));
	}

	@Test
	public void theStarShowsOnlyFavourites() throws Exception {
		// exh-4 is toggled once and exh-1 twice, so only exh-4 stays bookmarked, and it is Cargo
		// Straps Co that the starred list shows.
		UserDatabase.toggleExhibitorBookmark(app, "exh-4");
		UserDatabase.toggleExhibitorBookmark(app, "exh-1");
		UserDatabase.toggleExhibitorBookmark(app, "exh-1");
		Exhibitors all = open(Exhibitors.class, new Intent());
		assertEquals("[Apex Tires, Blue Line Telematics, Cargo Straps Co, Northern Haulage]", captions(all));
		pressStar(all);
		assertEquals("[Cargo Straps Co]", captions(all));
		pressStar(all);
		// Pressing the star a second time shows all four again.
		assertEquals(4, AbstractsTest.rows(all));
	}

	static ExhibitorSearchList search(ExhibitorSearchList screen, String text) {
		((EditText) screen.findViewById(R.id.searchField)).setText(text);
		// Runs main-looper work scheduled within the next 500 ms of virtual time, so a search that
		// typing posts with a delay has been applied; the screen is returned so calls can be
		// chained.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return screen;
	}

	@Test
	@Config(shadows = ShadowZoomButtons.class)
	public void locateMeFindsAnExhibitorByNameOrBoothOnTheMap() throws Exception {
		ExhibitorSearchList locate = open(ExhibitorSearchList.class, SessionsTest.link(app, "truckworld2012://locateMe"));
		// by name: two booths, so the user picks the nearer one
		assertEquals("[Apex Tires]", captions(search(locate, "apex")));
		// Apex Tires has two booths, so the tap starts nothing and a booth picker dialog opens
		// instead.
		assertNull(tapRow(locate, 0));
		AlertDialog booths = ExhibitorPageTest.dialog();
		assertEquals("Cancel", booths.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		ListView numbers = booths.getListView();
		// The picker's cursor holds the booth number in column 1; the test does not rely on row
		// order, so it looks up which row is 103.
		int booth103 = "103".equals(((Cursor) numbers.getAdapter().getItem(0)).getString(1)) ? 0 : 1;
		shadowOf(booths).clickOnItem(booth103);
		Intent map = started(locate);
		assertEquals(TileMap.class.getName(), map.getComponent().getClassName());
		assertEquals(1, map.getLongExtra("id", 0));
		// Booth 103 opens map 1 with initialBoothId 3.
		assertEquals(3, map.getLongExtra("initialBoothId", 0));

		// by booth number: one booth, straight to the map, which opens at it
		assertEquals("[Blue Line Telematics]", captions(search(locate, "201")));
		Intent place2 = tapRow(locate, 0);
		// Searching "201" matches Blue Line Telematics by booth number; its single booth, rowid 6,
		// goes straight to the map.
		assertEquals(6, place2.getLongExtra("initialBoothId", 0));
		TileMap floor = open(TileMap.class, place2);
		TileMapView view = (TileMapView) floor.findViewById(R.id.map);
		ExhibitorPageTest.tap(view, view.getWidth() / 2, view.getHeight() / 2);
		// Opened at that booth, a tap in the middle of the map opens Blue Line Telematics, rowid
		// 3.
		assertEquals(3, shadowOf(floor).getNextStartedActivity().getLongExtra("id", 0));

		// the floor maps: the places with booths and the static one
		Places maps = open(Places.class, SessionsTest.link(app, "truckworld2012://places"));
		// Three maps are listed, and Parking is place 3.
		assertEquals(3, AbstractsTest.rows(maps));
		assertEquals(3, choose(maps, "Parking").getLongExtra("id", 0));
	}

	@Test
	public void searchScoresNamePrefixesOverInnerMatchesAndAddsBooths() throws Exception {
		ExhibitorSearchListAdapter adapter = new ExhibitorSearchListAdapter(app, R.id.caption);
		// With no search text the adapter holds no rows.
		assertEquals(0, adapter.getCount());
		// score x (1 at the start of the name, 0.3 inside it, + 1 for each booth number starting so)
		adapter.setSearchText("A");
		// The scores are printed as Float values, so a 0.9 reached in float arithmetic shows as
		// 0.90000004.
		assertEquals("Apex Tires 8.0, Northern Haulage 3.0, Blue Line Telematics 1.5, Cargo Straps Co 0.90000004", results(adapter));
		adapter.setSearchText("10");
		// Blue Line Telematics drops out because neither its name nor its booth, 201, contains
		// "10".
		assertEquals("Apex Tires 16.0, Northern Haulage 10.0, Cargo Straps Co 3.0", results(adapter));
	}

	static String results(ExhibitorSearchListAdapter adapter) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows appear in adapter order, which these tests expect to run from the highest score
			// down, each as its name and score.
			s.append(i > 0 ? ", " : "").append(adapter.getItem(i).get("name")).append(' ').append(adapter.getItem(i).get("score"));
		}
		return s.toString();
	}

	@Test
	public void aCategoryHoldsTheExhibitorsOfItsSubcategories() throws Exception {
		// cat-3 lists the exhibitors of its subcategories, while cat-1 lists only Northern
		// Haulage.
		assertEquals("[Apex Tires, Blue Line Telematics, Cargo Straps Co]", captions(open(Exhibitors.class, SessionsTest.link(app, "truckworld2012://exhibitors?category=cat-3"))));
		assertEquals("[Northern Haulage]", captions(open(Exhibitors.class, SessionsTest.link(app, "truckworld2012://exhibitors?category=cat-1"))));
		// an unknown category lists everyone
		assertEquals(4, AbstractsTest.rows(open(Exhibitors.class, SessionsTest.link(app, "truckworld2012://exhibitors?category=cat-9"))));
	}
}
