/*
 * Talks to the config service by long polling to fetch and then watch a client's metadata (current
 * topology, temp topology and client config). getAndWatch does one blocking ping to get the
 * initial data, stores the returned versions in a PingContext, and submits a LongPolling task.
 * That task pings again and again with the versions it holds. When the callback accepts a change,
 * it moves the stored versions forward. Per-client contexts and futures are kept in two maps keyed
 * by client id, which unwatch and destroy clear, cancelling the running loops.
 */
package com.jd.jim.cli.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.jd.jim.cli.DefaultUserParam;
import com.jd.jim.cli.exception.AccessCfsException;
import com.jd.jim.cli.util.HttpClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jim config client部分，最底层实现
 * 采用长轮询同cfs通信，监听元数据变化
 */
@ThreadSafe
class ConfigLongPollingClient implements ConfigClient {

    private static final Logger logger = LoggerFactory.getLogger(ConfigLongPollingClient.class);

    private final HttpClient httpClient;
    private final ThreadPoolExecutor longPollingExecutor;

    /**
     * Poll state per client id; put by getAndWatch and removed by unwatch or destroy.
     */
    private final ConcurrentMap<String, PingContext> lpContexts;
    /**
     * Running poll loop per client id, kept so the loop can be cancelled with interruption.
     */
    private final ConcurrentMap<String, Future<?>> lpFutures;

    ConfigLongPollingClient(HttpClient httpClient, ThreadPoolExecutor longPollingExecutor) {
        this.httpClient = httpClient;
        this.longPollingExecutor = longPollingExecutor;
        this.lpContexts = new ConcurrentHashMap<>();
        this.lpFutures = new ConcurrentHashMap<>();
    }

    @Override
    public CfsDataDto getAndWatch(DefaultUserParam userParam, String clientId, LongPollingCallback callback) throws AccessCfsException {
        // The context starts with no versions, so the first ping sends none; its answer then fills
        // epoch and versions, with temp topology and config version left null when absent.
        PingContext lpContext = new PingContext(clientId, userParam, callback, null);
        CfsDataDto cfsData = ping(lpContext);
        lpContext.epoch = cfsData.getEpoch();
        lpContext.curTopoVersion = cfsData.getCurrentTopology().getVersion();
        lpContext.tempTopoVersion = cfsData.getTempTopology() == null ? null : cfsData.getTempTopology().getVersion();
        lpContext.configVersion = cfsData.getClientConfig() == null ? null : cfsData.getClientConfig().getVersion();
        // A second call with the same clientId replaces the stored context and future, and the
        // earlier loop is cancelled.
        lpContexts.put(clientId, lpContext);
        logger.info("Jim-cli init, cfs data received, {}", lpContext);
        // The loop is submitted only after the versions are set, so its first ping reports the
        // data already returned to the caller.
        Future<?> future = longPollingExecutor.submit(new LongPolling(lpContext));
        Future<?> earlier = lpFutures.put(clientId, future);
        if (earlier != null) {
            earlier.cancel(true);
        }
        return cfsData;
    }

    class LongPolling implements Runnable {
        private final PingContext lpContext;
        /**
         * Consecutive failures, used to size the back-off sleep in poll.
         */
        private long exceptionCount;

        LongPolling(PingContext lpContext) {
            this.lpContext = lpContext;
        }

        @Override
        public void run() {
            logger.info("Jim-cli long-polling start, {}", lpContext);
            while (true) {
                // The lock on the context is taken for each pass, so the ping and the callback for
                // one client run while it is held.
                synchronized (lpContext) {
                    if (Thread.currentThread().isInterrupted()) {
                        break;
                    }
                    try {
                        poll();
                    } catch (InterruptedException e) {
                        break;
                    } catch (Throwable e) {
                        logger.error("Jim-cli long-polling encounter jvm error!", e);
                    }
                }
            }
        }

        void poll() throws InterruptedException {
            try {
                logger.debug("Jim-cli long-polling from cfs, info: {}", lpContext);
                CfsDataDto cfsData = ping(lpContext);
                // A null result means the service answered not-modified; nothing is updated, but
                // the pass still counts as a success.
                if (cfsData != null) {
                    lpContext.epoch = cfsData.getEpoch();
                    if (cfsData.getCurrentTopology() != null) {
                        String version = cfsData.getCurrentTopology().getVersion();
                        logger.info("New topology received. version:{}", version);
                    }
                    if (cfsData.getTempTopology() != null) {
                        String version = cfsData.getTempTopology().getVersion();
                        logger.info("New temp topology received. version:{}", version);
                    }
                    if (cfsData.getClientConfig() != null) {
                        String version = cfsData.getClientConfig().getVersion();
                        logger.info("New client config received. version:{}", version);
                    }
                    // Stored versions move forward only when the callback returns true; on false
                    // the next ping sends the old versions again.
                    if (lpContext.callback.onMetadataChanged(cfsData)) {
                        if (cfsData.getCurrentTopology() != null) {
                            String version = cfsData.getCurrentTopology().getVersion();
                            lpContext.curTopoVersion = version;
                            // A new current topology clears the temp version. The temp check runs
                            // after it, so a temp topology in the same response still sets it
                            // again.
                            lpContext.tempTopoVersion = null;
                            logger.info("New topology handled. version:{}, get into new epoch:{}, topology:\n{}",
                                    version, cfsData.getEpoch(), JSON.toJSONString(cfsData.getCurrentTopology(), true));
                        }
                        if (cfsData.getTempTopology() != null) {
                            String version = cfsData.getTempTopology().getVersion();
                            lpContext.tempTopoVersion = version;
                            logger.info("New temp topology handled. version:{}, temp topology:\n{}",
                                    version, JSON.toJSONString(cfsData.getTempTopology(), true));
                        }
                        if (cfsData.getClientConfig() != null) {
                            String version = cfsData.getClientConfig().getVersion();
                            lpContext.configVersion = version;
                            logger.info("New client config handled. version:{}, config:\n{}",
                                    version, JSON.toJSONString(cfsData.getClientConfig(), true));
                        }
                    }
                }
                // Any pass without an exception resets the back-off to zero.
                exceptionCount = 0;
            } catch (Exception e) {
                // This is reached when the callback is interrupted. The flag is set again so that
                // run sees it on its next check and leaves the loop.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    return;
                }
                // The sleep grows by one second per failure and wraps every ten. For example,
                // failures 1 to 9 sleep 1 to 9 s, the tenth sets the count to 0 and retries at
                // once, and the eleventh sleeps 1 s.
                exceptionCount = (exceptionCount + 1) % 10;
                logger.error("watcher occurs error:", e);
                logger.info("sleep {}s", exceptionCount);
                // An interrupt during this sleep throws InterruptedException out of poll, and run
                // ends the loop.
                Thread.sleep(exceptionCount * 1000);
            }
        }
    }

    @Nullable
    CfsDataDto ping(PingContext pingCtx) throws AccessCfsException {
        HttpClient.RequestOption option = HttpClient.RequestOption.get();
        option.addParameter("client", pingCtx.clientId);
        option.addParameter("spaceId", pingCtx.spaceId.toString());
        option.addParameter("token", pingCtx.token);
        if (pingCtx.curTopoVersion != null) {
            option.addParameter("curTopoVersion", pingCtx.curTopoVersion);
        }
        if (pingCtx.tempTopoVersion != null) {
            option.addParameter("tempTopoVersion", pingCtx.tempTopoVersion);
        }
        // The config version is sent only together with a config id.
        if (pingCtx.configId != null) {
            option.addParameter("configId", pingCtx.configId);
            if (pingCtx.configVersion != null) {
                option.addParameter("configVersion", pingCtx.configVersion);
            }
        }
        String data = doRequest("/ping", option);
        if (data == null) {
            return null;
        } else {
            CfsData cfsData = JSON.parseObject(data, CfsData.class);
            return cfsData.toCfsDataDto(pingCtx.token);
        }
    }

    /**
     * Sends the request and unwraps a JSON envelope of code, message and data. It returns the data
     * string when code is 0 and null on not-modified, and throws AccessCfsException in every other
     * case, with the request parameters in the message.
     */
    private String doRequest(String url, HttpClient.RequestOption option) throws AccessCfsException {
        HttpClient.Response<String> response = null;
        String requestParam = option.requestParam();
        try {
            response = this.httpClient.text(url, option);
        } catch (Exception e) {
            throw new AccessCfsException(String.format("access cfs data error, requestParam:%s", requestParam), e);
        }
        // Checked before the body, since a not-modified response is not parsed.
        if (response.notModified()) {
            return null;
        }
        if (response.ok()) {
            JSONObject obj = null;
            try {
                obj = JSON.parseObject(response.getBody());
            } catch (JSONException e) {
                throw new AccessCfsException(String.format("parse cfs data error, data:%s,requestParam:%s",
                        response.getBody(),
                        requestParam),
                        e);
            }
            Integer code = obj.getInteger("code");
            String message = obj.getString("message");
            String data = obj.getString("data");
            // A missing or non-zero code is treated as a failure, even when the HTTP status is OK.
            if (code != null && code == 0) {
                return data;
            } else {
                throw new AccessCfsException(String.format("http code error, code:%d,msg:%s,requestParam:%s",
                        code, message, requestParam));
            }
        } else {
            throw new AccessCfsException(String.format("http code error, code:%d,requestParam:%s",
                    response.getHttpCode(), requestParam));
        }
    }

    @Override
    public synchronized void unwatch(String clientId) {
        Future<?> future = lpFutures.remove(clientId);
        if (future != null) {
            future.cancel(true);
        }
        lpContexts.remove(clientId);
    }

    @Override
    public synchronized void destroy() {
        // Cancels every loop and shuts the executor down at once, so this client cannot start new
        // watches afterwards.
        for (Future<?> future : lpFutures.values()) {
            future.cancel(true);
        }
        lpFutures.clear();
        lpContexts.clear();
        if (longPollingExecutor != null) {
            longPollingExecutor.shutdownNow();
        }
        logger.info("ConfigLongPollingClient closed.");
    }
}
