package unnamed;

/**
 * Category a log line belongs to.
 */
public enum LogCategory {
    PERF
}
