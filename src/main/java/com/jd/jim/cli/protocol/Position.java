/*
 * Each constant encodes its own name once, when the enum loads, and keeps the bytes in raw.
 */
package com.jd.jim.cli.protocol;

import com.jd.jim.cli.util.SafeEncoder;

/**
 * LINSERT命令的位置标志符
 *
 */
public enum Position {
    BEFORE, AFTER;
    /**
     * 缓存编码后的信息
     */
    public final byte[] raw;

    private Position() {
        raw = SafeEncoder.encode(this.name());
    }
}
