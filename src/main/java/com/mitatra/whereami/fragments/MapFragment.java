/*
 * Shows a Google map that follows the device's location and can turn its camera to face the
 * device's heading. The map view is wrapped in a frame that watches touches. Location fixes arrive
 * from both the map's my-location listener and a GPS tracker, and both go through locationChanged.
 * Accelerometer and magnetometer readings (or an orientation-sensor fallback) go through a
 * strategy chain, which returns the bearing used to rotate the camera. The shared mSensorEnabled
 * flag gates rotation: touches, camera animations and location jumps clear it, and camera-change
 * and map-loaded callbacks set it again. The call order is onAttach (sensors), onCreateView
 * (wrapper and markers), onMapReady (map setup, settings, permission) and then onEnvironmentReady,
 * which turns on the deferred overlays.
 */
package com.mitatra.whereami.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.fragments.interfaces.ArrowMarkerInterface;
import com.mitatra.whereami.fragments.interfaces.DestinationPointMarkerInterface;
import com.mitatra.whereami.fragments.interfaces.EnvironmentReadyListener;
import com.mitatra.whereami.fragments.interfaces.GpsTrackerInterface;
import com.mitatra.whereami.fragments.interfaces.LocationAvailableListener;
import com.mitatra.whereami.fragments.interfaces.MapFragmentInterface;
import com.mitatra.whereami.fragments.interfaces.PositionModeFragmentInterface;
import com.mitatra.whereami.fragments.interfaces.SettingsFragmentInterface;
import com.mitatra.whereami.fragments.interfaces.StreetViewFragmentInterface;
import com.mitatra.whereami.gpsTrackers.GpsTracker;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.markers.ArrowMarker;
import com.mitatra.whereami.markers.DestinationPointMarker;
import com.mitatra.whereami.strategies.AbstractStrategy;
import com.mitatra.whereami.strategies.StrategyChainOfResponsibility;
import com.mitatra.whereami.utilities.Utilities;

import java.util.LinkedList;
import java.util.List;

public class MapFragment extends SupportMapFragment
										implements SensorEventListener,
										LocationAvailableListener,
										MapFragmentInterface,
										GoogleMap.OnMapLongClickListener, EnvironmentReadyListener, OnMapReadyCallback, MainActivity.RequestPermissionListener {
	/**
	 * The same string is given to the dialog opened on a long click and is used as the action of
	 * the local receiver's IntentFilter, so the choices made there reach onReceive.
	 */
	private static final String BROADCAST_KEY_MAP = "BROADCAST_KEY_MAP";

	/**
	 * Matched in requestPermissionsResult; results for any other request code fall through and
	 * return false.
	 */
	private static final int REQUEST_LOCATION_PERMISSION = 333;

	//milliseconds
	private static final int MAP_CHECK_UPDATION_INTERVAL = 1400;
	/**
	 * Duration in milliseconds of every camera animation started here.
	 */
	private static final int ANIMATION_DURATION = 450;
	/**
	 * Without network, how long after a touch the regular camera listener and rotation are
	 * restored.
	 */
	private static final int DELAY_TURN_CAMERA_OFF_ON_CLICK = 1800;
	
	/**
	 * Applied only on the first fix. Since 15 is above the threshold, the first fix leaves the map
	 * zoomed in enough for street view and rotation.
	 */
	private static final float INIT_ZOOM_LEVEL = 15f;
	/**
	 * At or below this zoom, street view is hidden and rotation is skipped unless eye view is
	 * shown.
	 */
	private static final float ZOOM_THRESHOLD = 14f;
	
	/**
	 * Set in onAttach. It is used to turn colour resource ids into colours for the eye-view
	 * polygon.
	 */
	private Resources mResources = null;

	
	/**
	 * Stays null until setNearbyPlaceTypes first runs. It is passed to every nearby search.
	 */
	private volatile String mNearbyFilter = null;
	private volatile int mMapType = GoogleMap.MAP_TYPE_NORMAL;
	/**
	 * These two hold resource ids, not colour values. changeMapType swaps them when a satellite
	 * layer is on or off.
	 */
	private volatile int mEyeViewColor = R.color.transparent_blue;
	private volatile int mArrowMarkerDrawable = R.drawable.arrow;
	/**
	 * Location stays off until onMapReady checks the real permission.
	 */
	private int mHasLocationPermission = PackageManager.PERMISSION_DENIED;

	/**
	 * The volatile flags below are written by the settings setters, the sensor callbacks and the
	 * touch handler.
	 */
	private volatile boolean mShowEyeView = false;
	private volatile boolean mShowStreetView = false;
	private volatile boolean mAutoRotateEnabled = false;
	/**
	 * Gates autoRotate. It is cleared before animations and on touch, and set again by
	 * camera-change and map-loaded callbacks.
	 */
	private volatile boolean mSensorEnabled = false;
	/**
	 * Starts at the threshold, so zoom counts as not above it until the first camera change
	 * reports the real value.
	 */
	private volatile float mZoomLevel = ZOOM_THRESHOLD;

	/**
	 * Stays false until onEnvironmentReady. Before that, the setters only store values and keep
	 * overlays hidden.
	 */
	private boolean mIsEnvironmentReady = false;
	/**
	 * Refreshed on every onResume. It decides whether a touch schedules the delayed restore in
	 * TouchableWrapper.
	 */
	private boolean mIsNetworkAvailable = true;

	/**
	 * Latest raw sensor vectors, each null until its sensor first reports. Every event stores a
	 * copy, so the strategy chain always sees the most recent reading of each sensor.
	 */
	private float[] mGravityMatrix = null;
	private float[] mGeomagneticMatrix = null;
	private float[] mOrientationMatrix = null;
	
	private GoogleMap mMap = null;
	private BroadcastReceiver mMessageReceiver = null;

	private StreetViewFragmentInterface mStreetViewFragment = null;
	private PositionModeFragmentInterface mPositionModeFragment = null;
	
	/**
	 * Fix before mCurrentLocation. It feeds both the distance check and the strategy chain.
	 */
	private Location mLastLocation = null;
	/**
	 * Target of the dialog actions and of the pin toggle. It survives recreation through
	 * onSaveInstanceState.
	 */
	private LatLng mLastLongClickPoint = null;
	/**
	 * Starts at Float.MAX_VALUE, so the first valid bearing always differs by more than the
	 * threshold, e.g. MAX_VALUE minus 90.
	 */
	private float mLastBearing = Float.MAX_VALUE;
	
	private Location mCurrentLocation = null;
	/**
	 * Latest value returned by the strategy chain. Street view, the arrow and full street view
	 * read it.
	 */
	private float mCurrMeasuredBearing = 0;
	
	private Sensor mMagnetometer = null;
	private Sensor mAccelerometer = null;
	/**
	 * Only looked up when no magnetometer exists.
	 */
	private Sensor mOrientationSensor = null;
	private SensorManager mSensorManager = null;
	
	private TouchableWrapper mTouchableWrapper = null;
	private Polygon mEyeViewPolygon = null;
	private ArrowMarkerInterface mArrowMarker = null;
	private DestinationPointMarkerInterface mDestinationPointMarker = null;

	private StrategyChainOfResponsibility mStrategyChainOfResponsibility = null;
	
	/**
	 * Reused buffer for the four points of the closed eye-view triangle.
	 */
	private final List<LatLng> mEyeViewPolygonPoints = new LinkedList<LatLng>();
	/**
	 * Sends map fixes through the same path as GpsTracker fixes.
	 */
	private final GoogleMap.OnMyLocationChangeListener mOnLocationChangeListener = new GoogleMap.OnMyLocationChangeListener() {
		
		@Override
		public void onMyLocationChange(Location location) {
			locationChanged(location);
		}
	};
	
	/**
	 * Handles at most one map-loaded event per check interval: it unregisters itself, then
	 * re-registers after 1400 ms. setMapType also calls it directly.
	 */
	private final GoogleMap.OnMapLoadedCallback mOnMapLoadedCallback = new GoogleMap.OnMapLoadedCallback() {
		
		@Override
		public void onMapLoaded() {
			mMap.setOnMapLoadedCallback(null);
			// The wrapper view serves as the timer here, so this needs onCreateView to have run.
			mTouchableWrapper.postDelayed(new Runnable() {				
				@Override
				public void run() {
					//listen for map loading again after the check interval
					mMap.setOnMapLoadedCallback(mOnMapLoadedCallback);
				}
			}, MAP_CHECK_UPDATION_INTERVAL);
			
			//activate onCameraChangeListener event only when map visual parts were loaded to avoid problems
			//with operating over SurfaceView instance.
			mMap.setOnCameraChangeListener(mOnCameraChangeListener);
			// Loaded tiles end any pause in rotation started by a touch or an animation.
			mSensorEnabled = true;
		}
	};
	
	/**
	 * Pin button handler: drops a destination marker at the current fix, or removes the marker
	 * that is already there.
	 */
	View.OnClickListener mOnClickPinPointListener = new View.OnClickListener() {
		
		@Override public void onClick(View v) {
			//if there is a marker turn it off, otherwise turn on
			if (mDestinationPointMarker.getId() == null) {
				//if there is no current location found yet when user click on map
				if (mCurrentLocation == null) {
					// No fix yet, so there is nothing to pin.
					return;
				}
				
				// The pinned point is also stored as the long-click point, so later dialog actions
				// use it.
				mLastLongClickPoint = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
				mDestinationPointMarker.updateDestinationPointMarker(mMap, mLastLongClickPoint);
				// The arrow is placed again so it points at the new marker.
				refreshNavigationArrow();
				
				// Centres the camera on the new pin without changing the zoom.
				animateCamera(CameraUpdateFactory.newLatLng(mLastLongClickPoint), ANIMATION_DURATION, null);
			} else {
				// A marker with a non-null id is already on the map, so the tap removes it and
				// clears the stored point.
				mDestinationPointMarker.removeDestinationPointMarker(mMap);
				mLastLongClickPoint = null;
				refreshNavigationArrow();
			}
		}
	};
			
	/**
	 * Regular camera listener. It updates street view, the arrow and eye view, then re-enables
	 * rotation that autoRotate paused before animating.
	 */
	private final GoogleMap.OnCameraChangeListener mOnCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		
		@Override
		public void onCameraChange(CameraPosition position) {
			updateControls(position);
			mSensorEnabled = true;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onMapReady runs later, so mMap stays null until then.
		getMapAsync(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View mapView = super.onCreateView(inflater, container, savedInstanceState);
		// The wrapper is returned instead of the map view, so every touch first passes through its
		// dispatchTouchEvent.
		mTouchableWrapper = new TouchableWrapper(mapView.getContext());		//wrap the map so it can be checked for screen touching
		mTouchableWrapper.addView(mapView);
		// Keeps the screen on while the map is shown.
		mTouchableWrapper.setKeepScreenOn(true);
		
		//search StreetViewFragment
		mStreetViewFragment = (StreetViewFragmentInterface) getFragmentManager().findFragmentById(R.id.streetView);
		
		//search PositionModeFragment
		mPositionModeFragment = (PositionModeFragmentInterface) getFragmentManager().findFragmentById(R.id.positionMode);
		// The arrow starts with the current drawable. changeMapType switches it later.
		mArrowMarker = new ArrowMarker(mTouchableWrapper, mStreetViewFragment, mArrowMarkerDrawable);
		mDestinationPointMarker = new DestinationPointMarker(getActivity(), R.drawable.pin);
		// Static registration, paired with the unregister call in onDestroyView.
		DestinationPointMarker.registerPinPointListener(mOnClickPinPointListener);
		
		// The chain gets the position-mode fragment as well as the context.
		mStrategyChainOfResponsibility = new StrategyChainOfResponsibility(inflater.getContext(), mPositionModeFragment);
		// Restores the point saved in onSaveInstanceState. It is null on a first start.
		mLastLongClickPoint = (savedInstanceState != null ? savedInstanceState.<LatLng>getParcelable(SettingsFragment.LAST_LONG_CLICK_POSITION) : null);
		// Registers only when no receiver exists yet.
		registerMessageReceiver(inflater.getContext(), savedInstanceState);
		
		return mTouchableWrapper;
	}

	@Override
	public void onDestroyView() {
		// Unregisters through the view's context, before super.onDestroyView, and clears the field
		// so a recreated view registers again.
		if (mMessageReceiver != null) {
			LocalBroadcastManager.getInstance(getView().getContext()).unregisterReceiver(mMessageReceiver);
			mMessageReceiver = null;
		}
		
		// Unregisters the static listener added in onCreateView.
		DestinationPointMarker.unregisterPinPointListener(mOnClickPinPointListener);
		super.onDestroyView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Utilities.setSurfaceViewTransparent((ViewGroup) view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Read before the map check, so it is fresh even while the map is still loading.
		mIsNetworkAvailable = Utilities.isNetworkAvailable();
		// Still null on the first resume. onMapReady then turns location on itself.
		if (mMap == null) {
			return;
		}
		
		// Restores what onPause turned off. It runs only when permission was already confirmed.
		if (mHasLocationPermission == PackageManager.PERMISSION_GRANTED) {
			mMap.setOnMyLocationChangeListener(mOnLocationChangeListener);
			mMap.setMyLocationEnabled(true);
		}
		
		//revise sensors state
		setupSensors(mAutoRotateEnabled);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Lets MainActivity forward permission results to requestPermissionsResult.
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setRequestPermissionListener(this);
		}

		mResources = activity.getResources();
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

		List<Sensor> accelerometerSensors = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		// Takes the first accelerometer. Without one, the field stays null, so setupSensors does
		// not register it, and a toast tells the user.
		if (accelerometerSensors != null && !accelerometerSensors.isEmpty()) {
			mAccelerometer = accelerometerSensors.get(0);
		} else {
			mAccelerometer = null;
			Toast.makeText(activity, R.string.no_acceleration_sensor, Toast.LENGTH_LONG).show();
		}

		//orientation or magnetometer sensor should work

		resolveOrientationSensorAvailability(activity);
	}

	/**
	 * Prefers the magnetometer. The deprecated TYPE_ORIENTATION sensor is looked up only when
	 * there is none, and a toast is shown if both are missing.
	 */
	private void resolveOrientationSensorAvailability(Activity activity) {
		List<Sensor> compassSensors = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		mMagnetometer = compassSensors != null && !compassSensors.isEmpty() ? compassSensors.get(0) : null;
		if (mMagnetometer == null) {
			List<Sensor> tmpOrientationSensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
			mOrientationSensor = tmpOrientationSensors != null && !tmpOrientationSensors.isEmpty() ? tmpOrientationSensors.get(0) : null;
			if (mOrientationSensor == null) {
				Toast.makeText(activity, R.string.no_rotation_sensor, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Uses the same permission check as onResume, so it undoes only what was turned on.
		if (mMap != null && mHasLocationPermission == PackageManager.PERMISSION_GRANTED) {
			mMap.setOnMyLocationChangeListener(null);
			mMap.setMyLocationEnabled(false);
		}
		// Unregisters every sensor whether or not auto-rotate is on.
		setupSensors(false);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each event updates only its own vector; the other two keep their last values.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			mGravityMatrix = event.values.clone();
		}

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			mGeomagneticMatrix = event.values.clone();
		}

		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			mOrientationMatrix = event.values.clone();
		}

		// The chain is null before onCreateView, and no bearing is computed while auto-rotate is
		// off.
		if (mAutoRotateEnabled && mStrategyChainOfResponsibility != null) {
			mCurrMeasuredBearing = mStrategyChainOfResponsibility.computeBearingChained(mGravityMatrix,
					mGeomagneticMatrix, mOrientationMatrix, mLastLocation, mCurrentLocation);

			// Rotation runs only for a valid result. The invalid marker is still stored in the
			// field.
			if (mCurrMeasuredBearing != AbstractStrategy.INVALID_VALUE) {
				autoRotate();
			}
		}
	}

	/**
	 * Turns the camera to the measured bearing while keeping it centred on the current fix.
	 */
	private void autoRotate() {
		// don't rotate if user touches the screen
		if (!mSensorEnabled || mCurrentLocation == null) {
			return;
		}

		CameraPosition camPos = mMap.getCameraPosition();
		// Rotation is skipped when zoomed out, e.g. at zoom 13 with eye view off. At zoom 13 with
		// eye view on, it still rotates.
		if (!mShowEyeView && camPos.zoom <= ZOOM_THRESHOLD) {
			return;
		}

		// Only changes larger than MIN_STREET_VIEW_ANGLE_CHANGE count. The difference is a plain
		// absolute value, so 359 and 1 differ by 358.
		if (isBearingChanged()) {
			// turn off to avoid problems, but sensor should work all the time
			mSensorEnabled = false;

			// The fix becomes the new camera target, so rotation also re-centres the map.
			LatLng point = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
			// Visible region of the camera before it moves.
			LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			//if need to move map camera
			if (bounds.contains(point) || bounds.southwest.longitude > bounds.northeast.longitude) {
				animateCamera(
						CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder(camPos)
								.bearing(mCurrMeasuredBearing).target(point).build()), ANIMATION_DURATION, null);
			}
			// Recorded even when the camera does not move, so the next comparison starts from this
			// bearing.
			mLastBearing = mCurrMeasuredBearing;
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	public void onLocationAvailableChanged(Location location) {
		// GpsTracker fixes take the same path as the map's own fixes.
		locationChanged(location);
	}
	
	//map callback methods
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Runs once the asynchronous map request from onCreate completes. Everything below needs
		// mMap to be set.
		mMap = googleMap;

		//setup map
		mMap.setBuildingsEnabled(true);
		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setCompassEnabled(false);
		mMap.getUiSettings().setMyLocationButtonEnabled(true);
		mMap.getUiSettings().setAllGesturesEnabled(true);
		// Rotation waits for this callback and for camera changes.
		mMap.setOnMapLoadedCallback(mOnMapLoadedCallback);
		mMap.setOnCameraChangeListener(mOnCameraChangeListener);
		mMap.setOnMapLongClickListener(this);
		// Returning true consumes the click, so the map's default behaviour is skipped for the
		// destination marker only.
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// The destination marker shows its own popup; other markers keep the map's default.
				if (!marker.getId().equals(mDestinationPointMarker.getId())) {
					return false;
				}
				mDestinationPointMarker.showInfoWindow(getView(), mMap);
				return true;
			}
		});
		// Must follow the assignment of mMap, because setMapType and the other setters call into
		// the map.
		loadSettings();
		mDestinationPointMarker.showDestinationPointMarker(mMap);
		//setup sensors
		setupSensors(mAutoRotateEnabled);
		//location permitting
		mHasLocationPermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
		if (mHasLocationPermission != PackageManager.PERMISSION_GRANTED) {
			// The request is posted to the view's queue and dropped if the fragment has been
			// detached by then.
			getView().post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						// permission is not granted yet
						ActivityCompat.requestPermissions(getActivity(),
								new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
								REQUEST_LOCATION_PERMISSION);
					}
				}
			});
		} else {
			// Already granted, so location starts at once.
			permitMyLocation();
		}
	}

	/**
	 * Called only after a granted check or a granted result, which is why the lint warning is
	 * suppressed.
	 */
	@SuppressLint("MissingPermission")
	protected void permitMyLocation() {
		mMap.setOnMyLocationChangeListener(mOnLocationChangeListener);
		mMap.setMyLocationEnabled(true);
		// With location services off, a dialog asks for the settings. Fixes then come only from
		// the map's listener, because the tracker is not started.
		GpsTrackerInterface gpsTracker = GpsTracker.getInstance(getActivity());
		if (!gpsTracker.checkLocationStatus()) {
			(new AlertDialogFragment(R.string.alert_title_info, R.string.gps_turned_off_message, MainActivity.BROADCAST_KEY_GPS_SETTINGS)).
					showDialog(getFragmentManager());
		} else {
			gpsTracker.addLocationAvailableListener(this);
			gpsTracker.startGPS();
		}
	}

	@Override
	public boolean requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (getActivity() == null) {
			return  false;
		}

		if (requestCode == REQUEST_LOCATION_PERMISSION) {
			// Received permission result for location permission.
			// Check if the only required permission has been granted
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mHasLocationPermission = PackageManager.PERMISSION_GRANTED;
				permitMyLocation();
				return true;
			} else {
				// After a plain denial, a rationale dialog offers to ask again. If the system says
				// no rationale is needed, nothing is shown and false is returned.
				if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
					new AlertDialog.Builder(getContext()).setIcon(R.drawable.ic_launcher).
							setTitle(R.string.alert_title_info)
							.setMessage(R.string.info_access_location_permission).setInverseBackgroundForced(true)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(getActivity(),
											new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
											REQUEST_LOCATION_PERMISSION);
								}
							}).show();
				}
			}
		}
		return  false;
	}
	//my java methods
	private void locationChanged(Location location) {
		// The map's my-location listener and GpsTracker both deliver each fix: take it once.
		if (location == null || mCurrentLocation != null && location.getTime() == mCurrentLocation.getTime()) {
			return;
		}
			
		LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
		
		// On the first fix, rotation pauses and the camera zooms to 15 around it.
		if (mCurrentLocation == null) {
			//turn off the listener to find a real measure
			mSensorEnabled = false;
			
			mCurrentLocation = location;
			animateCamera(CameraUpdateFactory.newLatLngZoom(point, INIT_ZOOM_LEVEL), ANIMATION_DURATION, null);
			
			// The first search passes -1 as the distance, while later updates pass
			// MIN_NEARBY_DISTANCE_CHANGE.
			mStreetViewFragment.searchNearbyPlaces(mMap, mCurrentLocation, -1, mNearbyFilter);
		} else {
			// The previous fix shifts into mLastLocation before the new one is stored.
			mLastLocation = mCurrentLocation;
			mCurrentLocation = location;
			
			if (isLocationChanged()) {
				// turn off the listener to find a real measure
				//also if user zoomed out location marker is not needed to move
				if (mZoomLevel > ZOOM_THRESHOLD || mAutoRotateEnabled && mShowEyeView) {
					// Reached only when zoomed in above 14, or with auto-rotate and eye view both
					// on. At zoom 12 with eye view off, the camera stays put and no search is
					// made.
					mSensorEnabled = false;
					
					//check if the point is in the visible region
					if (mMap.getProjection().getVisibleRegion().latLngBounds.contains(point)) {
						animateCamera(CameraUpdateFactory.newLatLng(point), ANIMATION_DURATION, null);
					}
					
					// Nearby places are searched again only when the fix moved further than
					// isLocationChanged allows.
					mStreetViewFragment.searchNearbyPlaces(mMap, mCurrentLocation, StreetViewFragment.MIN_NEARBY_DISTANCE_CHANGE, mNearbyFilter);
				}
			}
		}
	}
	
	/**
	 * Every camera move goes through here with the shared duration.
	 */
	private void animateCamera(CameraUpdate update, int duration, GoogleMap.CancelableCallback callback) {
		mMap.animateCamera(update, duration, callback);
	}
	
	private boolean isBearingChanged() {
		// Compares with the bearing stored when the camera last rotated, not with the previous
		// sensor reading.
		return Math.abs(mLastBearing - mCurrMeasuredBearing) > StreetViewFragment.MIN_STREET_VIEW_ANGLE_CHANGE;
	}
	
	private boolean isLocationChanged() {
		// Distance in metres. With no earlier fix, any fix counts as a change.
		return mLastLocation == null ? true : mLastLocation.distanceTo(mCurrentLocation) > StreetViewFragment.MIN_STREET_VIEW_DISTANCE_CHANGE;
	}
	//my private methods
	/*
	 * zoom level affected on street view and arrow positioning
	 */
	private void updateControls(CameraPosition cameraPosition) {
		// Stored for locationChanged and the setters, which cannot read the camera.
		mZoomLevel = cameraPosition.zoom;
		
		//manage StreetView control
		if (mShowStreetView && mZoomLevel > ZOOM_THRESHOLD && mCurrentLocation != null) {
			// Shown when the setting is on, the zoom is above 14 and a fix exists. setupStreetView
			// also receives the readiness flag.
			mStreetViewFragment.setupStreetView(mIsEnvironmentReady);
			mStreetViewFragment.updateStreetViewPosition((float) mCurrentLocation.getLatitude(),
					(float) mCurrentLocation.getLongitude(), mCurrMeasuredBearing);
		} else if(mZoomLevel <= ZOOM_THRESHOLD) {
			// Hidden when zoomed out. In the other cases, street view is left as it is.
			mStreetViewFragment.setupStreetView(false);
		}
		
		//refresh arrow position according to StreetView panel control
		mArrowMarker.placeDestinationPointArrow(mMap, mCurrMeasuredBearing, mCurrentLocation, mDestinationPointMarker.getPosition());
		// Eye view needs readiness, auto-rotate and its own setting all at once.
		setupEyeView(mIsEnvironmentReady && mAutoRotateEnabled && mShowEyeView);
	}
	
	private void loadSettings() {
		// Reads the options from the settings fragment in the left drawer. Each setter acts only
		// when its value differs from the stored one, so a normal map type changes nothing.
		SettingsFragmentInterface settings = (SettingsFragmentInterface) getFragmentManager()
				.findFragmentById(R.id.left_drawer);
		setAutoRotateEnabled(settings.getAutoRotatedOption());
		setStreetViewEnabled(settings.getStreetViewOption());
		setEyeViewEnabled(settings.getEyeViewOption());
		setMapType(settings.getMapTypeOption());
		setNearbyPlaceTypes(settings.getNearbyPlaceTypes());
	}
	
	/**
	 * Does nothing before onAttach has fetched the sensor manager.
	 */
	private void setupSensors(boolean value) {
		//prevent NPE when sensors are not initialized
		if (mSensorManager == null) {
			return;
		}
		
		if (value) {
			// register this class as a listener for the orientation and
	        // accelerometer sensors
			if (mAccelerometer != null) {
				// SENSOR_DELAY_GAME gives frequent readings for smooth rotation.
				mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
			
			if (mMagnetometer != null) {
				mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
			} else {
				// Without a magnetometer, the orientation sensor found in onAttach is used
				// instead.
				mSensorManager.registerListener(this, mOrientationSensor, SensorManager.SENSOR_DELAY_GAME);
			}
		} else {
			// unregister all sensors (performed in onPause)
            mSensorManager.unregisterListener(this);
		}
	}
	
	/*
	 * Builds a narrow triangle from the current location towards the top edge
	 * of the view, marking the direction the device is facing.
	 */
	private void setupEyeView(boolean value) {
		//if it's necessary to construct a polygon
		if (value) {
			// Needs both a fix and a laid-out view. Without either, the polygon is left as it is.
			View v = getView();
			if (mCurrentLocation == null || v == null) {
				return;
			}
			
			double lat = mCurrentLocation.getLatitude();
			double lng = mCurrentLocation.getLongitude();
			LatLng locationPoint = new LatLng(lat, lng);
			
			//center of the top edge of the view
			int cX = (v.getLeft() + v.getRight()) / 2;
			// For a view spanning top 0, bottom 1000, left 0 and right 600: cX = 300, topY = 0,
			// delta = -500 and eX = -50. The two screen points are then (350, 0) and (250, 0), one
			// tenth of the half-height either side of centre.
			int topY = v.getTop();
			float delta = topY - (v.getTop() + v.getBottom()) / 2;
			int eX = (int) (delta * 0.1f);
			// Screen points become map coordinates through the current camera projection.
			LatLng leftBorderPoint = mMap.getProjection().fromScreenLocation(new Point(cX - eX, topY));
			LatLng rightBorderPoint = mMap.getProjection().fromScreenLocation(new Point(cX + eX, topY));
			
			//create the view cone with help of Polygon object
			mEyeViewPolygonPoints.clear();
			// Four points, because the first is repeated at the end to close the shape.
			mEyeViewPolygonPoints.add(locationPoint);
			mEyeViewPolygonPoints.add(leftBorderPoint);
			mEyeViewPolygonPoints.add(rightBorderPoint);
			//make shape closed
			mEyeViewPolygonPoints.add(locationPoint);
			
			// The polygon is created once; later calls only move its points.
			if (mEyeViewPolygon == null) {
				mEyeViewPolygon = mMap.addPolygon(
						new PolygonOptions().addAll(mEyeViewPolygonPoints).geodesic(true)
							.strokeColor(mResources.getColor(R.color.eyeview_stroke_color))
							.fillColor(mResources.getColor(mEyeViewColor))
							.strokeWidth(1f));
			} else {
				mEyeViewPolygon.setPoints(mEyeViewPolygonPoints);
			}
			
			// Returns so the removal branch below runs only when eye view is off.
			return;
		}
		
		// Removing the polygon also resets the strategy chain.
		if (mEyeViewPolygon != null) {
			mStrategyChainOfResponsibility.reset();
			mEyeViewPolygon.remove();
			mEyeViewPolygon = null;
		}
	}
	
	private void refreshNavigationArrow() {
		// Re-lays out the arrow before placing it, e.g. after the street view panel changes.
		mArrowMarker.refreshLayout();
		mArrowMarker.placeDestinationPointArrow(mMap, mCurrMeasuredBearing, mCurrentLocation, mDestinationPointMarker.getPosition());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreateView.
		outState.putParcelable(SettingsFragment.LAST_LONG_CLICK_POSITION, mLastLongClickPoint);
	}
	
	/**
	 * Eye View required 2 values: area which marked camera gaze and location with help 
	 * of devices's rotation angle along z-axis (e.g X-Y-Z on default screen state)
	 */
	@Override
	public void setAutoRotateEnabled(boolean value) {
		// setupEyeView gets the new value directly, because the field is updated only afterwards.
		if (mAutoRotateEnabled != value) {
			//manage sensors manually.
			setupSensors(value);
			setupEyeView(mIsEnvironmentReady && mShowEyeView && value);
			mAutoRotateEnabled = value;
		}
	}
	
	/**
	 * Available map types:
	 * HYBRID = 4;
	 * NORMAL = 1;
	 * TERRAIN = 3;
	 * SATELLITE = 2;
	 * NONE = 0;
	 */
	@Override
	public void setMapType(int value) {
		// Needs mMap, so it must follow onMapReady. The camera listener comes off during the
		// switch; calling the loaded callback puts it back, re-enables rotation and starts the
		// re-arm cycle.
		if (mMapType != value) {
			mSensorEnabled = false;
			mMap.setOnCameraChangeListener(null);
			changeMapType(value);
			mMapType = value;
			mOnMapLoadedCallback.onMapLoaded();
		}
	}
	
	@Override
	public void setNearbyPlaceTypes(String types) {
		// Runs the first time even with a null argument. Searching also needs readiness, and it
		// uses distance -1 with the new types.
		if (mNearbyFilter == null || !mNearbyFilter.equals(types)) {
			if (mIsEnvironmentReady) {
				mStreetViewFragment.searchNearbyPlaces(mMap, mCurrentLocation, -1, types);
			}
			mNearbyFilter = types;
		}
	}

	private void changeMapType(int value) {
		// The map is checked for null here, but the colour and drawable updates below still run.
		if (mMap != null) {
			mMap.setMapType(value);
		}
		
		// Hybrid and satellite maps get white overlays; the other types keep the blue ones.
		boolean hasSatelliteLayer = (value == GoogleMap.MAP_TYPE_HYBRID || value == GoogleMap.MAP_TYPE_SATELLITE);
		mEyeViewColor = (hasSatelliteLayer ? R.color.transparent_white : R.color.transparent_blue);
		mArrowMarkerDrawable = (hasSatelliteLayer ? R.drawable.white_arrow : R.drawable.arrow);
		// The other types pass 0 instead of a frame drawable.
		mPositionModeFragment.changeBackgroundResource(hasSatelliteLayer ? R.drawable.white_frame : 0);
		mArrowMarker.changeBackgroundDrawable(mArrowMarkerDrawable);
		if (mEyeViewPolygon != null) {
			// Recolours an existing polygon; new polygons pick up the colour on creation.
			mEyeViewPolygon.setFillColor(mResources.getColor(mEyeViewColor));
		}
	}
	
	@Override
	public void setStreetViewEnabled(boolean value) {
		// Street view needs readiness, zoom above 14 and the new value.
		if (mShowStreetView != value) {
			mStreetViewFragment.setupStreetView(mIsEnvironmentReady && mZoomLevel > ZOOM_THRESHOLD && value);
			if (value && mCurrentLocation != null) {
				mStreetViewFragment.updateStreetViewPosition((float) mCurrentLocation.getLatitude(),
						(float) mCurrentLocation.getLongitude(), mCurrMeasuredBearing);
			}
			refreshNavigationArrow();
			// The field is updated only after the arrow refresh.
			mShowStreetView = value;
		}
	}
	
	@Override
	public void setEyeViewEnabled(boolean value) {
		if (mShowEyeView != value) {
			// Eye view appears only with readiness and auto-rotate on.
			setupEyeView(mIsEnvironmentReady && mAutoRotateEnabled && value);
			mShowEyeView = value;
		}
	}
	
	@Override
	public void showDestinationPointMarker(LatLng position, String title) {
		// Places or moves the marker with a title, then re-aims the arrow.
		mDestinationPointMarker.updateDestinationPointMarker(mMap, position, title);
		refreshNavigationArrow();
	}
	
	@Override
	public void removeDestinationPointMarker() {
		// The arrow is removed along with the marker.
		mDestinationPointMarker.removeDestinationPointMarker(mMap);
		mArrowMarker.removeDestinationPointArrow();
	}
	
	@Override
	public void onMapLongClick(LatLng latLng) {
		// Stores the point first, because the dialog's answer arrives later through the receiver.
		mLastLongClickPoint = latLng;
		
		(new AlertDialogFragment(R.array.choicePickerItems, BROADCAST_KEY_MAP)).
		showDialog(getFragmentManager());
	}
	
	/**
	 * Works as callback for LocalBroadcastManager
	 */
	private void registerMessageReceiver(Context context, Bundle savedInstanceState) {
		// The WHICH extra picks the action: 0 places the destination marker, 1 opens full street
		// view, and a missing extra (-1000) or any other value is ignored.
		if (mMessageReceiver == null) {
			mMessageReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Nothing to act on without a stored point.
					if (mLastLongClickPoint == null) {
						return;
					}
					
					switch (intent.getIntExtra("WHICH", -1000)) {
					case 0:
						mDestinationPointMarker.updateDestinationPointMarker(mMap, mLastLongClickPoint);
						refreshNavigationArrow();
						break;
					case 1:
						Utilities.showFullStreetView(getActivity(), mLastLongClickPoint, mCurrMeasuredBearing);
						break;
					default:
						break;
					}
				}
			};
			
			LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
				      new IntentFilter(BROADCAST_KEY_MAP));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the destination marker redraw its popup for the new configuration.
		mDestinationPointMarker.onConfigurationChanged(getView(), mMap, newConfig);
	}

	@Override
	public void onEnvironmentReady() {
		// Settings applied before this only stored values. Here the arrow, marker, street view and
		// eye view are switched on to match them.
		mIsEnvironmentReady = true;
		
		mArrowMarker.setupArrowMarker(mIsEnvironmentReady);
		mDestinationPointMarker.setupDestinationPointMarker(mIsEnvironmentReady);
		mStreetViewFragment.setupStreetView(mIsEnvironmentReady && mShowStreetView && mZoomLevel > ZOOM_THRESHOLD);
		setupEyeView(mIsEnvironmentReady && mAutoRotateEnabled && mShowEyeView);
	}
	
	@Override
	public Location getCurrentLocation() {
		return mCurrentLocation;
	}
	
	/**
	 * Frame around the map view. It re-places the arrow whenever its size changes, and during
	 * drags it listens for camera changes, updating the controls without re-enabling rotation.
	 */
	private final class TouchableWrapper extends FrameLayout implements GoogleMap.OnCameraChangeListener {
		private Runnable mDelayedRunnable = null;
		public TouchableWrapper(Context context) {
			super(context);
			
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// Starting at -1 makes the first layout always trigger a refresh.
				private int mWidth = -1;
				private int mHeight = -1;
				
				@Override
				public void onGlobalLayout() {
					int w = getWidth();
					int h = getHeight();
					//dimensions changed across run
					if (mWidth != w || mHeight != h) {
						mWidth = w;
						mHeight = h;
						refreshNavigationArrow();
					}
				}
			});
		}
		
		@Override
	    public boolean dispatchTouchEvent(MotionEvent event) {
	        // Only the start of a touch is handled; other events pass through.
	        if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	// While auto-rotate is on, this wrapper becomes the camera listener, so a drag
	        	// does not re-enable rotation. With network, mOnMapLoadedCallback later puts the
	        	// regular listener back.
	        	if (mAutoRotateEnabled && mMap != null) {
		        	mMap.setOnCameraChangeListener(this);
		        	//this hack used to prevent sensor's influence on map during dragging and
                    //(if no network is available) after defined period of time to avoid user-map interuption
		        	if (!mIsNetworkAvailable) {
		        		// Without network, the restore runs 1800 ms after the touch. Cancelling
		        		// the pending one first means only the latest touch counts.
		        		removeCallbacks(mDelayedRunnable);
		        		mDelayedRunnable = new Runnable() {
		        			@Override
		        			public void run() {
		        				if (mMap != null) {
		        					mMap.setOnCameraChangeListener(mOnCameraChangeListener);
		        				}
		        				mSensorEnabled = true;
		        			}
		        		};
		        		postDelayed(mDelayedRunnable, DELAY_TURN_CAMERA_OFF_ON_CLICK);
		        	}
	        	}
	        	// Every touch pauses rotation, whether or not auto-rotate is on.
	        	mSensorEnabled = false;
	        }
	        
	        // The event still reaches the map, so gestures work as usual.
	        return super.dispatchTouchEvent(event);
	    }

		@Override
		public void onCameraChange(CameraPosition position) {
			// Unlike the regular listener, this one leaves mSensorEnabled unchanged.
			updateControls(position);
		}
	}	
}
