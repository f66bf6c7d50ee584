/*
 * Unit checks for the rules behind OAID fetching: which ids AdvertiseIdValidator accepts, how
 * AdvertiseIdAggregator combines a MIIT provider with a manufacturer provider, how
 * AdvertiseIdHandler.resolveResult settles an aggregator at its deadline, and which provider
 * AdvertiseIDImplFactory picks. Providers here answer synchronously with a fixed result or not at
 * all, and DIRECT runs each task on the calling thread, so whatever the providers answer is in
 * place when getAdvertiseId returns. tearDown forgets the cached OAID source because one test
 * writes it.
 */
package com.wellevia.framework.base.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.wellevia.framework.base.ad.AdvertiseIdListener.AdvertiseIdResult;
import com.wellevia.framework.base.ad.oaidmanufecture.impl.FallbackAdvertiseId;
import com.wellevia.framework.base.device.OAIDSourceType;
import com.wellevia.framework.base.utils.CacheUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseIdRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        OaidTestSupport.forgetOaidSource();
    }

    @Test
    public void validatorRejectsPlaceholderIds() {
        // Surrounding spaces do not make an id invalid; the zero-filled UUID, "NULL", a blank
        // string and null are all rejected.
        assertTrue(AdvertiseIdValidator.isValid(" 1a2b-3c "));
        assertFalse(AdvertiseIdValidator.isValid("00000000-0000-0000-0000-000000000000"));
        assertFalse(AdvertiseIdValidator.isValid("NULL"));
        assertFalse(AdvertiseIdValidator.isValid("   "));
        assertFalse(AdvertiseIdValidator.isValid(null));
    }

    /** A provider that answers at once with a fixed result, or never when the result is null. */
    private static IAdvertiseId provider(final String name, final AdvertiseIdResult answer) {
        return new IAdvertiseId() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void getAdvertiseId(Context context, AdvertiseIdListener listener) {
                // A null answer means the listener is never called, which is how a provider that
                // never replies is modelled.
                if (answer != null) {
                    listener.onResult(answer);
                }
            }

            @Override
            public void cancel() {
            }
        };
    }

    /**
     * Runs each task at once on the calling thread, so nothing is left pending when a call
     * returns.
     */
    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    @Test
    public void deadlineFallsBackToManufacturerIdOnlyWhenItIsValid() {
        AdvertiseIdHandler handler = AdvertiseIdHandler.getInstance();
        AdvertiseIdResult manufacturer = new AdvertiseIdResult("Alpha", true, "m-id", "");
        AdvertiseIdAggregator aggregator = new AdvertiseIdAggregator(provider("MiitSDK", null),
                provider("Alpha", manufacturer), DIRECT);
        // A deadline of now is already past when resolveResult runs.
        aggregator.setDeadline(System.nanoTime());
        aggregator.getAdvertiseId(app, new AdvertiseIdListener() {
            @Override
            public void onResult(AdvertiseIdResult result) {
                // Proves the aggregator never reports on its own when MIIT stays silent; the
                // result comes only from resolveResult.
                throw new AssertionError("MIIT never answered");
            }
        });
        // Past the deadline with no MIIT answer, the valid manufacturer result is used instead.
        assertEquals(manufacturer, handler.resolveResult(aggregator));
        // the fetch task and the timeout watcher both resolve at the deadline: each gets the id
        assertEquals(manufacturer, handler.resolveResult(aggregator));
        // The snapshot records MIIT as timed out, and the cached source becomes MANUFACTURER.
        assertEquals("timeout", aggregator.getCachedSnapshot().miitStatus.state);
        assertEquals(OAIDSourceType.MANUFACTURER, CacheUtils.getOAIDSource());

        AdvertiseIdAggregator silent = new AdvertiseIdAggregator(provider("MiitSDK", null),
                provider("Alpha", new AdvertiseIdResult("Alpha", true, "0000", "")), DIRECT);
        silent.getAdvertiseId(app, null);
        AdvertiseIdResult timedOut = handler.resolveResult(silent);
        assertFalse(timedOut.isSuccess());
        assertEquals("Time out", timedOut.getErrorMsg());
        // With no usable answer the result is "Time out", its source joining the provider names in
        // order.
        assertEquals("MiitSDK>Alpha", timedOut.getSource());
    }

    @Test
    public void failedMiitWaitsForManufacturerAndBothFailuresAreJoined() {
        final AdvertiseIdResult[] seen = new AdvertiseIdResult[1];
        AdvertiseIdListener listener = new AdvertiseIdListener() {
            @Override
            public void onResult(AdvertiseIdResult result) {
                seen[0] = result;
            }
        };
        AdvertiseIdResult miitFailed = new AdvertiseIdResult("MiitSDK", false, "", "MiitSDK:not support");
        // MIIT fails at once, so the aggregator waits for the manufacturer and passes on its id.
        new AdvertiseIdAggregator(provider("MiitSDK", miitFailed),
                provider("Alpha", new AdvertiseIdResult("Alpha", true, "m-id", "")), DIRECT)
                .getAdvertiseId(app, listener);
        assertEquals("m-id", seen[0].getAdvertiseID());

        new AdvertiseIdAggregator(provider("MiitSDK", miitFailed),
                provider("Alpha", new AdvertiseIdResult("Alpha", false, "", "Alpha:binding died")), DIRECT)
                .getAdvertiseId(app, listener);
        // When both fail, the result is a failure whose reported reason is "both_failed".
        assertFalse(seen[0].isSuccess());
        assertEquals("both_failed", OaidStatsReporter.errorReason(seen[0]));
    }

    @Test
    public void mainLandChoosesProviderFromCachedSourceThenConfigFlag() {
        // The asset clears useManufacturers, so with no cached source the aggregator decides.
        assertTrue(AdvertiseIDImplFactory.create(app, BaseframeworkAccessType.MAIN_LAND)
                instanceof AdvertiseIdAggregator);
        // No detector matches the Robolectric device.
        CacheUtils.setOAIDSource(app, OAIDSourceType.MANUFACTURER);
        // With MANUFACTURER cached and no detector matching this device, the factory falls back to
        // FallbackAdvertiseId.
        assertTrue(AdvertiseIDImplFactory.create(app, BaseframeworkAccessType.MAIN_LAND)
                instanceof FallbackAdvertiseId);
    }

    @Test(expected = IllegalStateException.class)
    public void unknownAccessTypeIsRejected() {
        // A null access type has no provider and throws IllegalStateException.
        AdvertiseIDImplFactory.create(app, null);
    }
}
