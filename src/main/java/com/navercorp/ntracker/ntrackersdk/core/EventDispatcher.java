/*
 * Moves events from a bounded in-memory channel into the collector's persistent queue on one
 * background thread. It wakes the collector thread when an event asks to be sent and the device is
 * online. Producers put Event objects into logChannel, and start() launches DispatcherTask once.
 * The task blocks on take(), stores each event's bytes through service.queue.enqueue and signals
 * service.wakeUp under service.lock. The first event taken also triggers
 * NTrackerCore.instance.updateAdid().
 */
package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventDispatcher {
    public final ArrayBlockingQueue<Event> logChannel;

    public final PrimaryCollector service;
    public ExecutorService executor;
    public boolean started;

    public EventDispatcher(Context context, PrimaryCollector service) {
        this.service = service;
        // Capacity 256: once the channel is full, a blocking put waits and offer returns false
        // until the task takes events out.
        this.logChannel = new ArrayBlockingQueue<>(256);
        this.executor = null;
    }

    public final void start() {
        try {
            // A non-null executor means a task was already launched, so calling start() again does
            // not create a second consumer.
            if (executor != null) {
                if (DebugLog.enabled) {
                    Log.d("NTracker.j", "dispatcher executor is not terminated");
                }
                return;
            }

            executor = Executors.newSingleThreadExecutor();
            executor.execute(new DispatcherTask());
        } catch (Exception e) {
            //no-op
        }
        if (DebugLog.enabled) {
            Log.d("NTracker.j", "event dispatcher started!");
        }
    }

    /**
     * logChannel 에서 로그를 꺼내 큐에 저장하고 필요하면 수집 스레드를 깨운다.
     */
    public final class DispatcherTask implements Runnable {

        @Override
        public final void run() {
            if (DebugLog.enabled) {
                Log.d("NTracker.j", ">>>>>>>> start dispatcher task <<<<<<<<");
            }
            while (!Thread.interrupted()) {
                try {
                    // Blocks until an event arrives; an interrupt during this wait ends the loop
                    // through the catch below.
                    final Event event = logChannel.take();
                    if (!started) {
                        // 첫 로그를 받았을 때 한 번만 실행한다.
                        NTrackerCore.instance.updateAdid();
                        started = true;
                    }

                    // The event is stored before the wake-up, so the collector finds it in the
                    // queue once signalled.
                    if (service != null) {
                        // 먼저 큐에 저장한다.
                        service.queue.enqueue(event.toBytes());
                        // send collectWakeUp
                        if (event.shouldSend && !service.queue.isEmpty() && NetworkState.isConnected(service.context)) {
                            try {
                                // signal() is called while holding service.lock, as a Condition
                                // requires.
                                service.lock.lockInterruptibly();
                                try {
                                    service.wakeUp.signal();
                                } finally {
                                    service.lock.unlock();
                                }
                            } catch (InterruptedException e) {
                                // ignored
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    if (DebugLog.enabled) {
                        Log.d("NTracker.j", "dispatcher task thread interrupted");
                    }
                    break;
                }
            }
            if (DebugLog.enabled) {
                Log.d("NTracker.j", ">>>>>>>> exit dispatcher task <<<<<<<<");
            }
        }
    }
}
