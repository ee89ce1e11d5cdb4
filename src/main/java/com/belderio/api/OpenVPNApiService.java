/*
 * Declares the calls a client can make on the remote VPN service, and in Stub the server side that
 * turns incoming Binder transactions back into those calls. Each call has a fixed transaction
 * code. onTransact checks the interface token, reads the arguments from the data parcel in a fixed
 * order, and calls the matching abstract method on the implementation. It then writes a
 * no-exception marker and any result to the reply. Nullable values travel as an int flag, 1 for
 * present and 0 for null, followed by the parcelable, and booleans travel as 1 or 0.
 */
package com.belderio.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

import com.belderio.VpnProfile;

/**
 * Binder interface of the remote VPN API service.
 */

public interface OpenVPNApiService extends IInterface {

    /**
     * The list goes back to the caller through writeTypedList, so each VpnProfile is written with
     * its own Parcelable code.
     */
    List<VpnProfile> getProfiles() throws RemoteException;

    void startProfile(String profileId) throws RemoteException;

    boolean addProfile(String profileName, String profileOpvpn) throws RemoteException;

    void importProfile(String profile) throws RemoteException;

    void setProfileName(String name) throws RemoteException;

    /**
     * A null result reaches the caller as a single 0 flag with no profile data after it.
     */
    VpnProfile getProfile(String name, boolean replaceName, String dns) throws RemoteException;

    Intent getProfileIntent(String name) throws RemoteException;

    void disconnect() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    /**
     * The callback arrives as a binder; when the caller lives in this process, asInterface hands
     * back the caller's own object rather than a proxy.
     */
    void registerStatusCallback(OpenVPNStatusCallback callback) throws RemoteException;

    void unregisterStatusCallback(OpenVPNStatusCallback callback) throws RemoteException;

    Intent prepareVpn() throws RemoteException;

    /**
     * The descriptor may arrive absent: a 0 flag in the parcel gives null here.
     */
    boolean protect(ParcelFileDescriptor clientSocketFD) throws RemoteException;

    abstract class Stub extends Binder implements OpenVPNApiService {

        /**
         * Every transaction except INTERFACE_TRANSACTION fails enforceInterface unless the caller
         * wrote this same token first, so the string must match the calling side exactly.
         */
        private static final String DESCRIPTOR = "com.belderio.api.IOpenVPNAPIService";
        /**
         * Codes are offsets 0 to 13 from FIRST_CALL_TRANSACTION and are declared out of order;
         * callers must use the same number for each method, so changing any offset breaks existing
         * clients.
         */
        static final int TRANSACTION_prepareVpn = (IBinder.FIRST_CALL_TRANSACTION + 5);

        static final int TRANSACTION_getProfiles = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_startProfile = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_addProfile = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_importProfile = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getProfileIntent = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_disconnect = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_registerStatusCallback = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_unregisterStatusCallback = (IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_setProfileName = (IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_protect = (IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getProfile = (IBinder.FIRST_CALL_TRANSACTION + 13);
        static final int TRANSACTION_resume = (IBinder.FIRST_CALL_TRANSACTION + 8);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder within
            // the same process returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query without checking an interface
                    // token; the data parcel is not read.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getProfiles: {
                    data.enforceInterface(DESCRIPTOR);
                    List<VpnProfile> _result = this.getProfiles();
                    // The no-exception marker must come before the result, because the caller
                    // reads the reply in that order.
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_startProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.startProfile(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    boolean _result = this.addProfile(_arg0, _arg1);
                    reply.writeNoException();
                    // Booleans are sent as an int: 1 for true, 0 for false.
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_importProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.importProfile(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getProfileIntent: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    Intent _result = this.getProfileIntent(_arg0);
                    reply.writeNoException();
                    // A null Intent is sent as a single 0; otherwise a 1 is sent, then the Intent.
                    // This lets the caller tell the two cases apart before reading further.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks the Intent as a return value written
                        // into the reply.
                        _result.writeToParcel(reply,
                                android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_prepareVpn: {
                    data.enforceInterface(DESCRIPTOR);
                    Intent _result = this.prepareVpn();
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_disconnect: {
                    data.enforceInterface(DESCRIPTOR);
                    this.disconnect();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resume();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerStatusCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    OpenVPNStatusCallback _arg0;
                    // A null binder yields a null callback, which is passed on to
                    // registerStatusCallback as it is.
                    _arg0 = OpenVPNStatusCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerStatusCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterStatusCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    OpenVPNStatusCallback _arg0;
                    // For a remote caller, asInterface builds a new Proxy on each call, so this is
                    // not the same instance that was registered; asBinder on either returns the
                    // binder read from the parcel.
                    _arg0 = OpenVPNStatusCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterStatusCallback(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setProfileName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.setProfileName(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_protect: {
                    data.enforceInterface(DESCRIPTOR);
                    ParcelFileDescriptor _arg0;
                    // Reads the presence flag first: 0 means no descriptor was sent, and any other
                    // value means a ParcelFileDescriptor follows.
                    if ((0 != data.readInt())) {
                        _arg0 = ParcelFileDescriptor.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    boolean _result = this.protect(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result) ? 1 : 0));
                    return true;
                }
                case TRANSACTION_getProfile: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _arg1;
                    // Any nonzero int counts as true.
                    _arg1 = (0 != data.readInt());
                    String _arg2;
                    _arg2 = data.readString();
                    VpnProfile _result = this.getProfile(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply,
                                android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling, which returns false for
            // codes it does not know.
            return super.onTransact(code, data, reply, flags);
        }

    }
}
