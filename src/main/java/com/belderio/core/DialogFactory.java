/*
 * A shared factory checks the profile UUID from the intent and puts it, with a finish flag, into
 * the arguments of a CredentialsDialog fragment. The fragment fetches the profile from
 * ProfileManager again when it builds its dialog and creates the two text fields in code. On OK it
 * writes the fields into that profile, saves it and starts LaunchVPN. Dismissing the dialog can
 * finish the host activity. All state travels in the arguments Bundle, so it survives the fragment
 * being re-created.
 */
package com.belderio.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.belderio.LaunchVPN;
import com.belderio.R;
import com.belderio.VpnProfile;

/**
 * Builds the credentials dialog that CredentialsPopup shows after AUTH_FAILED: username and
 * password for the profile named in the intent; OK saves them into the profile and starts it again
 * through LaunchVPN.
 */
public class DialogFactory {
    /**
     * One instance shared by all callers; create keeps nothing between calls.
     */
    public static final DialogFactory builders = new DialogFactory();

    private static final String ARG_UUID = "uuid";
    private static final String ARG_FINISH = "finishOnDismiss";

    /**
     * The dialog for the profile whose UUID is in the intent (OpenVPNService.EXTRA_PROFILE_UUID),
     * or null when there is no such profile. With finishOnDismiss the host activity finishes when
     * the dialog goes away.
     */
    public DialogFragment create(Intent intent, boolean finishOnDismiss) {
        String uuid = intent == null ? null : intent.getStringExtra(OpenVPNService.EXTRA_PROFILE_UUID);
        // Uses the application context because no activity is involved yet; callers must expect
        // null when the profile cannot be found.
        if (ProfileManager.getProfileByUuid(ICSOpenVPNApplication.getAppContext(), uuid) == null) {
            return null;
        }
        CredentialsDialog dialog = new CredentialsDialog();
        Bundle args = new Bundle();
        args.putString(ARG_UUID, uuid);
        args.putBoolean(ARG_FINISH, finishOnDismiss);
        // Stored as arguments rather than fields, so the UUID and the flag survive when the system
        // re-creates the fragment.
        dialog.setArguments(args);
        return dialog;
    }

    /** Username and password for one profile, built in code. */
    public static class CredentialsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = getActivity();
            // Fetched again because the profile may have been removed since create; the dialog
            // still appears with a null profile, and OK then does nothing.
            final VpnProfile profile = ProfileManager.getProfileByUuid(activity, getArguments().getString(ARG_UUID));

            final EditText username = new EditText(activity);
            username.setSingleLine();
            username.setHint(R.string.core_username);
            final EditText password = new EditText(activity);
            password.setSingleLine();
            password.setHint(R.string.core_password);
            // Masked input; only the username is pre-filled, the password field always starts
            // empty.
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (profile != null) {
                username.setText(profile.username);
            }
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(username);
            layout.addView(password);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // With no profile the title shows an empty name.
            builder.setTitle(getString(R.string.core_credentials_title, profile != null ? profile.getName() : ""));
            builder.setView(layout);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (profile == null) {
                        return;
                    }
                    profile.username = username.getText().toString();
                    // Empty fields are stored as empty strings and replace the old values.
                    profile.password = password.getText().toString();
                    // Saved before LaunchVPN starts, so the new attempt finds the stored
                    // credentials.
                    ProfileManager.getInstance(activity).saveProfile(activity, profile);
                    Intent launch = new Intent(activity, LaunchVPN.class);
                    launch.setAction(Intent.ACTION_MAIN);
                    launch.putExtra(LaunchVPN.EXTRA_KEY, profile.getUuid().toString());
                    activity.startActivity(launch);
                }
            });
            // Cancel only closes the dialog; onDismiss still runs and may finish the activity.
            builder.setNegativeButton(android.R.string.cancel, null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            Activity activity = getActivity();
            // getActivity is null once the fragment is detached; the flag from the arguments
            // decides whether the host closes along with the dialog.
            if (activity != null && getArguments().getBoolean(ARG_FINISH)) {
                activity.finish();
            }
        }
    }
}
