package com.mitatra.whereami.fragments.interfaces;

import android.graphics.Rect;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.mitatra.whereami.fragments.placeApi.PlaceDetail;

/**
 * Street view panel: positioning by latitude, longitude and bearing, plus nearby place search and
 * markers on the map.
 */
public interface StreetViewFragmentInterface {

	boolean isShown();

	void setupStreetView(boolean showFragment);

	void updateStreetViewPosition(final float lat, final float lon, final float bearing);

	Rect getViewRect();

	void removeNearbyPlaceMarkers();

	void searchNearbyPlaces(GoogleMap googleMap, Location location, float minRefreshDistance, String placeTypes);

	void getPlaceDetails(PlaceDetail place);
	
}
