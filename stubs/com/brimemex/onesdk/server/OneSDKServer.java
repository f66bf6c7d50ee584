/*
 * Stand-in for the OneSDK server (the game's account and billing server, not available here).
 * An HTTPS server on a free loopback port, with the stand-ins' keystore, serving the paths under
 * /sdkapi that the OneSDK core posts to, plus a CONNECT proxy that tunnels api.sdkhost.example:443
 * to it (and live.sdkhost.example:443 to the live-service stand-in, LiveServer, served under /live/
 * on the same port). start() points the https.proxyHost/https.proxyPort settings at the proxy, so the fixed
 * host in the code reaches this machine. Bodies are JSON, Base64 when "X-OneSDK-Encrypt: 1";
 * answers are {code, msg, extraOne}. Orders stay unpaid until a supplementary notice or markPaid
 * (the notice vivo's server would send; called by tests only) pays them.
 */
package com.brimemex.onesdk.server;

import com.brimemex.google.gson.JsonElement;
import com.brimemex.google.gson.JsonObject;
import com.brimemex.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OneSDKServer {

    public static final String HOST = "api.sdkhost.example";

    public static final int CODE_OK = 0;
    public static final int CODE_NOT_LOGIN = 1001;
    public static final int CODE_CHANNEL_TOKEN = 1002;
    public static final int CODE_BAD_ORDER = 1003;
    public static final int CODE_NO_ORDER = 2001;
    public static final int CODE_AMOUNT = 2002;

    /** One order as the server keeps it. */
    public static class Order {
        public final String orderId, uid, productId, amount;
        public volatile int payStatus;
        public volatile String channelOrderId = "";

        Order(String orderId, String uid, String productId, String amount) {
            this.orderId = orderId;
            this.uid = uid;
            this.productId = productId;
            this.amount = amount;
        }
    }

    private static OneSDKServer sInstance;

    private final HttpsServer mServer;
    private final ServerSocket mProxy;
    /** The live-service stand-in, reached as LiveServer.HOST through the same proxy. */
    public final LiveServer mLive = new LiveServer();
    private final Map<String, String> mUsers = new HashMap<>(); // channelUid -> userId
    private final Map<String, Order> mOrders = new LinkedHashMap<>();
    private final List<JsonObject> mEvents = new ArrayList<>();
    private final List<JsonObject> mChannelInfos = new ArrayList<>();
    private final List<JsonObject> mLogins = new ArrayList<>();
    private final Map<String, int[]> mFailures = new HashMap<>(); // path -> {code}
    private int mSeq;

    /** Starts the server once and routes the fixed host to it. */
    public static synchronized OneSDKServer start() throws Exception {
        if (sInstance == null) {
            sInstance = new OneSDKServer();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(sInstance.mProxy.getLocalPort()));
        return sInstance;
    }

    private OneSDKServer() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(context));
        mServer.createContext("/sdkapi/", this::handle);
        mServer.createContext("/live/", mLive);
        mServer.start();
        mProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptProxy, "onesdk-server-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    // ---------------- what tests and the example look at or set ----------------

    public synchronized Order order(String orderId) {
        return mOrders.get(orderId);
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(mOrders.values());
    }

    /** Analytics events received, each {event, uid, params, …}. */
    public synchronized List<JsonObject> events() {
        return new ArrayList<>(mEvents);
    }

    public synchronized List<JsonObject> channelInfos() {
        return new ArrayList<>(mChannelInfos);
    }

    /** Login requests received, each {channelUid, channelToken, version, …}. */
    public synchronized List<JsonObject> logins() {
        return new ArrayList<>(mLogins);
    }

    /** vivo's payment notice for an order: it is paid from now on. */
    public synchronized void markPaid(String orderId) {
        mOrders.get(orderId).payStatus = 1;
    }

    /** The next request to path (e.g. "/v2/bill/createOrder") answers code with no data. */
    public synchronized void failNext(String path, int code) {
        mFailures.put(path, new int[]{code});
    }

    // ---------------- HTTPS ----------------

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/sdkapi".length());
        byte[] raw = readAll(exchange.getRequestBody());
        if ("1".equals(exchange.getRequestHeaders().getFirst("X-OneSDK-Encrypt"))) {
            raw = Base64.getDecoder().decode(raw);
        }
        JsonObject answer = new JsonObject();
        try {
            JsonObject body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            answer(path, body, answer);
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        if (!answer.has("code")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized void answer(String path, JsonObject body, JsonObject answer) {
        int[] failure = mFailures.remove(path);
        if (failure != null) {
            reply(answer, failure[0], "server error", null);
            return;
        }
        switch (path) {
            case "/v2/user/login":
                login(body, answer);
                break;
            case "/v2/bill/createOrder":
                createOrder(body, answer);
                break;
            case "/v2/bill/queryOrderResult": {
                Order order = mOrders.get(str(body, "orderId"));
                if (order == null) {
                    reply(answer, CODE_NO_ORDER, "no such order", null);
                } else {
                    JsonObject extra = new JsonObject();
                    extra.addProperty("payStatus", order.payStatus);
                    reply(answer, CODE_OK, "ok", extra);
                }
                break;
            }
            case "/v2/bill/supplementaryNotice":
                supplementaryNotice(body, answer);
                break;
            case "/v2/user/channelInfo":
                mChannelInfos.add(body);
                reply(answer, CODE_OK, "ok", null);
                break;
            case "/v2/analytics/event":
                mEvents.add(body);
                reply(answer, CODE_OK, "ok", null);
                break;
            default:
                break;
        }
    }

    private void login(JsonObject body, JsonObject answer) {
        mLogins.add(body);
        String channelUid = str(body, "channelUid");
        if (channelUid.isEmpty() || str(body, "channelToken").isEmpty()) {
            reply(answer, CODE_CHANNEL_TOKEN, "channel token invalid", null);
            return;
        }
        String userId = mUsers.get(channelUid);
        if (userId == null) {
            userId = String.valueOf(10000001 + mUsers.size());
            mUsers.put(channelUid, userId);
        }
        JsonObject extra = new JsonObject();
        extra.addProperty("userId", userId);
        extra.addProperty("token", UUID.randomUUID().toString());
        reply(answer, CODE_OK, "ok", extra);
    }

    private void createOrder(JsonObject body, JsonObject answer) {
        String uid = str(body, "uid");
        if (!mUsers.containsValue(uid)) {
            reply(answer, CODE_NOT_LOGIN, "user not logged in", null);
            return;
        }
        String productId = str(body, "productId");
        int price = body.has("price") ? body.get("price").getAsInt() : 0;
        if (productId.isEmpty() || price <= 0) {
            reply(answer, CODE_BAD_ORDER, "productId and price are required", null);
            return;
        }
        String orderId = "OS" + System.currentTimeMillis() + String.format("%04d", ++mSeq);
        mOrders.put(orderId, new Order(orderId, uid, productId, String.valueOf(price)));
        JsonObject extra = new JsonObject();
        extra.addProperty("appId", str(body, "appId"));
        extra.addProperty("cpOrderNumber", orderId);
        extra.addProperty("orderAmount", price);
        extra.addProperty("notifyUrl", "https://" + HOST + "/sdkapi/v2/bill/vivoNotify");
        for (String key : new String[]{"productName", "productDesc", "extuid", "level", "vip",
                "balance", "party", "roleId", "roleName", "serverName", "extInfo"}) {
            extra.addProperty(key, str(body, key));
        }
        extra.addProperty("vivoSignature", sha256(str(body, "appId") + "&" + orderId + "&" + price));
        reply(answer, CODE_OK, "ok", extra);
    }

    private void supplementaryNotice(JsonObject body, JsonObject answer) {
        Order order = mOrders.get(str(body, "orderId"));
        if (order == null) {
            reply(answer, CODE_NO_ORDER, "no such order", null);
        } else if (!order.amount.equals(str(body, "orderAmount"))) {
            reply(answer, CODE_AMOUNT, "amount mismatch", null);
        } else {
            order.payStatus = 1;
            order.channelOrderId = str(body, "channelOrderId");
            reply(answer, CODE_OK, "ok", null);
        }
    }

    private static void reply(JsonObject answer, int code, String msg, JsonObject extra) {
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        answer.addProperty("extraOne", extra == null ? "" : extra.toString());
    }

    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------- CONNECT proxy ----------------

    private void acceptProxy() {
        while (true) {
            try {
                final Socket client = mProxy.accept();
                Thread t = new Thread(() -> tunnel(client), "onesdk-server-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            String request = readHead(in);
            OutputStream out = client.getOutputStream();
            if (!request.startsWith("CONNECT " + HOST + ":443 ") && !request.startsWith("CONNECT " + LiveServer.HOST + ":443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            final Socket server = new Socket(InetAddress.getLoopbackAddress(), mServer.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread back = new Thread(() -> pipe(server, client), "onesdk-server-tunnel-back");
            back.setDaemon(true);
            back.start();
            pipe(client, server);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Reads the proxy request up to its empty line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            sb.append((char) c);
            if (sb.length() >= 4 && sb.substring(sb.length() - 4).equals("\r\n\r\n")) {
                break;
            }
        }
        return sb.toString();
    }

    private static void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }
    }
}
