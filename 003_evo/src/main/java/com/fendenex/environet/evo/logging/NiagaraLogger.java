/*
 * Static log4j wrappers that prefix each message with a request id, e.g. id 42 and "done" log as
 * "Request #42: done".
 */
package com.fendenex.environet.evo.logging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NiagaraLogger {

    private static final Logger logger = LogManager.getLogger(NiagaraLogger.class.getName());

    public static void debug(long requestId, String message) {
        // debug and info check the level first so disabled levels skip String.format; warning and
        // fatal always format.
        if (logger.isDebugEnabled()) {
            logger.debug(formatLog(requestId, message));
        }
    }

    public static void info(long requestId, String message) {
        if (logger.isInfoEnabled()) {
            logger.info(formatLog(requestId, message));
        }
    }

    public static void warning(long requestId, String message) {
        logger.warn(formatLog(requestId, message));
    }

    /**
     * Passing the Throwable to log4j lets its stack trace be logged with the message.
     */
    public static void warning(long requestId, String message, Throwable throwable) {
        logger.warn(formatLog(requestId, message), throwable);
    }

    public static void fatal(long requestId, String message) {
        logger.fatal(formatLog(requestId, message));
    }

    public static void fatal(long requestId, String message, Throwable throwable) {
        logger.fatal(formatLog(requestId, message), throwable);
    }

    private static String formatLog(long requestId, String message) {
        return String.format("Request #%d: %s", requestId, message);
    }

}
