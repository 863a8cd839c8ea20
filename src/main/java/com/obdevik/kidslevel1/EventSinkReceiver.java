/*
 * Forwards each intent it is handed to the Flutter event stream as one string event. MainActivity
 * calls onReceive directly from onNewIntent rather than through system broadcasts.
 */
package com.obdevik.kidslevel1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

// receives push data
// push data send to flutter.
public final class EventSinkReceiver extends BroadcastReceiver {
    final EventChannel.EventSink sink;

    EventSinkReceiver(EventChannel.EventSink sink) {
        this.sink = sink;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String paramValue;

        // A "deeplink" extra wins over the intent's data URI. Either one may be null, and a null
        // is still sent to the sink.
        if (intent.hasExtra("deeplink")) {
            paramValue = intent.getStringExtra("deeplink");
        } else {
            paramValue = intent.getDataString();
        }

        sink.success(paramValue);
    }
}
