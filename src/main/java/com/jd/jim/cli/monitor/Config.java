/*
 * Loads the time-series database connection settings once from a properties resource on the
 * classpath and exposes them through one shared instance. Each setting keeps its built-in default
 * unless the resource supplies a value under its monitor.* key.
 */
package com.jd.jim.cli.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取存储数据库的配置
 */
class Config {

    private static final String CONFIG_FILE = "/jim.properties";

    /**
     * Created eagerly when the class loads, so the resource is read only once per class loader.
     */
    private static final Config instance = new Config();

    /**
     * InfluxDb服务地址
     */
    private String seriesHost = "192.168.202.247:8086";
    /**
     * InfluxDb数据库名称
     */
    private String seriesDb = "clientmonitor";
    /**
     * InfluxDb用户名
     */
    private String username = "root";
    /**
     * InfluxDb密码
     */
    private String password = "root";

    private Config() {
        InputStream in = null;
        try {
            in = this.getClass().getResourceAsStream(CONFIG_FILE);
            Properties properties = new Properties();
            // If the resource is absent, getResourceAsStream yields null and load throws, which
            // the catch absorbs, leaving every default in place.
            properties.load(in);

            seriesHost = properties.getProperty("monitor.seriesHost", seriesHost);
            seriesDb = properties.getProperty("monitor.seriesDb", seriesDb);
            username = properties.getProperty("monitor.username", username);
            password = properties.getProperty("monitor.password", password);
        } catch (Exception ignore) {
            // ignore
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignore) {
            }
        }
    }

    public static Config getInstance() {
        return instance;
    }

    public String getSeriesHost() {
        return seriesHost;
    }

    public String getSeriesDb() {
        return seriesDb;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
