// Stand-in for the Google Maps Android API (play-services-maps): the map behind a
// SupportMapFragment. Nothing is drawn, but the camera, projection, markers and polygons are
// real state, the listeners are called as the renderer would call them, and taps and long
// presses on the map view (see MapCanvasView) are hit-tested against the markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * Zoom is clamped to this fixed range for every map type and place, while the library's limits
     * depend on map type and location; a request for zoom 25, for example, lands at 21.
     */
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Hit box side for a marker whose icon is not a decodable bitmap. */
    private static final int DEFAULT_ICON_SIZE = 48;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private View mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mBuildingsEnabled;
    private int mNextMarkerId;
    private boolean mMapLoadedPosted;
    private Marker mDraggedMarker;
    private LocationListener mMyLocationListener;

    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMarkerDragListener mOnMarkerDragListener;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private OnMapLoadedCallback mOnMapLoadedCallback;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    GoogleMap() {
    }

    /** Makes the view the map is shown in; the map follows the latest one. */
    View createView(Context context) {
        mView = new MapCanvasView(context, this);
        return mView;
    }

    // ---- camera and projection

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView != null ? mView.getWidth() : 0, mView != null ? mView.getHeight() : 0);
    }

    public void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /** Nothing is animated: the camera changes at once and the callback finishes. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        // onFinish runs before this method returns, while the library calls it later, once the
        // animation ends; with no animation nothing can interrupt the change, and this callback
        // has no onCancel.
        changeCamera(update, callback);
    }

    private void changeCamera(CameraUpdate update, CancelableCallback callback) {
        CameraPosition next = update.applyTo(mCamera);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        mCamera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCamera);
        }
        if (callback != null) {
            callback.onFinish();
        }
        postMapLoaded();
    }

    /** Called from the main thread later, with the callback set by then (none: nothing happens). */
    private void postMapLoaded() {
        // Several camera changes before the looper runs give a single onMapLoaded, and the posted
        // call uses the callback set at that time; the library instead reports once rendering has
        // finished.
        if (mOnMapLoadedCallback == null || mMapLoadedPosted) {
            return;
        }
        mMapLoadedPosted = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mMapLoadedPosted = false;
                if (mOnMapLoadedCallback != null) {
                    mOnMapLoadedCallback.onMapLoaded();
                }
            }
        });
    }

    // ---- map settings

    public int getMapType() {
        return mMapType;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Passes each GPS fix of the platform LocationManager to the OnMyLocationChangeListener. */
    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) mView.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (enabled && mMyLocationListener == null) {
            mMyLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (mOnMyLocationChangeListener != null) {
                        mOnMyLocationChangeListener.onMyLocationChange(location);
                    }
                }
            };
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mMyLocationListener, Looper.getMainLooper());
        } else if (!enabled && mMyLocationListener != null) {
            manager.removeUpdates(mMyLocationListener);
            mMyLocationListener = null;
        }
    }

    // ---- markers and polygons

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mPolygons);
        mPolygons.add(polygon);
        return polygon;
    }

    // ---- listeners

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mOnMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /** Fires on the main thread after the view is laid out and after each camera change. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mOnMapLoadedCallback = callback;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    // ---- input from the map view

    void onViewLaidOut() {
        postMapLoaded();
    }

    void onTap(Point point) {
        Marker marker = markerAt(point, false);
        if (marker == null) {
            for (Marker each : mMarkers) {
                each.hideInfoWindow();
            }
        } else if (marker.isInfoWindowShown()) {
            if (mOnInfoWindowClickListener != null) {
                mOnInfoWindowClickListener.onInfoWindowClick(marker);
            }
        } else if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
            // Only the info window opens here; the library's default marker click also moves the
            // camera to the marker.
            marker.showInfoWindow();
        }
    }

    void onLongPress(Point point) {
        Marker marker = markerAt(point, true);
        if (marker != null) {
            mDraggedMarker = marker;
            if (mOnMarkerDragListener != null) {
                mOnMarkerDragListener.onMarkerDragStart(marker);
            }
        } else if (mOnMapLongClickListener != null) {
            mOnMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(point));
        }
    }

    /** Moves the marker being dragged with the finger and ends the drag when the finger lifts. */
    void onDragTouch(MotionEvent event) {
        Marker marker = mDraggedMarker;
        if (marker == null) {
            return;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            Point point = new Point(Math.round(event.getX()), Math.round(event.getY()));
            marker.setPosition(getProjection().fromScreenLocation(point));
            if (mOnMarkerDragListener != null) {
                mOnMarkerDragListener.onMarkerDrag(marker);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mDraggedMarker = null;
            if (mOnMarkerDragListener != null) {
                mOnMarkerDragListener.onMarkerDragEnd(marker);
            }
        }
    }

    /** The topmost visible marker whose icon (anchored bottom-centre) covers the point. */
    private Marker markerAt(Point point, boolean draggableOnly) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMarkers.get(i);
            if (!marker.isVisible() || marker.getPosition() == null || (draggableOnly && !marker.isDraggable())) {
                continue;
            }
            // The hit box ignores any anchor given in MarkerOptions, while the library places the
            // icon by its anchor.
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap(mView.getResources()) : null;
            int width = bitmap != null ? bitmap.getWidth() : DEFAULT_ICON_SIZE;
            int height = bitmap != null ? bitmap.getHeight() : DEFAULT_ICON_SIZE;
            Point anchor = projection.toScreenLocation(marker.getPosition());
            if (point.x >= anchor.x - width / 2 && point.x <= anchor.x + width / 2
                    && point.y >= anchor.y - height && point.y <= anchor.y) {
                return marker;
            }
        }
        return null;
    }

    // ---- callbacks

    public interface CancelableCallback {
        void onFinish();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        /** True when the click was handled, so no info window is shown. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }
}
