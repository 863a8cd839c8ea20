/*
 * Looks up the device advertising id by binding to the Google Play services advertising id service
 * and sending raw Parcel transactions to its binder. getAdInfo binds with a fresh
 * AdServiceConnection. That connection's onServiceConnected hands the binder over through a
 * one-slot blocking queue, which the calling thread waits on. The call must run off the main
 * thread. It returns null when the context is null, the com.android.vending package is missing,
 * the bind fails or any step throws, and it releases the binding in a finally block once the
 * transactions end.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

import kotlin.jvm.internal.Intrinsics;

public final class AdvertisingIdProvider {
    public static final AdvertisingIdProvider instance = new AdvertisingIdProvider();

    public static final String tag = AdvertisingIdProvider.class.getSimpleName();

    public static final String gmsPackage = "com.google.android.gms";
    public static final String adIdServiceAction = gmsPackage + ".ads.identifier.service.START";
    public static final String adIdInterface = gmsPackage + ".ads.identifier.internal.IAdvertisingIdService";
    public static final String vendingPackage = "com.android.vending";

    /**
     * Result holder; the id is never null, since the constructor checks it, and it is empty when
     * the service reported the all-zero id.
     */
    public static final class AdInfo {
        public final String id;

        public AdInfo(String id) {
            Intrinsics.checkNotNullParameter(id, "id");
            this.id = id;
        }
    }

    /**
     * Runs three binder transactions in sequence on the bound service; only when all three finish
     * without throwing is an AdInfo built, otherwise null is returned.
     */
    public static AdInfo getAdInfo(Context context) {
        AdInfo adInfo;
        if (context == null) {
            adInfo = null;
        } else {
            // Thrown before the try block below, so this exception reaches the caller instead of
            // turning into a null result.
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                throw new IllegalStateException("Cannot be called from the main thread");
            }

            try {
                // Existence check only: any exception, such as the package not being installed,
                // logs and returns null before any bind is attempted.
                context.getPackageManager().getPackageInfo(vendingPackage, 0);
            } catch (Exception exception) {
                Log.e("NTracker." + tag, vendingPackage + " is not exist. " + exception.getMessage());
                return null;
            }

            AdvertisingIdProvider.AdServiceConnection connection = new AdvertisingIdProvider.AdServiceConnection();
            Intent intent = new Intent(adIdServiceAction);
            // Restricting the intent to the gms package makes it explicit, which bindService
            // requires on current Android versions.
            intent.setPackage(gmsPackage);

            adInfo = null;
            try {
                // BIND_AUTO_CREATE starts the service if needed; a false return skips all
                // transactions and the unbind, leaving adInfo null.
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    try {
                        if (connection.bound) {
                            throw new IllegalStateException();
                        }
                        connection.bound = true;
                        // Blocks with no time limit until onServiceConnected queues the binder; an
                        // interrupt throws InterruptedException, which the outer catch turns into
                        // null.
                        IBinder binder = connection.queue.take();
                        Intrinsics.checkNotNullExpressionValue(binder, "this.queue.take()");
                        Intrinsics.checkNotNullParameter(binder, "binder");

                        String adId;

                        Parcel dataParcel = Parcel.obtain();
                        Intrinsics.checkNotNullExpressionValue(dataParcel, "obtain()");
                        Parcel replyParcel = Parcel.obtain();
                        Intrinsics.checkNotNullExpressionValue(replyParcel, "obtain()");
                        try {
                            // Each transaction writes the interface token first, and readException
                            // rethrows any error the service reported before the reply is read.
                            dataParcel.writeInterfaceToken(adIdInterface);
                            binder.transact(1, dataParcel, replyParcel, 0);
                            replyParcel.readException();
                            // String.valueOf turns a null reply into the text "null", so adId
                            // itself is never null here.
                            adId = String.valueOf(replyParcel.readString());
                        } finally {
                            replyParcel.recycle();
                            dataParcel.recycle();
                        }
                        // For the all-zero reply the id becomes empty and the second transaction
                        // is skipped.
                        if (adId.equals("00000000-0000-0000-0000-000000000000")) {
                            adId = "";
                        } else {
                            String adIdNoTrack;
                            // Otherwise the same code-1 transaction is sent again on fresh
                            // parcels, and its reply replaces adId.
                            dataParcel = Parcel.obtain();
                            Intrinsics.checkNotNullExpressionValue(dataParcel, "obtain()");
                            replyParcel = Parcel.obtain();
                            Intrinsics.checkNotNullExpressionValue(replyParcel, "obtain()");
                            try {
                                dataParcel.writeInterfaceToken(adIdInterface);
                                binder.transact(1, dataParcel, replyParcel, 0);
                                replyParcel.readException();
                                adIdNoTrack = String.valueOf(replyParcel.readString());
                            } finally {
                                replyParcel.recycle();
                                dataParcel.recycle();
                            }

                            adId = adIdNoTrack;
                        }

                        // Runs on both branches; the int reply is read and discarded, but a
                        // failure here still drops the id already read, because adInfo stays null.
                        dataParcel = Parcel.obtain();
                        Intrinsics.checkNotNullExpressionValue(dataParcel, "obtain()");
                        replyParcel = Parcel.obtain();
                        Intrinsics.checkNotNullExpressionValue(replyParcel, "obtain()");
                        try {
                            dataParcel.writeInterfaceToken(adIdInterface);
                            dataParcel.writeInt(1);
                            binder.transact(2, dataParcel, replyParcel, 0);
                            replyParcel.readException();
                            replyParcel.readInt();
                        } finally {
                            replyParcel.recycle();
                            dataParcel.recycle();
                        }

                        adInfo = new AdvertisingIdProvider.AdInfo(adId);
                    } finally {
                        // Unbinding in finally releases the service whether the transactions
                        // succeed or throw; any exception still reaches the outer catch.
                        context.unbindService(connection);
                    }
                }
            } catch (Exception ignored) {
                // Any failure from binding, waiting or a transaction ends as a null result rather
                // than an exception.
                adInfo = null;
            }
        }

        return adInfo;
    }

    /**
     * Single-use bridge from the binder thread that delivers onServiceConnected to the thread
     * blocked in getAdInfo.
     */
    public static final class AdServiceConnection implements ServiceConnection {
        public boolean bound;
        /**
         * Capacity one: the first binder fills the slot and getAdInfo takes it out.
         */
        public final LinkedBlockingQueue<IBinder> queue = new LinkedBlockingQueue<>(1);

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(service, "service");
            try {
                // put would block if the slot were still full; on interrupt the binder is dropped
                // and never queued.
                this.queue.put(service);
            } catch (InterruptedException interruptedException) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Does nothing, so a binder already taken stays in use until its transactions fail.
            Intrinsics.checkNotNullParameter(name, "name");
        }
    }
}
