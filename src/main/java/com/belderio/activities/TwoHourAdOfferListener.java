/*
 * OK-button handler for the two-hour offer dialog. It shows the rewarded ad and counts one type-6
 * request, the type addFreeTime maps to the first duration entry. It locks the two-hour button
 * behind a countdown and closes the dialog.
 */
package com.belderio.activities;

import android.app.AlertDialog;
import android.view.View;

import com.belderio.core.ICSOpenVPNApplication;

class TwoHourAdOfferListener implements View.OnClickListener {
    final TwoHourOfferListener offerListener;
    final AlertDialog dialog;

    @Override
    public void onClick(View v) {
        ICSOpenVPNApplication.adManager.showRewardedAd(MainActivity.currentActivity, MainActivity.prefs.getString("primaryRewardedAd", ""));
        ICSOpenVPNApplication.adManager.countAdRequest(6, true);
        // The countdown restores the first button text, hourTexts[0], matching the two-hour
        // button's original "+" label.
        offerListener.activity.startButtonCountdown(MainActivity.twoHourButton, offerListener.hourTexts[0]);
        dialog.dismiss();
    }

    TwoHourAdOfferListener(TwoHourOfferListener listener, AlertDialog alertDialog) {
        offerListener = listener;
        dialog = alertDialog;
    }
}
