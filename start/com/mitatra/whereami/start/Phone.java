package com.mitatra.whereami.start;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.utilities.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

import geocoding.GeocodingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, under Robolectric: the Google Play services package, an accelerometer and a
 * magnetometer, location permission, GPS fixes, the app's clock, and the geocoding replacement on
 * loopback with the app's setting pointing at it.
 */
public final class Phone
{
	private Phone()
	{
	}

	/**
	 * Prepares the phone and launches MainActivity through its LAUNCHER intent.
	 */
	public static ActivityController<MainActivity> start() throws IOException
	{
		prepare();
		return launch();
	}

	public static void prepare() throws IOException
	{
		if (System.getProperty(Utilities.GOOGLE_API_BASE_PROPERTY) == null)
			System.setProperty(Utilities.GOOGLE_API_BASE_PROPERTY,
					new GeocodingServer(Paths.get("stubs", "geocoding", "gazetteer.tsv")).baseUrl());

		Application application = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(application.getPackageManager()).installPackage(playServices);

		SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public static ActivityController<MainActivity> launch()
	{
		Application application = RuntimeEnvironment.getApplication();
		Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().windowFocusChanged(true);
	}

	/**
	 * Delivers a GPS fix through the phone's location service.
	 */
	public static void fix(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location);
		run(0);
	}

	/**
	 * Lets the app's clock run for the given milliseconds.
	 */
	public static void run(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
