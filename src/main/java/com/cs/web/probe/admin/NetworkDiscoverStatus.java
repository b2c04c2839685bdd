/*
 * Step page that runs interface discovery for the devices whose SNMP version was saved, reloading
 * itself until the discovery ends. The SnmpUtil doing the work is kept in the session as
 * "snmpUtilObj", so each reload reads that object's progress instead of starting again. When the
 * status is "Succeeded", the page redirects to interface selection.
 */
package com.cs.web.probe.admin;

import com.cs.core.i18n.AppMessages;
import com.cs.core.web.common.BorderPage;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import unnamed.AppLogger;
import unnamed.DiscoveryProgress;
import unnamed.SnmpUtil;

/**
 * Discovers the interfaces of the devices with saved security settings, once per wizard pass,
 * and shows the progress until it is done.
 */
public class NetworkDiscoverStatus extends BorderPage {

    private static final long serialVersionUID = 1L;

    public String subTitle;
    public String progressText;
    /**
     * The address the page reloads from until the discovery is done.
     */
    public String refresh;

    private NetworkDeviceUtil networkDeviceService;

    @Override
    public boolean onSecurityCheck() {
        super.onSecurityCheck();
        // Without wizard state or addresses there is nothing to discover, so the request is
        // forwarded to the wizard entry, which starts a new add wizard.
        networkDeviceService = (NetworkDeviceUtil) getContext().getSessionAttribute("networkDeviceService");
        if (networkDeviceService == null || networkDeviceService.getIPList().isEmpty()) {
            setForward(AddProbe2.class);
            return false;
        }
        return true;
    }

    @Override
    public void onInit() {
        super.onInit();
        title = AppMessages.get(locale, networkDeviceService.isEdit() ? "PADUL_EDIT_PROBE" : "PADUL_ADD_PROBE");
        subTitle = AppMessages.get(locale, "PADUL_DISCOVERING_INTERFACES");

        SnmpUtil snmpUtil = (SnmpUtil) getContext().getSessionAttribute("snmpUtilObj");
        // A discovery starts only when none is stored or the stored one reports it is not
        // discovering; otherwise the running one is reused.
        if (snmpUtil == null || !snmpUtil.isDiscovering()) {
            snmpUtil = new SnmpUtil();
            SnmpUtil.startNewRequest();
            snmpUtil.setDevices(networkDeviceService.getValidSNMPDevices());
            try {
                snmpUtil.startInterfaceDiscovery();
            } catch (Exception e) {
                AppLogger.trace(e, "Interface discovery could not be started");
            }
            getContext().setSessionAttribute("snmpUtilObj", snmpUtil);
        }

        DiscoveryProgress progress = snmpUtil.getProgress();
        progressText = AppMessages.get(locale, "PADUM_DISCOVERY_PROGRESS", progress.getCompletedCount(),
                networkDeviceService.getValidSNMPDevices().size());
        if ("Succeeded".equals(progress.getStatus())) {
            setRedirect(AddNetworkInterface.class);
        } else {
            // Any status other than "Succeeded" keeps the page reloading from its own path under
            // the web application's context path.
            refresh = getContext().getRequest().getContextPath() + getContext().getPagePath(getClass());
        }
    }
}
