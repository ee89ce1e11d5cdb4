/*
 * An activity that reads the whole file behind the Uri as a UTF-8 string, checks it with
 * parseRemote, and stores it as a new profile through ProfileManager. Every failure path sets
 * RESULT_CANCELED and finishes, so the caller gets either RESULT_OK with the UUID or a cancel.
 * parseRemote is static, and ExternalApiService also uses it to check config text.
 */
package com.belderio.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belderio.R;
import com.belderio.VpnProfile;
import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStateManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Imports a config file (action IMPORT_PROFILE, data = the file's Uri) as a new profile named after
 * the file, and returns its UUID under "com.belderio.profileUUID". A config without a `remote` line
 * is refused.
 */
public class ConfigConverter extends Activity {
    public static final String IMPORT_PROFILE = "com.belderio.IMPORT_PROFILE";
    public static final String EXTRA_PROFILE_UUID = "com.belderio.profileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // A wrong action or a missing Uri means there is nothing to import.
        if (!IMPORT_PROFILE.equals(intent.getAction()) || uri == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String config;
        // try-with-resources closes the stream on every path; SecurityException covers a Uri that
        // this app may not read.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the stream and stops the loop; a read of 0 bytes just
            // loops again.
            while ((n = in.read(buf)) >= 0) {
                data.write(buf, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever the file's actual encoding.
            config = new String(data.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | SecurityException e) {
            Toast.makeText(this, getString(R.string.core_import_failed, e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String[] remote = parseRemote(config);
        if (remote == null) {
            Toast.makeText(this, R.string.core_config_no_remote, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        VpnProfile profile = new VpnProfile(profileName(uri));
        profile.config = config;
        // Only the parsed host, port and protocol go to the log, not the config text or
        // credentials.
        VpnStateManager.logMessage("Imported " + profile.getName() + ": remote " + remote[0] + " " + remote[1] + " " + remote[2]);

        // Adds the profile to memory, then writes the profile, then the profile list;
        // ExternalApiService.add repeats the same three steps.
        ProfileManager manager = ProfileManager.getInstance(this);
        manager.addProfile(profile);
        manager.saveProfile(this, profile);
        manager.saveProfileList(this);

        Intent result = new Intent();
        result.putExtra(EXTRA_PROFILE_UUID, profile.getUuid().toString());
        setResult(RESULT_OK, result);
        finish();
    }

    /** The file name without an .ovpn or .conf ending. */
    private static String profileName(Uri uri) {
        // When the Uri has no last path segment, the whole Uri string becomes the name.
        String name = uri.getLastPathSegment();
        if (name == null) {
            name = uri.toString();
        }
        if (name.endsWith(".ovpn") || name.endsWith(".conf")) {
            // Both endings are five characters long, so one cut handles either: "work.ovpn"
            // becomes "work". Other names are kept whole.
            name = name.substring(0, name.length() - 5);
        }
        return name;
    }

    /**
     * The first `remote host [port] [proto]` of a config as {host, port, proto}; the port defaults
     * to 1194 and the protocol to the `proto` line (else udp). Null when there is no remote.
     */
    public static String[] parseRemote(String config) {
        String host = null;
        String port = null;
        String remoteProto = null;
        String proto = "udp";
        // Splits on LF or CRLF, so files saved with Windows line endings also parse.
        for (String raw : config.split("\\r?\\n")) {
            String line = raw.trim();
            // Blank lines and lines starting with # or ; are comment lines and are skipped.
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            String[] t = line.split("\\s+");
            // The host == null test keeps only the first remote line; a proto line counts wherever
            // it appears, and the last one wins.
            if (t[0].equals("remote") && t.length > 1 && host == null) {
                host = t[1];
                port = t.length > 2 ? t[2] : "1194";
                remoteProto = t.length > 3 ? t[3] : null;
            } else if (t[0].equals("proto") && t.length > 1) {
                proto = t[1];
            }
        }
        if (host == null) {
            return null;
        }
        // "proto tcp" with "remote h1" gives {h1, 1194, tcp}; "remote h1 443 udp" gives {h1, 443,
        // udp} whatever the proto line says.
        return new String[]{host, port, remoteProto != null ? remoteProto : proto};
    }
}
