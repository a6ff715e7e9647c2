/*
 * Stand-in for the trial server, which cannot be had: a small HTTP server on this machine that
 * always refuses (success 1, is_expired true, is_pro false) and decodes nothing. The app's URL
 * stays as it is; start() points Java's own HTTP proxy setting at this server.
 */
package au.com.belmedor.kathakstudio.host;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TrialServerStandIn {
    private static HttpServer server;
    /** The body of the last request, as it arrived. */
    public static volatile String lastRequestBody;

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                lastRequestBody = body.toString("UTF-8");
                byte[] answer = "{\"success\":1,\"data\":{\"is_expired\":true,\"is_pro\":false}}".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            });
            server.start();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }
}
