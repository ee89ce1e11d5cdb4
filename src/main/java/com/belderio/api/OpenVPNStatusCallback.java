/*
 * Defines a one-way callback that delivers status updates, made of four strings, to a listener
 * that may be in another process. The Proxy writes the token and the four strings to a parcel and
 * sends them without waiting. On the receiving side, Stub.onTransact checks the token, reads the
 * strings back in the same order and calls updateStatus. asInterface chooses between the local
 * object and a new Proxy.
 */
package com.belderio.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenVPNStatusCallback extends IInterface {
    void updateStatus(String stateMsg, String state, String level, String localizedStateMsg)
            throws RemoteException;

    abstract class Stub extends Binder implements OpenVPNStatusCallback {
        public static OpenVPNStatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface finds an object only when a Stub was attached in this process,
            // so a local listener is called directly with no parcel at all.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return ((local != null) && (local instanceof OpenVPNStatusCallback)) ? (OpenVPNStatusCallback) local : new Proxy(binder);
        }

        /**
         * Fallback listener that the Proxy uses when transact reports failure; it is null unless
         * something assigns Proxy.sDefaultImpl.
         */
        public static OpenVPNStatusCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static final String DESCRIPTOR = "com.belderio.api.IOpenVPNStatusCallback";
        static final int TRANSACTION_updateStatus = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /** Unpacks a call in the layout the Proxy writes. The call is one-way, so no reply. */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Strings are read in the order the Proxy wrote them: stateMsg, state, level,
                    // localizedStateMsg. Reordering either side would silently swap the arguments.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    String _arg3 = data.readString();
                    this.updateStatus(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements OpenVPNStatusCallback {
            public static OpenVPNStatusCallback sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public void updateStatus(String stateMsg, String state, String level, String localizedStateMsg)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(stateMsg);
                    _data.writeString(state);
                    _data.writeString(level);
                    _data.writeString(localizedStateMsg);
                    // With FLAG_ONEWAY the call returns without waiting for the listener, so no
                    // reply parcel is passed. A false result sends the same update to the default
                    // listener when one is set.
                    boolean _status = remote.transact(Stub.TRANSACTION_updateStatus, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().updateStatus(stateMsg, state, level, localizedStateMsg);
                        return;
                    }
                } finally {
                    // Recycling in finally returns the parcel to the pool even if transact throws.
                    _data.recycle();
                }
            }

            /**
             * Returns the remote binder, so writing this proxy into a parcel passes on the
             * original listener's binder.
             */
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
