/*
 * Builds SnmpDevice fixtures for tests that talk to the local SNMP agent. community and v3 each
 * fill a fresh SecurityInfo and hand it to device, which sets the port, timeout and retry count
 * that every fixture shares. selectLoopback and probeConfig then work on a finished device: they
 * add interface "1", select it, and turn the device into a probe configuration. The constants are
 * the credentials the tests use for devices that are expected to succeed.
 */
package unnamed;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.network.SnmpDevice;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Devices on the local snmpd of conf/snmpd/snmpd.conf (127.0.0.1 and 127.0.0.2, port 161).
 */
public class SnmpTestDevices {

    /**
     * Valid credentials for the local agent; tests that expect a failure pass other strings in
     * their place.
     */
    public static final String COMMUNITY = "public";
    public static final String USER = "probeuser";
    public static final String AUTH_PASSWORD = "probeauthpass";
    public static final String PRIV_PASSWORD = "probeprivpass";

    /**
     * The community string is stored in the context name field of the SecurityInfo, and the
     * security level is fixed at "1" for both v1 and v2c.
     */
    public static SnmpDevice community(String ip, String version, String community) {
        SecurityInfo securityInfo = new SecurityInfo();
        securityInfo.setVersion(version);
        securityInfo.setContextName(community);
        securityInfo.setSecurityLevel("1");
        return device(ip, securityInfo);
    }

    /**
     * An SNMPv3 device with SHA authentication, and AES privacy when privPassword is given.
     */
    public static SnmpDevice v3(String ip, String authPassword, String privPassword) {
        SecurityInfo securityInfo = new SecurityInfo();
        securityInfo.setVersion("v3");
        securityInfo.setUserName(USER);
        securityInfo.setAuthProtocol("SHA");
        securityInfo.setAuthPassword(authPassword);
        if (privPassword != null) {
            securityInfo.setPrivProtocol("AES");
            securityInfo.setPrivPassword(privPassword);
        }
        // This uses the same null test as the privacy block above, so the level says AUTH_PRIV
        // exactly when the AES protocol and password were set.
        securityInfo.setSecurityLevel(privPassword != null ? ConfigKey.AUTH_PRIV.getValue() : ConfigKey.AUTH_NOPRIV.getValue());
        return device(ip, securityInfo);
    }

    private static SnmpDevice device(String ip, SecurityInfo securityInfo) {
        // Every fixture targets port 161; tests that need another port call setPort on the
        // returned device.
        SnmpDevice device = new SnmpDevice(ip, "161", 5);
        device.setSecurityInfo(securityInfo);
        device.setTimeOut(2);
        // With no retries, a device that is unreachable or rejects the credentials fails on its
        // first attempt, which keeps the failure tests short.
        device.setRetryCount(0);
        return device;
    }

    /**
     * Adds the loopback interface (ifIndex 1) to the device and selects it.
     */
    public static SnmpDevice selectLoopback(SnmpDevice device) {
        SnmpInterface loopback = new SnmpInterface();
        loopback.setIfIndex("1");
        loopback.setInterfaceName("lo");
        loopback.setIfSpeed("10000");
        device.addToInterfaceCollection(loopback);
        // Wrapping the list in an ArrayList gives a resizable selection rather than the fixed-size
        // view that Arrays.asList returns.
        device.setSelectedInterfaces(new ArrayList<>(Arrays.asList("1")));
        return device;
    }

    /**
     * The probe configuration the wizard writes for the device watching its loopback interface,
     * one-minute interval.
     */
    public static ProbeConfig probeConfig(SnmpDevice device) throws IOException {
        // The device passed in is changed in place, so afterwards the caller's object also has the
        // loopback added and selected.
        return NetworkDeviceUtil.createProbeConfig(selectLoopback(device), "1");
    }
}
