// Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms.common). A
// plain stand-in, not the library: there are no Play services here, so it answers
// SERVICE_MISSING. A test that plays a device with Play services says so through
// setAvailability(ConnectionResult.SUCCESS).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    private static int availability = ConnectionResult.SERVICE_MISSING;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /** Test hook: the answer of isGooglePlayServicesAvailable (a ConnectionResult code). */
    public static void setAvailability(int connectionResult) {
        availability = connectionResult;
    }

    /**
     * The context is ignored; the library inspects the device's installed Play services instead.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }
}
