/*
 * Holds one queued log payload and turns batches of them into a JSON array for sending.
 * LogEntryFactory rejects empty or oversized payloads before an entry exists. toJsonArray parses
 * each payload, stamps it with the send time and, for retried entries, tags every event. Entries
 * whose payload is not a usable JSON object are flagged invalid so that later batches skip them.
 */
package com.navercorp.ntracker.ntrackersdk.core

import java.nio.charset.Charset
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max
import com.navercorp.ntracker.ntrackersdk.core.DebugLog as Logger

/**
 * rowId and invalid are volatile so a write from one thread is seen by others; retry is not.
 */
class LogEntry(@JvmField val timestamp: Long, @JvmField val payload: String, @JvmField @Volatile var rowId: Long, @JvmField var retry: Boolean) {

    @JvmField
    @Volatile
    var invalid: Boolean = false

    object LogEntryFactory {
        @JvmStatic
        fun create(timestamp: Long, payload: String, rowId: Long, retry: Boolean): LogEntry? {
            if (payload.isEmpty()) {
                if (Logger.enabled) Logger.d(TAG, "data is empty.")
                return null
            }

            // This limit counts characters, while fromBytes checks the same 102400 limit against
            // the byte length first.
            if (payload.length > maxLogEntrySize) {
                if (Logger.enabled) Logger.d(TAG, "bytes is too long.")
                return null
            }

            return LogEntry(timestamp, payload, rowId, retry)
        }
        
        @JvmStatic
        fun fromBytes(bytes: ByteArray?): LogEntry? {
            if (bytes == null) {
                if (Logger.enabled) Logger.d(TAG, "bytes is null.")
                return null
            }

            if (bytes.size > maxLogEntrySize) {
                if (Logger.enabled) Logger.d(TAG, "bytes is too long.")
                return null
            }

            // Entries built from bytes take the current time, rowId -1 and retry false.
            return create(System.currentTimeMillis(), String(bytes, CHARSET), -1, false)
        }


        fun toJsonArray(entries: ArrayList<LogEntry>): JSONArray {
            val evtsArray = JSONArray()
            
            // One send time is shared by every object in the batch and is never below 2222222222.
            val current = max(System.currentTimeMillis(), 2222222222)
            loop@ for (entry in entries) {
                // Entries flagged by an earlier call stay out of every later array.
                if (entry.invalid) continue
                try {
                    val jsonLog = JSONObject(entry.payload)
                    // An empty object such as "{}" carries nothing to send, so it is flagged
                    // rather than added.
                    if (jsonLog.length() > 0) {
                        jsonLog.put("send_ts", current)
                        if (entry.retry) {
                            // A payload without an "evts" array throws here and is flagged invalid
                            // by the catch, so nothing of it is sent.
                            val evts = jsonLog["evts"] as JSONArray
                            for (i in 0 until evts.length()) {
                                evts.getJSONObject(i).put("nlog_retry", 1)
                            }
                        }
                        evtsArray.put(jsonLog)
                    } else {
                        entry.invalid = true
                        Logger.e(TAG, "entry object is invalid.")
                        continue@loop
                    }
                } catch (e: Exception) {
                    entry.invalid = true
                    if (Logger.enabled) Logger.w(
                        TAG,
                        "invalid bytes of event received. ignore it.",
                        e
                    )
                }
            }

            if (Logger.enabled) Logger.d(TAG, "toJSONArray : ${evtsArray.length()}")
            
            return evtsArray
        }
    }

    companion object {
        private val CHARSET: Charset = Charset.forName("utf-8")
        private const val TAG: String = "g"
        private const val maxLogEntrySize = 102400
    }
}
