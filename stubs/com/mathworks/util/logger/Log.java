/*
 * Replacement for the product's util library, which is not available: written from the callers in
 * the desktop packages.
 */
package com.mathworks.util.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formats with String.format and writes through java.util.logging under the given name.
 */
public final class Log {
    private final Logger fLogger;

    private Log(String name) {
        fLogger = Logger.getLogger(name);
    }

    public static Log getInstance(String name) {
        return new Log(name);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, null, format, args);
    }

    public void warn(Throwable thrown) {
        log(Level.WARNING, thrown, String.valueOf(thrown), new Object[0]);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, null, format, args);
    }

    public void warn(Throwable thrown, String format, Object... args) {
        log(Level.WARNING, thrown, format, args);
    }

    public void error(Throwable thrown) {
        log(Level.SEVERE, thrown, String.valueOf(thrown), new Object[0]);
    }

    private void log(Level level, Throwable thrown, String format, Object[] args) {
        if (fLogger.isLoggable(level)) {
            fLogger.log(level, args.length == 0 ? format : String.format(format, args), thrown);
        }
    }
}
