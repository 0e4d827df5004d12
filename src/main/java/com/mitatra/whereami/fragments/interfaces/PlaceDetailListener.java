/*
 * Callbacks for the stages of a place search: typing, search start and end, and a resolved LatLng
 * with its address.
 */
package com.mitatra.whereami.fragments.interfaces;

import com.google.android.gms.maps.model.LatLng;

public interface PlaceDetailListener {

	void onTypeText();

	void onStartSearchPlaces();

	void onFinishSearchPlaces();

	void onResolveLocation(LatLng latLng, String address);
	
}
