/*
 * Polls network devices over SNMP with snmp4j and turns the replies into MibVariable values and
 * per-device interface tables. configureTarget builds a community target for v1/v2c or a USM user
 * target for v3, and stores both that target and the chosen version in instance fields, which
 * discover and walkTree then read, so it must run for a device before that device is queried.
 * discover sends one GET for scalar variables or hands a single OID to walkTree for a subtree
 * walk, and getInterfaces, collectScalarData and collectWalkData build on it. Variable definitions
 * are loaded lazily from an XML file into variables and variablesByType, which the lookup methods
 * scan. startInterfaceDiscovery runs runInterfaceDiscovery on a background thread that feeds
 * per-device results into interfacesByDevice and progress, endDiscovery returns a snapshot of
 * them, and the static requestId and executorService let startNewRequest stop the pool of a
 * previous discovery.
 */
package unnamed;

import com.cs.core.AppConstants;
import com.cs.probe.network.SnmpDevice;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SnmpUtil {

	/**
	 * Session shared by discover and walkTree, created on first use by getSnmp and closed at the
	 * end of collectWalkData; the next getSnmp call returns the same closed object, which discover
	 * and walkTree put back into listening.
	 */
	private Snmp snmp = null;
	/**
	 * Last target built by configureTarget; discover sends to this field and walkTree walks it,
	 * rather than using a target passed in by the caller.
	 */
	private Target target = null;
	private PDU pdu = null;
	/**
	 * SnmpConstants version number from the last configureTarget call, which selects PDU kind and
	 * security setup in discover and GETNEXT or GETBULK in walkTree; the initial 1 equals
	 * SnmpConstants.version2c.
	 */
	private int version = 1;
	
	/**
	 * These strings equal the CollectionType constant names that discover and createPdu parse with
	 * valueOf, which is case-sensitive.
	 */
	public static final String SCALAR_TYPE = "scalar";
	public static final String WALK_TYPE = "walk";

	/**
	 * Every Variable element of the XML file in document order; lookups by OID and by name scan
	 * this list and return the first case-insensitive match.
	 */
	private List<MibVariable> variables = new ArrayList<MibVariable>();
	/**
	 * The same MibVariable objects grouped under their type element; a non-empty map is what marks
	 * the XML as already loaded.
	 */
	private Map<String, List<MibVariable>> variablesByType = new HashMap<String, List<MibVariable>>();
	/**
	 * Metric name to a map of instance OID to value, filled by collectWalkData; entries are only
	 * added or replaced, so metrics from earlier calls stay in it and are passed to
	 * reformatCollectedData again.
	 */
	private HashMap<String, HashMap<String, MibVariable>> walkData = new HashMap<String, HashMap<String, MibVariable>>();
	private static String variablesFile;
	
	/**
	 * Devices that runInterfaceDiscovery configures and submits, one task each.
	 */
	private List<SnmpDevice> devices = new ArrayList<SnmpDevice>();
	private DiscoveryProgress progress = new DiscoveryProgress();
	/**
	 * Results merged by the discovery thread; the same object is returned by
	 * startInterfaceDiscovery, so every access goes through its monitor.
	 */
	private HashMap<SnmpDevice, HashMap<String, SnmpInterface>> interfacesByDevice = new HashMap<SnmpDevice, HashMap<String, SnmpInterface>>();
	/**
	 * Set by startInterfaceDiscovery and cleared only by endDiscovery, not when the background run
	 * finishes.
	 */
	private boolean discovering = false;

	/**
	 * Static so startNewRequest can stop the pool of any earlier discovery; each
	 * runInterfaceDiscovery call replaces it with a new pool.
	 */
	private static ExecutorService executorService = null;

	/**
	 * An empty string means no request is in progress; startNewRequest sets a new UUID and
	 * endDiscovery empties it.
	 */
	private static String requestId = "";

	/**
	 * Returns true if a discovery is running.
	 */
	public boolean isDiscovering() {
		return discovering;
	}

	/**
	 * Lazy initialization of the SNMP object.
	 * 
	 * @throws IOException
	 */
	private Snmp getSnmp() throws IOException {
		if (snmp == null) {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			// The USM must be in the global SecurityModels before v3 messages are processed, so it
			// is registered together with the session.
			registerUsm();
		}
		return snmp;
	}

	/**
	 * Adds a USM to the process-wide SecurityModels singleton when none is registered, so the
	 * users that other sessions added stay. Engine discovery is enabled so v3 requests can learn
	 * the agent's engine ID.
	 */
	static synchronized void registerUsm() {
		if (SecurityModels.getInstance().getSecurityModel(
				new Integer32(SecurityModel.SECURITY_MODEL_USM)) == null) {
			USM usm = new USM(SecurityProtocols.getInstance(),
					new OctetString(MPv3.createLocalEngineID()), 0);
			usm.setEngineDiscoveryEnabled(true);
			SecurityModels.getInstance().addSecurityModel(usm);
		}
	}

	/**
	 * Configures the target object with the device properties.
	 * 
	 * @param deviceInfo
	 * @throws Exception
	 */
	public Target configureTarget(SnmpDevice deviceInfo) throws Exception {
		AppLogger.log("SNMPUtil : ConfigureTarget - Device : %s ",
				deviceInfo.getIpAddress());
		String address = deviceInfo.getIpAddress();
		String port = deviceInfo.getPort();
		int timeOut = deviceInfo.getTimeOut();
		int retries = deviceInfo.getRetryCount();
		// For v1 and v2c the context name is passed on as the community string; for v3 it is
		// replaced below.
		String secname = deviceInfo.getSecurityInfo().getContextName();
		String versionName = deviceInfo.getSecurityInfo().getVersion();

		// version follows the SnmpConstants numbering. A name matching neither configured value
		// falls back to version1.
		if (versionName.equalsIgnoreCase(ConfigKey.SNMP_VERSION_v3.getValue())) {
			version = SnmpConstants.version3;
			AppLogger
					.log("SNMPUtil : ConfigureTarget - Initalizing the user security model ");
		}else{
			if(versionName.equalsIgnoreCase(ConfigKey.SNMP_VERSION_v1v2c.getValue())){
				version = SnmpConstants.version2c;
			}else{
				version = SnmpConstants.version1;
			}
		}
		AppLogger
				.log("SNMPUtil : ConfigureTarget - SNMP version is %s", version);

		// version always holds one of these three values here, so exactly one target kind is
		// built.
		switch (version) {
		case SnmpConstants.version1:
			target = createV1Target(address, port, secname, timeOut, retries);
			break;
		case SnmpConstants.version2c:
			target = createV2Target(address, port, secname, timeOut, retries);
			break;
		case SnmpConstants.version3:
			// v3 uses the security name when one is set and falls back to the user name, which is
			// also the user that discover registers in the USM.
			if (StringUtils.isEmpty(deviceInfo.getSecurityInfo()
					.getSecurityName())) {
				secname = deviceInfo.getSecurityInfo().getUserName();
			}else{
				secname = deviceInfo.getSecurityInfo().getSecurityName();
			}
			target = createV3Target(address, port, secname,
					deviceInfo.getSecurityInfo().getSecurityLevel(),
					timeOut, retries);
			break;
		}
		AppLogger
				.log("SNMPUtil : ConfigureTarget - returning target object");
		// The target is both stored in the field used by discover and walkTree and returned.
		return target;
	}

	public void setDevices(List<SnmpDevice> devices) {
		this.devices = devices;
	}

	/**
	 * Method starts the interface discovery in a background thread and
	 * returns the map that is filled as devices complete.
	 * 
	 * @throws Exception
	 */
	public HashMap<SnmpDevice, HashMap<String, SnmpInterface>> startInterfaceDiscovery()
			throws Exception {
		// The flag is set before the null check, so with no devices it stays true until
		// endDiscovery is called.
		discovering = true;

		AppLogger.log("SNMPUtil : getInterfaces - called");

		if (devices == null) {
			AppLogger
					.log("No devices specified for discovering interfaces.");
			return null;
		}

		// The caller returns at once; the thread fills the map returned below while it runs.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					runInterfaceDiscovery();
					// Runs only after a normal finish and delays the thread's exit by five
					// seconds.
					Thread.sleep(5000);
				} catch (Exception e) {
					AppLogger.trace(e,
							"Failed to fetch interfaces.");
				}
			}
		}).start();
		// This is the live shared map; endDiscovery gives a copy taken under its lock.
		return interfacesByDevice;
	}

	/**
	 * Gets the interface details of the specified devices.
	 * Using ThreadPoolExecutor service to manage the threads.
	 * @throws ExecutionException
	 * @throws IOException
	 */
	public void runInterfaceDiscovery() throws ExecutionException, IOException {
		String status = "NotStarted";
		progress.setStatus(status);

		// A new ten-thread pool replaces the static reference, so at most ten devices are polled
		// at once and startNewRequest can shut this run down.
		executorService = Executors.newFixedThreadPool(10);

		CompletionService<HashMap<SnmpDevice, HashMap<String, SnmpInterface>>> completionService;
		completionService = new ExecutorCompletionService<HashMap<SnmpDevice, HashMap<String, SnmpInterface>>>(
				executorService);

		// ifIndex, ifName, ifSpeed, ifHighSpeed, ifAlias
		String[] oidlist = { "1.3.6.1.2.1.2.2.1.1", "1.3.6.1.2.1.31.1.1.1.1",
				"1.3.6.1.2.1.2.2.1.5", "1.3.6.1.2.1.31.1.1.1.15",
				"1.3.6.1.2.1.31.1.1.1.18" };

		// getVariableByOid returns null for an OID missing from the XML file, and such a null is
		// added to the list as is.
		List<MibVariable> mibVariableList = new ArrayList<MibVariable>();
		for (String oid : oidlist) {
			mibVariableList.add(this.getVariableByOid(oid));
		}

		status = "NotStarted";
		progress.setStatus(status);

		// Submitting the jobs to the executor service
		int submitted = 0;
		for (SnmpDevice deviceInfo : devices) {
			try {
				// configureTarget also overwrites this.version, which is read right after for the
				// task, so each task receives the version of its own device.
				Target target = configureTarget(deviceInfo);
				completionService.submit(new DiscoveryTask(deviceInfo,
						mibVariableList, target, this.version));
				// Only devices whose target could be built are counted, so the result loop below
				// waits for exactly the submitted tasks.
				submitted++;
			} catch (Exception e) {
				AppLogger
						.log("Failed to retrieve information for device %s. Error %s",
								deviceInfo.getIpAddress(), e.getMessage());
			}
		}

		// Get the results
		List<SnmpDevice> completedDevices = new ArrayList<SnmpDevice>();
		int completed = 0;
		// The total covers all devices, including ones that failed in configureTarget; with 5
		// devices and one failure, submitted is 4, total is 5 and completed stops at 4.
		progress.setTotalCount(devices.size());
		status = "Running";
		progress.setStatus(status);
		// One take is made per submitted task. take() blocks until some task has finished, so
		// isDone is already true and the sleep branch serves only as a fallback.
		for (int i = 0; i < submitted; i++) {
			try {
				Future<HashMap<SnmpDevice, HashMap<String, SnmpInterface>>> future = completionService
						.take();
				do {
					if (future.isDone()) {
						AppLogger.log("Future completed. %s ", i);
						// If the task threw, get throws ExecutionException, which is not caught
						// here and leaves the method before the shutdown and the Succeeded status
						// below.
						HashMap<SnmpDevice, HashMap<String, SnmpInterface>> discoveredInterfaceMap = future
								.get();
						completed++;
						progress.setCompletedCount(completed);
						for (SnmpDevice device : discoveredInterfaceMap
								.keySet()) {
							// Devices accumulate across results, and progress is handed the same
							// growing list each time.
							completedDevices.add(device);
							AppLogger.log("Completed Device : %s",
									device.getIpAddress());
						}
						progress.setDevices(completedDevices);
						status = "Running";
						progress.setStatus(status);
						// Locked because endDiscovery copies this map from another thread.
						synchronized (interfacesByDevice) {
							interfacesByDevice.putAll(discoveredInterfaceMap);
						}
						break;
					} else {
						Thread.sleep(1000);
					}

				} while (true);

			} catch (InterruptedException e) {
				AppLogger.trace(e, "");
			}
		}
		// Tasks already running finish; the pool only stops accepting new ones.
		executorService.shutdown();

		// Succeeded is set once the loop has taken every submitted result, even when some devices
		// failed before submission.
		status = "Succeeded";
		progress.setStatus(status);
		return;
	}

	public DiscoveryProgress getProgress() {
		if (progress != null) {
			return progress;
		} else {
			return null;
		}
	}

	/**
	 * This clears the static request id so the next startNewRequest finds no request in progress.
	 * A copy of the collected map is returned, so the discovery thread may still add to it.
	 */
	public HashMap<SnmpDevice, HashMap<String, SnmpInterface>> endDiscovery() {
		discovering = false;
		requestId = "";
		if (interfacesByDevice!=null) {
			synchronized (interfacesByDevice) {
				return new HashMap<SnmpDevice, HashMap<String, SnmpInterface>>(interfacesByDevice);
			}
		}
		return null;
	}

	/**
	 * Gets the list of interfaces on each device.
	 * 
	 * @param devices
	 * @throws Exception
	 */
	public HashMap<SnmpDevice, HashMap<String, SnmpInterface>> getInterfaces(
			List<SnmpDevice> devices) throws Exception {

		AppLogger.log("SNMPUtil : getInterfaces() called");

		HashMap<SnmpDevice, HashMap<String, SnmpInterface>> interfacesMap = new HashMap<SnmpDevice, HashMap<String, SnmpInterface>>();
		int i = 0;
		try {
			// ifIndex, ifName, ifSpeed, ifHighSpeed, ifAlias
			String[] oidlist = { "1.3.6.1.2.1.2.2.1.1",
					"1.3.6.1.2.1.31.1.1.1.1", "1.3.6.1.2.1.2.2.1.5",
					"1.3.6.1.2.1.31.1.1.1.15", "1.3.6.1.2.1.31.1.1.1.18" };

			List<String> metricNames = new ArrayList<String>();
			for (String oid : oidlist) {
				// An OID missing from the XML file gives a null variable and a
				// NullPointerException here, which the outer catch turns into an empty result map.
				metricNames.add(this.getVariableByOid(oid).getName());
			}

			boolean failed = false;

			for (SnmpDevice deviceInfo : devices) {
				AppLogger
						.log("SNMPUtil : getInterfaces - Gettting interfaces for : %s ",
								deviceInfo.getIpAddress());
				HashMap<String, List<MibVariable>> discoveredInterfacesByMetrics = new HashMap<String, List<MibVariable>>();
				// Reset per device so a failure on one device does not mark the next.
				failed = false;

				// Also sets this.target and this.version, which discover uses for this device.
				Target target = configureTarget(deviceInfo);
				for (String name : metricNames) {
					AppLogger
							.log("SNMPUtil : getInterfaces - Gettting inerfaces for metric : %s ",
									name);
					// Resolves the name back to its definition to read its collectionType from the
					// XML, which decides between GET and walk.
					MibVariable var = this.getVariableByName(name);
					String collectionType = var.getCollectionType();
					List<MibVariable> vars = new ArrayList<MibVariable>();
					vars.add(var);
					/*
					 * Get the values for the oid's.
					 */
					try {

						List<MibVariable> interfaceDataValues = discover(
								deviceInfo, vars, target, collectionType);
						// discover gives null when no data came back, as when the v3 engine ID
						// could not be discovered.
						if (interfaceDataValues == null) {
							// A null result is thrown as ProtocolException so it gets the same
							// connection-failure remark as a protocol error.
							throw new ProtocolException();
						}
						discoveredInterfacesByMetrics.put(name,
								interfaceDataValues);
						// On success the next metric is tried; the break below is reached only
						// after a catch, so the first failing metric stops the remaining metrics
						// of that device.
						continue;

					} catch (UnknownHostException e) {
						failed = true;
						deviceInfo
								.setRemark("IP address of the device could no be determined");
						AppLogger
								.trace(e,
										"SNMPUtil : getInterfaces() - IP address of"
												+ "the device could not be resolved for %s.",
										deviceInfo.getIpAddress());
					} catch (ProtocolException e) {
						failed = true;
						String remark = "Failed to connect to the device ";
						deviceInfo.setRemark(remark);
						AppLogger
								.trace(e,
										"SNMPUtil : getInterfaces() - Protocol exception. Failed to connect to the device %s.",
										deviceInfo.getIpAddress());
					} catch (IOException e) {
						failed = true;
						deviceInfo.setRemark(e.getMessage());
						AppLogger
								.trace(e,
										"SNMPUtil : getInterfaces() - IO Exception occured for %s .",
										deviceInfo.getIpAddress());
					} catch (Exception e) {
						failed = true;
						deviceInfo.setRemark(e.getMessage());
						AppLogger
								.trace(e,
										"SNMPUtil : getInterfaces() - Exception occured for %s .",
										deviceInfo.getIpAddress());
					}
					break;
				}
				// A failed device still appears in the result with an empty interface map, and its
				// remark holds the reason.
				if (failed) {
					interfacesMap.put(deviceInfo,
							new HashMap<String, SnmpInterface>());
				} else {
					// Clears a remark left by an earlier failed run.
					deviceInfo.setRemark("");
					List<MibVariable> ifIndexList = discoveredInterfacesByMetrics
							.get(metricNames.get(0));
					List<MibVariable> ifDescrList = discoveredInterfacesByMetrics
							.get(metricNames.get(1));
					List<MibVariable> ifSpeedList = discoveredInterfacesByMetrics
							.get(metricNames.get(2));
					List<MibVariable> ifMaxSpeedList = discoveredInterfacesByMetrics
							.get(metricNames.get(3));
					List<MibVariable> ifAliasList = discoveredInterfacesByMetrics
							.get(metricNames.get(4));

					HashMap<String, SnmpInterface> interfaces = new HashMap<String, SnmpInterface>();
					int j = 0;
					// Rows are paired by position: row j of each list is taken as the same
					// interface as row j of ifIndexList, so ifIndexList alone sets the interface
					// count, and a shorter list throws IndexOutOfBoundsException, which ends all
					// remaining devices through the outer catch.
					for (i = 0; i < ifIndexList.size(); i++) {
						SnmpInterface snmpInterface = new SnmpInterface();

						if (ifIndexList != null && ifIndexList.size() > 0) {
							MibVariable mibVariable = ifIndexList.get(j);

							snmpInterface.setIfIndex(mibVariable.getVariable()
									.toString());
						}

						if (ifAliasList != null && ifAliasList.size() > 0) {
							MibVariable mibVariable = ifAliasList.get(j);
							snmpInterface.setIfAlias(mibVariable.getVariable()
									.toString());
						}

						if (ifDescrList != null && ifDescrList.size() > 0) {
							MibVariable mibVariable = ifDescrList.get(j);
							snmpInterface.setInterfaceName(mibVariable
									.getVariable().toString());
						}
						if (ifSpeedList != null && ifSpeedList.size() > 0) {
							MibVariable mibVariable = ifSpeedList.get(j);
							long ifspeed = mibVariable.getVariable().toLong();
							// ifSpeed is in bit/s and is turned into kbit/s with integer division:
							// 100000000 becomes "100000" and 1500 becomes "1".
							ifspeed = ifspeed / 1000;
							snmpInterface.setIfSpeed(String.valueOf(ifspeed));
						}
						if (ifMaxSpeedList != null
								&& ifMaxSpeedList.size() > 0) {
							MibVariable mibVariable = ifMaxSpeedList.get(j);
							long ifMaxSpeed = mibVariable.getVariable()
									.toLong();
							// The high-speed value is in Mbit/s, so it is multiplied to kbit/s
							// like the ifSpeed above: 10 becomes "10000".
							ifMaxSpeed = ifMaxSpeed * 1000;
							snmpInterface.setMaxSpeed(String
									.valueOf(ifMaxSpeed));
						}
						// Interfaces are keyed by ifIndex text, so two rows with the same index
						// leave only the later one.
						interfaces.put(snmpInterface.getIfIndex(),
								snmpInterface);
						j++;
					}
					interfacesMap.put(deviceInfo, interfaces);
				}

			}
		} catch (Exception e) {
			AppLogger
					.log("Exception occured while retrieving interfaces !!!");
			AppLogger.trace(e, "Exception occured in getInerfaces ");
		}
		return interfacesMap;
	}

	/**
	 * Discover method collects the data for the given oids and returns
	 * MibVariable list with the values.
	 * 
	 * @throws Exception
	 */
	public List<MibVariable> discover(SnmpDevice deviceInfo,
			List<MibVariable> oids, Target target, String collectionType)
			throws IOException, Exception {

		AppLogger.log(
				"SNMPUtil : Discover - Initiating the discover for %s",
				deviceInfo.getIpAddress());
		ResponseEvent respEvent = null;
		MibVariable variable = null;
		List<MibVariable> collectedData = new ArrayList<MibVariable>();
		PDU pdu = null;

		AppLogger.log("SNMPUtil : Discover - SNMP version is %s", this.version);

		// The shared session must be listening before a send, or responses are not received.
		Snmp snmp = getSnmp();
		snmp.listen();

		// The branch follows the version of the last configureTarget call, not deviceInfo: v1 and
		// v2c use a plain PDU, v3 a ScopedPDU plus a USM user.
		switch (this.version) {
		case SnmpConstants.version1:
			pdu = new PDU();
			break;
		case SnmpConstants.version2c:
			pdu = new PDU();
			break;
		case SnmpConstants.version3:
			pdu = new ScopedPDU();
			AppLogger
					.log("SNMPUtil : Discover - Getting security info  for %s",
							deviceInfo.getIpAddress());

			SecurityInfo secinfo = deviceInfo.getSecurityInfo();
			// Returning null here makes getInterfaces report the device as a connection failure.
			if (secinfo == null || secinfo.getVersion().isEmpty()) {
				// could't get the security details for snmp v3.
				AppLogger
						.log("SNMPUtil : Discover - Invalid SNMP version 3 information for %s",
								deviceInfo.getIpAddress());
				return null;
			}
			String userName = secinfo.getUserName();
			OID authProtocol = null;
			OctetString privKey = null;
			int securityLevel = secinfo.getSecurityLevel();

			// An auth protocol other than SHA or MD5 leaves authProtocol null, so the user is
			// created without authentication.
			if (secinfo.getAuthProtocol().equalsIgnoreCase("SHA")) {
				authProtocol = AuthSHA.ID;
			} else if (secinfo.getAuthProtocol().equalsIgnoreCase("MD5")) {
				authProtocol = AuthMD5.ID;
			}
			String authPassword = secinfo.getAuthPassword().isEmpty() ? ""
					: secinfo.getAuthPassword();
			// An empty password gives a null key rather than an empty OctetString.
			OctetString authKey = authPassword.isEmpty() ? null
					: new OctetString(authPassword);

			OID privProtocol = null;
			// Likewise only AES (128-bit) and DES are recognised; any other value leaves privacy
			// off.
			if (secinfo.getPrivProtocol().equalsIgnoreCase("AES")) {
				privProtocol = PrivAES128.ID;
			} else if (secinfo.getPrivProtocol().equalsIgnoreCase("DES")) {
				privProtocol = PrivDES.ID;
			}
			String privPassword = secinfo.getPrivPassword().isEmpty() ? ""
					: secinfo.getPrivPassword();
			privKey = privPassword.isEmpty() ? null : new OctetString(
					privPassword);

			UsmUser usmuser = new UsmUser(new OctetString(userName),
					authProtocol, authKey, privProtocol, privKey);
			if (usmuser == null) {
				AppLogger
						.log("SNMPUtil : Discover - Failed to create USM user object with the SNMPv3 credentials provided for %s. ",
								deviceInfo.getIpAddress());
			}

			// v3 keys are localized per engine, so the agent's engine ID is fetched first, waiting
			// up to 1000 ms, from the address of the stored target.
			byte[] authoritativeEngineID = snmp
					.discoverAuthoritativeEngineID(this.target.getAddress(), 1000);
			if (authoritativeEngineID == null) {
				AppLogger
						.log("SNMPUtil : Discover - Authoritatitvw engine ID required for SNMPv3 request could not be discovered for the target :  %s !!!",
								deviceInfo.getIpAddress());
				return null;
			}
			if (snmp.getUSM() == null) {
				AppLogger
						.log("SNMPUtil : Discover - Failed to get user security model object for %s with %s username !!!",
								deviceInfo.getIpAddress(), userName);
				return null;
			}

			AppLogger
					.log("SNMPUtil : Discover - Before adding username %s to SNMP user security model ",
							userName);
			// The user is registered under both its name and this engine ID so the USM can match
			// it to the outgoing request.
			snmp.getUSM().addUser(new OctetString(userName),
					new OctetString(authoritativeEngineID), usmuser);
			AppLogger
					.log("SNMPUtil : Discover - After adding username %s to SNMP user security model ",
							userName);
			break;
		}

		pdu = createPdu(pdu, deviceInfo, oids, collectionType);
		// valueOf is case-sensitive, so "Scalar" or an empty string throws
		// IllegalArgumentException instead of choosing a branch.
		CollectionType type = CollectionType.valueOf(collectionType);

		switch (type) {
		case scalar:
			AppLogger.log("SNMPUtil : Discover - Collecting scalar data.");
			// send blocks until a reply arrives or the target's timeout and retries run out; a
			// null response means no reply came.
			respEvent = snmp.send(pdu, this.target);

			if (respEvent != null && respEvent.getResponse() != null) {
				List<? extends VariableBinding> vbs = respEvent.getResponse()
						.getVariableBindings();
				if (vbs == null) {
					return null;
				}
				AppLogger
						.log("SNMPUtil : Discover - Number of variables output : %s",
								vbs.size());
				for (VariableBinding vb : vbs) {
					variable = new MibVariable(vb);
					variable.load(CollectionType.scalar);
					collectedData.add(variable);
				}
			} else {
				AppLogger.error("SNMPUtil : Discover - Request timed out");
				return null;
			}
			break;
		case walk:
			AppLogger.log("SNMPUtil : Discover - Collecting walk data.");
			// A walk handles exactly one OID; with any other count the empty list is returned.
			if (oids.size() == 1) {
				collectedData = walkTree(oids.get(0));
			}
			break;
		}
		return collectedData;
	}

	/**
	 * Walks the tree for a defined variable.
	 * 
	 * @param variable
	 * @return List<MibVariable>
	 * @throws Exception
	 */
	public List<MibVariable> walkTree(MibVariable variable) throws IOException,
			Exception {

		// An empty OID gives null, which discover passes on to its caller.
		if (variable.getOID().isEmpty()) {
			return null;
		}
		AppLogger.log(
				"SNMPUtil : NavigateTree - Collecting walk dump for %s.",
				variable.getName());
		List<MibVariable> mibVariables = new ArrayList<MibVariable>();
		Snmp snmp = getSnmp();
		snmp.listen();

		MibVariable mibVariable = null;
		TreeUtils treeUtils = null;
		// SNMPv1 has no GETBULK, so it walks with GETNEXT. v2c and v3 use GETBULK.
		if (version == SnmpConstants.version1) {
			treeUtils = new TreeUtils(snmp, new DefaultPDUFactory(
					PDU.GETNEXT));
		} else {
			treeUtils = new TreeUtils(snmp, new DefaultPDUFactory(
					PDU.GETBULK));
		}
		// Walks the stored target, so it must have been configured for the same device as the
		// caller's deviceInfo.
		List<TreeEvent> events = treeUtils.getSubtree(target, new OID(
				variable.getOID()));
		AppLogger.log("SNMPUtil : NavigateTree - Found %s entries.",
				events.size());
		for (TreeEvent event : events) {
			// Events with STATUS_OK contribute their bindings. A timeout or an exception aborts the
			// whole walk with an exception. Any other status ends the walk and returns the rows
			// collected so far.
			if (event.getStatus() == TreeEvent.STATUS_OK) {
				for (VariableBinding vb : event.getVariableBindings()) {
					if (vb != null) {
						mibVariable = new MibVariable(vb);
						mibVariable.load(CollectionType.walk);
						mibVariables.add(mibVariable);
					}
				}
			} else if (event.getStatus() == TreeEvent.STATUS_TIMEOUT) {
				throw new Exception(
						"Connection request to this device timed out. ");
			} else if (event.getStatus() == TreeEvent.STATUS_EXCEPTION) {
				throw new Exception(
						"Exception occured while getting interfaces information. ");
			} else {
				break;
			}
		}
		AppLogger
				.log("SNMPUtil : NavigateTree - Returning the collected data. ");
		return mibVariables;
	}

	/**
	 * Collects the scalar data.
	 * 
	 * @throws Exception
	 */
	public HashMap<String, HashMap<String, MibVariable>> collectScalarData(
			SnmpDevice deviceInfo, List<MibVariable> variables)
			throws Exception {

		AppLogger.log("SNMPUtil : CollectScalarData - Collecting scalar data. ");
		CollectionType type = CollectionType.scalar;

		HashMap<String, HashMap<String, MibVariable>> deviceData = new HashMap<String, HashMap<String, MibVariable>>();
		try {
			Target target = this.configureTarget(deviceInfo);
			// All variables go out in one GET, so one timeout makes the whole call fail.
			List<MibVariable> vars = discover(deviceInfo, variables,
					target, type.toString());

			HashMap<String, MibVariable> map = new HashMap<String, MibVariable>();
			// Every metric name points to the same map, which holds all returned variables: for A
			// and B the result is {A: {A, B}, B: {A, B}}; a null result list throws
			// NullPointerException here and is rethrown below.
			for (MibVariable var : vars) {
				map.put(var.getName(), var);
				if (vars != null && !map.isEmpty() && map.size() > 0) {
					deviceData.put(var.getName(), map);
				}
			}
			AppLogger
					.log("SNMPUtil : CollectScalarData - Collected scalar data for %s metrics for %s ",
							deviceData.keySet().size(),deviceInfo.getIpAddress());
		} catch (Exception e) {
			AppLogger.error("Failed to retrieve scalar data for device %s",
					deviceInfo.getIpAddress());
			AppLogger.trace(e, "Failed to retrieve scalar data for device %s",
					deviceInfo.getIpAddress());
			// Logged and rethrown, so callers still see the original exception.
			throw e;
		}

		return deviceData;
	}

	/**
	 * Collect the WALK data.
	 * 
	 * @param deviceInfo
	 * @param variables
	 * @throws Exception
	 */
	public HashMap<String, HashMap<String, MibVariable>> collectWalkData(
			SnmpDevice deviceInfo, List<MibVariable> variables)
			throws Exception {

		AppLogger.log("SNMPUtil : CollectWalkData - Collecting walk data. ");
		CollectionType type = CollectionType.walk;
		// One target serves all variables, since each walk is for the same device.
		Target target = this.configureTarget(deviceInfo);

		for (MibVariable var : variables) {
			try {
				String key = var.getName();
				List<MibVariable> vars = new ArrayList<MibVariable>();
				vars.add(var);
				// A null result from discover makes the loop below throw NullPointerException,
				// which the catch logs and rethrows; the NODATA branch is reached only for an
				// empty list.
				vars = discover(deviceInfo, vars, target, type.toString());
				HashMap<String, MibVariable> map = new HashMap<String, MibVariable>();
				for (MibVariable value : vars) {
					// Keys are the full instance OIDs returned by the walk, which end in the row
					// index that reformatCollectedData matches.
					map.put(value.getOID(), value);
				}
				if (vars != null && !map.isEmpty() && map.size() > 0) {
					walkData.put(key, map);
				} else {
					// A walk with no rows still gets an entry, with a NODATA placeholder that
					// reformatCollectedData keeps for the metric.
					map.put("NODATA", new MibVariable());
					walkData.put(key, map);
				}
			} catch (Exception e) {
				AppLogger.error("Failed to retrieve data for %s for device %s",
						var.getName(), deviceInfo.getIpAddress());
				AppLogger.trace(e,
						"Failed to retrieve data for %s for device %s",
						var.getName(), deviceInfo.getIpAddress());
				// Rethrowing stops the loop, so variables after the failing one are not walked.
				throw e;
			}
		}

		// This closes the shared session once all walks for this device are done; the next
		// discover listens again. With no variables no session was opened.
		if (snmp != null)
			snmp.close();
		AppLogger
				.log("SNMPUtil : CollectWalkData - Data collected for %s metrics for device .",
						walkData.keySet().size(),deviceInfo.getIpAddress());

		// All of walkData is passed, but reformatCollectedData reads only the metrics named in
		// variables.
		return reformatCollectedData(walkData, deviceInfo, variables);
	}

	/**
	 * Collected data will have IndexId added to the oid key. Remove IndexId key
	 * and map the interface to respective metric set.
	 * 
	 * @param collectedData
	 * @param deviceInfo
	 * @param variables
	 */
	private HashMap<String, HashMap<String, MibVariable>> reformatCollectedData(
			HashMap<String, HashMap<String, MibVariable>> collectedData,
			SnmpDevice deviceInfo, List<MibVariable> variables) {

		AppLogger
				.log("SNMPUtil : ReformatCollectedData - Modify to fit config format. ");
		HashMap<String, HashMap<String, MibVariable>> formattedCollectedData = new HashMap<String, HashMap<String, MibVariable>>();
		// Only indexes of interfaces already stored on the device are kept; rows for any other
		// index are dropped.
		List<String> ifindexes = new ArrayList<String>();
		for (SnmpInterface iface : deviceInfo.getInterfaces()) {
			ifindexes.add(iface.getIfIndex());
		}

		AppLogger
				.log("SNMPUtil : ReformatCollectedData - Created map for interface-ifIndex mapping");
		for (MibVariable var : variables) {
			String metricName = var.getName();
			HashMap<String, MibVariable> values = collectedData
					.get(metricName);
			// Metrics with no collected map are left out of the result.
			if (values == null || values.isEmpty()) {
				continue;
			}
			Iterator<String> valuesIterator = values.keySet().iterator();
			while (valuesIterator.hasNext()) {
				String ifindex = "";
				String value = valuesIterator.next();

				HashMap<String, MibVariable> interfaceDataHashmap = new HashMap<String, MibVariable>();
				// The placeholder maps to the variable definition itself, as no value exists.
				if (value.startsWith("NODATA")) {
					interfaceDataHashmap.put("NODATA", var);
					formattedCollectedData.put(metricName,
							interfaceDataHashmap);
				}

				boolean matchingIndexFound = false;

				for (String index : ifindexes) {
					// The text after the last dot is the row index: key "1.3.6.1.2.1.2.2.1.10.3"
					// gives "3", which matches ifIndex "3" case-insensitively.
					if (value.substring(value.lastIndexOf(".") + 1,
							value.length()).equalsIgnoreCase(index)) {
						ifindex = index;
						matchingIndexFound = true;
						break;
					}
				}

				// Reuses the metric's map from earlier rows so each row adds to it instead of
				// replacing it.
				if (formattedCollectedData.containsKey(metricName)) {
					interfaceDataHashmap = formattedCollectedData
							.get(metricName);
				}
				if (matchingIndexFound && values.containsKey(value)) {

					interfaceDataHashmap.put(ifindex, values.get(value));
					formattedCollectedData
							.put(metricName, interfaceDataHashmap);
				}
			}
		}
		
		// For interfaces not flagged as 32-bit counters, the 64-bit value replaces the
		// ifInOctetsPs entry for that index, and the HC metric is then removed from the result;
		// ifInOctetsPs must be present, since a null map here throws NullPointerException on put.
		if(formattedCollectedData.containsKey("ifHCInOctetsPs")){
			HashMap<String , MibVariable> hcinPsMap = formattedCollectedData.get("ifHCInOctetsPs");
			for(String ifIndex:hcinPsMap.keySet()){
				SnmpInterface iface = deviceInfo.getInterfaceFromInterfaceIndex(ifIndex);
				if(iface!=null){
					if(!(iface.getCounterType32())){
						HashMap<String, MibVariable> inPsMap = formattedCollectedData.get("ifInOctetsPs");
						inPsMap.put(ifIndex, hcinPsMap.get(ifIndex));					
					}
				}
			}
			formattedCollectedData.remove("ifHCInOctetsPs");
		}
		
		// The same substitution for outbound octets, which needs ifOutOctetsPs to be present in
		// the result.
		if(formattedCollectedData.containsKey("ifHCOutOctetsPs")){
			HashMap<String , MibVariable> hcOutPsMap = formattedCollectedData.get("ifHCOutOctetsPs");
			for(String ifIndex:hcOutPsMap.keySet()){
				SnmpInterface iface = deviceInfo.getInterfaceFromInterfaceIndex(ifIndex);
				if(iface!=null){
					if(!(iface.getCounterType32())){
						HashMap<String, MibVariable> outPsMap = formattedCollectedData.get("ifOutOctetsPs");
						outPsMap.put(ifIndex, hcOutPsMap.get(ifIndex));					
					}
				}
			}
			formattedCollectedData.remove("ifHCOutOctetsPs");
		}

		AppLogger
				.log("SNMPUtil : ReformatCollectedData - Done with reformating. Returning ");
		return formattedCollectedData;
	}

	/**
	 * This method will create the PDU based on the collectionType and oids.
	 * 
	 * @param pdu
	 * @param deviceInfo
	 * @param oids
	 * @param collectionType
	 */
	private PDU createPdu(PDU pdu, SnmpDevice deviceInfo,
			List<MibVariable> oids, String collectionType) {

		AppLogger.log(
				"SNMPUtil : createPDU - Device %s , Collection type %s ",
				deviceInfo.getIpAddress(), collectionType);

		CollectionType type = CollectionType.valueOf(collectionType);
		switch (type) {
		case scalar:
			for (MibVariable oid : oids) {
				pdu.add(new VariableBinding(new OID(oid.getOID())));
			}
			// All scalar variables are fetched in one GET request.
			pdu.setType(PDU.GET);
			break;
		case walk:
			// Only the first OID is added for a walk, and no type is set here.
			pdu.add(new VariableBinding(new OID(oids.get(0).getOID())));
			break;
		}
		AppLogger
				.log("SNMPUtil : createPDU - PDU created and returning PDU");
		return pdu;
	}

	/**
	 * Set the target for version 1.
	 * 
	 * @param address
	 * @param port
	 * @param community
	 * @param timeOut
	 * @param retries
	 */
	private Target createV1Target(String address, String port,
			String community, int timeOut, int retries) {
		AppLogger.log(
				"SNMPUtil : setv1Target - Address %s, Port %s",
				address, port);
		Target target = null;

		CommunityTarget commTarget = new CommunityTarget();
		// UdpAddress parses "host/port".
		commTarget.setAddress(new UdpAddress(address + "/" + port));
		commTarget.setCommunity(new OctetString(community));
		commTarget.setRetries(retries);
		commTarget.setVersion(SnmpConstants.version1);
		// The device timeout is in seconds and snmp4j expects milliseconds: 5 becomes 5000.
		commTarget.setTimeout(timeOut * 1000);

		target = commTarget;
		AppLogger
				.log("SNMPUtil : setv1Target - Target created and returning");
		return target;
	}

	/**
	 * Set the target for version 2c.
	 * 
	 * @param address
	 * @param port
	 * @param community
	 * @param timeOut
	 * @param retries
	 */
	private Target createV2Target(String address, String port,
			String community, int timeOut, int retries) {
		AppLogger.log(
				"SNMPUtil : setv2Target - Address %s, Port %s",
				address, port);
		Target target = null;
		CommunityTarget commTarget = new CommunityTarget();
		commTarget.setAddress(new UdpAddress(address + "/" + port));
		commTarget.setCommunity(new OctetString(community));
		commTarget.setVersion(SnmpConstants.version2c);
		commTarget.setRetries(retries);
		commTarget.setTimeout(timeOut * 1000);

		target = commTarget;
		AppLogger
				.log("SNMPUtil : setv2Target - Target created and returning");
		return target;
	}

	private Target createV3Target(String address, String port,
			String securityName, int securityLevel, int timeOut, int retries) {
		AppLogger.log(
				"SNMPUtil : setv3Target - Address %s, Port %s, securityName %s, SecurityLevel %s",
				address, port, securityName, securityLevel);

		Target target = null;
		UserTarget userTarget = new UserTarget();
		userTarget.setAddress(new UdpAddress(address + "/" + port));
		// This must equal the user name that discover adds to the USM, or the agent's reply cannot
		// be matched to a user.
		userTarget.setSecurityName(new OctetString(securityName));
		userTarget.setVersion(SnmpConstants.version3);
		userTarget.setSecurityLevel(securityLevel);
		userTarget.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);
		userTarget.setTimeout(timeOut * 1000);
		userTarget.setRetries(retries);

		target = userTarget;
		AppLogger
				.log("SNMPUtil : setv3Target - Target created and returning");
		return target;
	}

	public Map<String, List<MibVariable>> readVariablesFromXml() {

		// Once loaded, the cached map is returned and the file is not read again; a missing file
		// or an empty result returns null, so the next call tries again.
		if (!variablesByType.isEmpty() && variablesByType.size() > 0) {
			return variablesByType;
		}

		// The file path is always built from APP_HOME, under conf/probe.
		String filepath = AppConstants.APP_HOME + File.separator + "conf"
				+ File.separator + "probe" + File.separator
				+ "NetworkProbeVariables.xml";
		File file = new File(filepath);
		if (!file.exists()) {
			AppLogger
					.log("SNMPUtil : readVariablesFromXML - File does not exist !!!");
			return null;
		}

		Document doc = XmlUtils.loadDocument(file);
		if (doc == null) {
			AppLogger.log("SNMPUtil : readVariablesFromXML - Failed to load file.");
			return null;
		}
		
		NodeList info = doc.getElementsByTagName("Variable");
		if (info == null || info.getLength() == 0) {
			AppLogger
					.log("SNMPUtil : readVariablesFromXML - No variables found. Skipping file reading. ");
			return null;
		}

		MibVariable var = null;
		for (int inc = 0; inc < info.getLength(); inc++) {
			Node node = info.item(inc);
			if (node instanceof Element) {
				Element ctrl = (Element) node;
				// Each getValue call supplies the value used when the element lacks the child,
				// such as an empty type.
				String type = XmlUtils.getValue(ctrl, "type", "");

				var = new MibVariable();
				var.setOID(XmlUtils.getValue(ctrl, "OID", ""));
				var.setType(type);
				var.setName(XmlUtils.getValue(ctrl, "name", ""));
				var.setDisplayName(XmlUtils.getValue(ctrl, "displayName", ""));
				var.setConversionFactor(XmlUtils.getValue(ctrl, "aggMetric", ""));
				// Definitions without a collection type default to scalar, so they are fetched
				// with a GET.
				var.setCollectionType(XmlUtils.getValue(ctrl, "collectionType",
						"scalar"));
				var.setUnits(XmlUtils.getValue(ctrl, "unit", ""));
				// The num and den values are stored as the low and high thresholds.
				var.setLowThreshold(XmlUtils.getValue(ctrl, "num", ""));
				var.setHighThreshold(XmlUtils.getValue(ctrl, "den", ""));
				variables.add(var);

				List<MibVariable> list = new ArrayList<MibVariable>();
				// Appends to the existing group for this type or starts a new one.
				if (variablesByType.get(type) != null) {
					list = variablesByType.get(type);
				}
				list.add(var);
				variablesByType.put(type, list);
			}
		}
		return variablesByType;
	}

	/**
	 * @param oid
	 */
	public MibVariable getVariableByOid(String oid) {
		// Loads the XML on first use; if loading fails, the list stays empty and null is returned.
		if (variablesByType == null || variablesByType.isEmpty()) {
			readVariablesFromXml();
		}

		for (MibVariable var : variables) {
			// The comparison ignores case, and the first definition with the OID wins.
			if (var.getOID().equalsIgnoreCase(oid)) {
				return var;
			}
		}
		AppLogger
				.log("SNMPUtil : getVariableByOID - returning null");
		return null;
	}

	/**
	 * @param name
	 */
	public MibVariable getVariableByName(String name) {
		if (variablesByType == null || variablesByType.isEmpty()) {
			readVariablesFromXml();
		}

		for (MibVariable var : variables) {
			// Name matching also ignores case, and the first definition with the name wins.
			if (var.getName().equalsIgnoreCase(name)) {
				return var;
			}
		}
		AppLogger
				.log("SNMPUtil : getVariableByOID - returning null");
		return null;
	}

	/**
	 * Get the list of variables for the type mentioned.
	 * 
	 * @param type
	 * @return List<MibVariable>
	 */
	public List<MibVariable> getVariablesByCollectionType(String type,
			String collectionType) {
		// An empty type returns null before the XML is touched.
		if (type.isEmpty()) {
			return null;
		}
		AppLogger
				.log("SNMPUtil : getVariableFromXMLByCollectionType - Type %s , Collectiontype %s ",
						type, collectionType);
		if (variablesByType == null || variablesByType.isEmpty()) {
			readVariablesFromXml();
		}

		AppLogger
				.log("SNMPUtil : getVariableFromXMLByCollectionType - Getting the variables from xml map.");
		// type is the key into variablesByType, which groups the variables by their type values.
		// An empty collectionType returns that whole group unfiltered.
		List<MibVariable> mibVariables = variablesByType.get(type);
		if (collectionType.isEmpty()) {
			return mibVariables;
		}
		mibVariables = variablesByType.get(type);
		List<MibVariable> mibVariablesByType = new ArrayList<MibVariable>();

		String variableCollectionType = "";
		// A type that has no group gives a null list and a NullPointerException here.
		for (MibVariable var : mibVariables) {
			variableCollectionType = var.getCollectionType();
			// The filter ignores case, so "Walk" matches definitions marked "walk".
			if (variableCollectionType.equalsIgnoreCase(collectionType)) {
				mibVariablesByType.add(var);
			}
		}

		AppLogger
				.log("SNMPUtil : getVariableFromXMLByCollectionType - returning  %s variables from xml map. ",
						mibVariablesByType.size());
		return mibVariablesByType;
	}

	public static String getRequestId() {
		return requestId;
	}
	
	
	
	public static void startNewRequest(){
		AppLogger.log("Setting request ID");
			
		if(!StringUtils.isEmpty(requestId)){
			//Request from previous session is in progress. Try to kill it
			AppLogger.log("Forcefully shutting down the previous discovery request ");
		}
		
		// The new ID is in place before the old pool is stopped.
		requestId = UUID.randomUUID().toString();
		
		if (executorService!=null) {
			// shutdownNow interrupts the running discovery tasks, and the wait is capped at one
			// second; tasks still running after that are not waited for.
			executorService.shutdownNow();			
			try {
				executorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				AppLogger.trace(e, "Interrupted while waiting for previous request threads to close");
			}
			
		}
		AppLogger.log("RequestID generated is : " + requestId);
	}
	public static void setVariablesFile(String file) {
		variablesFile = file;
	}

}
