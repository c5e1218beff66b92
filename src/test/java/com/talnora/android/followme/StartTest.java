/*
 * Drives the app's first start under Robolectric: a LaunchScreen is built, credentials go into the
 * login dialog it shows, and the main looper runs until the activity starts its next screen. The
 * static helpers logIn and nextScreen are package-visible, so Start repeats the same sign-in and
 * wait steps. Each test begins after ShowServer.resetApp and with disk stats registered for the
 * data directory.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import com.talnora.android.followme.truckworld2012.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		ShowServer.resetApp();
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
	}

	/** Runs the main looper until the activity starts another screen, and gives its intent. */
	static Intent nextScreen(android.app.Activity activity) throws Exception {
		// Polls up to 200 times with a 50 ms sleep, about ten seconds in all, because the next
		// screen may be started only after work the looper alone does not drive has finished. Null
		// means nothing was started in that time.
		for (int i = 0; i < 200; i++) {
			ShowServer.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(50);
		}
		return null;
	}

	/** Types the account into the login dialog that is showing and presses its button; gives the dialog. */
	static AlertDialog logIn(String username, String password) {
		// Takes whichever dialog was shown last, so the login dialog must be the latest one when
		// this is called; any other dialog type fails the cast.
		AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.unlock_code)).setText(password);
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return login;
	}

	@Test
	public void aNewUserLogsInSyncsAndReachesTheDashboard() throws Exception {
		LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		AlertDialog login = logIn("driver@example.com", "wrong");
		ShowServer.idleMainLooper();
		// refused: the login is asked again
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		// A wrong password must bring up a new login dialog, so the check compares instances
		// rather than only whether a dialog is showing.
		assertTrue(again != login && again.isShowing());
		logIn("driver@example.com", "convoy");
		ShowServer.idleMainLooper();

		Intent dashboard = nextScreen(launch);
		assertEquals(ScreenRenderer.class.getName(), dashboard.getComponent().getClassName());
		assertEquals("dashboard", dashboard.getStringExtra("name"));
		assertTrue(FMDatabase.isValidDatabase(launch));
		assertTrue(AlertBootReceiver.installed);
		assertTrue(launch.isFinishing());

		// the next start does not ask again, and autosync skips the fresh sync
		LaunchScreen second = Robolectric.buildActivity(LaunchScreen.class).setup().get();
		// Passes when no dialog has appeared since the accepted login, or when the latest one is
		// not showing.
		assertFalse(ShadowDialog.getLatestDialog() != again && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(ScreenRenderer.class.getName(), nextScreen(second).getComponent().getClassName());
	}
}
