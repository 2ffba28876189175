/*
 * Template for building a Cluster: build creates the JimContext, a ConnectionPoolManager and a
 * CacheManager, passes the subclass's pollConfig result to its apply, then creates DefaultCluster
 * through a constructor of the enhanced class. Any failure calls the subclass's destroy and is
 * rethrown as JimException. initLatch is released whether build succeeds or fails, so threads
 * waiting on it are never left blocked once build ends.
 */
package com.jd.jim.cli.core;

import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.UserParam;
import com.jd.jim.cli.exception.JimException;

import java.lang.reflect.Constructor;
import java.util.concurrent.CountDownLatch;

public abstract class ClusterBuilder<X extends UserParam, Y> {

    /**
     * Counted down exactly once, in build's finally block.
     */
    protected final CountDownLatch initLatch = new CountDownLatch(1);

    protected DefaultCluster cluster = null;
    protected JimContext context = null;

    /**
     * 创建客户端
     */
    public Cluster build(X userParam) {
        try {
            // 客户端环境上下文
            this.context = new JimContext(userParam);
            // 部分组件
            ConnectionPoolManager connectionPoolManager = new ConnectionPoolManager();
            CacheManager cacheManager=new CacheManager();
            // 整体外围
            apply(pollConfig(userParam, connectionPoolManager,cacheManager), connectionPoolManager,cacheManager);
            // 初始化完毕时最后创建客户端
            Constructor<DefaultCluster> constructor = new DefaultClusterEnhancer().enhance(DefaultCluster.class, false).getConstructor(JimContext.class,
                    ConnectionPoolManager.class,CacheManager.class);
            // Allows the constructor to be called even if it is not public.
            constructor.setAccessible(true);
            // cluster stays null when any earlier step throws.
            this.cluster = constructor.newInstance(context, connectionPoolManager,cacheManager);
        } catch (Throwable e) {
            destroy();
            throw new JimException("Jim-cli creation failed, ", e);
        } finally {
            initLatch.countDown();
        }
        return this.cluster;
    }

    /**
     * 销毁组件或客户端
     */
    public abstract void destroy();

    /**
     * use to update state
     */
    protected abstract void apply(Y config, ConnectionPoolManager connectionPoolManager, CacheManager cacheManager);

    /**
     * use to poll state
     */
    protected abstract Y pollConfig(X userParam, ConnectionPoolManager connectionPoolManager, CacheManager cacheManager) throws Exception;
}
