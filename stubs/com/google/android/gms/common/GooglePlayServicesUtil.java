// Stand-in for Google Play services (play-services-base): checks whether the Play services app
// is installed, and builds the dialog that sends the user to its store page.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GooglePlayServicesUtil {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    /** SUCCESS when the Play services package is installed, SERVICE_MISSING otherwise. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only the package's presence is checked, so this never returns
            // SERVICE_VERSION_UPDATE_REQUIRED or SERVICE_DISABLED, while the library also checks
            // the installed version and enabled state.
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** The positive button opens the Play services store page with startActivityForResult. */
    public static AlertDialog getErrorDialog(int errorCode, final Activity activity, final int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        String problem;
        if (errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
            problem = "This app won't run unless you update Google Play services.";
        } else if (errorCode == ConnectionResult.SERVICE_DISABLED) {
            problem = "This app won't run unless you enable Google Play services.";
        } else {
            problem = "This app won't run without Google Play services, which are missing from your phone.";
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Get Google Play services")
                .setMessage(problem + " Get Google Play services?")
                .setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setOnCancelListener(cancelListener)
                .create();
    }
}
