/*
 * Builds the bearing chain location, then sensor, then legacy sensor, and acts as its head. Its
 * own computeBearing always returns INVALID_VALUE, so computeBearingChained hands every call to
 * the location link and lets the first valid link report its mode.
 */
package com.mitatra.whereami.strategies;

import android.content.Context;
import android.location.Location;

import com.mitatra.whereami.fragments.PositionModeFragment;
import com.mitatra.whereami.fragments.interfaces.PositionModeFragmentInterface;

public class StrategyChainOfResponsibility extends AbstractStrategy {

	public StrategyChainOfResponsibility(Context context, PositionModeFragmentInterface fragment) {
		super(fragment);
		
		// setup chain of responsibility
		SensorStrategyImpl sensorStrategy = new SensorStrategyImpl(context, fragment);
		AbstractStrategy legacySensorStrategy = new LegacySensorStrategyImpl(context, fragment);
		AbstractStrategy locationStrategy = new LocationStrategyImpl(fragment);
		
		// The order sets priority: movement between GPS fixes first, then the filtered sensors,
		// then the orientation array.
		locationStrategy.setNext(sensorStrategy);
		sensorStrategy.setNext(legacySensorStrategy);
		
		mNextStrategy = locationStrategy;
	}

	/**
	 * Only sets the shown mode back to NO_POSITION_MODE; the sensor filter state is left as it is.
	 */
	public void reset() {
		if (mPositionModeFragment != null) {
			mPositionModeFragment.showPositionMode(PositionModeFragment.NO_POSITION_MODE);
		}
	}
	
	@Override
	protected float computeBearing(float[] gravity, float[] geomagnetic, float[] orientation, Location last, Location current) { return INVALID_VALUE; }

	@Override
	protected int getPositionMode() { return PositionModeFragment.NO_POSITION_MODE; }


	
}
