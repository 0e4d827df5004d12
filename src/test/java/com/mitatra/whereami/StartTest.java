/*
 * Covers the launch of the free build. Before 3200 ms on the clock the action bar and the pin
 * panel stay hidden; afterwards the title, pin panel, position mode, drawer and a ready map
 * fragment are in place. With the Play services package removed, a dialog takes the place of the
 * map. Back does not dismiss it. Its button starts a view activity, and once that returns a result
 * with the package installed again, the map appears.
 */
package com.mitatra.whereami;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.start.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the start of the free build. */
public class StartTest extends AppTest
{
	@Test
	public void mapScreenShowsAfterSplash() throws Exception
	{
		start();
		// The pin panel is the parent view of the pin button, and its visibility is what the test
		// checks.
		View pinPanel = (View) activity.findViewById(R.id.btnPinPoint).getParent();
		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(View.GONE, pinPanel.getVisibility());

		Phone.run(3200);
		assertTrue(activity.getSupportActionBar().isShowing());
		assertTrue(activity.getSupportActionBar().getTitle().toString().contains(activity.getString(R.string.app_name)));
		assertTrue(pinPanel.isShown());
		assertTrue(fragment(R.id.positionMode).isVisible());
		assertTrue(fragment(R.id.left_drawer).isAdded());
		// mIsEnvironmentReady is private in the map fragment, so it is read by reflection.
		assertTrue((Boolean) read(mapFragment, mapFragment.getClass(), "mIsEnvironmentReady"));
		assertFalse(MainActivity.mIsProVersion);
	}

	@Test
	public void missingPlayServicesOffersThemAndRetriesOnResult() throws Exception
	{
		Phone.prepare();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.gms");
		activity = Phone.launch().get();
		Phone.run(3200);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.getSupportActionBar().isShowing());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("MapFragment"));
		// Back leaves the alertDialog fragment added, so the user cannot leave the dialog this
		// way.
		activity.onBackPressed();
		Phone.run(0);
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("alertDialog").isAdded());

		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(0);
		ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, store.intent.getAction());
		// Even RESULT_CANCELED is followed by a new attempt. The package is installed by then, so
		// after another 3200 ms the map fragment is visible.
		shadowOf(activity).receiveResult(store.intent, Activity.RESULT_CANCELED, null);
		Phone.run(0);
		Phone.run(3200);
		assertTrue(activity.getSupportActionBar().isShowing());
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("MapFragment").isVisible());
	}
}
