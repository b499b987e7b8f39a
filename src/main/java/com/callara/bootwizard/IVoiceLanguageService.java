/*
 * Defines a cross-process interface for reading the voice language, reading its display name and
 * setting it, with a Binder Stub for the serving side and a Proxy for callers. asInterface hands
 * callers the local object when the service lives in the same process, and otherwise wraps the
 * binder in a Proxy. Each Proxy call writes the interface token and any argument into a Parcel,
 * transacts with a numeric code and reads the reply. Stub.onTransact decodes the same code, checks
 * the token, calls the implementation and writes the result, so codes, token and field order must
 * agree on both sides.
 */
package com.callara.bootwizard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVoiceLanguageService extends IInterface {
    public abstract static class Stub extends Binder implements IVoiceLanguageService {
        /**
         * Sent as the interface token by every Proxy call, checked by enforceInterface, and
         * returned as-is for INTERFACE_TRANSACTION queries.
         */
        private static final String DESCRIPTOR = "com.callara.bootwizard.IVoiceLanguageService";
        /**
         * Transaction codes shared by Proxy and onTransact; a caller and a service built with
         * different numbers would dispatch to the wrong method.
         */
        static final int TRANSACTION_getLanguage = 1;
        static final int TRANSACTION_getLanguageName = 2;
        static final int TRANSACTION_setLanguage = 3;

        private static class Proxy implements IVoiceLanguageService {
            /**
             * Fallback used only when transact returns false; while it is null the proxy goes on
             * to read the reply instead.
             */
            public static IVoiceLanguageService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String getLanguage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code, and
                    // only then is the default implementation tried.
                    if (!this.mRemote.transact(TRANSACTION_getLanguage, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getLanguage();
                    }
                    // Rethrows an exception the service wrote; it must precede readString because
                    // the service writes the no-exception header before the value.
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getLanguageName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(TRANSACTION_getLanguageName, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getLanguageName();
                    }
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLanguage(String str) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The argument follows the token in the same order onTransact reads it back.
                    data.writeString(str);
                    if (!this.mRemote.transact(TRANSACTION_setLanguage, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setLanguage(str);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Registers this object as the local implementation so queryLocalInterface finds it
         * in-process and asInterface skips the Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null binder gives null; a same-process binder gives the implementation itself with no
         * parceling; anything else gets a new Proxy.
         */
        public static IVoiceLanguageService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IVoiceLanguageService)) ? new Proxy(iBinder) : (IVoiceLanguageService) queryLocalInterface;
        }

        public static IVoiceLanguageService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Dispatches on the code; codes other than the three defined here and
         * INTERFACE_TRANSACTION are passed to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == TRANSACTION_getLanguage) {
                // enforceInterface throws if the caller's token differs from DESCRIPTOR, so
                // mismatched clients never reach getLanguage.
                data.enforceInterface(DESCRIPTOR);
                String language = getLanguage();
                // The no-exception header is written before the value so the Proxy's readException
                // and readString line up.
                reply.writeNoException();
                reply.writeString(language);
                return true;
            } else if (code == TRANSACTION_getLanguageName) {
                data.enforceInterface(DESCRIPTOR);
                String languageName = getLanguageName();
                reply.writeNoException();
                reply.writeString(languageName);
                return true;
            } else if (code != TRANSACTION_setLanguage) {
                return super.onTransact(code, data, reply, flags);
            } else {
                data.enforceInterface(DESCRIPTOR);
                setLanguage(data.readString());
                reply.writeNoException();
                return true;
            }
        }
    }

    String getLanguage() throws RemoteException;

    String getLanguageName() throws RemoteException;

    void setLanguage(String str) throws RemoteException;
}
