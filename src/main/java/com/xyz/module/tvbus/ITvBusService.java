package com.xyz.module.tvbus;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of TvbusService: start the TVBus server, play a channel, stop.
 */
public interface ITvBusService extends IInterface {
    void registerListener(String url, IPlayListener listener) throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void release() throws RemoteException;

    void play(String product, String username, String password, String doh, int maxRetries, long retryDelay,
              boolean delayStart, IStartListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ITvBusService {
        private static final String DESCRIPTOR = "com.xyz.module.tvbus.ITvBusService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvBusService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ITvBusService) {
                return (ITvBusService) local;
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
            if (code < 1 || code > 6) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1: registerListener(data.readString(), IPlayListener.Stub.asInterface(data.readStrongBinder())); break;
                case 2: pause(); break;
                case 3: stop(); break;
                case 4: {
                    boolean playing = isPlaying();
                    reply.writeNoException();
                    reply.writeInt(playing ? 1 : 0);
                    return true;
                }
                case 5: release(); break;
                default:
                    play(data.readString(), data.readString(), data.readString(), data.readString(), data.readInt(),
                            data.readLong(), data.readInt() != 0, IStartListener.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ITvBusService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the call; returns the reply's first int (the answer of isPlaying). */
            private int call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.dataAvail() > 0 ? reply.readInt() : 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerListener(String url, IPlayListener listener) throws RemoteException {
                Parcel data = start();
                data.writeString(url);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(1, data);
            }

            @Override
            public void pause() throws RemoteException {
                call(2, start());
            }

            @Override
            public void stop() throws RemoteException {
                call(3, start());
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                return call(4, start()) != 0;
            }

            @Override
            public void release() throws RemoteException {
                call(5, start());
            }

            @Override
            public void play(String product, String username, String password, String doh, int maxRetries,
                             long retryDelay, boolean delayStart, IStartListener listener) throws RemoteException {
                Parcel data = start();
                data.writeString(product);
                data.writeString(username);
                data.writeString(password);
                data.writeString(doh);
                data.writeInt(maxRetries);
                data.writeLong(retryDelay);
                data.writeInt(delayStart ? 1 : 0);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(6, data);
            }
        }
    }
}
