/*
 * Derives a bearing from the movement between the last and current location fixes and adds the
 * local magnetic declination. It returns INVALID_VALUE when either fix is missing or the move is
 * too short or too imprecise, so the chain falls back to the sensors.
 */
package com.mitatra.whereami.strategies;

import android.hardware.GeomagneticField;
import android.location.Location;

import com.mitatra.whereami.fragments.interfaces.PositionModeFragmentInterface;
import com.mitatra.whereami.lib.R;

public class LocationStrategyImpl extends AbstractStrategy {

	/**
	 * Distances are in meters, as given by distanceTo; accuracy is in meters, as given by
	 * getAccuracy.
	 */
	private static final float MIN_DISTANCE = 2F;
	private static final float MAX_DISTANCE = 15F;
	private static final float WORST_ACCURACY = 9F;
	
	public LocationStrategyImpl(PositionModeFragmentInterface fragment) {
		super(fragment);
	}

	@Override
	protected int getPositionMode() {
		return R.string.position_mode_walk;
	}

	@Override
	protected float computeBearing(float[] gravity, float[] geomagnetic, float[] orientation, Location last, Location current) {
		if (last == null || current == null) return INVALID_VALUE;
		
		float azimuth = INVALID_VALUE;
		
		float distance = last.distanceTo(current);
		
		// A bearing reported by the fix is used for any move over 2 m, with no accuracy limit.
		if (distance>MIN_DISTANCE && current.hasBearing()) {
			GeomagneticField geomagneticField = new GeomagneticField(
					(float) current.getLatitude(),
	                (float) current.getLongitude(),
	                (float) current.getAltitude(),
	                System.currentTimeMillis()
                );		
			azimuth = current.getBearing() + geomagneticField.getDeclination();
		} else if (distance>MIN_DISTANCE && distance<MAX_DISTANCE && last.getAccuracy()<WORST_ACCURACY && current.getAccuracy()<WORST_ACCURACY) {
			GeomagneticField geomagneticField = new GeomagneticField(
					(float) last.getLatitude(),
	                (float) last.getLongitude(),
	                (float) last.getAltitude(),
	                System.currentTimeMillis()
                );
			// bearingTo yields -180..180, so 360 is added before the modulo: -170 plus a
			// declination of 5 gives (-165+360)%360 = 195.
			azimuth = (float) ((last.bearingTo(current)+geomagneticField.getDeclination()+360.0)%360);
		}
		return azimuth;
	}
	
}
