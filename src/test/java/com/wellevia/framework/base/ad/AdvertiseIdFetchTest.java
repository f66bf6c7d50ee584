/*
 * Runs AdvertiseIdHandler fetches for the APP, MAIN_LAND and OVERSEA access types under
 * Robolectric, with ID services registered through OaidTestSupport, and checks the result, its
 * source, what lands in CacheUtils and the stats events recorded by DfgaPlatform. setUp forgets
 * any cached OAID source and sets the manufacturer to "alpha"; tearDown forgets the source again
 * so no test inherits another's choice. fetch starts a request and blocks in OaidTestSupport.await
 * until the listener stores a result. Later tests cover the timeout path, cached reads through
 * DeviceUtils, and AidlServiceManager's binding, late delivery through a queued executor and bind
 * failure.
 */
package com.wellevia.framework.base.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.oaidsdk.OaidSdk;
import com.wellevia.dfga.sdk.DfgaPlatform;
import com.wellevia.framework.base.ad.AdvertiseIdListener.AdvertiseIdResult;
import com.wellevia.framework.base.device.DeviceUtils;
import com.wellevia.framework.base.device.OAIDSourceType;
import com.wellevia.framework.base.utils.CacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseIdFetchTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        OaidTestSupport.forgetOaidSource();
        // With this manufacturer the APP factory picks the provider named "Alpha", as the first
        // test checks.
        ShadowBuild.setManufacturer("alpha");
    }

    @After
    public void tearDown() throws Exception {
        OaidTestSupport.forgetOaidSource();
    }

    private AdvertiseIdResult fetch(BaseframeworkAccessType type) throws InterruptedException {
        // Holds the result handed over from whichever thread runs the listener.
        final AtomicReference<AdvertiseIdResult> result = new AtomicReference<>();
        AdvertiseIdHandler.getInstance().getAdvertiseID(app, type, new AdvertiseIdListener() {
            @Override
            public void onResult(AdvertiseIdResult r) {
                result.set(r);
            }
        });
        return OaidTestSupport.await(result);
    }

    @Test
    public void appFetchAnswersManufacturerIdAndReportsStats() throws Exception {
        OaidTestSupport.registerAlpha(app, "alpha-oaid-1234");
        assertEquals("Alpha", AdvertiseIDImplFactory.create(app, BaseframeworkAccessType.APP).getName());

        AdvertiseIdResult result = fetch(BaseframeworkAccessType.APP);
        assertTrue(result.getErrorMsg(), result.isSuccess());
        assertEquals("alpha-oaid-1234", result.getAdvertiseID());
        assertEquals("Alpha", result.getSource());
        // A successful manufacturer answer is also stored as the MIIT OAID in the cache.
        assertEquals("alpha-oaid-1234", CacheUtils.getMiitOAID(app));

        DfgaPlatform.Event event = OaidTestSupport.lastEvent(OaidStatsReporter.eventFetchResult);
        assertNotNull(event);
        assertEquals(OaidStatsReporter.UPLOAD_TYPE, event.type);
        assertEquals("APP", event.params.get("access_type"));
        assertEquals("Alpha", event.params.get("final_source"));
        assertEquals("1", event.params.get("success"));
        // The APP path asks only the manufacturer, so MIIT is recorded as never attempted.
        assertEquals("not_attempted", event.params.get("miit_status"));
        assertEquals("success", event.params.get("manufacturer_status"));
    }

    @Test
    public void mainLandAggregatorAnswersFromMiitSdkAndCachesTheSource() throws Exception {
        OaidTestSupport.registerAlpha(app, "alpha-oaid-5678");
        AdvertiseIdResult result = fetch(BaseframeworkAccessType.MAIN_LAND);
        assertTrue(result.getErrorMsg(), result.isSuccess());
        // On MAIN_LAND the answer comes through the MIIT SDK, and MIIT is cached as the source for
        // later choices.
        assertEquals("MiitSDK", result.getSource());
        assertEquals(OAIDSourceType.MIIT, CacheUtils.getOAIDSource());
    }

    @Test
    public void overseaFetchReadsAdvertisingIdService() throws Exception {
        String pkg = "com.google.android.gms";
        // Registers a service under the advertising-id start action, package and interface
        // descriptor that answers "ad-id-42".
        OaidTestSupport.registerIdService(app, pkg + ".ads.identifier.service.START", pkg,
                pkg + ".ads.identifier.internal.IAdvertisingIdService", "ad-id-42");

        AdvertiseIdResult result = fetch(BaseframeworkAccessType.OVERSEA);
        assertTrue(result.getErrorMsg(), result.isSuccess());
        assertEquals("ad-id-42", result.getAdvertiseID());
        assertEquals("AdId", result.getSource());
    }

    @Test
    public void silentProviderTimesOutAndItsLateAnswerIsReported() throws Exception {
        OaidTestSupport.registerAlpha(app, "alpha-late-9999");
        final AtomicReference<AdvertiseIdResult> result = new AtomicReference<>();
        AdvertiseIdHandler.getInstance().getAdvertiseID(app, BaseframeworkAccessType.APP, new AdvertiseIdListener() {
            @Override
            public void onResult(AdvertiseIdResult r) {
                result.set(r);
            }
        });
        // The service connection waits on the main looper, so nothing answers before the deadline.
        Thread.sleep(AdvertiseIdHandler.TIME_OUT + 500);
        // Past TIME_OUT the handler gives up with "Time out" while still naming Alpha as the
        // source.
        AdvertiseIdResult timedOut = OaidTestSupport.await(result);
        assertFalse(timedOut.isSuccess());
        assertEquals("Time out", timedOut.getErrorMsg());
        assertEquals("Alpha", timedOut.getSource());

        // The answer that arrives after the deadline is still recorded in a late-result event,
        // committed to the cache and readable through CacheUtils.
        DfgaPlatform.Event late = OaidTestSupport.lastEvent(OaidStatsReporter.eventFetchLateResult);
        assertNotNull(late);
        assertEquals("1", late.params.get("cache_committed"));
        assertEquals("Alpha", late.params.get("late_source"));
        assertEquals("alpha-late-9999", CacheUtils.getMiitOAID(app));
    }

    @Test
    public void secondOaidRequestIsServedFromCache() throws Exception {
        OaidTestSupport.registerAlpha(app, "alpha-cached-777");
        // The first read returns "" while the fetch is still under way.
        assertEquals("", DeviceUtils.getMiitOAID(app));
        AtomicReference<String> cached = new AtomicReference<>();
        // Waits up to 500 rounds of idling the main looper and sleeping 10 ms for
        // DeviceConstants.cachedValue to leave "NULL".
        for (int i = 0; i < 500 && "NULL".equals(DeviceConstants.cachedValue); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // MAIN_LAND: the aggregator's MIIT answer wins over the manufacturer's
        assertEquals(OaidSdk.getOAID(app), DeviceUtils.getMiitOAID(app));
        // The device ids stay the same from call to call.
        assertEquals(DeviceUtils.getDeviceUUID(app), DeviceUtils.getDeviceUUID(app));
        assertEquals(DeviceUtils.getDfgaUdid(app), DeviceUtils.getDfgaUdid(app));
    }

    @Test
    public void serviceManagerBindsHandsOverBinderAndUnbinds() throws Exception {
        OaidTestSupport.registerAlpha(app, "x");
        final AtomicReference<IBinder> bound = new AtomicReference<>();
        AidlServiceManager manager = new AidlServiceManager(new AidlServiceManager.AidlServiceConnection() {
            @Override
            public void bindSuccess(IBinder service) {
                bound.set(service);
            }

            @Override
            public void bindFail(String reason) {
            }
        });
        manager.bind(app, new Intent(OaidTestSupport.ALPHA + ".BIND_ID").setPackage(OaidTestSupport.ALPHA));
        // The binder reaches bindSuccess; the loop below then waits up to 200 rounds of 10 ms for
        // the manager, which is itself the service connection, to be unbound.
        assertNotNull(OaidTestSupport.await(bound));
        for (int i = 0; i < 200 && shadowOf(app).getUnboundServiceConnections().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(manager));

        // A connection accepted in time still reaches bindSuccess when a busy executor runs it
        // after the timeout.
        final List<Runnable> queued = new ArrayList<>();
        final AtomicReference<IBinder> late = new AtomicReference<>();
        // The executor only queues tasks, and the last argument is 50; idling the looper and then
        // advancing it 100 ms leaves exactly one queued task, which still delivers the binder when
        // run afterwards.
        new AidlServiceManager(new AidlServiceManager.AidlServiceConnection() {
            @Override
            public void bindSuccess(IBinder service) {
                late.set(service);
            }

            @Override
            public void bindFail(String reason) {
            }
        }, queued::add, 50).bind(app, new Intent(OaidTestSupport.ALPHA + ".BIND_ID").setPackage(OaidTestSupport.ALPHA));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, queued.size());
        queued.get(0).run();
        assertNotNull(late.get());

        // A service that cannot be bound ends in bindFail.
        ComponentName blocked = new ComponentName("com.bravo.id", "com.bravo.id.IdService");
        // Makes bindService return false for this component, which bindFail reports with the text
        // asserted below.
        shadowOf(app).declareComponentUnbindable(blocked);
        final AtomicReference<String> failure = new AtomicReference<>();
        new AidlServiceManager(new AidlServiceManager.AidlServiceConnection() {
            @Override
            public void bindSuccess(IBinder service) {
            }

            @Override
            public void bindFail(String reason) {
                failure.set(reason);
            }
        }).bind(app, new Intent().setComponent(blocked));
        assertEquals("context.bindService false", OaidTestSupport.await(failure));
    }
}
