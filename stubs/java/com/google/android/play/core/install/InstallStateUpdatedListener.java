// Stand-in for Play In-App Updates' InstallStateUpdatedListener (com.google.android.play.core.install).
// A plain stand-in, not the library.
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
