/*
 * First wizard page: it reads the device addresses, checks them and stores a new NetworkDeviceUtil
 * in the session as "networkDeviceService", then redirects to the security settings page. Cancel
 * clears that attribute and returns to the status page. When the user comes back here during an
 * add wizard, the addresses entered before are shown again.
 */
package com.cs.web.probe.admin;

import com.cs.core.i18n.AppMessages;
import com.cs.core.web.common.BorderPage;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.click.control.Form;
import org.apache.click.control.Submit;
import org.apache.click.control.TextArea;

import unnamed.IpV4Address;

/**
 * First step of the wizard: the addresses of the devices to probe.
 */
public class AddNetworkProbe extends BorderPage {

    private static final long serialVersionUID = 1L;

    public String subTitle = AppMessages.get(locale, "PADUL_DEVICE_IP_ADDRESSES");
    private Form form = new Form("networkProbe");
    private TextArea ipAddresses = new TextArea("ipAddresses", AppMessages.get(locale, "PADUL_IP_ADDRESSES"), 40, 4);
    private Submit next = new Submit("Next", AppMessages.get(locale, "PADUL_NEXT"), this, "onNextClicked");
    private Submit cancel = new Submit("Cancel", AppMessages.get(locale, "PADUL_CANCEL"), this, "onCancelClicked");

    public AddNetworkProbe() {
        title = AppMessages.get(locale, "PADUL_ADD_PROBE");
        form.add(ipAddresses);
        form.add(next);
        form.add(cancel);
        addControl(form);
    }

    @Override
    public void onInit() {
        super.onInit();
        NetworkDeviceUtil networkDeviceService = (NetworkDeviceUtil) getContext().getSessionAttribute("networkDeviceService");
        // The field is prefilled only in an add wizard and only when the form was not posted, so a
        // submitted value is never overwritten.
        if (networkDeviceService != null && !networkDeviceService.isEdit() && !form.isFormSubmission()) {
            ipAddresses.setValue(String.join(", ", networkDeviceService.getIPList()));
        }
    }

    /**
     * Addresses are separated by commas or white space; each must be a valid IPv4 address.
     */
    public boolean onNextClicked() {
        List<String> ipList = new ArrayList<String>();
        for (String ip : ipAddresses.getValue().trim().split("[,\\s]+")) {
            if (ip.isEmpty() || ipList.contains(ip)) {
                continue;
            }
            // The check stops at the first invalid address. Returning true renders the page again
            // with the message and the typed text.
            if (!new IpV4Address(ip).isValid()) {
                addModel("msge", AppMessages.get(locale, "PADUR_INVALID_IP_ADDRESS", ip));
                return true;
            }
            ipList.add(ip);
        }
        if (ipList.isEmpty()) {
            addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_ENTER_A_VALUE_FOR_IP_ADDRESS"));
            return true;
        }
        // A new wizard state replaces any earlier one, so devices and settings from a previous
        // pass are dropped.
        getContext().setSessionAttribute("networkDeviceService", new NetworkDeviceUtil(ipList));
        setRedirect(NetworkSecuritySetting.class);
        return false;
    }

    public boolean onCancelClicked() {
        getContext().setSessionAttribute("networkDeviceService", null);
        setRedirect(Status2.class);
        return false;
    }
}
