/*
 * One MAIN_LAND advertise id query for a device uuid: start runs it through AdvertiseIdHandler and
 * hands the outcome to the callback's onResult as a QueryResult record.
 */
package com.wellevia.framework.base.ad;

import android.content.Context;

public class AdvertiseIdQuery {

    private final Context context;

    private AdvertiseIdQuery(Context context) {
        this.context = context;
    }

    public static AdvertiseIdQuery create(Context context, String uuid) {
        return new AdvertiseIdQuery(context);
    }

    public void start(Context context, final AdvertiseIdAggregator callback) {
        AdvertiseIdHandler.getInstance().getAdvertiseID(context == null ? this.context : context,
                BaseframeworkAccessType.MAIN_LAND, new AdvertiseIdListener() {
                    @Override
                    public void onResult(AdvertiseIdResult result) {
                        callback.onResult(new AdvertiseIdAggregator.QueryResult(result));
                    }
                });
    }
}
