/*
 * No-argument callback signalled on expiry.
 */
package com.mitatra.whereami.fragments.interfaces;

public interface TrialListener {
	public void onExpired();
}
