/*
 * Stand-in (not part of the client) for the config service that hands out the shard layout
 * (GET /ping, long polling) and for the monitor series endpoint (POST /db/<db>/series).
 */
package com.jd.jim.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers {@code /ping} from the {@link Layout}: {@code {"code":0,"data":{...}}} with every part
 * whose version differs from the one the client sent, else holds the request until the layout
 * changes or 20 s pass and answers 304. Keeps the bodies posted to {@code /db/<db>/series}.
 */
public class ConfigStandIn {

    private static final long HOLD_MILLIS = 20000;

    private static final Map<String, List<String>> SERIES = new ConcurrentHashMap<String, List<String>>();

    private final Layout layout;
    private final HttpServer server;
    private final ExecutorService executor;

    public ConfigStandIn(Layout layout, int port) throws IOException {
        this.layout = layout;
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-config");
            t.setDaemon(true);
            return t;
        });
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setExecutor(executor);
        server.createContext("/ping", exchange -> {
            try {
                ping(exchange);
            } catch (InterruptedException e) {
                // stopping
            } finally {
                exchange.close();
            }
        });
        server.createContext("/db/", exchange -> {
            try {
                series(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * The bodies posted so far to {@code /db/<db>/series}, oldest first.
     */
    public static List<String> getSeries(String db) {
        List<String> bodies = SERIES.get(db);
        if (bodies == null) {
            return Collections.emptyList();
        }
        synchronized (bodies) {
            return new ArrayList<String>(bodies);
        }
    }

    private void series(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        if (path.length != 4 || !"series".equals(path[3]) || !"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), "UTF-8");
        List<String> bodies = SERIES.computeIfAbsent(path[2], db -> new ArrayList<String>());
        synchronized (bodies) {
            bodies.add(body);
        }
        exchange.sendResponseHeaders(200, -1);
    }

    private void ping(HttpExchange exchange) throws IOException, InterruptedException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        long deadline = System.currentTimeMillis() + HOLD_MILLIS;
        while (true) {
            long seen = layout.getGeneration();
            JSONObject space = Layout.findSpace(layout.getSpaces(), query.get("spaceId"));
            if (space == null || !String.valueOf(space.get("token")).equals(query.get("token"))) {
                JSONObject error = new JSONObject();
                error.put("code", 1);
                error.put("message", space == null ? "unknown space " + query.get("spaceId") : "wrong token");
                send(exchange, error);
                return;
            }
            JSONObject data = changes(space, query);
            long left = deadline - System.currentTimeMillis();
            if (data != null) {
                JSONObject answer = new JSONObject();
                answer.put("code", 0);
                answer.put("data", data);
                send(exchange, answer);
                return;
            }
            if (left <= 0) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            layout.awaitChange(seen, left);
        }
    }

    /**
     * The parts of the space whose versions differ from the client's, or null when none does. A
     * client that sends no configId cannot send its config version, so it gets the config with
     * every new current topology (the first ping included). A new current topology also carries
     * the temp topology, because the client drops its temp topology when the current one changes.
     */
    private static JSONObject changes(JSONObject space, Map<String, String> query) {
        JSONObject current = space.getJSONObject("currentTopology");
        JSONObject temp = space.getJSONObject("tempTopology");
        JSONObject clientConfig = space.getJSONObject("clientConfig");
        boolean currentChanged = current != null
                && !Objects.equals(current.getString("version"), query.get("curTopoVersion"));
        boolean tempChanged = temp != null
                && (currentChanged || !Objects.equals(temp.getString("version"), query.get("tempTopoVersion")));
        boolean configChanged = clientConfig != null && (query.containsKey("configId")
                ? !Objects.equals(clientConfig.getString("version"), query.get("configVersion")) : currentChanged);
        if (!currentChanged && !tempChanged && !configChanged) {
            return null;
        }
        JSONObject data = new JSONObject();
        data.put("spaceId", space.get("spaceId"));
        data.put("epoch", space.get("epoch"));
        if (currentChanged) {
            data.put("currentTopology", current);
        }
        if (tempChanged) {
            data.put("tempTopology", temp);
        }
        if (configChanged) {
            Object settings = clientConfig.get("settings");
            JSONObject config = new JSONObject();
            config.put("version", clientConfig.get("version"));
            config.put("configId", clientConfig.get("configId"));
            config.put("settings", settings instanceof JSONObject ? JSON.toJSONString(settings) : settings);
            data.put("clientConfig", config);
        }
        return data;
    }

    private static void send(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = JSON.toJSONString(body).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return result;
    }

}
