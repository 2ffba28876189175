/*
 * Gives the future that ConnectionWatchdog awaits, within its timeout, after reconnecting.
 */
package com.jd.jim.cli.core.handler;

import java.util.concurrent.Future;

/**
 * 客户端初始化(client initializer)
 */
public interface IClientInitializer {
    Future<Boolean> channelInitialized();
}
