/*
 * Robolectric tests of IReceiverService's binder plumbing, in which a plain Binder acts as a
 * service in another process so calls go through Parcels, while a Stub with its interface attached
 * covers the in-process case. They check that the Bundle and the int reply cross the Parcel, that
 * an exception written to the reply is thrown at the caller, and that asInterface returns a local
 * Stub as itself.
 */
package com.facebook.ppml.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IReceiverServiceTest {
    private static final String DESCRIPTOR = "com.facebook.ppml.receiver.IReceiverService";

    /** A service in another process: it reads transaction 1 as the interface writes it. */
    private static Binder remote(RuntimeException failure) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface throws when the caller did not write DESCRIPTOR first, so a
                // wrong token fails the transaction.
                data.enforceInterface(DESCRIPTOR);
                // A nonzero int flag means a Bundle follows, and any other code or a zero flag
                // leaves bundle null.
                Bundle bundle = code == 1 && data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                if (failure != null) {
                    reply.writeException(failure);
                } else {
                    reply.writeNoException();
                    // With count 21 the reply carries 42, the value the first test expects.
                    reply.writeInt(bundle.getInt("count") * 2);
                }
                return true;
            }
        };
    }

    @Test
    public void remoteCallMarshalsTheBundle() throws Exception {
        Binder binder = remote(null);
        IReceiverService service = IReceiverService.Stub.asInterface(binder);
        // The binder has no interface attached, so the test expects a separate proxy object.
        assertNotSame(binder, service);
        Bundle bundle = new Bundle();
        bundle.putInt("count", 21);
        assertEquals(42, service.q(bundle));
    }

    @Test
    public void remoteExceptionReachesTheCaller() {
        IReceiverService service = IReceiverService.Stub.asInterface(remote(new IllegalStateException("busy")));
        assertThrows(IllegalStateException.class, () -> service.q(new Bundle()));
    }

    @Test
    public void localServiceIsUsedDirectly() {
        IReceiverService.Stub local = new IReceiverService.Stub() {
            {
                // Attaching under DESCRIPTOR is what lets asInterface find this object as a local
                // interface.
                attachInterface(this, DESCRIPTOR);
            }

            @Override
            public int q(Bundle bundle) {
                return 7;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        assertSame(local, IReceiverService.Stub.asInterface(local));
    }
}
