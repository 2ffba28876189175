/*
 * Sends a JimCommand to a node of this client's shard and returns the command's future.
 * Transactional clients always use the writeable node through a transaction connection from the
 * pool manager. Otherwise writes go to the writeable node, and reads walk the readable nodes in
 * read-policy order, skipping those the inspector reports unavailable and failing over on errors.
 * For synchronous calls each path waits for the configured timeout minus the command's elapsed
 * runtime, and syncExecute turns failures into exceptions.
 */
package com.jd.jim.cli.core;

import com.google.common.base.Throwables;
import com.jd.jim.cli.JimFuture;
import com.jd.jim.cli.core.handler.JimConnection;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.exception.SyncReplFailException;
import com.jd.jim.cli.protocol.JimCommand;
import com.jd.jim.cli.protocol.JimCommandBuilder;
import com.jd.jim.cli.serializer.JimCodec;
import com.jd.jim.cli.topology.Instance;
import com.jd.jim.cli.topology.Shard;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseShardClient<K, V> {
	protected static final Logger logger = LoggerFactory.getLogger(BaseShardClient.class);

	protected final Shard shard;
	protected final ConnectionSupplier connectionSupplier;
	protected final JimCodec<K, V> jimCodec;
	protected final JimCommandBuilder<K, V> commandBuilder;
	protected final JimContext context;
	protected final boolean autoFlush;
	private ConnectionInspector inspector;
	protected final boolean isTransaction;
	private final ConnectionPoolManager connectionPoolManager;

	public BaseShardClient(Shard shard, JimContext context, ConnectionSupplier connectionSupplier, boolean autoFlush,
			boolean isTransaction, ConnectionPoolManager connectionPoolManager) {
		this.shard = shard;
		this.context = context;
		this.autoFlush = autoFlush;
		// getJimCodec runs here, before any subclass constructor body, so an implementation must
		// not rely on the subclass's own fields.
		this.jimCodec = getJimCodec();
		this.commandBuilder = new JimCommandBuilder<K, V>(context.getUserParam(), jimCodec);
		this.connectionSupplier = connectionSupplier;
		this.inspector = connectionSupplier.getConnectionInspector();
		this.isTransaction = isTransaction;
		this.connectionPoolManager = connectionPoolManager;
	}

	protected abstract JimCodec<K, V> getJimCodec();

	protected <T> T syncExecute(JimCommand<K, V, T> cmd) {
		if (cmd == null) {
			return null;
		}

		try {
			JimFuture<T> jimFuture = executeOneway(cmd, true);
			// executeOneway has already waited within the remaining timeout for sync calls, so
			// this zero-wait get only collects the result or its failure.
			return jimFuture.get(0, TimeUnit.MILLISECONDS);
		} catch (Throwable e) {
			// Too few replicas acknowledged a sync* write: the caller gets SyncReplFailException
			// with its SyncResult, not a timeout.
			Throwable root = Throwables.getRootCause(e);
			if (root instanceof SyncReplFailException) {
				throw new SyncReplFailException(root.getMessage(), e, ((SyncReplFailException) root).getSyncResult());
			}
			String errorMsg = "";
			// The message is built in its own try so that a failure while formatting leaves it
			// empty instead of replacing the original error.
			try {
				if (cmd.getKey() instanceof String) {
					errorMsg = String.format("%s command execute timeout:%d ms and key is %s", cmd.getMatrix(),
							context.getTimeout(), cmd.getKey());
				} else if (cmd.getKey() instanceof byte[]) {
					errorMsg = String.format("%s command execute timeout:%d ms and key is %s", cmd.getMatrix(),
							context.getTimeout(), new String((byte[]) cmd.getKey()));
				} else {
					errorMsg = String.format("%s command execute timeout:%d ms", cmd.getMatrix(), context.getTimeout());
				}
			} catch (Throwable e2) {
			}
			throw new CommandExecutionException(errorMsg, e);
		}
	}

	protected <T> JimFuture<T> asyncExecute(JimCommand<K, V, T> cmd) {
		return executeOneway(cmd, false);
	}

	private <T> JimFuture<T> executeOneway(JimCommand<K, V, T> cmd, boolean isSync) {
		if (cmd == null) {
			return null;
		}

		// The transaction flag takes precedence over the read/write split, so reads in a
		// transaction also go to the writeable node.
		if (isTransaction) {
			return executeTransactionOneway(cmd, isSync);
		}

		if (cmd.getReadOrWrite() == JimCommand.ReadOrWrite.Write) {
			return executeWriteOneway(cmd, isSync);
		} else {
			return executeReadOneway(cmd, isSync);
		}
	}

	private <T> JimFuture<T> executeTransactionOneway(JimCommand<K, V, T> cmd, boolean isSync) {
		Instance key = shard.getWriteableNode();
		JimConnection conn = null;
		try {
			conn = connectionPoolManager.getTransConnection(key);

			int size = connectionPoolManager.getTransCurrentThreadConnSize();

			// The command is refused once the pool manager reports more than one transaction
			// connection.
			if (size > 1) {
				throw new UnsupportedOperationException("Transaction only supports single connection, "
						+ " support single key or use same hashTag");
			}

			cmd.setMatrix(key.toString());
			JimFuture<T> jimFuture = conn.sendCommand(cmd, getJimCodec());
			if (isSync) {
				// With a 1000 ms timeout and a runTime of 300 ms the wait is 700 ms; a runTime
				// above the timeout gives a zero wait.
				long timeLeft = context.getTimeout() - cmd.runTime();
				try {
					jimFuture.get(Math.max(0, timeLeft), TimeUnit.MILLISECONDS);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return jimFuture;
		} catch (Exception e) {
			// Any failure, including the connection-count check and a timed-out wait, marks the
			// connection broken before rethrowing.
			if (conn != null) {
				conn.setBroken(true);
			}
			throw new RuntimeException(e);
		}
	}

	private <T> JimFuture<T> executeWriteOneway(JimCommand<K, V, T> cmd, boolean isSync) {
		Instance key = shard.getWriteableNode();
		JimConnection conn = connectionSupplier.getOrCreate(key, autoFlush);
		cmd.setMatrix(key.toString());
		JimFuture<T> jimFuture = conn.sendCommand(cmd);
		if (isSync) {
			long timeLeft = context.getTimeout() - cmd.runTime();
			try {
				jimFuture.get(Math.max(0, timeLeft), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return jimFuture;
	}

	private <T> JimFuture<T> executeReadOneway(JimCommand<K, V, T> cmd, boolean isSync) {
		return executeReadOneway(cmd, isSync, -1);
	}

	protected <T> JimFuture<T> executeReadOneway(JimCommand<K, V, T> cmd, boolean isSync, int begin) {
		Throwable re = null;
		int readableSize = shard.sizeReadableNode();
		// A begin of -1 asks the read policy for a starting index; a caller can pass an explicit
		// index instead.
		if (begin == -1) {
			begin = context.getReadPolicy().startIndex(readableSize);
		}
		int origin = begin;
		int count = 0;

		boolean isExecuted = false;

		while (true) {
			// count records visits to the start index. The loop stops on the second visit, for
			// example after 1, 2, 0 and back to 1 when the policy cycles through three nodes
			// starting at 1.
			if (origin == begin) {
				if (++count == 1) {// first
				} else {
					break;
				}
			}

			Instance key = shard.getReadableNode(begin);
			if (inspector.isAvailable(key)) {
				try {
					isExecuted = true;

					JimConnection conn = connectionSupplier.getOrCreate(key, autoFlush);
					cmd.setMatrix(key.toString());
					JimCommand future = (JimCommand) conn.sendCommand(cmd);
					// An exception already set on the returned command is thrown so that the catch
					// below fails over to the next node.
					if (future.getException() != null) {
						throw future.getException();
					}
					if (isSync) {
						long timeLeft = Math.max(0, context.getTimeout() - cmd.runTime());
						future.get(timeLeft, TimeUnit.MILLISECONDS);
					}
					return future;
				} catch (Throwable e) {
					if (logger.isDebugEnabled()) {
						logger.error("{}:{} executeRead error ", key.getHost(), key.getPort(), e);
					}

					try {
						// Errors while marking the node unavailable are swallowed so failover can
						// continue.
						inspector.tryChangeToUnavailable(key);
					} catch (Throwable ignore) {
					}

					re = e;
					// The next node receives cmd.mirror() rather than the command that was already
					// sent.
					cmd = cmd.mirror();
				}
			}
			begin = context.getReadPolicy().nextIndex(begin, readableSize); // next
		}

		// no node was available: fall back to the starting node
		if (!isExecuted) {
			Instance key = shard.getReadableNode(origin);
			try {
				JimConnection conn = connectionSupplier.getOrCreate(key, autoFlush);
				cmd.setMatrix(key.toString());
				JimCommand future = (JimCommand) conn.sendCommand(cmd);
				if (future.getException() != null) {
					throw future.getException();
				}
				if (isSync) {
					long timeLeft = Math.max(0, context.getTimeout() - cmd.runTime());
					future.get(timeLeft, TimeUnit.MILLISECONDS);
				}
				return future;
			} catch (Throwable e) {
				if (logger.isDebugEnabled()) {
					logger.error("{}:{} executeRead error ", key.getHost(), key.getPort(), e);
				}
				// Unlike in the loop, a failure on this fallback node does not mark it
				// unavailable; the error is only kept for the rethrow below.
				re = e;
			}
		}

		if (re == null) {
			throw new CommandExecutionException("No execute node!");
		}
		// Runtime exceptions are rethrown unchanged; checked throwables are wrapped in
		// RuntimeException.
		if (re instanceof RuntimeException) {
			throw (RuntimeException) re;
		} else {
			throw new RuntimeException(re);
		}
	}
}
