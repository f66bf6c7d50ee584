/*
 * An advertise id provider: it answers one listener per getAdvertiseId call, names itself for
 * the stats report and can be cancelled.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;

public interface IAdvertiseId {

    String getName();

    void getAdvertiseId(Context context, AdvertiseIdListener listener);

    void cancel();
}
