/*
 * No-argument callback signalled when a GIF animation finishes.
 */
package com.mitatra.whereami.fragments.interfaces;

public interface GifAnimationListener {
	public void onGifAnimationFinished();
}
