/*
 * Commands a map view accepts. It can show or remove a titled destination marker and toggle
 * auto-rotate, eye view and street view. It also picks a map type by index, sets nearby place
 * types as one string and returns the current Location.
 */
package com.mitatra.whereami.fragments.interfaces;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public interface MapFragmentInterface {

	public void showDestinationPointMarker(LatLng destinationPointLatLng, String destinationPointTitle);

	public void removeDestinationPointMarker();

	public void setAutoRotateEnabled(boolean state);

	public void setEyeViewEnabled(boolean state);

	public void setStreetViewEnabled(boolean state);

	public void setMapType(int index);

	public void setNearbyPlaceTypes(String types);

	public Location getCurrentLocation();

}
