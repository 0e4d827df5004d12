// Stand-in for SocialAuth for Android: one sign-in button per added provider. There is no sign-in
// service here, so a click fails with onError, and so does a status update.
package org.brickred.socialauth.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Map;

public class SocialAuthAdapter {
	public enum Provider {
		FACEBOOK("facebook"), TWITTER("twitter"), LINKEDIN("linkedin");

		private final String mProviderId;

		Provider(String providerId) {
			mProviderId = providerId;
		}

		public String getProviderId() {
			return mProviderId;
		}
	}

	private final DialogListener mListener;
	private final Map<Provider, Integer> mProviders = new LinkedHashMap<Provider, Integer>();
	private final Map<Provider, String> mCallbacks = new LinkedHashMap<Provider, String>();
	private Provider mCurrentProvider = null;

	public SocialAuthAdapter(DialogListener listener) {
		mListener = listener;
	}

	public void addProvider(Provider provider, int drawableId) {
		mProviders.put(provider, drawableId);
	}

	public void addCallBack(Provider provider, String callbackUrl) {
		mCallbacks.put(provider, callbackUrl);
	}

	/**
	 * Adds the buttons in the order the providers were added; each is tagged with its drawable id.
	 */
	public void enable(LinearLayout layout) {
		for (final Map.Entry<Provider, Integer> entry : mProviders.entrySet()) {
			ImageView button = new ImageView(layout.getContext());
			button.setImageResource(entry.getValue());
			button.setTag(entry.getValue());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mCurrentProvider = entry.getKey();
					mListener.onError(new SocialAuthError("No sign-in service for "
							+ mCurrentProvider.getProviderId(), null));
				}
			});
			layout.addView(button);
		}
	}

	public Provider getCurrentProvider() {
		return mCurrentProvider;
	}

	public void signOut(Context context, String providerId) {
		mCurrentProvider = null;
	}

	public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareAll) {
		listener.onError(new SocialAuthError("Not signed in", null));
	}
}
