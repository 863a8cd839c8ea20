package com.navercorp.ntracker.ntrackersdk.core;

import android.content.Context;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * In-memory event queue backed by a SQLite event store.
 */
public final class PersistentEventQueue {
    public interface BatchConsumer {
        void accept(ArrayList<LogEntry> batch);
    }

    /**
     * 큐에 저장된 로그가 이 개수 이상이면 오래된 로그부터 trim 한다.
     */
    private static final int MAX_PENDING_ENTRIES_SIZE = 2048;
    //trim 시 초과분보다 추가로 삭제할 개수
    private static final int ADDITIONAL_TRIM_SIZE = 100;

    public final EventStore database;
    public final ArrayDeque<LogEntry> pendingEntries;
    public volatile boolean initialized;

    /**
     * @param context current context
     */
    public PersistentEventQueue(Context context) {
        // The queue starts empty. Stored entries are loaded lazily by restoreEntries on the first
        // enqueue.
        this.pendingEntries = new ArrayDeque<>();
        this.database = new EventStore(context);
        this.database.resetQueryLimit();
        this.database.resetBatchSize();
    }

    /**
     * Restores stored entries before the first enqueue, so new entries go behind the older ones.
     * Any exception from trimming or parsing drops the event without persisting.
     */
    public final synchronized void enqueue(byte[] bytes) {
        if (!initialized) {
            restoreEntries();
        }
        try {
            // At 2048 entries, trimming removes 2048 - 2048 + 100 = 100 of the oldest, leaving
            // 1948 before the new entry is added.
            if (pendingEntries.size() >= MAX_PENDING_ENTRIES_SIZE) {
                trimPendingEntries();
            }

            final LogEntry entry = LogEntry.LogEntryFactory.fromBytes(bytes);
            if (entry == null) {
                if (DebugLog.enabled) {
                    Log.d("NTracker.e", "failed to create entry.");
                }
                return;
            }

            pendingEntries.offer(entry);
        } catch (Exception ignored) {
            return;
        }

        // This writes every queued entry still holding rowId -1, not only the new one.
        persistPendingEntries();
    }

    public final synchronized void consumeEntries(BatchConsumer consumer) throws InterruptedException {
        // A batch holds at most 50 entries, taken from the head (oldest first).
        final int batchSize = Math.min(pendingEntries.size(), 50);
        final ArrayList<LogEntry> batch = new ArrayList<>(batchSize);
        final ArrayList<LogEntry> entriesToPutBack = new ArrayList<>(batchSize);

        try {
            for (int i = 0; i < batchSize; ++i) {
                batch.add(pendingEntries.pop());
            }
        } catch (Exception ex) {
            return;
        }

        try {
            // Stored IDs are deleted only after the consumer returns normally. A throw from the
            // consumer or from deleteEntries puts the batch back.
            consumer.accept(batch); // actually consume.
            final ArrayList<Long> finishedEntryIds = new ArrayList<>(batch.size());
            for (final LogEntry entry : batch) {
                // DB 에 저장된 항목의 ID 를 모아서 DB 에서 삭제한다.
                if (entry.rowId > -1) {
                    finishedEntryIds.add(entry.rowId);
                }
            }

            if (finishedEntryIds.size() > 0) { // 큐에 삭제할 메시지가 있으면
                database.deleteEntries(finishedEntryIds); // 디스크에서 삭제
            }
        } catch (Exception ex) {

            // Every entry in the failed batch is flagged for retry before it is put back.
            final int entrySize = batch.size();
            for (int i = 0; i < entrySize; i++) {
                batch.get(i).retry = true;// 재시도 표시
            }
            // 배치 전체를 다시 큐에 넣을 리스트에 추가한다.
            entriesToPutBack.addAll(batch);
            // The consumer's exception reaches the caller as an InterruptedException carrying only
            // its message.
            throw new InterruptedException(ex.getMessage());
        } finally {//dispatch 실패한 로그들을 다시 큐 앞쪽에 넣는다.
            // Walking backwards with offerFirst puts the batch back at the head in its original
            // order. The list is empty unless the catch block filled it.
            for (int idx = entriesToPutBack.size() - 1; idx >= 0; idx--) {
                if (entriesToPutBack.get(idx).invalid) {
                    continue; // Invalid entries shouldn't be put back.
                }
                pendingEntries.offerFirst(entriesToPutBack.get(idx));
            }
        }
    }

    public final boolean isEmpty() {
        return pendingEntries.size() == 0;
    }

    public final int size() {
        return pendingEntries.size();
    }

    /**
     * 오래된 로그부터 (큐 크기 - MAX_PENDING_ENTRIES_SIZE + ADDITIONAL_TRIM_SIZE) 개를 버리고 DB 에서도 삭제한다.
     */
    public final synchronized void trimPendingEntries() {
        // The caller only invokes this at 2048 or more entries. Below 1948, skipNum is zero or
        // negative and nothing is removed.
        final int skipNum = pendingEntries.size() - MAX_PENDING_ENTRIES_SIZE + ADDITIONAL_TRIM_SIZE;
        final ArrayList<Long> finishedEntryIds = new ArrayList<>(skipNum);
        for (int i = 0; i < skipNum; i++) {
            final LogEntry entry = pendingEntries.pop();
            if (entry.rowId > -1) {
                finishedEntryIds.add(entry.rowId);
            }
        }

        if (finishedEntryIds.size() > 0) {
            database.deleteEntries(finishedEntryIds);
        }
    }

    /**
     * 큐에 남아있는 로그를 저장한다.
     *
     * <p> 이미 DB 에 저장된 항목은 건너뛴다.
     * */
    public final synchronized void persistPendingEntries() {
        if (pendingEntries.isEmpty()) {
            return;
        }
        try {
            // If an insert throws, the loop stops. The remaining entries keep rowId -1 and are
            // retried on the next call.
            for (final LogEntry entry : pendingEntries) {
                if (entry.rowId > -1) {//이미 DB 에 저장된 항목
                    continue;
                }
                entry.rowId = database.insert(entry);
            }
        } catch (Exception e) {
            Log.e("NTracker.e", "failed to flush entries", e);
        }
    }

    /**
     * 복원한다. DB 에 저장된 로그 개수가 8192 보다 큰 경우 통째로 날린다.
     *
     * <p> 그렇지 않고 queryLimit 이상이면 오래된 로그를 잘라낸 뒤 복원한다.
     */
    public final synchronized void restoreEntries() {
        if (initialized) {
            return;
        }
        // Set before loading, so a failed read is not retried and queued entries are never loaded
        // twice.
        initialized = true;

        if (database.size() > 8192) {
            database.deleteAllEntries();
        } else {
            final int storedCount = database.size();
            if (storedCount >= database.queryLimit) {
                // The excess over queryLimit is passed to truncate, never a negative count.
                database.truncate(Math.max(0, storedCount - database.queryLimit));
            }
        }

        try {
            pendingEntries.addAll(database.readEntries()); // restore pending entries from queue db.
            if (DebugLog.enabled) {
                Log.d("NTracker.e", "load : " + pendingEntries.size());
            }
        } catch (Exception e) {
            //no-op
        }
    }
}
