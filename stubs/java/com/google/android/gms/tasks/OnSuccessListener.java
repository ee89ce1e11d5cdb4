// Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks). A plain
// stand-in, not the library.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
