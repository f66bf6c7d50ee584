/*
 * Combines the MIIT provider with a device-specific provider. Both start together on the given
 * executor; a valid MIIT id wins, and the manufacturer id is used once MIIT has failed, or as the
 * fallback when the deadline passes without a MIIT answer. Each provider's attempt is recorded:
 * the cached snapshot is frozen when the outcome is settled, the latest snapshot reflects every
 * answer received so far. A winning source is remembered in CacheUtils for later MAIN_LAND
 * fetches. Used with the no-argument constructor it is only a result callback: subclasses override
 * onResult to receive a QueryResult record.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;

import com.wellevia.framework.base.ad.AdvertiseIdListener.AdvertiseIdResult;
import com.wellevia.framework.base.ad.OaidFetcher.ProviderOutcomes;
import com.wellevia.framework.base.ad.OaidFetcher.ProviderResult;
import com.wellevia.framework.base.device.OAIDSourceType;
import com.wellevia.framework.base.log.Logger;
import com.wellevia.framework.base.utils.CacheUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AdvertiseIdAggregator implements IAdvertiseId, AdvertiseIdDeadline {

    static final String MIIT_NAME = "MiitSDK";

    /** A query result handed to onResult: the fetch result. */
    public static final class QueryResult {
        public final AdvertiseIdResult result;

        public QueryResult(AdvertiseIdResult result) {
            this.result = result;
        }
    }

    /** Provider outcomes at one moment, as sent with the stats report. */
    public static final class Snapshot extends ProviderOutcomes {
        Snapshot(ProviderResult miitStatus, ProviderResult manufacturerStatus) {
            super(miitStatus, manufacturerStatus);
        }
    }

    private final IAdvertiseId miit;
    private final IAdvertiseId manufacturer;
    private final Executor exec;
    private final AtomicReference<AdvertiseIdListener> listenerRef = new AtomicReference<>();
    private volatile long deadlineNanos = Long.MAX_VALUE;
    private long startNanos;
    private Context context;
    private AdvertiseIdResult miitResult;
    private AdvertiseIdResult manufacturerResult;
    private ProviderResult miitStatus;
    private ProviderResult manufacturerStatus;
    private volatile Snapshot cachedSnapshot;
    /** The manufacturer id chosen at the deadline, handed to every caller of getFallbackResult. */
    private AdvertiseIdResult chosenFallback;

    /** A callback-only instance; see onResult. */
    public AdvertiseIdAggregator() {
        this(null, null, null);
    }

    public AdvertiseIdAggregator(IAdvertiseId miit, IAdvertiseId manufacturer, Executor exec) {
        this.miit = miit;
        this.manufacturer = manufacturer;
        this.exec = exec;
    }

    /** Receives a query result; does nothing unless overridden. */
    public void onResult(QueryResult result) {
    }

    @Override
    public String getName() {
        return MIIT_NAME + ">" + (manufacturer == null ? "" : manufacturer.getName());
    }

    @Override
    public void setDeadline(long deadlineNanos) {
        this.deadlineNanos = deadlineNanos;
    }

    @Override
    public void getAdvertiseId(final Context context, AdvertiseIdListener listener) {
        synchronized (this) {
            this.context = context;
            startNanos = System.nanoTime();
            chosenFallback = null;
        }
        listenerRef.set(listener);
        exec.execute(new Runnable() {
            @Override
            public void run() {
                miit.getAdvertiseId(context, new AdvertiseIdListener() {
                    @Override
                    public void onResult(AdvertiseIdResult result) {
                        onProviderResult(true, result);
                    }
                });
            }
        });
        exec.execute(new Runnable() {
            @Override
            public void run() {
                manufacturer.getAdvertiseId(context, new AdvertiseIdListener() {
                    @Override
                    public void onResult(AdvertiseIdResult result) {
                        onProviderResult(false, result);
                    }
                });
            }
        });
    }

    private void onProviderResult(boolean fromMiit, AdvertiseIdResult result) {
        AdvertiseIdResult settled = null;
        synchronized (this) {
            boolean valid = isValid(result);
            long elapsed = TimeUnit.NANOSECONDS.toMillis(Math.max(0L, System.nanoTime() - startNanos));
            String state = valid ? "success"
                    : System.nanoTime() > deadlineNanos ? "timeout" : "failed";
            ProviderResult status = new ProviderResult(result != null && result.isSuccess(),
                    result == null ? "Empty result" : result.getErrorMsg(), state, elapsed);
            if (fromMiit) {
                miitResult = result;
                miitStatus = status;
            } else {
                manufacturerResult = result;
                manufacturerStatus = status;
            }
            if (miitResult != null && isValid(miitResult)) {
                settled = miitResult;
            } else if (miitResult != null && manufacturerResult != null) {
                settled = isValid(manufacturerResult) ? manufacturerResult
                        : new AdvertiseIdResult(getName(), false, "", "both providers failed: "
                        + miitResult.getErrorMsg() + "; " + manufacturerResult.getErrorMsg());
            }
        }
        if (settled != null) {
            settle(settled);
        }
    }

    private void settle(AdvertiseIdResult result) {
        AdvertiseIdListener listener = listenerRef.getAndSet(null);
        if (listener == null) {
            return;
        }
        cachedSnapshot = getLatestSnapshot();
        if (isValid(result)) {
            CacheUtils.setOAIDSource(context, MIIT_NAME.equals(result.getSource())
                    ? OAIDSourceType.MIIT : OAIDSourceType.MANUFACTURER);
        }
        try {
            listener.onResult(result);
        } catch (Exception e) {
            Logger.error("Advertise ID aggregator callback failed", e);
        }
    }

    /**
     * At the deadline a valid manufacturer id stands in for the missing MIIT answer; the snapshot
     * is frozen with the missing attempts marked as timed out.
     */
    @Override
    public synchronized AdvertiseIdResult getFallbackResult() {
        if (chosenFallback != null) {
            return chosenFallback;
        }
        long elapsed = TimeUnit.NANOSECONDS.toMillis(Math.max(0L, deadlineNanos - startNanos));
        cachedSnapshot = new Snapshot(
                miitStatus != null ? miitStatus : new ProviderResult(false, "Time out", "timeout", elapsed),
                manufacturerStatus != null ? manufacturerStatus : new ProviderResult(false, "Time out", "timeout", elapsed));
        if (isValid(manufacturerResult) && listenerRef.getAndSet(null) != null) {
            CacheUtils.setOAIDSource(context, OAIDSourceType.MANUFACTURER);
            chosenFallback = manufacturerResult;
        }
        return chosenFallback;
    }

    public Snapshot getCachedSnapshot() {
        Snapshot snapshot = cachedSnapshot;
        return snapshot != null ? snapshot : getLatestSnapshot();
    }

    public synchronized Snapshot getLatestSnapshot() {
        return new Snapshot(miitStatus, manufacturerStatus);
    }

    @Override
    public void cancel() {
        listenerRef.set(null);
        if (miit != null) {
            miit.cancel();
        }
        if (manufacturer != null) {
            manufacturer.cancel();
        }
    }

    private static boolean isValid(AdvertiseIdResult result) {
        return result != null && result.isSuccess() && AdvertiseIdValidator.isValid(result.getAdvertiseID());
    }
}
