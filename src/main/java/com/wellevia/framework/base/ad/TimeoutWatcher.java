/*
 * Settles a fetch's outcome by its deadline and delivers it. It waits on the FutureTask for the
 * remaining time and, on timeout, falls back to a fresh slot result or the handler's timeout
 * result. Unless the slot timed out, it then cancels the provider and the task. Afterwards it
 * saves the result, posts it to the drained listeners and reports stats, and CompletionRunnable
 * runs once, either on the main thread or directly here when posting fails.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;

import com.wellevia.framework.base.log.Logger;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class TimeoutWatcher implements Runnable {

    final AdvertiseIdHandler handler;
    final long deadlineNanos;
    final FutureTask<AdvertiseIdListener.AdvertiseIdResult> task;
    final AdvertiseIdHandler.ResultSlot slot;
    final AtomicReference<IAdvertiseId> idRef;
    final AtomicBoolean timeoutFired;
    final Context context;
    final BaseframeworkAccessType type;
    final long startNanos;
    final AtomicReference<AdvertiseIdHandler.TimedResult> resultRef;

    TimeoutWatcher(AdvertiseIdHandler handler, long deadlineNanos, FutureTask<AdvertiseIdListener.AdvertiseIdResult> task, AdvertiseIdHandler.ResultSlot slot, AtomicReference<IAdvertiseId> idRef, AtomicBoolean timeoutFired, Context context, BaseframeworkAccessType type, long startNanos, AtomicReference<AdvertiseIdHandler.TimedResult> resultRef) {
        this.handler = handler;
        this.deadlineNanos = deadlineNanos;
        this.task = task;
        this.slot = slot;
        this.idRef = idRef;
        this.timeoutFired = timeoutFired;
        this.context = context;
        this.type = type;
        this.startNanos = startNanos;
        this.resultRef = resultRef;
    }

    @Override
    public void run() {
        AdvertiseIdListener.AdvertiseIdResult finalResult;
        try {
            try {
                long waitNanos = deadlineNanos - System.nanoTime();
                // A deadline that has already passed is handled like a timed-out get, so both
                // paths share the same fallback.
                if (waitNanos <= 0L) {
                    throw new TimeoutException("Time out");
                }
                finalResult = task.get(waitNanos, TimeUnit.NANOSECONDS);
            } catch (TimeoutException e) {
                AdvertiseIdHandler.TimedResult timeoutResult = slot.getIfFresh(deadlineNanos);
                if (timeoutResult != null) {
                    finalResult = timeoutResult.result;
                } else {
                    finalResult = handler.resolveResult(idRef.get());
                }
            } catch (Exception e) {
                // Covers a FetchTask that threw and an interrupted wait; the failure carries an
                // empty name.
                finalResult = handler.failedResult("", handler.describeError(e));
            }
        } finally {
            // When the slot timed out, the provider and task are left running so a late result can
            // still arrive, be persisted and be reported; otherwise both are stopped because the
            // outcome is settled.
            if (!slot.wasTimedOut()) {
                IAdvertiseId id = idRef.get();
                if (id != null) {
                    try {
                        id.cancel();
                    } catch (Exception e) {
                        Logger.error("Advertise ID provider cancel failed", e);
                    }
                }
                // Interrupts the fetch thread if it is still waiting on the latch; a task that has
                // already finished is unaffected.
                task.cancel(true);
            }
        }
        // Listeners queued after this drain are not in this batch; CompletionRunnable restarts a
        // fetch for them.
        List<AdvertiseIdHandler.ListenerHolder> drained = handler.drainListeners();
        Runnable runnable = new CompletionRunnable(this);
        boolean posted = false;
        try {
            try {
                // The final result is passed to the cache whether it succeeded or not, and a save
                // failure is only logged, so the listeners are still notified.
                AdvertiseIdHelper.saveAdvertiseId(context, type, finalResult);
            } catch (Exception e) {
                Logger.error("Advertise ID cache commit failed", e);
            }
            posted = handler.notifyListeners(drained, finalResult, runnable);
            IAdvertiseId id = idRef.get();
            long fetchElapsedMs = TimeUnit.NANOSECONDS.toMillis(Math.max(0L, System.nanoTime() - startNanos));
            // fetchElapsedMs spans the whole run up to now, including the save, while
            // resolveElapsed measures to the provider's answer or the deadline and falls back to
            // fetchElapsedMs.
            OaidStatsReporter.reportFetchResult(
                    context,
                    type,
                    id == null ? "" : id.getName(),
                    finalResult,
                    fetchElapsedMs,
                    handler.resolveElapsed(slot, startNanos, deadlineNanos, fetchElapsedMs),
                    handler.cacheSnapshot(id)
            );
        } finally {
            // Completion runs here only when the main-thread post never happened, so pendingFetch
            // is cleared even if posting failed or notifying threw.
            if (!posted) {
                runnable.run();
            }
        }
    }
}
