/*
 * Runs Redis-style transactions and multi-key commands through binary shard clients. Multi-key
 * commands resolve one shard from their keys through the ShardClientSupplier, while multi, exec,
 * discard, watch and unwatch call the shard client's inner methods. Transaction begin and end
 * state, the shard key and the transaction connection are held by the ConnectionPoolManager. Each
 * command except scan and mGetPartReturn, which always throw UnsupportedOperationException, first
 * rejects calls once destroyed is set.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.TransactionClient;
import com.jd.jim.cli.TransactionResult;
import com.jd.jim.cli.exception.IllegalOperationException;
import com.jd.jim.cli.exception.MultiKeysException;
import com.jd.jim.cli.exception.MultiKeysReturnException;
import com.jd.jim.cli.protocol.KeyScanResult;
import com.jd.jim.cli.protocol.ScanOptions;
import com.jd.jim.cli.topology.Shard;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public abstract class DefaultTransactionClient implements TransactionClient, Destroyable {

    /**
     * Set once by destroy and read by checkClusterIfDestroyed before each command.
     */
    protected final AtomicBoolean destroyed = new AtomicBoolean(false);

    protected final JimContext context;
    protected final ShardClientSupplier shardClientSupplier;
    protected final ConnectionPoolManager connectionPoolManager;

    public DefaultTransactionClient(JimContext context, ConnectionPoolManager connectionPoolManager) {
        this.context = context;
        this.connectionPoolManager = connectionPoolManager;
        this.shardClientSupplier = new ShardClientSupplier(context, true, this.connectionPoolManager,null);
    }

    @Override
    public Long sDiffStore(byte[] destKey, byte[] ... keys){
    	checkClusterIfDestroyed();
        // The ByRouteKey variant routes by the destination key together with the source keys, and
        // the ForKeys variant routes by the keys passed.
        Shard shard = shardClientSupplier.getRouteKeyShardByRouteKey(destKey, keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.sDiffStore(destKey,keys);
    }
	public Set<byte[]> sDiff(byte[] ... keys){
		checkClusterIfDestroyed();
    	Shard shard = shardClientSupplier.getRouteKeyShardForKeys(keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.sDiff(keys);
	}

	@Override
	public byte[] rPopLPush(byte[] source,byte[] destination){
		checkClusterIfDestroyed();
        Shard shard = shardClientSupplier.getRouteKeyShardForKeys(source, destination);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.rPopLPush(source,destination);
	}

	@Override
	public Long sInterStore(byte[] destination, byte[] ... keys){
		checkClusterIfDestroyed();
        Shard shard = shardClientSupplier.getRouteKeyShardByRouteKey(destination, keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.sInterStore(destination, keys);
	}

	@Override
	public Set<byte[]> sUnion(byte[] ... keys){
		checkClusterIfDestroyed();
        Shard shard = shardClientSupplier.getRouteKeyShardForKeys(keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.sUnion(keys);
	}

	@Override
	public Long sUnionStore(byte[] destination, byte[] ... keys){
		checkClusterIfDestroyed();
        Shard shard = shardClientSupplier.getRouteKeyShardByRouteKey(destination, keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.sUnionStore(destination, keys);
	}

	@Override
	public Boolean sMove(byte[] source, byte[] destination,byte[] value){
		checkClusterIfDestroyed();
        Shard shard = shardClientSupplier.getRouteKeyShardForKeys(source, destination);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.sMove(source, destination,value);
	}

	@Override
	public Set<byte[]> sInter(byte[] ... keys){
		checkClusterIfDestroyed();
        Shard shard = shardClientSupplier.getRouteKeyShardForKeys(keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.sInter(keys);
	}

	@Override
    public List<byte[]> mGet(byte[] ... keys) {
    	checkClusterIfDestroyed();
    	Shard shard = shardClientSupplier.getRouteKeyShardForKeys(keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.mGet(keys);
	}

	@Override
    public List<byte[]> mGetPartReturn(byte[] ... keys) throws MultiKeysReturnException {
		throw new UnsupportedOperationException("Command mGetPartReturn not support  transaction");
	}

	@Override
    public Long del(byte[] ... keys) throws MultiKeysException{
    	checkClusterIfDestroyed();
    	Shard shard = shardClientSupplier.getRouteKeyShardForKeys(keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.del(keys);
	}

	@Override
	public KeyScanResult<byte[]> scan(byte[] cursor, ScanOptions options) {
		throw new UnsupportedOperationException("Command scan not support  transaction");
	}

	@Override
	public void mSet(Map<byte[], byte[]> tuple) throws MultiKeysException{
		// The destroyed check comes before the null check, so a null map on a destroyed client
		// still throws; otherwise a null map is ignored.
		checkClusterIfDestroyed();
		if (tuple == null){
			return;
		}
		Set<byte[]> keySet = tuple.keySet();
		// The keys are copied into an array only to route them; the map itself is sent to the
		// shard client.
		byte[][] arr = new byte[keySet.size()][];
		int i = 0; 
		for (byte[] b : keySet) { 
			arr[i++] = b; 
		}

		Shard shard = shardClientSupplier.getRouteKeyShardForKeys(arr);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		shardClient.mSet(tuple);
	}

	
	
    @Override
    public void destroy() {
        // compareAndSet makes the supplier's destroy run only once, even under concurrent calls.
        if(destroyed.compareAndSet(false, true)) shardClientSupplier.destroy();
    }

	@Override
	public void discard(){
		checkClusterIfDestroyed();
		// Uses the no-argument shard lookup, which takes no key from this call, then clears the
		// transaction state after the discard is sent.
		Shard shard = shardClientSupplier.getRouteKeyShard();
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		shardClient.innerDiscard();
		endTransState();
	}
	@Override
	public TransactionResult exec(){
		checkClusterIfDestroyed();
		Shard shard = shardClientSupplier.getRouteKeyShard();
		// More than one connection for the current thread means the transaction spans several; for
		// example, a size of 2 throws. This happens before endTransState, so a refused exec leaves
		// the begin state set.
		int size = connectionPoolManager.getTransCurrentThreadConnSize();
		if (size > 1){
			throw new UnsupportedOperationException("Transaction only supports single connection,  support single key or use same hashTag");
		}
		// The end state is set before innerExec runs, and after the shard has been resolved.
		endTransState();
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		return shardClient.innerExec();
	}
	@Override
	public void multi(){
		checkClusterIfDestroyed();
		// The begin state is set before the shard lookup and innerMulti.
		beginTransState();
		Shard shard = shardClientSupplier.getRouteKeyShard();
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		shardClient.innerMulti();

	}
	@Override
	public void watch(byte[] ... keys){
		checkClusterIfDestroyed();
		Shard shard = shardClientSupplier.getRouteKeyShardForKeys(keys);
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		shardClient.innerWatch(keys);
	}
	@Override
	public void unwatch(){
		checkClusterIfDestroyed();
		Shard shard = shardClientSupplier.getRouteKeyShard();
		ShardClientForBinary shardClient = shardClientSupplier.shardClientForBinary(shard);
		shardClient.innerUnWatch();
	}

	@Override
	public void shardKey(byte[] shardKey){
		checkClusterIfDestroyed();
		// Only stores the key in the connection pool manager; nothing is sent here.
		connectionPoolManager.setTransShardKey(shardKey);
	}
	@Override
	public void close(){
		checkClusterIfDestroyed();
		connectionPoolManager.closeTransConnection();
	}
	private void beginTransState() {
		connectionPoolManager.setTransConnectionBeginState();
    }

    private void endTransState() {
    	connectionPoolManager.setTransConnectionEndState();
    }

	/**
	 * Throws IllegalOperationException once destroy has run; every guarded command calls this
	 * first.
	 */
	private void checkClusterIfDestroyed(){
		if (destroyed.get()) {
			throw new IllegalOperationException("The cluster has been destroyed, no longer able to execute command.");
		}

	}

}
