/*
 * Value object identifying an exception by class name, message and server address, used as the
 * counting key in ExceptionGenerator.
 */
package com.jd.jim.cli.monitor;

import java.util.Objects;

/**
 * 统计的异常信息
 */
public class ExceptionModel {
    /**
     * 异常类
     */
    private String exceptionClass;
    /**
     * 异常信息
     */
    private String msg;
    /**
     * 异常服务端 ip:port
     */
    private String hostPort;


    public String getExceptionClass() {
        return exceptionClass;
    }

    public void setExceptionClass(String exceptionClass) {
        this.exceptionClass = exceptionClass;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getHostPort() {
        return hostPort;
    }

    public void setHostPort(String hostPort) {
        this.hostPort = hostPort;
    }

    /**
     * Equal class, message and server make one exception, counted under one key.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof also accepts subclasses, and null yields false.
        if (!(o instanceof ExceptionModel)) {
            return false;
        }
        ExceptionModel other = (ExceptionModel) o;
        return Objects.equals(exceptionClass, other.exceptionClass) && Objects.equals(msg, other.msg)
                && Objects.equals(hostPort, other.hostPort);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, nulls included, so equal models land
        // on one counter. Changing a field of a model that is already counted strands its count
        // under the old hash.
        return Objects.hash(exceptionClass, msg, hostPort);
    }
}
