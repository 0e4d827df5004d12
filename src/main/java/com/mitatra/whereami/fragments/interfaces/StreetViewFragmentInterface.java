package com.mitatra.whereami.fragments.interfaces;

import android.graphics.Rect;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.mitatra.whereami.fragments.placeApi.PlaceDetail;

/**
 * Street view panel: positioning by heading, pitch and scale, plus nearby place search and markers
 * on the map.
 */
public interface StreetViewFragmentInterface {

	boolean isShown();

	void setupStreetView(boolean showFragment);

	void updateStreetViewPosition(final float heading, final float pitch, final float scaleFactor);

	Rect getViewRect();

	void removeNearbyPlaceMarkers();

	void searchNearbyPlaces(GoogleMap googleMap, Location location, float searchRadius, String placeTypes);

	void getPlaceDetails(PlaceDetail place);
	
}
