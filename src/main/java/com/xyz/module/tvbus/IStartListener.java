package com.xyz.module.tvbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of a TVBus server start: each attempt, its init result and its timeout.
 */
public interface IStartListener extends IInterface {
    void onStartInfo(int state, int target, String username, String password) throws RemoteException;

    void onProgressInfo(int state, int target, int portal, int buffer, int speed, int elapsedTime,
                        String username, String password) throws RemoteException;

    void onTimeUpdate(int state, int target, long time, String username, String password) throws RemoteException;

    abstract class Stub extends Binder implements IStartListener {
        private static final String DESCRIPTOR = "com.xyz.module.tvbus.IStartListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IStartListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IStartListener) {
                return (IStartListener) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == 1) {
                onStartInfo(data.readInt(), data.readInt(), data.readString(), data.readString());
            } else if (code == 2) {
                onProgressInfo(data.readInt(), data.readInt(), data.readInt(), data.readInt(), data.readInt(),
                        data.readInt(), data.readString(), data.readString());
            } else {
                onTimeUpdate(data.readInt(), data.readInt(), data.readLong(), data.readString(), data.readString());
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IStartListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private static Parcel start(int state, int target) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(state);
                data.writeInt(target);
                return data;
            }

            @Override
            public void onStartInfo(int state, int target, String username, String password) throws RemoteException {
                Parcel data = start(state, target);
                data.writeString(username);
                data.writeString(password);
                call(1, data);
            }

            @Override
            public void onProgressInfo(int state, int target, int portal, int buffer, int speed, int elapsedTime,
                                       String username, String password) throws RemoteException {
                Parcel data = start(state, target);
                data.writeInt(portal);
                data.writeInt(buffer);
                data.writeInt(speed);
                data.writeInt(elapsedTime);
                data.writeString(username);
                data.writeString(password);
                call(2, data);
            }

            @Override
            public void onTimeUpdate(int state, int target, long time, String username, String password) throws RemoteException {
                Parcel data = start(state, target);
                data.writeLong(time);
                data.writeString(username);
                data.writeString(password);
                call(3, data);
            }
        }
    }
}
