/*
 * Loads every ipu-zk.properties resource on the class path into one shared Properties object on
 * the first lookup, then answers each getter by reading the key "<zkName>.<item>". Values come
 * back as raw strings, or null when the key is absent, and callers do any parsing. When two files
 * define the same key, the one read later wins, because Properties.load overwrites existing keys.
 */
package com.ai.ipu.zk.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Properties;

/**
 * 读取classpath下的ipu-zk.properties，配置项的键为 zk名称.配置项，如 ipu.connHosts
 */
public class IpuZkConfig {
    private static final String CONFIG_FILE = "ipu-zk.properties";
    private static Properties config;

    /**
     * The synchronized lock makes concurrent first calls load the files only once. If reading a
     * file throws, config stays null, so the next call tries the whole load again.
     */
    private static synchronized String get(String zkName, String item) throws IOException {
        if (config == null) {
            Properties loaded = new Properties();
            // classpath上的每个ipu-zk.properties都读入
            for (URL url : Collections.list(IpuZkConfig.class.getClassLoader().getResources(CONFIG_FILE))) {
                try (InputStream in = url.openStream()) {
                    loaded.load(in);
                }
            }
            // The field is assigned only after every file has been read, so a failed read never
            // leaves a half-filled config behind.
            config = loaded;
        }
        // For example, get("ipu", "connHosts") looks up "ipu.connHosts".
        return config.getProperty(zkName + "." + item);
    }

    public static String getConnHosts(String zkName) throws IOException {
        return get(zkName, "connHosts");
    }

    public static String getSessionTimeout(String zkName) throws IOException {
        return get(zkName, "sessionTimeout");
    }

    public static String getConnectTimeout(String zkName) throws IOException {
        return get(zkName, "connectTimeout");
    }

    public static String getReconnectTimeout(String zkName) throws IOException {
        return get(zkName, "reconnectTimeout");
    }

    public static String getReconnectCount(String zkName) throws IOException {
        return get(zkName, "reconnectCount");
    }

    public static String getAuth(String zkName) throws IOException {
        return get(zkName, "auth");
    }

    public static String getAcl(String zkName) throws IOException {
        return get(zkName, "acl");
    }

    public static String getVersion(String zkName) throws IOException {
        return get(zkName, "version");
    }
}
