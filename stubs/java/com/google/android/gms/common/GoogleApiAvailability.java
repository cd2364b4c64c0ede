// Stand-in for Play services' availability check (com.google.android.gms.common.GoogleApiAvailability).
// The stand-ins of this folder are Play services on this machine, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;
    private static final int SERVICE_DISABLED = 3;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    /** Missing, out-of-date or disabled services are ones the user can install, update or enable. */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode >= SERVICE_MISSING && errorCode <= SERVICE_DISABLED;
    }
}
