/*
 * Client settings, produced by CfsData.toCfsDataDto from the settings JSON, with defaults for
 * fields the JSON leaves out. It groups timeouts, password use, mget thread-pool sizes, key-tag
 * options, read strategy, collect and debug flags, a keyed connection-pool configuration and
 * local-cache options. Many fields are public and also have getters and setters, so they can be
 * changed either way.
 */
package com.jd.jim.cli.config;

import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

public class ClientConfig {
    /**
     * Shared starting value for timeout and newTimeout, so the two are equal until one is
     * configured separately.
     */
    private static final Integer DEFAULT_TIMEOUT = 2000;
    private String version;
    private Integer timeout = DEFAULT_TIMEOUT;
    private Integer newTimeout = DEFAULT_TIMEOUT;
    /**
     * Boxed flags start false, but a setter can store null, and unboxing a null into a boolean
     * throws, so readers should check.
     */
    private Boolean monitor = false;
    public Boolean needPass = false;
    public String accessPass;
    /**
     * The mget pool starts with 128 core threads, and its maximum starts at Integer.MAX_VALUE.
     */
    public Integer mgetThreadCoreSize = 128;
    public Integer mgetThreadMaxSize = Integer.MAX_VALUE;
    public String keyTagPattern;
    /**
     * Unlike the other flags, useKeyTag and keyTagPattern have no initializer and stay null until
     * set.
     */
    public Boolean useKeyTag;
    /**
     * Defaults to a ReadStrategy whose copyIds and strategy are both null.
     */
    private ReadStrategy readStrategy = new ReadStrategy();
    public Boolean collect = false;
    public Boolean debug = false;
    public PoolConfig poolConfig = new PoolConfig();
    public Boolean useLocalCache = false;
    public LocalCacheConfig localCacheConfig = new LocalCacheConfig();

    public String getKeyTagPattern() {
        return keyTagPattern;
    }

    public void setKeyTagPattern(String keyTagPattern) {
        this.keyTagPattern = keyTagPattern;
    }

    public Boolean getUseKeyTag() {
        return useKeyTag;
    }

    public void setUseKeyTag(Boolean useKeyTag) {
        this.useKeyTag = useKeyTag;
    }

    public Integer getMgetThreadCoreSize() {
        return mgetThreadCoreSize;
    }

    public void setMgetThreadCoreSize(Integer mgetThreadCoreSize) {
        this.mgetThreadCoreSize = mgetThreadCoreSize;
    }

    public Integer getMgetThreadMaxSize() {
        return mgetThreadMaxSize;
    }

    public void setMgetThreadMaxSize(Integer mgetThreadMaxSize) {
        this.mgetThreadMaxSize = mgetThreadMaxSize;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getNewTimeout() {
        return newTimeout;
    }

    public void setNewTimeout(Integer newTimeout) {
        this.newTimeout = newTimeout;
    }

    public Boolean getMonitor() {
        return monitor;
    }

    public void setMonitor(Boolean monitor) {
        this.monitor = monitor;
    }

    public ReadStrategy getReadStrategy() {
        return readStrategy;
    }

    public void setReadStrategy(ReadStrategy readStrategy) {
        this.readStrategy = readStrategy;
    }

    public Boolean getNeedPass() {
        return needPass;
    }

    public void setNeedPass(Boolean needPass) {
        this.needPass = needPass;
    }

    public String getAccessPass() {
        return accessPass;
    }

    public void setAccessPass(String accessPass) {
        this.accessPass = accessPass;
    }

    public Boolean getCollect() {
        return collect;
    }

    public void setCollect(Boolean collect) {
        this.collect = collect;
    }

    public Boolean getDebug() {
        return debug;
    }

    public void setDebug(Boolean debug) {
        this.debug = debug;
    }

    public PoolConfig getPoolConfig() {
        return poolConfig;
    }

    public void setPoolConfig(PoolConfig poolConfig) {
        this.poolConfig = poolConfig;
    }

    public Boolean getUseLocalCache() {
        return useLocalCache;
    }

    public void setUseLocalCache(Boolean useLocalCache) {
        this.useLocalCache = useLocalCache;
    }

    public LocalCacheConfig getLocalCacheConfig() {
        return localCacheConfig;
    }

    public void setLocalCacheConfig(LocalCacheConfig localCacheConfig) {
        this.localCacheConfig = localCacheConfig;
    }

    public static class ReadStrategy {
        private String copyIds;
        private String strategy;

        public String getCopyIds() {
            return copyIds;
        }

        public void setCopyIds(String copyIds) {
            this.copyIds = copyIds;
        }

        public String getStrategy() {
            return strategy;
        }

        public void setStrategy(String strategy) {
            this.strategy = strategy;
        }
    }

    /**
     * Extends commons-pool2's keyed pool config, so the limits set in the constructor apply per
     * key and in total across keys.
     */
    public static class PoolConfig extends GenericKeyedObjectPoolConfig {

        public PoolConfig() {
            // BLOCKING
            this.setBlockWhenExhausted(true);
            // With blockWhenExhausted true, borrowing from a key that has hit its limit waits up
            // to 3000 ms before it fails.
            this.setMaxWaitMillis(3000l);
            this.setTestWhileIdle(true);
            // Idle objects become evictable after 120000 ms (two minutes) and are validated while
            // idle because testWhileIdle is on.
            this.setMinEvictableIdleTimeMillis(120000l);
            // commons-pool2 checks ceil(idle / |n|) objects per run for a negative n; with -1 and
            // 10 idle objects that is ceil(10 / 1) = 10, so every idle object is examined.
            this.setNumTestsPerEvictionRun(-1);
            // The evictor runs every 30000 ms; a non-positive value would disable it, along with
            // the idle testing above.
            this.setTimeBetweenEvictionRunsMillis(30000l);
            // Each key may hold at most 200 objects, of which at most 32 stay idle.
            this.setMaxIdlePerKey(32);
            this.setMaxTotalPerKey(200);
            // A negative maxTotal removes the overall cap, so only the per-key limits bound the
            // pool.
            this.setMaxTotal(-1);
        }
    }

    /**
     * All three fields start null; no default size, expiry or key prefixes are set here.
     */
    public static class LocalCacheConfig {
        public Integer maxMemory;
        public Integer expire;
        public String[] keyPrefixs;

        public Integer getMaxMemory() {
            return maxMemory;
        }

        public void setMaxMemory(Integer maxMemory) {
            this.maxMemory = maxMemory;
        }

        public Integer getExpire() {
            return expire;
        }

        public void setExpire(Integer expire) {
            this.expire = expire;
        }

        public String[] getKeyPrefixs() {
            return keyPrefixs;
        }

        public void setKeyPrefixs(String[] keyPrefixs) {
            this.keyPrefixs = keyPrefixs;
        }
    }
}
