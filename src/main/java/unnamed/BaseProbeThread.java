/*
 * Gives probe threads helpers that log an event under the PERF category and record it on the
 * ProbeConfig as its latest status, which the status page shows. Rollup notices store a message
 * key with their time and interval as arguments, so they can be displayed localized.
 */
package unnamed;

import com.cs.core.probe.conf.ProbeConfig;

import java.util.Date;

/**
 * Base of the probe threads: status events are logged and kept on the probe's configuration as
 * its latest status.
 */
public abstract class BaseProbeThread extends Thread {

    protected void sendStatusEvent(String message, boolean isError, ProbeConfig probeConfig) {
        AppLogger.log(LogCategory.PERF, isError ? LogLevel.ERROR : LogLevel.INFO, "[%s] %s",
                probeConfig.getIpAddress(), message);
        // A plain event stores the message with no arguments, so the status page shows it through
        // AppMessages either as a key or as plain text.
        probeConfig.setStatus(message, isError);
    }

    protected void notifyRollupScheduled(Date time, int rollupIntervalSecs, ProbeConfig probeConfig) {
        AppLogger.log(LogCategory.PERF, LogLevel.INFO, "[%s] rollup of %s s scheduled at %s",
                probeConfig.getIpAddress(), rollupIntervalSecs, time);
        probeConfig.setStatus("PADUM_ROLLUP_SCHEDULED", false, time, rollupIntervalSecs);
    }

    protected void notifyRollupCreated(Date time, ProbeConfig probeConfig) {
        AppLogger.log(LogCategory.PERF, LogLevel.INFO, "[%s] rollup created at %s", probeConfig.getIpAddress(), time);
        probeConfig.setStatus("PADUM_ROLLUP_CREATED", false, time);
    }
}
