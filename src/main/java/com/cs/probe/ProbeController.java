package com.cs.probe;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.license.LicenseServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ConfigListener;
import unnamed.NetworkPerfCollector;
import unnamed.ProbeUtil;

/**
 * Starts the probe threads and keeps them, one per device address, for the status page.
 */
public class ProbeController {

    private static final ProbeController INSTANCE = new ProbeController();

    private final Map<String, ProbeConfig> probes = new LinkedHashMap<String, ProbeConfig>();
    private final Map<String, NetworkPerfCollector> collectors = new LinkedHashMap<String, NetworkPerfCollector>();

    /**
     * The perf settings, read once; the licence check runs on every pass of every probe.
     */
    private final ProbeUtil perfConfig = new ProbeUtil();

    public static ProbeController getInstance() {
        return INSTANCE;
    }

    /**
     * The licence check: true only while the licence server grants the probe run time.
     */
    public boolean isWithinRunTime(ProbeConfig probeConfig) {
        Date end = LicenseServer.getRunTimeEnd(perfConfig.getPerfConfigVal("SiteName", ""), probeConfig.getIpAddress());
        return end != null && new Date().before(end);
    }

    /**
     * Starts a probe thread for the configuration; a probe already kept for that address is
     * stopped and replaced.
     */
    public synchronized void startProbe(ProbeConfig probeConfig) {
        String ipAddress = probeConfig.getIpAddress();
        NetworkPerfCollector previous = collectors.remove(ipAddress);
        if (previous != null) {
            previous.requestStop();
        }
        NetworkPerfCollector collector = new NetworkPerfCollector(perfConfig, probeConfig,
                new ConfigListener(probeConfig));
        collector.setName("NetworkProbe-" + ipAddress);
        probes.put(ipAddress, probeConfig);
        collectors.put(ipAddress, collector);
        collector.start();
    }

    public synchronized List<ProbeConfig> getProbes() {
        return new ArrayList<ProbeConfig>(probes.values());
    }

    public synchronized ProbeConfig getProbe(String ipAddress) {
        return probes.get(ipAddress);
    }
}
