/*
 * Manages the banner and the exit interstitial ads, building each request with a location when one
 * is given. requestBannerAd creates the banner and adds it to a container once its first ad loads.
 * refreshAd then reloads that same view, and the host forwards its onPause, onResume and onDestroy
 * to it. initExitInterstitialAd must run before showExitInterstitialAd for an ad to appear;
 * otherwise the activity just finishes. Both kinds are skipped while MainActivity.mIsProVersion is
 * set.
 */
package com.mitatra.whereami.ad;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.mitatra.whereami.MainActivity;
import com.mitatra.whereami.lib.R;

public class AdDelegator {

    /**
     * Null until requestBannerAd creates it and again after onDestroy; every method that uses it
     * checks for null first.
     */
    private PublisherAdView mAdView = null;
    private PublisherInterstitialAd mInterstitialAd = null;
    /**
     * Bound to the Looper of the thread that constructs the delegator, which must therefore have
     * one; the exit-time finish is posted here.
     */
    private final Handler mHandler = new Handler();

    public void refreshAd(Location location) {
        if (mAdView != null) {
            mAdView.loadAd(createAdRequest(location));
        }
    }

    public void initExitInterstitialAd(Activity activity, Location location) {
        if (MainActivity.mIsProVersion) {
            return;
        }
        // Create the interstitial ad shown on exit.
        mInterstitialAd = new PublisherInterstitialAd(activity);
        mInterstitialAd.setAdUnitId(activity.getString(R.string.admob_interstitial_id));
        mInterstitialAd.loadAd(createAdRequest(location));
    }

    private PublisherAdRequest createAdRequest(Location location) {
        final PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();
        if (location != null) {
            requestBuilder.setLocation(location);
        }
        return requestBuilder.build();
    }

    public void requestBannerAd(final LinearLayout adContainer, Location location) {
        if (MainActivity.mIsProVersion) {
            return;
        }
        // A repeat call detaches and destroys the previous banner before a new view replaces it.
        if (mAdView != null) {
            adContainer.removeView(mAdView);
            mAdView.destroy();
        }
        final Context context = adContainer.getContext();
        mAdView = new PublisherAdView(context);
        mAdView.setAdSizes(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(context.getString(R.string.admob_banner_id));
        mAdView.loadAd(createAdRequest(location));
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The listener is dropped after the first load so later loads through refreshAd
                // never add the same view to the container again.
                mAdView.setAdListener(null);
                mAdView.measure(0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Measuring with spec 0 (unspecified) gives the ad's natural height; a 90 px
                // banner yields a bottom margin of -9, pulling the next view up by a tenth of that
                // height. The container must already hold at least one child for index 1 to be
                // valid.
                params.bottomMargin = (int) (-mAdView.getMeasuredHeight() * 0.1d);
                // Insert the ad view as the container's second child
                adContainer.addView(mAdView,
                        1,
                        params
                );
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                mAdView.setAdListener(null);
            }
        });
    }

    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
    }

    public void showExitInterstitialAd(final Activity activity) {
        if(mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Posting defers finish until the close callback has returned, running it on
                    // the Handler's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.finish();
                        }
                    });
                }
            });
            mInterstitialAd.show();
        } else {
            activity.finish();
        }
    }
}
