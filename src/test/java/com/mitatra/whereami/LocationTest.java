/*
 * Feeds positions, compass readings, permission answers and preference changes into the started
 * activity. It then checks how the map camera, the position mode text and the eye view cone
 * respond. Positions go in through Phone.fix. Compass readings go in through turnDevice, which
 * sends one accelerometer event and one magnetometer event to the sensor listeners. Provider and
 * permission states are set between Phone.prepare and Phone.launch, so the activity sees them from
 * its first check. Preference changes are written into the settings preferences while the app
 * runs. Phone.run then lets queued work run before the asserts.
 */
package com.mitatra.whereami;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Polygon;
import com.mitatra.whereami.fragments.SettingsFragment;
import com.mitatra.whereami.gpsTrackers.GpsTracker;
import com.mitatra.whereami.lib.R;
import com.mitatra.whereami.start.Phone;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: my location, compass auto-rotate with the position mode, and the eye view. */
public class LocationTest extends AppTest
{
	@Test
	public void firstFixZoomsToItAndLaterFixesMoveTheMap() throws Exception
	{
		startPastSplash();
		Phone.fix(48.1436, 17.1089);
		CameraPosition camera = map.getCameraPosition();
		// The first position zooms the camera to 15 and centres it on that position.
		assertEquals(15f, camera.zoom, 0);
		assertEquals(48.1436, camera.target.latitude, 1e-6);
		// The fix reached the map through GpsTracker, which already holds the fragment.
		assertEquals(48.1436, GpsTracker.getInstance().getLocation().getLatitude(), 1e-6);
		assertFalse(GpsTracker.getInstance().addLocationAvailableListener(mapFragment));

		// A later position 0.0009 degrees further north moves the camera target to it.
		Phone.fix(48.1445, 17.1089);
		assertEquals(48.1445, map.getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void locationOffOffersTheLocationSettings() throws Exception
	{
		Phone.prepare();
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers are turned off before launch. The activity is then expected to show the
		// gps_turned_off_message text in its dialog.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		activity = Phone.launch().get();
		Phone.run(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.gps_turned_off_message),
				((TextView) shadowOf(dialog).getView()).getText().toString());

		// The positive button starts the location source settings screen for a result.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void deniedPermissionExplainsAndAsksAgain() throws Exception
	{
		Phone.prepare();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity = Phone.launch().get();
		Phone.run(0);
		// The permission list and request code of the first request are kept and passed back as a
		// denial, with the rationale flag turned on.
		String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
		activity.onRequestPermissionsResult(requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});

		AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.info_access_location_permission), shadowOf(rationale).getMessage().toString());
		// After the rationale is accepted, the permission is asked for again with the same request
		// code.
		rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.run(0);
		assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void compassTurnsTheMapStandingAndTheCourseWalking() throws Exception
	{
		startPastSplash();
		Phone.fix(48.1436, 17.1089);
		// Standing still, the map bearing follows the compass: 90 within 1 degree, in the stay
		// mode.
		turnDevice(90);
		assertEquals(90f, map.getCameraPosition().bearing, 1f);
		TextSwitcher positionMode = (TextSwitcher) activity.findViewById(R.id.txtPositionMode);
		assertEquals(activity.getString(R.string.position_mode_stay), switcherText(positionMode));
		assertTrue(positionMode.isShown());

		// Walking north, 11 m a second: the course wins over the compass.
		Phone.run(1000);
		Phone.fix(48.1437, 17.1089);
		Phone.run(1000);
		turnDevice(90);
		// The course points north, and the expected camera bearing is the magnetic declination at
		// the first position. It is brought into 0 to 360 by adding 360 and taking the remainder,
		// so a declination of -1 would give 359.
		float declination = new GeomagneticField(48.1436f, 17.1089f, 0, System.currentTimeMillis()).getDeclination();
		assertEquals((declination + 360) % 360, map.getCameraPosition().bearing, 1f);
		assertEquals(activity.getString(R.string.position_mode_walk), switcherText(positionMode));
	}

	@Test
	public void eyeViewDrawsTheConeWhiteOnSatellite() throws Exception
	{
		startPastSplash();
		Phone.fix(48.1436, 17.1089);
		// Turning on eye_view_key in the settings preferences draws a four-point cone filled with
		// transparent_blue.
		activity.getSharedPreferences(SettingsFragment.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("eye_view_key", true).commit();
		Phone.run(0);
		Polygon cone = polygons().get(0);
		assertEquals(4, cone.getPoints().size());
		assertEquals(activity.getResources().getColor(R.color.transparent_blue), cone.getFillColor());

		// Switching map_type_key to "1" recolours the cone read earlier to transparent_white,
		// which is the colour used on the satellite map.
		activity.getSharedPreferences(SettingsFragment.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("map_type_key", "1").commit();
		Phone.run(0);
		assertEquals(activity.getResources().getColor(R.color.transparent_white), cone.getFillColor());
	}

	/** Device flat, its top turned the given degrees from north (0 or 90). */
	private void turnDevice(int degrees)
	{
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// With gravity along +z, the field (0, 20, -40) has its horizontal part along the device's
		// +y axis, so the top faces magnetic north. The field (-20, 0, -40) puts north along -x,
		// which is a heading of 90 degrees. Any argument other than 90 gives the north field.
		float[] field = degrees == 90 ? new float[]{-20, 0, -40} : new float[]{0, 20, -40};
		// Both events go to the sensor listeners, the accelerometer first, and the magnetometer
		// second.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, field).build());
		Phone.run(0);
	}

	@SuppressWarnings("unchecked")
	private List<Polygon> polygons() throws Exception
	{
		// The map's private mPolygons list is read by reflection through AppTest's read helper.
		// The cast to List<Polygon> is unchecked, which is why the warning is suppressed.
		return (List<Polygon>) read(map, map.getClass(), "mPolygons");
	}
}
