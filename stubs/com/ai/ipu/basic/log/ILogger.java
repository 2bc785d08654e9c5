/*
 * Stand-in for the maker's ipu-basic library (com.ai.ipu.basic), which is not published:
 * only the members that ipu-zk calls.
 */
package com.ai.ipu.basic.log;

public interface ILogger {

    void debug(String message);

    void error(String message);

    void error(String message, Throwable throwable);
}
