// Stand-in for Play In-App Updates' InstallStateUpdatedListener (the app names it in the package
// install). A plain stand-in, not the library.
package install;

import com.google.android.play.core.install.InstallState;

public interface InstallStateUpdatedListener {
    /** onStateUpdate */
    void a(InstallState state);
}
