/*
 * A local file server for the downloader's example and tests: serves the files of one folder on a
 * free loopback port, over HTTP or (with the stand-ins' keystore) HTTPS, and answers a
 * "Range: bytes=N-" request with 206 and the rest of the file.
 */
package com.garmeto.httpdownloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each instance owns one running server until stop() is called.
 */
public class LocalFileServer
{
    private final HttpServer server;
    public final String url;

    public LocalFileServer(Path folder, boolean https) throws Exception
    {
        // Port 0 lets the system pick a free loopback port; the port actually assigned is read
        // back for url.
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https)
        {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            // The keystore path comes from the stub.keystore system property, and the same
            // password opens both the store and its key.
            try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore")))
            {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
            server = secure;
        }
        else
        {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        // Built from the port actually assigned. HTTPS URLs use the host name localhost, and HTTP
        // URLs use 127.0.0.1.
        url = (https ? "https://localhost:" : "http://127.0.0.1:") + server.getAddress().getPort();
    }

    private static void serve(Path folder, HttpExchange exchange) throws java.io.IOException
    {
        // The request path, without its leading slash, is resolved inside the folder: "/a/b.bin"
        // gives folder/a/b.bin. Anything that is not a regular file gets 404.
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file))
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of "bytes=N-" is read, and any end after the dash is ignored.
        // "bytes=100-" on a 1000-byte file sends 900 bytes from offset 100.
        int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
        // 206 is used only when the start is above 0, so "bytes=0-" gets 200 and the whole file.
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body, from, body.length - from);
        }
    }

    public void stop()
    {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
    }
}
