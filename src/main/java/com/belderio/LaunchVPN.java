/*
 * A short-lived activity. onCreate checks that the profile exists, then asks VpnService.prepare
 * whether the user must grant VPN consent. Consent given, consent refused and no consent needed
 * all end in onActivityResult. That method either starts OpenVPNService with the UUID or reports a
 * cancelled-permission state, then finishes.
 */
package com.belderio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.widget.Toast;

import com.belderio.core.ConnectionStatus;
import com.belderio.core.OpenVPNService;
import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStateManager;

/**
 * Starts the profile named by EXTRA_KEY (shortcuts, the profile list, the remote API): asks for the
 * VPN permission when the system wants it, then starts OpenVPNService with the profile and
 * finishes.
 */
public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "com.belderio.shortcutProfileUUID";
    static final int START_VPN_PROFILE = 70;

    private String profileUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileUuid = getIntent().getStringExtra(EXTRA_KEY);
        // A missing or unknown UUID ends here, before any consent screen is shown.
        if (ProfileManager.getProfileByUuid(this, profileUuid) == null) {
            Toast.makeText(this, R.string.core_profile_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // prepare returns null when this app already holds VPN consent; otherwise it returns the
        // system consent activity to start.
        Intent permission = VpnService.prepare(this);
        if (permission != null) {
            try {
                startActivityForResult(permission, START_VPN_PROFILE);
            } catch (ActivityNotFoundException e) {
                // When no activity can show the consent screen, the launch is treated as if the
                // user refused.
                onActivityResult(START_VPN_PROFILE, RESULT_CANCELED, null);
            }
        } else {
            // Calling the result handler directly keeps a single path for starting the service.
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes return early and do not finish the activity.
        if (requestCode != START_VPN_PROFILE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            Intent start = new Intent(this, OpenVPNService.class);
            start.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profileUuid);
            startService(start);
        } else {
            // Reported through VpnStateManager so that listeners, such as the remote API's
            // callbacks, see the refusal at the not-connected level.
            String state = "USER_VPN_PERMISSION_CANCELLED";
            VpnStateManager.updateState(state, "", VpnStateManager.getStateResource(state),
                    ConnectionStatus.LEVEL_NOTCONNECTED, null);
        }
        finish();
    }
}
