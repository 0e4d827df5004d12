// Stand-in for Google Play services location (play-services-location): the quality of service
// asked for with location updates. Interval and smallest displacement are passed on to the
// platform LocationManager; priority and fastest interval are only kept.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // Defaults as for a new request: balanced power (102), hourly updates.
    int mPriority = 102;
    long mInterval = 60 * 60 * 1000;
    long mFastestInterval = 10 * 60 * 1000;
    float mSmallestDisplacement = 0f;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        mSmallestDisplacement = meters;
        return this;
    }
}
