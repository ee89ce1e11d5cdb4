/*
 * Picks file content for a profile setting and returns it as the RESULT_PATH extra, either as a
 * plain path or as inline text tagged with [[NAME]] and [[INLINE]]. onCreate reads the starting
 * data and flags from the intent. It adds an explorer tab and, unless inline selection is
 * disabled, an inline tab, each driven by a TabListener. It then advances the static templateIndex
 * and, while server entries remain, fills an asset template with that server's fields, writes it
 * under the app's files directory and returns its path. Once the entries run out, it only
 * finishes.
 */
package com.belderio.activities;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.belderio.R;
import com.belderio.VpnProfile;
import com.belderio.core.ICSOpenVPNApplication;
import com.belderio.profile.FileExplorerFragment;
import com.belderio.profile.InlineFileFragment;
import app.picker.ProfileListFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileSelect extends BaseActivity {
    /**
     * Static, so it counts across launches: each onCreate adds one before use, so the first launch
     * handles server 0, the next server 1, and so on. Nothing in this class resets it.
     */
    public static int templateIndex = -1;
    private FileExplorerFragment fileExplorerFragment;
    private ActionBar.Tab explorerTab;

    private InlineFileFragment inlineFragment;
    private ActionBar.Tab inlineTab;

    private boolean noInlineSelection, showClearButton;
    private boolean base64Encode;
    /**
     * Holds the START_DATA value, or the storage root, and after an import the imported text;
     * getTitleText, getStartPath and hasClearableData read it.
     */
    private String currentData;
    /**
     * Replaces the http_proxy placeholder when a server has a proxy address; its own http_proxy
     * and http_port words are filled in by the replacements that follow.
     */
    public String proxyTemplate = "http-proxy http_proxy http_port\n"+
            "http-proxy-option AGENT Mozilla/5.0+(Windows;+U;+Windows+NT+5.0;+en-GB;+rv:1.7.6)+Gecko/20050226+Firefox/1.0.1\n"+
            "http-proxy-option CUSTOM-HEADER Host www.facebook.com\n"+
            "http-proxy-option CUSTOM-HEADER X-Online-Host www.facebook.com";

    /**
     * Unselecting detaches rather than removes, so the fragment instance survives, which is why a
     * later selection can re-attach it instead of adding a second copy.
     */
    protected class TabListener<T extends Fragment> implements ActionBar.TabListener {
        private Fragment fragment;
        private boolean attached = false;

        public TabListener(final Fragment fragment) {
            this.fragment = fragment;
        }

        // tab reselected: nothing to do
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        // tab selected: add the fragment the first time, re-attach it afterwards
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (!attached) {
                ft.add(android.R.id.content, fragment);
                attached = true;
            } else {
                ft.attach(fragment);
            }
        }

        // tab unselected: detach the fragment
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.detach(fragment);
        }

    }

    /**
     * Reads the stream as text in the platform default charset, ending every line, the last
     * included, with a newline. A read error is printed and whatever was read so far is returned;
     * the stream is closed either way.
     */
    private String readStream(InputStream in) {

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();


    }

    /**
     * Loads a whole file into memory, refusing anything over 2 MiB (2 × 1024 × 1024 bytes) with an
     * IOException that importFile shows to the user.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        try (InputStream inputStream = new FileInputStream(file)) {
            long length = file.length();
            // 2MB max file size
            if (length > 2097152) {
                throw new IOException("selected file size too big to embed into profile");
            }
            // Create the byte array to hold the data
            byte[] bytes = new byte[(int) length];

            // Read in the bytes
            int offset = 0;
            int numRead = 0;
            // A read may return fewer bytes than asked for, so the loop continues until the array
            // is full or the stream signals its end with -1.
            while (offset < bytes.length
                    && (numRead = inputStream.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
            return bytes;
        }
    }

    /**
     * Resolves name under base and throws unless the canonical result lies inside base. For base
     * /data/files, the name a.ovpn gives /data/files/a.ovpn, while ../x canonicalises to /data/x
     * and is rejected.
     */
    private static File resolveInside(File base, String name) throws IOException {
        // The leading slash still yields a child of base, since File(parent, child) joins the two.
        File file = new File(base, "/" + name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // Appending the separator also rejects a sibling such as /data/files2/x and the base
        // directory itself.
        if (!filePath.startsWith(basePath + File.separator)) {
            throw new IOException("profile file name outside of files directory: " + name);
        }
        return file;
    }

    /**
     * Finishes with RESULT_OK and a null RESULT_PATH, so the caller sees a successful result with
     * no path rather than a cancellation.
     */
    public void returnEmptyResult() {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", (String) null);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * VpnProfile.isSet decides whether currentData holds anything, and VpnProfile.describe
     * produces its label; otherwise the title is empty.
     */
    public CharSequence getTitleText() {
        if (VpnProfile.isSet(currentData))
            return VpnProfile.describe(currentData);
        else
            return "";
    }

    public String getStartPath() {
        if (VpnProfile.isSet(currentData))
            return currentData;
        else
            return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Turns a file into inline content. Its bytes become Base64 text when the intent asked for it,
     * and a default-charset string otherwise. Success ends the activity through
     * returnInlineContent. Any IOException, the size limit included, is shown in a dialog and
     * leaves the activity open.
     */
    public void importFile(String name) {
        File file = new File(name);

        IOException error = null;

        try {
            byte[] data = readFileBytes(file);
            if (base64Encode) {
                currentData = "" + Base64.encodeToString(data, Base64.DEFAULT);
            } else {
                currentData = "" + new String(data);
            }
            returnInlineContent(file.getName(), currentData);

        } catch (IOException ioe) {
            error = ioe;
        }

        if (error != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_importing_file);
            builder.setMessage(getString(R.string.import_error_message) + "\n" + error.getLocalizedMessage());
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();

        }
    }

    public void returnInlineContent(String name, String content) {
        Intent result = new Intent();
        // For the name ca.crt and the content ABC, this gives [[NAME]]ca.crt[[INLINE]]ABC; with no
        // name, it gives just [[INLINE]]ABC.
        result.putExtra("RESULT_PATH", name == null ? "[[INLINE]]" + content : "[[NAME]]" + name
                + "[[INLINE]]" + content);
        setResult(RESULT_OK, result);
        finish();
    }

    public void returnPath(String path) {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", path);
        setResult(RESULT_OK, result);
        finish();
    }

    public boolean hasClearableData() {
        // True only when the intent enabled the clear button and currentData is non-empty.
        return !(currentData == null || currentData.equals("")) && showClearButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_dialog);
        // START_DATA carries the setting's current value; when it is absent, the external storage
        // root is used instead.
        currentData = getIntent().getStringExtra("START_DATA");

        if (currentData == null)
            currentData = Environment.getExternalStorageDirectory().getPath();

        String title = "Notepad";
        // A string resource ID may arrive under the Notepad extra; 0, the default, keeps the
        // literal title.
        int typeStringID = getIntent().getIntExtra("Notepad", 0);

        if (typeStringID != 0)
            title = getString(typeStringID);


        if (title != null) {
            setTitle(title);
        }

        noInlineSelection = getIntent().getBooleanExtra("com.belderio.NO_INLINE_SELECTION", false);
        showClearButton = getIntent().getBooleanExtra("com.belderio.SHOW_CLEAR_BUTTON", false);
        base64Encode = getIntent().getBooleanExtra("com.belderio.BASE64ENCODE", false);


        ActionBar actionBar = getSupportActionBar();
        // Tab navigation makes each tab's TabListener swap its fragment into the content view.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        explorerTab = actionBar.newTab().setText(R.string.file_explorer_tab);
        inlineTab = actionBar.newTab().setText(R.string.inline_file_tab);


        fileExplorerFragment = new FileExplorerFragment();
        explorerTab.setTabListener(new TabListener<FileExplorerFragment>(fileExplorerFragment));
        actionBar.addTab(explorerTab);


        if (!noInlineSelection) {
            inlineFragment = new InlineFileFragment();
            inlineTab.setTabListener(new TabListener<InlineFileFragment>(inlineFragment));
            actionBar.addTab(inlineTab);
        } else {
            // With no inline tab, only the explorer exists, and its fragment is told inline
            // selection is off.
            fileExplorerFragment.setInlineDisabled();
        }
        // Both the asset read and the file write can throw; an IOException is only printed,
        // leaving the activity open on its tabs.
        try {
            // serverEntries is flat, with 7 fields per server. Index 2 uses entries 14 to 20.
            templateIndex += 1;
            // templateIndex is compared with the server count, length / 7. With 21 entries,
            // servers 0 to 2 are generated and the fourth launch finishes.
            if (ProfileListFragment.serverEntries != null && templateIndex < ProfileListFragment.serverEntries.length/7) {
                String dat;
                String templateName;
                // The udpMode preference, stored as the string true, selects the other template
                // asset; any other value, or none, selects the default one.
                if (ICSOpenVPNApplication.prefs.getString("udpMode", "").equals("true"))
                    templateName = "templatedu.meht" ;
                else
                    templateName = "template.meht" ;

                // Conf txt
                dat = readStream(getResources().getAssets().open(templateName));


                // IP + proto + port
                dat = dat.replaceAll("server_ip", ProfileListFragment.serverEntries[(templateIndex * 7) + 2]);
                // Entries 2, 3 and 4 of the server's group fill the server_ip, transport and
                // server_port placeholders in turn.
                dat = dat.replaceAll("transport", ProfileListFragment.serverEntries[(templateIndex * 7) + 3]);
                dat = dat.replaceAll("server_port", ProfileListFragment.serverEntries[(templateIndex * 7) + 4]);
                // Proxy
                if (!ProfileListFragment.serverEntries[(templateIndex * 7) + 5].equals("0.0.0.0")) {
                    // The template goes in first, so the next two replacements fill its own
                    // http_proxy and http_port words with entries 5 and 6.
                    dat = dat.replaceAll("http_proxy", proxyTemplate);
                    dat = dat.replaceAll("http_proxy", ProfileListFragment.serverEntries[(templateIndex * 7) + 5]);
                    dat = dat.replaceAll("http_port", ProfileListFragment.serverEntries[(templateIndex * 7) + 6]);
                } else {
                    dat = dat.replaceAll("http_proxy\n", "");
                }
                // TunHost
                dat = dat.replaceAll("tunnel_ip", MainActivity.sshHost);
                // Ovpn file
                File secretFile = resolveInside(getApplicationContext().getFilesDir(), ProfileListFragment.serverEntries[(templateIndex * 7)]);
                // Entry 0 of the group is the file name; this concatenated path names the same
                // file that resolveInside checked.
                String secretPath = getApplicationContext().getFilesDir() + "/" + ProfileListFragment.serverEntries[(templateIndex * 7)];
                // Deleting first means the append below leaves the file holding only this
                // configuration.
                if (secretFile.exists()) {
                    secretFile.delete();
                }
                secretFile.createNewFile();
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(secretFile, true))) {
                    writer.write(dat);
                }
                // Asks the media scanner to index the new file, with no MIME types and no
                // callback.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{secretFile.toString()}, null, null);
                // Returning the path ends the activity, so each launch writes one server's
                // configuration.
                returnPath(secretPath);
            } else {
                // Once every server has been used, the activity closes without setting a result.
                finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


    }
}
