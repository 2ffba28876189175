package com.jd.jim.cli.monitor;

import java.util.List;
import java.util.Map;

/**
 * One report: the minute it covers, the reporting client and the items of that minute. Written
 * as JSON through its getters.
 */
public class ReportBean {
    /**
     * 统计的分钟
     */
    private String minute;
    /**
     * 客户端标识
     */
    private String clientId;
    /**
     * 统计数据
     */
    private List<Map<String, Object>> datas;

    /**
     * clientId and datas start null; set them before the bean is written.
     */
    public ReportBean(String minute) {
        this.minute = minute;
    }

    public String getMinute() {
        return minute;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * The getters name the JSON fields: minute, clientId and datas.
     */
    public List<Map<String, Object>> getDatas() {
        return datas;
    }

    public void setDatas(List<Map<String, Object>> datas) {
        this.datas = datas;
    }
}
