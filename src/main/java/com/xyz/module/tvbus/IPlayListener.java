package com.xyz.module.tvbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback of one play: the prepared URL and its type, the timeout message, errors and the stop.
 * getPosition hands the play timeout (ms) to the service.
 */
public interface IPlayListener extends IInterface {
    void onProgress(int current, int total) throws RemoteException;

    void onMessage(String message) throws RemoteException;

    void onStatus(String url, int status) throws RemoteException;

    long getPosition() throws RemoteException;

    void onStop() throws RemoteException;

    abstract class Stub extends Binder implements IPlayListener {
        private static final String DESCRIPTOR = "com.xyz.module.tvbus.IPlayListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPlayListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPlayListener) {
                return (IPlayListener) local;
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
            if (code < 1 || code > 5) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1: onProgress(data.readInt(), data.readInt()); break;
                case 2: onMessage(data.readString()); break;
                case 3: onStatus(data.readString(), data.readInt()); break;
                case 4: {
                    long position = getPosition();
                    reply.writeNoException();
                    reply.writeLong(position);
                    return true;
                }
                default: onStop(); break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IPlayListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            @Override
            public void onProgress(int current, int total) throws RemoteException {
                Parcel data = start();
                data.writeInt(current);
                data.writeInt(total);
                call(1, data).recycle();
            }

            @Override
            public void onMessage(String message) throws RemoteException {
                Parcel data = start();
                data.writeString(message);
                call(2, data).recycle();
            }

            @Override
            public void onStatus(String url, int status) throws RemoteException {
                Parcel data = start();
                data.writeString(url);
                data.writeInt(status);
                call(3, data).recycle();
            }

            @Override
            public long getPosition() throws RemoteException {
                Parcel reply = call(4, start());
                long position = reply.readLong();
                reply.recycle();
                return position;
            }

            @Override
            public void onStop() throws RemoteException {
                call(5, start()).recycle();
            }
        }
    }
}
