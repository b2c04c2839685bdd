package unnamed;

/**
 * Severity of a log line, lowest first.
 */
public enum LogLevel {
    INFO,
    NOTICE,
    WARNING,
    ERROR
}
