/*
 * Contract for an arrow overlay on a map. It is placed from a GoogleMap, a compass angle, the
 * current Location and a destination LatLng. It can also be removed, restyled with a drawable,
 * refreshed and identified by a string id.
 */
package com.mitatra.whereami.fragments.interfaces;

import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public interface ArrowMarkerInterface {

	public void setupArrowMarker(boolean showMarker);
	
	public void refreshLayout();
	
	public void placeDestinationPointArrow(GoogleMap googleMap, float compassAngle, Location currentLocation, LatLng destinationLatLng);
	public void removeDestinationPointArrow();
	
	public void changeBackgroundDrawable(int drawable);

	public String getId();
	
	
	
}
