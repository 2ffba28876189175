/*
 * Assembles identification strings for this client process from the host's first non-loopback IPv4
 * address, an application name taken from the class path location, the process id, the calling
 * thread's id, the library version, the current time and the abbreviated git commit. getClientId
 * joins all of these, while getClientIdForMonitor keeps only address and application name, so it
 * does not vary with thread or start time. Lookups fall back to default values instead of throwing
 * where they catch errors.
 */
package com.jd.jim.cli.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientIdProvider {

    private static final Logger logger = LoggerFactory.getLogger(ClientIdProvider.class);

    public String getClientId() {
        // Format is ip_app_pid_tid_version[timestamp]_commit_auth; a null part such as a missing
        // app name prints as "null".
        return String.format("%s_%s_%s_%s_%s[%s]_%s",
                getLocalIP(),
                getAppName(),
                getPid(),
                getTid(),
                getVersion(),
                getTimeStamp(),
                getAuth());
    }

    public String getClientIdForMonitor() {
        return String.format("%s_%s",
                getLocalIP(),
                getAppName());
    }

    /**
     * Returns the first IPv4, non-loopback address in interface enumeration order; if none is
     * found or enumeration fails, falls back to the loopback address from getByName(null), then to
     * a fixed 127.0.0.1.
     */
    protected String getLocalIP() {
        try {
            for (Enumeration<NetworkInterface> infos = NetworkInterface.getNetworkInterfaces(); infos.hasMoreElements(); ) {
                NetworkInterface niFace = infos.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = niFace.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress mInetAddress = enumIpAddr.nextElement();
                    if (mInetAddress instanceof Inet4Address && !mInetAddress.isLoopbackAddress()) {
                        return mInetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        try {
            return InetAddress.getByName(null).getHostAddress();
        } catch (Exception e) {
        }
        return "127.0.0.1";
    }

    /**
     * 获取应用名称 路径有：编译路径，/export/app/，/web-inf/classes/
     */
    private String getAppName() {
        String curPath = "";
        try {
            // Uses the path of the loader's root resource, lower-cased, so every name derived
            // below is lower case; a null resource lands in the catch.
            curPath = this.getClass().getClassLoader().getResource("").getPath().toLowerCase();
        } catch (Exception ignored) {
        }
        if (curPath == null || "".equals(curPath.trim())) {//如果curPath没有值，那么使用从线程取
            try {
                curPath = Thread.currentThread().getContextClassLoader().getResource("").getPath().toLowerCase();
            } catch (Exception e) {
            }
        }
        if (curPath == null || "".equals(curPath.trim())) {//如果curPath还是没有值，那么取默认的
            logger.warn("Can't get the current work path, return default.");
            return null;
        } else {
            logger.warn("Get the current work path is: {}", curPath);
        }

        String webKey = "/web-inf/classes";
        // For a web deployment the name is the directory just before /web-inf/classes, e.g.
        // /srv/webapps/shop/web-inf/classes/ gives shop; a blank result falls through to the
        // /export/app/ check.
        if (curPath.lastIndexOf(webKey) > 0) {
            String webPath = curPath.substring(0, curPath.lastIndexOf(webKey));
            int pos = webPath.lastIndexOf("/");
            if (pos > -1) {
                webPath = webPath.substring(pos + 1);
            }
            if ("".equals(webPath.trim()) || "/".equals(webPath.trim())) {
                //拼接路径后，没有取到正解的appname，则重试与后面的逻辑执法
            } else {
                // 返回应用名称
                String appName = webPath.trim().replaceAll("\\$", Matcher.quoteReplacement("$$")).replaceAll("/", Matcher.quoteReplacement("$"));
                logger.warn("Get the web appname is: {}", appName);
                return appName;
            }
        }

        String workKey = "/export/app/";
        // Only paths that start with /export/app/ qualify, and the first directory under it is the
        // name, e.g. /export/app/shop/lib/ gives shop.
        if (curPath.indexOf(workKey) == 0) {
            String workPath = curPath.substring(workKey.length());
            int pos = workPath.indexOf("/");
            if (pos > -1) {
                workPath = workPath.substring(0, pos);
            }
            if ("".equals(workPath.trim()) || "/".equals(workPath.trim())) {
                //拼接路径后，没有取到正解的appname，则重试与后面的逻辑执法
            } else {
                // 返回应用名称
                String appName = workPath.trim().replaceAll("\\$", Matcher.quoteReplacement("$$")).replaceAll("/", Matcher.quoteReplacement("$"));
                logger.warn("Get the work appname is: {}", appName);
                return appName;
            }
        }
        // 取当前路径的md5值，当作应用名称
        String md5Val = MD5Utils.md5Hex(curPath);
        logger.warn("Can't find the app name, return the curpath md5 is: {}", md5Val);
        return md5Val;

    }

    protected String getTimeStamp() {
        // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, unshared; S
        // prints milliseconds without padding.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH.mm.ss.S");
        Date date = new Date();
        return format.format(date);
    }

    protected String getPid() {
        String runName = ManagementFactory.getRuntimeMXBean().getName();
        // The runtime name is usually "pid@host". Without an '@' indexOf returns -1 and substring
        // throws.
        return runName.substring(0, runName.indexOf('@'));
    }

    protected String getTid() {
        // Id of the thread calling getClientId, so ids built on different threads differ.
        return String.valueOf(Thread.currentThread().getId());
    }

    protected String getVersion() {
        String version = null;
        try {
            // A missing file, a missing key or a blank value all end as "Unknown".
            Properties props = loadAllProperties("META-INF/maven/com.jd.jim.cli/jim-cli-api/pom.properties");
            if (props.containsKey("version")) {
                version = props.getProperty("version");
            }
        } catch (IOException e) {
            // Ignore
        }
        return version != null && !"".equals(version.trim()) ? version : "Unknown";
    }

    protected Properties loadAllProperties(String resourceName)
            throws IOException {
        ClassLoader clToUse = this.getClass().getClassLoader();
        Properties properties = new Properties();
        // Every resource of that name visible to the loader is loaded into one Properties, so a
        // key in a later resource overwrites the same key from an earlier one.
        Enumeration<URL> urls = clToUse.getResources(resourceName);

        while (urls.hasMoreElements()) {
            URL url = urls.nextElement();
            InputStream is = null;

            try {
                URLConnection con = url.openConnection();
                is = con.getInputStream();
                properties.load(is);
            } finally {
                if (is != null) {
                    is.close();
                }

            }
        }
        return properties;
    }

    protected String getAuth() {
        // A missing commit id concatenates as "null_auth".
        return ConfigUtils.getCommitIdAbbrev() + "_auth";
    }

}
