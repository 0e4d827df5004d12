/*
 * Checks the free build's extras on a running activity. These are the rating dialog on a later
 * start, the trial end that clears places and the menu and offers the paid app, the banner's
 * refresh timing tied to pause and resume, and the help bubbles that appear once in a fixed order.
 * Dialogs are found by tag in the activity's support fragment manager. Store links are read from
 * the data URI of the next started activity. framesFollowTheClock is called before long Phone.run
 * steps, so that timed work, the trial, the rating delay and the ad refresh, runs as the clock
 * moves.
 */
package com.mitatra.whereami;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.start.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 to 15: rating, trial, banner ad and help bubbles. */
public class FreeBuildTest extends AppTest
{
	private DialogFragment dialog(String tag)
	{
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	@Test
	public void thirdStartAsksForARating() throws Exception
	{
		// RATING_DIALOG_SHOWS is seeded with 2 in the private preferences before launch. This puts
		// the app at the point the test name calls its third start, and the dialog is looked for
		// 2000 ms later.
		RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PRIVATE_PREF, Context.MODE_PRIVATE).edit()
				.putInt("RATING_DIALOG_SHOWS", 2).commit();
		startPastSplash();
		framesFollowTheClock();
		Phone.run(2000);
		View rating = dialog("ratingDialog").getView();
		LinearLayout social = (LinearLayout) rating.findViewById(R.id.llSocialButtons);
		// Three social buttons are expected. Tapping the first one is expected to end in the auth
		// failure toast. The expected text is formatted with an empty argument, so only its fixed
		// prefix is compared.
		assertEquals(3, social.getChildCount());
		social.getChildAt(0).performClick();
		Phone.run(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.social_auth_failed, "")));

		// Rate us opens the market page for this package and dismisses the dialog.
		rating.findViewById(R.id.btnRateUs).performClick();
		Phone.run(0);
		assertEquals("market://details?id=com.mitatra.whereami", shadowOf(activity).getNextStartedActivity().getData().toString());
		assertNull(dialog("ratingDialog"));
	}

	@Test
	public void trialEndClearsPlacesAndMenuAndOffersPro() throws Exception
	{
		startPastSplash();
		pageLoaded();
		Phone.fix(48.1436, 17.1089);
		// A cafe near the current position is fed in as a place answer, so that a place marker
		// exists before the trial ends.
		pageAnswers("getPlaceResult", "place-1", "cafe", "Cafe Roland", "Main Square 5", 48.1438f, 17.1090f, true);
		assertEquals("Cafe Roland", markers().get(0).getTitle());
		assertNotNull(activity.findViewById(R.id.set_destination));

		framesFollowTheClock();
		// Advancing 47000 ms is expected to end the trial. The cafe marker and the set_destination
		// menu item are then gone, and the pro offer is shown.
		Phone.run(47000);
		for (Marker marker : markers())
			assertFalse("Cafe Roland".equals(marker.getTitle()));
		assertNull(activity.findViewById(R.id.set_destination));
		View offer = dialog("buyproDialog").getView();
		// Buy opens the market page of the pro package and dismisses the offer.
		offer.findViewById(R.id.btnBuy).performClick();
		Phone.run(0);
		assertEquals("market://details?id=com.mitatra.whereami.pro", shadowOf(activity).getNextStartedActivity().getData().toString());
		assertNull(dialog("buyproDialog"));
	}

	@Test
	public void bannerShowsAndRefreshesEvery30sWhileResumed() throws Exception
	{
		startPastSplash();
		framesFollowTheClock();
		View banner = child(activity.findViewById(R.id.ad_container), 1);
		assertTrue(banner instanceof PublisherAdView);
		// A one-element array lets the anonymous listener count loads, because a captured local
		// must be effectively final.
		final int[] loads = {0};
		((PublisherAdView) banner).setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				loads[0]++;
			}
		});
		// Counting starts at zero when the listener is set. The test expects one load after 30000
		// ms, none during 60000 ms while paused, and one more 30000 ms after resume.
		Phone.run(30000);
		assertEquals(1, loads[0]);
		controller.pause();
		Phone.run(60000);
		assertEquals(1, loads[0]);
		controller.resume();
		Phone.run(30000);
		assertEquals(2, loads[0]);
	}

	@Test
	public void helpBubblesShowOneAfterAnotherOnlyOnce() throws Exception
	{
		startPastSplash();
		String[] sequence = {activity.getString(R.string.help_position_mode),
				activity.getString(R.string.help_search_destination_point_view), activity.getString(R.string.help_put_pinpoint)};
		// Each bubble has to be shown and then closed before the next one is looked for, since the
		// three appear one after another in this order.
		for (String text : sequence)
		{
			View bubble = shownWindow(text);
			bubble.findViewById(R.id.txtClose).performClick();
			Phone.run(0);
			assertNull(shownWindow(text));
		}

		// On the second start, after clearAppStatics, none of the three bubbles is shown.
		clearAppStatics();
		startPastSplash();
		for (String text : sequence)
			assertNull(shownWindow(text));
	}
}
