/*
 * No-argument callback signalled when a splash fragment detaches.
 */
package com.mitatra.whereami.fragments.interfaces;

public interface SplashFragmentListener {

	void onSplashFragmentDetach();
	
}
