// Stand-in for androidx.startup (its initializer of the process lifecycle), under the name the app
// calls. A plain stand-in, not the library: here the application calls start(Context) itself from
// onCreate.
package startup;

import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

public final class AppStarter {
    private AppStarter() {
    }

    /** Sets the process lifecycle going (activity lifecycle callbacks on the Application). */
    public static void start(Context context) {
        ProcessLifecycleOwner.init(context);
    }
}
