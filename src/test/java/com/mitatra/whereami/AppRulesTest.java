/*
 * Each test launches the app through the shared helpers, either just started or past the splash,
 * and then checks one rule of a single part of the app. Results are read back through the fragment
 * manager, the app's shared preferences, Robolectric shadows and reflection on private members.
 * The parts covered include the rating dialog's call count, the settings' map type and pin point,
 * place details, the Street View page's call queue and icons, the destination arrow's clamping and
 * the marker bubble's leg side.
 */
package com.mitatra.whereami;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.fragments.PlaceDetailsDialogFragment;
import com.mitatra.whereami.fragments.RatingDialogFragment;
import com.mitatra.whereami.fragments.SettingsFragment;
import com.mitatra.whereami.fragments.StreetViewFragment;
import com.mitatra.whereami.fragments.interfaces.StreetViewFragmentInterface;
import com.mitatra.whereami.fragments.placeApi.PlaceDetail;
import com.mitatra.whereami.help.BubbleRelativeLayout;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.markers.ArrowMarker;
import com.mitatra.whereami.markers.MarkerPopupWindow;
import com.mitatra.whereami.start.Phone;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of the app's own parts that the jobs rest on, on the started app. */
public class AppRulesTest extends AppTest
{
	@Test
	public void ratingDialogShowsOnTheThirdCallOnly() throws Exception
	{
		startPastSplash();
		// The rating dialog's looping animation would otherwise keep advancing frames, so frames
		// are tied to the clock that Phone.run moves.
		framesFollowTheClock();
		// Resetting the counter to 0 makes the four calls count from a known start: the loop
		// expects the dialog on call 3 only, and on calls 1, 2 and 4 it must not be found.
		activity.getSharedPreferences(MainActivity.PRIVATE_PREF, Context.MODE_PRIVATE).edit().putInt("RATING_DIALOG_SHOWS", 0).commit();
		for (int call = 1; call <= 4; call++)
		{
			new RatingDialogFragment().showDialog(activity, activity.getSupportFragmentManager());
			// Two seconds let a delayed show happen before the fragment is looked up by its
			// "ratingDialog" tag.
			Phone.run(2000);
			DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ratingDialog");
			assertEquals("call " + call, call == 3, shown != null);
			// Dismissing the dialog and running queued work removes it, so the next call's lookup
			// cannot find the previous dialog.
			if (shown != null)
				shown.dismissAllowingStateLoss();
			Phone.run(0);
		}
	}

	@Test
	public void settingsMapTheMapTypeAndStoreAndClearThePinPoint() throws Exception
	{
		startPastSplash();
		SettingsFragment settings = (SettingsFragment) fragment(R.id.left_drawer);
		// The stored option string indexes this array, for example "1" must give
		// MAP_TYPE_SATELLITE and "3" MAP_TYPE_HYBRID.
		int[] expected = {GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID};
		for (int option = 0; option < 4; option++)
		{
			// Each option is written straight into the settings store, so getMapTypeOption is
			// checked reading the stored value and not a cached one.
			activity.getSharedPreferences(SettingsFragment.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
					.putString("map_type_key", String.valueOf(option)).commit();
			assertEquals(expected[option], settings.getMapTypeOption());
		}
		settings.setPinPointPosition("Main Square", new LatLng(48.1436, 17.1089));
		assertEquals(48.1436, settings.getPinPointLocation().latitude, 1e-4);
		assertEquals("Main Square", settings.getPinPointDescription());
		// After clearing, both the description and the location must read back as null.
		settings.clearPinPoint();
		assertNull(settings.getPinPointDescription());
		assertNull(settings.getPinPointLocation());
	}

	@Test
	public void placeDetailsHideUndefinedRowsAndTheMissingRating() throws Exception
	{
		start();
		// The website given as "undefined", the "UNDEFINED" value, the -1 rating and the null
		// value are what the hidden rows below depend on; "555/123" must show as "555 123".
		PlaceDetail place = new PlaceDetail("cafe", "Cafe Roland", "undefined", "place-1", null, "UNDEFINED", "Main Square 5", "555/123", -1, 48.1f, 17.1f);
		new PlaceDetailsDialogFragment(place).showDialog(activity, activity.getSupportFragmentManager());
		Phone.run(0);
		View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("placeDetailsDialog")).getView();
		assertEquals(View.GONE, view.findViewById(R.id.tvPlaceDetailWebsite).getVisibility());
		assertEquals("555 123", ((TextView) view.findViewById(R.id.tvPlaceDetailPhoneNr)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.placeDetailRatingBar).getVisibility());
		// The picture is checked through its parent, so the whole picture container must be gone,
		// not just the image.
		assertEquals(View.GONE, ((View) view.findViewById(R.id.imgPlaceDetailPic).getParent()).getVisibility());
	}

	@Test
	public void streetViewQueuesAtMostFiveCallsReplayedOnFinishAndDroppedOnError() throws Exception
	{
		start();
		StreetViewFragment streetView = (StreetViewFragment) fragment(R.id.streetView);
		// The URL of the first page load, which the queued calls must not replace after an error.
		String page = shadowOf(page()).getLastLoadedUrl();
		for (int place = 1; place <= 6; place++)
			streetView.getPlaceDetails(new PlaceDetail("cafe", "", null, "p" + place, null, null, null, null, 0, 0, 0));
		// An error, then a finish, on the same page: the last URL is still the page, so the six
		// queued calls are dropped and none is replayed.
		shadowOf(page()).getWebViewClient().onReceivedError(page(), -2, "offline", page);
		shadowOf(page()).getWebViewClient().onPageFinished(page(), page);
		assertEquals(page, shadowOf(page()).getLastLoadedUrl());

		// A new load starts a fresh queue; six calls are made, and the finish replays them. The
		// last URL is "p5", so the sixth call was never kept.
		shadowOf(page()).getWebViewClient().onPageStarted(page(), page, null);
		for (int place = 1; place <= 6; place++)
			streetView.getPlaceDetails(new PlaceDetail("cafe", "", null, "p" + place, null, null, null, null, 0, 0, 0));
		shadowOf(page()).getWebViewClient().onPageFinished(page(), page);
		assertEquals("javascript:getPlaceDetails(\"p5\")", shadowOf(page()).getLastLoadedUrl());
	}

	@Test
	public void placeIconFollowsTheFilterOrder() throws Exception
	{
		start();
		// The resolver is private, so it is called by reflection with the type list and the filter
		// list.
		Method resolve = StreetViewFragment.class.getDeclaredMethod("resolvePlaceDrawable", String.class, String.class);
		resolve.setAccessible(true);
		StreetViewFragment streetView = (StreetViewFragment) fragment(R.id.streetView);
		// As these cases show, the first entry of the bar-separated type list that the filter
		// holds picks the icon. "cafe|bar" gives coffee, "bar|cafe" gives bar, and "zoo" matches
		// nothing and gives pin.
		assertEquals(R.drawable.coffee, resolve.invoke(streetView, "cafe|bar", "bar,cafe"));
		assertEquals(R.drawable.bar, resolve.invoke(streetView, "bar|cafe", "bar,cafe"));
		assertEquals(R.drawable.pin, resolve.invoke(streetView, "zoo", "bar,cafe"));
	}

	@Test
	public void arrowStopsAtTheBottomEdgeOrAboveTheStreetViewPanel() throws Exception
	{
		startPastSplash();
		// A one-element array, so the anonymous panel below reads a flag the test can change
		// later.
		final boolean[] panelShown = {false};
		// The panel's visibility and its 100 px high rectangle are fixed here, so the arrow's
		// stopping point can be computed.
		StreetViewFragmentInterface panel = new StreetViewFragment()
		{
			@Override
			public boolean isShown()
			{
				return panelShown[0];
			}

			@Override
			public Rect getViewRect()
			{
				return new Rect(0, 0, 200, 100);
			}
		};
		View mapView = mapFragment.getView();
		ArrowMarker arrow = new ArrowMarker(mapView, panel, R.drawable.arrow);
		arrow.refreshLayout();
		Location here = new Location("gps");
		LatLng target = map.getCameraPosition().target;
		here.setLatitude(target.latitude);
		here.setLongitude(target.longitude);
		// Twenty degrees south of the camera target, far off screen at zoom 10, so the arrow has
		// to stop at an edge.
		LatLng farSouth = new LatLng(target.latitude - 20, target.longitude);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 10));

		arrow.placeDestinationPointArrow(map, 0, here, farSouth);
		// With the panel hidden, the arrow sits 10 px above the map view's bottom, within 2 px.
		assertEquals(mapView.getHeight() - 10, arrowScreenPoint(arrow).y, 2);
		panelShown[0] = true;
		arrow.placeDestinationPointArrow(map, 0, here, farSouth);
		// Once the panel shows, the arrow must rise by the panel's 100 px height. One second is
		// given for it to move.
		Phone.run(1000);
		assertEquals(mapView.getHeight() - 10 - 100, arrowScreenPoint(arrow).y, 2);
	}

	/**
	 * Finds the map's marker with the arrow's id and returns its screen point, or null if the
	 * arrow has no marker.
	 */
	private Point arrowScreenPoint(ArrowMarker arrow)
	{
		for (Marker marker : markers())
			if (marker.getId().equals(arrow.getId()))
				return map.getProjection().toScreenLocation(marker.getPosition());
		return null;
	}

	@Test
	public void bubbleLegPointsFromTheSideWithRoom() throws Exception
	{
		start();
		View parent = activity.findViewById(R.id.top_frame);
		// A popup at x 5 near the parent's left edge must get a LEFT leg. The orientation is
		// private and read by reflection.
		MarkerPopupWindow nearLeft = new MarkerPopupWindow(parent, 5, 50, R.layout.marker_info_window, "Main Square");
		nearLeft.show();
		assertEquals(BubbleRelativeLayout.BubbleLegOrientation.LEFT, read(nearLeft.getContentView(), BubbleRelativeLayout.class, "mOrientation"));
		nearLeft.dismiss();
		MarkerPopupWindow nearRight = new MarkerPopupWindow(parent, 95, 50, R.layout.marker_info_window, "Main Square");
		nearRight.show();
		assertEquals(BubbleRelativeLayout.BubbleLegOrientation.RIGHT, read(nearRight.getContentView(), BubbleRelativeLayout.class, "mOrientation"));
		float height = nearRight.getContentView().getMeasuredHeight();
		// For a side leg the offset counts from the bubble's top, so half the measured height
		// means the leg is centred, within 0.5 px.
		assertEquals(height / 2, (Float) read(nearRight.getContentView(), BubbleRelativeLayout.class, "mLegOffset"), 0.5f);
		nearRight.dismiss();
	}
}
