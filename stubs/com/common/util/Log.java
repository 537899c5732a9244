// Stand-in for the maker's com.common.util library (not served by any registry):
// plain lines on the server's log through java.util.logging (debug at FINE, so off unless configured).
package com.common.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Log {
    public static final Log debug = new Log(Level.FINE);

    public static final Log error = new Log(Level.SEVERE);

    private final Level level;

    private Log(Level level) {
        this.level = level;
    }

    public void log(Object source, String message) {
        Logger.getLogger(source.getClass().getName()).log(level, message);
    }
}
