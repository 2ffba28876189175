/*
 * Holds the statistics of one command call: its name, its cost in milliseconds, its data size in
 * bytes and how it ended. The fields are plain and mutable, read and written through the
 * accessors, with no checks. Until they are set, the name and result are null and the cost and
 * size are zero.
 */
package com.jd.jim.cli.monitor;

/**
 * 一次命令调用的统计数据
 */
public class UsefulDataModel {
    /**
     * 命令名称
     */
    private String command;
    /**
     * 耗时(ms)
     */
    private long cost;
    /**
     * 数据大小(字节)
     */
    private int dataSize;
    /**
     * 命令结果
     */
    private CommandResultType commandResultType;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public CommandResultType getCommandResultType() {
        return commandResultType;
    }

    public void setCommandResultType(CommandResultType commandResultType) {
        this.commandResultType = commandResultType;
    }

    /**
     * How a command ended.
     */
    public enum CommandResultType {
        /**
         * The constants are lower case, so name() and valueOf match these exact spellings.
         */
        success,
        failed,
        timeout
    }
}
