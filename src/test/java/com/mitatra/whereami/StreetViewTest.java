/*
 * Exercises the street view panel and nearby places on a started activity. page() gives the web
 * view whose last loaded URL shows each JavaScript call, and pageAnswers feeds that page's
 * callbacks back into the app. The first test follows the panel from its position update to the
 * intent that opens an installed street view app, and then hides the panel by zooming out. The
 * second test serves a PNG from a local HTTP server as the place photo. It checks the marker icons
 * for two place type lists, the two-touch path to the details request, and the details dialog
 * filled from the page's answer.
 */
package com.mitatra.whereami;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.fragments.SettingsFragment;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.start.Phone;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the Street View panel and nearby places, with the page's answers given to "instago". */
public class StreetViewTest extends AppTest
{
	@Test
	public void zoomedInMapShowsStreetViewThatOpensTheApp() throws Exception
	{
		startPastSplash();
		pageLoaded();
		Phone.fix(48.1436, 17.1089);
		assertTrue(fragment(R.id.streetView).isVisible());
		// The panel's update call carries the position and a heading of 0.0.
		assertEquals("javascript:updateStreetViewPanoramaPos(48.1436, 17.1089, 0.0)", shadowOf(page()).getLastLoadedUrl());

		View zoomButton = child(fragment(R.id.streetView).getView(), 1);
		zoomButton.performClick();
		Phone.run(0);
		// No activity handles the google.streetview scheme yet, so the zoom button shows the
		// no_street_view_app_found alert instead of starting one.
		assertEquals(activity.getString(R.string.no_street_view_app_found),
				((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

		ComponentName streetViewApp = new ComponentName("com.google.android.street", "StreetView");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataScheme("google.streetview");
		// An activity with a VIEW filter for that scheme is registered, so the same click now
		// starts it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(streetViewApp);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(streetViewApp, filter);
		zoomButton.performClick();
		assertEquals("google.streetview:cbll=48.1436,17.1089&cbp=1,0.0,,1,1&mz=19",
				shadowOf(activity).getNextStartedActivity().getData().toString().replaceAll("(\\d+\\.\\d{4})\\d+", "$1"));

		// Moving the camera to zoom 12 at the same point hides the panel.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.1436, 17.1089), 12));
		assertFalse(fragment(R.id.streetView).isVisible());
	}

	@Test
	public void nearbyPlacesGetTheirIconsAndShowTheirDetails() throws Exception
	{
		// Port 0 on loopback lets the system pick a free port, which is read back later through
		// getAddress. Every path answers 200 with the bytes of coffee.png.
		HttpServer photos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/coffee.png"));
		photos.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		photos.start();

		// Without the panel, the page's last call is the search.
		RuntimeEnvironment.getApplication().getSharedPreferences(SettingsFragment.SHARED_PREFS_NAME, 0).edit()
				.putBoolean("street_view_key", false).commit();
		startPastSplash();
		pageLoaded();
		Phone.fix(48.1436, 17.1089);
		assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("javascript:searchNearby(48.1436, 17.1089, \"cafe|restaurant\")"));

		// The two places have different type lists. Their markers are expected to get the coffee
		// and the restaurant drawables.
		pageAnswers("getPlaceResult", "place-1", "cafe,food,establishment", "Cafe Roland", "Main Square 5", 48.1438f, 17.1090f, false);
		pageAnswers("getPlaceResult", "place-2", "restaurant,food", "Bistro", "Venturska 1", 48.1440f, 17.1070f, true);
		Marker cafe = null;
		for (Marker marker : markers())
			if ("Cafe Roland".equals(marker.getTitle()))
				cafe = marker;
			else if ("Bistro".equals(marker.getTitle()))
				assertEquals(R.drawable.restaurant, iconOf(marker));
		assertEquals(R.drawable.coffee, iconOf(cafe));

		// The first touch on the marker opens its info window. The second touch asks the page for
		// the place details by the place id.
		touchMap(cafe.getPosition(), 0);
		assertTrue(cafe.isInfoWindowShown());
		touchMap(cafe.getPosition(), 0);
		assertEquals("javascript:getPlaceDetails(\"place-1\")", shadowOf(page()).getLastLoadedUrl());

		String photoUrl = "http://127.0.0.1:" + photos.getAddress().getPort() + "/photo.png";
		// The photo URL points at the local server. The address, website, phone and rating are
		// expected in the dialog's fields as given.
		pageAnswers("getPlaceDetailsResult", "Main Square 5, Bratislava", photoUrl, "https://maps.example/place-1",
				"https://roland.example", "+421 2 1234", 4.5f);
		// The details dialog is in the street view fragment's child manager, under the tag
		// placeDetailsDialog.
		DialogFragment details = (DialogFragment) fragment(R.id.streetView).getChildFragmentManager().findFragmentByTag("placeDetailsDialog");
		View view = details.getView();
		assertEquals("Cafe Roland", ((TextView) view.findViewById(R.id.tvPlaceDetailTitle)).getText().toString());
		assertEquals("Main Square 5, Bratislava", ((TextView) view.findViewById(R.id.tvPlaceDetailAddress)).getText().toString());
		assertEquals("https://roland.example", ((TextView) view.findViewById(R.id.tvPlaceDetailWebsite)).getText().toString());
		assertEquals("+421 2 1234", ((TextView) view.findViewById(R.id.tvPlaceDetailPhoneNr)).getText().toString());
		assertEquals(4.5f, ((RatingBar) view.findViewById(R.id.placeDetailRatingBar)).getRating(), 0);
		final ImageView photo = (ImageView) view.findViewById(R.id.imgPlaceDetailPic);
		// The photo arrives asynchronously, so waitFor polls until the image view has a drawable.
		// The progress bar is gone by then.
		waitFor(() -> photo.getDrawable() != null);
		assertEquals(View.GONE, view.findViewById(R.id.progressBarPic).getVisibility());
		photos.stop(0);

		// The pegman button is expected to open an alert dialog.
		view.findViewById(R.id.btnPegman).performClick();
		Phone.run(0);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
