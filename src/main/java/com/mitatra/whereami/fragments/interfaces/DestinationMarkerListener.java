/*
 * Marker drag callbacks from GoogleMap.OnMarkerDragListener, extended with a removal callback.
 */
package com.mitatra.whereami.fragments.interfaces;

import com.google.android.gms.maps.GoogleMap;

public interface DestinationMarkerListener extends GoogleMap.OnMarkerDragListener {

	public void onRemove();
}
