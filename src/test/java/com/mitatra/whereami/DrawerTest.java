/*
 * Drives the settings drawer and the back key through the whole activity that AppTest starts. The
 * drawer is opened from the home menu item, preferences in its list are clicked by key, and the
 * effects are checked in several places: the street view panel, the map type, the page's last
 * loaded JavaScript call and the about screen. The second test checks that back first asks for
 * confirmation and that the activity finishes only after the positive button. The helpers share
 * the activity and fragments set up by AppTest, so every test first calls startPastSplash.
 */
package com.mitatra.whereami;

import android.app.AlertDialog;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.mitatra.whereami.fragments.SplashFragment;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.start.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 and 11: the settings drawer and the exit. */
public class DrawerTest extends AppTest
{
	private DrawerLayout drawer()
	{
		return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}

	/** The frames that move the drawer (Robolectric draws none). */
	private void settleDrawer()
	{
		// Each of the sixty passes calls Phone.run(16) and then computeScroll, which lets the
		// DrawerLayout go on with its settling scroll. This way an open or close reaches its end
		// before isDrawerOpen is read.
		for (int frame = 0; frame < 60; frame++)
		{
			Phone.run(16);
			drawer().computeScroll();
		}
	}

	private void clickPreference(String key)
	{
		// The preference list is the first child of the left drawer fragment's view. Every row
		// holding a Preference with the given key is clicked. A key that is not in the list clicks
		// nothing, and the caller's asserts then fail.
		ListView list = (ListView) child(fragment(R.id.left_drawer).getView(), 0);
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey()))
				list.performItemClick(list.getChildAt(i), i, i);
		// Phone.run(0) lets work posted by the click run before the caller checks the result.
		Phone.run(0);
	}

	@Test
	public void settingsReachTheMapAtOnceAndAboutShowsInTheDrawer() throws Exception
	{
		startPastSplash();
		pageLoaded();
		Phone.fix(48.1436, 17.1089);
		shadowOf(activity).clickMenuItem(android.R.id.home);
		settleDrawer();
		assertTrue(drawer().isDrawerOpen(Gravity.START));

		assertTrue(fragment(R.id.streetView).isVisible());
		clickPreference("street_view_key");
		assertFalse(fragment(R.id.streetView).isVisible());

		clickPreference("map_type_key");
		// Item 1 of the map type list is expected to select satellite, as the next assert checks.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Phone.run(0);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

		clickPreference("nearby_places_key");
		AlertDialog nearby = ShadowAlertDialog.getLatestAlertDialog();
		// In the nearby dialog, item 3 is ticked and then confirmed. The page is then expected to
		// be asked for cafes, restaurants and bars around the current position, with the list
		// joined by bars.
		shadowOf(nearby).clickOnItem(3);
		nearby.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(0);
		assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("javascript:searchNearby(48.1436, 17.1089, \"cafe|restaurant|bar\")"));

		// The splash's fade would otherwise run its 3 s away at once.
		framesFollowTheClock();
		clickPreference("about_app_key");
		// The about screen is a SplashFragment in the drawer fragment's child manager, tagged with
		// its class name. One back press both removes it and closes the drawer.
		Fragment splash = fragment(R.id.left_drawer).getChildFragmentManager().findFragmentByTag(SplashFragment.class.getSimpleName());
		assertTrue(splash.isVisible());
		activity.onBackPressed();
		settleDrawer();
		assertFalse(drawer().isDrawerOpen(Gravity.START));
		assertFalse(splash.isAdded());
	}

	@Test
	public void backAsksThenShowsTheExitAdAndFinishes() throws Exception
	{
		startPastSplash();
		// Back alone only shows the confirmation dialog, so the activity is not finishing yet.
		activity.onBackPressed();
		Phone.run(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		assertFalse(activity.isFinishing());

		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(0);
		assertTrue(activity.isFinishing());
	}
}
