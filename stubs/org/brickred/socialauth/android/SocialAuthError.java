// Stand-in for SocialAuth for Android: the error a failed sign-in or call reports.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
	public SocialAuthError(String message, Exception e) {
		super(message, e);
	}
}
