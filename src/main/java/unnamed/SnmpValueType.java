/*
 * SNMP syntax names that DeltaCalculator maps values onto through valueOf.
 */
package unnamed;

public enum SnmpValueType {
    Counter,
    Counter32,
    Counter64,
    Gauge,
    Gauge32,
    Integer,
    Integer32,
    Null
}
