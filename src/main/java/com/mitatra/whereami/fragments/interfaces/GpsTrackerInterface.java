/*
 * Location source contract, implemented by GpsTracker. It covers the current Location, adding and
 * removing LocationAvailableListener with boolean results, a status check, and start and stop.
 */
package com.mitatra.whereami.fragments.interfaces;

import android.location.Location;

public interface GpsTrackerInterface {

	Location getLocation();

	boolean addLocationAvailableListener(LocationAvailableListener locationAvailableListener);

	boolean removeLocationAvailableListener(LocationAvailableListener locationAvailableListener);

	boolean checkLocationStatus();

	void stopGPS();

	void startGPS();

}
