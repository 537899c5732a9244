// Stand-in for the maker's com.common.util library (not served by any registry).
package com.common.util;

public final class LogManager {
    public static final LogManager logger = new LogManager();

    public void debug(Object source, String message) {
        Log.debug.log(source, message);
    }
}
