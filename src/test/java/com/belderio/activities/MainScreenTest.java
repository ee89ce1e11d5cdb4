/*
 * Runs the main screen end to end on records seeded into the prefs. The tests cover the list built
 * from two records, the config text written for records with and without a proxy, a partial
 * trailing record, the P3 path that reads the SSH record, and the back button. MainActivity,
 * ProfileListFragment and FileSelect keep their state in static fields that outlive a test, so
 * every test starts from resetStatics.
 */
package com.belderio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belderio.R;
import com.belderio.TestSupport;
import com.belderio.VpnProfile;
import com.belderio.core.ProfileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.picker.ProfileListFragment;
import tabs.SlidingTabStrip;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Each record is seven whitespace-separated fields: name, two-letter code, host, protocol,
     * port, proxy host and proxy port; the asserts below show that the second record's last two
     * fields become its http-proxy line while the first record's get none.
     */
    static final String RECORDS = "01-DE-1 DE 127.0.0.1 udp 41194 0.0.0.0 0\n"
            + "02-NL-2 NL 127.0.0.1 udp 41195 127.0.0.1 48080\n";

    MainScreenHost host = new MainScreenHost();

    @Before
    public void reset() throws Exception {
        MainScreenHost.resetStatics();
    }

    @Test
    public void mainScreenListsTheServersOfTwoRecords() throws Exception {
        // P5 with udpMode "true" makes start import one config per record, which is why two
        // importOne rounds follow.
        MainScreenHost.seed("P5", "true", RECORDS);
        MainActivity main = host.start();

        assertEquals("V. 3.0.69", ((TextView) main.findViewById(R.id.version)).getText().toString());
        assertEquals("Not connected", MainActivity.statusText.getText().toString());
        SlidingTabStrip tabs = main.findViewById(R.id.sliding_tabs);
        // Only one tab is added, the server list.
        assertEquals(1, tabs.getChildCount());
        assertEquals(main.getString(R.string.vpn_list_title), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.pager) instanceof ProfileListFragment);

        host.importOne();
        host.importOne();
        // The imports finish through posted work, so the check waits until the fragment marks the
        // config loaded.
        MainScreenHost.await(() -> ProfileListFragment.configLoaded);

        ListAdapter shown = host.list().getListView().getAdapter();
        assertEquals(2, shown.getCount());
        assertEquals("01-DE-1", rowText(shown, 0));
        assertEquals("02-NL-2", rowText(shown, 1));
        // Each imported config is stored in the files dir under its record's name.
        String config = read(new File(main.getFilesDir(), "02-NL-2"));
        // The udp record with a proxy gives proto, remote and http-proxy lines in that order.
        assertTrue(config, config.contains("proto udp\nremote 127.0.0.1 41195\nhttp-proxy 127.0.0.1 48080\n"));
        assertTrue(config.contains("explicit-exit-notify"));

        // Profiles imported after the list was attached are laid out with the others.
        ListView list = host.list().getListView();
        for (String name : new String[] {"03-FR-3", "04-IT-4"}) {
            VpnProfile added = new VpnProfile(name);
            ProfileManager.getInstance(main).addProfile(added);
            host.list().onActivityResult(231, Activity.RESULT_OK,
                    new Intent().putExtra("com.belderio.profileUUID", added.getUuid().toString()));
            // A ListView creates child rows only when laid out, so each added profile is followed
            // by a measure and layout at 480 by 800; without it getChildCount stays 0.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        // Two imported records plus the two profiles added here make four rows.
        assertEquals(4, list.getChildCount());
    }

    @Test
    public void recordWithProxyGetsTheProxyLinesAndOneWithoutGetsNone() throws Exception {
        MainScreenHost.seed("P5", "false", RECORDS);
        // Splitting on whitespace flattens both records into fourteen tokens; the tcp variant
        // replaces the seeded udp ones for the FileSelect runs below.
        ProfileListFragment.serverEntries = RECORDS.replace("udp", "tcp").split("\\s+");
        // Each FileSelect run writes the next record's config, so the first call gets the record
        // without a proxy and the second the one with it; swapping these lines swaps the results.
        String noProxy = writtenConfig();
        String proxy = writtenConfig();

        // Without a proxy, a route line follows the remote line directly and no http line appears
        // at all.
        assertTrue(noProxy, noProxy.contains("proto tcp\nremote 127.0.0.1 41194\nroute "));
        assertFalse(noProxy.contains("http"));
        assertTrue(proxy.contains("remote 127.0.0.1 41195\nhttp-proxy 127.0.0.1 48080\n"
                + "http-proxy-option AGENT Mozilla"));
        assertTrue(proxy.contains("http-proxy-option CUSTOM-HEADER Host www.facebook.com\n"));
        assertFalse(proxy.contains("http_p"));
    }

    @Test
    public void aPartialTrailingRecordIsDropped() throws Exception {
        // The first record, then only four of the seven fields of a third one.
        MainScreenHost.seed("P5", "true", RECORDS.substring(0, RECORDS.indexOf('\n'))
                + " 03-XX-3 XX 127.0.0.1 udp");
        host.start();
        host.importOne();
        MainScreenHost.await(() -> ProfileListFragment.configLoaded);

        // The incomplete record gives no row, and no second FileSelect is started for it.
        assertEquals(1, host.list().getListAdapter().getCount());
        assertEquals(null, shadowOf(host.main).getNextStartedActivityForResult());
    }

    @Test
    public void p3ReadsTheLocalRecordAndTheTcpTemplate() throws Exception {
        int closed;
        // Opening a socket on port 0 picks a free port; closing it leaves that port with nothing
        // listening, and the SSH record points there.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        MainScreenHost.seed("P3", "false", RECORDS);
        // Mode 0 is Context.MODE_PRIVATE, the same file seed wrote.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsVPN", 0).edit()
                .putString("serverIPSSH", "SSH-1 DE 127.0.0.1 tcp " + closed + " 0.0.0.0 0").commit();
        host.start();
        // On the P3 path the list fragment may appear only after posted work, so the import waits
        // for it.
        MainScreenHost.await(() -> host.list() != null);
        host.importOne();
        MainScreenHost.await(() -> ProfileListFragment.configLoaded);

        assertEquals(1, host.list().getListAdapter().getCount());
        assertEquals("01-GER-234", host.list().getListAdapter().getItem(0).toString());
        String config = read(new File(host.main.getFilesDir(), "01-GER-234"));
        // The remote port is MainActivity.localPort rather than the record's port, and the host
        // gets a single-address route.
        assertTrue(config, config.contains("proto tcp\nremote 127.0.0.1 " + MainActivity.localPort + "\n"
                + "route 127.0.0.1 255.255.255.255"));
    }

    @Test
    public void backAsksBeforeExitWhileNotConnectedAndGoesHomeWhileConnected() throws Exception {
        MainScreenHost.seed("P5", "true", RECORDS);
        MainActivity main = host.start();

        // While not connected, back opens a confirmation dialog instead of leaving.
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle().toString());
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses; the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainScreenHost.idle();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Between trapExit and releaseExit, the exit status is recorded in TestSupport.exitStatus;
        // a RuntimeException from the click is expected and ignored so the asserts below still
        // run.
        TestSupport.trapExit();
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreenHost.idle();
        } catch (RuntimeException expected) {
        } finally {
            TestSupport.releaseExit();
        }
        assertEquals(Integer.valueOf(0), TestSupport.exitStatus);
        assertTrue(main.isFinishing());

        // Clears the earlier dialogs so the last assert sees only one shown after this point.
        ShadowAlertDialog.reset();
        // With status "Connected", back starts the home screen and shows no dialog.
        MainActivity.currentStatus = "Connected";
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Runs FileSelect as the list starts it and returns the config it wrote at its result path. */
    private String writtenConfig() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileSelect.class);
        intent.putExtra("com.belderio.NO_INLINE_SELECTION", true);
        // Only create runs; FileSelect has to write the config and set its result there.
        FileSelect select = Robolectric.buildActivity(FileSelect.class, intent).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // With NO_INLINE_SELECTION the result extra is a file path, which is read back as UTF-8.
        return read(new File(shadowOf(select).getResultIntent().getStringExtra("RESULT_PATH")));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String rowText(ListAdapter adapter, int position) {
        // Builds the row view through the adapter, with the list as parent, and reads its title.
        return ((TextView) adapter.getView(position, null, host.list().getListView())
                .findViewById(R.id.vpn_item_title)).getText().toString();
    }
}
