/*
 * Shows the interfaces discovered for each network device as one table row, with a checklist to
 * choose which interfaces to monitor, as one step of the add or edit probe wizard. The wizard
 * state lives in the session as a NetworkDeviceUtil under "networkDeviceService". Each page
 * handler reads it and passes it on. When that state's processInterface flag is set, onInit ends
 * the SNMP discovery held in the session and stores each device's interfaces as "ifIndex#@#@#name"
 * strings. The column decorator later splits those strings into checklist options. The Next,
 * Previous and Cancel handlers forward to the other wizard pages.
 */
package com.cs.web.probe.admin;

import com.cs.core.i18n.AppMessages;
import com.cs.core.web.common.BorderPage;
import com.cs.core.web.common.HCheckList;
import com.cs.probe.network.SnmpDevice;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.click.Context;
import org.apache.click.control.Column;
import org.apache.click.control.Decorator;
import org.apache.click.control.Form;
import org.apache.click.control.Option;
import org.apache.click.control.Submit;
import org.apache.click.dataprovider.DataProvider;
import org.apache.click.extras.control.FieldColumn;
import org.apache.click.extras.control.FormTable;
import org.apache.click.util.ClickUtils;

import unnamed.AppLogger;
import unnamed.StringUtils;
import unnamed.SnmpInterface;
import unnamed.SnmpUtil;

public class AddNetworkInterface extends BorderPage {

	// ------------------------------------------------------------- Properties
	private static final long serialVersionUID = 1L;

	/**
	 * Wizard state read from the session in the constructor and again in onSecurityCheck, which
	 * runs before onInit and stops it when this is null.
	 */
	private NetworkDeviceUtil networkDeviceService = null;

	public String subTitle;

	private Submit previous = new Submit("Previous", AppMessages.get(locale,
			"PADUL_PREVIOUS"), this, "onPreviousClicked");

	private Submit next = new Submit("Next", AppMessages
			.get(locale, "PADUL_NEXT"), this, "onNextClicked");

	private Submit cancel = new Submit("Cancel", AppMessages.get(locale,
			"PADUL_CANCEL"), this, "onCancelClicked");

	private Form form = new Form("addProbe");

	private FormTable table = new FormTable("table", form);

	private HCheckList check;

    public AddNetworkInterface()
    {
        addControl(form);
        // Without wizard state the page forwards to AddProbe2 and builds no interface column,
        // though the remark column is still added below.
        networkDeviceService = (NetworkDeviceUtil)getContext().getSessionAttribute("networkDeviceService");
        if(networkDeviceService == null)
        {
            setForward(AddProbe2.class);
        } else
        {
            if(networkDeviceService.isEdit())
            {
                title = AppMessages.get(locale, "PADUL_EDIT_PROBE");
                subTitle = AppMessages.get(locale, "PADUL_CHOOSE_INTERFACES");
            } else
            {
                title = AppMessages.get(locale, "PADUL_ADD_PROBE");
                subTitle = AppMessages.get(locale, "PADUL_CHOOSE_INTERFACES");
            }
            form.add(table);
            form.add(previous);
            form.add(next);
            form.add(cancel);
            ClickUtils.bind(previous);
            ClickUtils.bind(cancel);
            table.setClass("simple");
            table.setWidth("600px");
            // A page size of 0 shows every device on one page, without paging.
            table.setPageSize(0);
            table.setShowBanner(true);
            Column ipColumn = new Column("ipAddress", AppMessages.get(locale, "PADUL_IP_ADDRESS"));
            table.addColumn(ipColumn);
            // One checklist instance serves every row; the decorator replaces its options, height
            // and selection before rendering each device.
            check = new HCheckList();
            // This placeholder option is replaced by each row's real interfaces in the decorator.
            check.setDataProvider(new DataProvider<Option>() {
                @Override
                public Iterable<Option> getData()
                {
                    List list = new ArrayList();
                    list.add(new Option("default", "default"));
                    return list;
                }
            });
            check.enableSelectAllOption(true);
            check.setLocale(locale);
            FieldColumn interfaceColumn = new FieldColumn("availableInterfaces", AppMessages.get(locale, "PADUL_AVAILABLE_INTERFACES"), check);
            interfaceColumn.setDecorator(new Decorator() {

                public String render(Object obj, Context context)
                {
                    SnmpDevice snmpDevice = (SnmpDevice)obj;
                    ArrayList<String> availableIntf = snmpDevice.getAvailableInterfaces();
                    ArrayList<String> selectedIntf = snmpDevice.getSelectedInterfaces();
                    ArrayList<String> outIntf = new ArrayList<String>();
                    // Drop selected interfaces that are no longer available
                    if(selectedIntf != null && !selectedIntf.isEmpty())
                    {
                        // A selection is kept only if some available entry starts with its index
                        // plus the separator. For example, selection "3" survives only while an
                        // entry such as "3#@#@#eth0" exists.
                        for(String strManageIntf : selectedIntf)
                            if(!availableIntf.stream().anyMatch(a -> a.startsWith(strManageIntf + "#@#@#")))
                                outIntf.add(strManageIntf);

                        selectedIntf.removeAll(outIntf);
                    }
                    // Entries are encoded as ifIndex#@#@#interfaceName
                    ArrayList opts = new ArrayList();
                    for(String i : availableIntf)
                    {
                        // Entries without exactly one separator are skipped. The option value is
                        // the ifIndex and the label is the interface name, so the selected values
                        // are ifIndex strings.
                        String intfName[] = i.split("#@#@#");
                        if(intfName.length == 2)
                            opts.add(new Option(intfName[0], intfName[1]));
                    }
                    check.setOptionList(opts);

                    // The height grows with the option count: 4 or more gives 100px, 1 to 3 gives
                    // 80px, and none gives 20px.
                    int h = availableIntf.size();
                    if(h >= 4)
                        check.setHeight("100px");
                    else
                    if(h != 0 && h < 4)
                        check.setHeight("80px");
                    else
                        check.setHeight("20px");

                    // With no remaining selection, the list of dropped entries is passed. It is
                    // empty when the device had no prior selection.
                    if(selectedIntf != null && !selectedIntf.isEmpty())
                        check.setSelectedValues(selectedIntf);
                    else
                        check.setSelectedValues(outIntf);
                    return check.toString();
                }

            });
            table.addColumn(interfaceColumn);
        }
        Column remarkColumn = new Column("remark", AppMessages.get(locale, "PADUL_REMARK"));
        table.addColumn(remarkColumn);
    }

	// --------------------------------------------------------- Public Methods
	/**
	 * Called by the Page to invoke Security checks before any onInit() or other
	 * handler is invoked.
	 * 
	 * @return boolean whether the page should continue processing the request
	 */
	@Override
	public boolean onSecurityCheck() {
		super.onSecurityCheck();

		// The attribute is read again here because this check runs before onInit, which
		// dereferences the field without a null test.
		networkDeviceService= (NetworkDeviceUtil) getContext().getSessionAttribute("networkDeviceService");
		if (networkDeviceService == null || networkDeviceService.getIPList().isEmpty()) {
			setForward(AddProbe2.class);
			return false;
		}
		return true;
	}

	/**
	 * @see org.apache.click.Page
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onInit()
    {
        super.onInit();
        // Discovery results are merged only while the flag is set. The flag is cleared further
        // down, so a reload of the page does not end discovery again.
        if(networkDeviceService.processInterface())
            try
            {
                SnmpUtil snmp = (SnmpUtil)getContext().getSession().getAttribute("snmpUtilObj");
                if(snmp == null)
                    AppLogger.error("SNMP Util object not found.");
                // Each discovered device maps to its interfaces keyed by index. Each interface
                // goes into the device's own collection and becomes an "ifIndex#@#@#name" string.
                HashMap<SnmpDevice, HashMap<String, SnmpInterface>> snmpDevices = snmp.endDiscovery();
                for(SnmpDevice device : snmpDevices.keySet())
                {
                    HashMap<String, SnmpInterface> interfaceHash = snmpDevices.get(device);
                    ArrayList<String> opts = new ArrayList<String>();
                    for(String key : interfaceHash.keySet())
                    {
                        SnmpInterface intf = interfaceHash.get(key);
                        opts.add(intf.getIfIndex() + "#@#@#" + intf.getInterfaceName());
                        device.addToInterfaceCollection(intf);
                    }
                    // Sort by the numeric interface index
                    Collections.sort(opts, new Comparator<String>() {

                        @Override
                        public int compare(String opt1, String opt2)
                        {
                            try
                            {
                                // Sorting is numeric by ifIndex, so "2#@#@#eth0" comes before
                                // "10#@#@#eth1" (10 − 2 = 8 > 0), unlike plain string order. A
                                // non-numeric index makes the pair compare as equal.
                                return Integer.parseInt(opt1.split("#@#@#")[0]) - Integer.parseInt(opt2.split("#@#@#")[0]);
                            }
                            catch(Exception ex)
                            {
                                AppLogger.trace(ex, "", "");
                            }
                            return 0;
                        }

                    });
                    device.addInterfaces(opts);
                    networkDeviceService.updateDevice(device);
                }

            }
            catch(Exception e)
            {
                // Any failure during discovery, including a missing SnmpUtil, shows this message,
                // and the page still renders the devices it already holds.
                addModel("msg", AppMessages.get(locale, "PADUR_INVALID_SECURITY_SETTINGS_OR_INTERFACES_NOT_FOUND"));
                AppLogger.trace(e, "", "");
            }
        List<SnmpDevice> snmpList = networkDeviceService.getValidSNMPDevices();
        for(SnmpDevice device : snmpList)
        {
            if(device.getInterfaces().isEmpty())
                continue;
            // Iterating a copy lets removeInterface delete from the underlying map without
            // breaking the loop over its values view.
            for(SnmpInterface intf : new ArrayList<SnmpInterface>(device.getInterfaces()))
            {
                if(StringUtils.isEmpty(intf.getInterfaceName()))
                    device.removeInterface(intf);
            }
        }

        int devicesWithInterfaces = 0;
        List display = new ArrayList();
        for(SnmpDevice device : snmpList)
        {
            // A device is shown if it has interfaces or a remark. Only devices with interfaces
            // count toward enabling Next.
            if(!device.getInterfaces().isEmpty() || !StringUtils.isEmpty(device.getRemark()))
                display.add(device);
            if(!device.getInterfaces().isEmpty())
                devicesWithInterfaces++;
        }

        if(display.isEmpty())
            addModel("msg", AppMessages.get(locale, "PADUR_INVALID_SECURITY_SETTINGS_OR_INTERFACES_NOT_FOUND"));
        if(devicesWithInterfaces == 0)
            next.setDisabled(true);
        networkDeviceService.setProcessInterface(false);
        Collections.sort(display, new Comparator() {

            // Compares space-padded dotted IP strings
            private int compareByIp(SnmpDevice obj1, SnmpDevice obj2)
            {
                String ip1[] = obj1.getIpAddress().split("\\.");
                // Each octet is right-aligned to width 3 with spaces, so string order matches
                // numeric order. For example, "  9" sorts before " 10" because a space is lower
                // than '1'.
                String paddedIp1 = String.format("%3s.%3s.%3s.%3s", ip1[0], ip1[1], ip1[2], ip1[3]);
                String ip2[] = obj2.getIpAddress().split("\\.");
                String paddedIp2 = String.format("%3s.%3s.%3s.%3s", ip2[0], ip2[1], ip2[2], ip2[3]);
                return paddedIp1.compareTo(paddedIp2);
            }

            @Override
            public int compare(Object value1, Object value2)
            {
                return compareByIp((SnmpDevice)value1, (SnmpDevice)value2);
            }

        }
);
        // The table reads the "ipAddress", "availableInterfaces" and "remark" properties from each
        // SnmpDevice row.
        table.setRowList(display);
    }


	// -------------------------------------------------------- Action Handlers
	/**
	 * The Next event handler.
	 * 
	 * @return false if no interfaces were selected for any device
	 */
	public boolean onNextClicked() {

		// The combined conditions reduce to this: a selection is found once any device has a
		// non-null, non-empty selected interface list.
		boolean selectionFound = false;
		// This checks all SNMP devices, not only the valid ones shown in the table.
		List<SnmpDevice> devices = networkDeviceService.getSNMPDevices();
		for (SnmpDevice device : devices) {
			if (device.getAvailableInterfaces().isEmpty()
					|| (device.getSelectedInterfaces() == null)
					|| (!device.getSelectedInterfaces().isEmpty())) {
				if (device.getSelectedInterfaces() != null
						&& !device.getSelectedInterfaces().isEmpty()) {
					selectionFound = true;
					break;
				}
			}
		}
		if (!selectionFound) {
			addModel("msg", AppMessages.get(locale,
					"PADUR_YOU_MUST_SELECT_INTERFACES_FOR_ATLEAST_ONE_DEVICE"));
			return false;
		}

		// The updated wizard state goes back into the session for the next step,
		// NetworkProbeConfig.
		getContext().setSessionAttribute("networkDeviceService",
				networkDeviceService);

		setForward(NetworkProbeConfig.class);

		return true;
	}

	/**
	 * The Cancel event handler.
	 */
	public boolean onCancelClicked() {
		// Clearing the wizard state abandons the wizard. If the page is reached again,
		// onSecurityCheck sends the user to AddProbe2.
		getContext().setSessionAttribute("networkDeviceService", null);
		setForward(Status2.class);
		return true;
	}

	/**
	 * The Previous event handler.
	 */
	public boolean onPreviousClicked() {
		// The state is kept so the security settings step can resume with the devices and
		// selections gathered so far.
		getContext().setSessionAttribute("networkDeviceService",
				networkDeviceService);
		setForward(NetworkSecuritySetting.class);
		return true;
	}

}
