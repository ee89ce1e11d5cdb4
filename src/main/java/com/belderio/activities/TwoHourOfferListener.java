/*
 * Click handler for the two-hour free-time button. It builds and shows the same custom dialog as
 * the one-hour path, but with the first entries of the button texts and ad messages. Cancel goes
 * to DismissTwoHourDialogListener, which only closes the dialog. OK goes to
 * TwoHourAdOfferListener, which shows a rewarded ad and starts the two-hour button's countdown. A
 * fresh dialog is created per click, and both handlers keep this listener so they can reach the
 * activity and hourTexts.
 */
package com.belderio.activities;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belderio.R;

class TwoHourOfferListener implements View.OnClickListener {
    final MainActivity activity;
    final String[] hourTexts;
    final String[] hourMessages;

    @Override
    public void onClick(View v) {
        LayoutInflater li = LayoutInflater.from(MainActivity.currentActivity);
        View messageDialogView = li.inflate(R.layout.custom_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.currentActivity);
        alertDialogBuilder.setView(messageDialogView);
        ImageView cancelBtn = (ImageView) messageDialogView.findViewById(R.id.cancel_button);
        Button ok = (Button) messageDialogView.findViewById(R.id.buttonOk);
        TextView txtHour = (TextView) messageDialogView.findViewById(R.id.hourText);
        TextView txtMessage = (TextView) messageDialogView.findViewById(R.id.hour_message);
        // The check is on length greater than 1 even though index 0 is used. hourMessages[0]
        // exists whenever the split produced anything, because String.split always returns at
        // least one element.
        if (hourTexts.length > 1) {
            txtHour.setText("+" + hourTexts[0]);
            txtMessage.setText(hourMessages[0]);
        }
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        alertDialog.show();
        // Cancellation is turned off after show(), so only the cancel icon and OK button can close
        // the dialog.
        alertDialog.setCancelable(false);
        cancelBtn.setOnClickListener(new DismissTwoHourDialogListener(this,  alertDialog));

        ok.setOnClickListener(new TwoHourAdOfferListener(this, alertDialog));

    }

    TwoHourOfferListener(MainActivity mainActivity, String[] btnText, String[] messages) {
        activity = mainActivity;
        hourTexts = btnText;
        hourMessages = messages;
    }
}
