// Stand-in for Play In-App Updates' InstallState (com.google.android.play.core.install). A plain
// stand-in, not the library.
package com.google.android.play.core.install;

/**
 * Only installStatus exists; the library also reports download bytes.
 */
public abstract class InstallState {
    /** An InstallStatus code. */
    public abstract int installStatus();
}
