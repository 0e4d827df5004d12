/*
 * Drives the destination pin the way a user would: a long press with a choice, a tap on the pin, a
 * drag, the pin button and the search field. The destination marker is found as the draggable
 * marker, and the arrow by its title. The destination's description is also checked in the
 * settings preferences. Titles and suggestions arrive from the app's background work, so the tests
 * poll with waitFor instead of asserting right away.
 */
package com.mitatra.whereami;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.fragments.SettingsFragment;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.start.Phone;
import com.mitatra.whereami.views.PlacesAutoCompleteTextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 9: the destination pin and the destination search, geocoded by the local replacement. */
public class DestinationTest extends AppTest
{
	private static final LatLng MAIN_SQUARE = new LatLng(48.1436, 17.1089);
	private static final LatLng NEAR_CASTLE = new LatLng(48.1423, 17.1003);
	private static final String MAIN_SQUARE_ADDRESS = "Main Square, Bratislava, Slovakia";
	private static final String CASTLE_ADDRESS = "Bratislava Castle, Bratislava, Slovakia";

	/**
	 * Takes the first draggable marker as the destination, or null when no marker is draggable.
	 */
	private Marker destination()
	{
		for (Marker marker : markers())
			if (marker.isDraggable())
				return marker;
		return null;
	}

	/**
	 * Finds the arrow by its title string; returns null once the destination is removed.
	 */
	private Marker arrow()
	{
		for (Marker marker : markers())
			if (activity.getString(R.string.destination_heading).equals(marker.getTitle()))
				return marker;
		return null;
	}

	private SharedPreferences settings()
	{
		return activity.getSharedPreferences(SettingsFragment.SHARED_PREFS_NAME, 0);
	}

	@Test
	public void pinIsSetTitledDraggedShownAndRemoved() throws Exception
	{
		startPastSplash();
		// Gives the app a location fix at the Main Square before the pin is set.
		Phone.fix(MAIN_SQUARE.latitude, MAIN_SQUARE.longitude);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(MAIN_SQUARE, 14));

		// A one-second hold is a long press, which opens a dialog; item 0 of that dialog sets the
		// pin.
		touchMap(NEAR_CASTLE, 1000);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> destination() != null && CASTLE_ADDRESS.equals(destination().getTitle()));
		assertEquals(CASTLE_ADDRESS, settings().getString(SettingsFragment.DESTINATION_POINT_DESCR_PREF, null));
		// The arrow is checked at zoom 17, then the camera returns to zoom 14 for the touches that
		// follow.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(MAIN_SQUARE, 17));
		assertTrue(arrow().isVisible());
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(MAIN_SQUARE, 14));
		TextView pinButton = (TextView) activity.findViewById(R.id.btnPinPoint);
		assertEquals(activity.getString(R.string.button_remove_pushpoint), pinButton.getText().toString());

		// A zero-length hold is a tap on the pin, which opens the popup titled with the address;
		// its close control must remove the popup.
		touchMap(destination().getPosition(), 0);
		View popup = shownWindow(CASTLE_ADDRESS);
		popup.findViewById(R.id.txtClose).performClick();
		Phone.run(0);
		assertNull(shownWindow(CASTLE_ADDRESS));

		// Dragging the pin near the square must change its title to the square's address once
		// geocoding finishes.
		dragDestinationTo(new LatLng(48.1434, 17.1080));
		waitFor(() -> MAIN_SQUARE_ADDRESS.equals(destination().getTitle()));

		// The first click removes both the pin and the arrow and flips the label back. The second
		// click places the pin exactly on MAIN_SQUARE, the earlier fix and camera centre.
		pinButton.performClick();
		assertNull(destination());
		assertNull(arrow());
		assertEquals(activity.getString(R.string.button_pushpoint), pinButton.getText().toString());

		pinButton.performClick();
		assertEquals(MAIN_SQUARE, destination().getPosition());
	}

	@Test
	public void choiceStillPinsAfterTheMapViewIsRecreated() throws Exception
	{
		startPastSplash();
		// Detaching and attaching with commitNow rebuilds the map fragment's view synchronously;
		// the long-press choice must still pin on the new view.
		activity.getSupportFragmentManager().beginTransaction().detach(mapFragment).commitNow();
		activity.getSupportFragmentManager().beginTransaction().attach(mapFragment).commitNow();
		Phone.run(0);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(MAIN_SQUARE, 14));

		touchMap(NEAR_CASTLE, 1000);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> destination() != null && CASTLE_ADDRESS.equals(destination().getTitle()));
	}

	@Test
	public void searchIconDrawsWithinItsBounds() throws Exception
	{
		startPastSplash();
		// Index 0 of getCompoundDrawables is the left drawable.
		Drawable icon = ((TextView) activity.findViewById(R.id.set_destination)).getCompoundDrawables()[0];
		// These bounds are 20 wide and 30 high, so the drawable must translate by 30,40 and then
		// clip to 0,0,20,30 in its own coordinates.
		icon.setBounds(30, 40, 50, 70);
		final List<String> calls = new ArrayList<>();
		// The canvas only records translate and clipRect calls, without applying them.
		icon.draw(new Canvas(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888))
		{
			@Override
			public void translate(float dx, float dy)
			{
				calls.add("translate " + dx + "," + dy);
			}

			@Override
			public boolean clipRect(float left, float top, float right, float bottom)
			{
				calls.add("clip " + left + "," + top + "," + right + "," + bottom);
				return true;
			}
		});
		assertEquals("translate 30.0,40.0", calls.get(0));
		assertTrue(calls.contains("clip 0.0,0.0,20.0,30.0"));
	}

	/**
	 * Presses on the pin, holds it for a second so the drag starts, then moves to the target and
	 * lifts there.
	 */
	private void dragDestinationTo(LatLng place) throws Exception
	{
		android.graphics.Point from = map.getProjection().toScreenLocation(destination().getPosition());
		android.graphics.Point to = map.getProjection().toScreenLocation(place);
		View view = mapFragment.getView();
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
		Phone.run(1000);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, to.x, to.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to.x, to.y, 0));
		Phone.run(0);
	}

	@Test
	public void searchedPlaceIsPinnedStoredRestoredAndCleared() throws Exception
	{
		startPastSplash();
		// The drop-down needs the window that the window manager shows (Robolectric leaves it hidden).
		activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		activity.findViewById(R.id.set_destination).performClick();
		Phone.run(0);
		final PlacesAutoCompleteTextView search = (PlacesAutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView);
		search.requestFocus();
		search.setText("castle bratislava");
		// After 600 ms the suggestions are not shown yet; they appear only after the app's
		// background work, which waitFor lets run.
		Phone.run(600);
		assertTrue(!search.isPopupShowing());
		waitFor(search::isPopupShowing);
		// Selecting row 0 and completing picks the first suggestion, which must pin its geocoded
		// point 48.1421, 17.1.
		search.setListSelection(0);
		search.performCompletion();
		Phone.run(0);
		assertEquals(new LatLng(48.1421, 17.1), destination().getPosition());
		assertEquals(CASTLE_ADDRESS, settings().getString(SettingsFragment.DESTINATION_POINT_DESCR_PREF, null));

		// A host manifest without meta-data still builds the search field.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = null;
		// With the static lists emptied and the app launched again, the pin must still carry the
		// castle address.
		clearAppStatics();
		startPastSplash();
		assertEquals(CASTLE_ADDRESS, destination().getTitle());

		activity.findViewById(R.id.set_destination).performClick();
		Phone.run(0);
		// The operation button in the search panel must remove the pin and its stored description.
		activity.findViewById(R.id.btnOperation).performClick();
		assertNull(destination());
		assertNull(settings().getString(SettingsFragment.DESTINATION_POINT_DESCR_PREF, null));
	}
}
