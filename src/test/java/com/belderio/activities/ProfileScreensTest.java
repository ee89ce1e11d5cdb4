/*
 * Starts each profile screen the way the host does and checks what it shows and returns:
 * VPNPreferences saving an allowed app and rejecting an unknown profile, CreateShortcuts,
 * LogWindow, CredentialsPopup and FileSelect's file explorer. Profiles are stored through
 * ProfileManager. Where a test checks what was stored, the manager singleton is dropped first so
 * the lookup has to read storage again. Helpers lay out list views at a fixed size so their rows
 * exist as children, find and click rows by text, and walk a view tree collecting views of one
 * type.
 */
package com.belderio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belderio.LaunchVPN;
import com.belderio.R;
import com.belderio.VpnProfile;
import com.belderio.core.ConnectionStatus;
import com.belderio.core.OpenVPNService;
import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStateManager;
import com.belderio.profile.AllowedAppsFragment;
import com.belderio.profile.FileExplorerFragment;
import com.belderio.profile.LogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.picker.ProfileListFragment;

/** The profile screens, each started as the host starts it, on profiles saved through ProfileManager. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    private static final String UUID_KEY = "com.belderio.profileUUID";
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The ProfileManager singleton, FileSelect.templateIndex and
        // ProfileListFragment.serverEntries are static and would carry one test's state into the
        // next.
        app = RuntimeEnvironment.getApplication();
        reloadProfiles();
        FileSelect.templateIndex = -1;
        ProfileListFragment.serverEntries = null;
    }

    /** Drops the in-memory profiles, as a new process would: the next use reads them from storage. */
    private static void reloadProfiles() throws Exception {
        Field instance = ProfileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Saving both the list and the profile means it is still found after reloadProfiles, when the
     * manager reads from storage again.
     */
    private VpnProfile saveProfile(String name) {
        ProfileManager manager = ProfileManager.getInstance(app);
        VpnProfile profile = new VpnProfile(name);
        manager.addProfile(profile);
        manager.saveProfileList(app);
        manager.saveProfile(app, profile);
        return profile;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list view a fragment shows, laid out so its rows exist. */
    private static ListView list(Fragment fragment) {
        // The fragment's root view must be a ListView or the cast throws. A 4000-pixel-high layout
        // gives every row room, since only rows inside the bounds become children that tap can
        // find.
        ListView list = (ListView) fragment.getView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /**
     * String.valueOf turns a null item into "null" instead of throwing.
     */
    private static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    /**
     * Only laid-out children are searched, and each must be a TextView; the click fires the item
     * listener, and idle runs whatever it posted before returning.
     */
    private static void tap(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row).getText().toString().equals(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Depth-first: a view is added before its children, so found lists matches in tree order; the
     * same list is filled and returned.
     */
    private static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /**
     * Returns the first fragment of the type in the activity's fragment manager; tab pages are
     * searched this way because no IDs are used.
     */
    private static Fragment page(Activity activity, Class<?> type) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * The shadow package manager lists the package with nonLocalizedLabel as its label, which is
     * the text the allowed-apps check boxes show.
     */
    private void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void vpnPreferencesSavesAllowedAppIntoProfile() throws Exception {
        VpnProfile profile = saveProfile("Office");
        installApp("org.example.mail", "Alpha Mail");
        installApp("org.example.maps", "Beta Maps");
        Intent intent = new Intent(app, VPNPreferences.class).putExtra(UUID_KEY, profile.getUuid().toString());
        VPNPreferences screen = Robolectric.buildActivity(VPNPreferences.class, intent).setup().get();
        // idle lets posted loading finish before the title, status line and app list are read.
        idle();

        assertEquals("Settings of Office", screen.getTitle().toString());
        assertEquals("Please wait...", ((TextView) screen.findViewById(R.id.status)).getText().toString());
        assertEquals("Version 3.0.60", ((TextView) screen.findViewById(R.id.version)).getText().toString());
        ListView apps = list(page(screen, AllowedAppsFragment.class));
        List<String> labels = new ArrayList<>();
        // Every box starts unchecked for a new profile; clicking only "Beta Maps" should store
        // just its package.
        for (CheckBox box : views(apps, CheckBox.class, new ArrayList<CheckBox>())) {
            labels.add(box.getText().toString());
            assertFalse(box.isChecked());
            if (box.getText().toString().equals("Beta Maps")) {
                box.performClick();
            }
        }
        // containsAll, since the package manager may list other packages besides the two installed
        // here.
        assertTrue(labels.toString(), labels.containsAll(List.of("Alpha Mail", "Beta Maps")));

        // Dropping the singleton makes the lookup read storage, so the assert checks what was
        // saved, not the copy in memory.
        reloadProfiles();
        VpnProfile reloaded = ProfileManager.getProfileByUuid(app, profile.getUuid().toString());
        assertEquals(java.util.Set.of("org.example.maps"), reloaded.allowedApps);

        // Back returns RESULT_OK with the profile's UUID.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(profile.getUuid().toString(), shadowOf(screen).getResultIntent().getStringExtra(UUID_KEY));
    }

    @Test
    public void vpnPreferencesWithUnknownProfileKeepsDefaultTitleAndAsksForReload() {
        saveProfile("Office");
        installApp("org.example.mail", "Alpha Mail");
        // A UUID that matches no saved profile.
        Intent intent = new Intent(app, VPNPreferences.class).putExtra(UUID_KEY, "no-such-uuid");
        VPNPreferences screen = Robolectric.buildActivity(VPNPreferences.class, intent).setup().get();
        idle();

        // The title stays the app default, RESULT_FIRST_USER is set already on create and is kept
        // after back, and every check box is disabled.
        assertEquals("Belderio VPN", screen.getTitle().toString());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        screen.onBackPressed();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).getResultCode());
        for (CheckBox box : views(list(page(screen, AllowedAppsFragment.class)), CheckBox.class, new ArrayList<CheckBox>())) {
            assertFalse(box.isEnabled());
        }
    }

    @Test
    public void createShortcutsReturnsShortcutForTappedProfile() {
        saveProfile("Home");
        VpnProfile office = saveProfile("Office");
        CreateShortcuts screen = Robolectric.buildActivity(CreateShortcuts.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        ListView names = screen.getListView();
        // Sorted, because the adapter's order is not what is checked.
        assertEquals(List.of("Home", "Office"), items(names.getAdapter()).stream().sorted().toList());

        // Laid out so the rows exist for tap.
        names.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        names.layout(0, 0, 480, 2000);
        tap(names, "Office");

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result carries the shortcut's name and an intent for LaunchVPN whose extra is the
        // tapped profile's UUID.
        assertEquals("Office", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(LaunchVPN.class.getName(), shortcut.getComponent().getClassName());
        assertEquals(office.getUuid().toString(), shortcut.getStringExtra(LaunchVPN.EXTRA_KEY));
    }

    @Test
    public void logWindowShowsReportedStatesAndNewOnes() {
        // These states are reported before LogWindow exists; the asserts show they are still
        // listed, the message joined to the state by a space, and an empty message gives the state
        // alone.
        VpnStateManager.updateState("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, null);
        VpnStateManager.updateState("CONNECTED", "SUCCESS", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED, null);
        LogWindow screen = Robolectric.buildActivity(LogWindow.class).setup().get();
        idle();
        Adapter lines = ((ListView) page(screen, LogFragment.class).getView()).getAdapter();
        List<String> shown = items(lines);
        assertEquals(List.of("CONNECTING", "CONNECTED SUCCESS"), shown.subList(shown.size() - 2, shown.size()));

        // A state reported while the window is open is appended once the looper runs.
        VpnStateManager.updateState("DISCONNECTED", "", R.string.state_disconnected, ConnectionStatus.LEVEL_NOTCONNECTED, null);
        idle();
        assertEquals("DISCONNECTED", lines.getItem(lines.getCount() - 1));
    }

    @Test
    public void credentialsPopupStoresCredentialsAndStartsProfile() throws Exception {
        VpnProfile profile = saveProfile("Office");
        CredentialsPopup screen = Robolectric.buildActivity(CredentialsPopup.class,
                new Intent(app, CredentialsPopup.class).putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUuid().toString()))
                .setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Username and password for Office", shadowOf(dialog).getTitle().toString());
        // The first EditText in tree order takes the username and the second the password.
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
        fields.get(0).setText("alice");
        fields.get(1).setText("s3cret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent launch = shadowOf(screen).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        assertEquals(profile.getUuid().toString(), launch.getStringExtra(LaunchVPN.EXTRA_KEY));
        assertTrue(screen.isFinishing());
        // Reloaded from storage, so the credentials must have been saved, not only set in memory.
        reloadProfiles();
        VpnProfile reloaded = ProfileManager.getProfileByUuid(app, profile.getUuid().toString());
        assertEquals("alice", reloaded.username);
        assertEquals("s3cret", reloaded.password);

        // Without the profile UUID extra the popup finishes at once.
        CredentialsPopup none = Robolectric.buildActivity(CredentialsPopup.class).create().get();
        assertTrue(none.isFinishing());
    }

    private File folder() throws Exception {
        // A start folder with one subfolder and one small config file.
        File dir = new File(app.getFilesDir(), "configs");
        new File(dir, "sub").mkdirs();
        try (FileWriter out = new FileWriter(new File(dir, "a.ovpn"))) {
            out.write("remote 127.0.0.1 1194\n");
        }
        return dir;
    }

    @Test
    public void fileSelectExplorerListsStartFolderAndReturnsPick() throws Exception {
        File dir = folder();
        Intent intent = new Intent(app, FileSelect.class).putExtra("START_DATA", dir.getPath());
        FileSelect screen = Robolectric.buildActivity(FileSelect.class, intent).setup().get();
        idle();
        // No server entries: nothing is written, the screen finishes without a result.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        ListView files = list(page(screen, FileExplorerFragment.class));
        // Listing order: the parent entry first, then the file, then the subfolder marked with a
        // trailing slash.
        assertEquals(List.of("../", "a.ovpn", "sub/"), items(files.getAdapter()));
        tap(files, "a.ovpn");
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Without NO_INLINE_SELECTION the result holds the file name and its text between markers,
        // not a path.
        assertEquals("[[NAME]]a.ovpn[[INLINE]]remote 127.0.0.1 1194\n",
                shadowOf(screen).getResultIntent().getStringExtra("RESULT_PATH"));

        // A copy of the same intent with only the NO_INLINE_SELECTION flag added.
        FileSelect pathOnly = Robolectric.buildActivity(FileSelect.class, new Intent(intent)
                .putExtra("com.belderio.NO_INLINE_SELECTION", true)).setup().get();
        idle();
        tap(list(page(pathOnly, FileExplorerFragment.class)), "a.ovpn");
        assertEquals(new File(dir, "a.ovpn").getPath(), shadowOf(pathOnly).getResultIntent().getStringExtra("RESULT_PATH"));
    }

    @Test
    public void fileSelectRefusesFileOverTwoMegabytes() throws Exception {
        File dir = folder();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "big.ovpn"))) {
            // 2097153 bytes is 2 * 1024 * 1024 + 1, one byte over the limit.
            out.write(new byte[2097153]);
        }
        FileSelect screen = Robolectric.buildActivity(FileSelect.class,
                new Intent(app, FileSelect.class).putExtra("START_DATA", dir.getPath())).setup().get();
        idle();
        tap(list(page(screen, FileExplorerFragment.class)), "big.ovpn");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Error importing file", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("too big"));
        // The refused file sets no result, so the code stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
