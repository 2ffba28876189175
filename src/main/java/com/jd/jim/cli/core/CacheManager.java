/*
 * Keeps an optional two-level local cache of string values addressed by a key and a field: a Guava
 * cache maps each key to a LocalMemoryLevel2Cache of field to value, bounded by an
 * expire-after-access time and a byte weight. updateLocalCache, run under the object's lock with
 * the context's metadata, builds, tears down or reconfigures that cache. keyCanLocalCache lets
 * callers cache a key only while the cache is enabled and the key starts with a configured prefix.
 * put and get swallow every exception and treat a missing cache as a no-op or a miss, and the
 * volatile fields let unlocked readers see the latest cache and prefix list.
 */
package com.jd.jim.cli.core;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.Weigher;
import com.jd.jim.cli.cache.LocalMemoryLevel2Cache;
import com.jd.jim.cli.config.ClientConfig;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class CacheManager {

    /**
     * Maps each key to its own level-two map of fields; null while the local cache is off, which
     * put and get check first.
     */
    private volatile Cache<String, LocalMemoryLevel2Cache<String,String>> localMemoryLevel1Cache = null;

    private volatile Boolean useLocalCache = false;

    /**
     * Read without the lock by matchHotKey, so it is only ever replaced as a whole, never changed
     * in place.
     */
    private volatile List<String> hotkeyPrefixList;

    private volatile ClientConfig.LocalCacheConfig localCacheConfig;

    /**
     * Bounds the prefix list, which matchHotKey scans one prefix after another for every key
     * checked.
     */
    private static final int MAXPREFIXNUM = 1000;
    private static final int DEFAULTEXPIRE = 60;
    private static final int MAXMEMORYLIMIT = 500;

    protected void put(String k,String f,String v){
        try{
            if(v==null || this.localMemoryLevel1Cache==null){
                return;
            }
            LocalMemoryLevel2Cache<String,String>  localMemoryLevel2Cache = localMemoryLevel1Cache.getIfPresent(k);
            // A miss creates a level-two map with the configured expire converted to milliseconds,
            // for example 60 becomes 60000.
            if(localMemoryLevel2Cache==null){
                localMemoryLevel2Cache = LocalMemoryLevel2Cache.newInstance(localCacheConfig.expire*1000L,0L);
                localMemoryLevel2Cache.put(f,v);
            }else {
                localMemoryLevel2Cache.put(f,v);
            }
            // Put back even when the map already existed so Guava weighs the entry again with the
            // new field and can evict by its updated size.
            this.localMemoryLevel1Cache.put(k, localMemoryLevel2Cache);
        }catch (Exception e){
        }
    }

    /**
     * Returns null when the cache is off, when the key has no level-two map, when the level-two
     * map misses, or when any exception is thrown.
     */
    protected String get(String k, String f){
        try{
            if(this.localMemoryLevel1Cache==null) {
                return null;
            }
            LocalMemoryLevel2Cache<String,String>  localMemoryLevel2Cache = localMemoryLevel1Cache.getIfPresent(k);
            if(localMemoryLevel2Cache==null){
                return null;
            }
            return localMemoryLevel2Cache.get(f);
        }catch (Exception e){
        }
        return null;
    }


    protected boolean isUseLocalCache(){return this.useLocalCache;}

    protected void setHotKeyPrefix(String[] keyPrefixs) {
        // A fresh list is filled and only then assigned rather than the current one cleared, so
        // concurrent readers keep iterating the old list until the new one is complete.
        List<String> prefixList=new LinkedList<String>();
        // A null array leaves an empty list, so no key matches.
        if(keyPrefixs!=null)
            for (String keyPrefix : keyPrefixs){
                // All spaces are removed, so " a:b " becomes "a:b"; a prefix made only of spaces
                // is dropped, since an empty prefix would match every key.
                String prefix = keyPrefix.replace(" ", "");
                if(prefix.length()>0) {
                    prefixList.add(prefix);
                }
                // Checked after each add, so the list holds at most 1000 prefixes.
                if(prefixList.size()>=MAXPREFIXNUM) {
                    break;
                }
            }
        this.hotkeyPrefixList=prefixList;
    }

    protected Boolean keyCanLocalCache(String key){
        // The useLocalCache check comes first, so matchHotKey does not read the prefix list, which
        // destroy sets to null, while the cache is disabled.
        return this.useLocalCache&&matchHotKey(key);
    }

    private boolean matchHotKey(String key){
        for (String keyPrefix : hotkeyPrefixList){
            if (key.startsWith(keyPrefix)){
                return true;
            }
        }
        return false;
    }

    /**
     * 关闭并清理localcache
     */
    protected void destroy(){
        // Reentrant with updateLocalCache, which calls destroy while already holding this lock.
        synchronized (this){
            if (localMemoryLevel1Cache!=null)
            {
                // Disabled before clearing so keyCanLocalCache stops approving keys before the
                // cache and prefixes are dropped.
                useLocalCache = false;
                localMemoryLevel1Cache.cleanUp();
                localMemoryLevel1Cache = null;
                this.hotkeyPrefixList=null;
                this.localCacheConfig=null;
            }
        }

    }

    /**
     * 根据元数据更新localcache
     */
    protected void updateLocalCache(JimContext context){
        synchronized (this){
            // Three cases in order: switching on with no cache builds it, switching off with a
            // cache destroys it, and staying on compares the new config with the stored one.
            Boolean newUseLocalCache = context.getMetadata().getUseLocalCache();
            //开启localcache
            if (newUseLocalCache&&initLocalCache(context)){
                return;
            }
            //关闭localcache
            if (this.localMemoryLevel1Cache!=null&&!newUseLocalCache)
            {
                destroy();
                return;
            }
            //不需要初始化或关闭localmemory
            //判断是否参数发生变化需要做更新
            if (newUseLocalCache) {
                ClientConfig.LocalCacheConfig newCfg = context.getMetadata().getLocalCacheConfig();
                //如果expire或maxMemory变化需要重新初始化
                if (!(Objects.equals(newCfg.expire, localCacheConfig.expire) && Objects.equals(newCfg.maxMemory, localCacheConfig.maxMemory))) {
                    // Rebuilding drops every cached entry, since destroy discards the whole
                    // level-one cache.
                    destroy();
                    initLocalCache(context);
                }else if(!Arrays.equals(newCfg.keyPrefixs,localCacheConfig.keyPrefixs)){
                    //如果是keyPrefix发生变化
                    this.localCacheConfig = context.getMetadata().getLocalCacheConfig();
                    // Only the prefixes change here; entries already cached under keys that no
                    // longer match stay until they expire or are evicted.
                    setHotKeyPrefix(newCfg.keyPrefixs);
                }
            }
        }
    }

    /**
     * 初始化localcache
     */
    private boolean initLocalCache(JimContext context){
        // Builds only when no cache exists, so repeated calls do nothing until destroy clears it.
        if (localMemoryLevel1Cache==null){
            localCacheConfig = context.getMetadata().getLocalCacheConfig();
            // A null or zero expire means 60 seconds, and maxMemory is capped at 500 (also when
            // null), taken as megabytes, for example 800 becomes 500, or 524288000 bytes of weight.
            if (localCacheConfig.expire == null || localCacheConfig.expire == 0) {
                localCacheConfig.expire = DEFAULTEXPIRE;
            }
            if (localCacheConfig.maxMemory == null || localCacheConfig.maxMemory > MAXMEMORYLIMIT) {
                localCacheConfig.maxMemory = MAXMEMORYLIMIT;
            }
            // Each read or write of a key restarts its expire timer, so keys that are used often
            // stay cached.
            localMemoryLevel1Cache = CacheBuilder.newBuilder()
                    .expireAfterAccess(localCacheConfig.expire, TimeUnit.SECONDS)
                    .maximumWeight(localCacheConfig.maxMemory * 1024L * 1024L)
                    .weigher(new Weigher<String, LocalMemoryLevel2Cache<String,String>>() {
                        // The weight is the byte length, in the platform default charset, of the
                        // key plus every field and value in its level-two map; for example key
                        // "k", field "f" and value "abc" weigh 1 + 1 + 3 = 5.
                        @Override
                        public int weigh(String k, LocalMemoryLevel2Cache<String,String> v) {
                            if (null != k && null != v) {
                                int keyByte = k.getBytes().length;
                                int fieldByte=0;
                                int valueByte=0;
                                for(Map.Entry<String, String> entry : v.entrySet()) {
                                    String mapKey = entry.getKey();
                                    fieldByte+= mapKey.getBytes().length;
                                    String mapValue = entry.getValue();
                                    valueByte+= mapValue.getBytes().length;
                                }
                                return keyByte + fieldByte + valueByte;
                            }
                            // A null key or map weighs zero.
                            return 0;
                        }
                    }).build();
            setHotKeyPrefix(localCacheConfig.keyPrefixs);
            // Enabled only once the prefix list is in place, which keyCanLocalCache reads.
            useLocalCache = context.getMetadata().getUseLocalCache();
            return true;
        }
        return false;
    }
}
