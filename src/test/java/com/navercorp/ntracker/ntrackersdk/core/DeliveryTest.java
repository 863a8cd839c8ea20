/*
 * Robolectric tests of the tracker's delivery path against a local collector server started for
 * each test. They cover events offered to the dispatcher reaching the server, the persistent
 * queue's batching, restore and wipe rules, which HTTP outcomes count as done, retry of a failed
 * batch, the growing retry delay, and heartbeat replies becoming the stored sampling info.
 * NTracker.instance is cleared before and after each test so no instance carries over.
 */
package com.navercorp.ntracker.ntrackersdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.navercorp.ntracker.ntrackersdk.NTrackerExt;
import com.obdevik.kidslevel1.AppRunner;

import collector.CollectorServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class DeliveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CollectorServer collector;

    @Before
    public void start() throws IOException {
        NTracker.instance = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        NTrackerExt.configure(app, "site-01");
        // The body given here is what the heartbeat test later expects to find stored as sampling
        // info.
        collector = CollectorServer.start(0, 200, "{\"samplingRate\":30}");
    }

    @After
    public void stop() {
        collector.server.stop(0);
        NTracker.instance = null;
    }

    private String url() {
        return "http://127.0.0.1:" + collector.port() + "/nlog/sdk/v1/site-01";
    }

    private static Event event(String name) {
        // Events differ only by conv_type, which is the text the tests look for in the posted
        // bodies.
        return new Event(NTrackerCore.instance, Map.of("type", "custom.conversion", "conv_type", name), null, false, false, 252);
    }

    /**
     * Polls every 50 ms for at most 200 rounds, about ten seconds, and on timeout still returns
     * everything received, so a failed assertion prints what arrived.
     */
    private static String received(CollectorServer collector, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String all = String.join("\n", collector.received);
            if (all.contains(text)) {
                return all;
            }
            Thread.sleep(50);
        }
        return String.join("\n", collector.received);
    }

    @Test
    public void dispatcherStoresEventsAndTheWorkerPostsThem() throws Exception {
        PrimaryCollector sender = new PrimaryCollector(app, url(), new DefaultCollectorFactory());
        EventDispatcher dispatcher = new EventDispatcher(app, sender);
        sender.startDelivery();
        dispatcher.start();
        dispatcher.logChannel.offer(event("first"));
        dispatcher.logChannel.offer(event("second"));

        // Waiting for the later event, then checking the earlier one and the 'event [' prefix,
        // covers both offers.
        String posted = received(collector, "\"second\"");
        assertTrue(posted, posted.startsWith("event [") && posted.contains("\"conv_type\":\"first\""));
        // Rows may be removed just after the post is answered, so the test polls for about five
        // seconds.
        for (int i = 0; i < 100 && sender.queue.database.size() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, sender.queue.database.size());
    }

    @Test
    public void batchesHoldAtMostFifty() throws Exception {
        PersistentEventQueue queue = new PersistentEventQueue(app);
        // The 120 entries are expected to drain as 50, 50 and 20, one batch for each
        // consumeEntries call.
        for (int i = 0; i < 120; i++) {
            queue.enqueue(event("e" + i).toBytes());
        }
        List<Integer> sizes = new ArrayList<>();
        while (!queue.isEmpty()) {
            queue.consumeEntries(batch -> sizes.add(batch.size()));
        }
        assertEquals(List.of(50, 50, 20), sizes);
        assertEquals(0, queue.database.size());
    }

    @Test
    public void successBadRequestAndTooLargeCountAsDone() {
        HttpRequest request = new HttpRequest("http://127.0.0.1", "/event", null, "[]");
        // Besides 2xx, the client errors 400 and 413 are expected to count as done, while 404 is
        // not.
        for (int status : new int[]{200, 204, 400, 413}) {
            assertTrue(new HttpResponse(request, status, new LinkedHashMap(), "").isDone());
        }
        for (int status : new int[]{199, 404, 500}) {
            assertFalse(new HttpResponse(request, status, new LinkedHashMap(), "").isDone());
        }
        assertFalse(new HttpResponse(request, new IOException("refused")).isDone());
    }

    @Test
    public void failedBatchGoesBackMarkedForRetry() throws Exception {
        PrimaryCollector sender = new PrimaryCollector(app, url(), new DefaultCollectorFactory());
        PersistentEventQueue queue = sender.queue;
        queue.enqueue(event("a").toBytes());
        queue.enqueue(event("b").toBytes());
        collector.status = 500;
        // With status 500 the worker is expected to end the pass by throwing InterruptedException,
        // leaving both entries queued and stored, with the first marked for retry.
        assertThrows(InterruptedException.class, () -> queue.consumeEntries(sender.new DeliveryWorker()));
        assertEquals(2, queue.size());
        assertTrue(queue.pendingEntries.getFirst().retry);
        assertEquals(2, queue.database.size());

        collector.status = 200;
        // Once the server returns 200, the second body received is expected to carry nlog_retry 1
        // for event a.
        queue.consumeEntries(sender.new DeliveryWorker());
        String posted = collector.received.get(1);
        assertTrue(posted, posted.contains("\"conv_type\":\"a\"") && posted.contains("\"nlog_retry\":1"));
        assertEquals(0, queue.database.size());
    }

    @Test
    public void retryDelayGrowsUntilReset() {
        TimeoutConfig backoff = new TimeoutConfig();
        // Each forward() doubles the delay from 5000 until reset() restarts it.
        assertEquals(5000, backoff.forward());
        assertEquals(10000, backoff.forward());
        assertEquals(20000, backoff.forward());
        backoff.reset();
        assertEquals(5000, backoff.forward());
    }

    @Test
    public void storedRowsComeBackAfterRestartTrimmedToTheQueryLimit() throws Exception {
        PersistentEventQueue before = new PersistentEventQueue(app);
        for (int i = 1; i <= 5; i++) {
            before.enqueue(("{\"n\":" + i + "}").getBytes());
        }
        PersistentEventQueue restarted = new PersistentEventQueue(app);
        // With queryLimit 3 only three of the five rows come back and the first is n=3, so the
        // oldest rows are the ones left out.
        restarted.database.queryLimit = 3;
        restarted.restoreEntries();
        assertEquals(3, restarted.size());
        assertEquals("{\"n\":3}", restarted.pendingEntries.getFirst().payload);
    }

    @Test
    public void moreThan8192StoredRowsAreWiped() {
        EventStore store = new PersistentEventQueue(app).database;
        // Inserts 8193 rows directly, one past 8192, without going through the queue.
        store.dbHelper.getWritableDatabase().execSQL("WITH RECURSIVE c(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM c"
                + " WHERE x < 8193) INSERT INTO NTRACKER_EVENTS (TIMESTAMP, JSONDATA) SELECT x, 'e30=' FROM c");
        // Opening a new queue over those rows is expected to wipe them, leaving only the one
        // enqueued row.
        PersistentEventQueue restarted = new PersistentEventQueue(app);
        restarted.enqueue("{\"n\":1}".getBytes());
        assertEquals(1, restarted.size());
        assertEquals(1, store.size());
    }

    @Test
    public void heartbeatAnswerIsTheNextSamplingInfo() throws Exception {
        HeartbeatScheduler heartbeat = new HeartbeatScheduler(app, url(), new DefaultCollectorFactory());
        // The first heartbeat's reply is the body set in start(), which is stored as sampling info
        // with rate 30.
        heartbeat.sendHeartbeat();
        assertTrue(collector.received.get(0).contains("\"type\":\"heartbeat\""));
        assertEquals("{\"samplingRate\":30}", NTrackerPrefs.getSamplingInfo());
        assertEquals(30, new SamplingConfig(0).samplingRate);

        // Replacing the stored info with rate 50 shows whether a failed reply overwrites it, and
        // after 400 and 500 it is expected to stay.
        NTrackerPrefs.sharedPreferences.edit().putString("NTracker_SamplingInfo", "{\"samplingRate\":50}").commit();
        for (int status : new int[]{400, 500}) {
            collector.status = status;
            heartbeat.sendHeartbeat();
            assertEquals("{\"samplingRate\":50}", NTrackerPrefs.getSamplingInfo());
        }
        // One request from the first heartbeat and one for each failing status make three.
        assertEquals(3, collector.received.size());
    }
}
