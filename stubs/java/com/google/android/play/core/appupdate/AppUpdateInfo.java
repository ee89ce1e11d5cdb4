// Stand-in for Play In-App Updates' AppUpdateInfo (com.google.android.play.core.appupdate). A plain
// stand-in, not the library.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    /** An UpdateAvailability code. */
    public int updateAvailability() {
        return updateAvailability;
    }

    /** Both flows are offered when an update is available. */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // appUpdateType is ignored; the library may allow one type but not another.
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
