/*
 * Stand-in (not part of the client): the layout file shared by the config stand-in and the server
 * fronts, read again whenever its content changes.
 */
package com.jd.jim.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jd.jim.cli.util.SafeEncoder;
import com.jd.jim.cli.util.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file is a JSON array of spaces. Each space has {@code spaceId}, {@code token}, {@code epoch},
 * {@code currentTopology}, {@code tempTopology} (optional) and {@code clientConfig {version,
 * configId, settings}}, where a topology is {@code {version, shards: [{shardId, buckets: {from, to},
 * master: {ip, port, copyId, slaves: [...]}}]}} and {@code settings} is a JSON object or a JSON
 * string of the client settings. A watcher thread checks the file every 100 ms.
 */
public class Layout {

    public static final int BUCKETS = 16384;

    private final File file;
    private byte[] content;
    private JSONArray spaces;
    private long generation;
    private volatile boolean closed;

    public Layout(File file) throws IOException {
        this.file = file;
        if (!refresh()) {
            throw new IOException("cannot read layout " + file);
        }
        Thread watcher = new Thread(() -> {
            while (!closed) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                refresh();
            }
        }, "stand-in-layout-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Reads the file now; returns false when it cannot be read or parsed (the old layout stays).
     */
    public boolean refresh() {
        byte[] bytes;
        JSONArray parsed;
        try {
            bytes = Files.readAllBytes(file.toPath());
            synchronized (this) {
                if (Arrays.equals(bytes, content)) {
                    return true;
                }
            }
            parsed = JSON.parseArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < parsed.size(); i++) {
                JSONObject clientConfig = parsed.getJSONObject(i).getJSONObject("clientConfig");
                Object settings = clientConfig == null ? null : clientConfig.get("settings");
                if (settings instanceof String && !((String) settings).isEmpty()) {
                    clientConfig.put("settings", JSON.parseObject((String) settings));
                }
            }
        } catch (Exception e) {
            return false;
        }
        synchronized (this) {
            content = bytes;
            spaces = parsed;
            generation++;
            notifyAll();
        }
        return true;
    }

    public synchronized JSONArray getSpaces() {
        return spaces;
    }

    public synchronized long getGeneration() {
        return generation;
    }

    /**
     * Waits until the layout is newer than {@code seen}, at most {@code millis}.
     */
    public synchronized void awaitChange(long seen, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        long left;
        while (generation == seen && !closed && (left = deadline - System.currentTimeMillis()) > 0) {
            wait(left);
        }
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    public static JSONObject findSpace(JSONArray spaces, String spaceId) {
        for (int i = 0; i < spaces.size(); i++) {
            JSONObject space = spaces.getJSONObject(i);
            if (String.valueOf(space.get("spaceId")).equals(spaceId)) {
                return space;
            }
        }
        return null;
    }

    /**
     * The temp topology when present, else the current one.
     */
    public static JSONObject routingTopology(JSONObject space) {
        JSONObject temp = space.getJSONObject("tempTopology");
        return temp != null ? temp : space.getJSONObject("currentTopology");
    }

    public static String address(JSONObject instance) {
        return instance.getString("ip") + ":" + instance.getIntValue("port");
    }

    /**
     * The master's address first, then its slaves'.
     */
    public static List<String> addresses(JSONObject shard) {
        List<String> result = new ArrayList<String>();
        JSONObject master = shard.getJSONObject("master");
        result.add(address(master));
        JSONArray slaves = master.getJSONArray("slaves");
        for (int i = 0; slaves != null && i < slaves.size(); i++) {
            result.add(address(slaves.getJSONObject(i)));
        }
        return result;
    }

    public static JSONArray shards(JSONObject topology) {
        JSONArray shards = topology == null ? null : topology.getJSONArray("shards");
        return shards == null ? new JSONArray() : shards;
    }

    public static JSONObject shardOf(JSONObject topology, int bucket) {
        JSONArray shards = shards(topology);
        for (int i = 0; i < shards.size(); i++) {
            JSONObject buckets = shards.getJSONObject(i).getJSONObject("buckets");
            if (buckets.getIntValue("from") <= bucket && bucket <= buckets.getIntValue("to")) {
                return shards.getJSONObject(i);
            }
        }
        return null;
    }

    public static boolean containsAddress(JSONObject topology, String address) {
        JSONArray shards = shards(topology);
        for (int i = 0; i < shards.size(); i++) {
            if (addresses(shards.getJSONObject(i)).contains(address)) {
                return true;
            }
        }
        return false;
    }

    public static boolean useKeyTag(JSONObject space) {
        JSONObject clientConfig = space.getJSONObject("clientConfig");
        Object settings = clientConfig == null ? null : clientConfig.get("settings");
        return settings instanceof JSONObject && ((JSONObject) settings).getBooleanValue("useKeyTag");
    }

    /**
     * The client's own rule: bucket = (0xffffffff & MurmurHash(route key)) % 16384, the route key
     * being what SafeEncoder.extractRouteKey gives.
     */
    public static int bucket(byte[] key, boolean useKeyTag) {
        return (int) ((0xffffffffL & Hashing.MURMUR_HASH.hash(SafeEncoder.extractRouteKey(key, useKeyTag))) % BUCKETS);
    }
}
