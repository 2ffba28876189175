package com.jd.jim.cli;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jd.jim.cli.config.ConfigLongPollingClientFactory;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.stubs.Launcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.junit.rules.ExternalResource;

/**
 * Test harness: starts the stand-ins (redis-servers, server fronts, config stand-in) in-process
 * from a two-shard layout on free loopback ports: shard 1 holds buckets 0-8191 and shard 2 holds
 * 8192-16383, each a master (copyId "m") and one replica (copyId "s"). Settings start as
 * {@code {"useKeyTag":false}}. Clusters built from {@link #param()} are destroyed afterwards.
 * <p>
 * To change the layout, edit {@link #settings()} or call {@link #setCurrent}/{@link #setTemp},
 * then {@link #publish()}: every changed part gets a new version, and the config stand-in and the
 * fronts use the new file at once.
 */
public class StandInsRule extends ExternalResource {

    public static final long SPACE_ID = 1L;
    public static final String TOKEN = "stand-in-token";
    public static final String CONFIG_ID = "test";

    private final int requestedConfigPort;
    private final List<String> nodes = new ArrayList<String>();
    private final List<DefaultUserParam> params = new ArrayList<DefaultUserParam>();
    private int configPort;
    private File file;
    private Launcher launcher;
    private JSONObject current;
    private JSONObject temp;
    private JSONObject settings = new JSONObject();
    /**
     * Text of each part at the previous publish; null before the first, so the first publish
     * versions current and settings at 1 and leaves tempVersion 0.
     */
    private String lastCurrent;
    private String lastTemp;
    private String lastSettings;
    /**
     * version counts publishes and is the space epoch; each part's version is the publish at which
     * it last changed.
     */
    private int version;
    private int currentVersion;
    private int tempVersion;
    private int settingsVersion;

    public StandInsRule() {
        this(0);
    }

    /**
     * A fixed config port (0 picks a free one), e.g. the one jim.properties names as the monitor
     * series host.
     */
    public StandInsRule(int configPort) {
        this.requestedConfigPort = configPort;
    }

    @Override
    protected void before() throws Throwable {
        Set<Integer> ports = new HashSet<Integer>();
        // The config port is reserved first so no node gets it.
        configPort = requestedConfigPort != 0 ? requestedConfigPort : Launcher.freePort();
        ports.add(configPort);
        // The set drops a port already taken, so the four nodes are distinct; they are ordered
        // shard 1 master, shard 1 replica, shard 2 master, shard 2 replica.
        while (nodes.size() < 4) {
            int port = Launcher.freePort();
            if (ports.add(port)) {
                nodes.add("127.0.0.1:" + port);
            }
        }
        // 16384 buckets in two halves of 8192.
        current = topology(shard(1, 0, 8191, master(1), replica(1)), shard(2, 8192, 16383, master(2), replica(2)));
        settings.put("useKeyTag", false);
        file = File.createTempFile("layout", ".json");
        // Published before the launcher starts, so its first read finds a full layout; launcher is
        // still null here, so no refresh is sent.
        publish();
        launcher = new Launcher(file, configPort).start();
    }

    @Override
    protected void after() {
        // Clusters are destroyed while the servers still run.
        for (DefaultUserParam param : params) {
            DefaultClusterHolder.destroy(param);
        }
        if (launcher != null) {
            launcher.stop();
        }
        file.delete();
    }

    /**
     * A new param for the space, polling the config stand-in.
     */
    public DefaultUserParam param() {
        DefaultUserParam param = new DefaultUserParam();
        param.setSpaceId(SPACE_ID);
        param.setToken(TOKEN);
        param.setConfigId(CONFIG_ID);
        param.setConfigClient(new ConfigLongPollingClientFactory("http://127.0.0.1:" + configPort).create());
        // Recorded so after() destroys its cluster.
        params.add(param);
        return param;
    }

    public Launcher launcher() {
        return launcher;
    }

    /**
     * The node address ("127.0.0.1:port") of shard 1 or 2's master.
     */
    public String master(int shard) {
        // Shard 1 maps to nodes 0 and 1, shard 2 to nodes 2 and 3.
        return nodes.get(2 * shard - 2);
    }

    public String replica(int shard) {
        return nodes.get(2 * shard - 1);
    }

    /**
     * The port of the redis-server behind a node address, to check results in redis directly.
     */
    public int redisPort(String address) {
        return launcher.redisPort(address);
    }

    /**
     * Runs redis-cli against the redis-server behind a node address (bypassing the front) and
     * returns its raw output, trimmed.
     */
    public String redisCli(String address, String... command) throws IOException, InterruptedException {
        // redis-cli must be on the PATH; the port is that of the redis-server, not the front.
        List<String> line = new ArrayList<String>(Arrays.asList("redis-cli", "-p", String.valueOf(redisPort(address))));
        line.addAll(Arrays.asList(command));
        // stderr is merged into stdout, so a redis-cli error comes back as the returned text, not
        // as an exception.
        Process process = new ProcessBuilder(line).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot stall the process.
        byte[] out = IOUtils.toByteArray(process.getInputStream());
        process.waitFor();
        return new String(out, "UTF-8").trim();
    }

    /**
     * Waits until the replica of shard 1 or 2 holds as many keys as its master.
     */
    public void awaitReplication(int shard) throws IOException, InterruptedException {
        // Ten seconds, polled every 20 ms; equal DBSIZE compares key counts only, not values.
        long deadline = System.currentTimeMillis() + 10000;
        while (!redisCli(master(shard), "DBSIZE").equals(redisCli(replica(shard), "DBSIZE"))) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("replica of shard " + shard + " did not catch up");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The client settings (config/ClientConfig fields), live; publish() sends changes.
     */
    public JSONObject settings() {
        return settings;
    }

    /**
     * Publishes settings that read from the given copy ids ("m,s" say) with the given strategy.
     */
    public void readStrategy(String copyIds, String strategy) throws IOException {
        JSONObject readStrategy = new JSONObject();
        readStrategy.put("copyIds", copyIds);
        readStrategy.put("strategy", strategy);
        // Replaces any earlier readStrategy and keeps the other settings.
        settings.put("readStrategy", readStrategy);
        publish();
    }

    public void setCurrent(JSONObject topology) {
        current = topology;
    }

    /**
     * Null removes the temp topology (publish() then also renews the current one, since clients
     * drop a temp topology only with a new current one).
     */
    public void setTemp(JSONObject topology) {
        temp = topology;
    }

    public static JSONObject topology(JSONObject... shards) {
        JSONObject topology = new JSONObject();
        // The shard objects are shared, but later changes to the varargs array do not reach the
        // topology.
        topology.put("shards", new JSONArray(new ArrayList<Object>(Arrays.asList(shards))));
        return topology;
    }

    /**
     * A shard of buckets from..to (inclusive), its master (copyId "m") and replicas (copyId "s").
     */
    public static JSONObject shard(long shardId, int from, int to, String master, String... replicas) {
        JSONObject buckets = new JSONObject();
        buckets.put("from", from);
        buckets.put("to", to);
        JSONObject masterInstance = instance(master, "m");
        JSONArray slaves = new JSONArray();
        for (String replica : replicas) {
            // No replicas gives an empty "slaves" array.
            slaves.add(instance(replica, "s"));
        }
        masterInstance.put("slaves", slaves);
        JSONObject shard = new JSONObject();
        shard.put("shardId", shardId);
        shard.put("buckets", buckets);
        shard.put("master", masterInstance);
        return shard;
    }

    private static JSONObject instance(String address, String copyId) {
        JSONObject instance = new JSONObject();
        // Split at the last ':', so only what follows it is parsed as the port.
        instance.put("ip", address.substring(0, address.lastIndexOf(':')));
        instance.put("port", Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        instance.put("copyId", copyId);
        return instance;
    }

    /**
     * Writes the layout file, with a new version for each part changed since the last publish.
     */
    public synchronized void publish() throws IOException {
        // Bumped on every publish, changed or not; the method is synchronized so concurrent calls
        // cannot interleave versions or file writes.
        version++;
        String currentText = current.toJSONString();
        String tempText = temp == null ? null : temp.toJSONString();
        String settingsText = settings.toJSONString();
        // E.g. clearing temp after it was published makes current take the new version even when
        // its text is unchanged.
        if (!currentText.equals(lastCurrent) || (tempText == null && lastTemp != null)) {
            currentVersion = version;
        }
        // A removed temp keeps its old tempVersion.
        if (tempText != null && !tempText.equals(lastTemp)) {
            tempVersion = version;
        }
        if (!settingsText.equals(lastSettings)) {
            settingsVersion = version;
        }
        // Stored only after the comparisons, so each publish compares against the previous one.
        lastCurrent = currentText;
        lastTemp = tempText;
        lastSettings = settingsText;

        JSONObject clientConfig = new JSONObject();
        // Versions are written as strings, the epoch as a number, and settings as a JSON string
        // rather than an object.
        clientConfig.put("version", String.valueOf(settingsVersion));
        clientConfig.put("configId", CONFIG_ID);
        clientConfig.put("settings", settingsText);
        JSONObject space = new JSONObject();
        space.put("spaceId", SPACE_ID);
        space.put("token", TOKEN);
        space.put("epoch", version);
        space.put("currentTopology", versioned(current, currentVersion));
        space.put("tempTopology", temp == null ? null : versioned(temp, tempVersion));
        space.put("clientConfig", clientConfig);
        // Written to a sibling file and moved atomically, so readers never see a half-written
        // layout.
        File next = new File(file.getPath() + ".next");
        Files.write(next.toPath(), JSON.toJSONString(new JSONArray(Collections.<Object>singletonList(space)), true)
                .getBytes("UTF-8"));
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Null during the first publish from before(); the launcher reads the file when it starts.
        if (launcher != null) {
            launcher.refreshLayout();
        }
    }

    private static JSONObject versioned(JSONObject topology, int version) {
        // Copies the top-level map, so adding "version" leaves the caller's topology, and the
        // texts publish() compares, unchanged.
        JSONObject copy = new JSONObject(new LinkedHashMap<String, Object>(topology));
        copy.put("version", String.valueOf(version));
        return copy;
    }
}
