/*
 * Stand-in for the vivo union SDK (vivo sign-in and billing service, not available here).
 * Login answers through the registered account callback with an account made from the app's
 * package name. Pay asks the pay decider, whose default answers unpaid (RESULT_UNPAID); only
 * test code installs another. A paid order stays "missed" until reportOrderComplete names its
 * transNo; queryMissOrderResult hands such orders to the MissOrderEventHandler. Callbacks are
 * posted on the main looper, as the real SDK answers asynchronously.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class VivoUnionSDK {

    private static final String TAG = "VivoUnionSDK(stub)";

    /** Pay answer when nothing was paid. */
    public static final int RESULT_UNPAID = -2;

    /** Decides the result code of one payment (0 paid). */
    public interface PayDecider {
        int decide(VivoPayInfo payInfo);
    }

    private static final PayDecider UNPAID = new PayDecider() {
        @Override
        public int decide(VivoPayInfo payInfo) {
            return RESULT_UNPAID;
        }
    };

    private static PayDecider sPayDecider = UNPAID;
    private static VivoAccountCallback sAccountCallback;
    private static MissOrderEventHandler sMissOrderHandler;
    private static String sOpenId;
    private static boolean sPrivacyAgreed;
    private static VivoRoleInfo sLastRoleInfo;
    private static final List<String[]> sMissedOrders = new ArrayList<>(); // {openId, cpOrder, transNo, price}

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Installs a pay decider; null restores the unpaid default. */
    public static void setPayDecider(PayDecider decider) {
        sPayDecider = decider == null ? UNPAID : decider;
    }

    public static void initSdk(Context context, String appId, boolean debug) {
        Log.d(TAG, "initSdk appId=" + appId);
    }

    public static void onPrivacyAgreed(Context context) {
        sPrivacyAgreed = true;
    }

    public static void registerAccountCallback(Activity activity, VivoAccountCallback callback) {
        sAccountCallback = callback;
    }

    public static void registerMissOrderEventHandler(Context context, MissOrderEventHandler handler) {
        sMissOrderHandler = handler;
    }

    public static void login(final Activity activity) {
        final VivoAccountCallback cb = sAccountCallback;
        if (cb == null || !sPrivacyAgreed) {
            Log.e(TAG, "login before init");
            return;
        }
        final String userName = activity.getPackageName();
        final String openid = sha256(userName).substring(0, 16);
        post(new Runnable() {
            @Override
            public void run() {
                sOpenId = openid;
                cb.onVivoAccountLogin(userName, openid, UUID.randomUUID().toString());
            }
        });
    }

    public static void reportLoginResult(Activity activity, String code, String msg) {
        Log.d(TAG, "reportLoginResult " + code + " " + msg);
    }

    public static void payV2(Activity activity, final VivoPayInfo payInfo, final VivoPayCallback callback) {
        final int code = sPayDecider.decide(payInfo);
        final OrderResultInfo info = new OrderResultInfo(payInfo.getCpOrderNo(),
                code == 0 ? "T" + UUID.randomUUID().toString().replace("-", "") : "", payInfo.getOrderAmount());
        if (code == 0) {
            synchronized (sMissedOrders) {
                sMissedOrders.add(new String[]{payInfo.getExtUid(), info.getCpOrderNumber(), info.getTransNo(), info.getProductPrice()});
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onVivoPayResult(code, info);
            }
        });
    }

    public static void reportOrderComplete(List<String> transNos) {
        synchronized (sMissedOrders) {
            for (Iterator<String[]> it = sMissedOrders.iterator(); it.hasNext(); ) {
                if (transNos.contains(it.next()[2])) {
                    it.remove();
                }
            }
        }
    }

    public static void queryMissOrderResult(String openId) {
        final List<OrderResultInfo> list = new ArrayList<>();
        synchronized (sMissedOrders) {
            for (String[] o : sMissedOrders) {
                if (o[0].equals(openId)) {
                    list.add(new OrderResultInfo(o[1], o[2], o[3]));
                }
            }
        }
        final MissOrderEventHandler handler = sMissOrderHandler;
        if (!list.isEmpty() && handler != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.process(list);
                }
            });
        }
    }

    public static void reportRoleInfo(VivoRoleInfo roleInfo) {
        sLastRoleInfo = roleInfo;
        Log.d(TAG, "reportRoleInfo " + roleInfo);
    }

    /** The last role info the game reported (what the vivo side received). */
    public static VivoRoleInfo getLastRoleInfo() {
        return sLastRoleInfo;
    }

    /** Answers real-name verified, age 18, for a signed-in account; fails otherwise. */
    public static void getRealNameInfo(Activity activity, final VivoRealNameInfoCallback callback) {
        final boolean signedIn = sOpenId != null;
        post(new Runnable() {
            @Override
            public void run() {
                if (signedIn) {
                    callback.onGetRealNameInfoSucc(true, 18);
                } else {
                    callback.onGetRealNameInfoFailed();
                }
            }
        });
    }

    /** No exit dialog here: the player's exit is confirmed at once. */
    public static void exit(Activity activity, final VivoExitCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onExitConfirm();
            }
        });
    }

    public static void jumpTo(int type) {
        Log.d(TAG, "jumpTo " + type);
    }

    /** The stand-in has no secretary: it reports it disabled. */
    public static void registerSecretaryHandler(Activity activity, final SecretaryHandler handler) {
        post(new Runnable() {
            @Override
            public void run() {
                handler.onSecretaryEnable(false, 0);
            }
        });
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
