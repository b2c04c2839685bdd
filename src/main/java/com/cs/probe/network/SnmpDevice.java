package com.cs.probe.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import unnamed.AppLogger;
import unnamed.IpV4Address;
import unnamed.SnmpInterface;
import unnamed.SecurityInfo;

public class SnmpDevice {

	// ------------------------------------------------------------------------
	// CLASS FIELDS
	// ------------------------------------------------------------------------

	/**
	 * Device's IP address
	 */
	private String ipAddress;

	/**
	 * Device's SNMP port
	 */
	private String port = "161";

	/**
	 * Retry Count
	 */
	private int retryCount = 1;

	/**
	 * Time Out Field
	 */
	private int timeout = 30;

	/**
	 * Remark
	 */
	private String remark = "";

	/**
	 * Probe's secondary data collection interval
	 */
	private long collectionInterval = 5;

	/**
	 * Is interface counter is 32 bit
	 */
	private boolean is32BitCounter = true;

	/**
	 * SNMP interfaces in a device
	 */
	public HashMap<String, SnmpInterface> interfaces = new HashMap<String, SnmpInterface>();

	private ArrayList<String> availableInterfaces;
	private ArrayList<String> selectedInterfaces;
	private String interfacesString = "";

	/**
	 * Security struct object
	 */
	public SecurityInfo secObj;

	private String infDiscStatus = "";
	private String infDiscMessage = "";
	private String numInterfacesDiscovered;

	public SnmpDevice() {
		remark = "";
	}

	/**
	 * Creates a device with the given IP address
	 * 
	 * @param ipAddress
	 */
	public SnmpDevice(String ipAddress) {
		this.ipAddress = ipAddress;
		remark = "";
	}

	/**
	 * Creates a device with the given IP address and port
	 * 
	 * @param ipAddress
	 * @param port
	 */
	public SnmpDevice(String ipAddress, String port) {
		this(ipAddress);
		this.port = port;
	}

	/**
	 * Creates a device with the given IP address, port and collection interval
	 * 
	 * @param ipAddress
	 * @param port
	 * @param collectionInterval
	 */
	public SnmpDevice(String ipAddress, String port, long collectionInterval) {
		// Unlike the one- and two-argument constructors, this starts with an empty list. With
		// those, availableInterfaces stays null until set.
		this.ipAddress = ipAddress;
		this.port = port;
		this.collectionInterval = collectionInterval;
		availableInterfaces = new ArrayList<String>();
	}

	/**
	 * Creates a device with the given IP address, port, collection interval,
	 * remark and available interfaces
	 * 
	 * @param ipAddress
	 * @param port
	 * @param collectionInterval
	 * @param remark
	 * @param availableInterfaces
	 */
	public SnmpDevice(String ipAddress, String port, long collectionInterval,
			String remark, ArrayList<String> availableInterfaces) {
		this.ipAddress = ipAddress;
		this.port = port;
		this.remark = remark;

		this.collectionInterval = collectionInterval;
		// The caller's list is kept, not copied, so later changes to it show up here.
		this.availableInterfaces = availableInterfaces;
	}

	/**
	 * Returns the timeout field
	 * 
	 * @return timeout
	 */
	public int getTimeOut() {
		return this.timeout;
	}

	/**
	 * Sets the timeout field
	 * 
	 * @param timeOut
	 */
	public void setTimeOut(int timeOut) {
		this.timeout = timeOut;
	}

	public int getRetryCount() {
		return this.retryCount;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public String getInterfacesDiscStatus() {
		return infDiscStatus;
	}

	public void setInterfacesDiscStatus(String status) {
		infDiscStatus = status;
	}

	public String getInterfacesDiscMessage() {
		return infDiscMessage;
	}

	public void setInterfacesDiscMessage(String status) {
		infDiscMessage = status;
	}

	/**
	 * Number of interfaces discovered for SNMP device
	 * 
	 * @param num
	 */
	public void setNumInterfacesDiscovered(String num) {
		this.numInterfacesDiscovered = num;
	}

	public String getNumInterfacesDiscovered() {
		return this.numInterfacesDiscovered;
	}

	/**
	 * Returns the ipAddress field
	 * 
	 * @return ipAddress
	 */
	public String getIpAddress() {

		// The stored address is kept as given; only a value that IpV4Address accepts is returned,
		// and anything else comes back as an empty string rather than null.
		IpV4Address ipAddress = new IpV4Address(this.ipAddress);

		if (ipAddress.isValid()) {
			return ipAddress.getIpAddress();
		}

		return "";
	}

	/**
	 * Sets the ipAddress field
	 * 
	 * @param ipAddress
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * @return the availableInterfaces
	 */
	public ArrayList<String> getAvailableInterfaces() {
		return availableInterfaces;
	}

	/**
	 * @param availableInterfaces
	 *            the availableInterfaces to set
	 */
	public void setAvailableInterfaces(ArrayList<String> availableInterfaces) {
		// The copy becomes the selection; availableInterfaces itself is not reassigned. The
		// "addAll" entry is removed from both the copy and the caller's list, so the argument is
		// changed.
		this.selectedInterfaces = new ArrayList<String>();
		this.selectedInterfaces.addAll(availableInterfaces);
		this.selectedInterfaces.remove("addAll");
		availableInterfaces.remove("addAll");
	}

	/**
	 * @param availableInterfaces
	 *            the availableInterfaces to add in
	 */
	public void addInterfaces(ArrayList<String> availableInterfaces) {
		this.availableInterfaces = availableInterfaces;

	}

	/**
	 * @param interfaces
	 *            the selectedInterfaces to set
	 */
	public void setSelectedInterfaces(ArrayList<String> interfaces) {
		this.selectedInterfaces = interfaces;
	}

	/**
	 * @return the selectedInterfaces
	 */
	public ArrayList<String> getSelectedInterfaces() {
		return selectedInterfaces;
	}

	/**
	 * @return the remark
	 */
	public String getRemark() {
		return remark;
	}

	/**
	 * @param remark
	 *            the remark to set
	 */
	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Returns the collectionInterval field
	 * 
	 * @return collectionInterval
	 */
	public long getCollectionInterval() {
		return this.collectionInterval;
	}

	/**
	 * Sets the collectionInterval field
	 * 
	 * @param collectionInterval
	 */
	public void setCollectionInterval(long collectionInterval) {
		this.collectionInterval = collectionInterval;
	}

	/**
	 * Returns the is32BitCounter field True means 32 bit false means 64 bit
	 * 
	 * @return is32BitCounter
	 */
	public boolean is32BitCounterType() {
		return this.is32BitCounter;
	}

	/**
	 * Sets the is32BitCounter field
	 * 
	 * @param is32BitCounter
	 */
	public void set32BitCounterType(boolean is32BitCounter) {
		this.is32BitCounter = is32BitCounter;
	}

	/**
	 * 
	 * @param secObj
	 */
	public void setSecurityInfo(SecurityInfo secObj) {
		this.secObj = secObj;
	}

	/**
	 * 
	 * @return SecurityInfo
	 */
	public SecurityInfo getSecurityInfo() {
		// A fresh SecurityInfo is returned without being stored, so changes made to it are not
		// kept on this device.
		if (this.secObj == null) {
			return new SecurityInfo();
		}
		return this.secObj;
	}

	/**
	 * Adds into interface collection
	 * 
	 * @param inf
	 */
	public void addToInterfaceCollection(SnmpInterface inf) {

		String key = inf.getIfIndex();
		// A duplicate ifIndex is only logged. The put below still replaces the earlier interface,
		// so the last one added wins.
		if (this.interfaces.containsKey(key)) {
			AppLogger.error("Device with IP %s and index %s is already present",
					this.ipAddress, inf.getIfIndex());
		}

		this.interfaces.put(key, inf);
	}

	/**
	 * Clears the interface collection
	 * 
	 */
	public void clearInterfaceCollection() {
		this.interfaces.clear();
	}

	/**
	 * Returns the collection of interfaces
	 * 
	 * @return
	 */
	public Collection<SnmpInterface> getInterfaces() {
		// This is a live view of the map, so removing from it changes the map. Callers that remove
		// while iterating must iterate over a copy.
		return this.interfaces.values();
	}

	/**
	 * Returns the interfaces string
	 * 
	 * @return
	 */
	public String getInterfacesString() {
		return this.interfacesString;
	}

	/**
	 * Sets the interfaces string
	 * 
	 * @param interfaces
	 */
	public void setInterfacesString(String interfaces) {
		this.interfacesString = interfaces;
	}

	/**
	 * Gets the interface whose key is contained in the given name
	 * 
	 * @param intname
	 * @return
	 */
	public SnmpInterface getInterface(String intname) {
		Set<String> set = interfaces.keySet();
		Iterator<String> itr = set.iterator();
		while (itr.hasNext()) {
			String key = itr.next();
			// Matches on substring, not equality, and returns the first hit in HashMap order,
			// which is unspecified. For example, key "1" matches a name that contains "12". A null
			// intname throws.
			if (intname.contains(key)) {
				return interfaces.get(key);
			}
		}

		return null;
	}

	public boolean removeInterface(SnmpInterface inf) {
		String infKey = inf.getIfIndex();
		if (interfaces.containsKey(infKey)) {
			interfaces.remove(infKey);
		}
		return true;
	}

	public SnmpInterface getInterfaceFromInterfaceIndex(String ifIndex) {
		if (this.interfaces.containsKey(ifIndex)) {
			return this.interfaces.get(ifIndex);
		} else {
			return null;
		}
	}
}
