// Stand-in for the maker's com.common.util library (not served by any registry).
package com.common.util;

public interface ConfigSource {
    String getProperty(String key);
}
