// Stand-in for the Google Maps Android API (play-services-maps): makes marker icons. Only
// resource icons are used here, and they are decoded lazily.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
