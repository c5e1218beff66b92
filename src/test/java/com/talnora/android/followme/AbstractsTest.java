/*
 * Robolectric tests that drive the abstracts screens against the show data that ShowServer.synced
 * prepares in setUp. A link resolved through SessionsTest.link decides which screen opens first.
 * From there, choose taps a list row by its caption and returns the started intent, which open
 * turns into the next screen. Tests rewrite FMDatabase paper rows with SQL to reach the branch
 * they check, and read bookmark, visit and tag state back through UserDatabase. Later steps
 * therefore depend on the rows that earlier steps changed.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ShowServer.follow;
import static com.talnora.android.followme.ShowServer.open;
import static com.talnora.android.followme.ShowServer.page;
import static com.talnora.android.followme.ShowServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbstractsTest {
	/**
	 * The activity from ShowServer.synced, used as the Context for database calls and link
	 * lookups.
	 */
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	/** Taps the list row that shows the text, and gives the screen it opens. */
	static Intent choose(android.app.ListActivity screen, String text) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView caption = (TextView) row.findViewById(android.R.id.text1);
			// Plain rows keep their caption in android.R.id.text1; rows with their own layout use
			// R.id.title instead.
			if (caption == null) caption = (TextView) row.findViewById(R.id.title);
			if (text.equals(caption.getText().toString())) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return started(screen);
			}
		}
		// The loop ends here only when no row matched, so the test fails with the missing caption
		// in the message.
		throw new AssertionError("no row " + text);
	}

	static int rows(android.app.ListActivity screen) {
		return screen.getListView().getAdapter().getCount();
	}

	@Test
	public void abstractsAreBrowsedByTypeAndCategoryToAPaper() throws Exception {
		// a paper with an empty type and no subcategory, beside those with them
		FMDatabase.getDatabase(app).execSQL("UPDATE papers SET paperType = '', category = 'Fuel' WHERE serverId = 'paper-4'");
		// the dashboard's link names no type: types come first
		Intent types = SessionsTest.link(app, "truckworld2012://abstracts");
		// With no type in the link, the type list comes first; two type rows are expected after
		// paper-4's type was blanked.
		AbstractTypes byType = open(AbstractTypes.class, types);
		assertEquals(2, rows(byType));
		AbstractsList posters = open(AbstractsList.class, choose(byType, "Poster"));
		assertEquals(2, rows(posters));

		// A link that names the poster type skips the type list and shows one category row, Fuel.
		AbstractCategories categories = open(AbstractCategories.class, SessionsTest.link(app, "truckworld2012://abstracts?type=poster"));
		assertEquals(1, rows(categories));
		Intent subcategories = choose(categories, "Fuel");
		// Choosing a category with subcategories reopens AbstractCategories instead of
		// AbstractsList, so the intent's class is checked before it is opened.
		assertEquals(AbstractCategories.class.getName(), subcategories.getComponent().getClassName());
		AbstractCategories fuel = open(AbstractCategories.class, subcategories);
		assertEquals(2, rows(fuel));
		AbstractsList tires = open(AbstractsList.class, choose(fuel, "Tires"));
		assertEquals(1, rows(tires));

		// The poster list opened earlier is still usable, so the detail screen is reached from it.
		AbstractDetail paper = open(AbstractDetail.class, choose(posters, "Aerodynamic Trailer Skirts"));
		String html = page(paper);
		assertTrue(html.contains("<h1>Aerodynamic Trailer Skirts</h1>") && html.contains("Side skirts cut drag"));
		assertTrue(html.contains("speaker?speaker=spk-1\">Alex Morgan") && html.contains("speaker?speaker=spk-2\">Jordan Lee"));
		assertTrue(html.contains("event?event=schedule-8\">Fuel Economy Posters"));
		assertTrue(html.contains("papers/skirts.pdf") && html.contains("id=\"visited\""));
		// Each toggle link writes to UserDatabase; afterwards the paper must be bookmarked and
		// visited, and a tag row named after its title must exist.
		follow(paper, "truckworld2012://toggleBookmark");
		follow(paper, "truckworld2012://toggleVisit");
		assertTrue(UserDatabase.isAbstractBookmarked(app, "paper-1") && UserDatabase.isAbstractVisited(app, "paper-1"));
		assertTrue(UserDatabase.queryHasResults(app, "SELECT rowid FROM userAbstractTags WHERE name = 'Aerodynamic Trailer Skirts'", null));
		// follow reports the event link as handled, and the started intent carries the numeric id
		// 8 for schedule-8.
		assertTrue(follow(paper, "truckworld2012://event?event=schedule-8"));
		assertEquals(8, started(paper).getLongExtra("id", 0));
	}

	@Test
	public void theFavouritesAndVisitedFiltersNarrowTheList() throws Exception {
		// Opened directly with a type extra, without going through a link.
		AbstractsList posters = open(AbstractsList.class, new Intent().putExtra("type", "poster"));
		ListView list = posters.getListView();
		// the star on the second row
		list.getAdapter().getView(1, null, list).findViewById(R.id.bookmark).performClick();
		assertTrue(UserDatabase.isAbstractBookmarked(app, "paper-2"));
		// paper-1 is marked visited through UserDatabase rather than the UI, so the two filters
		// match different papers.
		UserDatabase.toggleAbstractVisit(app, "paper-1");

		ActionBar bar = (ActionBar) posters.findViewById(R.id.action_bar);
		// Each press toggles one filter, and together the filters keep rows that match either one:
		// favourites alone gives paper-2 (1 row), adding visited adds paper-1 (2 rows), dropping
		// favourites leaves paper-1 (1 row), and dropping visited restores both posters (2 rows).
		posters.onItemPressed(bar, 0);
		assertEquals(1, rows(posters));
		// favourites and visited together
		posters.onItemPressed(bar, 1);
		assertEquals(2, rows(posters));
		posters.onItemPressed(bar, 0);
		assertEquals(1, rows(posters));
		posters.onItemPressed(bar, 1);
		assertEquals(2, rows(posters));
	}

	@Test
	public void aLinkWithoutTypeOrCategoriesOpensTheRightScreen() throws Exception {
		// The same link is resolved again after each change to the paper rows. A type that has
		// categories goes to AbstractCategories, and once that type's categories are cleared it
		// goes straight to AbstractsList. With every type cleared, the untyped link falls to
		// categories, then to the list once categories are cleared as well.
		assertEquals(AbstractCategories.class.getName(), SessionsTest.link(app, "truckworld2012://abstracts?type=abstract").getComponent().getClassName());
		FMDatabase.getDatabase(app).execSQL("UPDATE papers SET category = NULL WHERE paperType = 'abstract'");
		assertEquals(AbstractsList.class.getName(), SessionsTest.link(app, "truckworld2012://abstracts?type=abstract").getComponent().getClassName());
		FMDatabase.getDatabase(app).execSQL("UPDATE papers SET paperType = NULL");
		assertEquals(AbstractCategories.class.getName(), SessionsTest.link(app, "truckworld2012://abstracts").getComponent().getClassName());
		FMDatabase.getDatabase(app).execSQL("UPDATE papers SET category = NULL");
		assertEquals(AbstractsList.class.getName(), SessionsTest.link(app, "truckworld2012://abstracts").getComponent().getClassName());
		// The detail page for paper id 3 must not carry the visited element.
		assertFalse(page(open(AbstractDetail.class, new Intent().putExtra("id", 3L))).contains("id=\"visited\""));
	}
}
