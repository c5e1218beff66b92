/*
 * Robolectric tests for the directory screens: speakers by category, people, the library, show
 * documents and the downloads list. click builds a row from the adapter and performs the item
 * click on it. Each next screen is opened from the intent the previous screen started. The
 * document test waits for a background download by polling UserDatabase, then idles the main
 * looper before reading the list again.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ShowServer.follow;
import static com.talnora.android.followme.ShowServer.open;
import static com.talnora.android.followme.ShowServer.page;
import static com.talnora.android.followme.ShowServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnora.android.followme.truckworld2012.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	/**
	 * Builds the row view so the click passes a real view and the adapter's item id.
	 */
	static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void speakersByTypeLeadToASpeakerAndOnToASession() throws Exception {
		SpeakerCategories types = open(SpeakerCategories.class, SessionsTest.link(app, "truckworld2012://speakers"));
		// Two speaker categories: row 1 lists two speakers, while allSpeakersClicked opens a list
		// of all three.
		assertEquals(2, types.getListView().getCount());
		click(types.getListView(), 1);
		Speakers panelists = open(Speakers.class, started(types));
		assertEquals(2, panelists.getListView().getCount());
		types.allSpeakersClicked(null);
		assertEquals(3, open(Speakers.class, started(types)).getListView().getCount());

		click(panelists.getListView(), 1);
		SpeakerDetailHTML jordan = open(SpeakerDetailHTML.class, started(panelists));
		String html = page(jordan);
		assertTrue(html.contains("<h1>Jordan Lee</h1>") && html.contains("Blue Line Telematics"));
		assertTrue(html.contains("event?event=schedule-1\">Cutting Fuel Costs on Thursday, April 19 at 10:00 AM"));
		assertTrue(html.contains("abstract://1\">Aerodynamic Trailer Skirts"));
		assertTrue(follow(jordan, "truckworld2012://event?event=schedule-2"));
		assertEquals(2, started(jordan).getLongExtra("id", 0));

		SpeakerDetailHTML alex = open(SpeakerDetailHTML.class, SessionsTest.link(app, "truckworld2012://speaker?speaker=spk-1"));
		// The website link keeps the stored address as it is, with no scheme in front.
		assertTrue(page(alex).contains("speakers/alex.png") && page(alex).contains("<a href=\"www.morgantransport.example/alex\">"));
	}

	@Test
	public void peopleAreBookmarkedAndFiltered() throws Exception {
		People people = open(People.class, SessionsTest.link(app, "truckworld2012://people"));
		assertEquals(3, people.getListView().getCount());
		click(people.getListView(), 0);
		PersonDetail morgan = open(PersonDetail.class, started(people));
		String html = page(morgan);
		assertTrue(html.contains("<h1>Morgan Chu</h1>") && html.contains("mailto:morgan.chu@truckworld.example") && html.contains("Toronto ON M5V 1A1"));
		// Action bar item 0 on a person's page bookmarks that person by name.
		morgan.onItemPressed(morgan.actionBar, 0);
		assertTrue(UserDatabase.isPersonBookmarked(app, "Morgan Chu"));

		// Item 0 on the people list then narrows it to bookmarked people, leaving one of the
		// three.
		people.onItemPressed((ActionBar) people.findViewById(R.id.action_bar), 0);
		assertEquals(1, people.getListView().getCount());
	}

	@Test
	public void theLibraryOpensABook() throws Exception {
		Library library = open(Library.class, SessionsTest.link(app, "truckworld2012://library"));
		assertEquals(2, library.getListView().getCount());
		click(library.getListView(), 1);
		BookDetail book = open(BookDetail.class, started(library));
		assertEquals("The Long Haul", ((TextView) book.findViewById(R.id.title)).getText().toString());
		assertEquals("Finn Murphy", ((TextView) book.findViewById(R.id.author)).getText().toString());
	}

	@Test
	public void showDocumentsAreDownloadedOpenedAndMailedAndListedWithTheDownloads() throws Exception {
		ShowDocuments dailies = open(ShowDocuments.class, SessionsTest.link(app, "truckworld2012://dailies"));
		// The dailies and documents links open the same activity with different lists.
		assertEquals(1, dailies.getListView().getCount());
		ShowDocuments documents = open(ShowDocuments.class, SessionsTest.link(app, "truckworld2012://documents"));
		ListView list = documents.getListView();
		assertEquals(2, list.getCount());
		click(list, 0);
		AlertDialog choice = ExhibitorPageTest.dialog();
		// A document that has not been downloaded offers Download as its positive button.
		assertEquals("Download", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		ExhibitorPageTest.press(choice, DialogInterface.BUTTON_POSITIVE);
		// The download runs off the main thread. The loop polls up to 100 times at 50 ms, about
		// five seconds, for the finished row. Idling the looper afterwards lets the list pick up
		// the result.
		for (int i = 0; i < 100 && !UserDatabase.queryHasResults(app, "SELECT rowid FROM userDownloads WHERE completed = 1 AND name = 'Exhibitor Manual'", null); i++) Thread.sleep(50);
		ShowServer.idleMainLooper();
		// Once the document is downloaded, the row's chevron uses the expander_minimized drawable.
		assertEquals(R.drawable.expander_minimized, shadowOf(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon_chevron)).getDrawable()).getCreatedFromResId());

		// Clicking the downloaded document opens a different dialog: the neutral button mails a
		// link with the URL-encoded name as the subject, and the positive button opens the file
		// through a chooser.
		click(list, 0);
		AlertDialog open = ExhibitorPageTest.dialog();
		ExhibitorPageTest.press(open, DialogInterface.BUTTON_NEUTRAL);
		assertTrue(started(documents).getDataString().startsWith("mailto:?subject=Exhibitor%20Manual&body=http"));
		ExhibitorPageTest.press(open, DialogInterface.BUTTON_POSITIVE);
		Intent view = started(documents).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(view.getData().getPath().endsWith("exhibitor-manual.pdf"));

		// the downloads screen lists it, finished, and opens it
		PremiumDownloads downloads = open(PremiumDownloads.class, SessionsTest.link(app, "truckworld2012://downloads"));
		ShowServer.idleMainLooper();
		ListView done = downloads.getListView();
		assertEquals(1, done.getCount());
		// A finished download hides its progress bar.
		assertEquals(View.GONE, done.getAdapter().getView(0, null, done).findViewById(R.id.progress).getVisibility());
		click(done, 0);
		assertTrue(((Intent) started(downloads).getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath().endsWith("exhibitor-manual.pdf"));
	}

	@Test
	public void aDownloadUnderWayShowsItsProgress() throws Exception {
		// A row with 512 of 2048 bytes done and no completed flag is an unfinished download.
		UserDatabase.getDatabase(app).execSQL("INSERT INTO userPremiumDownloads (name, url, amountCompleted, totalSize, lastAttempt) VALUES ('Floor Plan', 'http://assets.example/floor-plan.pdf', 512, 2048, 1)");
		PremiumDownloads downloads = open(PremiumDownloads.class, new Intent());
		ShowServer.idleMainLooper();
		ListView list = downloads.getListView();
		android.widget.ProgressBar progress = (android.widget.ProgressBar) list.getAdapter().getView(0, null, list).findViewById(R.id.progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Progress is the percentage done: 512 * 100 / 2048 = 25.
		assertEquals(25, progress.getProgress());
		click(list, 0);
		// Clicking an unfinished download starts no activity.
		assertEquals(null, started(downloads));
	}
}
