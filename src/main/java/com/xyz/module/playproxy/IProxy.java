/*
 * Binder plumbing for the play proxy's ten calls, each with a fixed transaction code from 1 to 10
 * shared by both sides. On the serving side, Stub.onTransact checks the token, reads the
 * arguments, calls the implementation, and writes an empty exception header followed by any
 * result. On the calling side, every Proxy method goes through call, which sends the parcel and
 * returns the reply positioned at the result. Booleans travel as an int, 1 or 0. startPlay carries
 * its callback as a binder, which the receiver wraps with IAgentCallback.Stub.asInterface.
 */
package com.xyz.module.playproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a play proxy (see ProxyDaemonService.AidlUdpProxy for what each call
 * carries there).
 */
public interface IProxy extends IInterface {
    String getVersion() throws RemoteException;

    int getProgress() throws RemoteException;

    void setMuted(boolean flag) throws RemoteException;

    void stop() throws RemoteException;

    String getPlayerInfo() throws RemoteException;

    boolean isPaused() throws RemoteException;

    void setLooping(boolean flag) throws RemoteException;

    boolean isBuffering() throws RemoteException;

    void startPlay(String url, IAgentCallback callback) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    abstract class Stub extends Binder implements IProxy {
        private static final String DESCRIPTOR = "com.xyz.module.playproxy.IProxy";
        /**
         * onTransact relies on these codes being contiguous. Its range check sends anything
         * outside 1..10 to the superclass, so only IS_PLAYING is left for the switch's default
         * branch.
         */
        static final int GET_VERSION = 1, GET_PROGRESS = 2, SET_MUTED = 3, STOP = 4, GET_PLAYER_INFO = 5,
                IS_PAUSED = 6, SET_LOOPING = 7, IS_BUFFERING = 8, START_PLAY = 9, IS_PLAYING = 10;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProxy asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IProxy ? (IProxy) local : new Proxy(iBinder);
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
            if (code < GET_VERSION || code > IS_PLAYING) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                // Getters write the exception header before the result, matching Proxy, which
                // calls readException and then reads the value.
                case GET_VERSION: { String r = getVersion(); reply.writeNoException(); reply.writeString(r); return true; }
                case GET_PROGRESS: { int r = getProgress(); reply.writeNoException(); reply.writeInt(r); return true; }
                case SET_MUTED: setMuted(data.readInt() != 0); break;
                case STOP: stop(); break;
                case GET_PLAYER_INFO: { String r = getPlayerInfo(); reply.writeNoException(); reply.writeString(r); return true; }
                case IS_PAUSED: { boolean r = isPaused(); reply.writeNoException(); reply.writeInt(r ? 1 : 0); return true; }
                case SET_LOOPING: setLooping(data.readInt() != 0); break;
                case IS_BUFFERING: { boolean r = isBuffering(); reply.writeNoException(); reply.writeInt(r ? 1 : 0); return true; }
                // A null binder in the parcel gives a null callback, because asInterface returns
                // null for it.
                case START_PLAY: startPlay(data.readString(), IAgentCallback.Stub.asInterface(data.readStrongBinder())); break;
                default: { boolean r = isPlaying(); reply.writeNoException(); reply.writeInt(r ? 1 : 0); return true; }
            }
            // Setters, stop and startPlay reach this point and reply with the header alone.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IProxy {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call whose arguments are written by args; returns the reply after its header. */
            private Parcel call(int code, ParcelWriter args) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (args != null) {
                        args.write(data);
                    }
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here and the exception rethrown, because no
                    // caller will receive the parcel to recycle it. On success it is handed out
                    // still open.
                    reply.recycle();
                    throw e;
                } finally {
                    // The request parcel is not needed once transact has returned, so it is
                    // recycled on both paths.
                    data.recycle();
                }
            }

            private interface ParcelWriter {
                void write(Parcel data);
            }

            /**
             * callString and callInt each read one value after the header and recycle the reply
             * whatever happens. For example, getProgress reads the int that Stub wrote with
             * reply.writeInt.
             */
            private String callString(int code) throws RemoteException {
                Parcel reply = call(code, null);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }

            private int callInt(int code) throws RemoteException {
                Parcel reply = call(code, null);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override public String getVersion() throws RemoteException { return callString(GET_VERSION); }

            @Override public int getProgress() throws RemoteException { return callInt(GET_PROGRESS); }

            /**
             * Calls with no result still get a reply from call, which they recycle at once. true
             * is sent as 1 and false as 0.
             */
            @Override public void setMuted(boolean flag) throws RemoteException { call(SET_MUTED, d -> d.writeInt(flag ? 1 : 0)).recycle(); }

            @Override public void stop() throws RemoteException { call(STOP, null).recycle(); }

            @Override public String getPlayerInfo() throws RemoteException { return callString(GET_PLAYER_INFO); }

            @Override public boolean isPaused() throws RemoteException { return callInt(IS_PAUSED) != 0; }

            @Override public void setLooping(boolean flag) throws RemoteException { call(SET_LOOPING, d -> d.writeInt(flag ? 1 : 0)).recycle(); }

            @Override public boolean isBuffering() throws RemoteException { return callInt(IS_BUFFERING) != 0; }

            @Override
            public void startPlay(String url, IAgentCallback callback) throws RemoteException {
                call(START_PLAY, d -> {
                    d.writeString(url);
                    // A null callback is sent as a null binder instead of calling asBinder on it.
                    d.writeStrongBinder(callback != null ? callback.asBinder() : null);
                }).recycle();
            }

            @Override public boolean isPlaying() throws RemoteException { return callInt(IS_PLAYING) != 0; }
        }
    }
}
