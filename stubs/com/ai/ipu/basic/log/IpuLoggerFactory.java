/*
 * Stand-in for the maker's ipu-basic library (com.ai.ipu.basic), which is not published:
 * hands each call on to java.util.logging (debug as FINE, error as SEVERE).
 */
package com.ai.ipu.basic.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        final Logger logger = Logger.getLogger(clazz.getName());
        return new ILogger() {
            @Override
            public void debug(String message) {
                logger.fine(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                logger.log(Level.SEVERE, message, throwable);
            }
        };
    }
}
