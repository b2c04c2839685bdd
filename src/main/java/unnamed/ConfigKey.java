/*
 * Maps each configuration setting to the string key it is read through getValue, covering SNMP
 * credentials, device address, polling settings and interface lists. The values of
 * SNMP_VERSION_v1, SNMP_VERSION_v1v2c and SNMP_VERSION_v3 are the version names "v1", "v2c" and
 * "v3". The interface keys end in a dot. NOAUTH_NOPRIV, AUTH_NOPRIV and AUTH_PRIV pair a security
 * level number ("1", "2", "3") with a label.
 */
package unnamed;

public enum ConfigKey 
{
    USERNAME("Username"),
    SITENAME("SiteName"),
    SNMP_VERSION("snmpVersion"),
    SNMPv3_USERNAME("SNMPv3Username"),
    SNMPv3_SECURITY_NAME("SNMPv3SecurityName"),
    SNMPv3_AUTHPASSPHRASE("SNMPv3AuthPassPhrase"),
    SNMPv1v2_WRITESTRING("SNMPv1v2WriteString"),
    SNMPv3_AUTHMECHANISM("SNMPv3AuthMechanism"),
    SNMPv3_ENCPASSPRASE("SNMPv3EncPassPhrase"),
    SNMPv3_ENCTYPE("SNMPv3EncType"),
    NOAUTH_NOPRIV("1", "NOAUTH_NOPRIV"),
    AUTH_PRIV("3", "AUTH_PRIV"),
    AUTH_NOPRIV("2","AUTH_NOPRIV"),
    SNMP_VERSION_v1("v1"),
    SNMP_VERSION_v1v2c("v2c"),
    SNMP_VERSION_v3("v3"),
    IPADDRESS("IPAddress"),
    COLLECTIONINTERVAL("Interval"),
    SNMP_READ_COMMUNITY_STRING("SNMPv1v2ReadString"),
    PORT("Port"),
    TIMEOUT("Timeout"),
    RETYCOUNT("RetryCount"),
    INTERFACE_LIST("InterfaceList"),
    IFINDEXES("IfIndexes"),
   //Interface
    INTERFACE_NAME("Interface.name."),
    INTERFACE_IFINDEX("Interface.ifIndex."),
    INTERFACE_IFSPEED("Interface.ifSpeed."),
    INTERFACE_COUNTERTYPE32("Interface.counterType32."),
    INTERFACE_PHYADDRESS("Interface.phyAddress."),
    SNMPv3SECURITY_LEVEL("SNMPv3SecurityLevel");
    
    private String value;
    private String label;

    ConfigKey(String value) 
    {
        this.value = value;
    }

    /**
     * Used only by the three security-level constants, so every other constant keeps a null label.
     */
    ConfigKey(String value,String label) 
    {
        this.value = value;
        this.label = label;
    }    
    
    public String getValue() 
    {
        return value;
    }

    /**
     * Returns null for every constant built with the one-argument constructor.
     */
    public String getLabel()
    {
        return label;
    }
}
