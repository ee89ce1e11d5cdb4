// Stand-in for Firebase Performance's FirebasePerfUrlConnection (com.google.firebase.perf.network).
// A plain stand-in, not the library: nothing is measured; it returns the connection it gets.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    public static Object instrument(Object connection) {
        return connection;
    }
}
