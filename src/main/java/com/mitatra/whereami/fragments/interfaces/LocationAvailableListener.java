/*
 * Callback that receives each new Location pushed by a location source such as GpsTracker.
 */
package com.mitatra.whereami.fragments.interfaces;

import android.location.Location;

public interface LocationAvailableListener {
	public void onLocationAvailableChanged(Location location);
}
