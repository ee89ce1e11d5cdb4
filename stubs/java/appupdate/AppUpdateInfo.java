// Stand-in for Play In-App Updates' AppUpdateInfo (the app names it in the package appupdate). A
// plain stand-in, not the library.
package appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    /** updateAvailability: an UpdateAvailability code. */
    public int c() {
        return updateAvailability;
    }

    /** isUpdateTypeAllowed: both flows are offered when an update is available. */
    public boolean a(int appUpdateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
