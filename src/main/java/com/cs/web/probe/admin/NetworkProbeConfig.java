/*
 * Final wizard page. The user picks a collection interval of 1, 5 or 10 minutes, and Finish builds
 * a ProbeConfig for each device that has at least one selected interface. Each config is passed to
 * ProbeController, which starts a probe for that address and replaces any probe already kept for
 * it. Finish and Cancel both remove the two wizard session attributes and redirect to the status
 * page. Previous returns to interface selection and keeps the session.
 */
package com.cs.web.probe.admin;

import com.cs.core.i18n.AppMessages;
import com.cs.core.web.common.BorderPage;
import com.cs.probe.ProbeController;
import com.cs.probe.network.SnmpDevice;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.io.IOException;

import org.apache.click.control.Form;
import org.apache.click.control.Option;
import org.apache.click.control.Select;
import org.apache.click.control.Submit;

/**
 * Last step of the wizard: the collection interval, then one probe started per device with
 * selected interfaces.
 */
public class NetworkProbeConfig extends BorderPage {

    private static final long serialVersionUID = 1L;

    public String subTitle = AppMessages.get(locale, "PADUL_PROBE_CONFIGURATION");
    private Form form = new Form("probeConfig");
    private Select interval = new Select("interval", AppMessages.get(locale, "PADUL_COLLECTION_INTERVAL"));
    private Submit previous = new Submit("Previous", AppMessages.get(locale, "PADUL_PREVIOUS"), this, "onPreviousClicked");
    private Submit finish = new Submit("Finish", AppMessages.get(locale, "PADUL_FINISH"), this, "onFinishClicked");
    private Submit cancel = new Submit("Cancel", AppMessages.get(locale, "PADUL_CANCEL"), this, "onCancelClicked");

    private NetworkDeviceUtil networkDeviceService;

    public NetworkProbeConfig() {
        for (String minutes : new String[] { "1", "5", "10" }) {
            interval.add(new Option(minutes, AppMessages.get(locale, "PADUL_MINUTES", minutes)));
        }
        // Five minutes is the default for a new probe; in edit mode, onInit replaces it with the
        // probe's stored interval.
        interval.setValue("5");
        form.add(interval);
        form.add(previous);
        form.add(finish);
        form.add(cancel);
        addControl(form);
    }

    @Override
    public boolean onSecurityCheck() {
        super.onSecurityCheck();
        // A missing wizard state or an empty address list sends the user back to the wizard entry,
        // which starts a new add wizard.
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
        // An edit wizard holds exactly one device, built from the running probe, so index 0 is
        // that probe. When the form was posted, the submitted interval is kept instead.
        if (networkDeviceService.isEdit() && !form.isFormSubmission()) {
            interval.setValue(String.valueOf(networkDeviceService.getSNMPDevices().get(0).getCollectionInterval()));
        }
    }

    public boolean onFinishClicked() throws IOException {
        for (SnmpDevice device : networkDeviceService.getSNMPDevices()) {
            // Devices with no selected interfaces get no probe. The interval is stored on the
            // device as a number and in the properties as the option text, for example "10".
            if (device.getSelectedInterfaces() != null && !device.getSelectedInterfaces().isEmpty()) {
                device.setCollectionInterval(Long.parseLong(interval.getValue()));
                ProbeController.getInstance().startProbe(NetworkDeviceUtil.createProbeConfig(device, interval.getValue()));
            }
        }
        // Starting the probes is followed by the cancel path, which ends the wizard and shows the
        // status page.
        return onCancelClicked();
    }

    public boolean onPreviousClicked() {
        setRedirect(AddNetworkInterface.class);
        return false;
    }

    /**
     * Ends the wizard and shows the probes.
     */
    public boolean onCancelClicked() {
        getContext().setSessionAttribute("networkDeviceService", null);
        getContext().setSessionAttribute("snmpUtilObj", null);
        setRedirect(Status2.class);
        return false;
    }
}
