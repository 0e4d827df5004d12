// Stand-in for the Google Play Licensing library (LVL): there is no licence server here, so every
// check is refused with dontAllow(Policy.NOT_LICENSED), reported on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, Policy policy, String publicKey) {
	}

	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/**
	 * Drops the answers not yet delivered.
	 */
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
