/*
 * Turns an already computed orientation array into a bearing and corrects its azimuth for the
 * current screen rotation. It is the last link of the bearing chain, so nothing follows it, and it
 * reports the stay position mode.
 */
package com.mitatra.whereami.strategies;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import com.mitatra.whereami.fragments.interfaces.PositionModeFragmentInterface;
import com.mitatra.whereami.lib.R;

public class LegacySensorStrategyImpl extends AbstractStrategy {

	private WindowManager mWindowManager = null;
	
	public LegacySensorStrategyImpl(Context context, PositionModeFragmentInterface fragment) {
		super(fragment);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}
	
	@Override
	protected int getPositionMode() {
		return R.string.position_mode_stay;
	}
	
	@Override
	protected float computeBearing(float[] gravity, float[] geomagnetic, float[] orientation, Location last, Location current) {
		// This strategy needs only the orientation array. Without it, the call falls back or
		// reports NO_POSITION_MODE.
		if (orientation == null) return INVALID_VALUE;
		
		float azimuth = orientation[0];
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Compensate the azimuth for the current screen rotation
			int rotation = mWindowManager.getDefaultDisplay().getRotation();
			// Rotation values are tested as bits: ROTATION_270 has both the 90 and the 180 bits
			// set, so it gets both shifts, 270 degrees in all.
			if ((rotation & Surface.ROTATION_90) != 0) {
				// Adds 90 and wraps into 0..360: 100 becomes 190, and 300 becomes 30.
				azimuth += azimuth < 270 ? 90 : -270;
			}
			if ((rotation & Surface.ROTATION_180) != 0) {
				// Shifts by half a turn within 0..360: 200 becomes 20, and 90 becomes 270.
				azimuth = (azimuth>=180) ? azimuth-180 : azimuth+180;
			}
		}
		
		return azimuth;
	}
}
