// Stand-in for Google Play services (play-services-basement): the status codes a Play services
// check or connection reports. Only SUCCESS and the user-recoverable codes are used here.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
}
