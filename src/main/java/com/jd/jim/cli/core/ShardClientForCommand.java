/*
 * Shard client with untyped keys and values that sends commands straight to its shard's writable
 * node. Its codec turns keys and values to and from bytes with ByteUtils in the same way. send
 * passes on an already built command, while sendCommand builds one from a command type and
 * arguments and returns its future.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.protocol.CommandType;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.topology.Shard;
import com.jd.jim.cli.util.ByteUtils;

import java.nio.ByteBuffer;

public class ShardClientForCommand extends BaseShardClient<Object, Object>{

	public ShardClientForCommand(Shard shard, JimContext context,
			ConnectionSupplier connectionSupplier, Boolean autoFlush, boolean isTransaction,
			ConnectionPoolManager connectionPoolManager) {
		super(shard, context, connectionSupplier, autoFlush, isTransaction, connectionPoolManager);
	}

	@Override
	protected JimCodec<Object, Object> getJimCodec() {
		// Keys and values go through the same ByteUtils conversion, so both sides must agree on
		// ByteUtils' byte format.
		return new JimCodec<Object, Object>(context) {
			@Override
			public Object decodeKey(ByteBuffer bytes) {
				return ByteUtils.getObject(bytes);
			}

			@Override
			public Object decodeValue(ByteBuffer bytes) {
				return ByteUtils.getObject(bytes);
			}

			@Override
			public byte[] encodeKey(Object key) {
				return ByteUtils.toByteArray(key);
			}

			@Override
			public byte[] encodeValue(Object value) {
				return ByteUtils.toByteArray(value);
			}
		};
	}

	/**
	 * Returns nothing. The command is tagged with the writer instance's string and written on that
	 * instance's connection, created if absent with this client's autoFlush setting.
	 */
	public<K,V,T> void  send(JimCommand<K, V, T> command){
		Instance key = shard.getWriteableNode();
		JimConnection conn = connectionSupplier.getOrCreate(key, autoFlush);
		command.setMatrix(key.toString());
		conn.sendCommand(command);
	}
	
	public <K, V, T> JimFuture<T> sendCommand(CommandType command, K dataKey, V... value){
		Instance key = shard.getWriteableNode();
		JimConnection conn = connectionSupplier.getOrCreate(key, autoFlush);
		// The unchecked cast trusts that commandBuilder produced a command with the caller's K, V
		// and T.
		JimCommand<K, V, T> jimCommand = (JimCommand<K, V, T>) commandBuilder.sendCommand(command, dataKey, value);
		jimCommand.setMatrix(key.toString());
		return  conn.sendCommand(jimCommand);
	}
}
