/*
 * Receives Firebase Cloud Messaging token updates and saves each non-empty token under fcmNumber
 * in the shared preferences that ICSOpenVPNApplication.onCreate opens.
 */
package com.belderio.core;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belderio.activities.MainActivity;

public class MyNotesMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("FCM Service", "Refreshed token: " + token);
        // The token is also kept in MainActivity.lastStatusText, and that field is the value
        // written below.
        MainActivity.lastStatusText = token;
        if (token.length() > 0) {
            SharedPreferences.Editor editor = ICSOpenVPNApplication.prefs.edit();
            editor.putString("fcmNumber", MainActivity.lastStatusText);
            editor.commit();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

    }
}
