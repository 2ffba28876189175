/*
 * Keeps one Cluster and the builder that made it per user parameter, so equal parameters share a
 * single cluster until destroy tears both down. Lookups use double-checked locking: a lock-free
 * map read, then a second read under the class lock before any build, so only one builder is made
 * per key. Keys rely on UserParam's equality.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.UserParam;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public abstract class DefaultClusterHolder {

    private final static ConcurrentHashMap<UserParam, Cluster> clusterHolder = new ConcurrentHashMap<UserParam, Cluster>();
    private final static ConcurrentHashMap<UserParam, ClusterBuilder<?,?>> builderHolder = new ConcurrentHashMap<UserParam, ClusterBuilder<?,?>>();

    public static Cluster getSingleton(DefaultUserParam userParam) {
        Cluster cluster = clusterHolder.get(userParam);
        if (cluster == null) {
            synchronized (DefaultClusterHolder.class) {
                if ((cluster = clusterHolder.get(userParam)) == null) {
                    DefaultClusterBuilder builder = new DefaultClusterBuilder();
                    cluster = builder.build(userParam);

                    // Storing the builder next to the cluster lets destroy reach the config watch
                    // and the cluster through builder.destroy.
                    clusterHolder.putIfAbsent(userParam, cluster);
                    builderHolder.putIfAbsent(userParam, builder);
                }
            }
        }
        return cluster;
    }

    /**
     * Both entries are removed before the builder is destroyed, so a later getSingleton with the
     * same parameter builds a new cluster. A parameter with no entry is a no-op.
     */
    public static void destroy(final DefaultUserParam userParam){
        ClusterBuilder<?,?> builder = builderHolder.get(userParam);
        if (builder != null) {
            synchronized (DefaultClusterHolder.class) {
                if((builder = builderHolder.get(userParam)) != null){
                    clusterHolder.remove(userParam);
                    builderHolder.remove(userParam);
                    builder.destroy();
                }
            }
        }
    }

}
