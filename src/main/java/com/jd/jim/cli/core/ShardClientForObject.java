/*
 * Synchronous shard client for the object command set. Keys are string bytes through SafeEncoder,
 * and values pass through the context's object serializer. getObject and setObject each build a
 * command with commandBuilder and wait for it through syncExecute.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.command.CommandsForObject;
import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.SafeEncoder;

import java.nio.ByteBuffer;

public class ShardClientForObject extends BaseShardClient<String, Object> implements CommandsForObject {

	public ShardClientForObject(Shard shard, JimContext context,
			ConnectionSupplier connectionSupplier, Boolean autoFlush, boolean isTransaction, ConnectionPoolManager connectionPoolManager) {
		super(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
	}

	@Override
	protected JimCodec<String, Object> getJimCodec() {
		return new JimCodec<String, Object>(context) {
			@Override
			public String decodeKey(ByteBuffer buffer) {
				return SafeEncoder.encode(getBytes(buffer));
			}
			@Override
			public Object decodeValue(ByteBuffer buffer) {
				// The serializer is fetched from the context on each call, so both directions use
				// whatever JimContext holds.
				return jimContext.getObjectSerializer().deserialize(getBytes(buffer));
			}

			@Override
			public byte[] encodeKey(String key) {
				return SafeEncoder.encode(key);
			}

			@Override
			public byte[] encodeValue(Object value) {
				return jimContext.getObjectSerializer().serialize(value);
			}
		};
	}

	@Override
	public Object getObject(String key) {
		// Blocks in syncExecute until the reply is decoded by decodeValue above.
		return syncExecute(commandBuilder.getObject(key));
	}
	
	@Override
	public void setObject(String key, Object value) {
		// Any reply is discarded; only a failure raised by syncExecute reaches the caller.
		syncExecute(commandBuilder.setObject(key, value));
	}
}
