/*
 * Carries the AAA service's calls across Binder. A caller gets an IAAAService from asInterface: in
 * the same process this is the service object itself, and otherwise it is a Proxy that packs each
 * call into a Parcel. The Proxy writes the interface token, then the product code or tag, then the
 * listener binder for registerListener. The Stub's onTransact reads these back in the same order
 * and runs the matching method. Both sides must agree on the transaction numbers 1 to 7 and on
 * this order, and only getAuthInfo returns a string in the reply.
 */
package com.xyz.aaaservice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the launcher program's AAA service: log a product in or out, register an
 * auth listener per product, read the last auth info (a Base64 string of a serialized AuthResult).
 */
public interface IAAAService extends IInterface {
    void login(String productCode) throws RemoteException;

    void logout(String productCode) throws RemoteException;

    void reset() throws RemoteException;

    void setConfig(String tag) throws RemoteException;

    void registerListener(String productCode, IAuthListener listener) throws RemoteException;

    void disconnect() throws RemoteException;

    String getAuthInfo(String productCode) throws RemoteException;

    abstract class Stub extends Binder implements IAAAService {
        /**
         * Sent as the first item of each call and checked by enforceInterface, so a Parcel meant
         * for another interface is refused. It is also the key under which attachInterface
         * registers the local object.
         */
        private static final String DESCRIPTOR = "com.xyz.aaaservice.service.IAAAService";
        /**
         * Both sides must use the same numbers, and they must stay contiguous, because onTransact
         * hands anything outside login to getAuthInfo to Binder.
         */
        static final int TRANSACTION_login = 1;
        static final int TRANSACTION_logout = 2;
        static final int TRANSACTION_reset = 3;
        static final int TRANSACTION_setConfig = 4;
        static final int TRANSACTION_registerListener = 5;
        static final int TRANSACTION_disconnect = 6;
        static final int TRANSACTION_getAuthInfo = 7;

        public Stub() {
            // Lets queryLocalInterface find this object, so asInterface in the same process
            // returns it and skips marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAAAService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAAAService) {
                return (IAAAService) local;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The platform's descriptor query is answered without reading an interface token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Because this range check runs first, the default case of the switch below can only
            // be getAuthInfo.
            if (code < TRANSACTION_login || code > TRANSACTION_getAuthInfo) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String result = null;
            switch (code) {
                case TRANSACTION_login: login(data.readString()); break;
                case TRANSACTION_logout: logout(data.readString()); break;
                case TRANSACTION_reset: reset(); break;
                case TRANSACTION_setConfig: setConfig(data.readString()); break;
                case TRANSACTION_registerListener:
                    // A null binder gives a null listener, since asInterface returns null for it.
                    registerListener(data.readString(), IAuthListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_disconnect: disconnect(); break;
                default: result = getAuthInfo(data.readString()); break;
            }
            // The exception header comes before the result, matching the Proxy's readException
            // followed by readString.
            reply.writeNoException();
            if (code == TRANSACTION_getAuthInfo) {
                reply.writeString(result);
            }
            return true;
        }

        private static class Proxy implements IAAAService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Sends one call: the token, then an optional string and an optional binder. */
            private Parcel call(int code, String arg, IInterface binderArg, boolean withBinder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Every call except reset and disconnect writes a string, even when arg is
                    // null, so that onTransact's readString stays aligned.
                    if (code != TRANSACTION_reset && code != TRANSACTION_disconnect) {
                        data.writeString(arg);
                    }
                    if (withBinder) {
                        // Written after the string because onTransact reads the product code
                        // first.
                        data.writeStrongBinder(binderArg != null ? binderArg.asBinder() : null);
                    }
                    // Flags 0 makes a two-way call, so this thread waits for the reply.
                    remote.transact(code, data, reply, 0);
                    // Rethrows any exception that the remote side recorded in the reply, before
                    // the caller reads a result.
                    reply.readException();
                    // The caller owns the returned reply and must recycle it.
                    return reply;
                } catch (RuntimeException | RemoteException e) {
                    // On failure nobody receives the reply, so it is recycled here; data is
                    // recycled in every case.
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private void callVoid(int code, String arg) throws RemoteException {
                call(code, arg, null, false).recycle();
            }

            @Override public void login(String productCode) throws RemoteException { callVoid(TRANSACTION_login, productCode); }

            @Override public void logout(String productCode) throws RemoteException { callVoid(TRANSACTION_logout, productCode); }

            @Override public void reset() throws RemoteException { callVoid(TRANSACTION_reset, null); }

            @Override public void setConfig(String tag) throws RemoteException { callVoid(TRANSACTION_setConfig, tag); }

            @Override
            public void registerListener(String productCode, IAuthListener listener) throws RemoteException {
                call(TRANSACTION_registerListener, productCode, listener, true).recycle();
            }

            @Override public void disconnect() throws RemoteException { callVoid(TRANSACTION_disconnect, null); }

            @Override
            public String getAuthInfo(String productCode) throws RemoteException {
                // The string is read before the reply is recycled, and finally recycles it even
                // when readString throws.
                Parcel reply = call(TRANSACTION_getAuthInfo, productCode, null, false);
                try {
                    return reply.readString();
                } finally {
                    reply.recycle();
                }
            }
        }
    }
}
