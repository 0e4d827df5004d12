package com.mitatra.whereami.strategies;

import android.location.Location;

import com.mitatra.whereami.fragments.PositionModeFragment;
import com.mitatra.whereami.fragments.interfaces.PositionModeFragmentInterface;

public abstract class AbstractStrategy {

	protected AbstractStrategy mNextStrategy = null;
	protected PositionModeFragmentInterface mPositionModeFragment = null;

	protected abstract float computeBearing(float[] gravity, float[] geomagnetic, float[] orientation, Location last, Location current);
	protected abstract int getPositionMode();

	/**
	 * Sentinel for "no bearing". It is compared with ==, so every implementation must return
	 * exactly this value to pass on.
	 */
	public static float INVALID_VALUE = -1;
	
	public AbstractStrategy(PositionModeFragmentInterface fragment) {
		mPositionModeFragment = fragment;
	}

	public void setNext(AbstractStrategy nextStrategy) {
		this.mNextStrategy = nextStrategy;
	}
	
	/**
	 * Returns the first bearing along the chain that is not INVALID_VALUE. Only the link that
	 * produced it, or the last link, reports a position mode, and it reports NO_POSITION_MODE when
	 * every link failed.
	 */
	public float computeBearingChained(float[] gravity, float[] geomagnetic, float[] orientation, Location last, Location current) {
		float result = computeBearing(gravity, geomagnetic, orientation, last, current);
		
		if (result==INVALID_VALUE && mNextStrategy!=null ) {
			return mNextStrategy.computeBearingChained(gravity, geomagnetic, orientation, last, current);
		} 
		
		if (mPositionModeFragment!=null) {
			mPositionModeFragment.showPositionMode(result==INVALID_VALUE ? PositionModeFragment.NO_POSITION_MODE : getPositionMode());
		}
		return result;
	}
}
