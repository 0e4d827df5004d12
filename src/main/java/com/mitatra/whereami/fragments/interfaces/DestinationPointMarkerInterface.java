/*
 * Contract for a destination marker on a GoogleMap. It can be set up, repositioned with or without
 * an address string, shown and removed, and it reports its id and position. Its info window is
 * shown against a supplied view, and configuration changes are passed in together with that view
 * and the map.
 */
package com.mitatra.whereami.fragments.interfaces;

import android.content.res.Configuration;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

public interface DestinationPointMarkerInterface {

	public void setupDestinationPointMarker(boolean isDestinationActive);
	
	public void updateDestinationPointMarker(GoogleMap googleMap, LatLng destinationPointLatLng);
	public void updateDestinationPointMarker(GoogleMap googleMap, LatLng destinationPointLatLng, String destinationPointAddress);
	public void showDestinationPointMarker(GoogleMap googleMap);
	public void removeDestinationPointMarker(GoogleMap googleMap);
	
	public void showInfoWindow(View currentViewInStack, GoogleMap googleMap);
	public boolean isInfoWindowShown();
	
	public String getId();
	public LatLng getPosition();

	public void onConfigurationChanged(View currentViewInStack, GoogleMap googleMap, Configuration newConfig);
	
}
