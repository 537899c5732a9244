// Stand-in for the maker's com.common.util library (not served by any registry).
package com.common.util;

public final class ArrayUtil {
    public static byte[] concat(byte[] first, byte[] second) {
        return ByteArrays.concat(first, second);
    }
}
