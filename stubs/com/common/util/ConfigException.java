// Stand-in for the maker's com.common.util library (not served by any registry).
package com.common.util;

public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
