/*
 * Read policy that always starts reading at slave index zero, whatever the slave count.
 */
package com.jd.jim.cli.policy.read;

/**
 * 描述：默认的读取策略，总是从第一个slave节点开始读取
 * <br>
 */
public class DefaultReadPolicy extends ReadPolicy {
    public DefaultReadPolicy() {
    }

    @Override
    public int startIndex(int slavesSize) {
        return 0;
    }
}
