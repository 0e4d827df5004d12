// Stand-in for SocialAuth for Android: the outcome of a call made for a signed-in provider.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
	void onExecute(String provider, T response);

	void onError(SocialAuthError error);
}
