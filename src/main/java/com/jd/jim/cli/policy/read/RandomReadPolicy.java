/*
 * Read policy that picks a random starting slave index in the range 0 to slavesSize - 1, using one
 * Random per instance.
 */
package com.jd.jim.cli.policy.read;

import java.util.Random;

/**
 * 描述：随机读取策略，随机从一个slave节点读取
 * <br>
 */
public class RandomReadPolicy extends ReadPolicy {
    private final Random random = new Random();

    public RandomReadPolicy() {
    }

    @Override
    public int startIndex(int slavesSize) {
        // slavesSize must be positive, because nextInt throws IllegalArgumentException on zero.
        return random.nextInt(slavesSize);
    }
}
