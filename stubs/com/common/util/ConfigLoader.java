// Stand-in for the maker's com.common.util library (not served by any registry): loads the settings file.
package com.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class ConfigLoader {
    private static Properties properties = null;

    private static long loadTime = 0L;

    // 0 until finishInit() has been called after a load
    public static long getLoadTime() {
        return loadTime;
    }

    // path starts with /WEB-INF and is read below the webapp's root
    public static void loadFromWebRoot(String webRoot, String path) throws ConfigException {
        loadFromFile(new File(webRoot, path).getPath());
    }

    public static void loadFromFile(String path) throws ConfigException {
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            loaded.load(in);
        } catch (IOException e) {
            throw new ConfigException("cannot read settings file " + path + ": " + e.getMessage());
        }
        properties = loaded;
    }

    public static void finishInit() {
        loadTime = System.currentTimeMillis();
    }

    static Properties getProperties() {
        return properties;
    }
}
