// Stand-in for the maker's com.common.util library (not served by any registry):
// the properties of the file that ConfigLoader loaded.
package com.common.util;

public final class DefaultConfigSource implements ConfigSource {
    public DefaultConfigSource() throws ConfigException {
        if (ConfigLoader.getProperties() == null) {
            throw new ConfigException("no settings file is loaded");
        }
    }

    public String getProperty(String key) {
        return ConfigLoader.getProperties().getProperty(key);
    }
}
