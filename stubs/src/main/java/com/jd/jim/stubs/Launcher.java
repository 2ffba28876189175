/*
 * Stand-in (not part of the client): starts, from one layout file, a redis-server and a server
 * front for each node address in it, and the config stand-in.
 */
package com.jd.jim.stubs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Every node address of the layout (current and temp topologies) gets a redis-server on a free
 * loopback port ({@code --save "" --appendonly no}, replicas with {@code --replicaof} their
 * master's redis-server) and a {@link ServerFront} listening on the address itself; the
 * {@link ConfigStandIn} listens on the config port.
 * <p>
 * Command line: {@code Launcher <layout file> [config port]}; the port defaults to the system
 * property {@code stubs.configPort}, else 18080.
 */
public class Launcher {

    private static final Random RANDOM = new Random();
    private static final Set<Integer> HANDED_OUT = ConcurrentHashMap.newKeySet();

    private final File layoutFile;
    private final int configPort;
    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private final Map<String, List<String>> redisArgs = new HashMap<String, List<String>>();
    private Layout layout;
    private ConfigStandIn config;
    private File dir;

    public Launcher(File layoutFile, int configPort) {
        this.layoutFile = layoutFile;
        this.configPort = configPort;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Launcher <layout file> [config port]");
            System.exit(2);
        }
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("stubs.configPort", "18080"));
        final Launcher launcher = new Launcher(new File(args[0]), port).start();
        Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
        for (Node node : launcher.nodes.values()) {
            System.out.println("node " + node.address + " -> redis-server 127.0.0.1:" + node.redisPort);
        }
        System.out.println("config stand-in http://127.0.0.1:" + port + " (Ctrl-C stops everything)");
        Thread.currentThread().join();
    }

    /**
     * Extra redis-server arguments for one node (e.g. {@code --requirepass pw}), used from its next
     * start on.
     */
    public synchronized Launcher redisArgs(String address, String... args) {
        redisArgs.put(address, Arrays.asList(args));
        return this;
    }

    public synchronized Launcher start() throws IOException {
        layout = new Layout(layoutFile);
        dir = Files.createTempDirectory("stand-ins").toFile();
        try {
            JSONArray spaces = layout.getSpaces();
            for (int i = 0; i < spaces.size(); i++) {
                addNodes(spaces.getJSONObject(i).getJSONObject("currentTopology"));
                addNodes(spaces.getJSONObject(i).getJSONObject("tempTopology"));
            }
            List<Node> ordered = new ArrayList<Node>();
            for (Node node : nodes.values()) {
                node.redisPort = freePort();
                ordered.add(node.master == null ? 0 : ordered.size(), node);
            }
            // Masters first, so that replicas find them.
            for (Node node : ordered) {
                startRedis(node);
            }
            for (Node node : nodes.values()) {
                node.front = new ServerFront(node.address, node.redisPort, layout);
            }
            config = new ConfigStandIn(layout, configPort);
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        return this;
    }

    public synchronized void stop() {
        if (config != null) {
            config.stop();
            config = null;
        }
        for (Node node : nodes.values()) {
            if (node.front != null) {
                node.front.stop();
            }
            stopProcess(node);
        }
        nodes.clear();
        if (layout != null) {
            layout.close();
        }
        if (dir != null) {
            delete(dir);
            dir = null;
        }
    }

    /**
     * Stops the redis-server behind a node address; its front stays and closes the connections it
     * cannot serve.
     */
    public synchronized void stopRedis(String address) {
        stopProcess(node(address));
    }

    /**
     * Starts the node's redis-server again on the same port, waiting until it answers (and, for a
     * replica with a running master, until replication is up).
     */
    public synchronized void startRedis(String address) throws IOException {
        Node node = node(address);
        stopProcess(node);
        startRedis(node);
    }

    /**
     * The loopback port of the redis-server behind a node address.
     */
    public synchronized int redisPort(String address) {
        return node(address).redisPort;
    }

    /**
     * Reads the layout file now instead of at the next 100 ms check.
     */
    public void refreshLayout() {
        layout.refresh();
    }

    public static int freePort() throws IOException {
        // Below the ephemeral range, so outgoing connections never take a port handed out here, and
        // never the same port twice in one JVM.
        while (true) {
            int port = 20000 + RANDOM.nextInt(12000);
            if (!HANDED_OUT.add(port)) {
                continue;
            }
            try {
                new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
                return port;
            } catch (IOException taken) {
                // try another
            }
        }
    }

    private void addNodes(JSONObject topology) {
        JSONArray shards = Layout.shards(topology);
        for (int i = 0; i < shards.size(); i++) {
            List<String> addresses = Layout.addresses(shards.getJSONObject(i));
            for (String address : addresses) {
                if (!nodes.containsKey(address)) {
                    String master = address.equals(addresses.get(0)) ? null : addresses.get(0);
                    nodes.put(address, new Node(address, master));
                }
            }
        }
    }

    private Node node(String address) {
        Node node = nodes.get(address);
        if (node == null) {
            throw new IllegalArgumentException("no node " + address);
        }
        return node;
    }

    private void startRedis(Node node) throws IOException {
        File nodeDir = new File(dir, String.valueOf(node.redisPort));
        nodeDir.mkdirs();
        List<String> command = new ArrayList<String>(Arrays.asList("redis-server", "--port",
                String.valueOf(node.redisPort), "--bind", "127.0.0.1", "--save", "", "--appendonly", "no",
                "--repl-diskless-sync-delay", "0", "--dir", nodeDir.getPath()));
        Node master = node.master == null ? null : nodes.get(node.master);
        if (master != null) {
            command.addAll(Arrays.asList("--replicaof", "127.0.0.1", String.valueOf(master.redisPort)));
        }
        List<String> extra = redisArgs.get(node.address);
        command.addAll(extra == null ? Collections.<String>emptyList() : extra);
        node.process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(nodeDir, "redis.log")).start();
        waitUntil(node, "PONG", "PING");
        if (master != null && master.process != null && master.process.isAlive()) {
            waitUntil(node, "master_link_status:up", "INFO", "replication");
        }
    }

    /**
     * Waits up to 10 s until the node's answer to the command contains the text; an answer asking
     * for a password counts as ready.
     */
    private static void waitUntil(Node node, String text, String... command) throws IOException {
        long deadline = System.currentTimeMillis() + 10000;
        String answer = null;
        while (System.currentTimeMillis() < deadline && node.process.isAlive()) {
            try {
                Object reply = ServerFront.call(node.redisPort, command);
                answer = reply instanceof byte[] ? new String((byte[]) reply, "UTF-8") : String.valueOf(reply);
                if (answer.contains(text) || answer.startsWith("-NOAUTH")) {
                    return;
                }
            } catch (IOException e) {
                answer = e.toString();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        throw new IOException("redis-server for " + node.address + " not ready: " + answer);
    }

    private static void stopProcess(Node node) {
        Process process = node.process;
        node.process = null;
        if (process == null) {
            return;
        }
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    private static class Node {
        final String address;
        final String master;
        int redisPort;
        Process process;
        ServerFront front;

        Node(String address, String master) {
            this.address = address;
            this.master = master;
        }
    }
}
