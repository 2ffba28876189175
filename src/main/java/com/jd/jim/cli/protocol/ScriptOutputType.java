package com.jd.jim.cli.protocol;

/****** 描述输出返回值如何从协议里面或者网络数据中进行编码的 **/
public enum ScriptOutputType {
    /**
     * 返回boolean类型的值
     */
    BOOLEAN,

    /**
     * 返回long类型的值
     */
    INTEGER,

    /**
     * 返回MULTIs类型的值,将下面的二进制流结合起来。当有balk存在时，这是一个保留字段。
     * 返回的列表对象至少需要编码一个值。
     */
    MULTI,

    /**
     * 返回状态
     */
    STATUS,

    /**
     * 返回value类型的值
     */
    VALUE
}
