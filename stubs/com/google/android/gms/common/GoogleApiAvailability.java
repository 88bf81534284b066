// Stand-in for the Google Play services availability check.
// Play services are not present here; this answers "available" and gives a short notice text.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    /** The shared instance. */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Availability of the services: 0 means available, which the stand-ins always are. */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Whether the user could fix the given status; only non-zero statuses need fixing, and none can be. */
    public boolean isUserResolvableError(int status) {
        return false;
    }

    /** A readable name for a status code. */
    public String getErrorString(int status) {
        return status == 0 ? "SUCCESS" : "ERROR " + status;
    }

    /** The dialog that would offer a fix for a status: there is none here. */
    public Dialog getErrorDialog(Activity activity, int status, int requestCode) {
        return null;
    }

    /** The legal-notice text. */
    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Maps and location in this build are served by local stand-ins. "
                + "No Google Play services software is included.";
    }
}
