/*
 * Stand-in for the maker's ipu-basic library (com.ai.ipu.basic), which is not published:
 * only the members that ipu-zk calls.
 */
package com.ai.ipu.basic.string;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
