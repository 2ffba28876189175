/*
 * Keeps one ThreadPoolExecutor per space id in a static map, shared by every context with that
 * space id. getThreadPoolExecutor creates the pool lazily under double-checked locking, sized from
 * the context's mget core and max sizes. updateThreadPoolExecutor resizes an existing pool, and
 * destory removes it and shuts it down. The pool's SynchronousQueue holds no tasks, so each task
 * needs a free or new thread, up to the maximum size. Threads above the core size end after one
 * idle minute.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.util.NamedThreadFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MultiOperationManager {
	private static final Logger logger = LoggerFactory.getLogger(MultiOperationManager.class);
	private static Map<Long, ThreadPoolExecutor> pool = new ConcurrentHashMap<Long, ThreadPoolExecutor>();


	public static ThreadPoolExecutor getThreadPoolExecutor(JimContext context){
		if (context == null) {
			return null;
		}
		// The user parameters must be a DefaultUserParam; any other type fails this cast.
		Long spaceId = ((DefaultUserParam)context.getUserParam()).getSpaceId();
		ThreadPoolExecutor executor = null;
		if((executor = pool.get(spaceId))== null){
			synchronized (MultiOperationManager.class) {
				// Rechecked under the lock so that two threads missing at once create only one
				// executor for the space.
				if((executor = pool.get(spaceId))== null){
					executor = new ThreadPoolExecutor(
							context.getMgetThreadCoreSize(), 
							context.getMgetThreadMaxSize(),
							1, TimeUnit.MINUTES, new SynchronousQueue<Runnable>(),
							new NamedThreadFactory("Jim-multiOperation-" + spaceId, false));
					pool.put(spaceId, executor);
				}
			}
		}
		return executor;
	}

    public static void updateThreadPoolExecutor(JimContext context) {
        if (context == null) {
			return;
		}
        Long spaceId = ((DefaultUserParam) context.getUserParam()).getSpaceId();
        if (pool.get(spaceId) != null) {
			synchronized (MultiOperationManager.class) {
				ThreadPoolExecutor executor = pool.get(spaceId);
				if (executor != null) {
					// The core size may never exceed the maximum: a maximum below the current core size
					// comes after the core size, any other maximum before it.
					if (context.getMgetThreadMaxSize() < executor.getCorePoolSize()) {
						// Example: with current core 128 and a new core 10 and maximum 20, the
						// core drops to 10 first, then the maximum becomes 20, and the core is set
						// to 10 again.
						executor.setCorePoolSize(context.getMgetThreadCoreSize());
					}
					executor.setMaximumPoolSize(context.getMgetThreadMaxSize());
					executor.setCorePoolSize(context.getMgetThreadCoreSize());
					logger.info("Multi Thread pool [{}] is modified threadCoreSize : {} threadMaxSize :{} ", spaceId,
							context.getMgetThreadCoreSize(), context.getMgetThreadMaxSize());
				}
			}
		}
	}

	/**
	 * Removing the entry means a later getThreadPoolExecutor for the same space builds a new pool.
	 * shutdown stops new submissions and lets running tasks finish.
	 */
	public static void destory(JimContext context){
		if (context == null) {
			return;
		}
		Long spaceId = ((DefaultUserParam)context.getUserParam()).getSpaceId();
		if(pool.get(spaceId) != null){
			synchronized (MultiOperationManager.class) {
				ThreadPoolExecutor executor = pool.remove(spaceId);
				if(executor != null){
					executor.shutdown();
					logger.info("Multi Thread pool [{}] is destroyed !!!", spaceId);
				}
			}
		}
	}
}
