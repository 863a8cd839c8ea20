/*
 * Turns an opened push notification into a launch of MainActivity, passing the notification's
 * "uri" extra on as the "deeplink" extra that MainActivity reads in onCreate. Received and deleted
 * notifications, and any other action, cause no work.
 */
package com.obdevik.kidslevel1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * To receive push notification 
 * For deeplink
 */
public final class BrazeBroadcastReceiver extends BroadcastReceiver {
   public static final Companion companion = new Companion(null);
   private static final String TAG = BrazeBroadcastReceiver.class.getName();

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // The received action is skipped outright. Only the opened action starts an activity.
      if (!Intrinsics.areEqual(action, "com.braze.push.intent.NOTIFICATION_RECEIVED")) {
         if (Intrinsics.areEqual(action, "com.braze.push.intent.NOTIFICATION_OPENED")) {
            // The extra may be absent, in which case a null deeplink is passed on.
            String uri = intent.getStringExtra("uri");
            Intent myIntent = new Intent(context, MainActivity.class);
            myIntent.putExtra("deeplink", uri);
            // Needed because a receiver's context is not an activity, and starting an activity
            // from it requires a new task.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);
         } else if (Intrinsics.areEqual(action, "com.braze.push.intent.NOTIFICATION_DELETED")) {
            // nothing to do for a deleted notification
         }
      }
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
