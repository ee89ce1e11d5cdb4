// Stand-in for Play In-App Updates' AppUpdateType (com.google.android.play.core.install.model). A
// plain stand-in, not the library.
package com.google.android.play.core.install.model;

public interface AppUpdateType {
    int FLEXIBLE = 0;
    int IMMEDIATE = 1;
}
