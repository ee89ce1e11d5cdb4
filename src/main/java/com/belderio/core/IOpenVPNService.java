/*
 * A Binder interface laid out like AIDL output. Stub is the service side: it decodes transactions
 * in onTransact and calls the implementation. Proxy is the client side: it writes each call into a
 * Parcel. Both methods send an interface token and one int and get one int back, so Proxy uses a
 * single call helper. asInterface decides which side a caller gets, so in-process callers skip
 * marshalling.
 */
package com.belderio.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of OpenVPNService (bound with action com.belderio.START_SERVICE): stop the VPN,
 * and protect a socket from the VPN (for the remote API).
 */
public interface IOpenVPNService extends IInterface {
    /**
     * replaceConnection travels as the int 0 or 1.
     */
    boolean stopVpn(boolean replaceConnection) throws RemoteException;

    /** fd is a file descriptor number of the calling process; the service runs in-process. */
    boolean protect(int fd) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNService {
        private static final String DESCRIPTOR = "com.belderio.core.IOpenVPNService";
        /**
         * The transaction codes must be identical in Stub and Proxy; renumbering them breaks any
         * client that uses the other numbering.
         */
        static final int TRANSACTION_stopVpn = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_protect = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface returns it to
            // in-process callers.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object for an in-process binder. Otherwise
         * it wraps the binder in a Proxy.
         */
        public static IOpenVPNService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // For an in-process binder the Stub registered in the constructor comes back, and
            // calls become direct method calls with no Parcel.
            return ((local != null) && (local instanceof IOpenVPNService)) ? (IOpenVPNService) local : new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // INTERFACE_TRANSACTION is the system's request for the descriptor; answering
                    // it identifies this interface.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_stopVpn: {
                    // Rejects a Parcel whose token is not this descriptor; this pairs with
                    // writeInterfaceToken in Proxy.call.
                    data.enforceInterface(DESCRIPTOR);
                    // A nonzero int means true; the reply is a no-exception marker followed by the
                    // result as 0 or 1.
                    boolean _result = this.stopVpn(0 != data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_protect: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.protect(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IOpenVPNService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public boolean stopVpn(boolean replaceConnection) throws RemoteException {
                return call(TRANSACTION_stopVpn, replaceConnection ? 1 : 0);
            }

            public boolean protect(int fd) throws RemoteException {
                return call(TRANSACTION_protect, fd);
            }

            private boolean call(int code, int arg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                // Both parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(arg);
                    // Flags 0 makes this a blocking two-way call that waits for the reply.
                    remote.transact(code, _data, _reply, 0);
                    // Throws any exception the remote side wrote into the reply before the result
                    // is read.
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                // Returns the binder from the other side, not this proxy, so identity checks
                // compare the object the service handed out.
                return remote;
            }
        }
    }
}
