/*
 * No-argument callback signalled when an environment becomes ready; it carries no data.
 */
package com.mitatra.whereami.fragments.interfaces;

public interface EnvironmentReadyListener {
	public void onEnvironmentReady();
}
