// Stand-in for the Google Maps Android API (play-services-maps): a change of the map camera,
// applied to the current camera position by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition mPosition;
    private final LatLng mTarget;
    private final float mZoom;

    /** A whole position, or a target and a zoom (NaN keeps the current zoom). */
    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        mPosition = position;
        mTarget = target;
        mZoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (mPosition != null) {
            return mPosition;
        }
        float zoom = Float.isNaN(mZoom) ? current.zoom : mZoom;
        return new CameraPosition(mTarget, zoom, current.tilt, current.bearing);
    }
}
