/*
 * Drives one step of a probe wizard in which a user sets SNMP security for devices held in a
 * session-scoped NetworkDeviceUtil, which the constructor and onSecurityCheck read under the key
 * "networkDeviceService". onInit builds the form in stages: the IP select comes first, then the
 * version select once an IP is chosen, then either a community-string fieldset for v1/v2c or, for
 * v3, a security-level select plus the fields that level needs. Each select's onchange writes a
 * number into the hidden sboxNum field and resubmits, so the page rebuilds on the server.
 * onSaveClicked validates the entries and writes them through saveDeviceState, and Previous and
 * Next store the session object back before forwarding.
 */
package com.cs.web.probe.admin;

import com.cs.core.i18n.AppMessages;
import com.cs.core.web.common.BorderPage;
import com.cs.core.web.common.HSelect;
import com.cs.probe.network.SnmpDevice;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.click.control.Checkbox;
import org.apache.click.control.Field;
import org.apache.click.control.FieldSet;
import org.apache.click.control.Form;
import org.apache.click.control.HiddenField;
import org.apache.click.control.Option;
import org.apache.click.control.PasswordField;
import org.apache.click.control.Select;
import org.apache.click.control.Submit;
import org.apache.click.control.TextField;
import org.apache.click.dataprovider.DataProvider;
import org.apache.click.util.ClickUtils;

import unnamed.AppLogger;
import unnamed.StringUtils;
import unnamed.ConfigKey;
import unnamed.SecurityInfo;

public class NetworkSecuritySetting extends BorderPage {
	private static final long serialVersionUID = 1L;
	/**
	 * Wizard state shared with other pages through the session; every change made here is written
	 * back under the same key so the next request sees it.
	 */
	private NetworkDeviceUtil networkDeviceService = null;
	public String subTitle;
	private Form form = new Form("addProbe");
	/**
	 * Created only in the constructor, and only when the session object exists; onSecurityCheck
	 * ends the request before onInit when it does not.
	 */
	private Select selectIP;

	/**
	 * Added to the form in onInit only after an IP has a value, so its options and its onchange
	 * resubmit exist only from that stage on.
	 */
	private HSelect selectVersion = new HSelect("snmpSecurityVersion", AppMessages.get(locale, "PADUL_SNMP_SECURITY_VERSION"), true);
	private HSelect selectSL = new HSelect("snmpSecurityLevel", AppMessages.get(locale, "PADUL_SNMP_SECURITY_LEVEL"), true);

	private Submit previous = new Submit("Previous", AppMessages.get(locale, "PADUL_PREVIOUS"), this, "onPreviousClicked");
	private Submit save = new Submit("Save", AppMessages.get(locale, "PADUL_SAVE"), this, "onSaveClicked");
	private Submit next = new Submit("Next", AppMessages.get(locale, "PADUL_NEXT"), this, "onNextClicked");

	/**
	 * Shown only when not editing; when it is checked, Save writes the same settings to every IP
	 * in the service's list.
	 */
	private Checkbox applyToAll = new Checkbox(AppMessages.get(locale, "PADUL_APPLY_SETTINGS_TO_ALL_DEVICES"));

	private FieldSet snmpv1v2Field;
	/**
	 * Holds the community string, which saveDeviceState stores in the SecurityInfo context-name
	 * property.
	 */
	private TextField readComStr = new TextField(AppMessages.get(locale, "PADUL_READ_COMMUNITY_STRING"), true);

	private FieldSet snmpv3Field;
	private TextField username;
	private TextField securityName;
	private Select selectAuth;
	private PasswordField passwordAuth;
	private Select selectEnc;
	private PasswordField passwordEnc;

	// Records which select box ("1" IP, "2" version, "3" level) triggered the last submission
	private HiddenField selectedBoxField;
	/**
	 * Taken straight from the request and null when sboxNum was not posted; null selects the
	 * branches that load defaults from the edited device or from the saved preState IP.
	 */
	String selectedBoxNumber;

	/**
	 * These values are compared case-insensitively with the version stored in a device's
	 * SecurityInfo, except in the v3 level branch and in getSecurity.
	 */
	private static final String SNMPv1 = "v1";
	private static final String SNMPv2c = "v2c";
	private static final String SNMPv3 = "v3";

	public NetworkSecuritySetting() {
		networkDeviceService = (NetworkDeviceUtil) getContext().getSessionAttribute("networkDeviceService");

		if (networkDeviceService == null) {
			// With no session object only the forward is set, and selectIP and the v3 fields stay
			// null.
			setForward(AddProbe2.class);
		} else {

			// Edit mode changes only the titles and the IP select's label here; onInit then locks
			// the IP select to the first device.
			if (networkDeviceService.isEdit()) {
				this.title = AppMessages.get(locale, "PADUL_EDIT_PROBE");
				subTitle = AppMessages.get(locale, "PADUL_EDIT_SECURITY_SETTING");
				selectIP = new Select(AppMessages.get(locale, "PADUL_IP_ADDRESS"), true);
			} else {
				this.title = AppMessages.get(locale, "PADUL_ADD_PROBE");
				subTitle = AppMessages.get(locale, "PADUL_SECURITY_SETTING");
				selectIP = new Select(AppMessages.get(locale, "PADUL_SELECT_IP_ADDRESS"), true);
			}

			username = new TextField("Username", AppMessages.get(locale, "PADUL_USERNAME"), true);
			securityName = new TextField("SecurityName", AppMessages.get(locale, "PADUL_SECURITY_NAME"), false);

			selectAuth = new Select("Authentication", AppMessages.get(locale, "PADUL_AUTHENTICATION"), true);
			// Fixed option lists with an empty first entry, so a protocol has to be picked
			// explicitly; onSaveClicked rejects the empty one.
			selectAuth.setDataProvider(new DataProvider() {
				public List getData() {
					List list = new ArrayList<Option>(3);
					list.add(Option.EMPTY_OPTION);
					list.add(new Option("MD5", "MD5"));
					list.add(new Option("SHA", "SHA"));
					return list;
				}
			});

			passwordAuth = new PasswordField("Authentication Password", AppMessages.get(locale, "PADUL_AUTHENTICATION_PASSWORD"), true);

			selectEnc = new Select("Encryption", AppMessages.get(locale, "PADUL_ENCRYPTION"), true);
			selectEnc.setDataProvider(new DataProvider() {
				public List getData() {
					List list = new ArrayList<Option>(3);
					list.add(Option.EMPTY_OPTION);
					list.add(new Option("AES", "AES"));
					list.add(new Option("DES", "DES"));
					return list;
				}
			});

			passwordEnc = new PasswordField("Encryption Password", AppMessages.get(locale, "PADUL_ENCRYPTION_PASSWORD"), true);

		}

		// Added in the constructor so the hidden field is part of the form on every request,
		// before any select is added.
		selectedBoxField = new HiddenField("sboxNum", "");
		form.add(selectedBoxField);
	}

	@Override
	public boolean onSecurityCheck() {
		super.onSecurityCheck();

		// The session object is read again here, so the check uses the value present for this
		// request.
		this.networkDeviceService = (NetworkDeviceUtil) getContext().getSessionAttribute("networkDeviceService");

		// An empty IP list forwards as well, because the page needs at least one IP to offer.
		if (this.networkDeviceService == null || this.networkDeviceService.getIPList().isEmpty()) {
			setForward(AddProbe2.class);
			return false;
		}
		return true;
	}

	@Override
	public void onInit() {
		super.onInit();

		form.add(selectIP);

		// The raw parameter is used because selectedBoxField is only bound to the request near the
		// end of onInit, after these decisions are made.
		selectedBoxNumber = getContext().getRequest().getParameter("sboxNum");

		selectIP.setDataProvider(new DataProvider() {

			private static final long serialVersionUID = 1L;

			@Override
			public List getData() {
				// Options are rebuilt from the service's current IP list each time the provider is
				// asked, with an empty entry first so no IP is preselected.
				List ipList = networkDeviceService.getIPList();
				List list = new ArrayList<String>(ipList.size());
				list.add(Option.EMPTY_OPTION);

				for (Iterator<String> iterator = ipList.iterator(); iterator.hasNext();) {
					String obj = iterator.next();
					list.add(new Option(obj, obj));
				}
				return list;
			}
		});

		// Marks "1" as the trigger and resubmits, so the next onInit reloads version and level
		// from the newly chosen device.
		selectIP.setAttribute("onchange", "form.elements['sboxNum'].value='1'; form.submit();");

		// In edit mode the first device's IP is fixed and read-only. In add mode the last saved IP
		// (preState) is restored only on a request without sboxNum, and only if that IP still maps
		// to a device.
		if (networkDeviceService.isEdit()) {
			SnmpDevice device = networkDeviceService.getSNMPDevices().get(0);
			selectIP.setValue(device.getIpAddress());
			selectIP.setReadonly(true);
		} else if (!StringUtils.isEmpty(networkDeviceService.getPreState()) && selectedBoxNumber == null) {
			if (networkDeviceService.getSNMPDevice(networkDeviceService.getPreState()) != null)
				selectIP.setValue(networkDeviceService.getPreState());
		}

		// The form is registered before the selects are bound by hand, so each later stage can
		// read the values posted for this request.
		addControl(form);

		// Manually bind to request in order to avoid premature form rendering
		ClickUtils.bind(selectIP);

		// With no IP chosen the form holds only the IP select, the hidden field, the optional
		// checkbox and Previous; everything after this depends on a chosen IP.
		if (!selectIP.getValue().isEmpty()) {
			selectVersion.setDataProvider(new DataProvider<Option>() {
				private static final long serialVersionUID = 1L;

				public List getData() {
					List list = new ArrayList<Option>();
					list.add(Option.EMPTY_OPTION);
					list.add(new Option(SNMPv1, SNMPv1));
					list.add(new Option(SNMPv2c, SNMPv2c));
					list.add(new Option(SNMPv3, SNMPv3));
					return list;
				}
			});

			selectVersion.setAttribute("onchange", "form.elements['sboxNum'].value='2'; form.submit();");

			form.add(selectVersion);

			// Manually bind to request in order to avoid premature form rendering
			ClickUtils.bind(selectVersion);
			// Precedence of the version value: on a first load in edit mode it comes from the
			// first device; on a first load in add mode from the preState device; after an IP
			// change ("1") from the chosen device when its stored version is non-empty. For "2" or
			// "3" the value posted and bound above is kept.
			if (networkDeviceService.isEdit() && selectedBoxNumber == null) {
				SnmpDevice device = networkDeviceService.getSNMPDevices().get(0);
				selectVersion.setValue(device.getSecurityInfo().getVersion());
			} else if (!StringUtils.isEmpty(networkDeviceService.getPreState()) && selectedBoxNumber == null) {
				SnmpDevice snmpDevice = networkDeviceService.getSNMPDevice(networkDeviceService.getPreState());
				if (snmpDevice != null) {
					selectVersion.setValue(snmpDevice.getSecurityInfo().getVersion());
					selectVersion.disableOnProcess();
				}
			} else if (selectedBoxNumber.equals("1") && (this.selectIP != null || !this.selectIP.getValue().isEmpty())) {
				SnmpDevice snmpDevice = networkDeviceService.getSNMPDevice(this.selectIP.getValue());
				if (snmpDevice != null) {
					String value = snmpDevice.getSecurityInfo().getVersion();
					if (!value.isEmpty()) {
						selectVersion.setValue(value);
						selectVersion.disableOnProcess();
					}
				}
			}

			// For v1 or v2c the community field starts with the chosen device's stored context
			// name and is the only security field shown; when the form is later processed, the
			// posted value replaces it.
			if (SNMPv2c.equalsIgnoreCase(selectVersion.getValue()) || SNMPv1.equalsIgnoreCase(selectVersion.getValue())) {
				snmpv1v2Field = new FieldSet("SNMP " + selectVersion.getValue());
				readComStr.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo().getContextName());
				snmpv1v2Field.add(readComStr);
				form.add(snmpv1v2Field);
			} else if (SNMPv3.equals(selectVersion.getValue())) {
				// Level options use ConfigKey values as option values, and those values are what
				// the later comparisons and getSecurity work with.
				selectSL.setDataProvider(new DataProvider<Option>() {
					private static final long serialVersionUID = 1L;

					public List getData() {
						List list = new ArrayList<Option>();
						list.add(Option.EMPTY_OPTION);

						list.add(new Option(ConfigKey.NOAUTH_NOPRIV.getValue(), ConfigKey.NOAUTH_NOPRIV.getLabel()));
						list.add(new Option(ConfigKey.AUTH_NOPRIV.getValue(), ConfigKey.AUTH_NOPRIV.getLabel()));
						list.add(new Option(ConfigKey.AUTH_PRIV.getValue(), ConfigKey.AUTH_PRIV.getLabel()));

						return list;
					}
				});

				selectSL.setAttribute("onchange", "form.elements['sboxNum'].value='3'; form.submit();");

				form.add(selectSL);

				// Manually bind to request in order to avoid premature form rendering
				ClickUtils.bind(selectSL);

				// Same precedence as for the version, except that both an IP change and a version
				// change ("1" or "2") reload the level from the chosen device.
				if (networkDeviceService.isEdit() && selectedBoxNumber == null) {
					SnmpDevice device = networkDeviceService.getSNMPDevices().get(0);
					selectSL.setValue(String.valueOf(device.getSecurityInfo().getSecurityLevel()));
				} else if (!StringUtils.isEmpty(networkDeviceService.getPreState()) && selectedBoxNumber == null) {
					SnmpDevice snmpDevice = networkDeviceService.getSNMPDevice(networkDeviceService.getPreState());

					if (snmpDevice != null) {
						String value = String.valueOf(snmpDevice.getSecurityInfo().getSecurityLevel());
						selectSL.setValue(value);

						selectSL.disableOnProcess();
					}
				} else if ((selectedBoxNumber.equals("1") || selectedBoxNumber.equals("2"))
						&& (this.selectIP != null || !this.selectIP.getValue().isEmpty())) {
					SnmpDevice snmpDevice = networkDeviceService.getSNMPDevice(this.selectIP.getValue());

					if (snmpDevice != null) {
						String value = String.valueOf(snmpDevice.getSecurityInfo().getSecurityLevel());
						if (!value.isEmpty()) {
							// A stored level of "0" is shown as the empty option. For example, a
							// device saved with level 0 shows a blank level, which leaves the v3
							// fieldset and Save off the form until a level is picked.
							selectSL.setValue("0".equalsIgnoreCase(value) ? "" : value);
							selectSL.disableOnProcess();
						}
					}
				}

				// Username and security name are filled from the chosen device before the level is
				// checked, since every v3 level shows both.
				username.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo()
						.getUserName());
				securityName.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo()
						.getSecurityName());

				// The fieldset grows with the level: no-auth/no-priv shows username and security
				// name, auth/no-priv adds the auth protocol and password, and auth/priv also adds
				// the encryption protocol and password, each filled from the stored SecurityInfo.
				if (ConfigKey.NOAUTH_NOPRIV.getValue().equals(selectSL.getValue())) {
					snmpv3Field = new FieldSet("SNMP " + selectVersion.getValue());
					snmpv3Field.add(username);
					snmpv3Field.add(securityName);
					form.add(snmpv3Field);
				} else if (ConfigKey.AUTH_NOPRIV.getValue().equals(selectSL.getValue())) {
					snmpv3Field = new FieldSet("SNMP " + selectVersion.getValue());
					snmpv3Field.add(username);
					snmpv3Field.add(securityName);

					selectAuth.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo()
							.getAuthProtocol());
					passwordAuth.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo()
							.getAuthPassword());

					snmpv3Field.add(selectAuth);
					snmpv3Field.add(passwordAuth);
					form.add(snmpv3Field);
				} else if (ConfigKey.AUTH_PRIV.getValue().equals(selectSL.getValue())) {
					snmpv3Field = new FieldSet("SNMP " + selectVersion.getValue());
					snmpv3Field.add(username);
					snmpv3Field.add(securityName);

					selectAuth.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo()
							.getAuthProtocol());
					passwordAuth.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo()
							.getAuthPassword());

					selectEnc.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo()
							.getPrivProtocol());
					passwordEnc.setValue(networkDeviceService.getSNMPDevice(selectIP.getValue()).getSecurityInfo()
							.getPrivPassword());

					snmpv3Field.add(selectAuth);
					snmpv3Field.add(passwordAuth);
					snmpv3Field.add(selectEnc);
					snmpv3Field.add(passwordEnc);
					form.add(snmpv3Field);
				}
			}

		}

		// Binds the posted trigger number so it stays in the hidden field when the page is
		// rendered again.
		ClickUtils.bind(selectedBoxField);

		// The checkbox starts from the flag that saveDeviceState last stored in the service.
		if (!networkDeviceService.isEdit()) {
			applyToAll.setValue(String.valueOf(networkDeviceService.isApplyToAll()));
			form.add(applyToAll);
		}

		// Save appears only once enough has been chosen: an IP and a version, and for v3 also a
		// non-empty level.
		form.add(previous);
		if (!selectIP.getValue().isEmpty()) {
			if (selectVersion != null && !selectVersion.getValue().isEmpty()) {
				if (SNMPv3.equalsIgnoreCase(selectVersion.getValue())) {
					if (!StringUtils.isEmpty(selectSL.getValue()))
						form.add(save);
				} else if (SNMPv1.equalsIgnoreCase(selectVersion.getValue())
						|| SNMPv2c.equalsIgnoreCase(selectVersion.getValue())) {
					form.add(save);
				}
			}
		}

		SnmpDevice snmpDevice = networkDeviceService.getSNMPDevice(selectIP.getValue());

		// Next is added only when the chosen device already has a stored version and Save is on
		// the form, that is, after this device has been saved at least once.
		if (snmpDevice != null && !snmpDevice.getSecurityInfo().getVersion().isEmpty() && form.contains(save)) {
			form.add(next);
		}

		if (form.isFormSubmission()) {
			// Override the class level validation since the submit is not from the class level save button
			if (save.isClicked()) {
			} else {
				form.setValidate(false);
			}
		}
	}

	/**
	 * Checks run in a fixed order, and the first failure puts an error under "msge" and returns
	 * false. On success the save message goes under "msgi" and the method returns true.
	 */
	public boolean onSaveClicked() {
		if (this.selectIP.getValue().isEmpty()) {
			addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_SELECT_A_VALUE_FOR_IP_ADDRESS"));
			return false;
		}
		if (!this.selectVersion.getValue().isEmpty()) {
			if (SNMPv2c.equalsIgnoreCase(selectVersion.getValue()) || SNMPv1.equalsIgnoreCase(selectVersion.getValue())) {
				if (readComStr.getValue().isEmpty()) {
					addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_ENTER_A_VALUE_FOR_COMMUNITY_STRING"));
					return false;
				}
				// When apply-to-all is checked, the values from this page are written to every IP
				// in the list, not only to the selected one.
				if (!applyToAll.isChecked()) {
					saveDeviceState(this.selectIP.getValue());
					addModel("msgi", AppMessages.get(locale, "PADUM_DEVICE_SETTINGS_SAVED"));
				} else {
					for (String device : this.networkDeviceService.getIPList()) {
						saveDeviceState(device);
					}
					addModel("msgi", AppMessages.get(locale, "PADUM_SETTINGS_HAVE_BEEN_APPLIED_TO_ALL_DEVICES"));
				}
			} else if (SNMPv3.equalsIgnoreCase(selectVersion.getValue())) {
				// For v3 the checks run as level, then username, then for both auth levels the
				// auth protocol, password and an 8-character minimum, then for auth/priv the same
				// checks on encryption. For example, an auth password "secret1" has 7 characters
				// and is rejected.
				if (selectSL != null && StringUtils.isEmpty(selectSL.getValue())) {
					addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_ENTER_A_VALUE_FOR_SNMP_SECURITY_LEVEL"));
					return false;
				}
				if (username.getValue().isEmpty()) {
					addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_ENTER_A_VALUE_FOR_USERNAME"));
					return false;
				} else {
					if (this.selectSL.getValue().equalsIgnoreCase(ConfigKey.AUTH_PRIV.getValue())
							|| this.selectSL.getValue().equalsIgnoreCase(ConfigKey.AUTH_NOPRIV.getValue())) {
						if (StringUtils.isEmpty(this.selectAuth.getValue())) {
							addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_ENTER_A_VALUE_FOR_AUTHENTICATION"));
							return false;
						}
						if (StringUtils.isEmpty(this.passwordAuth.getValue())) {
							addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_ENTER_A_VALUE_FOR_AUTHENTICATION_PASSWORD"));
							return false;
						}
						if (this.passwordAuth.getValue().length() < 8) {
							addModel("msge", AppMessages.get(locale, "PADUR_AUTHENTICATION_PASSWORD_SHOULD_CONTAIN_A_MINIMUM_OF_8_CHARACTERS"));
							return false;
						}
					}
					if (this.selectSL.getValue().equalsIgnoreCase(ConfigKey.AUTH_PRIV.getValue())) {
						if (StringUtils.isEmpty(this.selectEnc.getValue())) {
							addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_ENTER_A_VALUE_FOR_ENCRYPTION"));
							return false;
						}
						if (StringUtils.isEmpty(this.passwordEnc.getValue())) {
							addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_ENTER_A_VALUE_FOR_ENCRYPTION_PASSWORD"));
							return false;
						}
						if (this.passwordEnc.getValue().length() < 8) {
							addModel("msge", AppMessages.get(locale, "PADUR_ENCRYPTION_PASSWORD_SHOULD_CONTAIN_A_MINIMUM_OF_8_CHARACTERS"));
							return false;
						}
					}

					if (!applyToAll.isChecked()) {
						saveDeviceState(this.selectIP.getValue());
						addModel("msgi", AppMessages.get(locale, "PADUM_DEVICE_SETTINGS_SAVED"));
					} else {
						for (String device : this.networkDeviceService.getIPList()) {
							saveDeviceState(device);
						}
						addModel("msgi", AppMessages.get(locale, "PADUM_SETTINGS_HAVE_BEEN_APPLIED_TO_ALL_DEVICES"));
					}
				}
			}
		} else {
			addModel("msge", AppMessages.get(locale, "PADUR_YOU_MUST_SELECT_A_VALUE_FOR_SNMP_SECURITY_VERSION"));
			return false;
		}

		// Adds Next after a successful save, because onInit checked the stored version before this
		// save could set it for the first time.
		SnmpDevice snmpDevice = networkDeviceService.getSNMPDevice(selectIP.getValue());

		if (snmpDevice != null && !snmpDevice.getSecurityInfo().getVersion().isEmpty()) {
			form.add(next);
		}

		return true;
	}

	/**
	 * Reads every value from this page's fields rather than from the device at ip, so under
	 * apply-to-all each device receives identical settings. v1/v2c clears all v3 properties, and
	 * v3 clears the context name.
	 */
	private void saveDeviceState(String ip) {
		SnmpDevice snmpDevice = networkDeviceService.getSNMPDevice(ip);
		SecurityInfo securityInfo = snmpDevice.getSecurityInfo();

		securityInfo.setVersion(selectVersion.getValue());

		if (SNMPv2c.equalsIgnoreCase(selectVersion.getValue()) || SNMPv1.equalsIgnoreCase(selectVersion.getValue())) {
			securityInfo.setContextName(StringUtils.isEmpty(readComStr.getValue()) ? "" : readComStr.getValue());
			securityInfo.setUserName("");
			securityInfo.setSecurityName("");
			securityInfo.setAuthProtocol("");
			securityInfo.setAuthPassword("");
			securityInfo.setPrivProtocol("");
			securityInfo.setPrivPassword("");
		} else if (SNMPv3.equalsIgnoreCase(selectVersion.getValue())) {
			String emptyString = "";
			securityInfo.setContextName(emptyString);
			securityInfo.setUserName(StringUtils.isEmpty(username.getValue()) ? emptyString : username.getValue());
			securityInfo.setSecurityName(StringUtils.isEmpty(securityName.getValue()) ? emptyString : securityName
					.getValue());

			securityInfo.setAuthProtocol(StringUtils.isEmpty(selectAuth.getValue()) ? emptyString : selectAuth
					.getValue());
			// An exception thrown while setting the auth password or the privacy values is logged
			// by trace and not rethrown, so the level, the update and the session write below
			// still run.
			try {
				securityInfo.setAuthPassword(StringUtils.isEmpty(passwordAuth.getValue()) ? emptyString : passwordAuth
						.getValue());
				securityInfo.setPrivProtocol(StringUtils.isEmpty(selectEnc.getValue()) ? emptyString : selectEnc
						.getValue());
				securityInfo.setPrivPassword(StringUtils.isEmpty(passwordEnc.getValue()) ? emptyString : passwordEnc
						.getValue());
			} catch (Exception e) {
				AppLogger.trace(e, emptyString, emptyString);
			}
		}
		securityInfo.setSecurityLevel(getSecurity());

		snmpDevice.setSecurityInfo(securityInfo);
		// preState is always the IP selected on the page, not the ip argument, so the next first
		// load restores that selection.
		networkDeviceService.setPreState(selectIP.getValue());
		// parseBoolean gives true only for "true" (in any case); any other value stores false.
		networkDeviceService.setApplyToAll(Boolean.parseBoolean(applyToAll.getValue()));

		AppLogger.log("NetworkSecuritySetting :: saving snmp security for device %S", snmpDevice.getIpAddress());

		// The device is handed back to the service after its SecurityInfo is changed, and then the
		// service is stored in the session.
		networkDeviceService.updateDevice(snmpDevice);

		getContext().setSessionAttribute("networkDeviceService", networkDeviceService);
	}

	/**
	 * Sets the process-interface flag, clears the service's devices in edit mode, and stores the
	 * service in the session before forwarding to the discovery status page.
	 */
	public boolean onNextClicked() {
		this.networkDeviceService.setProcessInterface(true);
		if (networkDeviceService.isEdit()) {
			this.networkDeviceService.clearDevices();
		}
		getContext().setSessionAttribute("networkDeviceService", this.networkDeviceService);
		this.setForward(NetworkDiscoverStatus.class);
		return true;
	}

	/**
	 * Stores the service in the session, so changes made on this page stay available after going
	 * back to AddNetworkProbe.
	 */
	public boolean onPreviousClicked() {
		getContext().setSessionAttribute("networkDeviceService", this.networkDeviceService);
		this.setForward(AddNetworkProbe.class);
		return true;
	}

	/**
	 * For v3 (matched case-sensitively here) the selected level value is stored as the security
	 * level; every other version stores "1". For example, v2c gives "1".
	 */
	private String getSecurity() {
		if (SNMPv3.equals(this.selectVersion.getValue())) {
			return String.valueOf(this.selectSL.getValue());
		}
		return "1";
	}
}
