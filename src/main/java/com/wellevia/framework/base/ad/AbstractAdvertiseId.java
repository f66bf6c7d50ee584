/*
 * Base for advertise id providers: getAdvertiseId stores the listener and runs the subclass's
 * fetch, which may bind a service through startBinding and reports through deliverResult or
 * deliverFailure. The listener is taken with getAndSet, so each stored listener gets at most one
 * result, and none once cancel has run. cancel also cancels a binding in progress. Separately,
 * recordValue builds a timestamped history that valueAt searches.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared one-shot callback and cancellation handling for advertise id providers.
 */
public abstract class AbstractAdvertiseId implements IAdvertiseId {

    private final AtomicReference<AdvertiseIdListener> listenerRef =
            new AtomicReference<AdvertiseIdListener>();
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private volatile AidlServiceManager serviceManager;

    /**
     * Node of a newest-first linked list of recorded values.
     */
    private static final class TimedValue {
        final String value;
        final long timestamp;
        final TimedValue next;

        TimedValue(String value, long timestamp, TimedValue next) {
            this.value = value;
            this.timestamp = timestamp;
            this.next = next;
        }
    }

    private volatile TimedValue head;

    protected Context context;

    /** Provider-specific lookup, run from {@link #getAdvertiseId}. */
    protected abstract void fetch() throws Exception;

    /**
     * Uses the context stored by getAdvertiseId. The manager is published before cancelled is
     * read, so a concurrent cancel either finds the manager and cancels it, or this method sees
     * cancelled and cancels it itself.
     */
    protected final void startBinding(Intent intent, AidlServiceManager.AidlServiceConnection connection) {
        AidlServiceManager manager =
                new AidlServiceManager(connection, AdvertiseIdHandler.getInstance().getExecutor());
        serviceManager = manager;
        if (cancelled.get()) {
            manager.cancel();
        } else {
            manager.bind(context, intent);
        }
    }

    /**
     * A null, blank or rejected id goes to the failure path; a success carries an empty error
     * string.
     */
    protected void deliverResult(String result) {
        String identifier = AdvertiseIdHelper.normalize(result);
        if (AdvertiseIdHelper.isValid(identifier)) {
            AdvertiseIdListener listener = takeListener();
            if (listener != null) {
                listener.onResult(new AdvertiseIdListener.AdvertiseIdResult(getName(), true, identifier, ""));
            }
        } else {
            deliverFailure("AdvertiseId is invalid");
        }
    }

    /**
     * Prepends under the lock so concurrent writers do not lose nodes; valueAt reads the volatile
     * head without locking.
     */
    protected final synchronized void recordValue(String value) {
        head = new TimedValue(value, System.nanoTime(), head);
    }

    @Override
    public void cancel() {
        cancelled.set(true);
        listenerRef.set(null);
        AidlServiceManager manager = serviceManager;
        serviceManager = null;
        if (manager != null) {
            manager.cancel();
        }
    }

    @Override
    public void getAdvertiseId(Context ctx, AdvertiseIdListener listener) {
        context = ctx;
        if (cancelled.get()) {
            return;
        }
        listenerRef.set(listener);
        // If cancel cleared the listener before it was stored here, this removes it; compareAndSet
        // leaves a newer listener untouched.
        if (cancelled.get()) {
            listenerRef.compareAndSet(listener, null);
            return;
        }
        try {
            fetch();
        } catch (Exception e) {
            deliverFailure("GetAdvertiseId Exception: " + describeError(e));
        }
    }

    /**
     * A failure carries an empty id and the reason prefixed with the provider name and a colon:
     * name X and reason r give "X:r".
     */
    protected void deliverFailure(String reason) {
        AdvertiseIdListener listener = takeListener();
        if (listener != null) {
            listener.onResult(new AdvertiseIdListener.AdvertiseIdResult(
                    getName(), false, "", getName() + ":" + reason));
        }
    }

    private AdvertiseIdListener takeListener() {
        return cancelled.get() ? null : listenerRef.getAndSet(null);
    }

    /**
     * Returns the newest value recorded at or before the given System.nanoTime value, or null if
     * every value is newer or none exists; with values recorded at 10 and 20, a query for 15
     * returns the one at 10.
     */
    final String valueAt(long timestamp) {
        TimedValue item = head;
        while (item != null && item.timestamp > timestamp) {
            item = item.next;
        }
        return item == null ? null : item.value;
    }

    protected static String describeError(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        for (int i = 0; i < 16 && throwable.getCause() != null
                && throwable.getCause() != throwable; i++) {
            throwable = throwable.getCause();
        }
        String name = throwable.getClass().getName();
        String message = throwable.getMessage();
        return message == null || message.trim().isEmpty() ? name : name + ": " + message;
    }
}
