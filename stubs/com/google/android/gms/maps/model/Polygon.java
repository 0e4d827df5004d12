// Stand-in for the Google Maps Android API (play-services-maps): a polygon held by a GoogleMap.
// Nothing is drawn; its points and colours are kept.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> mMapPolygons;
    private List<LatLng> mPoints;
    private int mFillColor;
    private final int mStrokeColor;

    /** Made by GoogleMap.addPolygon; mapPolygons is the map's list, which remove() takes it off. */
    public Polygon(PolygonOptions options, List<Polygon> mapPolygons) {
        mMapPolygons = mapPolygons;
        mPoints = new ArrayList<>(options.mPoints);
        mFillColor = options.mFillColor;
        mStrokeColor = options.mStrokeColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void remove() {
        mMapPolygons.remove(this);
    }
}
