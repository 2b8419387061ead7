package com.evnelor.log;

/**
 * Logs only when the caller's flag is set.
 */
public final class ConditionalLogger {
    private ConditionalLogger() {
    }

    public static void debug(boolean enabled, String tag, String msg) {
        if (enabled)
            Logger.debug(tag, msg);
    }

    public static void info(boolean enabled, String tag, String msg) {
        if (enabled)
            Logger.info(tag, msg);
    }
}
