/*
 * Declares a Binder interface whose two calls each take a string id and return another Binder
 * interface, IProxy or IPreloader. Stub is the service side and Proxy the client side: asInterface
 * hands a caller the service object itself when it lives in the same process, or else a Proxy that
 * writes the interface token and the id into a Parcel and transacts with code 1 or 2.
 * Stub.onTransact reads the same layout back, calls the matching method and writes the returned
 * object's binder into the reply. When the remote does not handle a code and Proxy.defaultImpl is
 * set, Proxy calls that object instead.
 */
package com.xyz.module.playproxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProxyService extends IInterface {
    IProxy getProxy(String str) throws RemoteException;

    IPreloader getPreloader(String str) throws RemoteException;


    abstract class Stub extends Binder implements IProxyService {
        private static class Proxy implements IProxyService {
            /**
             * Consulted only when transact returns false; while it is null, the reply is read as
             * usual.
             */
            public static IProxyService defaultImpl;
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public IProxy getProxy(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    // transact returns false when the remote did not handle the code; only then,
                    // with a default set, does the call go to the default. Otherwise readException
                    // rethrows any exception the service side wrote into the reply before the
                    // binder is read.
                    if (this.remote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // A null binder in the reply comes back as null from asInterface, so a
                        // service that returned null yields null here.
                        return com.xyz.module.playproxy.IProxy.Stub.asInterface(reply.readStrongBinder());
                    }
                    return Stub.getDefaultImpl().getProxy(id);
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public IPreloader getPreloader(String id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(id);
                    if (this.remote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return IPreloader.Stub.asInterface(reply.readStrongBinder());
                    }
                    return Stub.getDefaultImpl().getPreloader(id);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.xyz.module.playproxy.IProxyService";

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IProxyService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Any binder without a matching local object, such as one from another process, is
            // wrapped in a new Proxy on each call.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IProxyService)) {
                return new Proxy(iBinder);
            }
            return (IProxyService) queryLocalInterface;
        }

        public static IProxyService getDefaultImpl() {
            return Proxy.defaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Code 1 is getProxy and code 2 is getPreloader, matching what Proxy sends;
            // INTERFACE_TRANSACTION answers with the descriptor, and any other code goes to
            // Binder's default handling.
            if (code != 1) {
                if (code == 2) {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR, so
                    // the string id is read only after the token matches.
                    data.enforceInterface(DESCRIPTOR);
                    IPreloader preloader = getPreloader(data.readString());
                    reply.writeNoException();
                    // A null result is written as a null binder, which the client's asInterface
                    // turns back into null.
                    reply.writeStrongBinder(preloader != null ? preloader.asBinder() : null);
                    return true;
                } else if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            } else {
                data.enforceInterface(DESCRIPTOR);
                IProxy proxy = getProxy(data.readString());
                reply.writeNoException();
                reply.writeStrongBinder(proxy != null ? proxy.asBinder() : null);
                return true;
            }
        }
    }
}
