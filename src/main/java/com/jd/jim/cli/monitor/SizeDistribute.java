package com.jd.jim.cli.monitor;

/**
 * Data size ranges in bytes, lower bound inclusive and upper bound exclusive. The constant names
 * are the keys of the reported distribution.
 */
enum SizeDistribute {
    /**
     * Zero falls here; for example 1024 falls in BETWEEN_1KB_10KB, since upper bounds are
     * exclusive.
     */
    LESS_THAN_1KB(0, 1024),
    BETWEEN_1KB_10KB(1024, 10 * 1024),
    BETWEEN_10KB_100KB(10 * 1024, 100 * 1024),
    BETWEEN_100KB_1MB(100 * 1024, 1024 * 1024),
    MORE_THAN_1MB(1024 * 1024, Integer.MAX_VALUE);

    private final int min;
    private final int max;

    SizeDistribute(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * The range holding size, or null for a negative size.
     */
    static SizeDistribute getRightSizeBetween(int size) {
        if (size < 0) {
            // Callers must handle null; negative sizes fall in no range.
            return null;
        }
        for (SizeDistribute distribute : values()) {
            if (size >= distribute.min && size < distribute.max) {
                return distribute;
            }
        }
        // Only Integer.MAX_VALUE reaches this line.
        return MORE_THAN_1MB;
    }
}
