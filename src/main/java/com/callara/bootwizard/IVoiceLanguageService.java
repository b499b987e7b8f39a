package com.callara.bootwizard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for reading and setting a language across processes. Transaction codes 1 to 3
 * must match on the proxy and stub sides.
 */
public interface IVoiceLanguageService extends IInterface {
    public abstract static class Stub extends Binder implements IVoiceLanguageService {
        private static final String DESCRIPTOR = "com.callara.bootwizard.IVoiceLanguageService";
        static final int TRANSACTION_getLanguage = 1;
        static final int TRANSACTION_getLanguageName = 2;
        static final int TRANSACTION_setLanguage = 3;

        /**
         * Client-side proxy that marshals each call into a Parcel and sends it over the remote
         * binder.
         */
        private static class Proxy implements IVoiceLanguageService {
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
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // If the remote side does not handle the call and a default implementation is
                    // set, the call goes to that implementation; otherwise the reply is read.
                    if (!this.mRemote.transact(1, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getLanguage();
                    }
                    // Rethrows any exception the remote side wrote before it wrote the result.
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    // Both parcels come from a pool and are recycled on every path, including
                    // thrown exceptions.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getLanguageName() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(2, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getLanguageName();
                    }
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public void setLanguage(String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // The argument follows the interface token, matching the read order in
                    // onTransact.
                    obtain.writeString(str);
                    if (!this.mRemote.transact(3, obtain, obtain2, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setLanguage(str);
                        return;
                    }
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object so asInterface in the same process returns it directly instead
            // of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IVoiceLanguageService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Same-process callers get the local object; all others get a Proxy over the binder.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IVoiceLanguageService)) ? new Proxy(iBinder) : (IVoiceLanguageService) queryLocalInterface;
        }

        /**
         * Returns null unless Proxy.sDefaultImpl has been assigned.
         */
        public static IVoiceLanguageService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Server-side dispatch. Each branch checks the interface token, runs the method, then
         * writes no-exception before any result, because the proxy reads in that order.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i == INTERFACE_TRANSACTION) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i == TRANSACTION_getLanguage) {
                parcel.enforceInterface(DESCRIPTOR);
                String language = getLanguage();
                parcel2.writeNoException();
                parcel2.writeString(language);
                return true;
            } else if (i == TRANSACTION_getLanguageName) {
                parcel.enforceInterface(DESCRIPTOR);
                String languageName = getLanguageName();
                parcel2.writeNoException();
                parcel2.writeString(languageName);
                return true;
            } else if (i != TRANSACTION_setLanguage) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                parcel.enforceInterface(DESCRIPTOR);
                setLanguage(parcel.readString());
                parcel2.writeNoException();
                return true;
            }
        }
    }

    String getLanguage() throws RemoteException;

    String getLanguageName() throws RemoteException;

    void setLanguage(String str) throws RemoteException;
}
