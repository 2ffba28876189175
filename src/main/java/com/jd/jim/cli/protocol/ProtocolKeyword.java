package com.jd.jim.cli.protocol;

/**
 * jim命令行的参数，其中{@link CommandKeyword} 和 {@link CommandType}枚举实现了该类。
 *
 */
public interface ProtocolKeyword {
    /**
     * 获取编码后的对象
     */
    byte[] getBytes();
}
