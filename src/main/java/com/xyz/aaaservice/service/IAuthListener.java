/*
 * Carries auth-listener calls across Binder in the same way as IAAAService. asInterface gives the
 * listener object itself in its own process, or a Proxy otherwise. Each Proxy method writes the
 * interface token and its argument, makes a two-way transact and reads the reply. onTransact on
 * the listener's side checks the token and reads the arguments in the same order. onAuthResult
 * sends one string and gets no result back; tag sends no argument and reads one string.
 */
package com.xyz.aaaservice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of an auth listener: the AAA service hands it each auth result (a Base64
 * string of a serialized AuthResult) and asks for its tag.
 */
public interface IAuthListener extends IInterface {
    void onAuthResult(String authResult) throws RemoteException;

    String tag() throws RemoteException;

    abstract class Stub extends Binder implements IAuthListener {
        /**
         * Checked by enforceInterface on each call and used by attachInterface, so it must match
         * on both sides.
         */
        private static final String DESCRIPTOR = "com.xyz.aaaservice.service.IAuthListener";
        static final int TRANSACTION_onAuthResult = 1;
        static final int TRANSACTION_tag = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAuthListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IAuthListener) {
                return (IAuthListener) local;
            }
            return new Proxy(iBinder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each known code checks the token before reading, and unknown codes fall through to
            // Binder's own handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onAuthResult:
                    data.enforceInterface(DESCRIPTOR);
                    onAuthResult(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_tag:
                    data.enforceInterface(DESCRIPTOR);
                    String tag = tag();
                    // The exception header goes first, because the Proxy calls readException
                    // before readString.
                    reply.writeNoException();
                    reply.writeString(tag);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IAuthListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onAuthResult(String authResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(authResult);
                    // With flags 0 the caller blocks until the listener's onAuthResult has
                    // returned.
                    remote.transact(TRANSACTION_onAuthResult, data, reply, 0);
                    // Rethrows an exception that the listener's side recorded in the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled whether or not transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String tag() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_tag, data, reply, 0);
                    reply.readException();
                    // The string must be read before finally recycles the reply.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
