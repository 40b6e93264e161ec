// Stand-in for the SDK's push server, which can't be had here: the JDK's HTTP server on localhost.
// It answers POSTs to /register with 200 and keeps the latest token of each package.
package net.dravivan.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = new HashMap<>();
                Scanner body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("&");
                while (body.hasNext()) {
                    String[] kv = body.next().split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                tokens.put(form.get("package"), form.get("token"));
                status = 200;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/register";
    }

    public String getToken(String packageName) {
        return tokens.get(packageName);
    }

    public void stop() {
        server.stop(0);
    }
}
