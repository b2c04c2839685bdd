package com.cs.web.probe.admin;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.network.SnmpDevice;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.SecurityInfo;
import unnamed.SnmpInterface;

/**
 * Probe configurations as the wizard writes them.
 */
public class NetworkDeviceUtilTestProbes {

    /**
     * A v2c probe on the loopback interface (ifIndex 1), one-minute interval.
     */
    public static ProbeConfig v2cProbe(String ip, String community) {
        SnmpDevice device = new SnmpDevice(ip, "161", 1);
        SecurityInfo securityInfo = new SecurityInfo();
        securityInfo.setVersion("v2c");
        securityInfo.setContextName(community);
        securityInfo.setSecurityLevel("1");
        device.setSecurityInfo(securityInfo);
        SnmpInterface loopback = new SnmpInterface();
        loopback.setIfIndex("1");
        loopback.setInterfaceName("lo");
        device.addToInterfaceCollection(loopback);
        device.setSelectedInterfaces(new ArrayList<>(Arrays.asList("1")));
        try {
            return NetworkDeviceUtil.createProbeConfig(device, "1");
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
