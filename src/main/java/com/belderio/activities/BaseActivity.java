/*
 * Base for the app's activities that, on creation, asks the UI mode service whether the device is
 * in television mode and, if so, requests the options-panel window feature before the superclass
 * sets up the window.
 */
package com.belderio.activities;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);

        // Without a UI mode service the device is treated as not a television.
        if (uiModeManager == null)
            return false;
        return (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (isTelevision())
            requestWindowFeature(Window.FEATURE_OPTIONS_PANEL);
        // Calling super after the request matters, since window features must be requested before
        // any content is set.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
