/*
 * OK-button handler for the one-hour offer dialog. It schedules the free-time interstitial as type
 * 5, which addFreeTime maps to the second duration entry. It starts the countdown on the one-hour
 * button and closes the dialog.
 */
package com.belderio.activities;

import android.app.AlertDialog;
import android.view.View;

import com.belderio.core.ICSOpenVPNApplication;

class OneHourAdOfferListener implements View.OnClickListener {
    final OneHourOfferListener offerListener;
    final AlertDialog dialog;

    @Override
    public void onClick(View v) {
        ICSOpenVPNApplication.adManager.scheduleInterstitial(MainActivity.currentActivity, MainActivity.prefs.getString("primaryFreeTimeAd", ""), 5, 0);
        // The countdown label is the second button text, hourTexts[1], so the text restored after
        // the wait matches the button's original text.
        offerListener.activity.startButtonCountdown(MainActivity.oneHourButton, offerListener.hourTexts[1]);
        dialog.dismiss();
    }

    OneHourAdOfferListener(OneHourOfferListener listener, AlertDialog alertDialog) {
        offerListener = listener;
        dialog = alertDialog;
    }
}
