/*
 * Feeds DeltaCalculator a before and after counter per metric for interface 1 and checks the
 * per-second rates, Kbps, NODATA results, usage and error percentages, and the null result on
 * empty or non-counter input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cs.probe.network.SnmpDevice;

import java.util.HashMap;

import org.junit.Test;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Rates and percentages of DeltaCalculator over a one-minute interval.
 */
public class DeltaCalculatorTest {

    private final SnmpDevice device = new SnmpDevice("127.0.0.1", "161", 1);
    private final HashMap<String, HashMap<String, MibVariable>> previous = new HashMap<>();
    private final HashMap<String, HashMap<String, MibVariable>> current = new HashMap<>();

    public DeltaCalculatorTest() {
        SnmpInterface intf = new SnmpInterface();
        intf.setIfIndex("1");
        // Usage percentages are taken against this speed: 100 Kbps in gives ifReceiveUsage 10.
        intf.setIfSpeed("1000");
        device.addToInterfaceCollection(intf);
    }

    private void sample(String metric, Variable before, Variable after) {
        previous.computeIfAbsent(metric, k -> new HashMap<>()).put("1", new MibVariable(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.10.1"), before)));
        current.computeIfAbsent(metric, k -> new HashMap<>()).put("1", new MibVariable(new VariableBinding(new OID("1.3.6.1.2.1.2.2.1.10.1"), after)));
    }

    private HashMap<String, HashMap<String, String>> compute() throws Exception {
        return new DeltaCalculator(device, previous, current).computeDeltas();
    }

    @Test
    public void ratesKbpsNodataAndPercentages() throws Exception {
        // 750000 octets over 60 s is 12500 octets/s, 100000 bits/s, reported as 100.
        sample("ifInOctetsPs", new Counter32(1000), new Counter32(1000 + 60 * 12500));
        // A counter that went down yields NODATA, and so does the send usage built on it.
        sample("ifOutOctetsPs", new Counter32(5000), new Counter32(4000));
        // 120 discards in 60 s gives 2 per second.
        sample("ifInDiscardsPs", new Counter32(0), new Counter32(120));
        sample("ifInErrorsPs", new Counter32(0), new Counter32(180));
        sample("ifInUcastPktsPs", new Counter32(0), new Counter32(3000));

        HashMap<String, HashMap<String, String>> result = compute();

        assertEquals("100", result.get("ifInOctetsPs").get("1"));
        assertEquals("2", result.get("ifInDiscardsPs").get("1"));
        assertEquals("NODATA", result.get("ifOutOctetsPs").get("1"));
        assertEquals("10", result.get("ifReceiveUsage").get("1"));
        assertEquals("NODATA", result.get("ifSendUsage").get("1"));
        assertEquals("10.000", result.get("ifReceiveError").get("1"));
    }

    @Test
    public void unknownSyntaxOrEmptyInputGivesNull() throws Exception {
        // No samples at all gives null, as does a pair of octet strings instead of counters.
        assertNull(compute());
        sample("ifInOctetsPs", new OctetString("a"), new OctetString("b"));
        assertNull(compute());
    }
}
