package com.wellevia.framework.base.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import com.wellevia.dfga.sdk.DfgaPlatform;
import com.wellevia.framework.base.utils.CacheUtils;

import java.lang.reflect.Field;

import java.util.concurrent.atomic.AtomicReference;

/** Helpers shared by the OAID tests: a fake id service and a main-looper wait. */
final class OaidTestSupport {

    static final String ALPHA = "com.alpha.id";

    private OaidTestSupport() {
    }

    /** Registers a bound service for the intent (action, package) that answers the id. */
    static void registerIdService(Application app, String action, String pkg, final String descriptor,
                                  final String id) {
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(descriptor);
                reply.writeNoException();
                reply.writeString(id);
                return true;
            }
        };
        Intent intent = new Intent(action).setPackage(pkg);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(pkg, pkg + ".IdService"), binder);
    }

    /** The OAID source is kept in memory for the process: each test starts without one. */
    static void forgetOaidSource() throws ReflectiveOperationException {
        Field source = CacheUtils.class.getDeclaredField("oaidSource");
        source.setAccessible(true);
        source.set(null, null);
    }

    static void registerAlpha(Application app, String id) {
        registerIdService(app, ALPHA + ".BIND_ID", ALPHA, ALPHA + ".IIdService", id);
    }

    /** Idles the main looper until the reference is set, at most five seconds. */
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ref.get();
    }

    static DfgaPlatform.Event lastEvent(String name) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            DfgaPlatform.Event found = null;
            for (DfgaPlatform.Event event : DfgaPlatform.getInstance().getEvents()) {
                if (event.name.equals(name)) {
                    found = event;
                }
            }
            if (found != null) {
                return found;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return null;
    }
}
