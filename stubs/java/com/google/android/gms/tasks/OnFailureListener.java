// Stand-in for Google Play services' OnFailureListener (com.google.android.gms.tasks). A plain
// stand-in, not the library.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
