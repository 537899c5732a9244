// Stand-in for the maker's com.common.util library (not served by any registry).
package com.common.util.log;

import com.common.util.Log;

public final class ErrorLog {
    public static void write(Object source, String message) {
        Log.error.log(source, message);
    }
}
