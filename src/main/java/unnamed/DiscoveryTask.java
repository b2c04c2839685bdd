/*
 * Discovers the network interfaces of one SNMP device and runs as a Callable whose call delegates
 * to discover. discover opens a UDP SNMP session, sets up the SNMPv3 user when the version needs
 * it, and walks each requested OID subtree through walkTree. It then joins the ifIndex, ifName,
 * ifSpeed, ifHighSpeed and ifAlias walks into SnmpInterface objects keyed by interface index.
 * Outcome details go onto the device itself: remark, discovery status, message and interface
 * count. The result is a one-entry map from the device to its interfaces, with an empty interface
 * map when anything failed. The walkResults, failed and done fields are never reset.
 */
package unnamed;

import com.cs.probe.network.SnmpDevice;

import java.io.IOException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public class DiscoveryTask implements Callable
    
{  
    /**
     * The device being discovered; discover also writes its remark, status, message and interface
     * count.
     */
    private SnmpDevice device;
    /**
     * Set by any caught exception or a failed SNMPv3 setup; once true, discover returns an empty
     * interface map.
     */
    private boolean failed;
    /**
     * Walked in list order. If none is named "ifIndex", discover returns null instead of a map.
     */
    private List<MibVariable> oids;
    /**
     * For version 3 it must be a UserTarget, because configureSecurity casts it to set the engine
     * ID.
     */
    private  Target target;
    /**
     * Walk output keyed by MibVariable name; the entry is null when that variable's OID was empty.
     */
    private HashMap<String,List<MibVariable>> walkResults = new HashMap<String,List<MibVariable>>();
    /**
     * Filled once per run with the single device and its interfaces.
     */
    HashMap<SnmpDevice, HashMap<String, SnmpInterface>> interfacesByDevice = new HashMap<SnmpDevice, HashMap<String, SnmpInterface>>(); //Interfaces by index, per device
    /**
     * Compared against the SnmpConstants version1, version2c and version3 values.
     */
    private int snmpVersion;
    /**
     * Set when discover ends on the failure or success path, and earlier when the SNMPv3 engine ID
     * or USM cannot be obtained.
     */
    private boolean done = false;
    /**
     * Opened in discover and closed before the results are built. configureSecurity and walkTree
     * use it, so they work only inside discover.
     */
    private Snmp snmp = null;

    /**
     * Only stores the arguments; no network traffic happens until discover.
     */
    public DiscoveryTask(SnmpDevice device,List<MibVariable> oids,Target target, int snmpVersion )
    {
        this.device = device;
        this.oids = oids;
        this.target = target;
        this.snmpVersion = snmpVersion;
        
     }
    
    public boolean isDone()
    {
        return done;
    }

    public HashMap<SnmpDevice, HashMap<String, SnmpInterface>> discover() throws Exception
    {
        try
        {
            // listen must run before any request, because replies arrive through this UDP
            // transport.
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
            // Returns false only when the SNMPv3 security info is missing or has an empty version.
            // Engine ID and USM failures throw instead and land in the catches below.
            boolean configured = configureSecurity();
            if(configured)
            {
                // A failing walk throws, which skips the remaining OIDs.
                for(MibVariable mibVariable:oids)
                {
                   List<MibVariable> response = walkTree(mibVariable);
                   walkResults.put(mibVariable.getName(), response);
                }
            }
            else
            {
                failed = true;
            }
        }
        catch (UnknownHostException ex)
        {
            device.setRemark("IP address of the device could no be determined");
            failed = true;
            AppLogger.trace(ex,"SnmpDiscoverInterface : getInterfaces() - IP address ofthe device could not be resolved for %s.",device.getIpAddress());
        }
        catch (ProtocolException ex)
        {
            String message="Failed to connect to the device ";
            failed = true;
            device.setRemark(message);
            AppLogger.trace(ex,"SnmpDiscoverInterface : getInterfaces() - Protocol exception. Failed to connect to the device %s.",device.getIpAddress());
        }
        catch (IOException e)
        {
            failed = true;
            device.setRemark(e.getMessage());
            AppLogger.trace(e,"SnmpDiscoverInterface : getInterfaces() - IO Exception occured for %s ." ,device.getIpAddress());
        }
        catch (Exception ex)
        {
            failed = true;
            device.setRemark(ex.getMessage());
           AppLogger.trace(ex,"SnmpDiscoverInterface : getInterfaces() - Exception occured for %s ." ,device.getIpAddress());
        }
        catch (Throwable th)
        {
            failed = true;
            device.setRemark(th.getMessage());
            AppLogger.trace(th,"SnmpDiscoverInterface : getInterfaces() - Exception occured for %s ." ,device.getIpAddress());
        }
        // Reached on every path, since the catches above take every Throwable.
        if(snmp != null)
            snmp.close();
        // The message copies whatever remark the catch set. When configureSecurity returned false,
        // the remark is left as it was.
        if(failed)
        {
            interfacesByDevice.put(device,new HashMap<String,SnmpInterface>());
            done = true;
            device.setInterfacesDiscStatus("Failed");
            device.setInterfacesDiscMessage(device.getRemark());
            return interfacesByDevice;
        }
        // Clears any remark left by an earlier failure.
        device.setRemark("");
        
        //Interface data collected from the device
        List<MibVariable> ifIndexes = walkResults.get("ifIndex");
        // Each lookup is null when that name was not in the OID list or its OID was empty.
        List<MibVariable> ifNames = walkResults.get("ifName");
        List<MibVariable> ifSpeeds = walkResults.get("ifSpeed");
        List<MibVariable> ifHighSpeeds = walkResults.get("ifHighSpeed");
        List<MibVariable> ifAliases = walkResults.get("ifAlias");
        
        //Interface name, speed, alias and high speed mapped by interface index
        
        HashMap<String, Variable> ifNameVariables = mapVariablesByIndex(ifNames);
        // mapVariablesByIndex returns an empty map for null or empty input, so the lookups below
        // never see null maps.
        HashMap<String, Variable> ifSpeedVariables = mapVariablesByIndex(ifSpeeds);
        HashMap<String, Variable> ifAliasVariables = mapVariablesByIndex(ifAliases);
        HashMap<String, Variable> ifHighSpeedVariables = mapVariablesByIndex(ifHighSpeeds);
        
        // Logs the index sets each table produced, for comparing tables whose rows don't line up.
        AppLogger.log("ifName indexes :"+ifNameVariables.keySet().toString());
        AppLogger.log("ifSpeed indexes :"+ifSpeedVariables.keySet().toString());
        AppLogger.log("ifAlias indexes :"+ifAliasVariables.keySet().toString());
        AppLogger.log("ifHighSpeed indexes :"+ifHighSpeedVariables.keySet().toString());
        
        
        HashMap<String, SnmpInterface> interfaces = new HashMap<String, SnmpInterface>();
        // Without an ifIndex walk, discover returns null. The device status is left unset and done
        // stays false.
        if (ifIndexes == null)
        {
            return null;
        }
        // Builds one interface per walked ifIndex row. The key is the row's value as a string (for
        // example "3"), which is then matched against the index keys of the other tables.
        for (int i = 0; i < ifIndexes.size(); i++)
        {
            SnmpInterface iface = new SnmpInterface();
            String ifIndex = ifIndexes.get(i).getVariable().toString();
            iface.setIfIndex(ifIndex);
            // The alias is set only when the alias walk returned rows. An index missing from a
            // non-empty walk gets "", and with no rows the field keeps its default of "".
            if (ifAliases != null && ifAliases.size() > 0)
            {
                if(ifAliasVariables.keySet().contains(ifIndex))
                {
                    iface.setIfAlias(ifAliasVariables.get(ifIndex).toString());
                }
                else
                {
                    iface.setIfAlias("");
                }
            }
            // Same rule as the alias: "" for an index missing from a non-empty walk, and no change
            // when the walk is empty.
            if (ifNames != null && ifNames.size() > 0)
            {
                if(ifNameVariables.keySet().contains(ifIndex))
                {
                    iface.setInterfaceName(ifNameVariables.get(ifIndex).toString());
                }
                else
                {
                    iface.setInterfaceName("");
                }
            }
            if (ifSpeeds != null && ifSpeeds.size() > 0)
            {
                if(ifSpeedVariables.keySet().contains(ifIndex))
                {
                    // ifSpeed is in bit/s and is divided with integer division to kbit/s. For
                    // example, 100000000 becomes "100000", and 1500 becomes "1".
                    iface.setIfSpeed(String.valueOf(ifSpeedVariables.get(ifIndex).toLong()/1000));
                }
                else
                {
                    iface.setIfSpeed("0");
                }  
            }
            // When the ifHighSpeed walk is empty, maxSpeed is never set and stays null.
            if (ifHighSpeeds != null && ifHighSpeeds.size() > 0)
            {
                if(ifHighSpeedVariables.keySet().contains(ifIndex))
                {
                    // ifHighSpeed is in Mbit/s, so it is multiplied to kbit/s like ifSpeed above:
                    // 10 becomes "10000".
                    iface.setMaxSpeed(String.valueOf(ifHighSpeedVariables.get(ifIndex).toLong()*1000));
                }
                else
                {
                    iface.setMaxSpeed("0");
                }
                
            }
            // A repeated index value replaces the earlier interface under the same key.
            interfaces.put(iface.getIfIndex(), iface);
        }
        
        
        device.setInterfacesDiscStatus("Succeeded");
        // The count is the number of walked ifIndex rows, stored as a string.
        device.setNumInterfacesDiscovered(String.valueOf(ifIndexes.size()));
        interfacesByDevice.put(device, interfaces);
        done = true;
        return interfacesByDevice;
    }
   
    /**
     * Only version 3 needs setup. Versions 1 and 2c, and any other value, return true with nothing
     * changed.
     */
    private boolean configureSecurity() throws Exception, Throwable
    {
        switch (snmpVersion)
            {
                case SnmpConstants.version1:
                case SnmpConstants.version2c:
                   
                    break;
                case SnmpConstants.version3:
                    AppLogger.log("SnmpDiscoverInterface : Discover - Getting security info  for %s", device.getIpAddress());
                    // Missing info, or info with an empty version, returns false, which discover
                    // treats as a failure.
                    SecurityInfo si = device.getSecurityInfo();
                    if (si == null || si.getVersion().isEmpty())
                    {
                        AppLogger.log("SnmpDiscoverInterface : Discover - Invalid SNMP version 3 information for %s", device.getIpAddress());
                        return false;
                    }
                    OID authProtocol = null;
                    OctetString authPassPhrase = null;
                    OID privacyProtocol = null;
                    OctetString privPassPhrase = null;
                    String userName = si.getUserName();
                    String securityName = si.getSecurityName();
                    // An empty security name falls back to the user name.
                    if (StringUtils.isEmpty(securityName))
                    {
                        securityName = userName;
                    }
                    si.getSecurityLevel();
                    // Matched case-insensitively. Anything but "SHA" or "MD5" leaves authProtocol
                    // null, so the user gets no authentication protocol.
                    String authProt = si.getAuthProtocol();
                    if (authProt.equalsIgnoreCase("SHA"))
                    {
                        authProtocol = AuthSHA.ID;
                    }
                    else if (authProt.equalsIgnoreCase("MD5"))
                    {
                        authProtocol = AuthMD5.ID;
                    }
                    // getAuthPassword returns decrypted text, or "" when nothing is stored or
                    // decryption fails. An empty password becomes a null passphrase.
                    String authPass = si.getAuthPassword().isEmpty() ? "" : si.getAuthPassword();
                    authPassPhrase = authPass.isEmpty() ? null : new OctetString(authPass);
                    String priProt = si.getPrivProtocol();
                    // Matched case-insensitively: "AES" selects AES-128, "DES" selects DES, and
                    // anything else leaves privacy off.
                    if (priProt.equalsIgnoreCase("AES"))
                    {
                        privacyProtocol = PrivAES128.ID;
                    }
                    else if (priProt.equalsIgnoreCase("DES"))
                    {
                        privacyProtocol = PrivDES.ID;
                    }
                    String priPass = si.getPrivPassword().isEmpty() ? "" : si.getPrivPassword();
                    privPassPhrase = priPass.isEmpty() ? null : new OctetString(priPass);
                    UsmUser user = new UsmUser(new OctetString(securityName), authProtocol, authPassPhrase, privacyProtocol, privPassPhrase);
                    if (user == null)
                    {
                        AppLogger.log("SnmpDiscoverInterface : Discover - Failed to create USM user object with the SNMPv3 credentials provided for %s. ", device.getIpAddress());
                        throw new Exception("Failed to create USM user object with the SNMPv3 credentials provided");
                    }
                    // The engine-ID discovery needs a USM registered in SNMP4J's SecurityModels.
                    SnmpUtil.registerUsm();
                    // Waits up to 10000 ms. If both attempts return null, failed and done are set
                    // and the exception ends discovery.
                    byte[] engineId = snmp.discoverAuthoritativeEngineID(target.getAddress(), 10000);
                    if (engineId == null) {
                        AppLogger.log("SnmpDiscoverInterface : Discover - Authoritatitve engine ID required for SNMPv3 request could not be discovered for the target :  %s !!!", device.getIpAddress());
                        // Second and last attempt
                        engineId = snmp.discoverAuthoritativeEngineID(target.getAddress(), 10000);
                        if (engineId == null) {
                            failed = true;
                            done = true;
                            throw new Exception("Failed to discover authoritative engine ID or connection timed out.");
                        }
                    }
                    // The engine ID bytes become a String only for the log line below.
                    String authEngine = new String(engineId);
                    ((UserTarget) target).setAuthoritativeEngineID(engineId);
                    AppLogger.log("SnmpDiscoverInterface : Discover - Authoritatitve engine ID : %s for the target :  %s ", authEngine, device.getIpAddress());
                    if (snmp.getUSM() == null) {
                        AppLogger.log("SnmpDiscoverInterface : Discover - Failed to get user security model object for %s with %s username !!!", device.getIpAddress(), userName);
                        failed = true;
                        done = true;
                        throw new Exception("Failed to get user security model");
                    }
                    // The entry is keyed by user name plus the discovered engine ID, while the
                    // UsmUser carries the security name. The two are equal only when the security
                    // name was empty or matched the user name.
                    snmp.getUSM().addUser(new OctetString(userName), new OctetString(engineId), user);
                    AppLogger.log("SnmpDiscoverInterface : Discover - After adding username %s to SNMP user security model ", userName);
                    break;
            }
        // Reached for versions 1 and 2c, for a completed version 3 setup, and for any other
        // version value.
        return true;
    }

    public List<MibVariable> walkTree(MibVariable mibVariable)  throws  IOException, Exception, Throwable
    {
        // An empty OID returns null, which discover stores and later treats like a table with no
        // rows.
        if (mibVariable.getOID().isEmpty())
        {
            return null;
        }
        AppLogger.log("SnmpDiscoverInterface : NavigateTree - Collecting walk dump for %s.", mibVariable.getName());
        List<MibVariable> result = new ArrayList<MibVariable>();
         
         TreeUtils treeUtil = null;
        // Version 1 walks with GETNEXT; every other version uses GETBULK.
        if (snmpVersion == SnmpConstants.version1)
        {
            treeUtil = new TreeUtils(snmp, new DefaultPDUFactory(PDU.GETNEXT));
        }
        else
        {
            treeUtil = new TreeUtils(snmp, new DefaultPDUFactory(PDU.GETBULK));
        }
        AppLogger.log("SnmpDiscoverInterface : NavigateTree - Request sent to device : %s", device.getIpAddress());
        // getSubtree blocks until the walk ends and returns the events, each holding a batch of
        // variable bindings.
        List<TreeEvent> events = treeUtil.getSubtree(target, new OID(mibVariable.getOID()));
        AppLogger.log("SnmpDiscoverInterface : NavigateTree - Response received for device : %s", device.getIpAddress());
        AppLogger.log("SnmpDiscoverInterface : NavigateTree - Found %s entries.", events.size());
        // The first event that isn't OK throws and discards the rows collected so far. A timeout
        // or exception status becomes an Exception, and any other status a plain Throwable.
        for(TreeEvent event:events)
        {
            if(event.getStatus()==TreeEvent.STATUS_OK)
            {
                for(VariableBinding vb:event.getVariableBindings())
                {
                    if(vb!=null)
                    {
                        MibVariable item = new MibVariable(vb);
                        // Each binding is wrapped and loaded as walk data before being kept.
                        item.load(CollectionType.walk);
                        result.add(item);
                    }
                }
            }
            else if(event.getStatus()==TreeEvent.STATUS_TIMEOUT)
            {
                throw new Exception("Connection request to this device timed out. ");
            }
            else if(event.getStatus()==TreeEvent.STATUS_EXCEPTION)
            {
                throw new Exception("Exception occured while getting interfaces information. "+event.getException());
            }
            else{
                throw new Throwable("Failed to get proper response");
            }
        }
        AppLogger.log("SnmpDiscoverInterface : NavigateTree - Returning the collected data. ");
        return result;
  }
    
    /**
     * Maps each row's interface index (from MibVariable.getIfIndex) to its value. A later row with
     * the same index overwrites the earlier one, and null or empty input yields an empty map.
     */
    private HashMap<String, Variable> mapVariablesByIndex(List<MibVariable> variables)
	{
		HashMap<String, Variable> result = new HashMap<String, Variable>();
		if(variables !=null && variables.size()>0 )
		{
			for(int i=0;i<variables.size();i++)
			{
				result.put(variables.get(i).getIfIndex(),variables.get(i).getVariable());
			}
		}
		return result;
	}

    /**
     * Lets an executor run the discovery. It returns discover's map, or null when no ifIndex walk
     * exists.
     */
    @Override
    public Object call() throws Exception
    {
       return discover();
    }
}
