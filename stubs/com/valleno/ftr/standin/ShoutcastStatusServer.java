/*
 * Stands in for a SHOUTcast server, of which only the status page /7.html is used (by
 * StreamTrackInfoTask): it serves, on 127.0.0.1, the comma-separated line built from the values it
 * is started with (current listeners, status, peak, max, unique listeners, bitrate, song title),
 * wrapped in HTML as such a server wraps it. Start it from a test or the start command with
 * start(port, values...), or by itself:
 *   java -cp target/classes com.valleno.ftr.standin.ShoutcastStatusServer PORT CURRENT STATUS PEAK MAX UNIQUE BITRATE TITLE
 */
package com.valleno.ftr.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ShoutcastStatusServer {

    private ShoutcastStatusServer() {
    }

    /** Port 0 takes a free port: getAddress().getPort() tells which. stop(0) ends the server. */
    public static HttpServer start(int port, String... values) throws IOException {
        final byte[] page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + String.join(",", values) + "</body></html>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                OutputStream out = exchange.getResponseBody();
                out.write(page);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("SHOUTcast status stand-in on http://127.0.0.1:"
                + server.getAddress().getPort() + "/7.html");
    }
}
