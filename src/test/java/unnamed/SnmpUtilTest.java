/*
 * Tests SnmpUtil interface discovery and data collection against the local snmpd. The discover
 * helpers drive asynchronous discovery: they start a request, poll its progress until it reports
 * Succeeded or a minute has passed, check how many devices completed, and return the per-device
 * maps of interfaces keyed by ifIndex. assertLoopbackFound checks the status fields on the device
 * and the loopback entry. The remaining tests call the synchronous getInterfaces and the walk and
 * scalar collectors directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cs.probe.network.SnmpDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Interface discovery and data collection through SnmpUtil against the local snmpd.
 */
public class SnmpUtilTest {

    /**
     * Expects every device passed in to count as completed, including those that fail.
     */
    private static HashMap<SnmpDevice, HashMap<String, SnmpInterface>> discover(SnmpDevice... devices) throws Exception {
        return discover(devices.length, devices);
    }

    private static HashMap<SnmpDevice, HashMap<String, SnmpInterface>> discover(int completed, SnmpDevice... devices) throws Exception {
        SnmpUtil snmpUtil = new SnmpUtil();
        // The static request start comes before the devices are set and discovery begins; both
        // helpers keep this order on every run.
        SnmpUtil.startNewRequest();
        snmpUtil.setDevices(Arrays.asList(devices));
        snmpUtil.startInterfaceDiscovery();
        // Polling every 200 ms against a 60000 ms deadline gives about 300 checks at most; on
        // timeout the assert below fails with the last status instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!"Succeeded".equals(snmpUtil.getProgress().getStatus()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("Succeeded", snmpUtil.getProgress().getStatus());
        // This can be lower than the device count: when two devices are given and one target
        // cannot be built, only 1 completes.
        assertEquals(completed, snmpUtil.getProgress().getCompletedCount());
        // The returned map is keyed by the device objects, so the tests look results up with the
        // same instances they passed in.
        return snmpUtil.endDiscovery();
    }

    private static void assertLoopbackFound(SnmpDevice device, Map<String, SnmpInterface> interfaces) {
        // The device's remark is the assertion message, so a failure shows the device's own error
        // text.
        assertEquals(device.getRemark(), "Succeeded", device.getInterfacesDiscStatus());
        // The discovered count is kept as a string and must equal the size of the returned map.
        assertEquals(String.valueOf(interfaces.size()), device.getNumInterfacesDiscovered());
        SnmpInterface loopback = interfaces.get("1");
        assertNotNull(loopback);
        assertEquals("1", loopback.getIfIndex());
        assertEquals("lo", loopback.getInterfaceName());
        assertEquals("10000", loopback.getIfSpeed());
        assertEquals("ifHighSpeed in kbit/s too", "10000", loopback.getMaxSpeed());
    }

    @Test
    public void discoversV2cAndV3AuthPrivDevicesAtOnce() throws Exception {
        SnmpDevice v2c = SnmpTestDevices.community("127.0.0.1", "v2c", SnmpTestDevices.COMMUNITY);
        SnmpDevice v3 = SnmpTestDevices.v3("127.0.0.2", SnmpTestDevices.AUTH_PASSWORD, SnmpTestDevices.PRIV_PASSWORD);
        // Two devices with different SNMP versions are discovered in one run; both addresses reach
        // the same local agent.
        HashMap<SnmpDevice, HashMap<String, SnmpInterface>> result = discover(v2c, v3);
        assertLoopbackFound(v2c, result.get(v2c));
        assertLoopbackFound(v3, result.get(v3));
        // Both devices reach the same agent, so they must report the same set of ifIndex keys.
        assertEquals(result.get(v2c).keySet(), result.get(v3).keySet());
    }

    @Test
    public void discoversV1AndV3AuthNoPrivDevicesAtOnce() throws Exception {
        SnmpDevice v1 = SnmpTestDevices.community("127.0.0.1", "v1", SnmpTestDevices.COMMUNITY);
        // Passing a null privacy password makes v3 build an authentication-only device.
        SnmpDevice v3 = SnmpTestDevices.v3("127.0.0.2", SnmpTestDevices.AUTH_PASSWORD, null);
        HashMap<SnmpDevice, HashMap<String, SnmpInterface>> result = discover(v1, v3);
        assertLoopbackFound(v1, result.get(v1));
        assertLoopbackFound(v3, result.get(v3));
    }

    @Test
    public void wrongCredentialsFailOnlyThatDevice() throws Exception {
        SnmpDevice wrongCommunity = SnmpTestDevices.community("127.0.0.1", "v2c", "wrong-community");
        SnmpDevice wrongPassword = SnmpTestDevices.v3("127.0.0.2", "wrongauthpass", null);
        SnmpDevice good = SnmpTestDevices.community("127.0.0.2", "v2c", SnmpTestDevices.COMMUNITY);
        // All three devices use the default completed count, so the two failed devices still count
        // as completed; each one gets an empty map rather than no entry.
        HashMap<SnmpDevice, HashMap<String, SnmpInterface>> result = discover(wrongCommunity, wrongPassword, good);
        for (SnmpDevice failed : Arrays.asList(wrongCommunity, wrongPassword)) {
            assertEquals("Failed", failed.getInterfacesDiscStatus());
            assertFalse(StringUtils.isEmpty(failed.getRemark()));
            assertTrue(result.get(failed).isEmpty());
        }
        assertLoopbackFound(good, result.get(good));
    }

    @Test
    public void deviceWhoseTargetCannotBeBuiltDoesNotHoldUpDiscovery() throws Exception {
        SnmpDevice badPort = SnmpTestDevices.community("127.0.0.2", "v2c", SnmpTestDevices.COMMUNITY);
        // The port "x" is not numeric, so no target can be built for this device; discovery must
        // still reach Succeeded.
        badPort.setPort("x");
        SnmpDevice good = SnmpTestDevices.community("127.0.0.1", "v2c", SnmpTestDevices.COMMUNITY);
        HashMap<SnmpDevice, HashMap<String, SnmpInterface>> result = discover(1, badPort, good);
        assertLoopbackFound(good, result.get(good));
    }

    @Test
    public void getInterfacesDiscoversSynchronously() throws Exception {
        SnmpDevice noAgent = SnmpTestDevices.v3("127.0.0.1", SnmpTestDevices.AUTH_PASSWORD, null);
        // No agent listens on port 1161.
        noAgent.setPort("1161");
        SnmpDevice v2c = SnmpTestDevices.community("127.0.0.1", "v2c", SnmpTestDevices.COMMUNITY);
        // getInterfaces blocks and returns the result directly, with no progress to poll.
        HashMap<SnmpDevice, HashMap<String, SnmpInterface>> result = new SnmpUtil().getInterfaces(Arrays.asList(noAgent, v2c));
        SnmpInterface loopback = result.get(v2c).get("1");
        assertEquals("lo", loopback.getInterfaceName());
        assertEquals("10000", loopback.getIfSpeed());
        assertEquals("10000", loopback.getMaxSpeed());
        // A device that succeeds is left with an empty remark.
        assertEquals("", v2c.getRemark());
        // no engine ID from a port without an agent: that device fails, the next is still walked
        assertTrue(result.get(noAgent).isEmpty());
        assertFalse(StringUtils.isEmpty(noAgent.getRemark()));
    }

    @Test
    public void collectsWalkDataByIfIndexAndScalarData() throws Exception {
        SnmpDevice device = SnmpTestDevices.v3("127.0.0.1", SnmpTestDevices.AUTH_PASSWORD, SnmpTestDevices.PRIV_PASSWORD);
        SnmpInterface loopback = new SnmpInterface();
        loopback.setIfIndex("1");
        device.addToInterfaceCollection(loopback);
        SnmpUtil snmpUtil = new SnmpUtil();
        // Picks the variables whose collection type is "Performance" and whose method is "walk".
        List<MibVariable> walkVariables = snmpUtil.getVariablesByCollectionType("Performance", "walk");

        // The result maps each variable name to a map from ifIndex to the collected value.
        HashMap<String, HashMap<String, MibVariable>> data = snmpUtil.collectWalkData(device, walkVariables);

        assertTrue(data.containsKey("ifInOctetsPs"));
        // The interface is 32-bit by default, so the ifHC variables are absent; the loop below
        // skips them and requires only ifIndex 1, the one interface added.
        assertFalse(data.containsKey("ifHCInOctetsPs"));
        for (MibVariable variable : walkVariables) {
            if (!variable.getName().startsWith("ifHC")) {
                assertEquals(variable.getName(), new ArrayList<>(Arrays.asList("1")), new ArrayList<>(data.get(variable.getName()).keySet()));
            }
        }
        assertEquals("Counter", data.get("ifInOctetsPs").get("1").getSyntaxString());
        // a 64-bit interface takes the HC column in place of the 32-bit one
        loopback.setCounterType32(false);
        data = new SnmpUtil().collectWalkData(device, walkVariables);
        // The 64-bit value is still stored under the 32-bit name ifInOctetsPs.
        assertEquals("Counter64", data.get("ifInOctetsPs").get("1").getSyntaxString());

        assertTrue("no variables, no session", new SnmpUtil().collectWalkData(device, new ArrayList<>()).isEmpty());

        // Scalar results use the same nested shape, with the variable name as both the outer and
        // the inner key.
        HashMap<String, HashMap<String, MibVariable>> scalar = new SnmpUtil().collectScalarData(device,
                Arrays.asList(snmpUtil.getVariableByName("sysUpTime")));
        assertTrue(scalar.get("sysUpTime").get("sysUpTime").getVariable().toLong() > 0);
    }
}
