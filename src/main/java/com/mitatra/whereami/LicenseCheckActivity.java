package com.mitatra.whereami;

import android.support.v7.app.AppCompatActivity;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;
import com.mitatra.whereami.lib.R;

/**
 * Checks the Google Play licence on request. The answer goes only to the given callback; nothing
 * here lets the app through on its own.
 */
public class LicenseCheckActivity extends AppCompatActivity
{
	private LicenseChecker mLicenseChecker = null;

	protected void checkLicense(LicenseCheckerCallback callback)
	{
		if (mLicenseChecker == null)
			mLicenseChecker = new LicenseChecker(this, new StrictPolicy(), getString(R.string.public_key));
		mLicenseChecker.checkAccess(callback);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mLicenseChecker != null)
		{
			mLicenseChecker.onDestroy();
			mLicenseChecker = null;
		}
	}
}
