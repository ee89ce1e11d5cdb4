/*
 * Shows a sorted list of VPN profiles from the profile manager and runs connecting and
 * disconnecting from it. The connect button picks a random listed profile, copies stored
 * credentials into every profile, and starts the VPN launch activity from a background task.
 * Server lists are cached in shared preferences: fetchProtocols refreshes them per protocol, then
 * fetchConfig and LoadProfilesTask split them into the static serverEntries tokens. State
 * callbacks count RECONNECTING events, and the third one calls handleFailure, which stops the
 * service and then either offers a retry dialog or clears cached server data and refreshes. Much
 * of the state is static and shared with MainActivity and SplashActivity, and the service handle
 * exists only while serviceConnection is bound between onResume and onPause.
 */
package app.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.belderio.R;
import com.belderio.Ads.SplashActivity;
import com.belderio.LaunchVPN;
import com.belderio.activities.ConfigConverter;
import com.belderio.activities.FileSelect;
import com.belderio.activities.MainActivity;
import com.belderio.activities.VPNPreferences;
import com.belderio.core.ConnectionStatus;
import com.belderio.core.ICSOpenVPNApplication;
import com.belderio.core.IOpenVPNService;
import com.belderio.core.OpenVPNService;
import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStateManager;

import com.belderio.VpnProfile;
import app.settings.AppSettings;

import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.Random;
import java.util.TreeSet;

public class ProfileListFragment extends ListFragment implements VpnStateManager.StateListener {
    /**
     * Replaced by a new instance on every refreshList call; addProfile and onActivityResult add or
     * remove items on it directly, without re-sorting.
     */
    private ArrayAdapter<VpnProfile> adapter;
    /**
     * Created in onCreate; reconnect posts to it, so reconnect must not run before onCreate.
     */
    Handler handler = null;
    /**
     * Assigned in onCreateView. Public so other code can call performClick to connect
     * automatically.
     */
    public ImageButton connectButton = null;
    /**
     * Written by updateStatus and cleared by fetchConfig.
     */
    String statusText = "";
    public int pingCount = 0;
    /**
     * Passed as the last argument to every SplashActivity.requestServerAddress call in
     * fetchProtocols.
     */
    String lastUrl = "";

    // Extended values
    AppSettings settings = AppSettings.getInstance();
    boolean failoverEnabled = false;
    /**
     * Set by handleFailure before a server refresh and cleared by fetchProtocols; while it is
     * true, handleFailure does nothing.
     */
    boolean configUpdating = false;
    boolean protocolChecked = false;
    /**
     * reconnectCount counts RECONNECTING states since the last CONNECTED state; failCount makes
     * handleFailure alternate between its retry dialog and its refresh path.
     */
    int reconnectCount = 0, failCount = 0;

    // Static values
    public static boolean allowImport = true, profilesDirty = false, shortcutPending = false, refreshNeeded = false,
            launchingVpn = false, connected = false, configLoaded = false;
    /**
     * Static so that the static exitApp can stop the VPN without a fragment instance.
     */
    public static IOpenVPNService vpnService = null;  // Interface to background service
    /**
     * Consumed by startVpn's disconnect branch, which then starts a connection with the same
     * profile right after stopping.
     */
    public static boolean pendingReconnect = false;
    /**
     * disconnecting is true only while disconnect waits on stopVpn, and the connect button reads
     * it; retryPending is set by reconnect and cleared by disconnect; refreshing records whether
     * startRefresh was manual.
     */
    static boolean retryPending = false, disconnecting = false, refreshing = false;
    /**
     * selectedIndex is the adapter position picked last by connectRandom, used there so the next
     * pick differs; lastIndex is reset to -1 on each pick and on stopping.
     */
    public static int lastIndex = -1, selectedIndex = -1;
    /**
     * serverEntries holds the whitespace-split tokens of the server list; null means no list has
     * been split yet, which onResume uses to choose a delayed load. serverAddresses is the split
     * of the serverIPUDP preference.
     */
    public static String[] serverEntries, serverAddresses;
    /**
     * When set, LoadProfilesTask clears every profile before it runs and may reload the server
     * list even when profiles exist.
     */
    public static boolean reloadPending = false;
    /**
     * Set in onCreate to the newest fragment.
     */
    public static ProfileListFragment instance;
    /**
     * Cleared each time ConnectTask launches a profile.
     */
    public static String shortcutUuid = "";
    /**
     * Set when prepareConnection starts ConnectTask and cleared when startVpn stops a bound
     * service.
     */
    public static boolean connectInProgress = false;

    // Variable with profile protected access
    protected VpnProfile selectedProfile = null;

    // Add a new profile to the manager and the list
    private void addProfile(final VpnProfile profile) {
        // Registers the profile, saves the list and then the profile itself, and only then shows
        // it; the adapter is not re-sorted, so the new profile sits at the end until the next
        // refreshList.
        getProfileManager().addProfile(profile);
        getProfileManager().saveProfileList(MainActivity.currentActivity);
        getProfileManager().saveProfile(MainActivity.currentActivity, profile);
        adapter.add(profile);
    }

    /**
     * Keeps the profile in selectedProfile so that onActivityResult can drop it from the adapter
     * if the editor returns RESULT_FIRST_USER.
     */
    private void editProfile(final VpnProfile profile) {
        selectedProfile = profile;
        Intent intent = new Intent(MainActivity.currentActivity, VPNPreferences.class);
        // The UUID key is prefixed with the package name, and the result is matched by request
        // code 92 in onActivityResult.
        intent.putExtra(MainActivity.currentActivity.getPackageName() + ".profileUUID", profile.getUuid().toString());
        startActivityForResult(intent, 92);
        // Passing 0 for both animations switches off the activity transition; the lifecycle
        // methods below do the same.
        MainActivity.currentActivity.overridePendingTransition(0, 0);
    }

    // Ask for the name of a new or duplicated profile
    private void showProfileDialog(final VpnProfile profile) {
        // With no current activity there is no context for the dialog, so nothing is shown.
        Context contextGui = MainActivity.currentActivity;
        if (contextGui != null) {
            final EditText input = new EditText(contextGui);
            input.setSingleLine();
            AlertDialog.Builder builder = new AlertDialog.Builder(contextGui);
            // A null profile means a new empty profile; otherwise the dialog duplicates the given
            // profile and pre-fills a copy-of name.
            if (profile == null) {
                builder.setTitle(R.string.menu_add_profile);
            } else {
                builder.setTitle(contextGui.getString(R.string.duplicate_profile_title, profile.name));
                input.setText(getString(R.string.copy_of_profile, profile.name));
            }
            
            builder.setMessage(R.string.add_profile_name_prompt);
            builder.setView(input);
            // The neutral button skips naming and goes to importing a config file.
            builder.setNeutralButton(R.string.menu_import_short, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    importFromFile();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String name = input.getText().toString();
                    // Names must be unique in the manager: entering an existing name such as
                    // "Home" when a profile "Home" exists only shows a toast and adds nothing.
                    if (getProfileManager().getProfileByName(name) == null) {
                        VpnProfile newProfile;
                        if (profile != null) {
                            // A duplicate copies the source profile under the new name; otherwise
                            // an empty profile with that name is made.
                            newProfile = profile.copy(name);
                        } else {
                            newProfile = new VpnProfile(name);
                        }
                        addProfile(newProfile);
                        // Adding comes before editing so the editor can look the profile up by
                        // UUID.
                        editProfile(newProfile);
                    } else {
                        Toast.makeText(MainActivity.currentActivity, R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Needs MainActivity.currentActivity to be set. Stops the VPN through the bound service if
     * there is one, clears the running and reconnecting flags, finishes the activity and its task,
     * and ends the process.
     */
    public static void exitApp() {
        // Disconnect from VPN
        if (vpnService != null) {
            try {
                vpnService.stopVpn(false);
                // Set only after stopVpn returns; a RemoteException is logged and leaves the cause
                // unchanged.
                MainActivity.disconnectCause = "restartApp";
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        MainActivity.serviceRunning = false;
        MainActivity.reconnecting = false;

        // Close the application
        MainActivity.currentActivity.finish();
        // Also removes the task from the recent-apps list.
        MainActivity.currentActivity.finishAndRemoveTask();
        // Ends the JVM, so nothing after this call is expected to do work.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // Service interface
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Wraps the binder in the AIDL proxy and stores it statically, where disconnect, startVpn,
        // handleFailure and exitApp reach it.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ProfileListFragment.vpnService = IOpenVPNService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Android calls this only when the service connection is lost, not on unbindService,
            // so unbinding in onPause leaves the last handle in place.
            ProfileListFragment.vpnService = null;
        }
    };

    // Sort profile list
    static class ProfileComparator implements Comparator<VpnProfile> {
        /**
         * Orders null profiles first, then profiles with a null name, then by String.compareTo,
         * which is case-sensitive: "Beta" sorts before "alpha". Two distinct profiles with equal
         * names compare as 0, so the TreeSet in refreshList keeps only one of them.
         */
        public int compare(VpnProfile object1, VpnProfile object2) {
            if (object1 == object2) {
                return 0;
            } else if (object1 == null) {
                return -1;
            } else if (object2 == null) {
                return 1;
            }
            String name1 = object1.name;
            if (name1 == null) {
                return -1;
            }
            String name2 = object2.name;
            if (name2 == null) {
                return 1;
            }
            return name1.compareTo(name2);
        }
    }

    // Custom array adapter to override view types
    class ProfileAdapter extends ArrayAdapter<VpnProfile> {
        /**
         * The row layout is inflated per item and each profile's toString is shown in the TextView
         * with the given id.
         */
        public ProfileAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }

        @Override
        public int getViewTypeCount() {
            // ListView requires at least one view type. An empty adapter reports 1, and otherwise
            // the count of rows; ListView reads this only when the adapter is set.
            if (getCount() < 1) {
                return 1;
            }
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Row views are never recycled, so a row view is not handed to another position. A
            // type per position would pass the count read when the adapter was set.
            return IGNORE_ITEM_VIEW_TYPE;
        }
    }

    /**
     * Builds a fresh adapter from the manager's profiles in name order and installs it, which is
     * when ListView reads the view type count.
     */
    private void refreshList() {
        adapter = new ProfileAdapter(MainActivity.currentActivity, R.layout.vpn_list_item, R.id.vpn_item_title);
        Collection<VpnProfile> vpnlist = getProfileManager().getProfiles();
        // Raw TreeSet ordered by ProfileComparator; adding to it both sorts the profiles and
        // collapses equal names.
        TreeSet sorted = new TreeSet(new ProfileComparator());
        sorted.addAll(vpnlist);
        adapter.addAll(sorted);
        setListAdapter(adapter);
    }
    
    // Open the config importer for the given file
    private void importConfig(Uri uri) {
        // Opens the config converter with the file URI; its result comes back as request code 231
        // and the imported profile is appended to the list.
        Intent importIntent = new Intent(MainActivity.currentActivity, ConfigConverter.class);
        importIntent.setAction(ConfigConverter.IMPORT_PROFILE);
        importIntent.setData(uri);
        startActivityForResult(importIntent, 231);
    }

    // Open file dialog to select the config file
    private void openFileSelector() {
        Intent intent = new Intent(MainActivity.currentActivity, FileSelect.class);
        // Asks FileSelect not to offer inline selection and passes a title string resource under
        // the "Notepad" key; the result returns as request code 43.
        intent.putExtra("com.belderio.NO_INLINE_SELECTION", true);
        intent.putExtra("Notepad", R.string.import_configuration_file);
        startActivityForResult(intent, 43);
    }

    // Import config from file
    private boolean importFromFile() {
        // The selector opens only when FileUtils reports that the old chooser is not in use and a
        // picker intent exists; in any other case nothing happens. The method returns true either
        // way.
        if (!FileUtils.usesOldChooser(this.getActivity())) {
            if (FileUtils.getPickerIntent(this.getActivity(), FileUtils.FileType.OVPN_CONFIG) != null) {
                openFileSelector();
            }
        }
        return true;
    }

    // Load VPN profiles
    public class LoadProfilesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held for the task's life; the work itself reads the fragment and MainActivity instead.
         */
        private Activity activity;

        public LoadProfilesTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the UI thread before the background work, so clearProfiles can rebuild the
         * adapter there.
         */
        protected void onPreExecute() {
            if (reloadPending) {
                clearProfiles();
            }
        }

        /**
         * Runs on a worker thread, decides whether the server list must be split, and hands
         * adapter and button work to the UI thread.
         */
        public Void doInBackground(Void... params) {
            try {
                final Collection<VpnProfile> vpnlist = getProfileManager().getProfiles();
                // Since serverEntries must also be null, this runs only when configLoaded is
                // false, serverEntries is null, and the manager is empty or reloadPending is set.
                if (!configLoaded && (vpnlist.isEmpty() || serverEntries != null || reloadPending) && serverEntries == null) {
                    reloadPending = false;
                    refreshNeeded = true;

                    String serverAddress = "";
                    // A cached "apiData" list is used when present; only an empty cache falls back
                    // to getServerConfig.
                    if(MainActivity.prefs.getString("apiData", "").length() == 0) {
                        serverAddress = getServerConfig(0);
                    } else {
                        serverAddress = MainActivity.prefs.getString("apiData", "");
                    }

                    if (serverAddress.length() > 0) {
                        // Tabs and line breaks become blanks and runs of whitespace split tokens,
                        // so "a b\nc" gives three tokens; a leading blank gives an empty first
                        // token that still counts toward the length.
                        serverAddress = serverAddress.replaceAll("[\\t\\n\\r]"," ");
                        serverEntries = serverAddress.split("\\s+");
                    } else {
                        // With no server list the config counts as loaded and dirty, and the
                        // method returns before the UI step, so no import or auto-connect happens.
                        configLoaded = true;
                        profilesDirty  = true;

                        configLoaded = true;
                        return null;
                    }
                }

                // getActivity is null once the fragment is detached; the UI step is then skipped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            if (serverEntries != null) {
                                // Integer division: 21 tokens need 3 profiles and 20 tokens need
                                // 2. Fewer profiles than that opens the file import and turns
                                // allowImport off.
                                if (vpnlist.size() < serverEntries.length / 7) {
                                    importFromFile();
                                    allowImport = false;
                                } else if (serverEntries != null) {
                                    // The one-time refresh runs only when the count matches
                                    // exactly and no user name is stored; setting profilesDirty
                                    // and configLoaded keeps it from running again.
                                    if(!configLoaded && !profilesDirty && vpnlist.size() == serverEntries.length / 7 && MainActivity.prefs.getString("user", "").equals("")) {
                                        profilesDirty = true;
                                        refreshList();
                                        configLoaded = true;
                                    }

                                    // Auto-connect when requested
                                    if (MainActivity.sshHost.length() > 0 && ICSOpenVPNApplication.showAds) {
                                        // Clearing showAds before the click makes the automatic
                                        // connect happen once per setting of that flag.
                                        ICSOpenVPNApplication.showAds = false;
                                        connectButton.performClick();
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure is printed and dropped; onPostExecute still runs and marks profiles
                // as loaded.
                System.out.println(e);
            }
            return null;
        }

        protected void onPostExecute(final Void unused) {
            // Mark profiles as loaded
            MainActivity.prefsEditor.putBoolean("profile", true);
            // commit writes synchronously on the UI thread, where onPostExecute runs.
            MainActivity.prefsEditor.commit();
        }
    }

    // Turn off VPN connection
    public void disconnect(String cause) {
        // Records why the VPN stopped, stops it through the bound service if any, then resets the
        // retry and shortcut flags and shows the connect image. A RemoteException is logged and
        // the reset still happens.
        MainActivity.disconnectCause = cause;
        disconnecting = true;
        if (vpnService != null) {
            try {
                vpnService.stopVpn(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        disconnecting = false;
        retryPending = false;
        shortcutPending = false;
        connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect));

    }

    // Start VPN
    private void startVpn(VpnProfile profile, boolean connect) throws RemoteException {
        // connect true goes to prepareConnection; connect false binds the service, marks the
        // manager disconnected, stops any bound VPN, and restarts with the same profile if
        // pendingReconnect was set.
        if (connect) {
            prepareConnection(profile, connect);
        } else {
            MainActivity.currentStatus = "Not connected";
            Intent intent = new Intent(MainActivity.currentActivity, OpenVPNService.class);
            intent.setAction("com.belderio.START_SERVICE");
            // Binding is asynchronous, so the vpnService checked just below is whatever an earlier
            // binding stored.
            MainActivity.currentActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            ProfileManager.markDisconnected(MainActivity.currentActivity);
            if (vpnService != null) {
                launchingVpn = false;
                lastIndex = -1;

                // Disconnect from VPN
                vpnService.stopVpn(false);
                MainActivity.disconnectCause = "startVPN";
                connectInProgress = false;
            }
            // The flag is cleared before the recursive call, so the restart happens once.
            if (pendingReconnect) {
                pendingReconnect = false;
                startVpn(profile, true);
            }
        }
    }

    // Prepare to connect
    private void prepareConnection(VpnProfile profile, boolean connect) {
        try {
            // When connecting with a server country set, the country is saved as "locationParams".
            // If none was saved before or it changed, for example from "DE" to "US", this call
            // stops the VPN and refetches the config instead of connecting; with an unchanged
            // country it goes on to connect.
            final String currentLocation = MainActivity.prefs.getString("locationParams", "").toString();
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            if (connect && MainActivity.serverCountry.length() > 0) {
                editor.putString("locationParams", MainActivity.serverCountry);
                editor.commit();
                if(currentLocation.length() == 0 || !MainActivity.serverCountry.equals(currentLocation)) {
                    startVpn(profile, false);
                    fetchConfig(false, false);
                    return;
                }
            }

            try{
                // An empty "serverIPUDP" splits into one empty string, not an empty array.
                String udpIPs = ICSOpenVPNApplication.prefs.getString("serverIPUDP", "");
                serverAddresses = udpIPs.split("\\s+");
                // Credentials are copied into every profile before ConnectTask saves and launches
                // one of them.
                applyCredentials();
                MainActivity.statusText.setText("Please wait...");
                MainActivity.currentStatus = "Please wait...";
                connectInProgress = true;
                // Launching runs in ConnectTask; errors in this block are only printed, so the
                // status can stay at "Please wait...".
                ConnectTask task = new ConnectTask(profile, MainActivity.currentActivity);
                task.execute();

            } catch(Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            // Reached when the country handling throws; only the status string changes.
            MainActivity.currentStatus = "Not connected";
        }
    }

    // Profile credentials
    public void applyCredentials() {
        // Stored credentials, or the built-in account when none are stored, are saved to
        // preferences first and then copied into every listed profile.
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        // getString falls back to its default only when the key is absent, so an explicitly stored
        // empty string stays empty and is written back as is.
        editor.putString("user", MainActivity.prefs.getString("user", "test"));
        editor.putString("pass", MainActivity.prefs.getString("pass", "VPN_PASSWORD_PLACEHOLDER"));
        editor.commit();

        final Collection<VpnProfile> vpnlist = getProfileManager().getProfiles();
        // Credentials are read back from preferences on each pass, after the commit above, so
        // every profile gets the committed values.
        for (int idx = 0; idx < vpnlist.size(); idx++) {
            // The loop runs over the manager's count but reads profiles from the adapter, so the
            // two must hold the same number of items. Each profile is saved.
            VpnProfile profile = (VpnProfile) getListAdapter().getItem(idx);
            profile.username = MainActivity.prefs.getString("user", "");
            profile.password = MainActivity.prefs.getString("pass", "");
            getProfileManager().saveProfile(MainActivity.currentActivity, profile);
        }
    }

    // Public connect function
    public void connectRandom() {
        // Needs an active network. Shows the disconnect image, then picks a random adapter
        // position and starts that profile; any failure in picking or starting falls back to
        // refetching the config with a retry. Errors outside that inner block, such as a detached
        // fragment, are dropped silently.
        try {
            final ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                info.getType();
                connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.disconnect));
                try {
                    // Pick a random profile, a different one than before when there is more than one
                    int index;
                    // With one profile the loop ends at once; with three profiles and
                    // selectedIndex 1 it redraws until it gets 0 or 2. An empty adapter makes
                    // nextInt(0) throw IllegalArgumentException, which leads to the fetchConfig
                    // fallback below.
                    do{
                        index = new Random().nextInt(getListAdapter().getCount()) % getListAdapter().getCount();
                    } while(index == selectedIndex && getListAdapter().getCount() != 1);

                    // The pick is stored first so the next call avoids it.
                    selectedIndex = index;
                    lastIndex = -1;
                    startVpn((VpnProfile) getListAdapter().getItem(selectedIndex), true);
                } catch (Exception e) {
                    // The button stays disabled until fetchConfig's delayed retry re-enables it
                    // after two seconds.
                    connectButton.setClickable(false);
                    fetchConfig(false, true);
                    MainActivity.statusText.setText("Please wait...");
                }
            } else {
                // Without a network nothing is picked or started.
                MainActivity.currentStatus = "No internet connection!";
                Toast.makeText(MainActivity.currentActivity, "No internet connection!", Toast.LENGTH_SHORT).show();
            }
        }catch(Exception e){
        }
    }

    // Get / update list of servers
    public void fetchConfig(boolean cancel, final boolean retry) {
        // Needs the fragment to be attached, since getActivity is read first. Resets the load
        // flags, caches the server list as "apiData", splits it into serverEntries, and with retry
        // set tries connectRandom again two seconds later.
        final ConnectivityManager cm = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            // Reset flags to load and import profiles
            ProfileListFragment.this.configLoaded = false;
            ProfileListFragment.this.profilesDirty = true;
            ProfileListFragment.this.allowImport = true;
            ProfileListFragment.this.refreshNeeded = true;

            // Clear file select flag
            FileSelect.templateIndex = -1;

            // Clear status text
            ProfileListFragment.this.statusText = "";

            // The result is cached even when empty, so an empty list clears "apiData" and
            // LoadProfilesTask then asks getServerConfig again.
            String serverList = ProfileListFragment.this.getServerConfig(0);
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            editor.putString("apiData", serverList);
            editor.commit();

            if (serverList.length() > 0) {
                // Replace tabs and newlines with blanks
                serverList = serverList.replaceAll("[\\t\\n\\r]"," ");
                // Same splitting as in LoadProfilesTask.
                ProfileListFragment.serverEntries = serverList.split("\\s+");
                if (!MainActivity.currentStatus.equals("Connected")) {
                    ProfileListFragment.this.getActivity();
                } else {
                    // The shared connected flag is set only when the status string is exactly
                    // "Connected".
                    ProfileListFragment.this.connected = true;
                }
            }
            // The delayed retry is posted from the UI thread, so the new Handler belongs to the
            // main looper.
            MainActivity.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (retry) {
                        ICSOpenVPNApplication.showAds = false;
                        // If connectRandom fails again it calls fetchConfig with retry again, so
                        // attempts repeat every two seconds; the button is made clickable right
                        // after each attempt.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ProfileListFragment.this.connectRandom();
                                connectButton.setClickable(true);
                            }}, 2000);
                    }
                }
            });
        } else {
            // Without a network no flags change and no retry is scheduled.
            MainActivity.currentStatus = "No internet connection!";
        }
    }

    // Delete profiles
    public void clearProfiles() {
        // Clear profile list
        while (getProfileManager().getProfiles().size() > 0) {
            // Each pass removes the adapter's first profile and rebuilds the adapter, so index 0
            // is always the next remaining profile. The adapter must hold every manager profile;
            // the loop ends when the manager is empty.
            VpnProfile profile = (VpnProfile) getListAdapter().getItem(0);
            getProfileManager().removeProfile(MainActivity.currentActivity, profile);
            refreshList();
        }
    }

    // Server list for the current protocol
    public String getServerConfig(int flag) {
        // Any protocol other than "P3" uses the cached "serverIPUDP" list; "P3" gets one fixed
        // local entry built with MainActivity.localPort.
        if (!MainActivity.prefs.getString("currentProto", "").equals("P3")) {
            return MainActivity.prefs.getString("serverIPUDP", "");
        } else {
            // This entry has seven whitespace-separated tokens, so it counts as one profile in the
            // length / 7 checks.
            return "01-GER-234 GE 127.0.0.1 tcp " + MainActivity.localPort + " 0.0.0.0 0\n";
        }
    }

    /**
     * Saves the chosen profile, clears the shortcut UUID, and starts the LaunchVPN activity with
     * the profile's UUID off the UI thread.
     */
    public class ConnectTask extends AsyncTask<Void, Void, Void> {
        VpnProfile profile = null;
        Activity activity;

        public ConnectTask(VpnProfile profile, Activity activity) {
            this.profile = profile;
            this.activity = activity;
        }

        protected void onPreExecute() {
        }

        public Void doInBackground(Void... params) {
            // Persist this profile in manager
            getProfileManager().saveProfile(MainActivity.currentActivity, profile);

            // Set before the launch and cleared by startVpn when it stops a bound VPN.
            launchingVpn = true;

            // Reset shortcut uuid
            shortcutUuid = "";

            // Launch VPN
            Intent intent = new Intent(MainActivity.currentActivity, LaunchVPN.class);
            // LaunchVPN looks the profile up by this UUID, which is why the profile is saved
            // first.
            intent.putExtra("com.belderio.shortcutProfileUUID", profile.getUuid().toString());
            intent.setAction(Intent.ACTION_MAIN);
            // Uses the fragment's startActivity, so the fragment must still be attached when the
            // worker thread gets here.
            startActivity(intent);
            return null;
        }

        protected void onPostExecute(final Void unused) {
        }
    }

    /**
     * Fetches protocol server lists on a worker thread, then on the UI thread shows the waiting
     * status and the disconnect image and reconnects.
     */
    private class RefreshTask extends AsyncTask<URL, Integer, Long> {
        protected Long doInBackground(URL... urls) {
            fetchProtocols();
            return Long.valueOf(0);
        }

        /**
         * The Long result is ignored.
         */
        protected void onPostExecute(final Long result) {
            MainActivity.statusText.setText("Please wait...");
            connectButton.setBackground(MainActivity.currentActivity.getResources().getDrawable(R.drawable.disconnect));
            reconnect();
        }
    }

    /**
     * Stores whether the refresh was manual and starts RefreshTask with no URLs.
     */
    public void startRefresh(boolean manual) {
        ProfileListFragment.refreshing = manual;
        RefreshTask task = new RefreshTask();
        task.execute(new URL[0]);
    }

    /**
     * Ignored while configUpdating is set. Otherwise records the last state for SplashActivity and
     * stops the VPN, then acts on failCount: the first failure shows a retry dialog, the next one
     * resets the counters and, if the ping check passes, clears the cached server data and
     * refreshes.
     */
    void handleFailure() {
        if (!configUpdating) {
            SplashActivity.lastState = VpnStateManager.lastState;

            SharedPreferences.Editor editor = MainActivity.prefs.edit();

            if (vpnService != null) {
                try {
                    // Disconnect from VPN
                    vpnService.stopVpn(false);
                    MainActivity.disconnectCause = "statusChecker";
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Trace: failCount 0 becomes 1 and shows the dialog; the next call sees 1, resets it
            // to 0 and takes this refresh path, so the two paths alternate.
            if (failCount > 0) {
                reconnectCount = 0;
                failCount = 0;

                // isPingOk blocks until the ping process exits.
                if (isPingOk()) {
                    configUpdating = true;
                    if (ICSOpenVPNApplication.prefs.getString("currentProto", "").equals("P3")) {
                        editor.putString("serverIPSW", "");
                        editor.putString("serverPortSW", "");
                        editor.putString("serverIPSSH", "");
                        editor.commit();
                        // P3 keeps its server data under SSH/SW keys. Those keys are cleared and
                        // the process is ended, so nothing from the old session stays in memory.
                        exitApp();
                    } else {
                        // With "serverIPUDP" emptied, fetchProtocols finds that it no longer
                        // contains the protocol name and requests a new list.
                        editor.putString("apiData", "");
                        editor.putString("serverIPUDP", "");
                        editor.commit();
                        MainActivity.currentActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                MainActivity.statusText.setText("Updating config...");

                            }
                        });
                        // Runs RefreshTask, which calls fetchProtocols, clears configUpdating, and
                        // then reconnects.
                        startRefresh(false);
                    }
                } else {
                    MainActivity.currentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(MainActivity.currentActivity, "Something went wrong, please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } else {
                // First failure: the counter rises so the next failure takes the refresh path.
                failCount++;
                reconnectCount = 0;

                MainActivity.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again...", Toast.LENGTH_LONG).show();
                        // Inflated with no parent; the dialog must contain every view id looked up
                        // below, or the lookups return null.
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.currentActivity);
                        View dialogView = inflater.inflate(R.layout.custom_dialog, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
                        builder.setView(dialogView);


                        ImageView dialogIcon = dialogView.findViewById(R.id.icon);
                        LinearLayout dialogLayout = dialogView.findViewById(R.id.dialog_background);
                        dialogIcon.setBackground(MainActivity.currentActivity.getDrawable(android.R.drawable.ic_dialog_alert));
                        dialogLayout.setBackground(MainActivity.currentActivity.getDrawable(R.drawable.dilog_bg));

                        ImageView cancelButton = dialogView.findViewById(R.id.cancel_button);

                        Button okButton = dialogView.findViewById(R.id.buttonOk);
                        okButton.setBackground(MainActivity.currentActivity.getDrawable(R.drawable.button_background));

                        TextView dialogText = dialogView.findViewById(R.id.hourText);
                        TextView dialogMessage = dialogView.findViewById(R.id.hour_message);



                        AlertDialog dialog = builder.create();
                        // Not cancelable, so only the close image or the try-again button
                        // dismisses it.
                        dialog.setCancelable(false);
                        // A transparent window lets the layout's own background drawable show.
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialogText.setText("Connection Failed!");
                        dialogText.setTextColor(Color.WHITE);
                        dialogMessage.setText("");
                        okButton.setText("Try Again");

                        dialog.show();



                        // The flag is stored as the string "true"; when set, the free-time view is
                        // hidden and its manager cancelled.
                        if(ICSOpenVPNApplication.prefs.getString("freetimeEnable","false").equals("true")){
                            MainActivity.freeTimeView.setVisibility(View.INVISIBLE);
                            MainActivity.freeTimeManager.cancel();

                        }

                        // Handle cancel button click
                        cancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        // Handle OK button click
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tries a new random profile, then closes the dialog.
                                reconnect();
                                dialog.dismiss();
                            }
                        });

                    }
                });
            }
        }
    }

    /**
     * Looks up the shared manager with the current activity as context on every call.
     */
    private ProfileManager getProfileManager() {
        return ProfileManager.getInstance(MainActivity.currentActivity);
    }

    /**
     * Handles results from the editor, the file selector and the importer. Result codes
     * RESULT_FIRST_USER and 2 are handled whatever the request, and only RESULT_OK continues to
     * the request-code dispatch.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the adapter drops the edited profile; the manager is not changed here.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            if (adapter != null && selectedProfile != null) {
                adapter.remove(selectedProfile);
            }
        }

        // Result code 2 carries the UUID of a profile to duplicate, which opens the naming dialog
        // for the copy.
        if (resultCode == 2) {
            if (data != null) {
                String profileUUID = data.getStringExtra("com.belderio.profileUUID");
                VpnProfile duplicateProfile = ProfileManager.getProfileByUuid(MainActivity.currentActivity, profileUUID);
                if (duplicateProfile != null) {
                    showProfileDialog(duplicateProfile);
                }
            }
        }

        // RESULT_OK is -1, so results 1 and 2 stop here after their handling above.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Requests 92 and 231 read extras without a null check, so those activities must return an
        // Intent with RESULT_OK.
        if (requestCode == 92) {
            String profileUUID = data.getStringExtra("com.belderio.profileUUID");
            VpnProfile profile = ProfileManager.getProfileByUuid(MainActivity.currentActivity, profileUUID);
            if (profile != null) {
                getProfileManager().saveProfile(MainActivity.currentActivity, profile);
                refreshList();
            }
        } else if (requestCode == 43) {
            // File selected. Show config import UI
            String fileData = data.getStringExtra("RESULT_PATH");
            if (fileData != null) {
                // The selected path becomes a file-scheme URI for the importer.
                importConfig(new Uri.Builder().path(fileData).scheme("file").build());
            }
        } else if (requestCode == 231) {
            // New config imported. Add to profile list
            String profileUUID = data.getStringExtra("com.belderio.profileUUID");
            if (adapter != null) {
                // Appended at the end without re-sorting, as in addProfile.
                adapter.add(ProfileManager.getProfileByUuid(MainActivity.currentActivity, profileUUID));
            }
        } else if (requestCode == 392) {
            if (data != null) {
                // This request returns the chosen file as a content URI in getData.
                final Uri uri = data.getData();
                importConfig(uri);
            }
        }
    }

    /**
     * Registers this fragment as the shared instance and as a state listener until onDestroy, and
     * creates the handler used by reconnect.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        ProfileListFragment.instance = this;
        // permitAll lifts StrictMode checks for the main thread, so disk or network calls made
        // there are not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        VpnStateManager.addStateListener(this);
        handler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Removes the state listener added in onCreate, so no state callbacks reach the destroyed
        // fragment.
        super.onDestroy();
        VpnStateManager.removeStateListener(this);
        MainActivity.currentActivity.overridePendingTransition(0,0);
        shortcutPending = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the bindService in onResume.
        MainActivity.currentActivity.unbindService(serviceConnection);
        MainActivity.currentActivity.overridePendingTransition(0,0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binds on every resume; onServiceConnected fills vpnService when the binding completes.
        Intent intent = new Intent(MainActivity.currentActivity, OpenVPNService.class);
        intent.setAction("com.belderio.START_SERVICE");
        MainActivity.currentActivity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        MainActivity.currentActivity.overridePendingTransition(0,0);

        // Read now, before the delayed load, for the count check below.
        Collection<VpnProfile> vpnlist = getProfileManager().getProfiles();


        // Load profiles
        if (serverEntries == null && MainActivity.currentActivity != null) {
            // Load profiles after a one second delay
            final Handler handler = new Handler();
            // The load waits one second and then starts only if an adapter is installed.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getListAdapter() != null) {
                        new ProfileListFragment.LoadProfilesTask(MainActivity.currentActivity).execute();
                    }
                }
            }, 1000);
        } else {
            // With 14 tokens, two or more profiles plus configLoaded allow the one-time
            // auto-connect; otherwise the profiles are loaded again.
            if (vpnlist.size() >= serverEntries.length / 7 && configLoaded) {
                if (MainActivity.sshHost.length() > 0 && ICSOpenVPNApplication.showAds) {
                    ICSOpenVPNApplication.showAds = false;
                    connectButton.performClick();
                }
            } else if (getListAdapter() != null) {
                new ProfileListFragment.LoadProfilesTask(MainActivity.currentActivity).execute();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity.currentActivity.overridePendingTransition(0,0);
    }

    /**
     * Only stores the text; nothing in this class shows it.
     */
    public void updateStatus(String status) {
        statusText = status;
    }

    /**
     * The listener callback for the connected profile is not used here.
     */
    @Override
    public void setConnectedVpn(String uuid) {
    }

    /**
     * Ignores "NOPROCESS", updates while MainActivity is disconnecting, and states without a known
     * string resource. RECONNECTING raises reconnectCount from 0 to 1 to 2, and the third one
     * calls handleFailure, which sets it back to 0 unless configUpdating is set; CONNECTED resets
     * both counters.
     */
    @Override
    public void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level, Intent intent) {
        if (!(state.equals("NOPROCESS"))) {
            if (!(MainActivity.disconnecting)) {
                if(VpnStateManager.getStateResource(state) != R.string.unknown_state) {
                    if(state.equals("RECONNECTING")) {
                        if (reconnectCount == 2) {
                            // Give up after repeated reconnect attempts
                            handleFailure();
                        } else {
                            reconnectCount++;
                        }
                    } else if(state.equals("CONNECTED")) {
                        reconnectCount = 0;
                        failCount = 0;
                    }
                    return;
                }
            }
        }
    }

    /**
     * The menu is left empty even though onCreate requests one.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    // Ping external URL
    boolean isPingOk() {
        // An empty "pingURL" counts as reachable. Otherwise one system ping runs and only exit
        // code 0 counts as success; any exception gives false.
        String pingURL = ICSOpenVPNApplication.prefs.getString("pingURL", "");

        if(pingURL.length() > 0) {
            try{
                String[] command = {"ping", "-c", "1", pingURL};
                return (Runtime.getRuntime().exec(command).waitFor() == 0);
            } catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    /**
     * Kept as a separate entry point for the connect button; it only delegates.
     */
    void retryConnect() {
        reconnect();

    }

    /**
     * Disables the button for three seconds, starts a random profile, then marks a retry as
     * pending. Needs onCreate and onCreateView to have run for the handler and the button.
     */
    public void reconnect() {
        connectButton.setClickable(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectButton.setClickable(true);
            }
        }, 3000);
        // connectRandom may disable the button again in its fallback; the three-second runnable
        // still re-enables it.
        connectRandom();
        retryPending = true;
    }

    /**
     * Inflates the list layout and sets up the connect button's image and click handling.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.vpn_profile_list, container, false);

        connectButton = rootView.findViewById(R.id.connectButton);
        // The starting image depends on a bound service and the status text matching the literal
        // "Connected".
        if(vpnService != null && MainActivity.statusText.getText().toString().equals("Connected")) {
            connectButton.setBackgroundDrawable(MainActivity.currentActivity.getResources().getDrawable(R.drawable.disconnect));
        } else {
            connectButton.setBackgroundDrawable(MainActivity.currentActivity.getResources().getDrawable(R.drawable.connect));
        }

        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // While MainActivity.stateReady is set, clicks only show a waiting toast.
                if(!MainActivity.stateReady) {
                        // Here the status is compared with the localized connected string, and a
                        // match disconnects; otherwise a running disconnect blocks the click, or a
                        // new connection is tried.
                        if (MainActivity.statusText.getText().toString().equals(getString(R.string.connected_state))) {
                            disconnect("disconnectButton");
                        } else{
                            if(disconnecting) {
                                Toast.makeText(getActivity(), "Please wait, VPN Disconnecting...", Toast.LENGTH_SHORT).show();
                            } else {
                                retryConnect();
                            }
                        }
                } else {
                    Toast.makeText(getActivity(), "Please wait, VPN connecting...", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return rootView;
    }

    /**
     * The adapter is first installed here, and the getListAdapter checks in onResume depend on it.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshList();
    }

    /**
     * Runs on RefreshTask's worker thread with network requests. Loads the cached per-protocol
     * file names, failover IPs and link from preferences, requests a server list for the current
     * or default protocol when its cache is missing, stores it with the protocol and UDP mode,
     * then resets the failure state and calls fetchConfig.
     */
    public void fetchProtocols() {
        // Comma-split lists: an empty preference gives one empty entry, yet the branches below
        // read indexes up to 4, so each list needs five entries.
        SplashActivity.gitFileNames = ICSOpenVPNApplication.prefs.getString("all_proto_git_filename_list", "").split(",");
        SplashActivity.protoRequest = ICSOpenVPNApplication.prefs.getBoolean("proto_request", true);
        SplashActivity.gitFileNames = ICSOpenVPNApplication.prefs.getString("all_proto_git_filename_list", "").split(",");
        SplashActivity.failoverIps = ICSOpenVPNApplication.prefs.getString("all_proto_failover_IP_list", "").split(",");
        SplashActivity.failoverGitLink = ICSOpenVPNApplication.prefs.getString("all_proto_failover_git_link", "");

        // When protocol requests are enabled the saved protocol decides; otherwise the
        // "defultProtocol" preference decides.
        if (SplashActivity.protoRequest) {
            String defult_failover_git_filename = ICSOpenVPNApplication.prefs.getString("defult_failover_git_filename", "");
            String deffult_failover_IP = ICSOpenVPNApplication.prefs.getString("deffult_failover_IP", "");

            // With no saved protocol, the answer itself names it through its first space-separated
            // token.
            if (ICSOpenVPNApplication.prefs.getString("currentProto", "").length() == 0) {
                String apiURL = SplashActivity.failoverGitLink + defult_failover_git_filename;
                String failoverIP = deffult_failover_IP;
                String serverIPs = SplashActivity.requestServerAddress(SplashActivity.apiProtos[6], apiURL, failoverIP, lastUrl);
                // "P5 a b" has three tokens, so "P5" becomes the protocol and the list goes to
                // "serverIPUDP" with UDP mode on; a "P3" first token goes to "serverIPSSH"; an
                // answer of two tokens or fewer is stored under "serverIPSS" as protocol "P1".
                String[] stringparts = serverIPs.split(" ");
                if (stringparts.length > 2) {
                    if (stringparts[0].equals("P3")) {
                        MainActivity.prefsEditor.putString("serverIPSSH", serverIPs);
                        MainActivity.prefsEditor.putString("udpMode", "false");
                    } else {
                        MainActivity.prefsEditor.putString("serverIPUDP", serverIPs);
                        MainActivity.prefsEditor.putString("udpMode", "true");
                    }
                    MainActivity.prefsEditor.putString("currentProto", stringparts[0]);
                } else {
                    MainActivity.prefsEditor.putString("serverIPSS", serverIPs);
                    MainActivity.prefsEditor.putString("udpMode", "false");
                    MainActivity.prefsEditor.putString("currentProto", "P1");
                }
                MainActivity.prefsEditor.commit();
                SplashActivity.currentProtocol = ICSOpenVPNApplication.prefs.getString("currentProto", "");

            } else {
                // File and IP indexes per protocol: P3 uses 0, P5 1, P7 2, P8 3 and P1 4.
                SplashActivity.currentProtocol = ICSOpenVPNApplication.prefs.getString("currentProto", "");
                if (SplashActivity.currentProtocol.equals("P1")) {
                    // P1 requests a list only when "serverIPSS" is empty, but always writes UDP
                    // mode off.
                    String gitFileName = SplashActivity.gitFileNames[4];
                    String failoverIP = SplashActivity.failoverIps[4];
                    if (ICSOpenVPNApplication.prefs.getString("serverIPSS", "").length() == 0) {
                        String apiURL = SplashActivity.failoverGitLink + gitFileName;
                        String protocol = "1";
                        String serverIPs = SplashActivity.requestServerAddress(protocol, apiURL, failoverIP, lastUrl);
                        MainActivity.prefsEditor.putString("serverIPSS", serverIPs);
                    }
                    MainActivity.prefsEditor.putString("udpMode", "false");
                    MainActivity.prefsEditor.commit();
                } else if (SplashActivity.currentProtocol.equals("P3")) {
                    // P3 requests a list and writes its settings only when "serverIPSSH" is empty.
                    if (ICSOpenVPNApplication.prefs.getString("serverIPSSH", "").length() == 0) {
                        String gitFileName = SplashActivity.gitFileNames[0];
                        String failoverIP = SplashActivity.failoverIps[0];
                        if (ICSOpenVPNApplication.prefs.getString("serverIPSSH", "").length() == 0) {
                            String apiURL = SplashActivity.failoverGitLink + gitFileName;
                            String protocol = "3";
                            String serverIPs = SplashActivity.requestServerAddress(protocol, apiURL, failoverIP, lastUrl);
                            MainActivity.prefsEditor.putString("serverIPSSH", serverIPs);
                        }
                        MainActivity.prefsEditor.putString("udpMode", "false");
                        MainActivity.prefsEditor.commit();
                    }
                } else if (!ICSOpenVPNApplication.prefs.getString("serverIPUDP", "").contains(SplashActivity.currentProtocol)) {
                    String gitFileName = defult_failover_git_filename;
                    String failoverIP = deffult_failover_IP;

                    String protocol = "";
                    // A protocol other than P5, P7 or P8 keeps the default file and IP and sends
                    // an empty protocol string.
                    if (SplashActivity.currentProtocol.equals("P5")) {
                        gitFileName = SplashActivity.gitFileNames[1];
                        failoverIP = SplashActivity.failoverIps[1];
                        protocol = "5";
                    } else if (SplashActivity.currentProtocol.equals("P7")) {
                        gitFileName = SplashActivity.gitFileNames[2];
                        failoverIP = SplashActivity.failoverIps[2];
                        protocol = "7";
                    } else if (SplashActivity.currentProtocol.equals("P8")) {
                        gitFileName = SplashActivity.gitFileNames[3];
                        failoverIP = SplashActivity.failoverIps[3];
                        protocol = "8";
                    }

                    String apiURL = SplashActivity.failoverGitLink + gitFileName;
                    String serverIPs = SplashActivity.requestServerAddress(protocol, apiURL, failoverIP, lastUrl);

                    MainActivity.prefsEditor.putString("serverIPUDP", serverIPs);
                    MainActivity.prefsEditor.putString("udpMode", "true");
                    MainActivity.prefsEditor.commit();
                }
            }
            // Run connection process
            MainActivity.serviceRunning = true;
            // Reset and fetchConfig run on the UI thread, and only while the fragment is attached.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        configUpdating = false;
                        reconnectCount = 0;
                        failCount = 0;
                        fetchConfig(false, false);
                    }
                });
            }

        }else{
            // The preference holds only the number, so "5" becomes "P5"; an empty value gives "P".
            String defultProtocol = ICSOpenVPNApplication.prefs.getString("defultProtocol", "");
             SplashActivity.currentProtocol = "P"+defultProtocol;
            if (defultProtocol.equals("1")) {
                String gitFileName = SplashActivity.gitFileNames[4];
                String failoverIP = SplashActivity.failoverIps[4];
                if (ICSOpenVPNApplication.prefs.getString("serverIPSS", "").length() == 0) {
                    String apiURL = SplashActivity.failoverGitLink + gitFileName;
                    String protocol = defultProtocol;
                    String serverIPs = SplashActivity.requestServerAddress(protocol, apiURL, failoverIP, lastUrl);
                    MainActivity.prefsEditor.putString("serverIPSS", serverIPs);
                }
                MainActivity.prefsEditor.putString("currentProto", "P1");
                MainActivity.prefsEditor.putString("udpMode", "false");
                MainActivity.prefsEditor.commit();
            } else if (defultProtocol.equals("3")) {
                if (ICSOpenVPNApplication.prefs.getString("serverIPSSH", "").length() == 0) {
                    String gitFileName = SplashActivity.gitFileNames[0];
                    String failoverIP = SplashActivity.failoverIps[0];
                    if (ICSOpenVPNApplication.prefs.getString("serverIPSSH", "").length() == 0) {
                        String apiURL = SplashActivity.failoverGitLink + gitFileName;
                        String protocol = defultProtocol;
                        String serverIPs = SplashActivity.requestServerAddress(protocol, apiURL, failoverIP, lastUrl);
                        MainActivity.prefsEditor.putString("serverIPSSH", serverIPs);
                    }
                }
                MainActivity.prefsEditor.putString("currentProto", "P3");
                MainActivity.prefsEditor.putString("udpMode", "false");
                MainActivity.prefsEditor.commit();
            } else if (!ICSOpenVPNApplication.prefs.getString("serverIPUDP", "").contains("P"+defultProtocol)) {
                // A value other than 5, 7 or 8 leaves the file name and IP empty, so the request
                // URL is the bare failover link.
                String gitFileName ="";
                String failoverIP = "";

                String protocol = defultProtocol;
                if (defultProtocol.equals("5")) {
                    gitFileName = SplashActivity.gitFileNames[1];
                    failoverIP = SplashActivity.failoverIps[1];
                    protocol = defultProtocol;
                } else if (defultProtocol.equals("7")) {
                    gitFileName = SplashActivity.gitFileNames[2];
                    failoverIP = SplashActivity.failoverIps[2];
                    protocol = defultProtocol;
                } else if (defultProtocol.equals("8")) {
                    gitFileName = SplashActivity.gitFileNames[3];
                    failoverIP = SplashActivity.failoverIps[3];
                    protocol = defultProtocol;
                }

                String apiURL = SplashActivity.failoverGitLink + gitFileName;
                String serverIPs = SplashActivity.requestServerAddress(protocol, apiURL, failoverIP, lastUrl);
                // Unlike the branch above, this path always writes the chosen protocol as
                // "currentProto".
                MainActivity.prefsEditor.putString("currentProto", "P"+defultProtocol);
                MainActivity.prefsEditor.putString("serverIPUDP", serverIPs);
                MainActivity.prefsEditor.putString("udpMode", "true");
                MainActivity.prefsEditor.commit();
            }
            // Run connection process
            MainActivity.serviceRunning = true;
            // Called directly on this thread, before the counters and configUpdating are reset,
            // unlike the branch above, which posts the resets and then fetchConfig to the UI
            // thread.
            fetchConfig(false, false);
            configUpdating = false;
            reconnectCount = 0;
            failCount = 0;
        }

    }
}
