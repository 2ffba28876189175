/*
 * Holds a client's user parameters and serializers together with a replaceable Metadata snapshot
 * of routing, read policy, timeouts, password and pool settings. Most getters return a fixed
 * default while no metadata is set yet. setMetadata swaps in a new snapshot and hands every
 * instance that is in the old main routing but not the new one to ConnectionDestroyer. exists
 * looks for an instance in the main routing first and then in the temporary routing. main builds a
 * large synthetic topology and times exists against it.
 */
package com.jd.jim.cli.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;
import com.jd.jim.cli.UserParam;
import com.jd.jim.cli.config.ClientConfig;
import com.jd.jim.cli.policy.read.ReadPolicy;
import com.jd.jim.cli.policy.route.BucketRoutePolicy;
import com.jd.jim.cli.policy.route.RoutePolicy;
import com.jd.jim.cli.serializer.Serializer;
import com.jd.jim.cli.topology.Bucket;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.SystemClock;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class JimContext {

	private static final Logger logger = LoggerFactory.getLogger(JimContext.class);

	private final UserParam userParam;
	private final Serializer<String> stringSerializer;
	private final Serializer<Object> objectSerializer;

	/**
	 * Volatile so that readers on other threads see the snapshot swapped in by setMetadata. It is
	 * null until the first setMetadata, and the getters below fall back to defaults in that case.
	 */
	private volatile Metadata metadata;

	public JimContext(UserParam userParam){
		this.userParam = userParam;
		stringSerializer = userParam.getStringSerializer();
		objectSerializer = userParam.getObjectSerializer();
	}

	public UserParam getUserParam(){
		return userParam;
	}

	public Serializer<String> getStringSerializer(){
		return stringSerializer;
	}

	public Serializer<Object> getObjectSerializer(){
		return objectSerializer;
	}

	public Metadata getMetadata(){
		return metadata;
	}

	public RoutePolicy getRoutePolicy(){
		return metadata == null ? null : metadata.getRoutePolicy();
	}

	public RoutePolicy getTempRoutePolicy(){
		return metadata == null ? null : metadata.getTempRoutePolicy();
	}

	public ReadPolicy getReadPolicy(){
		return metadata == null ? null : metadata.getReadPolicy();
	}

	/**
	 * Gives false when no metadata is set; otherwise it gives the stored Boolean, which can itself
	 * be null.
	 */
	public Boolean isMonitor(){
		return metadata == null ? false: metadata.getMonitor();
	}

	/**
	 * Long.MAX_VALUE is returned while metadata is null; once set, the stored timeout is used as
	 * is.
	 */
	public long getTimeout(){
		return metadata == null ? Long.MAX_VALUE : metadata.getTimeout();
	}

	/**
	 * Once metadata is set, this is never below 50, because the Metadata constructor raises
	 * smaller values.
	 */
	public long getCreateTimeout(){
		return metadata == null ? Long.MAX_VALUE : metadata.getCreateTimeout();
	}

	public Boolean getNeedPass(){
		return metadata == null? false: metadata.getNeedPass();
	}

	public String getAccessPass(){
		return (metadata == null || metadata.accessPass == null)? null: metadata.getAccessPass();
	}

	/**
	 * 128 core threads and Integer.MAX_VALUE maximum threads apply when metadata or the field is
	 * unset. MultiOperationManager sizes its executor from these two getters.
	 */
	public Integer getMgetThreadCoreSize(){
		return (metadata == null || metadata.mgetThreadCoreSize == null)? 128: metadata.getMgetThreadCoreSize();
	}

	public Integer getMgetThreadMaxSize(){
		return (metadata == null || metadata.mgetThreadMaxSize == null) ? Integer.MAX_VALUE:metadata.getMgetThreadMaxSize();
	}

	/**
	 * This getter and the three below read metadata directly, so call them only after setMetadata.
	 * getUseKeyTag reads an unset (null) value as false.
	 */
	public String getKeyTagPattern(){
		return metadata.getKeyTagPattern();
	}

	public boolean getUseKeyTag(){
		return Boolean.TRUE.equals(metadata.getUseKeyTag());
	}

	public boolean getCollect(){
		return metadata.getCollect();
	}

	public boolean getDebug(){
		return metadata.getDebug();
	}

	/**
	 * The checker settings are constants, not read from metadata: 3 threads, delays from 4 to 64
	 * seconds.
	 */
	public int getCheckerThreadCount(){
		return 3;
	}

	public long getCheckerMinDelaySeconds(){
		return 4;
	}

	public long getCheckerMaxDelaySeconds(){
		return 64;
	}

	public long getCheckerMaxDurationInactiveSeconds(){
		// 3 * 60L is 180 seconds, computed in long arithmetic.
		return 3 * 60L;
	}

	public void setMetadata(Metadata metadata) {
		// The previous snapshot is kept to diff its instances against the new one.
		Metadata oldMetadata = this.metadata;
		this.metadata = metadata;
		// The JSON log leaves out routePolicy, tempRoutePolicy and readPolicy, because those
		// fields are marked serialize = false.
		logger.info("latest metadata: \n{}", JSON.toJSONString(this.metadata, true));

		// On the first call there is nothing to diff against, so no connection is closed.
		if(oldMetadata == null) {
			return;
		}

		// Only the main route policies are compared, not the temporary ones. Both snapshots must
		// carry a non-null routePolicy here.
		List<Shard> oldShards = oldMetadata.getRoutePolicy().allShards();
		List<Shard> newShards = metadata.getRoutePolicy().allShards();

		List<Instance> oldInstances = Lists.newArrayList();
		List<Instance> newInstances = Lists.newArrayList();

		// Each shard adds its writer and all its readers; an instance shared by shards is listed
		// more than once.
		for(Shard shard : oldShards){
			oldInstances.add(shard.getWriteableNode());
			oldInstances.addAll(shard.getReadableNodes());
		}
		for(Shard shard : newShards) {
			newInstances.add(shard.getWriteableNode());
			newInstances.addAll(shard.getReadableNodes());
		}

		List<Instance> closeableInstances = Lists.newArrayList();
		// 老的在新的中找不到则干掉
		for(Instance instance : oldInstances){
			// contains relies on Instance.equals and scans the whole new list for each old
			// instance. An instance that moves from reader to writer, or to another shard, is
			// therefore kept open.
			if(!newInstances.contains(instance)){
				closeableInstances.add(instance);
			}
		}

		if(logger.isDebugEnabled()){
			logger.debug("JimContext need to closed instance size {}", closeableInstances.size());
			for(Instance instance : closeableInstances){
				logger.debug("JimContext need to closed instance[{}-{}]", instance.getHost(), instance.getPort());
			}
		}

		// Called even when the list is empty.
		ConnectionDestroyer.destroy(closeableInstances);
	}

	/**
	 * 判断节点是否还存在
	 */
	public boolean exists(Instance instance){
		// A null instance never exists.
		if(instance == null){
			return false;
		}
		RoutePolicy routePolicy;
		// The temporary policy is consulted only when a main policy exists and lacks the instance.
		// With no metadata or no main policy, the answer is false without checking the temporary
		// one.
		if(metadata != null && ((routePolicy = metadata.routePolicy) != null)) {
			boolean exists = exists(instance, routePolicy);
			if(exists){
				return exists;
			} else if((routePolicy = metadata.tempRoutePolicy) != null) {
				return exists(instance, routePolicy);
			}
		}
		return false;
	}

	public boolean exists(Instance instance, RoutePolicy routePolicy){
		List<Shard> allShard;
		// A null policy, null shard list or empty shard list gives false. Otherwise the instance
		// must be non-null, because instance.equals is called on it.
		if(routePolicy == null || (allShard = routePolicy.allShards()) == null || allShard.size() <= 0){
			return false;
		}
		// Linear scan: each shard's writer is tested, then its readers, with a null or empty
		// reader list skipped. The first match returns true.
		for(Shard shard: allShard){
			Instance node = shard.getWriteableNode();
			if(instance.equals(node)){
				return true;
			}
			if(shard.getReadableNodes() == null || shard.getReadableNodes().size() <= 0){
				continue;
			}
			for(Instance readInstance : shard.getReadableNodes()){
				if(instance.equals(readInstance)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Snapshot of settings and policies built once by its constructor. setMetadata replaces it as
	 * a whole rather than changing it.
	 */
	public static class Metadata{
		/**
		 * Floor for createTimeout, applied in the constructor.
		 */
		private static final Integer MIN_CREATE_TIMEOUT = 50;

		private final Boolean monitor;
		private final long timeout;
		private final long createTimeout;
		private Boolean needPass;
		private String accessPass;
		private Integer mgetThreadCoreSize;
		private Integer mgetThreadMaxSize;
		private String keyTagPattern;
		private Boolean useKeyTag;

		/**
		 * The three policy fields are kept out of the JSON written by setMetadata's log line.
		 */
		@JSONField(serialize = false)
		private final RoutePolicy routePolicy;
		@JSONField(serialize = false)
		private final RoutePolicy tempRoutePolicy;
		@JSONField(serialize = false)
		private final ReadPolicy readPolicy;
		private final Boolean collect;
		private final Boolean debug;
		private final ClientConfig.PoolConfig poolConfig;
		private final Boolean useLocalCache;
		private final ClientConfig.LocalCacheConfig localCacheConfig;


		public Metadata(RoutePolicy routePolicy, RoutePolicy tempRoutePolicy,
						ReadPolicy readPolicy, Boolean monitor, long timeout, long createTimeout,
						Boolean needPass, String accessPass, Integer mgetThreadCoreSize,
						Integer mgetThreadMaxSize, String keyTagPattern, Boolean useKeyTag,
						Boolean collect, Boolean debug, ClientConfig.PoolConfig poolConfig,
						Boolean useLocalCache, ClientConfig.LocalCacheConfig localCacheConfig) {
			this.routePolicy = routePolicy;
			this.tempRoutePolicy = tempRoutePolicy;
			this.readPolicy = readPolicy;
			this.monitor = monitor;
			this.timeout = timeout;
			// Values below 50 are raised to 50: 0 becomes 50, while 80 stays 80.
			this.createTimeout = createTimeout<MIN_CREATE_TIMEOUT?MIN_CREATE_TIMEOUT:createTimeout;
			this.needPass = needPass;
			this.accessPass = accessPass;
			this.mgetThreadCoreSize = mgetThreadCoreSize;
			this.mgetThreadMaxSize = mgetThreadMaxSize;
			this.keyTagPattern = keyTagPattern;
			this.useKeyTag = useKeyTag;
			this.collect = collect;
			this.debug = debug;
			this.poolConfig = poolConfig;
			this.useLocalCache = useLocalCache;
			this.localCacheConfig = localCacheConfig;
		}

		public Boolean getNeedPass() {
			return needPass;
		}

		public String getAccessPass() {
			return accessPass;
		}

		public Boolean getMonitor() {
			return monitor;
		}

		public long getTimeout(){
			return timeout;
		}

		public long getCreateTimeout() {
			return createTimeout;
		}

		public RoutePolicy getRoutePolicy() {
			return routePolicy;
		}

		public RoutePolicy getTempRoutePolicy() {
			return tempRoutePolicy;
		}

		public ReadPolicy getReadPolicy() {
			return readPolicy;
		}

		public Integer getMgetThreadCoreSize() {
			return mgetThreadCoreSize;
		}

		public Integer getMgetThreadMaxSize() {
			return mgetThreadMaxSize;
		}

		public String getKeyTagPattern() {
			return keyTagPattern;
		}

		public Boolean getUseKeyTag() {
			return useKeyTag;
		}

		public Boolean getCollect() {
			return collect;
		}

		public Boolean getDebug() {
			return debug;
		}

		public ClientConfig.PoolConfig getPoolConfig() {
			return poolConfig;
		}

		public Boolean getUseLocalCache() {
			return useLocalCache;
		}

		public ClientConfig.LocalCacheConfig getLocalCacheConfig() {
			return localCacheConfig;
		}
	}

	/**
	 * Times exists against 2048 shards of 11 instances each. One policy serves as both main and
	 * temporary routing.
	 */
	public static void main(String[] args) {
		List<Shard> shards = new ArrayList<>();
		for (int i = 0; i < 2048; i++) {
			shards.add(buildShard(i));
		}
		RoutePolicy policy = new BucketRoutePolicy(shards);
		// check() is overridden with an empty body, so this UserParam needs no settings.
		JimContext context = new JimContext(new UserParam() {
			@Override
			protected void check() {
			}
		});
		// timeout 0 is kept and createTimeout 0 is raised to 50. As the first setMetadata call,
		// this one closes nothing.
		Metadata metadata = new Metadata(policy, policy, null, null, 0, 0, null, null,
				null, null, null, null, null,
				null, null, null, null);
		context.setMetadata(metadata);

		long origin = SystemClock.now();
		int num = 2099;
		// Hosts from 127.0.0.2099 down to 127.0.0.2048 match no built shard's host, so both
		// policies are scanned in full. Hosts 127.0.0.2047 down to 127.0.0.2000 each match a shard
		// whose readers include port 10.
		for (int i = 0; i < 100; i++) {
			long start = SystemClock.now();
			boolean exists = context.exists(new Instance("127.0.0."+(num--), 10));
			// Prints the result followed directly by the elapsed time of that one call.
			System.out.println(exists + "" + (SystemClock.now() - start));
		}
		// Average elapsed time over the 100 calls, using integer division.
		System.out.println((SystemClock.now() - origin) / 100);
	}
	
	/**
	 * The writer uses port 0 and the readers use ports 1 to 10, all on one host string. Shard num
	 * owns the 8 buckets from num * 8, so 2048 shards cover the 16384.
	 */
	public static Shard buildShard(int num){
		String host = "127.0.0."+num;
		Instance master = new Instance(host, 0);
		List<Instance> instances = new ArrayList<>();
		for (int i = 1; i < 11; i++) {
			instances.add(new Instance(host, i));
		}
		Bucket bucket = new Bucket();
		bucket.setFrom(num * 8);
		bucket.setTo(num * 8 + 7);
		// Every shard gets the same name "shard"; only its hosts and bucket range differ.
		return new Shard("shard", master, instances, Lists.newArrayList(bucket));
	}

}
