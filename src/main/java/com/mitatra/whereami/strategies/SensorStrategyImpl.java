/*
 * Computes a compass bearing from raw gravity and geomagnetic vectors. Each vector is smoothed by
 * a low-pass filter whose state persists across calls; the two are combined into a rotation
 * matrix, remapped to the current screen rotation, and reduced to an azimuth in degrees. It
 * returns INVALID_VALUE when either vector is missing or no matrix can be built, which lets the
 * chain fall back to the orientation array.
 */
package com.mitatra.whereami.strategies;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.mitatra.whereami.fragments.interfaces.PositionModeFragmentInterface;
import com.mitatra.whereami.lib.R;

public class SensorStrategyImpl extends AbstractStrategy {

	
	/**
	 * Smoothing weight: each sample moves the filtered value 4% of the way toward it, so 10
	 * filtered toward a sample of 20 gives 10.4.
	 */
	static final float LOW_PASS_ALPHA = 0.04f;
	/**
	 * Filter state; it is null until the first reading arrives.
	 */
	private float[] mLastGravityMatrix = null;
	private float[] mLastGeomagneticMatrix = null;
	
	private WindowManager mWindowManager = null;
	
	public SensorStrategyImpl(Context context, PositionModeFragmentInterface fragment) {
		super(fragment);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	@Override
	protected int getPositionMode() {
		return R.string.position_mode_stay;
	}

	private float[] lowPassFilter(float[] input, float[] output) {
	    // On the first call the filter state starts as the input array itself, unfiltered, and
	    // later calls update that same array in place.
	    if (output == null) return input;
	     
	    // The loop assumes the state array is at least as long as the input.
	    for (int i=0; i<input.length; i++) {
	        output[i] = output[i] + LOW_PASS_ALPHA * (input[i] - output[i]);
	    }
	     
	    return output;
	}
	
	@Override
	protected float computeBearing(float[] gravity, float[] geomagnetic, float[] orientation, Location last, Location current) {
		// No gravity or geomagnetic? Invalid!
		if (gravity == null || geomagnetic == null) {
			return INVALID_VALUE;
		}
		
		mLastGravityMatrix = lowPassFilter(gravity, mLastGravityMatrix);
		mLastGeomagneticMatrix = lowPassFilter(geomagnetic, mLastGeomagneticMatrix);
			
		float inR[] = new float[9];
		// getRotationMatrix returns false when the two vectors cannot give a matrix; the method
		// then returns INVALID_VALUE.
		if (SensorManager.getRotationMatrix(inR, null, mLastGravityMatrix, mLastGeomagneticMatrix)) {
			int x=SensorManager.AXIS_X, y=SensorManager.AXIS_Y;
			float outR[] = new float[9];
			// Picks the axis pair for remapCoordinateSystem so the azimuth follows the screen as
			// it is displayed; before FROYO the identity pair X, Y is kept.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				int rotation = mWindowManager.getDefaultDisplay().getRotation();
				switch (rotation) {
					case Surface.ROTATION_0: x = SensorManager.AXIS_X; y = SensorManager.AXIS_Y; break;
					case Surface.ROTATION_90: x = SensorManager.AXIS_Y; y = SensorManager.AXIS_MINUS_X; break;							
					case Surface.ROTATION_180: x = SensorManager.AXIS_MINUS_X; y = SensorManager.AXIS_MINUS_Y; break;
					case Surface.ROTATION_270: x = SensorManager.AXIS_MINUS_Y; y = SensorManager.AXIS_X; break;
				}
			}
			SensorManager.remapCoordinateSystem(inR, x, y, outR);
			float[] orientationAngles = new float[3];
			SensorManager.getOrientation(outR, orientationAngles);
			// getOrientation gives the azimuth in radians in -pi..pi; converting and wrapping maps
			// it to 0..360, so -pi/2 becomes -90 and then 270.
			float bearing = (float) ((Math.toDegrees(orientationAngles[0])+360)%360);
			
			return bearing;
		} 
		
		return INVALID_VALUE;
	}
}
