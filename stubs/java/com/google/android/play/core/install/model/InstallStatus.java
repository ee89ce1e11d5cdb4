// Stand-in for Play In-App Updates' InstallStatus (com.google.android.play.core.install.model). A
// plain stand-in, not the library.
package com.google.android.play.core.install.model;

public interface InstallStatus {
    int DOWNLOADED = 11;
}
