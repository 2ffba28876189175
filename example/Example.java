/*
 * Connects a client to a config service, then sets and reads four keys, printing each key's bucket
 * and the master of its shard. It then increments a counter and writes and reads a hash field. The
 * param is handed to DefaultClusterHolder.getSingleton, and the same param is passed to destroy in
 * the finally block, so the client is released even when a command throws.
 */
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.config.ConfigLongPollingClientFactory;
import com.jd.jim.cli.core.DefaultClusterHolder;

/**
 * Builds a client against the config service at the given endpoint (the config stand-in started
 * from stubs/layout.json), writes and reads keys on both shards, and destroys the client.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The first argument, when given, replaces the local default endpoint.
        String endpoint = args.length > 0 ? args[0] : "http://127.0.0.1:18080";
        DefaultUserParam param = new DefaultUserParam();
        param.setSpaceId(1L);
        param.setToken("stand-in-token");
        param.setConfigId("example");
        param.setConfigClient(new ConfigLongPollingClientFactory(endpoint).create());

        // Equal params share one cluster, so destroy must get this same param to release it.
        Cluster cluster = DefaultClusterHolder.getSingleton(param);
        try {
            for (String key : new String[]{"apple", "banana", "cherry", "damson"}) {
                cluster.set(key, key.toUpperCase());
                int bucket = cluster.getBucketNoByRouteKey(key.getBytes("UTF-8"));
                System.out.println(key + " -> " + cluster.get(key) + " (bucket " + bucket + ", shard "
                        + cluster.getShardInfo(key.getBytes("UTF-8")).getMaster() + ")");
            }
            System.out.println("incr counter -> " + cluster.incr("counter"));
            cluster.hSet("fruit", "apple", "red");
            System.out.println("hGetAll fruit -> " + cluster.hGetAll("fruit"));
        } finally {
            DefaultClusterHolder.destroy(param);
        }
        System.exit(0);
    }
}
