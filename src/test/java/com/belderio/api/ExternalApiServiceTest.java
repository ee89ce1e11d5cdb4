/*
 * Drives ExternalApiService only through raw Binder transactions, the way a client in another
 * process would: each call writes the interface token and then its arguments in order, and the
 * reply's exception header is read before any result. setUp creates OpenVPNService first and
 * registers its binder with the shadow application, so the API service's own bindService reaches
 * it; only then is the API service created and bound. A hand-made Binder plays the client's status
 * listener and keeps each state it is sent. The tests cover adding and importing profiles, the
 * launch intent, the VPN permission, starting, state callbacks and disconnecting, plus refusal of
 * a config without a remote.
 */
package com.belderio.api;

import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_addProfile;
import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_disconnect;
import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_getProfileIntent;
import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_getProfiles;
import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_importProfile;
import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_prepareVpn;
import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_registerStatusCallback;
import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_startProfile;
import static com.belderio.api.OpenVPNApiService.Stub.TRANSACTION_unregisterStatusCallback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.belderio.LaunchVPN;
import com.belderio.VpnProfile;
import com.belderio.core.OpenVPNService;
import com.belderio.core.VpnStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The remote API as another app calls it: Parcels in the Stub's layout through transact. */
@RunWith(RobolectricTestRunner.class)
public class ExternalApiServiceTest {
    /**
     * The descriptor the API Stub checks with enforceInterface; a different token makes every call
     * fail with a SecurityException.
     */
    private static final String API = "com.belderio.api.IOpenVPNAPIService";
    private Application app;
    private ServiceController<OpenVPNService> vpn;
    private ServiceController<ExternalApiService> apiService;
    private IBinder api;

    /** The other app's status callback, read in the layout OpenVPNStatusCallback's Proxy writes. */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Ignores the transaction code and, after checking the token, reads two Strings: the first
     * argument is skipped and the second, the state name, is kept (for "", "CONNECTED",
     * "LEVEL_CONNECTED", "Connected" it keeps "CONNECTED").
     */
    private final Binder callback = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            data.enforceInterface("com.belderio.api.IOpenVPNStatusCallback");
            data.readString();
            received.add(data.readString());
            return true;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static and shared with other tests; setting it makes the state reported on registration
        // NOPROCESS.
        VpnStateManager.lastState = "NOPROCESS";
        // A non-null prepare intent means the VPN permission is not yet given, so prepareVpn
        // answers 1 until the test sets null.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // The host: the VPN service exists and answers the API service's bind.
        vpn = Robolectric.buildService(OpenVPNService.class).create();
        // The binder the API service will get back from its bind to the VPN service, obtained with
        // the same action.
        IBinder vpnBinder = vpn.get().onBind(new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), vpnBinder);
        Intent bind = new Intent(API).setPackage(app.getPackageName());
        apiService = Robolectric.buildService(ExternalApiService.class, bind).create();
        // Delivers the pending service connection so the API service holds the VPN binder before
        // any call.
        shadowOf(Looper.getMainLooper()).idle();
        api = apiService.get().onBind(bind);
        shadowOf(app).clearStartedServices(); // the record of the bind above
    }

    @After
    public void tearDown() {
        // Ends any connection the test started so its threads don't run into the next test.
        vpn.get().stopVpn(false);
        apiService.destroy();
    }

    @Test
    public void anotherAppAddsStartsWatchesAndStopsAProfile() throws Exception {
        // Stands in for the VPN remote on loopback; the 15 s timeout makes accept throw instead of
        // hanging when the VPN never connects.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(15000);
        String config = "client\nremote 127.0.0.1 " + server.getLocalPort() + " tcp\n";
        // The boolean result arrives as an int, 1 for true.
        assertEquals(1, call(TRANSACTION_addProfile, "office", config).readInt());
        // Imported without a name, so below it is found by its remote address in the config.
        call(TRANSACTION_importProfile, "client\nremote 127.0.0.2 1194 udp\n");
        VpnProfile office = null;
        boolean imported = false;
        for (VpnProfile p : profiles()) {
            if (p.getName().equals("office")) {
                office = p;
            }
            // |= keeps the flag true once any profile matches.
            imported |= p.config.contains("127.0.0.2");
        }
        assertEquals(config, office.config);
        assertTrue(imported);

        Parcel reply = call(TRANSACTION_getProfileIntent, "office");
        // 1 marks a non-null Intent, which follows in the reply.
        assertEquals(1, reply.readInt());
        Intent profileIntent = Intent.CREATOR.createFromParcel(reply);
        assertEquals(LaunchVPN.class.getName(), profileIntent.getComponent().getClassName());
        assertEquals(office.getUuid().toString(), profileIntent.getStringExtra(LaunchVPN.EXTRA_KEY));

        assertEquals(1, call(TRANSACTION_prepareVpn).readInt());
        ShadowVpnService.setPrepareResult(null); // the user gave the permission
        assertEquals(0, call(TRANSACTION_prepareVpn).readInt());

        call(TRANSACTION_registerStatusCallback, callback);
        // The service doesn't connect directly; it starts LaunchVPN, so the next lines play the
        // host by running that activity and then handing the service intent it started to the VPN
        // service.
        call(TRANSACTION_startProfile, office.getUuid().toString());
        // The host runs LaunchVPN and hands its start to the VPN service.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchVPN.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LaunchVPN.class, launch).setup();
        vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Blocks until the VPN connects to the fake remote, proving the profile's remote was used.
        server.accept();
        long deadline = System.currentTimeMillis() + 15000;
        // Polls up to 15 s for the callback to report CONNECTED from the VPN's threads.
        while (!received.contains("CONNECTED") && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // containsAll rather than equals, since further or repeated states may arrive around these
        // four.
        assertTrue(received.toString(), received.containsAll(List.of("NOPROCESS", "CONNECTING", "AUTH", "CONNECTED")));

        call(TRANSACTION_unregisterStatusCallback, callback);
        // Counted after unregistering; disconnect sets NOPROCESS, but the list must not grow, as
        // the callback is no longer told.
        int heard = received.size();
        call(TRANSACTION_disconnect);
        assertEquals("NOPROCESS", VpnStateManager.lastState);
        assertEquals(heard, received.size());
        server.close();
    }

    @Test
    public void badConfigIsRefusedAndNothingAdded() throws Exception {
        int before = profiles().size();
        // Has no remote line, so addProfile answers 0 and importProfile adds nothing either.
        String noRemote = "client\nproto tcp\nauth-user-pass\n";
        assertEquals(0, call(TRANSACTION_addProfile, "bad", noRemote).readInt());
        call(TRANSACTION_importProfile, noRemote);
        assertEquals(before, profiles().size());
    }

    @Test
    public void statusCallbackWrittenInThisAppHearsTheStates() throws Exception {
        List<String> heard = new ArrayList<>();
        // A Stub made in this process; transact on it runs its own onTransact, as an incoming call
        // would.
        OpenVPNStatusCallback.Stub stub = new OpenVPNStatusCallback.Stub() {
            @Override
            public void updateStatus(String stateMsg, String state, String level, String localizedStateMsg) {
                heard.add(state);
            }
        };
        // Registering reports the current state at once, which is why NOPROCESS comes before
        // CONNECTED.
        call(TRANSACTION_registerStatusCallback, stub);
        // The same call as it arrives from another process.
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.belderio.api.IOpenVPNStatusCallback");
        for (String arg : new String[]{"", "CONNECTED", "LEVEL_CONNECTED", "Connected"}) {
            data.writeString(arg);
        }
        // One-way, so there is no reply parcel; arguments follow the order stateMsg, state, level,
        // localized message.
        assertTrue(stub.transact(OpenVPNStatusCallback.Stub.TRANSACTION_updateStatus, data, null, IBinder.FLAG_ONEWAY));
        assertEquals(List.of("NOPROCESS", "CONNECTED"), heard);
    }

    private List<VpnProfile> profiles() throws Exception {
        return call(TRANSACTION_getProfiles).createTypedArrayList(VpnProfile.CREATOR);
    }

    /** One call in the Stub's layout: the interface token, then the String or binder arguments. */
    private Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(API);
        for (Object arg : args) {
            // Binders are written as strong binders; every other argument is cast to String, so
            // another type throws ClassCastException.
            if (arg instanceof IBinder) {
                data.writeStrongBinder((IBinder) arg);
            } else {
                data.writeString((String) arg);
            }
        }
        // transact answers false for a code the Stub doesn't know.
        assertTrue(api.transact(code, data, reply, 0));
        // Rethrows an exception the service wrote and moves past the header, so the caller reads
        // the result next.
        reply.readException();
        return reply;
    }
}
