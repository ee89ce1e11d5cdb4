// Stand-in for Play In-App Updates' AppUpdateManagerFactory (the app names it in the package
// appupdate). A plain stand-in, not the library.
package appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    /** create */
    public static AppUpdateManager a(Context context) {
        return new AppUpdateManager();
    }
}
