/*
 * Base of the device-specific providers: binds the vendor's id service (package
 * "com.<code>.id", action "<package>.BIND_ID", interface "<package>.IIdService", all made from
 * the provider's code name) through AidlServiceManager and reads the id with transaction 1 of
 * that interface, which answers a string after the usual exception header.
 */
package com.wellevia.framework.base.ad.oaidmanufecture;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.wellevia.framework.base.ad.AbstractAdvertiseId;
import com.wellevia.framework.base.ad.AidlServiceManager;

import java.util.Locale;

/**
 * Builds an explicit intent from the action and package and binds it through the inherited
 * startBinding. On success it reads the id with one binder call and passes it to deliverResult; a
 * bind failure passes its reason to deliverFailure. The one-argument constructor derives the
 * package, action and interface from the code name. The four-argument constructor takes them as
 * given, as OverseaAdvertiseId does.
 */
public abstract class BinderAdvertiseId extends AbstractAdvertiseId {

    private final String name;
    private final String packageName;
    private final String action;
    private final String descriptor;

    protected BinderAdvertiseId(String name) {
        this.name = name;
        // Example: the name "Bravo" gives package "com.bravo.id", action "com.bravo.id.BIND_ID"
        // and interface "com.bravo.id.IIdService". Locale.US keeps the lowercasing the same
        // whatever the device locale is.
        this.packageName = "com." + name.toLowerCase(Locale.US) + ".id";
        this.action = packageName + ".BIND_ID";
        this.descriptor = packageName + ".IIdService";
    }

    protected BinderAdvertiseId(String name, String packageName, String action, String descriptor) {
        this.name = name;
        this.packageName = packageName;
        this.action = action;
        this.descriptor = descriptor;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected void fetch() {
        Intent intent = new Intent(action);
        // Setting the package makes the intent explicit, so only that package's service can answer
        // the bind.
        intent.setPackage(packageName);
        startBinding(intent, new AidlServiceManager.AidlServiceConnection() {
            @Override
            public void bindSuccess(IBinder service) throws Exception {
                // A RemoteException from readId propagates out of bindSuccess, which declares
                // throws Exception; it does not reach deliverFailure here.
                deliverResult(readId(service, descriptor));
            }

            @Override
            public void bindFail(String reason) {
                deliverFailure(reason);
            }
        });
    }

    static String readId(IBinder service, String descriptor) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service checks this token against its descriptor before it handles transaction 1
            // (FIRST_CALL_TRANSACTION).
            data.writeInterfaceToken(descriptor);
            service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // readException throws if the service wrote an exception header, so a remote error is
            // never read as the id string.
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
