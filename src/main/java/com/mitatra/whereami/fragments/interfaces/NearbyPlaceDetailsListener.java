/*
 * Callbacks delivering a nearby-search result list for a type string, and a single PlaceDetail.
 */
package com.mitatra.whereami.fragments.interfaces;

import com.mitatra.whereami.fragments.placeApi.PlaceDetail;

import java.util.List;

public interface NearbyPlaceDetailsListener {

	public void onSearchNearby(String nearbyPlaceTypes, List<PlaceDetail> nearbyPlaces);
	public void onPlaceDetail(PlaceDetail placeDetail);

}
