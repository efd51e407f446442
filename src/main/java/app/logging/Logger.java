package app.logging;

import timber.log.Timber;

/**
 * The app's one logger. Every entry goes through Timber, so the tree that MyApplication plants
 * receives it.
 */
public class Logger {

    public static void log(String message) {
        Timber.i(message);
    }

    /**
     * Timber formats the message with args in String.format style.
     */
    public static void log(String format, Object... args) {
        Timber.i(format, args);
    }

    public static void debug(String message) {
        Timber.d(message);
    }

    public static void error(String message) {
        Timber.e(message);
    }

    public static void logError(String message) {
        Timber.e(message);
    }

    /**
     * Logs the throwable with its stack trace and no message; logException does the same.
     */
    public static void logError(Throwable t) {
        Timber.e(t);
    }

    public static void logException(Throwable t) {
        Timber.e(t);
    }
}
