/*
 * Stand-in for the cloud object storage (OSS-style) that AliYunSDK uploads to (not available
 * here). Plain HTTP on a free loopback port: PUT /BUCKET/OBJECTKEY stores the body when its
 * Content-MD5 matches and its "Authorization: OSS keyId:signature" is the HMAC-SHA1 of the
 * request under a key registered with addKey; otherwise 400 or 403 with the error's name.
 */
package com.brimemex.onesdk.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CloudStorageServer {

    private static CloudStorageServer sInstance;

    private final HttpServer mServer;
    private final Map<String, String> mSecrets = new HashMap<>();
    private final Map<String, byte[]> mObjects = new LinkedHashMap<>();

    public static synchronized CloudStorageServer start() throws IOException {
        if (sInstance == null) {
            sInstance = new CloudStorageServer();
        }
        return sInstance;
    }

    private CloudStorageServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized void addKey(String keyId, String secret) {
        mSecrets.put(keyId, secret);
    }

    /** Stored objects, "/bucket/key" to their bytes. */
    public synchronized Map<String, byte[]> objects() {
        return new LinkedHashMap<>(mObjects);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String resource = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Any method other than PUT gets 405 here, while OSS also serves GET, HEAD and DELETE on
        // objects.
        String error = "PUT".equals(exchange.getRequestMethod()) ? check(exchange.getRequestHeaders(), resource, body) : "405 MethodNotAllowed";
        if (error == null) {
            synchronized (this) {
                mObjects.put(resource, body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        // Error bodies here are only the error's name as plain text, not the XML error document
        // OSS returns.
        byte[] out = error.substring(4).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(error.substring(0, 3)), out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** null when the request may be stored, else "STATUS ErrorName". */
    private synchronized String check(Headers headers, String resource, byte[] body) {
        try {
            String md5 = headers.getFirst("Content-MD5");
            // A PUT without Content-MD5 is rejected here, while OSS accepts it and checks the
            // digest only when the header is sent.
            if (md5 == null || !md5.equals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)))) {
                return "400 InvalidDigest";
            }
            String auth = headers.getFirst("Authorization");
            if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
                return "403 AccessDenied";
            }
            String secret = mSecrets.get(auth.substring(4, auth.indexOf(':')));
            if (secret == null) {
                return "403 InvalidAccessKeyId";
            }
            String token = headers.getFirst("x-oss-security-token");
            // Only the security-token header goes into the signed string here, while OSS signs
            // every x-oss- header in sorted order.
            String toSign = "PUT\n" + md5 + "\n" + headers.getFirst("Content-Type") + "\n" + headers.getFirst("Date") + "\n"
                    + (token == null ? "" : "x-oss-security-token:" + token + "\n") + resource;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
            return auth.substring(auth.indexOf(':') + 1).equals(expected) ? null : "403 SignatureDoesNotMatch";
        } catch (Exception e) {
            return "400 " + e;
        }
    }
}
