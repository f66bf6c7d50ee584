/*
 * Runs a single fetch on a worker thread: it builds the provider, gives it the deadline, starts it
 * with a FetchResultListener, then waits on the latch for the time left. The listener counts the
 * latch down only for an on-time result, so a successful wait means the slot holds that result.
 * Otherwise the slot is checked once more, and the handler's fallback or timeout failure is
 * returned.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class FetchTask implements Callable<AdvertiseIdListener.AdvertiseIdResult> {

    final AdvertiseIdHandler handler;
    final Context context;
    final BaseframeworkAccessType type;
    final AtomicReference<IAdvertiseId> idRef;
    final long deadlineNanos;
    final AdvertiseIdHandler.ResultSlot slot;
    final CountDownLatch latch;
    final AtomicReference<AdvertiseIdHandler.TimedResult> resultRef;
    final AtomicBoolean timeoutFired;
    final long startNanos;

    FetchTask(AdvertiseIdHandler handler, Context context, BaseframeworkAccessType type, AtomicReference<IAdvertiseId> idRef, long deadlineNanos, AdvertiseIdHandler.ResultSlot slot, CountDownLatch latch, AtomicReference<AdvertiseIdHandler.TimedResult> resultRef, AtomicBoolean timeoutFired, long startNanos) {
        this.handler = handler;
        this.context = context;
        this.type = type;
        this.idRef = idRef;
        this.deadlineNanos = deadlineNanos;
        this.slot = slot;
        this.latch = latch;
        this.resultRef = resultRef;
        this.timeoutFired = timeoutFired;
        this.startNanos = startNanos;
    }

    @Override
    public AdvertiseIdListener.AdvertiseIdResult call() {
        // resolveAccess runs outside the try, so an exception from it completes the FutureTask
        // exceptionally, and TimeoutWatcher turns that into a failure with an empty name.
        IAdvertiseId id = AdvertiseIDImplFactory.resolveAccess(context, type, handler.workerPool);
        // Stored before the fetch starts, so the watcher can cancel or name this provider even if
        // the call below never returns.
        idRef.set(id);
        // Set before getAdvertiseId so a deadline-aware provider knows the cutoff from the start.
        if (id instanceof AdvertiseIdDeadline) {
            ((AdvertiseIdDeadline) id).setDeadline(deadlineNanos);
        }
        try {
            id.getAdvertiseId(context, new FetchResultListener(this, id));
            // If the deadline has already passed the await is skipped, and a false await means no
            // on-time result came in the time left.
            long waitNanos = deadlineNanos - System.nanoTime();
            if (waitNanos > 0L && latch.await(waitNanos, TimeUnit.NANOSECONDS)) {
                return slot.getResult().result;
            }
            // A result may have been stored between the await ending and this call, so the slot is
            // asked once more before falling back.
            AdvertiseIdHandler.TimedResult timedResult = slot.getIfFresh(deadlineNanos);
            return timedResult == null
                    ? handler.resolveResult(id)
                    : timedResult.result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which task.cancel(true) in TimeoutWatcher can set,
            // before returning.
            Thread.currentThread().interrupt();
            return handler.failedResult(id.getName(), "Interrupted");
        } catch (Exception e) {
            return handler.failedResult(id.getName(), handler.describeError(e));
        }
    }
}
