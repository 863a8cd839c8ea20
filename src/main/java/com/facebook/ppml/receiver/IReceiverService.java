/*
 * Client side of a Binder interface with one call, q, which sends a Bundle to another component
 * and gets an int back. Stub.asInterface turns an IBinder into an IReceiverService. It returns the
 * local object when the binder lives in this process and implements the interface, and otherwise a
 * Proxy that packs each call into Parcels. The same descriptor string is used for the local lookup
 * and as the token on every outgoing call.
 */
package com.facebook.ppml.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReceiverService extends IInterface {
    int q(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IReceiverService {
        /**
         * A null binder gives null, and no Proxy is made for it.
         */
        public static IReceiverService asInterface(IBinder binder) {
            IReceiverService service;
            if(binder == null) {
                service = null;
            }
            else {
                IInterface local = binder.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
                if(local instanceof IReceiverService) {
                    service = (IReceiverService) local;
                }
                else {
                    service = new Proxy(binder);
                }
            }

            return service;
        }

        private static class Proxy implements IReceiverService {
            /**
             * Read through Stub.getDefaultImpl. When set, it answers q calls whose transact
             * returns false.
             */
            public static IReceiverService sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                super();
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public int q(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                    // The leading int tells the reader whether a Bundle follows: 1 followed by the
                    // Bundle's contents, or 0 alone for a null Bundle.
                    if(bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }

                    // Transaction code 1 identifies q. A false return falls back to the default
                    // implementation only if one is set; otherwise the reply is still read.
                    if(!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().q(bundle);
                    }

                    // Rethrows any exception the remote side wrote into the reply, before the int
                    // result is read.
                    reply.readException();
                    return reply.readInt();
                }
                finally {
                    // Both Parcels go back to the pool on every path, including the early return
                    // and thrown exceptions.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static IReceiverService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

}
