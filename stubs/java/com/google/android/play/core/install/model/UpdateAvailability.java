// Stand-in for Play In-App Updates' UpdateAvailability (com.google.android.play.core.install.model).
// A plain stand-in, not the library.
package com.google.android.play.core.install.model;

/**
 * The library's UNKNOWN code is not defined here.
 */
public interface UpdateAvailability {
    int UPDATE_NOT_AVAILABLE = 1;
    int UPDATE_AVAILABLE = 2;
    int DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3;
}
