/*
 * Replacement server, on loopback, for the app's web site (CommonUtilities.APP_SERVER_PATH) and its
 * push-registration server (CommonUtilities.SERVER_URL), which can't be had here. It serves the files of a
 * folder, whatever the host asked for, and answers the register and unregister addresses, keeping the
 * set of registered ids. The app reaches it through the JVM's http.proxyHost and http.proxyPort.
 *
 * Run: java stubs/server/SiteServer.java FOLDER [PORT]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public final class SiteServer {

    public final Set<String> registered = new ConcurrentSkipListSet<>();
    private final HttpServer http;

    public SiteServer(File folder, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/register", exchange -> registration(exchange, true));
        http.createContext("/unregister", exchange -> registration(exchange, false));
        http.createContext("/", exchange -> serve(exchange, new File(folder, exchange.getRequestURI().getPath())));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void registration(HttpExchange exchange, boolean register) throws IOException {
        String regId = null;
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("regId=")) {
                regId = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        if (regId == null) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        if (register ? registered.add(regId) : registered.remove(regId)) {
            System.out.println("[server] " + (register ? "registered '" : "unregistered '") + regId + "', ids now " + registered);
        }
        reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        reply(exchange, 200, Files.readAllBytes(file.toPath()));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SiteServer server = new SiteServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("[server] serving " + args[0] + " on 127.0.0.1:" + server.port());
    }
}
