/*
 * Settings accessors for map type, nearby place types and three display toggles. A pin point with
 * description and LatLng can be read, set or cleared, and there is a registration call.
 */
package com.mitatra.whereami.fragments.interfaces;

import com.google.android.gms.maps.model.LatLng;

public interface SettingsFragmentInterface {

	int getMapTypeOption();
	String getNearbyPlaceTypes();
	boolean getAutoRotatedOption();
	boolean getEyeViewOption();
	boolean getStreetViewOption();

	String getPinPointDescription();
	LatLng getPinPointLocation();
	void setPinPointPosition(String address, LatLng latLng);
	void clearPinPoint();

	void registerSettings();
}
