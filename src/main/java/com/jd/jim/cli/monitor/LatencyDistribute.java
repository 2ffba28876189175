package com.jd.jim.cli.monitor;

/**
 * Latency ranges in milliseconds, lower bound inclusive and upper bound exclusive. The constant
 * names are the keys of the reported distribution.
 */
enum LatencyDistribute {
    /**
     * The lower bound is Integer.MIN_VALUE, so negative costs are counted here.
     */
    LESS_THAN_1MS(Integer.MIN_VALUE, 1),
    BETWEEN_1_5MS(1, 5),
    BETWEEN_5_10MS(5, 10),
    BETWEEN_10_50MS(10, 50),
    BETWEEN_50_100MS(50, 100),
    BETWEEN_100_500MS(100, 500),
    BETWEEN_500_1000MS(500, 1000),
    MORE_THAN_1000MS(1000, Integer.MAX_VALUE);

    private final int min;
    private final int max;

    LatencyDistribute(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * The range holding cost; never null, the last range also takes Integer.MAX_VALUE.
     */
    static LatencyDistribute getRightCostDistri(int cost) {
        for (LatencyDistribute distribute : values()) {
            if (cost >= distribute.min && cost < distribute.max) {
                return distribute;
            }
        }
        // Only Integer.MAX_VALUE reaches this line, since no range includes its own upper bound.
        return MORE_THAN_1000MS;
    }
}
