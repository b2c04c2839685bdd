/*
 * Wraps a java.util.logging logger named "probe" with helpers in String.format style. Plain log
 * writes at FINE, error at SEVERE, and trace at WARNING with the throwable attached. The category
 * overloads prefix the text with the category in brackets.
 */
package unnamed;

import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application log. Messages are formatted like String.format; a format that does not match
 * its arguments logs the raw text instead of throwing.
 */
public class AppLogger {

    private static final Logger LOGGER = Logger.getLogger("probe");

    public static void log(String format, Object... args) {
        LOGGER.fine(format(format, args));
    }

    public static void log(LogCategory category, LogLevel level, String format, Object... args) {
        // ERROR maps to SEVERE, WARNING to WARNING, and any other level to INFO.
        LOGGER.log(level == LogLevel.ERROR ? Level.SEVERE : level == LogLevel.WARNING ? Level.WARNING : Level.INFO,
                "[" + category + "] " + format(format, args));
    }

    public static void error(String format, Object... args) {
        LOGGER.severe(format(format, args));
    }

    public static void trace(Throwable throwable, String format, Object... args) {
        LOGGER.log(Level.WARNING, format(format, args), throwable);
    }

    public static void trace(Throwable throwable, LogCategory category, String format, Object... args) {
        // The prefix is joined to the format before formatting, so the arguments still fill the
        // original placeholders.
        trace(throwable, "[" + category + "] " + format, args);
    }

    static String format(String format, Object... args) {
        // A null format gives an empty message. Text without arguments still goes through
        // String.format, so "%%" is written as "%".
        if (format == null) {
            return "";
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException ex) {
            return format;
        }
    }
}
