package com.jd.jim.cli.jobs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jd.jim.cli.Cluster;
import com.jd.jim.cli.StandInsRule;
import com.jd.jim.cli.core.DefaultClusterHolder;
import com.jd.jim.cli.exception.CommandExecutionException;
import com.jd.jim.cli.exception.JimException;
import com.jd.jim.stubs.ConfigStandIn;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 26: with monitor on, a minute's command counts, latency and size per command reach the
 * monitor receiver (the config stand-in, which src/test/resources/jim.properties names).
 */
public class MonitorReportTest {

    @Rule
    public StandInsRule standIns = new StandInsRule(18931);

    @Test
    public void reportsCountsLatencyAndSizePerCommand() throws Exception {
        standIns.settings().put("monitor", true);
        standIns.publish();
        Cluster cluster = DefaultClusterHolder.getSingleton(standIns.param());
        // Stay clear of a minute's end, so every command below falls in one minute.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 50) {
            Thread.sleep(200);
        }
        // Seconds are fixed at 00, the minute key the report is asked for.
        String minute = new SimpleDateFormat("yyyyMMddHHmm00").format(new Date());
        for (int i = 0; i < 5; i++) {
            cluster.set("monitor" + i, "value" + i);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals("value" + i, cluster.get("monitor" + i));
        }
        for (int i = 0; i < 2; i++) {
            try {
                // "monitor0" holds "value0", so incr must fail; both failures count toward INCR.
                cluster.incr("monitor0");
                fail("incr of a non-number succeeded");
            } catch (JimException expected) {
            }
        }

        // Collecting runs on other threads, each model through the size, latency and count
        // generators in turn: report the minute, as the reporter thread would, until the counts
        // (saved last) hold every command, then once more for a body with all of them.
        Method report = Class.forName("com.jd.jim.cli.monitor.DataReporter").getMethod("report", String.class);
        // Lets the call go through even if report or its class is not public.
        report.setAccessible(true);
        JSONObject body = null;
        long deadline = System.currentTimeMillis() + 10000;
        // Counts are saved last, so once they hold all ten commands the size and latency data are
        // in too; the loop also waits for the exception item.
        while (!(count(body, "SET") == 5 && count(body, "GET") == 3 && count(body, "INCR") == 2
                && item(body, "EXCEPTION_TYPE", null) != null)) {
            assertTrue("the report never counted every command: " + body, System.currentTimeMillis() < deadline);
            body = report(report, minute);
        }
        // One more report, so the body reflects every model after the counts completed.
        body = report(report, minute);
        assertEquals(minute, body.getString("minute"));

        JSONObject set = item(body, "COMMAND_NUMBER_STATISTICS", "SET");
        assertEquals(5, set.getIntValue("command_number_success"));
        // A command with no failures carries no failed field, not a zero.
        assertNull(set.get("command_number_failed"));
        JSONObject incr = item(body, "COMMAND_NUMBER_STATISTICS", "INCR");
        assertEquals(2, incr.getIntValue("command_number_failed"));
        assertNull(incr.get("command_number_success"));

        JSONObject latency = item(body, "LATENCY_STATISTICS", "GET");
        assertTrue(latency.toJSONString(), latency.getIntValue("latency_median") <= latency.getIntValue("latency_max"));
        assertTrue(latency.toJSONString(), latency.getIntValue("latency_max") < 3000);
        assertNotNull(latency.get("latency_mean"));

        // Size is the reply's bytes: "+OK\r\n" per SET, "$6\r\nvalueN\r\n" per GET.
        assertEquals(5 * 5, item(body, "DATA_SIZE_STATISTICS", "SET").getIntValue("data_size_total"));
        assertEquals(3 * 12, item(body, "DATA_SIZE_STATISTICS", "GET").getIntValue("data_size_total"));

        JSONObject failure = item(body, "EXCEPTION_TYPE", null);
        assertEquals(CommandExecutionException.class.getName(), failure.getString("exception_class"));
        assertTrue(failure.getString("exception_msg"), failure.getString("exception_msg").contains("not an integer"));
        int bucket = cluster.getBucketNoByRouteKey("monitor0".getBytes(StandardCharsets.UTF_8));
        assertEquals(standIns.master(bucket < 8192 ? 1 : 2), failure.getString("exception_host_port"));
        // Both failures are one exception, counted twice.
        assertEquals(2, failure.getIntValue("exception_count"));
    }

    /**
     * Reports under a locale whose decimal separator is a comma; the report must not depend on it.
     */
    private static JSONObject report(Method report, String minute) throws Exception {
        Locale locale = Locale.getDefault();
        // Swaps the default locale only for this call and restores it in finally, so later code
        // keeps the original.
        Locale.setDefault(Locale.GERMANY);
        try {
            report.invoke(null, minute);
        } finally {
            Locale.setDefault(locale);
        }
        List<String> series = ConfigStandIn.getSeries("clientmonitor");
        // The newest entry is the latest report; null when none has arrived yet.
        return series.isEmpty() ? null : JSON.parseObject(series.get(series.size() - 1));
    }

    private static int count(JSONObject body, String command) {
        JSONObject item = item(body, "COMMAND_NUMBER_STATISTICS", command);
        return item == null ? 0 : item.getIntValue("command_number_total");
    }

    /**
     * The body's item of that type and command (any command when null), or null (also for no body).
     */
    private static JSONObject item(JSONObject body, String type, String command) {
        if (body == null) {
            return null;
        }
        // Expects every body to hold a datas array.
        for (Object each : body.getJSONArray("datas")) {
            JSONObject item = (JSONObject) each;
            if (type.equals(item.getString("client_data_type"))
                    && (command == null || command.equals(item.getString("client_data_sub_type")))) {
                return item;
            }
        }
        return null;
    }
}
