/*
 * Session state of the add/edit wizard: the address list, one SnmpDevice per address, the edit
 * flag and page flags. An add wizard starts from the typed addresses with port "161" and interval
 * 5. An edit wizard rebuilds a single device from a running probe's properties, decrypting its
 * passphrases and marking every stored interface as selected. createProbeConfig does the reverse,
 * writing a device into ConfigKey properties with encrypted passphrases and numbered interface
 * entries. Both directions must keep the same keys and numbering.
 */
package com.cs.web.probe.admin.networkProbe;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.network.SnmpDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import unnamed.ConfigKey;
import unnamed.CryptoUtil;
import unnamed.SecurityInfo;
import unnamed.SnmpInterface;

/**
 * The state of the add/edit probe wizard, kept in the session as "networkDeviceService": the
 * device addresses and one SnmpDevice per address.
 */
public class NetworkDeviceUtil {

    /**
     * In edit mode this is a one-element list holding the probe's address.
     */
    private final List<String> ipList;
    private final List<SnmpDevice> devices = new ArrayList<SnmpDevice>();
    /**
     * Set at construction; pages use it to choose their title and to decide whether to prefill
     * fields from the running probe.
     */
    private final boolean edit;
    private String preState = "";
    private boolean applyToAll;
    private boolean processInterface;

    public NetworkDeviceUtil(List<String> ipList) {
        this.ipList = ipList;
        this.edit = false;
        // Devices follow the order of ipList, so index 0 is the first address typed.
        for (String ip : ipList) {
            devices.add(new SnmpDevice(ip, "161", 5));
        }
    }

    /**
     * Edit mode for a running probe: its one device is rebuilt from the probe's properties.
     */
    public NetworkDeviceUtil(ProbeConfig probeConfig) throws IOException {
        Properties props = probeConfig.getProps();
        SnmpDevice device = new SnmpDevice(probeConfig.getIpAddress(), props.getProperty(ConfigKey.PORT.getValue(), "161"),
                Long.parseLong(props.getProperty(ConfigKey.COLLECTIONINTERVAL.getValue(), "5")));
        SecurityInfo securityInfo = new SecurityInfo();
        securityInfo.setVersion(props.getProperty(ConfigKey.SNMP_VERSION.getValue(), ""));
        // The read community string is loaded into the context name, matching createProbeConfig,
        // which writes the context name back under the same key.
        securityInfo.setContextName(props.getProperty(ConfigKey.SNMP_READ_COMMUNITY_STRING.getValue(), ""));
        securityInfo.setSecurityLevel(props.getProperty(ConfigKey.SNMPv3SECURITY_LEVEL.getValue(), ""));
        securityInfo.setUserName(props.getProperty(ConfigKey.SNMPv3_USERNAME.getValue(), ""));
        securityInfo.setSecurityName(props.getProperty(ConfigKey.SNMPv3_SECURITY_NAME.getValue(), ""));
        securityInfo.setAuthProtocol(props.getProperty(ConfigKey.SNMPv3_AUTHMECHANISM.getValue(), ""));
        // The passphrases are decrypted here and encrypted again in createProbeConfig. An empty
        // stored value comes back as "", and a value that cannot be decrypted throws IOException,
        // which stops the edit.
        securityInfo.setAuthPassword(CryptoUtil.decrypt(props.getProperty(ConfigKey.SNMPv3_AUTHPASSPHRASE.getValue(), "")));
        securityInfo.setPrivProtocol(props.getProperty(ConfigKey.SNMPv3_ENCTYPE.getValue(), ""));
        securityInfo.setPrivPassword(CryptoUtil.decrypt(props.getProperty(ConfigKey.SNMPv3_ENCPASSPRASE.getValue(), "")));
        device.setSecurityInfo(securityInfo);

        ArrayList<String> available = new ArrayList<String>();
        ArrayList<String> selected = new ArrayList<String>();
        // The count comes from the comma list, but the loop also stops at the first missing
        // ifIndex key. Example: a list "3,7" with keys for 0 and 1 loads two interfaces. An empty
        // list still splits into one entry, and the missing key for 0 ends the loop at once.
        int count = props.getProperty(ConfigKey.INTERFACE_LIST.getValue(), "").split(",").length;
        for (int i = 0; i < count && props.containsKey(ConfigKey.INTERFACE_IFINDEX.getValue() + i); i++) {
            SnmpInterface intf = new SnmpInterface();
            intf.setIfIndex(props.getProperty(ConfigKey.INTERFACE_IFINDEX.getValue() + i));
            intf.setInterfaceName(props.getProperty(ConfigKey.INTERFACE_NAME.getValue() + i, ""));
            intf.setIfSpeed(props.getProperty(ConfigKey.INTERFACE_IFSPEED.getValue() + i, "0"));
            intf.setCounterType32(Boolean.parseBoolean(props.getProperty(ConfigKey.INTERFACE_COUNTERTYPE32.getValue() + i)));
            intf.setPhyAddress(props.getProperty(ConfigKey.INTERFACE_PHYADDRESS.getValue() + i, ""));
            device.addToInterfaceCollection(intf);
            // Each available entry takes the form index#@#@#name, while the selected list holds
            // the bare index.
            available.add(intf.getIfIndex() + "#@#@#" + intf.getInterfaceName());
            selected.add(intf.getIfIndex());
        }
        device.addInterfaces(available);
        device.setSelectedInterfaces(selected);

        this.ipList = new ArrayList<String>();
        this.ipList.add(device.getIpAddress());
        this.devices.add(device);
        this.edit = true;
    }

    /**
     * The properties NetworkPerfCollector.loadConfig reads for the device and its selected
     * interfaces; passphrases are stored encrypted.
     */
    public static ProbeConfig createProbeConfig(SnmpDevice device, String collectionInterval) throws IOException {
        ProbeConfig probeConfig = new ProbeConfig();
        Properties props = probeConfig.getProps();
        SecurityInfo securityInfo = device.getSecurityInfo();
        props.setProperty(ConfigKey.IPADDRESS.getValue(), device.getIpAddress());
        props.setProperty(ConfigKey.PORT.getValue(), device.getPort());
        props.setProperty(ConfigKey.COLLECTIONINTERVAL.getValue(), collectionInterval);
        props.setProperty(ConfigKey.SNMP_VERSION.getValue(), securityInfo.getVersion());
        props.setProperty(ConfigKey.SNMP_READ_COMMUNITY_STRING.getValue(), securityInfo.getContextName());
        props.setProperty(ConfigKey.SNMPv3SECURITY_LEVEL.getValue(), String.valueOf(securityInfo.getSecurityLevel()));
        props.setProperty(ConfigKey.SNMPv3_USERNAME.getValue(), securityInfo.getUserName());
        props.setProperty(ConfigKey.SNMPv3_SECURITY_NAME.getValue(), securityInfo.getSecurityName());
        props.setProperty(ConfigKey.SNMPv3_AUTHMECHANISM.getValue(), securityInfo.getAuthProtocol());
        // An empty passphrase stays empty because encrypt returns "" unchanged. Each non-empty one
        // gets a new random IV, so the stored text differs on every save.
        props.setProperty(ConfigKey.SNMPv3_AUTHPASSPHRASE.getValue(), CryptoUtil.encrypt(securityInfo.getAuthPassword()));
        props.setProperty(ConfigKey.SNMPv3_ENCTYPE.getValue(), securityInfo.getPrivProtocol());
        props.setProperty(ConfigKey.SNMPv3_ENCPASSPRASE.getValue(), CryptoUtil.encrypt(securityInfo.getPrivPassword()));

        List<String> ifIndexes = new ArrayList<String>();
        // Selected indexes with no known interface are skipped, and i counts the entries written
        // so far, so the numbered keys run from 0 with no gaps. Example: selected 3, 9, 7 where 9
        // is unknown gives entry 0 for 3, entry 1 for 7 and the list "3,7".
        for (String ifIndex : device.getSelectedInterfaces()) {
            SnmpInterface intf = device.getInterfaceFromInterfaceIndex(ifIndex);
            if (intf == null) {
                continue;
            }
            int i = ifIndexes.size();
            props.setProperty(ConfigKey.INTERFACE_NAME.getValue() + i, intf.getInterfaceName());
            props.setProperty(ConfigKey.INTERFACE_IFINDEX.getValue() + i, intf.getIfIndex());
            props.setProperty(ConfigKey.INTERFACE_IFSPEED.getValue() + i, intf.getIfSpeed());
            props.setProperty(ConfigKey.INTERFACE_COUNTERTYPE32.getValue() + i, String.valueOf(intf.getCounterType32()));
            props.setProperty(ConfigKey.INTERFACE_PHYADDRESS.getValue() + i, intf.getPhyAddress());
            ifIndexes.add(intf.getIfIndex());
        }
        // The list is joined with commas, the same form the edit constructor splits to count the
        // interfaces.
        props.setProperty(ConfigKey.INTERFACE_LIST.getValue(), String.join(",", ifIndexes));
        return probeConfig;
    }

    public List<String> getIPList() {
        return ipList;
    }

    public boolean isEdit() {
        return edit;
    }

    public String getPreState() {
        return preState;
    }

    public void setPreState(String preState) {
        this.preState = preState;
    }

    public boolean isApplyToAll() {
        return applyToAll;
    }

    public void setApplyToAll(boolean applyToAll) {
        this.applyToAll = applyToAll;
    }

    /**
     * True while the interfaces of a discovery still have to be taken over by the interface page.
     */
    public boolean processInterface() {
        return processInterface;
    }

    public void setProcessInterface(boolean processInterface) {
        this.processInterface = processInterface;
    }

    public List<SnmpDevice> getSNMPDevices() {
        return devices;
    }

    /**
     * The devices whose security settings were saved.
     */
    public List<SnmpDevice> getValidSNMPDevices() {
        // A device counts once its security version is not empty; the discovery and its progress
        // total both use this list.
        List<SnmpDevice> valid = new ArrayList<SnmpDevice>();
        for (SnmpDevice device : devices) {
            if (!device.getSecurityInfo().getVersion().isEmpty()) {
                valid.add(device);
            }
        }
        return valid;
    }

    public SnmpDevice getSNMPDevice(String ip) {
        for (SnmpDevice device : devices) {
            if (device.getIpAddress().equals(ip)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Replaces the device of the same address.
     */
    public void updateDevice(SnmpDevice device) {
        // Every device with a matching address is replaced; if none matches, the list is left as
        // it is.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getIpAddress().equals(device.getIpAddress())) {
                devices.set(i, device);
            }
        }
    }

    /**
     * Drops each device's discovered interfaces, before an edit discovers them again.
     */
    public void clearDevices() {
        for (SnmpDevice device : devices) {
            device.clearInterfaceCollection();
        }
    }
}
