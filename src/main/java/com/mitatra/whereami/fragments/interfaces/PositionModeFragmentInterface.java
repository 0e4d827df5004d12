/*
 * Contract for a position-mode view: a setup flag, display of an int mode and a background
 * resource.
 */
package com.mitatra.whereami.fragments.interfaces;

public interface PositionModeFragmentInterface {

	public void setupPositionMode(boolean showPositionMode);
	public void showPositionMode(int positionMode);
	public void changeBackgroundResource(int resId);
	
	
}
