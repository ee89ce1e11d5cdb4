// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks). A plain
// stand-in, not the library.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
