/*
 * Holds one discovered network interface, with its index, speeds, name, alias and counter flag.
 * ifSpeed defaults to "0", counterType32 to true and maxSpeed to null; the other strings default
 * to "".
 */
package unnamed;

public class SnmpInterface {
	
	private String interfaceName = "";
	private String ifIndex;
	private String ifSpeed;
	private String maxSpeed;
	private boolean counterType32;
	private String phyAddress;
	private String ifAlias = "";
	
	public SnmpInterface(){
		ifIndex = "";
		ifSpeed = "0";
		counterType32 = true;
		phyAddress = "";
		
	}
	/**
	 * Prefers the alias, then the name, then the index. For example, alias "" and name "eth0"
	 * gives "eth0", and both empty with index "3" gives "3". toString prints the raw name field,
	 * not this choice.
	 */
	public String getInterfaceName() {
		if(ifAlias.isEmpty() && interfaceName.isEmpty())
		{return ifIndex;}
		else if(ifAlias.isEmpty()){
			return interfaceName;
		}
		else
		return ifAlias;
		
	}
	
	public String getIfAlias() {
		return ifAlias;
	}
	
	public String getIfIndex() {
		return ifIndex;
	}
	/**
	 * Returns "0" whenever no index is set, whatever speed is stored.
	 */
	public String getIfSpeed() {
		return (!StringUtils.isEmpty(ifIndex)) ? ifSpeed : "0";
	}
	public boolean getCounterType32() {
		return counterType32;
	}
	public String getPhyAddress() {
		return phyAddress;
	}
	public void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}
	public void setIfAlias(String ifAlias) {
		this.ifAlias = ifAlias;
	}
	public void setIfIndex(String ifIndex) {
		this.ifIndex = ifIndex;
	}
	public void setIfSpeed(String ifSpeed) {
		this.ifSpeed = ifSpeed;
	}
	public void setCounterType32(boolean counterType32) {
		this.counterType32 = counterType32;
	}
	public void setPhyAddress(String phyAddress) {
		this.phyAddress = phyAddress;
	}
	
	public String getMaxSpeed() {
        return maxSpeed;
    }
    public void setMaxSpeed(String maxSpeed) {
        this.maxSpeed = maxSpeed;
    }
    
    @Override
    public String toString(){
    	return "SnmpInterface [interfaceName=" + interfaceName + ", ifIndex=" + ifIndex
    + ", ifSpeed=" + ifSpeed + ", counterType32="+ counterType32 + ", phyAddress="+ phyAddress 
    +", maxSpeed="+ maxSpeed + ", ifAlias=" +ifAlias +"]";
	}
}
