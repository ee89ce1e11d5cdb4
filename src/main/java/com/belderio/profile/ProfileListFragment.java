/*
 * Shows the stored VPN profiles as a name-sorted list and drives connecting, disconnecting and
 * reloading them through a bound OpenVPN service binder. Server text comes from shared preferences
 * (cached "apiData" or fetchApiData) and is split into whitespace tokens in apiServerList; when
 * there are fewer profiles than tokens divided by seven, a file import starts and its result
 * returns through onActivityResult and ConfigConverter into the adapter. A connect runs
 * connectRandomProfile, connectProfile, startVpnConnection and then ConnectTask, which launches
 * LaunchVPN with the profile UUID. Two once-a-second tasks on refreshTimer mirror VpnStatus into
 * the UI, retry other profiles and trigger scheduleConnectionCheck, coordinating through static
 * fields shared with MainActivity.
 */
package com.belderio.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.belderio.LaunchVPN;
import com.belderio.R;
import com.belderio.VpnProfile;
import com.belderio.activities.ConfigConverter;
import com.belderio.activities.FileSelect;
import com.belderio.activities.MainActivity;
import com.belderio.activities.VPNPreferences;
import com.belderio.activities.WaitDialog;
import com.belderio.core.ICSOpenVPNApplication;
import com.belderio.core.IOpenVPNServiceInternal;
import com.belderio.core.OpenVPNService;
import com.belderio.core.ProfileManager;
import com.belderio.core.VpnStatus;

import java.util.Collection;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class ProfileListFragment extends ListFragment {
    /**
     * Cleared to an empty string by ConnectTask just before LaunchVPN is started for a chosen
     * profile.
     */
    public static String shortcutUuid = "";
    public static boolean autoImportEnabled = true;
    /**
     * One static timer carries both once-a-second polling tasks: the status poller from onCreate
     * and the retry loop from onResume. onCreate replaces it and onDestroy cancels it.
     */
    static Timer refreshTimer;
    static boolean timerStarted;
    public static boolean resumeTimerStarted;
    /**
     * Set to false by onDestroy, by the disconnect branch of the connect button and by the resume
     * loop. That loop reads it to decide between stopping and retrying when the status reads "Not
     * connected".
     */
    public static boolean connecting;
    /**
     * Armed by ConnectTask after each launch. While it is true and connecting is false, a "Not
     * connected" status makes the resume loop try the next profile by retryIndex. It is cleared
     * when the list is exhausted, on a manual disconnect, or when a connection stops because VPN
     * permission was lost.
     */
    public static boolean retryConnect;
    public static boolean refreshNeeded;
    public static boolean refreshPending;
    /**
     * Adapter index of the profile last picked, or -1 if none. connectRandomProfile avoids
     * repeating it, and the disconnect path only acts when it is set.
     */
    public static int selectedPosition = -1;
    /**
     * Last index tried by the retry loop. It is incremented before use, so -1 makes the next retry
     * start at row 0.
     */
    public static int retryIndex = -1;
    /**
     * Set just before ConnectTask runs and cleared when a disconnect reaches a bound service.
     */
    public static boolean waitingForVpn;
    /**
     * When true, LoadProfilesTask clears every profile before loading and allows a fresh
     * server-data read even if profiles exist.
     */
    public static boolean forceRefresh;
    /**
     * True after a connect tap and false after a disconnect tap. With a "Not connected" status,
     * false makes the resume loop show the connect image, and true leaves the button as it is.
     */
    static boolean connectPressed;
    public static boolean profilesImported;
    /**
     * Whitespace-separated tokens of the server text. Profile counts are compared against length /
     * 7, so each profile accounts for seven tokens; for example, 21 tokens expect 3 profiles.
     */
    public static String[] apiServerList;
    /**
     * Set to true when a fetch starts and when LoadProfilesTask finds no data. The credential-free
     * populate branch in LoadProfilesTask requires it to be false.
     */
    public static boolean apiDataFailed;
    public static boolean pendingReconnect;
    /**
     * Cleared when fetchApiAndConnect starts a fetch and set when LoadProfilesTask finds empty
     * data or completes the populate branch. While false, onResume keeps scheduling
     * LoadProfilesTask.
     */
    public static boolean apiFetchDone;
    /**
     * Set when server data arrives while the status is "Connected", so the list is not torn down
     * under a live tunnel. The next disconnect through connectProfile consumes it by clearing the
     * list and calling onResume to reload.
     */
    public static boolean reconnectAfterApi;

    /**
     * Binder proxy for the running OpenVPN service. It is null until serviceConnection is called
     * back after a bind, and again after the service disconnects, so every stopVPN call checks it
     * first.
     */
    public static IOpenVPNServiceInternal vpnService;
    Handler handler = null;
    ImageButton connectButton = null;
    /**
     * Shown as a long toast after a fetch when non-empty; each fetch resets it to an empty string
     * first.
     */
    String apiMessage = "";
    WaitDialog waitDialog = WaitDialog.getInstance();
    /**
     * Makes one "Waiting for server reply" stretch count as a single episode. It stays true until
     * the status text changes to something else, so only one scheduleConnectionCheck is posted per
     * stretch.
     */
    boolean waitingReply = false;
    /**
     * Prevents two scheduled checks from both running a refresh. It is set when a check acts and
     * cleared on the UI thread once refreshServerConfig has finished.
     */
    boolean connectInProgress = false;
    /**
     * Number of "Waiting for server reply" episodes since the last "Connected" status or the last
     * server refresh. A check acts only if its captured count still equals this value.
     */
    int retryCount = 0;
    private ProgressDialog progressDialog;
    ConnectivityManager connectivityManager;
    /**
     * Profile handed to VPNPreferences. If that activity returns RESULT_FIRST_USER, this profile
     * is removed from the adapter only, not from ProfileManager.
     */
    protected VpnProfile editingProfile = null;
    private ArrayAdapter<VpnProfile> profileAdapter;
    /**
     * Bound in onResume and in the disconnect branch of connectProfile, unbound in onPause. Its
     * callbacks only publish or clear the static vpnService proxy.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

    };



    /**
     * Uses the static MainActivity.activity as context rather than the fragment's host, so it
     * works from background threads as long as that activity reference is set.
     */
    private ProfileManager getProfileManager() {
        return ProfileManager.getInstance(MainActivity.activity);
    }

    /**
     * Asks for a profile name. A null source creates a new profile; otherwise the source is copied
     * and the field is prefilled with a "copy of" name. The neutral button starts a file import
     * instead. Nothing is shown when MainActivity.activity is null.
     */
    private void showAddProfileDialog(final VpnProfile source) {
        final Context context = MainActivity.activity;
        if(context!=null)
        {
            final EditText input = new EditText(context);
            input.setSingleLine();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if(source == null)
                builder.setTitle(R.string.menu_add_profile);
            else
            {
                builder.setTitle(context.getString(R.string.duplicate_profile_title,source.name));
                input.setText(getString(R.string.copy_of_profile,source.name));
            }
            builder.setMessage(R.string.add_profile_name_prompt);
            builder.setView(input);
            builder.setNeutralButton(R.string.menu_import_short, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    importFromFile();
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String profileName = input.getText().toString();
                    // First check if profile already exists
                    if(getProfileManager().getProfileByName(profileName)==null)
                    {
                        // Reached only when no profile has this name. A copy keeps the source's
                        // settings under the new name, is registered and saved, and is then opened
                        // in the editor with request code 92.
                        VpnProfile profile = source;
                        if (profile != null)
                            profile = profile.copy(profileName);
                        else
                            profile = new VpnProfile(profileName);

                        addProfile(profile);
                        editProfile(profile);
                    }
                    else
                        Toast.makeText(MainActivity.activity, R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
                }

            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }
    }

    /**
     * Stops the tunnel through the binder before tearing the process down, because after
     * System.exit no call can reach the service. The MainActivity session flags are cleared so
     * nothing treats the session as still active.
     */
    public static void exitApp() {
        if (vpnService != null) {
            try {
                Log.e("Constraints", "onClick: +1");
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        MainActivity.vpnSessionActive = false;
        MainActivity.vpnStartPending = false;
        MainActivity.activity.finish();
        // finishAndRemoveTask exists from Lollipop, so older releases only get the plain finish
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            MainActivity.activity.finishAndRemoveTask();
        }
        System.exit(0);

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Replaces the adapter outright, so rows added directly to the old adapter are dropped and the
     * list again mirrors ProfileManager. Because a TreeSet treats comparator results of 0 as
     * duplicates, two profiles with the same non-null name collapse into one row.
     */
    private void populateList() {

        profileAdapter = new ProfileAdapter(MainActivity.activity, R.layout.vpn_list_item, R.id.vpn_item_title);
        Collection<VpnProfile> vpnlist = getProfileManager().getProfiles();

        // Sort the Collection
        TreeSet<VpnProfile> sortedlist=new TreeSet<VpnProfile>(
                new ProfileNameComparator()
        );
        sortedlist.addAll(vpnlist);

        profileAdapter.addAll(sortedlist);

        setListAdapter(profileAdapter);

    }
    /**
     * The converter's result comes back under request code 231, where the imported profile is
     * appended to the adapter.
     */
    private void importConfig(Uri uri)
    {
        Intent importIntent = new Intent(MainActivity.activity,ConfigConverter.class);
        importIntent.setAction("com.belderio.IMPORT_PROFILE");
        importIntent.setData(uri);
        startActivityForResult(importIntent, 231);
    }
    /**
     * FileSelect returns the chosen path in the "RESULT_PATH" extra under request code 43, which
     * onActivityResult turns into a file URI for importConfig.
     */
    private void startFileImport() {
        Intent chooseFile;
        chooseFile = new Intent(MainActivity.activity, FileSelect.class);
        chooseFile.putExtra("com.belderio.NO_INLINE_SELECTION", true);
        chooseFile.putExtra("Notepad", R.string.import_configuration_file);
        startActivityForResult(chooseFile, 43);
    }

    private boolean importFromFile() {
        startFileImport();

        return true;
    }
    /**
     * Row adapter whose per-row button connects that row's profile directly.
     */
    class ProfileAdapter extends ArrayAdapter<VpnProfile>
    {

        public ProfileAdapter(Context context, int resource, int textViewResourceId) {
            super(context, resource, textViewResourceId);
        }
        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }
        @Override
        public int getViewTypeCount() {
            // Rows report the ignored view type, so convertView is never reused across positions.
            // At least one type must be declared even when the list is empty.
            if(getCount()<1)
                return 1;
            else
                return getCount();
        }
        /**
         * The position is captured when the row is bound. Since rows use the ignored view type and
         * are not recycled, each button keeps the position it was built for.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            View button = v.findViewById(R.id.connect_button);
            button.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                    // Without an active network, only the status text changes and no connect is
                    // attempted.
                    if (info!=null) {

                        // The profile is looked up in the current list adapter at click time, so a
                        // populateList that ran since binding decides which profile this index
                        // names.
                        VpnProfile p = (VpnProfile) getListAdapter().getItem(position);
                        try {
                            connectProfile(p,true);
                        } catch (RemoteException ex) {
                            ex.printStackTrace();
                        }
                    }
                    else
                    {
                        MainActivity.vpnStatus="No internet connection!";
                    }

                }
            });
            return v;
        }
    }
    /**
     * connect true starts a connection. connect false disconnects and rebinds the service, and may
     * reconnect if pendingReconnect is set.
     */
    private void connectProfile(VpnProfile profile,boolean connect) throws RemoteException {
        // A connect goes straight to startVpnConnection. Every other step below belongs to the
        // disconnect path.
        if(connect) {
            startVpnConnection(profile,connect);
        }else{
            // Binding here lets a later disconnect reach the service even if onResume has not
            // bound it yet; the bind is asynchronous, so vpnService may still be null just below.
            MainActivity.vpnStatus="Not connected";
            Intent intent = new Intent(MainActivity.activity, OpenVPNService.class);
            intent.setAction("com.belderio.START_SERVICE");
            MainActivity.activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            ProfileManager.setConnectedVpnProfileDisconnected(MainActivity.activity);
            if (vpnService != null) {
                // Clearing the retry state first stops the resume loop from reading the "Not
                // connected" that follows stopVPN as a failure and starting the next profile.
                retryConnect = false;
                retryIndex = -1;
                vpnService.stopVPN(false);
                waitingForVpn = false;
                // The 1 ms post lets stopVPN return before the reload. A pending reconnectAfterApi
                // then clears the old profiles and reruns onResume, which schedules
                // LoadProfilesTask to rebuild them from the new server list.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MainActivity.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (reconnectAfterApi) {
                                    reconnectAfterApi = false;
                                    clearProfiles();
                                    onResume();
                                }
                            }
                        });
                    }
                }, 1);
            }
            // pendingReconnect turns this disconnect into a disconnect-then-connect of the same
            // profile. It is consumed here even when no service was bound.
            if(pendingReconnect)
            {
                pendingReconnect = false;
                connectProfile(profile,true);
            }
        }
    }
    /**
     * Compares MainActivity.unusedString with the stored "locationParams". If it is non-empty and
     * new or changed, the value is stored, the current session is disconnected and the server data
     * is fetched again with a connect request, and this profile is not connected. For example,
     * with "" stored and "x" current, "x" is saved and a refetch starts; the next call with "x"
     * proceeds to connect.
     */
    private void startVpnConnection(final VpnProfile profile,boolean connect) {
        try {


            String oldString = MainActivity.prefs.getString("locationParams", "");
            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            if(connect) {
                if(MainActivity.unusedString.length()>0) {
                    editor.putString("locationParams", MainActivity.unusedString);
                    editor.commit();

                    if(oldString.length()==0 || !MainActivity.unusedString.equals(oldString)) {
                        connectProfile(profile,false);
                        fetchApiAndConnect(false, true);
                        return;
                    }
                }
            }

            // The 10 ms post runs credential copying and the launch on the main looper after the
            // current call returns. Exceptions inside it are only printed, while exceptions before
            // the post set the status to "Not connected".
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            try {
                                applyLoginCredentials();
                                MainActivity.vpnStatus="Please wait...";

                                    // Set before ConnectTask starts so the resume loop can tell a
                                    // connection this fragment started from one already running.
                                    waitingForVpn = true;

                                new ConnectTask(profile,MainActivity.activity).execute();
                            }
                            catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 10);

        }
        catch(Exception ex)
        {
            MainActivity.vpnStatus="Not connected";
        }
    }

    /**
     * Registers the profile, saves the profile list and then the profile itself, and appends it to
     * the adapter. It stays unsorted until the next populateList.
     */
    private void addProfile(VpnProfile profile) {
        getProfileManager().addProfile(profile);
        getProfileManager().saveProfileList(MainActivity.activity);
        getProfileManager().saveProfile(MainActivity.activity, profile);
        profileAdapter.add(profile);
    }

    /**
     * Hands a profile to LaunchVPN. Saving first makes sure the launcher loads the latest
     * credentials, and arming retryConnect lets a failed attempt roll on to the next profile.
     */
    public class ConnectTask extends AsyncTask<Void, Void, Void> {
        VpnProfile profile;
        public ConnectTask(VpnProfile vpnProfile, Activity activity) {
            this.profile =vpnProfile;

        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(Void... params) {

            SharedPreferences.Editor editor = MainActivity.prefs.edit();
            getProfileManager().saveProfile(MainActivity.activity, profile);
            // From here on, a "Not connected" status with connecting false makes the resume loop
            // advance to the next profile.
            retryConnect = true;
            ProfileListFragment.shortcutUuid ="";
            Intent intent = new Intent(MainActivity.activity, LaunchVPN.class);
            intent.putExtra("com.belderio.shortcutProfileUUID", profile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
            return null;
            }
        @Override
        protected void onPostExecute(Void result) {
        }

    }
    /**
     * Opens the profile editor under request code 92. The extra key is the package name plus
     * ".profileUUID", and the transition is suppressed to match the other screens.
     */
    private void editProfile(VpnProfile profile) {
        editingProfile = profile;
        startActivityForResult(new Intent(MainActivity.activity, VPNPreferences.class)
                .putExtra(MainActivity.activity.getPackageName()+
                        ".profileUUID", profile.getUUID().toString()), 92);
        MainActivity.activity.overridePendingTransition(0, 0);
    }

    /**
     * Re-reads server data off the main thread and rebuilds the list, then optionally connects.
     * With no active network it only sets the status text. With skipFetch true, no data is read
     * and only the toast and connect steps run. With shouldConnect true, autoConnect is cleared
     * and connectRandomProfile runs 2 s later.
     */
    public void fetchApiAndConnect(final boolean skipFetch, final boolean shouldConnect) {
        NetworkInfo info = ((ConnectivityManager) MainActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        if (info!=null) {

            // The flags are reset before the background work so onResume and LoadProfilesTask
            // treat the list as not yet loaded until this pass finishes.
            apiFetchDone = false;
            apiDataFailed = true;
            refreshPending = true;
            FileSelect.lastSelectedIndex = -1;
            AsyncTask.execute(new Runnable() {
                public void run() {
                    String apiData;
                    if (skipFetch) {
                        apiMessage = "";
                    } else {
                        apiMessage = "";

                        // The result is also cached as "apiData", so LoadProfilesTask can reuse it
                        // without calling fetchApiData again.
                        apiData = fetchApiData(0);
                        SharedPreferences.Editor editor = MainActivity.prefs.edit();
                        editor.putString("apiData", apiData);
                        editor.commit();
                        Log.e("Constraints", "GetApiData : 2" + MainActivity.prefs.getString("apiData", ""));
                        if (apiData.length() > 0) {
                            // Line breaks and tabs become spaces, then runs of whitespace split
                            // the text. A line ending in "\n" gives no empty tail because split
                            // drops trailing empty strings, but leading whitespace gives an empty
                            // first token that counts toward length / 7.
                            apiServerList = apiData.replaceAll("[\\t\\n\\r]", " ").split("\\s+");
                            // While connected, the list is left alone and reconnectAfterApi defers
                            // the rebuild to the next disconnect. Otherwise the list is cleared,
                            // an import is started and the list is rebuilt.
                            if (!MainActivity.vpnStatus.equals("Connected")) {
                                MainActivity.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        clearProfiles();
                                        importFromFile();
                                        populateList();

                                    }

                                });
                            } else {
                                reconnectAfterApi = true;
                            }
                        } else if (!MainActivity.vpnStatus.equals("Connected")) {
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    clearProfiles();
                                }

                            });

                        }
                    }
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (apiMessage.length() > 0) {
                                Toast.makeText(MainActivity.activity, apiMessage, Toast.LENGTH_LONG).show();
                            }
                            // The 2 s delay gives the rebuild and import posted above time to
                            // finish before a random profile is picked.
                            if (shouldConnect) {
                                ICSOpenVPNApplication.autoConnect = false;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        connectRandomProfile();
                                    }
                                }, 2000);
                            }

                        }
                    });

                }
            });
        }
        else
        {
            MainActivity.vpnStatus="No internet connection!";
        }

    }
    /**
     * Removes the first adapter row from ProfileManager and rebuilds the adapter on each pass, so
     * row 0 is always the next remaining profile. The loop ends only when the manager's count
     * drops to zero, so the adapter must hold the manager's profiles.
     */
    public void clearProfiles()
    {

        while(getProfileManager().getProfiles().size()>0) {
            VpnProfile profile = (VpnProfile) getListAdapter().getItem(0);
            getProfileManager().removeProfile(MainActivity.activity, profile);
            populateList();
        }
    }
    /**
     * After 7 s, if the status still contains the given text, or reads "Not connected" after more
     * than five episodes, and no newer episode has begun, the VPN is stopped. Non-"P3" protocols
     * then have their cached server data cleared and reloaded, and "P3" clears its entries and
     * exits the app. For example, a check posted with retries 3 does nothing if retryCount has
     * reached 4.
     */
    void scheduleConnectionCheck(final String content, final int retries) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if(MainActivity.vpnStatus.contains(content) || (MainActivity.vpnStatus.contains("Not connected") && retryCount > 5))
                {

                    // connectInProgress makes the first matching check win; refreshServerConfig
                    // clears it when done.
                    if(retries == retryCount && !connectInProgress) {
                        connectInProgress = true;
                        SharedPreferences.Editor editor = MainActivity.prefs.edit();

                        if(!waitDialog.isShowing())
                            waitDialog.show(MainActivity.activity, "Please Wait......", false);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                if(vpnService!=null) {
                                    try {
                                        Log.e("Constraints", "onClick: +1");
                                        vpnService.stopVPN(false);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                                // The protocol is read from
                                // ICSOpenVPNApplication.sharedPreferences, while the editor
                                // writing the cleared entries comes from MainActivity.prefs.
                                if(!ICSOpenVPNApplication.sharedPreferences.getString("currentProto","").equals("P3")) {

                                    // Emptying "apiData" and "serverIPUDP" forces
                                    // refreshServerConfig to fetch fresh UDP server data, and the
                                    // next fetchApiAndConnect then rebuilds the list from it.
                                    editor.putString("apiData", "");
                                    editor.putString("serverIPUDP", "");
                                    editor.commit();
                                    refreshServerConfig();
                                }
                                else
                                {
                                    editor.putString("serverIPSW", "");
                                    editor.putString("serverPortSW", "");
                                    editor.putString("serverIPSSH", "");
                                    editor.commit();
                                    exitApp();
                                }
                            }
                        }, 100);

                    }
                }
            }
        }, 7000);
    }
    /**
     * Reads no network: outside "P3" it returns the cached "serverIPUDP" text, or "" if none. For
     * "P3" it builds one line that splits into seven tokens, with the local port from
     * MainActivity.freePort, giving length / 7 = 1 expected profile.
     */
    public String fetchApiData(int num)
    {

        String apiData="";
        if(!MainActivity.prefs.getString("currentProto","").equals("P3")) {
            Log.e("Constraints", "GetApiDataUDP: " + MainActivity.prefs.getString("serverIPUDP",""));
            apiData = MainActivity.prefs.getString("serverIPUDP", "");
        }
        else
        {
            Log.e("Constraints", "GetApiDataUDP: here");
            apiData = "01-GER-234 GE 127.0.0.1 tcp "+MainActivity.freePort+" 0.0.0.0 0"+"\n";
        }

        return apiData;
    }



    /**
     * Refreshes the cached server text for the current protocol on a pool thread, then rebuilds
     * the list on the UI thread. The protocol, file name and failover IP are chosen from
     * preferences, and fetchServerData is called only when the matching cache key is empty or
     * lacks the protocol label. File and IP arrays share one index per protocol: 0 for P3, 1 for
     * P5, 2 for P7, 3 for P8 and 4 for P1.
     */
    public void refreshServerConfig()
    {
        Log.e("Constraints", "GetserverDataVPN "+MainActivity.sshHost);
        // Read once before the background work, so a flag change during the fetch does not switch
        // branches midway.
        final boolean protoRequest = MainActivity.protoRequestEnabled;
        AsyncTask.execute( new Runnable() {
            public void run() {

                String serverData = "";
                String protoNumber = "";
                String ip = "";
                String filename = "";
                if(protoRequest) {
                    filename = ICSOpenVPNApplication.sharedPreferences.getString("defult_failover_git_filename", "");
                    ip = ICSOpenVPNApplication.sharedPreferences.getString("deffult_failover_IP", "");
                }
                else
                    protoNumber = ICSOpenVPNApplication.sharedPreferences.getString("defultProtocol", "");
                if (protoRequest) {
                    String result = "";
                    if (ICSOpenVPNApplication.sharedPreferences.getString("currentProto", "").length() == 0) {
                        // With no stored protocol, the response itself names it. For example, "P5
                        // a b" has three tokens and a first token other than "P3", so it is cached
                        // under "serverIPUDP" with udpMode "true" and currentProto "P5". An empty
                        // response splits to one token and is cached under "serverIPSS" as "P1".
                        result = MainActivity.fetchServerData(0, MainActivity.apiProtos[6], MainActivity.gitBaseLink + filename, ip);
                        String[] data = result.split(" ");
                        if (data.length > 2) {
                            if (data[0].equals("P3")) {
                                MainActivity.prefsEditor.putString("serverIPSSH", result);
                                MainActivity.prefsEditor.putString("udpMode", "false");
                            } else {
                                MainActivity.prefsEditor.putString("serverIPUDP", result);
                                MainActivity.prefsEditor.putString("udpMode", "true");
                            }
                            MainActivity.prefsEditor.putString("currentProto", data[0]);
                        } else {
                            MainActivity.prefsEditor.putString("serverIPSS", result);
                            MainActivity.prefsEditor.putString("udpMode", "false");
                            MainActivity.prefsEditor.putString("currentProto", "P1");
                        }
                        MainActivity.prefsEditor.commit();
                        MainActivity.currentProtocol = ICSOpenVPNApplication.sharedPreferences.getString("currentProto", " ");
                    } else {
                        MainActivity.currentProtocol = ICSOpenVPNApplication.sharedPreferences.getString("currentProto", " ");
                        if (MainActivity.currentProtocol.equals("P1")) {
                            filename = MainActivity.gitFileNames[4];
                            ip = MainActivity.failoverIpList[4];

                            if (ICSOpenVPNApplication.sharedPreferences.getString("serverIPSS", "").length() == 0) {
                                result = MainActivity.fetchServerData(0, "1", MainActivity.gitBaseLink + filename, ip);
                                MainActivity.prefsEditor.putString("serverIPSS", result);
                            }
                            MainActivity.prefsEditor.putString("udpMode", "false");
                            MainActivity.prefsEditor.commit();
                        } else if (!MainActivity.currentProtocol.equals("P3")) {
                            // The UDP cache is refetched only if its text does not contain the
                            // current label, such as "P7". Any label other than P5, P7 or P8 keeps
                            // the failover file and IP read above with an empty protocol number.
                            if (!ICSOpenVPNApplication.sharedPreferences.getString("serverIPUDP", "").contains(MainActivity.currentProtocol)) {
                                if (MainActivity.currentProtocol.equals("P5")) {
                                    filename = MainActivity.gitFileNames[1];
                                    ip = MainActivity.failoverIpList[1];
                                    protoNumber = "5";
                                } else if (MainActivity.currentProtocol.equals("P7")) {
                                    filename = MainActivity.gitFileNames[2];
                                    ip = MainActivity.failoverIpList[2];
                                    protoNumber = "7";
                                } else if (MainActivity.currentProtocol.equals("P8")) {
                                    filename = MainActivity.gitFileNames[3];
                                    ip = MainActivity.failoverIpList[3];
                                    protoNumber = "8";
                                }
                                result = MainActivity.fetchServerData(0, protoNumber, MainActivity.gitBaseLink + filename, ip);
                                MainActivity.prefsEditor.putString("serverIPUDP", result);
                                MainActivity.prefsEditor.putString("udpMode", "true");
                                MainActivity.prefsEditor.commit();
                            }

                        } else if (ICSOpenVPNApplication.sharedPreferences.getString("serverIPSSH", "").length() == 0) {
                            filename = MainActivity.gitFileNames[0];
                            ip = MainActivity.failoverIpList[0];

                            if (ICSOpenVPNApplication.sharedPreferences.getString("serverIPSSH", "").length() == 0) {
                                result = MainActivity.fetchServerData(0, "3", MainActivity.gitBaseLink + filename, ip);
                                MainActivity.prefsEditor.putString("serverIPSSH", result);
                            }
                            MainActivity.prefsEditor.putString("udpMode", "false");
                            MainActivity.prefsEditor.commit();
                        }
                    }
                } else {
                    // Without proto requests, the protocol comes from the "defultProtocol"
                    // preference. For example, "7" gives currentProtocol "P7" and uses file and IP
                    // index 2.
                    MainActivity.currentProtocol = "P" + protoNumber;

                    if (protoNumber.equals("1")) {
                        filename = MainActivity.gitFileNames[4];
                        ip = MainActivity.failoverIpList[4];

                        if (ICSOpenVPNApplication.sharedPreferences.getString("serverIPSS", "").length() == 0) {
                            serverData = MainActivity.fetchServerData(0, protoNumber, MainActivity.gitBaseLink + filename, ip);
                            MainActivity.prefsEditor.putString("serverIPSS", serverData);
                        }
                        MainActivity.prefsEditor.putString("currentProto", "P1");
                        MainActivity.prefsEditor.putString("udpMode", "false");
                        MainActivity.prefsEditor.commit();
                    } else if (!protoNumber.equals("3")) {
                        // In this branch currentProto and udpMode are written only when a fetch
                        // happens. A cache that already contains the label leaves them as they
                        // were.
                        if (!ICSOpenVPNApplication.sharedPreferences.getString("serverIPUDP", "").contains("P" + protoNumber)) {
                            if (protoNumber.equals("5")) {
                                filename = MainActivity.gitFileNames[1];
                                ip = MainActivity.failoverIpList[1];
                            } else if (protoNumber.equals("7")) {
                                filename = MainActivity.gitFileNames[2];
                                ip = MainActivity.failoverIpList[2];

                            } else if (protoNumber.equals("8")) {
                                filename = MainActivity.gitFileNames[3];
                                ip = MainActivity.failoverIpList[3];

                            }


                            serverData = MainActivity.fetchServerData(0, protoNumber, MainActivity.gitBaseLink + filename, ip);
                            MainActivity.prefsEditor.putString("currentProto", "P" + protoNumber);
                            MainActivity.prefsEditor.putString("serverIPUDP", serverData);
                            MainActivity.prefsEditor.putString("udpMode", "true");
                            MainActivity.prefsEditor.commit();
                        }

                    } else {
                        filename = MainActivity.gitFileNames[0];
                        ip = MainActivity.failoverIpList[0];

                        if (ICSOpenVPNApplication.sharedPreferences.getString("serverIPSSH", "").length() == 0) {
                            serverData = MainActivity.fetchServerData(0, protoNumber, MainActivity.gitBaseLink + filename, ip);
                            MainActivity.prefsEditor.putString("serverIPSSH", serverData);
                        }
                        MainActivity.prefsEditor.putString("currentProto", "P3");
                        MainActivity.prefsEditor.putString("udpMode", "false");
                        MainActivity.prefsEditor.commit();
                    }

                }
                // Set before the UI-thread reload so the rest of the app sees an active session
                // while the list rebuilds.
                MainActivity.vpnSessionActive=true;
                // Both branches run the reload, the counter reset and the dialog dismissal on the UI
                // thread, where the status timer reads the counters.
                if (protoRequest) {
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            connectInProgress = false;
                            retryCount = 0;
                            fetchApiAndConnect(false,false);
                            if(waitDialog.isShowing())
                                waitDialog.dismiss();
                        }
                    });
                } else {
                    MainActivity.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            fetchApiAndConnect(false,false);
                            connectInProgress = false;
                            retryCount = 0;
                            if(waitDialog.isShowing())
                                waitDialog.dismiss();
                        }
                    });
                }
            }
        });

    }
    /**
     * The list is first built here, once the host activity exists, because populateList needs
     * MainActivity.activity and ProfileManager.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {

        super.onActivityCreated(savedInstanceState);
        populateList();
    }
    /**
     * RESULT_FIRST_USER drops the edited profile from the adapter, and result code 2 opens the
     * duplicate dialog for the returned UUID. Both run before the RESULT_OK gate, so every request
     * code after it needs RESULT_OK. Codes 92, 43 and 231 read extras from data without a null
     * check, while 392 checks for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_FIRST_USER) {
            if (profileAdapter != null && editingProfile!=null)
                profileAdapter.remove(editingProfile);


        }
        else if(resultCode == 2)
        {
            if(data!=null)
            {
                String profileUUID = data.getStringExtra("com.belderio.profileUUID");
                VpnProfile profile = ProfileManager.get(MainActivity.activity, profileUUID);
                if(profile!=null)
                    showAddProfileDialog(profile);
            }

        }

        if( resultCode != Activity.RESULT_OK)
            return;

        // After editing, the profile is saved again and the list rebuilt so a renamed profile
        // moves to its sorted place.
        if (requestCode == 92) {
            String profileUUID = data.getStringExtra("com.belderio.profileUUID");
            VpnProfile profile = ProfileManager.get(MainActivity.activity, profileUUID);
            getProfileManager().saveProfile(MainActivity.activity, profile);
            populateList();
        } else if (requestCode == 43) {
            String result = data.getStringExtra("RESULT_PATH");
            // The plain path from FileSelect becomes a "file" scheme URI, the form importConfig
            // passes to ConfigConverter.
            Uri uri = new Uri.Builder().path(result).scheme("file").build();
            importConfig(uri);
        }
        else if(requestCode == 231)
        {
            String profileUUID = data.getStringExtra("com.belderio.profileUUID");
            VpnProfile profile = ProfileManager.get(MainActivity.activity, profileUUID);
            profileAdapter.add(profile);
        }
        else if (requestCode == 392 && data != null) {

            Uri uri = data.getData();
            importConfig(uri);
        }
    }
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {


    }

    /**
     * Sets up, in order, the shared status poller, the main handler, the progress dialog, an
     * optional immediate fetch and a once-a-second auto-click loop. The polling tasks and handler
     * posts are removed in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Relaxes the main thread's StrictMode policy on releases after Gingerbread so disk and
        // network work started from the main thread is not flagged.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        refreshTimer = new Timer();

        // timerStarted is static, so only one status poller runs at a time. onDestroy cancels it
        // and clears the flag, so a recreated fragment schedules its own.
        if (!timerStarted) {
            timerStarted = true;
            refreshTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        public void run() {
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {


                                    // The status text is updated only for known states while
                                    // updates are not paused. Each new "Waiting for server reply"
                                    // stretch raises retryCount and posts one
                                    // scheduleConnectionCheck, which acts 7 s later if the stretch
                                    // is still the latest.
                                    if (!VpnStatus.lastConnectionState.equals("NOPROCESS") && !MainActivity.statusUpdatesPaused && VpnStatus.getLocalizedState(VpnStatus.lastConnectionState) != R.string.unknown_state) {
                                        MainActivity.statusText.setText(VpnStatus.getLocalizedState(VpnStatus.lastConnectionState));
                                        MainActivity.vpnStatus = MainActivity.statusText.getText().toString();
                                        if (MainActivity.statusText.getText().toString().equals("Waiting for server reply")) {
                                            if (!waitingReply) {
                                                retryCount++;
                                                waitingReply = true;
                                                scheduleConnectionCheck(MainActivity.statusText.getText().toString(), retryCount);
                                            }
                                        } else {
                                            waitingReply = false;
                                        }
                                    }
                                    // Reaching "Connected" resets the episode count, so later
                                    // waits start again from one.
                                    if(MainActivity.statusText.getText().toString().equals("Connected")) {
                                        retryCount = 0;
                                    }
                                }

                            });
                        }
                    }, 0, 1000);
        }
        handler = new Handler();
        refreshNeeded = MainActivity.prefs.getBoolean("RefreshNeeded", false);
        connectivityManager = (ConnectivityManager) MainActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        progressDialog = new ProgressDialog(MainActivity.activity);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);



        // When an SSH host or UDP mode is configured, server data is loaded right away, and
        // auto-connect follows only if ICSOpenVPNApplication.autoConnect is set.
        if (MainActivity.sshHost.length() > 0 || MainActivity.prefs.getString("udpMode","").equals("true")) {
            MainActivity.activity.runOnUiThread(new Runnable() {
                public void run() {
                    fetchApiAndConnect(false,ICSOpenVPNApplication.autoConnect);

                }
            });
        }
        // Every second, with a network and a status not among the idle or error texts, a
        // "DUOption" of "true" makes this loop click the connect button. The button's current
        // image decides whether that click disconnects or connects.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if(info !=null) {
                    // netType is read but nothing here uses it.
                    int netType = info.getType();

                    if(!MainActivity.vpnStatus.equals("Not connected") && !MainActivity.vpnStatus.contains("internet connection") && !MainActivity.vpnStatus.contains("internet balance") && !MainActivity.vpnStatus.equals("Wrong User/Pass or Multiple users using same PIN") && !MainActivity.vpnStatus.equals("Please use valid internet connection...")) {
                        if(MainActivity.prefs.getString("DUOption","").equals("true"))
                            connectButton.performClick();
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);

    }
    /**
     * The button's background image is the record of its state: the disconnect image means a
     * session is active or starting. The click handler compares drawable constant states to choose
     * between disconnecting and connecting.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.vpn_profile_list, container, false);
        connectButton = v.findViewById(R.id.connectButton);

        if(vpnService!=null && MainActivity.vpnStatus.equals("Connected"))
            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.disconnect));
        else
            connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));


        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(connectButton.getBackground().getConstantState() == MainActivity.activity.getResources().getDrawable(R.drawable.disconnect).getConstantState()) {
                    // With no bound service yet, a UI-thread loop retries every 100 ms until the
                    // binding arrives, then marks the profile disconnected and stops the VPN. It
                    // only does this when a profile has been selected.
                    if(vpnService == null)
                    {
                        Handler h =new Handler();
                        h.postDelayed(new Runnable() {
                            public void run() {
                                MainActivity.activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        if(selectedPosition!=-1) {
                                            VpnProfile profile = (VpnProfile) getListAdapter().getItem(selectedPosition);
                                            try {
                                                ProfileManager.setConnectedVpnProfileDisconnected(MainActivity.activity);
                                                if (vpnService != null) {
                                                    vpnService.stopVPN(false);
                                                }
                                                connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                                            } catch (RemoteException e) {
                                                e.printStackTrace();
                                            }
                                            if (vpnService == null)
                                                h.postDelayed(this, 100);
                                        }
                                    }
                                });


                            }
                        }, 0);

                    }
                    if(vpnService!=null) {
                        try {
                            Log.e("Constraints", "onClick: +1");
                            vpnService.stopVPN(false);
                            // Calling onResume rebinds the service, restarts its loop if needed
                            // and schedules a profile reload after the stop.
                            onResume();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    connectPressed = false;
                    connecting = false;
                    connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));

                }
                else {
                    // Any running tunnel is stopped first so the new profile does not start on top
                    // of it.
                    if (vpnService != null) {
                        try {
                            Log.e("Constraints", "onClick: +1");
                            vpnService.stopVPN(false);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    // The button is disabled for 3 s to absorb repeated taps while
                    // connectRandomProfile waits its 1 s before picking.
                    connectButton.setClickable(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectButton.setClickable(true);
                        }
                    }, 3000);
                    connectRandomProfile();
                    connectPressed = true;
                }
            }
        });
        return v;

    }
    /**
     * Cancelling refreshTimer ends both polling tasks, and clearing the static flags lets the next
     * instance schedule them again. removeCallbacksAndMessages only affects posts made through the
     * handler field, not those made through separate new Handler() instances.
     */
    public void onDestroy()
    {
        super.onDestroy();
        MainActivity.activity.overridePendingTransition(0, 0);
        connecting = false;
        handler.removeCallbacksAndMessages(null);
        refreshTimer.cancel();
        timerStarted = false;
        resumeTimerStarted = false;
    }
    /**
     * Pairs with the bind in onResume, so the fragment holds the binding only while resumed.
     */
    public void onPause()
    {
        super.onPause();
        MainActivity.activity.unbindService(serviceConnection);
        MainActivity.activity.overridePendingTransition(0, 0);
    }
    /**
     * Binds the service, starts the retry loop once, decides whether profiles must be loaded, and
     * stops a "Connected" tunnel if VpnService.prepare returns an intent, which means VPN consent
     * is needed again.
     */
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(MainActivity.activity, OpenVPNService.class);
        intent.setAction("com.belderio.START_SERVICE");
        MainActivity.activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        MainActivity.activity.overridePendingTransition(0, 0);

        // Like timerStarted, this static flag keeps one once-a-second status loop, however often
        // onResume runs. It runs on refreshTimer, so onDestroy cancels it too.
        if (!resumeTimerStarted) {
            resumeTimerStarted = true;
            refreshTimer.scheduleAtFixedRate(
                    new TimerTask() {
                        public void run() {
                            MainActivity.activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    ConnectivityManager connectivityManager = (ConnectivityManager) MainActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                                    if (info != null) {

                                        // After a credential or balance error, the retry index is
                                        // reset so a later retry starts again from the first
                                        // profile.
                                        if (MainActivity.vpnStatus.equals("Wrong User/Pass or Multiple users using same PIN") || MainActivity.vpnStatus.contains("internet balance")) {
                                            String user = MainActivity.prefs.getString("user", "");
                                            if(user.equals(""))
                                            {
                                                String pass = MainActivity.prefs.getString("pass", "");
                                                if(pass.equals(""))
                                                {

                                                }

                                            }
                                            retryIndex = -1;
                                        }
                                        else if (MainActivity.vpnStatus.equals("Not connected")) {
                                            // A "Not connected" status while connecting with
                                            // stored credentials ends the attempt without
                                            // retrying. Otherwise an armed retry moves to the next
                                            // profile.
                                            if (connecting && (!MainActivity.prefs.getString("user", "").equals("") || !MainActivity.prefs.getString("pass", "").equals(""))) {
                                                connecting = false;
                                                retryConnect = false;

                                            } else if (!connecting && retryConnect) {
                                                // After 100 ms the next index is tried; past the
                                                // last row, retrying stops. For example, with 3 rows
                                                // and retryIndex -1, rows 0, 1 and 2 are tried, then
                                                // index 3 disarms retrying and resets the index to
                                                // -1.
                                                new Handler().postDelayed(new Runnable() {
                                                    public void run() {
                                                        retryIndex++;
                                                        if (retryIndex < getListAdapter().getCount()) {
                                                            selectedPosition = retryIndex;
                                                            VpnProfile profile = (VpnProfile) getListAdapter().getItem(selectedPosition);
                                                            try {
                                                                connectProfile(profile, true);
                                                            } catch (RemoteException e) {
                                                                e.printStackTrace();
                                                            }
                                                        } else {
                                                            retryConnect = false;
                                                            retryIndex = -1;
                                                        }
                                                    }
                                                }, 100);
                                            }
                                        }
                                        else if(MainActivity.vpnStatus.equals("Connected") && waitingForVpn)
                                        {
                                            if(refreshNeeded)
                                            {
                                            }

                                        }
                                    }
                                    // Keeps the button image in step with the status. A "Not
                                    // connected" status after a connect tap is left alone so the
                                    // disconnect image stays while an attempt is starting.
                                    if (!connectPressed && MainActivity.vpnStatus.equals("Not connected")) {
                                        connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.connect));
                                    }
                                    else if (MainActivity.vpnStatus.equals("Not connected"))
                                        return;
                                    else
                                        connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.disconnect));
                                }
                            });
                        }
                    }, 0, 1000);
        }
        // With no parsed server list, loading is posted after 100 ms. With fewer profiles than
        // tokens / 7 (for example 1 profile against 14 tokens), or an unfinished fetch, it starts
        // now. Only a complete list lets a pending auto-connect click the button.
        Collection<VpnProfile> profileList = getProfileManager().getProfiles();
        if(apiServerList==null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new LoadProfilesTask(MainActivity.activity).execute();
                }
            }, 100);

        }
        else if(profileList.size()<apiServerList.length/7 || !apiFetchDone) {
            new LoadProfilesTask(MainActivity.activity).execute();
        }
        else {
            if(MainActivity.sshHost.length()>0 && ICSOpenVPNApplication.autoConnect) {
                ICSOpenVPNApplication.autoConnect = false;
                connectButton.performClick();
            }
        }
        // VpnService.prepare returns null only while this app still holds VPN consent. A non-null
        // result with a "Connected" status means consent was lost, so the tunnel is stopped and
        // all retry state cleared.
        if(vpnService!=null && MainActivity.vpnStatus.equals("Connected") && VpnService.prepare(MainActivity.activity)!=null)
        {
            MainActivity.vpnStatus = "Not connected";
            connecting = false;
            retryConnect = false;
            retryIndex = -1;
            try {
                vpnService.stopVPN(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Orders profiles by name with String.compareTo, which compares UTF-16 code units and is
     * case-sensitive, so "Zeta" sorts before "alpha". A null profile or null name sorts first, and
     * two null names compare as -1 rather than equal.
     */
    static class ProfileNameComparator implements java.util.Comparator<VpnProfile> {
        @Override
        public int compare(VpnProfile lhs, VpnProfile rhs) {

            if (lhs == rhs)
                return 0;

            //  A null profile or profile name
            //  always sorts to the top.
            if (lhs == null)
                return -1;
            if (rhs == null)
                return 1;

            if (lhs.name== null)
                return -1;
            if (rhs.name== null)
                return 1;

            return lhs.name.compareTo(rhs.name);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MainActivity.activity.overridePendingTransition(0, 0);
    }
    /**
     * Copies the stored credentials into the first N adapter rows, where N is ProfileManager's
     * count, and saves each row, so the adapter must hold at least the manager's profiles.
     */
    public void applyLoginCredentials()
    {
        // Stored credentials are kept; the built-in account is stored only when none are.
        SharedPreferences.Editor editor = MainActivity.prefs.edit();
        editor.putString("user", MainActivity.prefs.getString("user", "test"));
        editor.putString("pass", MainActivity.prefs.getString("pass", "YOUR_VPN_PASSWORD"));
        editor.commit();
        Collection<VpnProfile> vpnlist = getProfileManager().getProfiles();
        for (int i = 0; i < vpnlist.size(); i++) {
                VpnProfile profile = (VpnProfile) getListAdapter().getItem(i);
                profile.username = MainActivity.prefs.getString("user", "");
                profile.password = MainActivity.prefs.getString("pass", "");
                getProfileManager().saveProfile(MainActivity.activity, profile);
        }
    }
    /**
     * Shows the disconnect image at once, then after 1 s picks a random row different from
     * selectedPosition unless only one row exists, and connects it. For example, with 3 rows and
     * selectedPosition 1, draws repeat until 0 or 2. With no rows, nextInt(0) throws
     * IllegalArgumentException and the catch below refetches and retries.
     */
    public void connectRandomProfile()
    {
        try {
            NetworkInfo info =connectivityManager.getActiveNetworkInfo();
            if (info!=null) {
                int netType = info.getType();
                connectButton.setBackgroundDrawable(MainActivity.activity.getResources().getDrawable(R.drawable.disconnect));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            int random;
                            do {
                                random = new Random().nextInt(getListAdapter().getCount()) % getListAdapter().getCount();
                            }
                            while(random == selectedPosition && getListAdapter().getCount()!=1);
                            selectedPosition = random;
                            // A fresh pick resets the retry index so a failure of this profile
                            // makes the retry loop start from row 0.
                            retryIndex = -1;

                            VpnProfile profile = (VpnProfile) getListAdapter().getItem(selectedPosition);
                            connectProfile(profile, true);

                        } catch (Exception e) {
                            // Any failure while picking or connecting reads the server data
                            // again (skipFetch false) and asks to connect again after the list is
                            // rebuilt.
                            fetchApiAndConnect(false, true);
                        }
                    }
                }, 1000);


            } else {
                MainActivity.vpnStatus = "No internet connection!";
            }
        }
        catch(Exception ex)
        {
        }
    }
    /**
     * Loads server data into apiServerList when none is parsed yet, then on the UI thread either
     * starts an import for missing profiles or applies credentials and completes loading.
     * onPostExecute only signals MainActivity.progressDone when profiles were imported and the
     * wait dialog is showing.
     */
    public class LoadProfilesTask extends AsyncTask<Void, Void, Void> {
        private Activity activity;
        public LoadProfilesTask(Activity activity) {
            this.activity = activity;
        }
        @Override
        protected void onPreExecute() {
            // Clearing here runs on the UI thread before doInBackground, so the background step
            // sees an empty manager.
            if (forceRefresh) {
                clearProfiles();
            }
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {

                Collection<VpnProfile> vpnlist = getProfileManager().getProfiles();
                // Since apiServerList must be null to enter, this amounts to: the fetch is not
                // done, nothing is parsed yet, and the list is empty or a refresh is forced.
                if (!apiFetchDone && (vpnlist.isEmpty() || apiServerList!=null || forceRefresh ) && apiServerList==null)
                {
                    forceRefresh = false;
                    refreshPending = true;

                    String apiData;
                    Log.e("Constraints", "GetApiData : 1" + MainActivity.prefs.getString("apiData", ""));
                    // A cached "apiData" string is preferred, and fetchApiData is used only when
                    // the cache is empty.
                    if(MainActivity.prefs.getString("apiData","").length()==0)
                        apiData=fetchApiData(0);
                    else
                        apiData=MainActivity.prefs.getString("apiData","");
                    if(apiData.length()>0)
                        apiServerList = apiData.replaceAll("[\\t\\n\\r]"," ").split("\\s+");
                    else {
                        apiFetchDone = true;
                        apiDataFailed = true;
                        apiFetchDone = true;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {

                            }
                        });
                        return null;
                    }
                }
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if(apiServerList != null) {
                            // vpnlist was read on the background thread, and its size is compared
                            // here. With fewer profiles than tokens / 7, an import is started and
                            // autoImportEnabled is cleared.
                            if(vpnlist.size()<apiServerList.length/7) {
                                importFromFile();
                                autoImportEnabled = false;
                            }
                            else
                            {
                                // A pending refresh copies the stored username and password into
                                // each of the first N rows and saves them, then records that
                                // profiles were imported.
                                if(refreshPending)
                                {
                                    refreshPending = false;

                                    for(int i=0; i<vpnlist.size(); i++) {
                                        VpnProfile profile = (VpnProfile) getListAdapter().getItem(i);
                                        profile.username = MainActivity.prefs.getString("user", "");
                                        profile.password = MainActivity.prefs.getString("pass", "");
                                        getProfileManager().saveProfile(MainActivity.activity, profile);
                                    }
                                    profilesImported = true;
                                }
                                // Only when all flags say a fetch is still open, the profile count
                                // matches tokens / 7 exactly and no user is stored is the list
                                // rebuilt and the fetch marked done.
                                if(apiServerList!=null && !apiFetchDone && !apiDataFailed && vpnlist.size()==apiServerList.length/7 && MainActivity.prefs.getString("user", "").equals(""))
                                {
                                    apiDataFailed = true;
                                    populateList();
                                    apiFetchDone = true;

                                }
                                // A pending auto-connect fires once, with autoConnect cleared
                                // before the click, only after the profile count reaches the
                                // expected number.
                                if(MainActivity.sshHost.length()>0 && ICSOpenVPNApplication.autoConnect) {
                                    ICSOpenVPNApplication.autoConnect = false;
                                    connectButton.performClick();
                                }
                            }

                        }
                    }

                });
            }catch (Exception ex)
            {
                System.out.println(ex);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // WaitDialog.instance is checked directly, so MainActivity.progressDone is set only
            // while that dialog is on screen.
            if(profilesImported) {
                if (WaitDialog.instance.isShowing()) {
                    MainActivity.progressDone = true;
                }
            }
        }
    }
}
