/*
 * Click handler for the cancel icon of the two-hour offer dialog: it only dismisses the dialog,
 * with no ad and no countdown started.
 */
package com.belderio.activities;

import android.app.AlertDialog;
import android.view.View;

class DismissTwoHourDialogListener implements View.OnClickListener {
    final TwoHourOfferListener offerListener;
    final AlertDialog dialog;

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }

    DismissTwoHourDialogListener(TwoHourOfferListener listener, AlertDialog alertDialog) {
        offerListener = listener;
        dialog = alertDialog;
    }
}
