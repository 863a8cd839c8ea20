/*
 * Records the result of one collector request: either a status code with body text, or an
 * exception that prevented a response. describe gives a log line for either form. isDone decides
 * whether the request counts as finished.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.util.Log;

import java.net.HttpURLConnection;
import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class HttpResponse {
    public static final String tag = Reflection.getOrCreateKotlinClass(HttpResponse.class).getSimpleName();
    public final int statusCode;
    public final String responseBody;
    public final Exception error;

    /**
     * Both networkRequest and headerFields must be non-null, but neither is stored.
     */
    public HttpResponse(HttpRequest networkRequest, int statusCode, LinkedHashMap headerFields, String responseBody) {
        Intrinsics.checkNotNullParameter(networkRequest, "networkRequest");
        Intrinsics.checkNotNullParameter(headerFields, "headerFields");

        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.error = null;
    }

    /**
     * Failure form: status 0 and no body, so describe and isDone rely only on the error.
     */
    public HttpResponse(HttpRequest networkRequest, Exception error) {
        Intrinsics.checkNotNullParameter(networkRequest, "networkRequest");
        Intrinsics.checkNotNullParameter(error, "error");

        this.statusCode = 0;
        this.responseBody = null;
        this.error = error;
    }

    public final String describe() {
        // A set error takes precedence over the status in the message.
        if (this.error != null) {
            return this.error.toString();
        }

        StringBuilder sb = new StringBuilder(128);
        sb.append("[HttpError] statusCode = " + statusCode);
        if (this.responseBody != null) {
            sb.append(", responseBody : " + responseBody);
        }

        return sb.toString();
    }

    /**
     * A set error always yields false. A 2xx, 400 or 413 status yields true: the request is done
     * and is not sent again.
     */
    public final boolean isDone() {
        boolean errorOccurred = this.error != null;

        // Trace: 204 skips the switch and returns true; 400 or 413 break out and return true; 503
        // hits default and returns false; a set error skips the switch and returns false.
        if (!errorOccurred && (this.statusCode < 200 || this.statusCode >= 300)) {
            switch (this.statusCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    if (DebugLog.enabled) {
                        Log.w("NTracker." + tag, "bad request status received. some of event data may corrupted. do not resend.; statusCode = " + this.statusCode);
                    }
                    break;
                case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                    if (DebugLog.enabled) {
                        Log.w("NTracker." + tag, "payload too large. ignore retry.; statusCode = " + this.statusCode);
                    }
                    break;
                default:
                    if (DebugLog.enabled) {
                        Log.d("NTracker." + tag, "[HttpError] statusCode = " + this.statusCode + " responseMessage : " +  this.responseBody);
                    }
                    return false;
            }
        }

        return !errorOccurred;
    }
}
