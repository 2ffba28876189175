/*
 * String-keyed async shard client whose values are arbitrary objects: keys are encoded with
 * SafeEncoder and values pass through the context's object serializer. getObject and setObject
 * build the command and return its future through asyncExecute.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.command.AsyncCommandsForObject;
import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.SafeEncoder;

import java.nio.ByteBuffer;

public class AsyncShardClientForObject extends BaseShardClient<String, Object> implements AsyncCommandsForObject {

	public AsyncShardClientForObject(Shard shard, JimContext context, ConnectionSupplier connectionSupplier, Boolean autoFlush, boolean isTransaction,
			ConnectionPoolManager connectionPoolManager) {
		super(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
	}

	@Override
	protected JimCodec<String, Object> getJimCodec() {
		// The base constructor calls this method, and the transaction path calls it again for each
		// send, so each call builds a fresh codec. It reads jimContext from the codec rather than
		// any field of this subclass.
		return new JimCodec<String, Object>(context) {

			@Override
			public String decodeKey(ByteBuffer buffer) {
				return SafeEncoder.encode(getBytes(buffer));
			}

			@Override
			public Object decodeValue(ByteBuffer buffer) {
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
	public JimFuture<Object> getObject(String key) {
		return asyncExecute(commandBuilder.getObject(key));
	}

	@Override
	public JimFuture<String> setObject(String key, Object value) {
		return asyncExecute(commandBuilder.setObject(key, value));
	}
}
