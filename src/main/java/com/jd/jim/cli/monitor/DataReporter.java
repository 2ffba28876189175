/*
 * Once a minute, asks DataProcessor for the previous minute's rows, wraps them with the client id
 * and minute in a ReportBean, and posts the JSON to the time-series database's HTTP series
 * endpoint. The URL, HTTP client and client id are built once in the static block, before start
 * can schedule anything.
 */
package com.jd.jim.cli.monitor;

import com.alibaba.fastjson.JSON;
import com.jd.jim.cli.util.ClientIdProvider;
import com.jd.jim.cli.util.HttpClient;
import com.jd.jim.cli.util.NamedThreadFactory;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上报的入口
 */
abstract class DataReporter {

    private static final Logger logger = LoggerFactory.getLogger(DataReporter.class);

    /**
     * 用于上报数据的执行器。单线程即可。
     */
    private static final ScheduledExecutorService reportExecutor = Executors.newScheduledThreadPool(1,
            new NamedThreadFactory("Jim-CollectedDataReport", true));

    /**
     * 用于标识一个客户端
     */
    private static String clientId;

    /**
     * Http请求的Url
     */
    private static String influxUrl;

    /**
     * 用于上报数据的HttpClient
     */
    private static HttpClient httpClient;

    /**
     * 启动延迟(s)
     */
    private static final int delay = 5;
    /**
     * 定时时间(60s)
     */
    private static final int fixCycle = 60;


    static {
        // The database name, user and password all end up in the URL built below, with the
        // credentials passed as query parameters.
        Config config = Config.getInstance();
        // 获取influxUrl
        influxUrl = String.format("http://%s/db/%s/series?u=%s&p=%s", config.getSeriesHost(), config.getSeriesDb(),
                config.getUsername(), config.getPassword());

        // 初始化httpClient
        httpClient = new HttpClient();
        httpClient.setReadTimeout(1000);
        httpClient.setConnectTimeout(1000);

        ClientIdProvider clientIdProvider = new ClientIdProvider();
        clientId = clientIdProvider.getClientIdForMonitor();
    }

    /**
     * 启动Report
     */
    public static void start() {
        // Each call schedules one more task, so it is invoked once, from the static initializer of
        // DataCollector.
        initReportExecutor();
    }

    /**
     * 启动上报任务
     */
    protected static void initReportExecutor() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // Each run reports the previous whole minute. Runs start at a fixed rate, so
                    // each falls at the same second of its minute and picks the next minute.
                    Date date = DateUtils.addMinutes(new Date(), -1);
                    String lastMinute = Constant.minuteFormat.format(date);
                    // 上报
                    report(lastMinute);
                } catch (Throwable ignore) {
                    logger.error("", ignore);
                }
            }
        };
        // First run 5 seconds after start, then every 60 seconds measured from the first start
        // rather than from the end of the previous run. A run that overruns delays the next one
        // instead of overlapping it.
        reportExecutor.scheduleAtFixedRate(task, delay, fixCycle, TimeUnit.SECONDS);
    }


    /**
     * 关闭上报线程
     */
    public static void stop() {
        if (reportExecutor != null) {
            reportExecutor.shutdownNow();
        }
    }

    /**
     * 上报数据
     *
     * @param lastMinute 上一分钟时间
     */
    public static void report(String lastMinute) throws IOException {
        List<Map<String, Object>> reportData = DataProcessor.getReportData(lastMinute);
        // 数据为空则不上报
        if (reportData.size() == 0) {
            return;
        }

        ReportBean clientReportBean = new ReportBean(lastMinute);
        clientReportBean.setDatas(reportData);
        clientReportBean.setClientId(clientId);

        // 上报数据
        HttpClient.RequestOption option = HttpClient.RequestOption.post();
        option.withJson(JSON.toJSONString(clientReportBean));
        // An IOException or other failure here propagates to the catch in the task, which logs it.
        // That minute's rows are not resent, and the cleanup thread later discards them.
        httpClient.text(influxUrl, option);

        // Reached only after the post returns without throwing, so the log holds what was sent;
        // the bean is serialized a second time for it.
        logger.info(JSON.toJSONString(clientReportBean));

    }

}
