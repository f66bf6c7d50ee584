/*
 * Drives the OneSDK manager API as a game would under Robolectric and checks both the callback
 * answers it gives and what reaches the OneSDKServer. setUp starts the server, clears any
 * VivoUnionSDK pay decider and initialises the API with callbacks that, like every callback here,
 * append a short text to the shared answers list, so tests assert on that list's order and its
 * newest entry. Asynchronous steps are awaited by polling a condition while draining the main
 * looper, with a ten-second limit. Pay needs a prior login, and several tests install a PayDecider
 * to make vivo report a paid or unpaid order, then advance the looper five seconds so the order
 * query runs.
 */
package com.brimemex.onesdk.onesdkcore.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.brimemex.google.gson.JsonElement;
import com.brimemex.google.gson.JsonObject;
import com.brimemex.onesdk.onesdkcommon.util.QueryOrderTask;
import com.brimemex.onesdk.onesdkcommon.util.QuestCallback;
import com.brimemex.onesdk.onesdkcommon.util.SupplementaryTask;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.server.OneSDKServer;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The OneSDK API as the game calls it, through the vivo channel, the vivo stand-in and the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OneSDKCoreTest {

    /**
     * Held in a static field taken once from INSTANCE, so tests compare login counts against the
     * value read before their own login rather than against a fixed number.
     */
    private static final OneSDKManagerAPI API = OneSDKManagerAPI.INSTANCE.getOneSDKAPI();

    private OneSDKServer server;
    private Activity activity;
    /** Every callback answer, in the order it came: "init ok", "pay failed -1", … */
    private final List<String> answers = new ArrayList<>();

    /**
     * Shared by every pay call: success, cancel and unknown record the order id, failure records
     * only the code, so failures are compared by code and the message is dropped.
     */
    private final IOneSDKAPICallback.IPayCallback payCallback = new IOneSDKAPICallback.IPayCallback() {
        public void onPaySucceed(String orderId) { answers.add("pay ok " + orderId); }
        public void onPayFailed(int code, String msg) { answers.add("pay failed " + code); }
        public void onPayCancelled(String orderId) { answers.add("pay cancelled " + orderId); }
        public void onPayUnknown(String orderId) { answers.add("pay unknown " + orderId); }
    };

    @Before
    public void setUp() throws Exception {
        // Tests still count orders relative to a "before" value, so none of them assumes the
        // server's order list starts empty.
        server = OneSDKServer.start();
        // Cleared before each test so a decider set by an earlier test cannot decide this test's
        // payments; with none set, payments here end in "pay failed -1".
        VivoUnionSDK.setPayDecider(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // initReportsSuccess reads answers.get(0) without waiting, so the init answer must already
        // be recorded when setUp returns.
        API.onesdkInit(activity, new IOneSDKAPICallback.IInitCallback() {
            public void onInitSucceed() { answers.add("init ok"); }
            public void onInitFailed(int code, String msg) { answers.add("init failed " + code); }
        }, new IOneSDKAPICallback.ILogoutCallback() {
            public void onLogoutSucceed() { answers.add("logout ok"); }
        });
    }

    @After
    public void tearDown() {
        VivoUnionSDK.setPayDecider(null);
    }

    /**
     * Fails the test once 10000 ms pass, putting the answers so far in the message; each round
     * idles the main looper so posted callbacks run, then sleeps 10 ms so work on other threads
     * can move on.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out; answers: " + answers, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void awaitAnswer(String prefix) throws Exception {
        // Checks only the newest answer, so an answer already present with the same prefix
        // satisfies it at once; a second call with the same prefix therefore returns before the
        // new answer arrives.
        await(() -> last().startsWith(prefix));
    }

    private String last() {
        // Returns "" when nothing is recorded so startsWith checks on it never throw.
        return answers.isEmpty() ? "" : answers.get(answers.size() - 1);
    }

    /**
     * Returns the whole answer text; the "login " prefix covers ok, cancelled and failed, so
     * callers must check which one came.
     */
    private String login() throws Exception {
        API.onesdkLogin(new IOneSDKAPICallback.ILoginCallback() {
            public void onLoginSucceed(String userId, String token) { answers.add("login ok " + userId); }
            public void onLoginCancelled() { answers.add("login cancelled"); }
            public void onLoginFailed(int code, String msg) { answers.add("login failed " + code + " " + msg); }
        });
        awaitAnswer("login ");
        return last();
    }

    /**
     * Role "r1" and server "s1" are fixed; the product name follows the price, e.g. order("gem60",
     * 600) is named "Gems 600".
     */
    private static OneSDKOrderParams order(String productId, int price) {
        return new OneSDKOrderParams().setProductId(productId).setProductName("Gems " + price)
                .setPrice(price).setRoleId("r1").setServerId("s1");
    }

    /**
     * Scans every event the server recorded for one with this name whose params hold key with this
     * text value; an event lacking the key gives null and is skipped.
     */
    private boolean hasEvent(String name, String key, String value) {
        for (JsonObject e : server.events()) {
            JsonElement v = e.getAsJsonObject("params").get(key);
            if (e.get("event").getAsString().equals(name) && v != null && value.equals(v.getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initReportsSuccess() {
        // setUp records the init answer before anything else, so it sits at index 0.
        assertEquals("init ok", answers.get(0));
        assertTrue(API.onesdkIsInited());
    }

    @Test
    public void loginThroughVivoGivesServerUserId() throws Exception {
        int count = API.onesdkGetLoginCount();
        String answer = login();
        // The OneSDK user id is "1" followed by seven digits, e.g. "login ok 10000042".
        assertTrue(answer, answer.matches("login ok 1\\d{7}"));
        assertEquals(answer, "login ok " + API.onesdkGetUserId());
        assertTrue(API.onesdkIsLogin());
        assertEquals(count + 1, API.onesdkGetLoginCount());
        List<JsonObject> logins = server.logins();
        // Only the most recent login request is checked; it must carry version "3".
        assertEquals("3", logins.get(logins.size() - 1).get("version").getAsString());
        // the real-name info that follows a login is uploaded as channel user info
        await(() -> !server.channelInfos().isEmpty());
        // the same vivo account keeps its OneSDK user id
        assertEquals(answer, login());
    }

    @Test
    public void logoutAndExitReachTheChannelAndComeBack() throws Exception {
        login();
        API.onesdkLogout();
        // Asserted without waiting: the logout callback runs before onesdkLogout returns.
        assertEquals("logout ok", last());
        assertFalse(API.onesdkIsLogin());
        API.onesdkExit(new IOneSDKAPICallback.IExitCallback() {
            public void onChannelHasExitView() { answers.add("exit by channel"); }
            public void onNoChannelExitView() { answers.add("exit by game"); }
        });
        awaitAnswer("exit ");
        // The vivo channel supplies its own exit view, so the game is told not to show one.
        assertEquals("exit by channel", last());
    }

    @Test
    public void twoOrdersEndUnpaid() throws Exception {
        // Cuts the nine characters of "login ok " to leave the user id.
        String uid = login().substring("login ok ".length());
        int before = server.orders().size();
        API.onesdkPay(order("gem60", 600), payCallback);
        awaitAnswer("pay ");
        API.onesdkPay(order("gem300", 3000), payCallback);
        // The second pay's answer also starts with "pay ", so waiting on that prefix would pass at
        // once; four entries (init, login, two pays) means both pays have answered.
        await(() -> answers.size() >= 4);
        // Index 2 and 3 follow init at 0 and login at 1; with no decider set both payments fail
        // with -1.
        assertEquals("pay failed -1", answers.get(2));
        assertEquals("pay failed -1", answers.get(3));
        List<OneSDKServer.Order> orders = server.orders();
        assertEquals(before + 2, orders.size());
        // Only the two orders this test created are checked: each belongs to the logged-in user
        // and stays unpaid (payStatus 0).
        for (OneSDKServer.Order o : orders.subList(before, orders.size())) {
            assertEquals(uid, o.uid);
            assertEquals(0, o.payStatus);
        }
    }

    @Test
    public void paidOrderIsReportedComplete() throws Exception {
        login();
        VivoUnionSDK.setPayDecider(new VivoUnionSDK.PayDecider() {
            public int decide(VivoPayInfo payInfo) {
                // Marks the order paid on the server before vivo reports success, so the later
                // order query finds payStatus 1.
                server.markPaid(payInfo.getCpOrderNo()); // vivo's server notice
                return 0;
            }
        });
        API.onesdkPay(order("gem60", 600), payCallback);
        awaitAnswer("pay ");
        // Order ids handed to the game start with "OS".
        assertTrue(last(), last().startsWith("pay ok OS"));
        String orderId = last().substring("pay ok ".length());
        // five seconds later the order query confirms delivery and vivo is told it is complete
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> hasEvent("reportChannelDeliverySuccess", "isPendingTransaction", "false"));
        assertEquals(1, server.order(orderId).payStatus);
    }

    @Test
    public void missedOrderIsSupplementedThroughOrderResultCallback() throws Exception {
        login();
        VivoUnionSDK.setPayDecider(new VivoUnionSDK.PayDecider() {
            public int decide(VivoPayInfo payInfo) {
                // The server never learns of the payment, so the query after five seconds still
                // sees payStatus 0 and reports a delivery failure carrying that status.
                return 0; // vivo took the money, its notice never reached the server
            }
        });
        API.onesdkPay(order("gem120", 1200), payCallback);
        awaitAnswer("pay ");
        String orderId = last().substring("pay ok ".length());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> hasEvent("reportChannelDeliveryFail", "failreason", "code: -1 msg: payStatus:0"));
        assertEquals(0, server.order(orderId).payStatus);
        // the next login asks vivo for missed orders: the supplementary notice pays it
        login();
        await(() -> server.order(orderId).payStatus == 1);
        // The supplementary notice stores vivo's order id, which starts with "T".
        assertTrue(server.order(orderId).channelOrderId.startsWith("T"));
        // A delivery made through the supplementary notice is reported with isPendingTransaction
        // "true", unlike the direct path's "false".
        await(() -> hasEvent("reportChannelDeliverySuccess", "isPendingTransaction", "true"));
    }

    @Test
    public void roleInfoReachesTheChannel() throws Exception {
        login();
        API.onesdkSubmitUserInfo(OneSDKManagerAPI.ROLE_ENTER_SERVER, new OneSDKUserInfo().setRoleId("r7")
                .setRoleName("Mage").setLv("12").setZoneId(3).setZoneName("East"), new IOneSDKAPICallback.ICompleteCallback() {
            public void onComplete() { answers.add("role done"); }
        });
        // The completion callback runs before onesdkSubmitUserInfo returns.
        assertEquals("role done", last());
        // vivo's role info prints as roleId|level|name|zoneId|zoneName in that order.
        assertEquals("r7|12|Mage|3|East", String.valueOf(VivoUnionSDK.getLastRoleInfo()));
        await(() -> hasEvent("submitRoleInfo", "roleId", "r7"));
    }

    @Test
    public void emptyOrderOrServerErrorEndsInErrorPath() throws Exception {
        login();
        API.onesdkPay(order("", 600), payCallback);
        awaitAnswer("pay ");
        // An empty product id is refused by the server with CODE_BAD_ORDER, and that code reaches
        // the game.
        assertEquals("pay failed " + OneSDKServer.CODE_BAD_ORDER, last());
        // Makes the next createOrder request fail with HTTP status 500, which reaches the game as
        // the failure code.
        server.failNext("/v2/bill/createOrder", 500);
        API.onesdkPay(order("gem60", 600), payCallback);
        // Four entries again (init, login, two pays), since the first pay's answer already starts
        // with "pay ".
        await(() -> answers.size() >= 4);
        assertEquals("pay failed 500", last());
    }

    // ---------------- branches these rest on ----------------

    @Test
    public void payWithoutLoginFailsBeforeTheServer() throws Exception {
        login();
        API.onesdkLogout();
        int before = server.orders().size();
        API.onesdkPay(order("gem60", 600), payCallback);
        // Checked without waiting: a logged-out pay fails with -2 at once, and the unchanged order
        // count shows no request reached the server.
        assertEquals("pay failed -2", last());
        assertEquals(before, server.orders().size());
    }

    @Test
    public void serverLoginFailureReachesTheGame() throws Exception {
        server.failNext("/v2/user/login", 1002);
        // The failure message handed to the game is the server's JSON body as sent.
        assertEquals("login failed 1002 {\"retcode\":1002,\"msg\":\"server error\"}", login());
    }

    @Test
    public void orderQueryAndSupplementaryNoticeFailOnUnknownOrWrongOrders() throws Exception {
        login();
        QuestCallback recorder = new QuestCallback() {
            public void onQuestSuccess() { answers.add("quest ok"); }
            public void onQuestFailed(int code, String msg) { answers.add("quest failed " + code + " " + msg); }
        };
        // Run directly rather than through a payment; an id the server does not know fails with -1
        // "no such order".
        new QueryOrderTask(activity, "OS-unknown", recorder).execute();
        awaitAnswer("quest ");
        assertEquals("quest failed -1 no such order", last());
        // With the next query answered with code 0, the task still fails with -1, its message
        // starting "extraOne:".
        server.failNext("/v2/bill/queryOrderResult", 0);
        new QueryOrderTask(activity, "OS-unknown", recorder).execute();
        awaitAnswer("quest failed -1 extraOne:");
        API.onesdkPay(order("gem60", 600), payCallback);
        awaitAnswer("pay ");
        String orderId = "";
        // Picks the greatest order id by string order, taken as the order just created.
        for (OneSDKServer.Order o : server.orders()) {
            if (o.orderId.compareTo(orderId) > 0) orderId = o.orderId;
        }
        // An amount of "1" for a 600 order is refused with a message starting "amount"; the same
        // notice with "600" then succeeds.
        new SupplementaryTask(activity, new OrderResultInfo(orderId, "T1", "1"), recorder).execute();
        awaitAnswer("quest failed -1 amount");
        new SupplementaryTask(activity, new OrderResultInfo(orderId, "T1", "600"), recorder).execute();
        awaitAnswer("quest ok");
        // Cleared so the earlier "quest ok" cannot satisfy the next wait on "quest ".
        answers.clear();
        new QueryOrderTask(activity, orderId, recorder).execute();
        awaitAnswer("quest ");
        assertEquals("quest ok", last());
        // After the accepted supplementary notice the order is no longer unpaid.
        assertNotEquals(0, server.order(orderId).payStatus);
    }
}
