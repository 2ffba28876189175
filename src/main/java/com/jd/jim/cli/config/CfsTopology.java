/*
 * Describes a cluster layout as a versioned list of shards. Each shard has an id, a Bucket and a
 * master instance. Instances carry an ip, a port, a copy id and their own list of slave instances,
 * so replicas nest under each master.
 */
package com.jd.jim.cli.config;

import com.jd.jim.cli.topology.Bucket;

import java.util.ArrayList;
import java.util.List;

public class CfsTopology {
    private String version;
    /**
     * Starts as an empty list, so a freshly built topology has no shards instead of a null list;
     * setShards can still store null.
     */
    private List<CfsShard> shards = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<CfsShard> getShards() {
        return shards;
    }

    public void setShards(List<CfsShard> shards) {
        this.shards = shards;
    }

    public static class CfsShard {
        private long shardId;
        /**
         * Holds one Bucket object, not a collection, despite the field name.
         */
        private Bucket buckets;
        private CfsInstance master;

        public long getShardId() {
            return shardId;
        }

        public void setShardId(long shardId) {
            this.shardId = shardId;
        }

        public Bucket getBuckets() {
            return buckets;
        }

        public void setBuckets(Bucket buckets) {
            this.buckets = buckets;
        }

        public CfsInstance getMaster() {
            return master;
        }

        public void setMaster(CfsInstance master) {
            this.master = master;
        }
    }

    public static class CfsInstance {
        private String ip;
        private int port;
        private String copyId;
        /**
         * Slaves are CfsInstance objects themselves, so the type is recursive; each instance's
         * list starts empty rather than null.
         */
        private List<CfsInstance> slaves = new ArrayList<>();

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getCopyId() {
            return copyId;
        }

        public void setCopyId(String copyId) {
            this.copyId = copyId;
        }

        public List<CfsInstance> getSlaves() {
            return slaves;
        }

        public void setSlaves(List<CfsInstance> slaves) {
            this.slaves = slaves;
        }
    }
}
