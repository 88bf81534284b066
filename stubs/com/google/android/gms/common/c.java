// Stand-in for the Google Play services availability check (obfuscated name common.c).
// Play services are not present here; this answers "available" and gives a short notice text.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class c {
    private static final c INSTANCE = new c();

    /** The shared instance. */
    public static c a() {
        return INSTANCE;
    }

    /** Availability of the services: 0 means available, which the stand-ins always are. */
    public int a(Context context) {
        return 0;
    }

    /** Whether the user could fix the given status; only non-zero statuses need fixing, and none can be. */
    public boolean a(int status) {
        return false;
    }

    /** A readable name for a status code. */
    public String b(int status) {
        return status == 0 ? "SUCCESS" : "ERROR " + status;
    }

    /** The dialog that would offer a fix for a status: there is none here. */
    public Dialog a(Activity activity, int status, int requestCode) {
        return null;
    }

    /** The legal-notice text. */
    public String b(Context context) {
        return "Maps and location in this build are served by local stand-ins. "
                + "No Google Play services software is included.";
    }
}
