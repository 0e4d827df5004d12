/*
 * Process-wide location source built on the fused location API of Google Play services. A lazily
 * created singleton owns a GoogleApiClient and a high-accuracy request with one-second intervals
 * and zero minimum displacement. startGPS checks that a coarse or fine provider is enabled in
 * LocationManager, connects the client and schedules a two-minute heartbeat. onConnected pushes
 * the last known fix and then subscribes, and each update is stored and sent to the registered
 * listeners. stopGPS cancels the timer, clears the listeners and unsubscribes, while reset also
 * drops the singleton.
 */
package com.mitatra.whereami.gpsTrackers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.interfaces.GpsTrackerInterface;
import com.mitatra.whereami.fragments.interfaces.LocationAvailableListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own connection callback, failure listener and fused location listener, so the client
 * and every subscription refer back to this one object.
 */
public class GpsTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GpsTrackerInterface, LocationListener {
	/**
	 * Used for both the interval and the fastest interval, in milliseconds, so updates are
	 * requested about once per second.
	 */
	private static final int MIN_TIME_INTERVAL = 1000;
	/**
	 * Zero smallest displacement: updates are not filtered by the distance moved.
	 */
	private static final int THRESHOLD_DISTANCE = 0;
	/**
	 * 2 * 60 * 1000 = 120000 ms, used as both the first delay and the period of the heartbeat
	 * task.
	 */
	private static final int HEARTBEAT_TIME_INTERVAL = 2 * 60 * 1000; // 2 minutes HeartBeat of the GPS Tracker

	/**
	 * Intent action probed by isGoogleLocationSettingsAvailable.
	 */
	public static final String ACTION_GOOGLE_APPS_LOCATION_SETTINGS = "com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS";
	public static final String ACTION_GOOGLE_LOCATION_SETTINGS = "com.google.android.gsf.GOOGLE_LOCATION_SETTINGS";
	public static final String GOOGLE_SETTINGS_CONTENT_URI = "content://com.google.settings/partner";
	public static final String USE_LOCATION_FOR_SERVICES = "use_location_for_services";

	public static final int REQUEST_GOOGLEPLAYSERVICES_CONNECTION_FAILURE = 9000;

	/**
	 * Volatile so that the double-checked creation in getInstance(Activity) publishes a fully
	 * built tracker to other threads.
	 */
	private static volatile GpsTracker mGpsTracker = null;

	/**
	 * Latest fix as delivered; getLocation and listener events hand out this same object.
	 */
	private Location mLocation = null;
	/**
	 * Independent copy of each update, made with the Location copy constructor.
	 */
	private Location mRecentLocation = null;

	// From the network or the GPS
	private String mGpsProvider = null;
	/**
	 * Provider names chosen by LocationManager.getBestProvider under fine and coarse criteria.
	 * They are refreshed on each checkLocationStatus and may be null when no provider matches.
	 */
	private String mNetProvider = null;

	/**
	 * Set true at the end of startGPS and false by removeUpdates; reported by
	 * isUpdateListenerRunning.
	 */
	private volatile boolean mIsUpdateListenerRunning = false;

	/**
	 * One timer per tracker. After stopGPS cancels it, it cannot schedule again, so the heartbeat
	 * only returns with a new instance after reset.
	 */
	private final Timer mTimer = new Timer();
	/**
	 * Created on the thread that builds the tracker, which needs a Looper. Heartbeat work is
	 * posted to that thread, so API client calls run there instead of on the timer thread.
	 */
	private final Handler mHandler = new Handler();

	GoogleApiClient mLocationClient = null;
	LocationRequest mLocationRequest = null;

	private LocationManager mLocManager = null;
	/**
	 * Synchronized wrapper. fireLocationAvailableEvent locks it explicitly while iterating,
	 * because the wrapper only guards single calls.
	 */
	private final List<LocationAvailableListener> mListeners = Collections.synchronizedList(new LinkedList<LocationAvailableListener>());

	/**
	 * Every two minutes it reconnects the client if it is not connected; otherwise it removes and
	 * re-requests updates with the same request.
	 */
	private final TimerTask mHeartBeatTask = new TimerTask() {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mLocationClient != null && mLocationRequest != null) {
						if(!mLocationClient.isConnected()) {
							mLocationClient.connect();
						}
						else {
							LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, mGpsTracker);
							LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, mGpsTracker);
						}
					}
				}
			});
		}
	};

	/**
	 * Private, so only getInstance(Activity) creates it. It builds the request and client but does
	 * not connect; connection waits for startGPS or the heartbeat.
	 */
	private GpsTracker(Activity activity) {
		mLocManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		mLocationRequest = LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
				.setInterval(MIN_TIME_INTERVAL)
				.setFastestInterval(MIN_TIME_INTERVAL)
				.setSmallestDisplacement(THRESHOLD_DISTANCE);

	    mLocationClient = new GoogleApiClient.Builder(activity).addApi(LocationServices.API)
																        .addConnectionCallbacks(this)
																        .addOnConnectionFailedListener(this)
																        .build();
	}

	/**
	 * Double-checked lazy singleton. The activity matters only on first creation and is ignored
	 * afterwards, and a null activity throws only while no instance exists.
	 */
	public static GpsTrackerInterface getInstance(Activity activity) {
		if (mGpsTracker == null) {
			if( activity == null ) {
				throw new NullPointerException("Activity attribute passed in cannot be null.");
			}
			synchronized (GpsTracker.class) {
				if (mGpsTracker == null) {
					mGpsTracker = new GpsTracker(activity);
				}
			}
		}
		return mGpsTracker;
	}

	/**
	 * Returns the existing instance; throws NullPointerException before getInstance(Activity) has
	 * run or after reset.
	 */
	public static GpsTrackerInterface getInstance() {
		if (mGpsTracker == null) {
			throw new NullPointerException("Gps tracker client instance has not been instantiated yet.");
		}
		return mGpsTracker;
	}

	public boolean isUpdateListenerRunning() {
	    return mIsUpdateListenerRunning;
	}

	/**
	 * Fused API callback, also called directly from onConnected with the last known fix. It stores
	 * the fix, copies it, then notifies listeners synchronously on the calling thread.
	 */
	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
	    mRecentLocation = new Location(location);
	    fireLocationAvailableEvent();
	}

	/**
	 * Holds the list lock while calling each listener. A listener removing itself from another
	 * thread blocks until dispatch ends; one removing itself during the callback would hit
	 * ConcurrentModificationException from the LinkedList iterator.
	 */
	private void fireLocationAvailableEvent() {
	    if( mListeners == null )
	        return;
	    synchronized (mListeners) {
            for( LocationAvailableListener l: mListeners ) {
                l.onLocationAvailableChanged(getLocation());
            }
        }
	}

	/**
	 * Asks the activity manager held statically by MainActivity to restart the Play services
	 * package.
	 */
	public static void restartGooglePlayServices() {
		MainActivity.mActivityManager.restartPackage("com.google.android.gms");
	}

	/**
	 *	Get distance between two points on the Earth in meters with Great Circle Formula
	 */
	public static double grcDistance(double latitudeFrom, double longitudeFrom, double latitudeTo, double longitudeTo) {
		double EARTH_RADIUS = 6371000;
		double latDiff = Math.toRadians(latitudeTo - latitudeFrom);
		double lonDiff = Math.toRadians(longitudeTo - longitudeFrom);

		// Haversine form with a mean radius of 6371000 m. For (0,0) to (0,1): latDiff is 0, a =
		// sin²(0.0087266) ≈ 0.00007615, and c = 2·asin(0.0087265) ≈ 0.0174533, giving about 111195
		// m.
		double a = Math.sin(latDiff/2.0) * Math.sin(latDiff/2.0) +
				Math.cos(Math.toRadians(latitudeFrom)) * Math.cos(Math.toRadians(latitudeTo)) *
				Math.sin(lonDiff/2.0) * Math.sin(lonDiff/2.0);
		double c = 2.0 * Math.asin(Math.sqrt(a));

		return EARTH_RADIUS * c;
	}

	public Location getLocation() {
		return mLocation;
	}

	/**
	 * Ignores duplicates: returns false without adding if the listener is already present,
	 * otherwise returns the result of add, which is true.
	 */
	public boolean addLocationAvailableListener(LocationAvailableListener listener) {
		return !mListeners.contains(listener) ? mListeners.add(listener) : false;
	}

	/**
	 * Returns true only when the listener was registered.
	 */
	public boolean removeLocationAvailableListener(LocationAvailableListener listener) {
		return mListeners.remove(listener);
	}

	/**
	 * Re-resolves both provider names on every call and returns true if either one is enabled;
	 * startGPS does nothing unless this holds.
	 */
	public boolean checkLocationStatus() {
		mNetProvider = findNetworkProvider();
		mGpsProvider = findGpsProvider();

		return (isProviderEnabled(mNetProvider) || isProviderEnabled(mGpsProvider));
	}

	/**
	 * False for a null name, a disabled provider, or any exception thrown by the lookup.
	 */
	private boolean isProviderEnabled(String provider) {
		if (provider != null)
			try {
				if (!mLocManager.isProviderEnabled(provider))
					return false;

			} catch (Exception e) {
				return false;
			}
		else
			return false;

		return true;
	}

	/**
	 * Returns at once when no provider is enabled. Otherwise it drops any current subscription and
	 * connection, then connects again so that onConnected re-subscribes.
	 */
	public void startGPS() {
		if (!checkLocationStatus())
			return;

		// Afterwards the client is disconnected, so the check below leads to connect unless a
		// connection attempt is still pending.
		removeUpdates();

		if (!mLocationClient.isConnected() && !mLocationClient.isConnecting()) {
			mLocationClient.connect();
		}

		// schedule throws IllegalStateException when this task is already scheduled or the timer
		// is cancelled, and the exception is swallowed. A second startGPS therefore keeps the
		// existing heartbeat, and one after stopGPS runs with none.
		try {
			if(mTimer != null)
				mTimer.schedule(mHeartBeatTask, HEARTBEAT_TIME_INTERVAL, HEARTBEAT_TIME_INTERVAL);
		} catch (IllegalStateException e) {
		}

		// Set as soon as connect is requested, before onConnected has subscribed.
		mIsUpdateListenerRunning = true;
	}

	/**
	 * Fine accuracy, low power, no cost. Passing false as enabledOnly lets a disabled provider be
	 * returned, which isProviderEnabled then rejects.
	 */
	private String findGpsProvider() {
		Criteria criteria = new Criteria();

		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setSpeedRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		return mLocManager.getBestProvider(criteria, false);
	}

	/**
	 * Same criteria as findGpsProvider but with coarse accuracy, so both may return the same
	 * provider name.
	 */
	private String findNetworkProvider() {
		Criteria criteria = new Criteria();

		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(false);
		criteria.setSpeedRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);

		return mLocManager.getBestProvider(criteria, false);
	}

	/**
	 * Unsubscribes and disconnects only when connected, but clears the running flag in every case.
	 */
	private void removeUpdates() {
		if(mLocationClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(mLocationClient, this);
			mLocationClient.disconnect();
		}

		mIsUpdateListenerRunning = false;
	}

	/**
	 * Reset GpsTracker fully
	 */
	public static void reset() {
		// Stops the current tracker, then clears the singleton so that the next
		// getInstance(Activity) builds a fresh one with a new Timer.
		if(mGpsTracker != null)
			mGpsTracker.stopGPS();

		 mGpsTracker = null;
	}

	/**
	 * Synchronized on the instance. Cancels the heartbeat timer for good, removes every listener,
	 * then unsubscribes and disconnects, so later events reach no one.
	 */
	public synchronized void stopGPS() {
		if(mTimer != null) {
			mTimer.purge();
			mTimer.cancel();
		}

		if(mListeners != null) {
			mListeners.clear();
		}

		removeUpdates();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Pushes the last known fix first, when one exists, so listeners get a location before the
		// first fresh update arrives.
		Location location = LocationServices.FusedLocationApi.getLastLocation(mLocationClient);

		if(location != null) {
			onLocationChanged(location);
		}

		// Subscribes with this tracker as listener; this runs on every connect, including
		// reconnects triggered by the heartbeat.
		LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
	}
	
	/**
	 * Returns the Play services availability status code unchanged.
	 */
	public static int isGooglePlayServicesAvailable(FragmentActivity context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
	
	/**
	 * True when some activity resolves the ACTION_GOOGLE_APPS_LOCATION_SETTINGS intent under
	 * default matching.
	 */
	public static boolean isGoogleLocationSettingsAvailable(Context context) {
		Intent intent = new Intent(ACTION_GOOGLE_APPS_LOCATION_SETTINGS);
		return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
	}

	/**
	 * Failures and suspensions are not handled here; recovery relies on the heartbeat calling
	 * connect again while the timer is alive.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}
}
