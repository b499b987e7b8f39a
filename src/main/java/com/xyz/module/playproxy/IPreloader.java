/*
 * Binder plumbing for a preloader with two calls. A caller in another process uses Proxy, which
 * writes each call's arguments after the interface token and transacts code 1 for preload and 2
 * for stop. On the receiving side, Stub.onTransact reads the arguments back in the same order and
 * calls the implementation. asInterface returns the local object when the binder is in this
 * process, so such calls skip parcels entirely. The write order in Proxy.preload (url, startTime,
 * before) must match the read order in onTransact.
 */
package com.xyz.module.playproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a preloader: fetch the segments of a playlist ahead, or stop doing so.
 */
public interface IPreloader extends IInterface {
    void preload(String url, long startTime, int before) throws RemoteException;

    void stop() throws RemoteException;

    abstract class Stub extends Binder implements IPreloader {
        private static final String DESCRIPTOR = "com.xyz.module.playproxy.IPreloader";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPreloader asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IPreloader ? (IPreloader) local : new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's query for the descriptor. Answering it lets
            // the other side check which interface this binder serves.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code == 1) {
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the string, long and int are read in
                // the order Proxy.preload wrote them.
                preload(data.readString(), data.readLong(), data.readInt());
            } else if (code == 2) {
                data.enforceInterface(DESCRIPTOR);
                stop();
            } else {
                return super.onTransact(code, data, reply, flags);
            }
            // Only codes 1 and 2 reach this point. The empty exception header is what
            // readException in Proxy reads first.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IPreloader {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void preload(String url, long startTime, int before) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(url);
                    data.writeLong(startTime);
                    data.writeInt(before);
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
