/*
 * Runs one shared advertising-ID fetch at a time and fans its result out to every listener queued
 * while it was in flight. getAdvertiseID queues a listener and calls startFetch. Unless a fetch is
 * pending, startFetch submits a FetchTask to the cached worker pool and a TimeoutWatcher to the
 * single-thread executor; both share a ResultSlot, a latch and atomic references built for that
 * fetch. The watcher settles the outcome by the TIME_OUT deadline, drains the queue and posts
 * callbacks to the main thread; the completion then clears pendingFetch and restarts if listeners
 * arrived meanwhile. A provider result landing after the deadline stays in the slot and is later
 * persisted and reported through reportLateResult.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.wellevia.framework.base.ad.AdvertiseIdListener.AdvertiseIdResult;
import com.wellevia.framework.base.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertiseIdHandler {

    //最长等待2秒
    public static final int TIME_OUT = 2000;

    /**
     * Eager singleton, so the executors and the main-thread Handler are created once at class load
     * and shared by every fetch.
     */
    private static final AdvertiseIdHandler instance = new AdvertiseIdHandler();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final ExecutorService workerPool = Executors.newCachedThreadPool();
    /**
     * Runs TimeoutWatcher instances and late-result reports one at a time, so a late report queued
     * here waits behind any watcher already running.
     */
    private final Executor serialExecutor = Executors.newSingleThreadExecutor();
    /**
     * Non-null while a fetch is in flight; startFetch sets it with compareAndSet, and
     * CompletionRunnable clears it only if it still holds that same task.
     */
    final AtomicReference<FutureTask<AdvertiseIdResult>> pendingFetch = new AtomicReference<>();
    /**
     * Listeners wait here until TimeoutWatcher drains them; a listener added after the drain is
     * served by the next fetch that CompletionRunnable starts.
     */
    final ConcurrentLinkedQueue<ListenerHolder> listeners = new ConcurrentLinkedQueue<>();

    private AdvertiseIdHandler() {
    }

    public static AdvertiseIdHandler getInstance() {
        return instance;
    }

    static class ListenerHolder {
        protected AdvertiseIdListener listener;

        public ListenerHolder(AdvertiseIdListener listener) {
            this.listener = listener;
        }
    }

    /**
     * The listener is queued before starting, so if a fetch is already pending this call only
     * joins it. The application context is passed on, not the caller's context.
     */
    public void getAdvertiseID(Context context, BaseframeworkAccessType accessType, AdvertiseIdListener listener) {
        listeners.add(new ListenerHolder(listener));
        startFetch(context.getApplicationContext(), accessType);
    }

    /**
     * Null for any provider other than AdvertiseIdAggregator; the snapshot only goes into the
     * on-time stats report.
     */
    final AdvertiseIdAggregator.Snapshot cacheSnapshot(IAdvertiseId id) {
        return id instanceof AdvertiseIdAggregator
                ? ((AdvertiseIdAggregator) id).getCachedSnapshot()
                : null;
    }

    /**
     * Used when no on-time result exists. A deadline-aware provider may still supply a fallback
     * result; otherwise the outcome is a Time out failure named after the provider, or with an
     * empty name when resolveAccess has not yet stored one.
     */
    final AdvertiseIdListener.AdvertiseIdResult resolveResult(IAdvertiseId id) {
        if (id instanceof AdvertiseIdDeadline) {
            AdvertiseIdListener.AdvertiseIdResult result =
                    ((AdvertiseIdDeadline) id).getFallbackResult();
            if (result != null) {
                return result;
            }
        }
        return failedResult(id == null ? "" : id.getName(), "Time out");
    }

    Executor getExecutor() {
        return workerPool;
    }

    /**
     * Example: with TIME_OUT 2000 and a start of 1,000,000,000 ns, the deadline is 3,000,000,000
     * ns, shared by the fetch, the watcher and the slot.
     */
    void startFetch(Context context, BaseframeworkAccessType accessType) {
        // A cheap early exit. When two callers pass this check together, the compareAndSet below
        // decides between them, and the loser's objects are simply dropped.
        if (pendingFetch.get() != null) {
            return;
        }
        long startTimeNanos = System.nanoTime();
        long deadlineNanos = startTimeNanos + TimeUnit.MILLISECONDS.toNanos(TIME_OUT);
        AtomicReference<IAdvertiseId> idRef = new AtomicReference<>();
        AtomicBoolean timeoutFired = new AtomicBoolean(false);
        AtomicReference<TimedResult> resultRef = new AtomicReference<>();
        ResultSlot slot = new ResultSlot();
        CountDownLatch latch = new CountDownLatch(1);
        FutureTask<AdvertiseIdResult> task = new FutureTask<>(
                new FetchTask(this, context, accessType, idRef, deadlineNanos, slot,
                        latch, resultRef, timeoutFired, startTimeNanos)
        );
        if (!pendingFetch.compareAndSet(null, task)) {
            return;
        }
        // The task goes to the cached pool while the watcher waits on it from the serial executor;
        // only the watcher delivers results to listeners.
        workerPool.execute(task);
        serialExecutor.execute(new TimeoutWatcher(this, deadlineNanos, task, slot,
                idRef, timeoutFired, context, accessType, startTimeNanos, resultRef));
    }

    /**
     * Polls until the queue is empty instead of copying it, so each queued listener is handed to
     * only one drain even while others are being added concurrently.
     */
    final List<ListenerHolder> drainListeners() {
        List<ListenerHolder> drained = new ArrayList<>();
        for (ListenerHolder pending; (pending = listeners.poll()) != null; ) {
            drained.add(pending);
        }
        return drained;
    }

    /**
     * Returns Handler.post's result; false means the runnable was not queued, and the caller must
     * then run completion itself. When posted, completion runs in the finally on the main thread
     * even if logging or a callback throws. Each callback's exception is caught, so later
     * listeners are still called.
     */
    final boolean notifyListeners(final List<ListenerHolder> listeners,
                                  final AdvertiseIdResult result,
                                  final Runnable completion) {
        return mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.log("getOaidAsync", "listeners size", String.valueOf(listeners.size()));
                    for (ListenerHolder listenerHolder : listeners) {
                        AdvertiseIdListener listener = listenerHolder.listener;
                        if (listener != null) {
                            try {
                                listener.onResult(result);
                            } catch (Exception e) {
                                Logger.error("Advertise ID listener callback failed", e);
                            }
                        }
                    }
                } finally {
                    completion.run();
                }
            }
        });
    }

    /**
     * Persists and reports a result that arrived after the deadline. FetchResultListener and
     * CompletionRunnable both call this, and getAndSet(null) lets only the first caller that finds
     * a stored result report it, so one late result is reported only once. Only a successful
     * result with a valid ID is saved, but the report is sent either way, with the persisted flag
     * and the time from fetch start to arrival.
     */
    final void reportLateResult(final Context context,
                                final BaseframeworkAccessType accessType,
                                final IAdvertiseId id,
                                final long startTimeNanos,
                                final AtomicReference<TimedResult> resultRef) {
        final TimedResult timed = resultRef.getAndSet(null);
        if (timed == null) {
            return;
        }
        // A failed submission to the serial executor is logged instead of thrown, so the calling
        // listener or completion still finishes.
        try {
            serialExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean persisted = false;
                    if (isUsable(timed.result)) {
                        try {
                            AdvertiseIdHelper.saveAdvertiseId(context, accessType, timed.result);
                            persisted = true;
                        } catch (Exception e) {
                            Logger.error("Late Advertise ID cache commit failed", e);
                        }
                    }
                    OaidStatsReporter.reportLateFetchResult(
                            context,
                            accessType,
                            id == null ? "" : id.getName(),
                            timed.result,
                            TimeUnit.NANOSECONDS.toMillis(Math.max(0L, timed.timeNanos - startTimeNanos)),
                            persisted,
                            cacheRecord(id)
                    );
                }
            });
        } catch (Exception e) {
            Logger.error("Late Advertise ID completion dispatch failed", e);
        }
    }

    private boolean isUsable(AdvertiseIdResult result) {
        return result != null
                && result.isSuccess()
                && AdvertiseIdHelper.isValid(result.getAdvertiseID());
    }

    /**
     * Unlike cacheSnapshot, which the on-time report uses, late reports take the aggregator's
     * latest snapshot.
     */
    private AdvertiseIdAggregator.Snapshot cacheRecord(IAdvertiseId id) {
        return id instanceof AdvertiseIdAggregator
                ? ((AdvertiseIdAggregator) id).getLatestSnapshot()
                : null;
    }

    /**
     * Elapsed milliseconds for the stats report: measured to the provider's answer if it came on
     * time, to the deadline if the slot timed out, otherwise the caller's fallback. Example: start
     * 0, deadline 2,000,000,000 ns and a result at 450,000,000 ns give 450; no result with
     * timedOut set gives 2000.
     */
    final long resolveElapsed(ResultSlot slot, long startTimeNanos,
                              long deadlineNanos, long fallbackMillis) {
        TimedResult timed = slot.getResult();
        if (timed != null && timed.timeNanos <= deadlineNanos) {
            return TimeUnit.NANOSECONDS.toMillis(
                    Math.max(0L, timed.timeNanos - startTimeNanos));
        }
        if (slot.wasTimedOut()) {
            return TimeUnit.NANOSECONDS.toMillis(
                    Math.max(0L, deadlineNanos - startTimeNanos));
        }
        return fallbackMillis;
    }

    AdvertiseIdResult failedResult(String name, String message) {
        return new AdvertiseIdResult(
                name,
                false,
                "",
                message
        );
    }

    /**
     * Reports the deepest cause, following at most 16 links and stopping on a self-referencing
     * cause; the 16-step cap also ends longer cycles. Example: a RuntimeException wrapping an
     * IOException with message closed yields java.io.IOException: closed, and a blank message
     * leaves just the class name.
     */
    String describeError(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        Throwable current = throwable;
        for (int depth = 0; depth < 16 && current.getCause() != null
                && current.getCause() != current; depth++) {
            current = current.getCause();
        }
        StringBuilder builder = new StringBuilder(current.getClass().getName());
        String message = current.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            builder.append(": ").append(message);
        }
        return builder.toString();
    }

    /**
     * A provider result stamped with its System.nanoTime arrival. late is true when it arrived
     * after the deadline, and that flag routes it to the late-report path instead of the latch.
     */
    static final class TimedResult {
        final AdvertiseIdResult result;
        final long timeNanos;
        final boolean late;

        TimedResult(AdvertiseIdResult result, long timeNanos, boolean late) {
            this.result = result;
            this.timeNanos = timeNanos;
            this.late = late;
        }
    }

    /**
     * Per-fetch holder shared by FetchResultListener, FetchTask and TimeoutWatcher; every method
     * is synchronized, so the first-result check and the timedOut flag change together.
     */
    static final class ResultSlot {
        private TimedResult result;
        private boolean timedOut;

        // Keeps only the first result; one arriving after the deadline is flagged as late.
        synchronized TimedResult storeResult(AdvertiseIdResult result, long deadlineNanos) {
            if (this.result != null) {
                return null;
            }
            long timeNanos = System.nanoTime();
            // Once getIfFresh has set timedOut, a result is late whatever its timestamp, so it
            // cannot count as on time after a waiter has already settled without it.
            boolean late = timedOut || timeNanos > deadlineNanos;
            if (late) {
                timedOut = true;
            }
            this.result = new TimedResult(result, timeNanos, late);
            return this.result;
        }

        synchronized boolean wasTimedOut() {
            return timedOut;
        }

        /**
         * Called after a wait expires. It returns the stored result only if it arrived by the
         * deadline; otherwise it marks the slot timed out, which makes any later result late and
         * tells TimeoutWatcher not to cancel the provider.
         */
        synchronized TimedResult getIfFresh(long deadlineNanos) {
            if (result == null || result.timeNanos > deadlineNanos) {
                timedOut = true;
                return null;
            }
            return result;
        }

        synchronized TimedResult getResult() {
            return result;
        }
    }
}
