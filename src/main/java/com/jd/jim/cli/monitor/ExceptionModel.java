package com.jd.jim.cli.monitor;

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
}
