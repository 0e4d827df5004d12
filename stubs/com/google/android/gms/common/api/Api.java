// Stand-in for Google Play services (play-services-base): names an API that a GoogleApiClient
// is built with. Every API is served locally here, so it only carries its name.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
