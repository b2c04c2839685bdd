package com.cs.core.probe.conf;

import java.util.Date;
import java.util.Properties;

import unnamed.ConfigKey;

/**
 * The configuration of one probe, as ConfigKey properties, and the latest status its thread
 * reported. A status is a message key of AppMessages (or plain text) with its arguments.
 */
public class ProbeConfig {

    private final Properties props = new Properties();
    private String status = "";
    private Object[] statusArgs = new Object[0];
    private boolean statusError;
    private Date statusTime;

    public Properties getProps() {
        return props;
    }

    public String getIpAddress() {
        return props.getProperty(ConfigKey.IPADDRESS.getValue(), "");
    }

    public synchronized void setStatus(String status, boolean error, Object... args) {
        this.status = status;
        this.statusArgs = args;
        this.statusError = error;
        this.statusTime = new Date();
    }

    public synchronized String getStatus() {
        return status;
    }

    public synchronized Object[] getStatusArgs() {
        return statusArgs;
    }

    public synchronized boolean isStatusError() {
        return statusError;
    }

    public synchronized Date getStatusTime() {
        return statusTime;
    }
}
