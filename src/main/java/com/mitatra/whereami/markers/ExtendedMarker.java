/*
 * Pairs a map marker with the place detail it represents. Both are set in the constructor and
 * exposed only through getters.
 */
package com.mitatra.whereami.markers;

import com.google.android.gms.maps.model.Marker;
import com.mitatra.whereami.fragments.placeApi.PlaceDetail;

public class ExtendedMarker
{
    private Marker mMarker;
    private PlaceDetail mPlaceDetail;

    public Marker getMarker()
    {
        return mMarker;
    }
    public PlaceDetail getPlaceDetail()
    {
        return mPlaceDetail;
    }

    public ExtendedMarker(Marker marker, PlaceDetail placeDetail)
    {
        mMarker = marker;
        mPlaceDetail = placeDetail;
    }
}
