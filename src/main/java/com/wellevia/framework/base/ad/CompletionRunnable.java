/*
 * Finishes a fetch after listeners are notified: it marks the watcher done, reports any late
 * result already stored, clears pendingFetch and starts a new fetch for listeners that arrived
 * meanwhile.
 */
package com.wellevia.framework.base.ad;

class CompletionRunnable implements Runnable {

    final TimeoutWatcher watcher;

    CompletionRunnable(TimeoutWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void run() {
        // Set before reportLateResult, so a late result arriving after this point reports itself,
        // and one that arrived earlier is picked up just below.
        watcher.timeoutFired.set(true);
        watcher.handler.reportLateResult(watcher.context, watcher.type,
                watcher.idRef.get(), watcher.startNanos, watcher.resultRef);
        // compareAndSet leaves pendingFetch alone if it no longer holds this task.
        watcher.handler.pendingFetch.compareAndSet(watcher.task, null);
        if (!watcher.handler.listeners.isEmpty()) {
            watcher.handler.startFetch(watcher.context, watcher.type);
        }
    }
}
