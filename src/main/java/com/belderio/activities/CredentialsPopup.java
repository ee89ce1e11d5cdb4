/*
 * Has no layout of its own and only shows the dialog that DialogFactory builds from the launching
 * intent. When the factory returns no dialog, the activity finishes at once rather than staying
 * open and empty.
 */
package com.belderio.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.belderio.core.DialogFactory;

public final class CredentialsPopup extends AppCompatActivity {
    private final void showDialog(Intent intent) {
        DialogFragment dialog = DialogFactory.builders.create(intent, true);
        if (dialog == null) {
            finish();
        } else {
            dialog.show(getSupportFragmentManager(), "dialog");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showDialog(getIntent());
    }
}
