// Stand-in for the maker's com.common.util library (not served by any registry).
package com.common.util;

public final class Logging {
    public static final Log logger = Log.debug;
}
