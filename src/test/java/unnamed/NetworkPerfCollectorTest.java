/*
 * Runs NetworkPerfCollector against the local agent, first as a started probe that must stop on
 * its licence check, then one private step at a time through reflection. Those steps share the
 * collector's deltaData, which keeps per metric and interface a comma-joined string of samples.
 * loadConfig must succeed before collectData; two collections a minute apart give one delta per
 * metric; dumpAndZipRollup then writes a zip, plain or encrypted by a system property, plus a
 * ListOfFiles text naming it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.ProbeController;
import com.cs.probe.network.SnmpDevice;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;

/**
 * The probe thread: its licence check, and behind it the steps run() takes, on the local snmpd.
 */
public class NetworkPerfCollectorTest {

    /**
     * Set to false for a plain zip; cleared means encrypted, and it is cleared after every test.
     */
    private static final String ENCRYPT_PROPERTY = "import.decrypt.raw.data.files";

    /**
     * Runs a private step by name; the first declared method with that name is used whatever its
     * parameters, and the step's own exception is rethrown unwrapped.
     */
    private static Object step(NetworkPerfCollector collector, String name, Object... args) throws Throwable {
        for (Method method : NetworkPerfCollector.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(collector, args);
                } catch (InvocationTargetException ex) {
                    throw ex.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    @After
    public void clearProperty() {
        System.clearProperty(ENCRYPT_PROPERTY);
    }

    @Test
    public void startedProbeStopsOnLicenceCheck() throws Exception {
        ProbeConfig config = SnmpTestDevices.probeConfig(SnmpTestDevices.community("127.0.0.2", "v2c", SnmpTestDevices.COMMUNITY));
        ProbeController.getInstance().startProbe(config);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s; the probe must then show the licence status and still be listed.
        while (!"PADUL_RUNTIME_OVER_DUE_TO_LICENSE_EXPIRATION".equals(config.getStatus()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("PADUL_RUNTIME_OVER_DUE_TO_LICENSE_EXPIRATION", config.getStatus());
        assertTrue(ProbeController.getInstance().getProbes().contains(config));
    }

    @Test
    public void metricMissingFromDeltasIsAMissingSample() throws Throwable {
        ProbeConfig config = SnmpTestDevices.probeConfig(SnmpTestDevices.community("127.0.0.1", "v2c", SnmpTestDevices.COMMUNITY));
        NetworkPerfCollector collector = new NetworkPerfCollector(new ProbeUtil(), config, new ConfigListener(config));
        // ifInOctetsPs holds a NODATA placeholder, ifSendUsage one earlier sample.
        collector.deltaData.put("ifInOctetsPs", new HashMap<>(Map.of("1", "NODATA")));
        collector.deltaData.put("ifSendUsage", new HashMap<>(Map.of("1", ",5")));
        HashMap<String, HashMap<String, String>> diff = new HashMap<>();
        diff.put("ifInOctetsPs", new HashMap<>(Map.of("1", "7")));

        // The new value replaces NODATA behind a comma (,7), and a metric absent from the new
        // deltas gets an empty sample added (,5 becomes ,5,).
        step(collector, "writeDeltas", diff);

        assertEquals(",7", collector.deltaData.get("ifInOctetsPs").get("1"));
        assertEquals(",5,", collector.deltaData.get("ifSendUsage").get("1"));
    }

    @Test
    public void scalarAndWalkSamplesAreSeededUnderTheirOwnKeys() throws Throwable {
        ProbeConfig config = SnmpTestDevices.probeConfig(SnmpTestDevices.community("127.0.0.1", "v2c", SnmpTestDevices.COMMUNITY));
        NetworkPerfCollector collector = new NetworkPerfCollector(new ProbeUtil(), config, new ConfigListener(config));
        // A true result means the device and variables were loaded into snmpDataCollector.
        assertEquals(true, step(collector, "loadConfig"));
        SnmpUtil variables = collector.snmpDataCollector;
        // sysUpTime, added with an empty collection type, is keyed by its own name, while walked
        // metrics are keyed by interface index 1.
        variables.getVariablesByCollectionType("Performance", "").add(variables.getVariableByName("sysUpTime"));

        step(collector, "collectData", System.currentTimeMillis());

        assertEquals(Set.of("sysUpTime"), collector.deltaData.get("sysUpTime").keySet());
        assertEquals(Set.of("1"), collector.deltaData.get("ifInOctetsPs").keySet());
        assertEquals(Set.of("1"), collector.deltaData.get("ifSendUsage").keySet());
    }

    @Test
    public void collectsDeltasAndWritesRollupFiles() throws Throwable {
        SnmpDevice device = SnmpTestDevices.v3("127.0.0.1", SnmpTestDevices.AUTH_PASSWORD, SnmpTestDevices.PRIV_PASSWORD);
        ProbeConfig config = SnmpTestDevices.probeConfig(device);
        NetworkPerfCollector collector = new NetworkPerfCollector(new ProbeUtil(), config, new ConfigListener(config));
        assertEquals(true, step(collector, "loadConfig"));
        long start = (System.currentTimeMillis() / 1000) * 1000;

        // Two collections a minute apart give each of the 12 metrics one delta: a comma and a
        // whole number.
        step(collector, "collectData", start);
        step(collector, "collectData", start + 60000);

        Map<String, HashMap<String, String>> deltas = collector.deltaData;
        assertEquals(12, deltas.size());
        for (String metric : deltas.keySet()) {
            // an error percentage has no value while no unicast packet went out
            String expected = metric.endsWith("Error") ? ",(\\d+\\.\\d+)?" : ",\\d+";
            assertTrue(metric + " " + deltas.get(metric), deltas.get(metric).get("1").matches(expected));
        }

        System.setProperty(ENCRYPT_PROPERTY, "false");
        String ts = ProbeUtil.convertTimeToUTC(start);
        assertEquals(true, step(collector, "dumpAndZipRollup", start));
        File data = new File("output/data");
        String plainName = "Perf" + ts + "_LocalSite_127.0.0.1_Network.zip";
        // The ListOfFiles text holds just the name of the rollup's zip.
        assertEquals(plainName, new String(Files.readAllBytes(new File(data, "ListOfFiles" + ts + "_LocalSite_127.0.0.1_Network_Perf.txt").toPath()), StandardCharsets.UTF_8));
        try (ZipFile zip = new ZipFile(new File(data, plainName))) {
            // Entries nest the timestamp folder twice, then nwIfc and one text file per metric.
            ZipEntry entry = zip.getEntry(ts + "/" + ts + "/nwIfc/ifReceiveUsage.txt");
            String text = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text, text.startsWith("%meta\nprobe_id:LocalSite_127.0.0.1\n"));
            assertTrue(text, text.contains("\ncollection_interval:60\nnumber_of_samples:2\n%meta\n\n"));
            // The data line is nwIfc#address-ifIndex followed by the samples, the first of them
            // empty.
            assertTrue(text, text.matches("(?s).*\nnwIfc#127\\.0\\.0\\.1-1,,\\d+\n"));
            assertEquals(12, zip.size());
        }
        // The rollup's working folder is gone once it is zipped.
        assertFalse(new File("output/LocalSite/127.0.0.1/Performance/" + ts).exists());

        // the next rollup, encrypted (the default)
        System.clearProperty(ENCRYPT_PROPERTY);
        step(collector, "collectData", start + 120000);
        assertEquals(true, step(collector, "dumpAndZipRollup", start + 120000));
        String ts2 = ProbeUtil.convertTimeToUTC(start + 120000);
        // Encrypted output names the site and address through CryptoUtil.encodeName, leaves only
        // the .enc file, and its bytes must not show the nwIfc text.
        String encoded = CryptoUtil.encodeName("LocalSite_127.0.0.1");
        File encrypted = new File(data, "Perf" + ts2 + "_" + encoded + "_Network.zip.enc");
        assertTrue(encrypted.exists());
        assertFalse(new String(Files.readAllBytes(encrypted.toPath()), StandardCharsets.ISO_8859_1).contains("nwIfc"));
        assertTrue(new File(data, "ListOfFiles" + ts2 + "_" + encoded + "_Network_Perf.txt").exists());
        assertFalse(new File(data, "Perf" + ts2 + "_" + encoded + "_Network.zip").exists());
    }
}
