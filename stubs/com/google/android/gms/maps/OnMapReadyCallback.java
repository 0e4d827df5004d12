// Stand-in for the Google Maps Android API (play-services-maps): receives the GoogleMap from
// SupportMapFragment.getMapAsync.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
