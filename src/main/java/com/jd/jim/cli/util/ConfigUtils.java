/*
 * Loads /git.properties from the class path once, when the class is initialized, and serves commit
 * ids from it; a missing or unreadable file is swallowed, leaving the properties empty so both
 * getters return null.
 */
package com.jd.jim.cli.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Configuration related tools
 */
public abstract class ConfigUtils {
    private final static String GIT_FILE = "/git.properties";
    private static Properties gitConfigHolder = new Properties();
    static{
        InputStream in = null;
        try{
            in = ConfigUtils.class.getResourceAsStream(GIT_FILE);
            gitConfigHolder.load(in);
        }catch(Exception e){
        } finally {
            // Also swallows the NullPointerException when the resource was not found and in is
            // still null.
            try{in.close(); }catch(Exception e){}
        }
    }

    private static String getByKey(String key) {
        if (gitConfigHolder.containsKey(key)) {
            return gitConfigHolder.getProperty(key);
        } else {
            return null;
        }
    }

    public static String getCommitId() {
        return getByKey("git.commit.id");
    }

    public static String getCommitIdAbbrev() {
        return getByKey("git.commit.id.abbrev");
    }


}
