/*
 * Builds the cluster's routing and client metadata from configuration data fetched through a
 * config client, and keeps it current as that data changes. pollConfig picks a config client,
 * creating its own when the user supplies none, then fetches the data under a fresh client id and
 * registers a callback. That callback waits on the inherited initLatch and then feeds each change
 * into apply. apply merges the incoming data into the held cfsData, turns the topologies into
 * bucket route policies and the client config into a JimContext.Metadata, then pushes that to the
 * context, the multi-operation thread pool, the connection pool and the local cache. destroy
 * releases the watch or the owned client, then the cluster.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.config.CfsDataDto;
import com.jd.jim.cli.config.CfsTopology;
import com.jd.jim.cli.config.ClientConfig;
import com.jd.jim.cli.config.ConfigClient;
import com.jd.jim.cli.config.ConfigLongPollingClientFactory;
import com.jd.jim.cli.config.LongPollingCallback;
import com.jd.jim.cli.exception.IllegalParamException;
import com.jd.jim.cli.policy.read.ReadPolicy;
import com.jd.jim.cli.policy.read.ReadPolicyFactory;
import com.jd.jim.cli.policy.route.BucketRoutePolicy;
import com.jd.jim.cli.policy.route.RoutePolicy;
import com.jd.jim.cli.topology.Bucket;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.ClientIdProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

import org.apache.commons.lang3.StringUtils;

@NotThreadSafe
class DefaultClusterBuilder extends ClusterBuilder<DefaultUserParam,CfsDataDto> {
    /**
     * Set by pollConfig; destroy uses it together with ownConfigClient and clientId to decide
     * between destroying and unwatching.
     */
    protected ConfigClient configClient = null;
    protected String clientId = null;
    /**
     * True only when pollConfig created the client itself, which makes this builder responsible
     * for destroying it.
     */
    protected boolean ownConfigClient = false;
    /**
     * Merged configuration: the first non-null update becomes the base object and later updates
     * overwrite its parts in place. It is volatile because apply runs on the callback thread.
     */
    protected volatile CfsDataDto cfsData = null;

    @Override
    public void destroy() {
        // A config client the user handed in may serve other clusters, so only this watch ends.
        if(configClient != null){
            if(ownConfigClient){
                configClient.destroy();
            } else {
                configClient.unwatch(clientId);
            }
        }
        if(cluster != null){
            cluster.destroy();
        }
    }

    @Override
    protected CfsDataDto pollConfig(final DefaultUserParam userParam,
                                final ConnectionPoolManager connectionPoolManager,
                                final CacheManager cacheManager) throws Exception {
        if(userParam.getConfigClient() == null){
            configClient = new ConfigLongPollingClientFactory().create();
            ownConfigClient = true;
        } else {
            this.configClient = userParam.getConfigClient();
        }
        ClientIdProvider clientIdProvider = new ClientIdProvider();
        clientId = clientIdProvider.getClientId();
        // The callback returns true after each applied change. It blocks on initLatch first, so
        // changes arriving during startup wait until initialisation releases the latch.
        return configClient.getAndWatch(userParam, clientId, new LongPollingCallback() {
            @Override
            public boolean onMetadataChanged(CfsDataDto commingCfsData) throws InterruptedException {
                DefaultClusterBuilder.this.initLatch.await();
                DefaultClusterBuilder.this.apply(commingCfsData, connectionPoolManager, cacheManager);
                return true;
            }
        });
    }

    @Override
    protected void apply(CfsDataDto commingCfsData,
                         final ConnectionPoolManager connectionPoolManager,
                         final CacheManager cacheManager) {

        // A null update changes nothing and leaves the current metadata in place.
        if(commingCfsData == null){
            return;
        }
        if(cfsData == null){
            cfsData = commingCfsData;
        } else {
            // A new current topology clears any temp topology. The temp check comes after this so
            // that an update carrying both keeps its new temp topology: current is set, temp is
            // cleared, then temp is set again.
            if(commingCfsData.getCurrentTopology() != null) {
                this.cfsData.setCurrentTopology(commingCfsData.getCurrentTopology());
                this.cfsData.setTempTopology(null);
            }
            if(commingCfsData.getTempTopology() != null) {
                this.cfsData.setTempTopology(commingCfsData.getTempTopology());
            }
            if(commingCfsData.getClientConfig() != null) {
                this.cfsData.setClientConfig(commingCfsData.getClientConfig());
            }
        }

        RoutePolicy routePolicy = generateCurrentRoutePolicy(cfsData);
        RoutePolicy tempRoutePolicy = generateTempRoutePolicy(cfsData);
        ReadPolicy readPolicy = generateReadPolicy(cfsData);
        // The client config is read without a null check, so the first update that reaches here
        // must carry one.
        boolean monitor = cfsData.getClientConfig().getMonitor();
        long timeout = cfsData.getClientConfig().getTimeout().intValue();
        long createTimeout = cfsData.getClientConfig().getNewTimeout().intValue();
        boolean needPass = cfsData.getClientConfig().getNeedPass();
        // An access pass that is null or empty falls back to the token from the configuration
        // data.
        String accessPass = StringUtils.isEmpty(cfsData.getClientConfig().getAccessPass())?
                cfsData.getToken(): cfsData.getClientConfig().getAccessPass();
        Integer mgetThreadCoreSize = cfsData.getClientConfig().getMgetThreadCoreSize();
        Integer mgetThreadMaxSize = cfsData.getClientConfig().getMgetThreadMaxSize();
        String keyTagPattern = cfsData.getClientConfig().getKeyTagPattern();
        Boolean useKeyTag = cfsData.getClientConfig().getUseKeyTag();
        Boolean collect = cfsData.getClientConfig().getCollect();
        Boolean debug = cfsData.getClientConfig().getDebug();
        ClientConfig.PoolConfig poolConfig = cfsData.getClientConfig().getPoolConfig();
        Boolean useLocalCache = cfsData.getClientConfig().useLocalCache;
        ClientConfig.LocalCacheConfig localCacheConfig = cfsData.getClientConfig().localCacheConfig;
        JimContext.Metadata metadata = new JimContext.Metadata(routePolicy, tempRoutePolicy, readPolicy, monitor,
                timeout, createTimeout, needPass, accessPass, mgetThreadCoreSize,
                mgetThreadMaxSize, keyTagPattern, useKeyTag, collect, debug, poolConfig,
                useLocalCache, localCacheConfig);
        // The metadata is stored in the context before the thread pool, connection pool and cache
        // updates run, so each of them receives a context that already holds the new values.
        context.setMetadata(metadata);
        MultiOperationManager.updateThreadPoolExecutor(context);

        // Either manager may be null, and its update is then skipped.
        if(connectionPoolManager != null){
            connectionPoolManager.updateConnectionPool(context);
        }
        if(cacheManager != null){
            cacheManager.updateLocalCache(context);
        }
    }

    /**
     * Returns null when there is no current topology. Otherwise it wraps the shards built from
     * that topology in a BucketRoutePolicy.
     */
    private RoutePolicy generateCurrentRoutePolicy(CfsDataDto cfsData) {
        if(cfsData.getCurrentTopology() == null){
            return null;
        }
        ClientConfig clientConfig = cfsData.getClientConfig();
        List<Shard> currentShards = topology2Shards(cfsData.getCurrentTopology(), clientConfig);
        return new BucketRoutePolicy(currentShards);
    }

    /**
     * Same as the current route policy, but built from the temp topology; the result is null when
     * none is set.
     */
    private RoutePolicy generateTempRoutePolicy(CfsDataDto cfsData) {
        if(cfsData.getTempTopology() == null){
            return null;
        }
        ClientConfig clientConfig = cfsData.getClientConfig();
        List<Shard> tempShards = topology2Shards(cfsData.getTempTopology(), clientConfig);
        return new BucketRoutePolicy(tempShards);
    }

    /**
     * The read policy comes from the configured strategy name. The read strategy must be non-null.
     */
    private ReadPolicy generateReadPolicy(CfsDataDto cfsData) {
        ClientConfig clientConfig = cfsData.getClientConfig();
        return ReadPolicyFactory.create(clientConfig.getReadStrategy().getStrategy());
    }

    /**
     * Produces one Shard per topology shard, in topology order. A null topology gives an empty
     * list.
     */
    private List<Shard> topology2Shards(CfsTopology topology, ClientConfig config) {
        List<Shard> shards = new ArrayList<>();
        if(topology == null){
            return shards;
        }

        List<String> readCopys = null;
        if(!StringUtils.isEmpty(config.getReadStrategy().getCopyIds())){
            // The split is on single commas or whitespace characters, so "a, b" yields ["a", "",
            // "b"]. An empty entry matches only an empty copy id.
            readCopys = Arrays.asList(config.getReadStrategy().getCopyIds().split("[,\\s]"));
        }

        Shard shard = null;
        for(CfsTopology.CfsShard shardInfo : topology.getShards()){
            // Every shard needs a master, because the master becomes the shard's writable node.
            if(shardInfo.getMaster() == null) {
                throw new IllegalParamException("shard should have a master.");
            }
            // Each topology shard carries a single Bucket, which is wrapped as a one-element list.
            List<Bucket> buckets = Collections.singletonList(shardInfo.getBuckets());

            Instance writableNode = build(shardInfo.getMaster());
            List<Instance> readableNodes = new ArrayList<Instance>(1000);
            if(readCopys != null && readCopys.size()  >0 ){
                generateReadableNodes(shardInfo.getMaster(), readableNodes, readCopys);
            }
            // When no configured copy id matches any node, the master is the only readable node,
            // so every shard has at least one.
            if(readableNodes.size() == 0){
                readableNodes.add(writableNode);
            }



            // The shard name is built from the topology's shard id; for example, id 3 gives
            // "SHARD-3".
            shard = new Shard("SHARD-"+shardInfo.getShardId(),writableNode, readableNodes, buckets);
            shards.add(shard);
        }

        return shards;
    }


    /**
     * For each requested copy id, in order, adds the master if its copy id matches ignoring case,
     * and otherwise adds the first slave that matches. An id that matches no node adds nothing.
     * For example, ids ["m", "s1"] with master copy id "M" and a slave "s1" give [master, slave],
     * and a repeated id adds that node again.
     */
    private void generateReadableNodes(CfsTopology.CfsInstance masterInfo,
                                   List<Instance> readableNodes,
                                   List<String> readCopys)
    {
        if(masterInfo == null || readCopys == null || readCopys.size() == 0){
            return;
        }

        for(String readCopy: readCopys){
            if(StringUtils.equalsIgnoreCase(readCopy, masterInfo.getCopyId())){
                readableNodes.add(build(masterInfo));
                continue;
            }
            // A master without slaves (a null list) has no other copy to match.
            if(masterInfo.getSlaves() == null){
                continue;
            }
            for(CfsTopology.CfsInstance instanceInfo : masterInfo.getSlaves()){
                if(StringUtils.equalsIgnoreCase(readCopy, instanceInfo.getCopyId())){
                    readableNodes.add(build(instanceInfo));
                    // Only the first slave with a matching copy id is taken for each requested id.
                    break;
                }
            }
        }

    }

    private void generateAllNodes(CfsTopology.CfsInstance masterInfo,
                                   List<Instance> allNodes)
    {
        if(masterInfo == null){
            return;
        }

        allNodes.add(build(masterInfo));

        List<CfsTopology.CfsInstance> slaves = masterInfo.getSlaves();
        if(slaves != null && slaves.size() > 0){
            for(CfsTopology.CfsInstance instanceInfo : slaves) {
                allNodes.add(build(instanceInfo));
            }
        }
    }

    /**
     * An Instance is built from the node's ip and port only; copy id and slaves are dropped.
     */
    private Instance build(CfsTopology.CfsInstance node) {
        Instance.Builder builder = Instance.builder();
        builder.host(node.getIp());
        builder.port(node.getPort());
        return builder.build();
    }

}
