/*
 * Builds a long-polling config client. It uses an HttpClient for the configured endpoint, with the
 * same timeout for connect and read, and an executor that runs each submitted poll loop on its own
 * daemon thread. The endpoint and timeout are read only when create is called.
 */
package com.jd.jim.cli.config;

import com.jd.jim.cli.util.HttpClient;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 基于长轮询的cfs客户端工厂
 */
public class ConfigLongPollingClientFactory {
    private String serviceEndpoint = "http://config-service.example";
    private Integer serviceTimeout = 5 * 60 * 1000;

    public ConfigLongPollingClientFactory() {}

    public ConfigLongPollingClientFactory(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    /**
     * 注意，必须在create之前调用，否则不生效
     * @param serviceEndpoint
     */
    public void setServiceEndpoint(String serviceEndpoint) {
        this.serviceEndpoint = serviceEndpoint;
    }

    /**
     * 注意，必须在create之前调用，否则不生效
     * @param serviceTimeout
     */
    public void setServiceTimeout(int serviceTimeout) {
        // The timeout can only be raised; a value at or below the current one, which is five
        // minutes by default, is ignored.
        if (serviceTimeout > this.serviceTimeout) {
            this.serviceTimeout = serviceTimeout;
        }
    }

    public ConfigClient create() {
        HttpClient httpClient = new HttpClient(serviceEndpoint);
        httpClient.setReadTimeout(serviceTimeout);
        httpClient.setConnectTimeout(serviceTimeout);

        // A SynchronousQueue holds no tasks and the thread limit is unbounded, so each watch gets
        // a thread of its own. Threads above the single core thread end after 5 s idle. Daemon
        // threads do not keep the JVM running.
        ThreadPoolExecutor defaultHeartbeatExecutor = new ThreadPoolExecutor(1, Integer.MAX_VALUE,
                5, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("Jim-ConfigPoolingHeartbeat-" + System.currentTimeMillis());
                t.setDaemon(true);
                return t;
            }

        });
        return new ConfigLongPollingClient(httpClient, defaultHeartbeatExecutor);
    }


}
