// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging). A plain
// stand-in, not the library.
package com.google.firebase.messaging;

/**
 * Carries nothing, unlike the library's message with its data and notification.
 */
public class RemoteMessage {
}
