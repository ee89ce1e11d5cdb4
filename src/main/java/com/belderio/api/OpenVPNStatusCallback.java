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
        /**
         * Returns null for a null binder and the local object for an in-process binder. Otherwise
         * it wraps the binder in a Proxy.
         */
        public static OpenVPNStatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return ((local != null) && (local instanceof OpenVPNStatusCallback)) ? (OpenVPNStatusCallback) local : new Proxy(binder);
        }

        /**
         * Fallback target used when transact reports failure. It stays null unless something
         * assigns Proxy.sDefaultImpl.
         */
        public static OpenVPNStatusCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        private static final String DESCRIPTOR = "com.belderio.api.IOpenVPNStatusCallback";
        static final int TRANSACTION_updateStatus = (IBinder.FIRST_CALL_TRANSACTION);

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
                    // FLAG_ONEWAY returns without waiting and without a reply Parcel, so
                    // exceptions in the receiver never reach the sender. Argument order must match
                    // the receiver's reads.
                    boolean _status = remote.transact(Stub.TRANSACTION_updateStatus, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().updateStatus(stateMsg, state, level, localizedStateMsg);
                        return;
                    }
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
