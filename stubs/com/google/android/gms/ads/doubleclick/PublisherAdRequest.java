// Stand-in for Google Mobile Ads (play-services-ads): an ad request, optionally located; no ad
// server is asked here.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public final class PublisherAdRequest {
	private final Location mLocation;

	private PublisherAdRequest(Location location) {
		mLocation = location;
	}

	public static final class Builder {
		private Location mLocation = null;

		public Builder setLocation(Location location) {
			mLocation = location;
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest(mLocation);
		}
	}
}
