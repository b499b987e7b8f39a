/*
 * Binder plumbing for a one-method callback. Stub is the receiving side: its onTransact turns
 * transaction code 1 into onMessage. Proxy is the sending side: it writes the url into a parcel
 * and transacts it on the remote binder. asInterface chooses between them: a binder that lives in
 * this process is returned as itself, and any other is wrapped in a Proxy. Both sides must use the
 * same descriptor and code 1.
 */
package com.xyz.module.playproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that receives the agented (proxied) url of a startPlay call.
 */
public interface IAgentCallback extends IInterface {
    void onMessage(String url) throws RemoteException;

    abstract class Stub extends Binder implements IAgentCallback {
        private static final String DESCRIPTOR = "com.xyz.module.playproxy.IAgentCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAgentCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IAgentCallback ? (IAgentCallback) local : new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // A parcel whose interface token is not this descriptor is rejected before anything is
            // read as a url.
            data.enforceInterface(DESCRIPTOR);
            onMessage(data.readString());
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IAgentCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onMessage(String url) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    // Flags 0 make the call synchronous: it blocks until the other side's
                    // onTransact returns, and readException then rethrows any exception written
                    // there.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels are recycled even when the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
