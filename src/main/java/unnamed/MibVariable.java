/*
 * Describes one SNMP MIB object in one of two forms: a definition carrying display metadata (name,
 * units, thresholds, conversion factor), or a wrapper around an SNMP4J VariableBinding.
 * Definitions are built with the ten-argument constructor and written out by toXML. Bindings come
 * in through the VariableBinding constructor. load joins the two forms: it asks SnmpUtil for the
 * definition matching this object's OID and copies that definition's metadata onto this instance.
 * The object keeps its own binding, variable and OID string rather than using the inherited
 * VariableBinding state.
 */
package unnamed;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class MibVariable extends VariableBinding {
    private String syntax = "";
    private OID bindingOid;
    private String oid = "";
    private Variable variable;
    private String type;
    private String name = "";
    private String displayName  = "";
    /**
     * Stored as a string; the default is the text "false", which toXML writes out unchanged when
     * no factor is set.
     */
    private String conversionFactor  = "false";
    private String units = "";
    /**
     * Set to "0" by the ten-argument constructor and to the trailing OID component by load in walk
     * mode; otherwise it stays null.
     */
    private String ifIndex;
    private String lowThreshold="";
    private String highThreshold="";
    private String dataType;
    private String collectionType;
    private String[] supportedVersions = {"v1", "v2c", "v3"};
    /**
     * Defaults to the first supported entry, "v1"; setVersion only ever replaces it with one of
     * these entries.
     */
    private String version = supportedVersions[0];
    /**
     * Replaced by each constructor that receives or builds a binding; getSyntaxString always reads
     * through it.
     */
    private VariableBinding binding = new VariableBinding();


    public MibVariable() {
    }

    /**
     * Only bindingOid and variable come from the binding here; the oid string keeps its empty
     * default, so toXML and load see "".
     */
    public MibVariable(String oid){
        binding = new VariableBinding(new OID(oid));
        bindingOid = binding.getOid();
        variable = binding.getVariable();
    }

    public MibVariable(String oid, String type, String name,
                       String displayName, String dataType, String conversionFactor,
                       String units, String lowThreshold, String highThreshold,
                       String collectionType) {
        ifIndex = "0";
        this.oid = oid;
        this.type = type;
        this.name = name;
        this.displayName = displayName;
        this.dataType = dataType;
        this.conversionFactor = conversionFactor;
        this.units = units;
        this.lowThreshold = lowThreshold;
        this.highThreshold = highThreshold;
        // Unlike setCollectionType, which falls back to scalar, valueOf throws an exception for
        // null or for a name that matches no constant.
        this.collectionType = CollectionType.valueOf(collectionType).toString();
    }
    /**
     * Fields are inserted verbatim; any that are still null, such as type after the single-OID
     * constructor, print as the text "null".
     */
    public String toXML(){
        return String.format("<Variable OID=\"%s\" type=\"%s\" name=\"%s\" " +
                "displayName= \"%s\" datatype=\"%s\" conversionFactor=\"%s\" " +
                "units=\"%s\" collectionType=\"%s\" lowThreshold=\"%s\" highThreshold=\"%s\"/>", oid, type, name, displayName,
                dataType, conversionFactor, units, collectionType, lowThreshold, highThreshold);
    }

    /**
     * Caches the OID, variable and syntax string from the given binding; a binding whose variable
     * is null throws at the syntax lookup.
     */
    public MibVariable(VariableBinding binding) {
        this.binding = binding;
        bindingOid = this.binding.getOid();
        oid = this.binding.getOid().toString();
        variable = this.binding.getVariable();
        syntax= variable.getSyntaxString();
    }

    public String getOID() {
        return oid;
    }

    public void setOID(String oid) {
        this.oid = oid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {

    }

    public String getConversionFactor() {
        return conversionFactor;
    }

    public void setConversionFactor(String conversionFactor) {
        this.conversionFactor = conversionFactor;
    }

    public String getLowThreshold() {
        return lowThreshold;
    }

    public void setLowThreshold(String lowThreshold) {
        this.lowThreshold = lowThreshold;
    }

    public String getHighThreshold() {
        return highThreshold;
    }

    public void setHighThreshold(String highThreshold) {
        this.highThreshold = highThreshold;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * Matching ignores case and stores the canonical entry, so "V2C" becomes "v2c"; an unmatched
     * name leaves the current version, and null throws NullPointerException.
     */
    public void setVersion(String version) {
        for (String supportedVersion : supportedVersions) {
            if (version.equalsIgnoreCase(supportedVersion)) {
                this.version = supportedVersion.toLowerCase();
                break;
            }
        }
    }

    public String getVersion(){
        return version;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(String collectionType) {
        for (CollectionType candidate : CollectionType.values()) {
            // A name that matches no constant exactly, or null, falls back to scalar below.
            if (candidate.toString().equals(collectionType)) {
                this.collectionType = collectionType;

                return;
            }
        }
        this.collectionType = CollectionType.scalar.toString();
    }

    public String getSyntaxString() {
        return binding.getVariable().getSyntaxString();
    }

    /**
     * Returns the variable cached at construction, not the inherited one, so it is null after the
     * no-argument and ten-argument constructors.
     */
    @Override
    public Variable getVariable() {
        return variable;
    }

    public String getIfIndex(){
        return ifIndex;
    }

    /**
     * Creates a fresh SnmpUtil on each call; a null collectionType throws at the first comparison.
     */
    public void load(CollectionType collectionType) {
        SnmpUtil snmpUtil = new SnmpUtil();
        String lookupOid = "";

        // Any collection type other than scalar or walk leaves lookupOid empty.
        if(collectionType.equals(CollectionType.scalar)) {
            lookupOid = oid;
        } else if(collectionType.equals(CollectionType.walk)) {
            // table column: last OID component is the interface index
            lookupOid = oid.substring(0, oid.lastIndexOf("."));
            ifIndex = oid.substring(oid.lastIndexOf(".") + 1, oid.length());
        }
        MibVariable mibVariable = snmpUtil.getVariableByOid(lookupOid);

        // When no definition matches, nothing changes; otherwise only display metadata is copied,
        // and type, dataType and collectionType are kept.
        if(mibVariable != null) {
            name = mibVariable.getName();
            displayName = mibVariable.getDisplayName();
            units = mibVariable.getUnits();
            lowThreshold = mibVariable.getLowThreshold();
            highThreshold = mibVariable.getHighThreshold();
            conversionFactor = mibVariable.getConversionFactor();
        }
    }
}
