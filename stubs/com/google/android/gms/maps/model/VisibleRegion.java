// Stand-in for the Google Maps Android API (play-services-maps): the part of the Earth the map
// view shows, given as the bounds of its four corners.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
