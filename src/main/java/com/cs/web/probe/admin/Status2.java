/*
 * Start page. Each probe kept by ProbeController becomes a row of strings for the template:
 * address, interval, interface list, localized status, status time and an Edit link that carries
 * the address. Edit builds an edit-mode wizard state from that probe and redirects to its security
 * settings.
 */
package com.cs.web.probe.admin;

import com.cs.core.i18n.AppMessages;
import com.cs.core.probe.conf.ProbeConfig;
import com.cs.core.web.common.BorderPage;
import com.cs.probe.ProbeController;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.click.control.ActionLink;

import unnamed.ConfigKey;

/**
 * The start page: the probes with their latest status, a link to add a probe and an Edit link
 * per probe.
 */
public class Status2 extends BorderPage {

    private static final long serialVersionUID = 1L;

    public ActionLink editLink = new ActionLink("editLink", AppMessages.get(locale, "PADUL_EDIT"), this, "onEditClicked");
    public List<Map<String, String>> probes = new ArrayList<Map<String, String>>();
    public Map<String, String> labels = new LinkedHashMap<String, String>();

    public Status2() {
        title = AppMessages.get(locale, "PADUL_PROBE_STATUS");
        // The labels are looked up once so the template can read each one by its message key.
        for (String key : new String[] { "PADUL_ADD_PROBE", "PADUL_IP_ADDRESS", "PADUL_COLLECTION_INTERVAL",
                "PADUL_INTERFACES", "PADUL_STATUS", "PADUL_TIME" }) {
            labels.put(key, AppMessages.get(locale, key));
        }
    }

    @Override
    public void onRender() {
        for (ProbeConfig probe : ProbeController.getInstance().getProbes()) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("ipAddress", probe.getIpAddress());
            row.put("interval", probe.getProps().getProperty(ConfigKey.COLLECTIONINTERVAL.getValue()));
            row.put("interfaces", probe.getProps().getProperty(ConfigKey.INTERFACE_LIST.getValue()));
            // The status is a message key with arguments, formatted in the request's locale;
            // unknown keys pass through as plain text.
            row.put("status", AppMessages.get(locale, probe.getStatus(), probe.getStatusArgs()));
            // The time stays empty until the probe thread has reported a status.
            row.put("time", probe.getStatusTime() == null ? "" : probe.getStatusTime().toString());
            // The link value is the probe address, which onEditClicked reads back to find the
            // probe.
            row.put("editHref", editLink.getHref(probe.getIpAddress()));
            probes.add(row);
        }
    }

    /**
     * Puts the wizard in edit mode for the chosen probe and opens its security settings.
     */
    public boolean onEditClicked() throws IOException {
        ProbeConfig probe = ProbeController.getInstance().getProbe(editLink.getValue());
        // For an address that ProbeController no longer keeps, the page simply renders again and
        // the wizard state is unchanged.
        if (probe == null) {
            return true;
        }
        getContext().setSessionAttribute("networkDeviceService", new NetworkDeviceUtil(probe));
        // Any stored discovery is dropped, so the discovery page starts a new one for the edited
        // device.
        getContext().setSessionAttribute("snmpUtilObj", null);
        setRedirect(NetworkSecuritySetting.class);
        return false;
    }
}
