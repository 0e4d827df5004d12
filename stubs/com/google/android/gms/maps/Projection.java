// Stand-in for the Google Maps Android API (play-services-maps): converts between screen points
// of the map view and positions on the Earth. Web Mercator around the camera target at the
// camera zoom (the world is 256 * 2^zoom pixels wide), rotated by the camera bearing about the
// view centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mWorldSize;
    private final double mTargetY;
    private final double mSin;
    private final double mCos;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mWorldSize = 256.0 * Math.pow(2.0, camera.zoom);
        mTargetY = mercatorY(camera.target.latitude);
        double bearing = Math.toRadians(camera.bearing);
        mSin = Math.sin(bearing);
        mCos = Math.cos(bearing);
    }

    public Point toScreenLocation(LatLng location) {
        // East-west offset to the nearest copy of the point, so the map continues over the antimeridian.
        double dx = (location.longitude - mCamera.target.longitude) / 360.0 * mWorldSize;
        dx -= mWorldSize * Math.floor(dx / mWorldSize + 0.5);
        double dy = mercatorY(location.latitude) - mTargetY;
        double sx = dx * mCos + dy * mSin;
        double sy = -dx * mSin + dy * mCos;
        return new Point((int) Math.round(mWidth / 2.0 + sx), (int) Math.round(mHeight / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitudeAt(point.x, point.y), unwrappedLongitudeAt(point.x, point.y));
    }

    /** Min/max of the four view corners. */
    public VisibleRegion getVisibleRegion() {
        double minLat = 90, maxLat = -90;
        double minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        int[][] corners = {{0, 0}, {mWidth, 0}, {0, mHeight}, {mWidth, mHeight}};
        for (int[] corner : corners) {
            double lat = latitudeAt(corner[0], corner[1]);
            double lng = unwrappedLongitudeAt(corner[0], corner[1]);
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLng = Math.min(minLng, lng);
            maxLng = Math.max(maxLng, lng);
        }
        if (maxLng - minLng >= 360.0) {
            // The whole world is in view.
            minLng = -180.0;
            maxLng = Math.nextDown(180.0);
        }
        // LatLng wraps the longitudes, so bounds over the antimeridian get southwest > northeast.
        return new VisibleRegion(new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng)));
    }

    /** Undoes the bearing rotation: the world offset in pixels from the target to a screen point. */
    private double worldDx(double x, double y) {
        return (x - mWidth / 2.0) * mCos - (y - mHeight / 2.0) * mSin;
    }

    private double worldDy(double x, double y) {
        return (x - mWidth / 2.0) * mSin + (y - mHeight / 2.0) * mCos;
    }

    private double unwrappedLongitudeAt(double x, double y) {
        return mCamera.target.longitude + worldDx(x, y) / mWorldSize * 360.0;
    }

    private double latitudeAt(double x, double y) {
        double n = Math.PI * (1.0 - 2.0 * (mTargetY + worldDy(x, y)) / mWorldSize);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** Pixels from the top of the world (latitude about 85.05) down to the latitude. */
    private double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * mWorldSize;
    }
}
