/*
 * Receives the provider's callback, records the first result in the slot and routes it: an on-time
 * result releases FetchTask's latch, while a late one is kept in resultRef and reported at once
 * only if the watcher's completion has already run.
 */
package com.wellevia.framework.base.ad;

class FetchResultListener implements AdvertiseIdListener {

    final FetchTask fetchTask;
    final IAdvertiseId id;

    FetchResultListener(FetchTask fetchTask, IAdvertiseId id) {
        this.fetchTask = fetchTask;
        this.id = id;
    }

    @Override
    public void onResult(AdvertiseIdListener.AdvertiseIdResult result) {
        // A null result becomes a failure so the slot still records an answer.
        if (result == null) {
            result = fetchTask.handler.failedResult(id.getName(), "Empty result");
        }
        AdvertiseIdHandler.TimedResult timedResult = fetchTask.slot.storeResult(
                result, fetchTask.deadlineNanos);
        // A duplicate callback finds the slot already filled and is ignored.
        if (timedResult == null) {
            return;
        }
        if (!timedResult.late) {
            fetchTask.latch.countDown();
            return;
        }
        fetchTask.resultRef.compareAndSet(null, timedResult);
        // Before completion has run, CompletionRunnable will find the stored late result and
        // report it itself.
        if (!fetchTask.timeoutFired.get()) {
            return;
        }
        fetchTask.handler.reportLateResult(fetchTask.context, fetchTask.type,
                id, fetchTask.startNanos, fetchTask.resultRef);
    }
}
