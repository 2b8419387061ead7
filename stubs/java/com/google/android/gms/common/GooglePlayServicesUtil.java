// Stand-in for Google Play services' GooglePlayServicesUtil (served only as an AAR). Services count as
// available (0) unless a test sets another code in availabilityCode.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public final class GooglePlayServicesUtil {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;

    /** The code isGooglePlayServicesAvailable reports; a test may change it. */
    public static int availabilityCode = SUCCESS;

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return availabilityCode;
    }

    /** Missing, outdated or disabled services can be installed, updated or enabled by the user. */
    public static boolean isUserRecoverableError(int code) {
        return code == SERVICE_MISSING || code == SERVICE_VERSION_UPDATE_REQUIRED || code == SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int code, Activity activity, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services is not available (code " + code + ").")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.cancel();
                    }
                })
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
