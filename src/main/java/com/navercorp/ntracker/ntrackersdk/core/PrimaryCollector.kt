/*
 * Delivers queued tracking events to a collector endpoint on a single background thread.
 * startDelivery registers a connectivity callback, creates the scheduled executor and schedules a
 * DeliveryWorker, which reschedules itself at the end of a normal pass. Each pass waits on wakeUp
 * under lock until the persistent queue has entries and the network is connected. It then hands
 * batches to accept, which serializes them to a JSON array and sends a deflated request to url
 * plus path through transport. The lock, the wakeUp condition and the queue are fields that other
 * code can reach to signal new work.
 */
package com.navercorp.ntracker.ntrackersdk.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.text.TextUtils
import android.util.Log
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import com.navercorp.ntracker.ntrackersdk.core.DebugLog as Logger
import com.navercorp.ntracker.ntrackersdk.core.LogEntry.LogEntryFactory

class PrimaryCollector(
    @JvmField val context: Context?,
    val url: String,
    val transport: CollectorFactory?,
) {
    val path = "/event";

    /**
     * Guards wakeUp. The worker holds it while rechecking its condition and waiting, and a
     * ReentrantLock condition can only be signalled while this same lock is held.
     */
    @JvmField val lock = java.util.concurrent.locks.ReentrantLock()
    @JvmField val wakeUp = lock.newCondition()
    val networkCallback = NetworkStateListener(this)
    @JvmField val queue = PersistentEventQueue(context)
    /**
     * Stays null until startDelivery succeeds. Once it is non-null, later startDelivery calls do
     * nothing.
     */
    var executor: ScheduledExecutorService? = null

    fun registerNetworkCallback() {
        if (Logger.enabled) Log.d("NTracker.$TAG", "registerDefaultNetworkCallback")

        // With a null context this cast throws, and startDelivery catches that before the executor
        // is created.
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // From API 24 (N) the callback follows the system default network. Older versions instead
        // request any network with cellular or Wi-Fi transport.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
                networkCallback
            )
        }
    }

    /**
     * Scheduling is best effort: a null runnable, a missing or shut-down executor, or a rejected
     * schedule all return without running anything or telling the caller.
     */
    fun scheduleTask(runnable: Runnable?, delay: Long) {
        if (runnable == null) {
            return
        }

        if (executor == null || executor!!.isShutdown) {
            if (Logger.enabled) Log.d("NTracker.$TAG", "scheduleTask : executor is shutdown.")
            return
        }

        try {
            executor!!.schedule(runnable, delay, TimeUnit.MILLISECONDS)
        } catch (exception: Exception) {
        }
    }

    fun startDelivery() {
        try {
            if (executor != null) {
                if (Logger.enabled) Log.d("NTracker.$TAG", "delivery executor is not terminated")
                return
            }

            // Registration comes before executor creation, so a failure here leaves executor null
            // and a later startDelivery can try again.
            registerNetworkCallback()
            executor = Executors.newSingleThreadScheduledExecutor()
            // The first pass starts after one second.
            scheduleTask(DeliveryWorker(), 1000);
        } catch (exception: Exception) {
            return
        }

        if (Logger.enabled) Log.d("NTracker.$TAG", "event delivery started!")
    }

    /**
     * Runs only on the executor thread. The same instance reschedules itself, so backoff state
     * carries over from pass to pass.
     */
    inner class DeliveryWorker : Runnable, PersistentEventQueue.BatchConsumer {
        val backoff = TimeoutConfig();

        /**
         * Called by queue.consumeEntries with a batch. It returns normally only when the batch is
         * empty or the response isDone. A null or failed response throws RuntimeException back
         * into consumeEntries.
         */
        override fun accept(entries: ArrayList<LogEntry>) {
            val jsonArray = LogEntryFactory.toJsonArray(entries)

            // An empty array sends nothing and counts as success.
            if (jsonArray.length() == 0) {
                return
            }

            val content = try {
                jsonArray.toString()
            } catch (exception: Exception) {
                throw RuntimeException("failed to make content of event request", exception)
            }

            if (Logger.enabled) Log.d(
                "NTracker.$TAG",
                "send event request: $content"
            )

            val networkResponse = sendRequest(content);
            if (networkResponse != null) {
                if (networkResponse.isDone()) {
                    if (Logger.enabled) Log.d(
                        "NTracker.$TAG",
                        "sendRequest process success"
                    )
                } else {
                    val error = "sendRequest process failed : ${networkResponse.describe()}"
                    Log.e("NTracker.$TAG", error)
                    throw RuntimeException(networkResponse.describe())
                }
            } else {
                throw RuntimeException("networkResponse is null.")
            }
        }

        /**
         * Empty content is rejected before any request is built. The request is built and deflated
         * even when transport is null; in that case null is returned and accept throws.
         */
        private fun sendRequest(content: String?): HttpResponse? {
            val headers = NTrackerCore.instance.headers
            if (TextUtils.isEmpty(content)) {
                throw IllegalArgumentException("content")
            }
            val request = HttpRequest(url, path, headers, content)
            request.deflateRequestBody()

            val provider = transport?: return null
            return provider.execute(request)
        }

        override fun run() {
            // The non-null assertion relies on run being reached only through scheduleTask, which
            // requires a live executor.
            if (executor!!.isShutdown) {
                return
            }

            // The condition is rechecked after every wake-up, so a signal that arrives while the
            // queue is empty or the network is down just leads to another wait. It is checked again
            // under the lock before waiting, so a signal sent after the first check is not lost.
            while (true) {
                if (!queue.isEmpty && NetworkState.isConnected(context)) {
                    if (Logger.enabled) Log.d("NTracker.$TAG", ">>>>>>>> wake up <<<<<<<< ")
                    break;
                }

                if (Logger.enabled) Log.d("NTracker.$TAG",
                    ">>>>>>>> start wait [${queue.size()}] <<<<<<<<"
                )

                try {
                    lock.lockInterruptibly()
                    try {
                        if (queue.isEmpty || !NetworkState.isConnected(context)) wakeUp.await()
                    } finally {
                        lock.unlock()
                    }
                } catch (exception: InterruptedException) {
                    // An interrupt while waiting ends the worker without rescheduling it.
                    return
                }
            }

            // Covers a queue that emptied after the loop's check. The worker then polls again in
            // two seconds instead of consuming.
            if (queue.isEmpty) {
                if (Logger.enabled) Log.d("NTracker.$TAG",
                    ">>>>>>>> emtpy <<<<<<<< ")
                scheduleTask(this, 2000)
                return
            }

            // A normal pass is rescheduled after one second. backoff.reset() runs only when
            // consumeEntries returns without throwing.
            var delay: Long = 1000

            try {
                queue.consumeEntries(this)
                backoff.reset()
            } catch (exception: InterruptedException) {
                // retry with the current backoff delay, which grows for the next failure
                delay = backoff.forward()
            }

            scheduleTask(this, delay)
        }
    }

    companion object {
        private const val TAG = "h"
    }
}
