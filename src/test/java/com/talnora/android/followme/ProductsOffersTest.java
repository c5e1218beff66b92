/*
 * Robolectric tests cover the product list and pages, the products shortcut, special offers with
 * their full-screen landing image, press items and the leads list. Each test starts from
 * ShowServer.synced and opens screens through deep links that SessionsTest.link resolves. It then
 * checks page HTML, started Intents and UserDatabase rows. The list helpers come from
 * ExhibitorsTest and the dialog helpers from ExhibitorPageTest.
 */
package com.talnora.android.followme;

import static com.talnora.android.followme.ExhibitorsTest.captions;
import static com.talnora.android.followme.ExhibitorsTest.tapRow;
import static com.talnora.android.followme.ShowServer.follow;
import static com.talnora.android.followme.ShowServer.open;
import static com.talnora.android.followme.ShowServer.page;
import static com.talnora.android.followme.ShowServer.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.talnora.android.followme.truckworld2012.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductsOffersTest {
	private Activity app;

	@Before
	public void setUp() throws Exception {
		app = ShowServer.synced();
	}

	@Test
	public void aProductPageLinksItsExhibitorAndItsSurvey() throws Exception {
		Products products = open(Products.class, SessionsTest.link(app, "truckworld2012://products"));
		ListView list = products.getListView();
		assertEquals(2, list.getCount());
		// The second product row has its image set.
		assertNotNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.product_image)).getDrawable());
		ProductDetail product = open(ProductDetail.class, AbstractsTest.choose(products, "Long Haul Service"));
		String html = page(product);
		assertTrue(html.contains("<h1>Long Haul Service</h1>") && html.contains("<p>Coast-to-coast freight with tracking.</p>"));
		assertTrue(html.contains("display:block\"><img src=\"http://assets.example/truckworld2012/products/long-haul.png\""));
		assertTrue(html.contains("truckworld2012://exhibitor?exhibitor=exh-1\">Northern Haulage</a>"));
		// In the HTML the ampersand is written as &amp;, while the link followed below uses a
		// plain "&".
		assertTrue(html.contains("truckworld2012://survey?survey=survey-1&amp;otherId=prod-1"));

		follow(product, "truckworld2012://exhibitor?exhibitor=exh-1");
		// The exhibitor link opens ExhibitorDetail with exh-1's rowid, 1.
		assertEquals(1, started(product).getLongExtra("id", 0));
		follow(product, "truckworld2012://survey?survey=survey-1&otherId=prod-1");
		ShowServer.idleMainLooper();
		DialogFragment survey = (DialogFragment) product.getSupportFragmentManager().findFragmentByTag("survey");
		// The survey fragment receives the product's server id as otherId in its arguments.
		assertEquals("prod-1", survey.getArguments().getString("otherId"));
	}

	@Test
	public void theProductsButtonOpensTheOnlyProductItself() throws Exception {
		FMDatabase.getDatabase(app).execSQL("DELETE FROM products WHERE serverId = 'prod-1'");
		// its exhibitor left the show
		FMDatabase.getDatabase(app).execSQL("UPDATE products SET exhibitorId = 99");
		Intent only = SessionsTest.link(app, "truckworld2012://products");
		// With one product left, the products link resolves straight to its ProductDetail, rowid
		// 2, instead of the list.
		assertEquals(ProductDetail.class.getName(), only.getComponent().getClassName());
		assertEquals(2, only.getLongExtra("id", 0));
		// The page of a product whose exhibitor id matches no exhibitor contains display:none.
		assertTrue(page(open(ProductDetail.class, only)).contains("<h1>All-Season Tire</h1>") && page(open(ProductDetail.class, only)).contains("display:none"));
		FMDatabase.getDatabase(app).execSQL("DELETE FROM products");
		// With no products at all, the products link resolves to null.
		assertNull(SessionsTest.link(app, "truckworld2012://products"));
	}

	static Intent touch(FullScreenAdView ad, double x, double y) {
		ImageView page = (ImageView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		// The given point is in a 320 by 417 frame and is scaled to the image view's size, so an x
		// of 160 always lands at the horizontal middle; only an ACTION_UP is sent.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (float) (x * page.getWidth() / 320), (float) (y * page.getHeight() / 417), 0));
		// Returns the started Intent, or null when the touch hit no region.
		return started(ad);
	}

	@Test
	public void anOfferOpensItsLandingPageWhoseRegionOpensItsAction() throws Exception {
		SpecialOffers offers = open(SpecialOffers.class, SessionsTest.link(app, "truckworld2012://offers"));
		assertEquals(2, AbstractsTest.rows(offers));
		// the second coupon has no landing page
		assertNull(tapRow(offers, 1));
		Intent landing = tapRow(offers, 0);
		// The two defaults differ (0 and -1), so an ad extra missing from both Intents cannot make
		// this pass.
		assertEquals(landing.getLongExtra("ad", 0), SessionsTest.link(app, "truckworld2012://offer?offer=ad-2").getLongExtra("ad", -1));
		FullScreenAdView ad = open(FullScreenAdView.class, landing);
		assertNotNull(((ImageView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
		// The point (160, 100) lies outside every region; (160, 320) opens the exhibitor with
		// rowid 2.
		assertNull(touch(ad, 160, 100));
		Intent exhibitor = touch(ad, 160, 320);
		assertEquals(ExhibitorDetail.class.getName(), exhibitor.getComponent().getClassName());
		assertEquals(2, exhibitor.getLongExtra("id", 0));
	}

	@Test
	public void aPressItemIsDownloadedOpenedAndMailed() throws Exception {
		PressCenterList press = open(PressCenterList.class, SessionsTest.link(app, "truckworld2012://pressCenter"));
		// newest first, none dated ahead
		assertEquals("[Fleet Awards 2012: The Winners, Truck World 2012 Opens in Toronto]", captions(press));
		// fast scroll goes by the names' initials
		SectionIndexer letters = (SectionIndexer) press.getListView().getAdapter();
		// Row 1's section letter is T, from the first letter of its title.
		assertEquals("T", letters.getSections()[letters.getSectionForPosition(1)]);
		tapRow(press, 0);
		// Tapping an item not yet downloaded offers a download; the loop below polls up to 100
		// times, 50 ms apart, for the download to be marked completed.
		ExhibitorPageTest.press(ExhibitorPageTest.dialog(), DialogInterface.BUTTON_POSITIVE);
		for (int i = 0; i < 100 && !UserDatabase.queryHasResults(app, "SELECT rowid FROM userDownloads WHERE completed = 1 AND id = 'press-2'", null); i++) Thread.sleep(50);

		tapRow(press, 0);
		AlertDialog choice = ExhibitorPageTest.dialog();
		assertEquals("Open", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		ExhibitorPageTest.press(choice, DialogInterface.BUTTON_POSITIVE);
		Intent open = started(press);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The viewing Intent carries no type itself; its content URI resolves to the PDF type
		// through the content resolver.
		assertEquals("application/pdf", app.getContentResolver().getType(open.getData()));
		ExhibitorPageTest.press(choice, DialogInterface.BUTTON_NEUTRAL);
		// The neutral button mails the item: the title becomes the subject and the file URL the
		// body, both percent-encoded.
		assertEquals("mailto:?subject=Fleet%20Awards%202012%3A%20The%20Winners&body=http%3A%2F%2Fassets.example%2Ftruckworld2012%2Fpress%2Fawards.pdf", started(press).getDataString());
	}

	@Test
	public void aLeadOpensItsPage() throws Exception {
		String insert = "INSERT INTO leads (badgeId, firstName, lastName, title, company, phone, email, date) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		// stored out of date order
		UserDatabase.getDatabase(app).execSQL(insert, new Object[] { "B-200", "Sam", "Okafor", null, "Okafor Logistics", null, "sam@okafor.example", "2012-04-19 14:30" });
		UserDatabase.getDatabase(app).execSQL(insert, new Object[] { "B-100", "Robin", "Hart", "Buyer", "Hart Freight", "555 0700", "robin@hartfreight.example", "2012-04-19 10:15" });
		Leads leads = open(Leads.class, SessionsTest.link(app, "truckworld2012://leads"));
		// choose picks the lead by the caption "Sam Okafor".
		LeadDetail lead = open(LeadDetail.class, AbstractsTest.choose(leads, "Sam Okafor"));
		String html = page(lead);
		assertTrue(html.contains("<h1>Sam Okafor</h1>") && html.contains("B-200") && html.contains("2012-04-19 14:30"));
		// Only Sam's lead appears, with its company in a list item and its email as a mailto link;
		// none of Robin Hart's fields leak in.
		assertTrue(html.contains("<li>Okafor Logistics</li>") && html.contains("mailto:sam@okafor.example") && !html.contains("Hart"));
	}
}
