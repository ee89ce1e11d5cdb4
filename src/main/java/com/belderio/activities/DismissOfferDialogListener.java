/*
 * Click handler for the cancel icon of the one-hour offer dialog: it only dismisses the dialog, so
 * no ad is shown and no time is granted.
 */
package com.belderio.activities;

import android.app.AlertDialog;
import android.view.View;

class DismissOfferDialogListener implements View.OnClickListener {
    final OneHourOfferListener offerListener;
    final AlertDialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

    DismissOfferDialogListener(OneHourOfferListener listener, AlertDialog alertDialog) {
        offerListener = listener;
        dialog = alertDialog;
    }
}
