/*
 * Binds once to a service through the application context, hands the received binder to the
 * caller's callback on a background executor, and unbinds afterwards. Three atomic flags hold the
 * shared state: finished lets only the first of connection or failure settle the attempt, bound
 * makes unbinding happen at most once, and cancelled suppresses callbacks after cancel or timeout.
 * A main-looper timeout, posted only after bindService succeeds, ends the attempt silently if no
 * connection has been accepted by then. cancel may be called before, during or after bind.
 */
package com.wellevia.framework.base.ad;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Binds to a service once, with a timeout, and hands the binder to the
 * callback on the supplied executor.
 */
public class AidlServiceManager implements ServiceConnection {

    /**
     * bindSuccess runs on the executor and may throw; a thrown exception is passed to bindFail as
     * the root cause's description, so bindFail can follow bindSuccess within the same attempt.
     */
    public interface AidlServiceConnection {
        void bindSuccess(IBinder service) throws Exception;

        void bindFail(String reason);
    }

    /**
     * Default timeout in milliseconds (3000 = 3 seconds), used by the constructors that take none.
     */
    private static final long DEFAULT_TIMEOUT = 3000;

    /**
     * Set by the first path that settles the attempt; a later connection or failure sees it set
     * and only unbinds.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * True only between a successful bindService and the single unbind that clears it.
     */
    private final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * Set by cancel and by the timeout, and read inside the executor task so a result that is
     * already queued when cancel runs is dropped.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Main-looper handler, so the timeout runs on the main thread whichever thread called bind.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    private final Executor remoteExecutor;
    private final long timeoutMillis;
    /**
     * Whichever path takes the callback clears this field, so the callback cannot be reached
     * twice.
     */
    private volatile AidlServiceConnection connection;
    /**
     * Held only while bound; unbind takes and clears it.
     */
    private volatile Context context;

    public AidlServiceManager(AidlServiceConnection connection) {
        this(connection, AdvertiseIdHandler.getInstance().getExecutor());
    }

    public AidlServiceManager(AidlServiceConnection connection, Executor remoteExecutor) {
        this(connection, remoteExecutor, DEFAULT_TIMEOUT);
    }

    AidlServiceManager(AidlServiceConnection connection, long timeoutMillis) {
        this(connection, AdvertiseIdHandler.getInstance().getExecutor(), timeoutMillis);
    }

    /**
     * The executor is required because every accepted connection is handed to it; a null
     * connection is allowed and leads to unbinding without any callback.
     */
    AidlServiceManager(AidlServiceConnection connection, Executor remoteExecutor, long timeoutMillis) {
        if (remoteExecutor == null) {
            throw new IllegalArgumentException("remoteExecutor must not be null");
        }
        this.connection = connection;
        this.remoteExecutor = remoteExecutor;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Creates a manager with default executor and timeout; the caller gets no reference to it, so
     * this binding cannot be cancelled.
     */
    public static void bindService(Context context, Intent intent,
            AidlServiceConnection connection) {
        new AidlServiceManager(connection).bind(context, intent);
    }

    public void bind(Context context, Intent intent) {
        // The application context is preferred so the binding is tied to the application rather
        // than a short-lived component; the given context is used when it has none.
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;

        boolean result;
        try {
            // A thrown exception and a false return both report failure and drop the context,
            // since nothing is bound.
            result = this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            notifyFailure("context.bindService exception: " + describeError(e));
            this.context = null;
            return;
        }

        if (!result) {
            notifyFailure("context.bindService false");
            this.context = null;
            return;
        }

        // bound is set before finished is checked: if cancel ran earlier, its unbind found bound
        // false and did nothing, so this check performs the unbind instead.
        bound.set(true);
        if (finished.get()) {
            unbind();
            return;
        }

        // The attempt may have finished while the timeout was being posted.
        handler.postDelayed(timeoutTask, timeoutMillis);
        if (finished.get()) {
            cancelTimeout();
        }
    }

    /**
     * Sets cancelled and finished before releasing the callback, so a later connection only
     * unbinds and a queued task skips bindSuccess; repeated calls unbind only once.
     */
    public void cancel() {
        cancelled.set(true);
        finished.set(true);
        connection = null;
        cancelTimeout();
        unbind();
    }

    @Override
    public void onServiceConnected(ComponentName name, final IBinder service) {
        // A connection that arrives after cancel, timeout or failure is unbound without calling
        // back.
        if (!finished.compareAndSet(false, true)) {
            unbind();
            return;
        }

        final AidlServiceConnection callback = connection;
        connection = null;
        if (callback == null) {
            cancelTimeout();
            unbind();
            return;
        }

        try {
            // The finally block unbinds right after bindSuccess returns, so binder calls must
            // finish inside bindSuccess.
            remoteExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Re-read here because cancel may run between queuing and execution.
                        if (!cancelled.get()) {
                            callback.bindSuccess(service);
                        }
                    } catch (Exception e) {
                        if (!cancelled.get()) {
                            callback.bindFail(describeError(e));
                        }
                    } finally {
                        cancelTimeout();
                        unbind();
                    }
                }
            });
        } catch (Exception e) {
            // Reached when the executor rejects the task: the failure is reported on this thread
            // and the same cleanup runs.
            if (!cancelled.get()) {
                callback.bindFail(describeError(e));
            }
            cancelTimeout();
            unbind();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After a successful connection, finished is already set, so a later disconnect reports
        // nothing.
        notifyFailure("service disconnected: " + name);
    }

    @Override
    public void onBindingDied(ComponentName name) {
        notifyFailure("binding died: " + name);
    }

    @Override
    public void onNullBinding(ComponentName name) {
        notifyFailure("service returned null binding: " + name);
    }

    /**
     * Ends the attempt without calling bindFail. Once a connection was accepted, or a failure or
     * cancel settled the attempt, it does nothing: that path calls back and unbinds.
     */
    private void onTimeout() {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        cancelled.set(true);
        connection = null;
        unbind();
    }

    private void notifyFailure(String reason) {
        // The losing caller returns without cleanup because the winning path does it.
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        AidlServiceConnection callback = connection;
        connection = null;
        try {
            if (callback != null) {
                callback.bindFail(reason);
            }
        } finally {
            // Runs even if bindFail throws.
            cancelTimeout();
            unbind();
        }
    }

    private void unbind() {
        // Only the caller that wins this transition may unbind.
        if (!bound.compareAndSet(true, false)) {
            return;
        }
        Context boundContext = context;
        context = null;
        if (boundContext == null) {
            return;
        }
        try {
            boundContext.unbindService(this);
        } catch (IllegalArgumentException ignored) {
            // The service is no longer registered with this context.
        }
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Follows getCause at most 16 steps, stopping at a self-referencing cause, and returns
     * "ClassName: message" for the deepest cause, or only the class name when the message is null
     * or blank; a RuntimeException wrapping an IOException with message "x" gives
     * "java.io.IOException: x".
     */
    private static String describeError(Throwable throwable) {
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
