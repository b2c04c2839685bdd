/*
 * Drives the network probe wizard's pages through Click's MockContainer, one request at a time,
 * checking rendered HTML, redirects, forwards and the NetworkDeviceUtil the pages keep in the
 * session. A fresh container per test keeps that session state from one test out of the next.
 * Helpers build a request from name/value pairs, read or plant the wizard state, and poll
 * discovery until its page redirects. The tests follow the wizard in order: the status page,
 * address entry, security settings, discovery and interface choice, Finish starting probes in
 * ProbeController, and editing a running probe.
 */
package com.cs.web.probe.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cs.core.probe.conf.ProbeConfig;
import com.cs.probe.ProbeController;
import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.click.MockContainer;
import org.apache.click.Page;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ConfigKey;
import unnamed.CryptoUtil;
import unnamed.SnmpTestDevices;
import unnamed.SnmpUtil;

/**
 * The add and edit probe wizard, page by page, through Click's MockContainer; discovery runs
 * against the local snmpd.
 */
public class WizardPagesTest {

    /**
     * Session attribute holding the wizard state; service() reads it and wizard() writes it.
     */
    private static final String SERVICE = "networkDeviceService";
    /**
     * Field names the security form uses when adding a probe; the edit form names its address
     * field differently.
     */
    private static final String IP_SELECT = "Select IP address";
    private static final String COMMUNITY = "Read community string";

    private MockContainer container;

    @Before
    public void start() {
        container = new MockContainer("src/main/webapp");
        container.start();
    }

    @After
    public void stop() {
        container.stop();
    }

    /**
     * Requests the page with the given name/value pairs; a name may repeat.
     */
    private String request(Class<? extends Page> page, String... pairs) {
        // Parameters of the previous request would otherwise still be sent with this one.
        container.getRequest().getParameterMap().clear();
        // a new request, not the forward of the last one
        container.getRequest().removeAttribute("click-forward");
        // Values are grouped by name in first-seen order, so a repeated name such as
        // availableInterfaces_0 is sent multi-valued; pairs must be even in count, or pairs[i + 1]
        // throws ArrayIndexOutOfBoundsException.
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            params.computeIfAbsent(pairs[i], k -> new ArrayList<>()).add(pairs[i + 1]);
        }
        params.forEach((name, values) -> container.setParameter(name, values.toArray(new String[0])));
        // The redirect, forward and HTML of this request are read back from the container
        // afterwards.
        container.testPage(page);
        return container.getHtml();
    }

    /**
     * Null when no wizard is in the session, as after a rejected address form or a finished
     * wizard.
     */
    private NetworkDeviceUtil service() {
        return (NetworkDeviceUtil) container.getSession().getAttribute(SERVICE);
    }

    /**
     * Puts a new wizard for these addresses in the session, so a later page can be tested without
     * passing through address entry.
     */
    private NetworkDeviceUtil wizard(String... ips) {
        NetworkDeviceUtil service = new NetworkDeviceUtil(Arrays.asList(ips));
        container.getSession().setAttribute(SERVICE, service);
        return service;
    }

    private void discover() throws InterruptedException {
        // The same flag the security page's Next sets, so the status page sees the state it would
        // after that step.
        service().setProcessInterface(true);
        String html = request(NetworkDiscoverStatus.class);
        assertTrue("reloads itself, also when reached by a forward", html.contains("NetworkDiscoverStatus.htm\">"));
        // The first request leaves an SnmpUtil in the session; each poll must find that same
        // object.
        SnmpUtil snmpUtil = (SnmpUtil) container.getSession().getAttribute("snmpUtilObj");
        assertNotNull(snmpUtil);
        // Polls every 100 ms, at most 300 times (about 30 seconds), stopping once the page
        // redirects; the assertion below fails if it never does.
        for (int i = 0; i < 300 && container.getRedirectPageClass() == null; i++) {
            Thread.sleep(100);
            request(NetworkDiscoverStatus.class);
            assertSame("discovery starts once", snmpUtil, container.getSession().getAttribute("snmpUtilObj"));
        }
        assertEquals(AddNetworkInterface.class, container.getRedirectPageClass());
    }

    @Test
    public void statusPageListsProbesAndLeadsToTheWizard() throws Exception {
        // A running probe gives the status page a row to list.
        ProbeConfig probe = SnmpTestDevices.probeConfig(SnmpTestDevices.community("127.0.0.2", "v2c", "public"));
        ProbeController.getInstance().startProbe(probe);
        String html = request(Status2.class);
        assertTrue(html, html.contains("<td>127.0.0.2</td>"));
        assertTrue(html, html.contains("AddProbe2.htm"));
        request(AddProbe2.class);
        assertEquals(AddNetworkProbe.class, container.getRedirectPageClass());
    }

    @Test
    public void addressesAreCheckedBeforeTheWizardGoesOn() {
        String form = "networkProbe";
        // A blank entry and an address with an octet above 255 both stay on the page with an
        // error, and neither leaves a wizard in the session.
        assertTrue(request(AddNetworkProbe.class, "form_name", form, "ipAddresses", " ", "Next", "Next")
                .contains("You must enter at least one IP address."));
        assertTrue(request(AddNetworkProbe.class, "form_name", form, "ipAddresses", "127.0.0.1, 300.1.1.1", "Next", "Next")
                .contains("Invalid IP address: 300.1.1.1"));
        assertNull(service());

        // The entry is split at commas and trimmed, keeping entry order.
        request(AddNetworkProbe.class, "form_name", form, "ipAddresses", "127.0.0.1, 127.0.0.2", "Next", "Next");
        assertEquals(NetworkSecuritySetting.class, container.getRedirectPageClass());
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), service().getIPList());
    }

    @Test
    public void securitySaveValidatesThenSavesAndOffersNext() {
        wizard("127.0.0.1", "127.0.0.2");
        // Without Save, switching to v3 only re-renders the form: the level field appears, the
        // username field not yet.
        String html = request(NetworkSecuritySetting.class, "form_name", "addProbe", "sboxNum", "2", IP_SELECT, "127.0.0.2",
                "snmpSecurityVersion", "v3");
        assertTrue(html, html.contains("name=\"snmpSecurityLevel\"") && !html.contains("name=\"Username\""));

        // Each row is the expected message, then the pairs that provoke it: empty community, empty
        // username, an authentication password under 8 characters, no encryption choice.
        String[][] invalid = {
            { "You must enter a value for community string.", "snmpSecurityVersion", "v2c", COMMUNITY, "" },
            { "You must enter a value for username.", "snmpSecurityVersion", "v3", "snmpSecurityLevel", "1", "Username", "" },
            { "Authentication password should contain a minimum of 8 characters.", "snmpSecurityVersion", "v3",
                "snmpSecurityLevel", "2", "Username", "probeuser", "Authentication", "SHA", "Authentication Password", "short" },
            { "You must enter a value for encryption.", "snmpSecurityVersion", "v3", "snmpSecurityLevel", "3",
                "Username", "probeuser", "Authentication", "SHA", "Authentication Password", "probeauthpass" },
        };
        for (String[] test : invalid) {
            List<String> params = new ArrayList<>(Arrays.asList("form_name", "addProbe", "sboxNum", "3", IP_SELECT, "127.0.0.2", "Save", "Save"));
            params.addAll(Arrays.asList(test).subList(1, test.length));
            html = request(NetworkSecuritySetting.class, params.toArray(new String[0]));
            assertTrue(test[0], html.contains(test[0]));
            assertFalse(html.contains("name=\"Next\""));
        }
        // No failed save may register a device.
        assertTrue(service().getValidSNMPDevices().isEmpty());

        html = request(NetworkSecuritySetting.class, "form_name", "addProbe", "sboxNum", "2", IP_SELECT, "127.0.0.1",
                "snmpSecurityVersion", "v2c", COMMUNITY, "public", "Apply settings to all devices", "true", "Save", "Save");
        assertTrue(html, html.contains("Settings have been applied to all devices."));
        assertTrue(html.contains("name=\"Next\""));
        assertEquals("public", service().getSNMPDevice("127.0.0.2").getSecurityInfo().getContextName());
        assertEquals(2, service().getValidSNMPDevices().size());

        request(NetworkSecuritySetting.class, "form_name", "addProbe", "sboxNum", "2", IP_SELECT, "127.0.0.1",
                "snmpSecurityVersion", "v2c", "Next", "Next");
        // Next forwards to discovery and sets the interfaces flag; Previous, with an empty
        // sboxNum, forwards back to address entry.
        assertEquals("/NetworkDiscoverStatus.htm", container.getForward());
        assertTrue(service().processInterface());
        request(NetworkSecuritySetting.class, "form_name", "addProbe", "sboxNum", "", "Previous", "Previous");
        assertEquals("/AddNetworkProbe.htm", container.getForward());
    }

    @Test
    public void discoveryListsInterfacesAndNextNeedsASelection() throws Exception {
        NetworkDeviceUtil service = wizard("127.0.0.2", "127.0.0.1");
        service.updateDevice(SnmpTestDevices.community("127.0.0.1", "v2c", SnmpTestDevices.COMMUNITY));
        service.updateDevice(SnmpTestDevices.community("127.0.0.2", "v2c", "wrong-community"));
        service.getSNMPDevice("127.0.0.1").setSelectedInterfaces(new ArrayList<>(Arrays.asList("1")));
        discover();

        String html = request(AddNetworkInterface.class);
        assertTrue(html, html.indexOf("<td>127.0.0.1</td>") < html.indexOf("<td>127.0.0.2</td>"));
        // The saved choice renders checked, with the name lo found by discovery.
        assertTrue(html, html.contains("value=\"1\" id=\"availableInterfaces_0_1\" name=\"availableInterfaces_0\" checked=\"checked\"/>lo"));
        assertEquals("a saved selection stays", Arrays.asList("1"), service.getSNMPDevice("127.0.0.1").getSelectedInterfaces());
        assertTrue(html, html.contains("timed out"));

        html = request(AddNetworkInterface.class, "form_name", "addProbe", "Next", "Next");
        assertTrue(html.contains("You must select interfaces for at least one device."));
        // With addAll and 1 checked for the first device, Next forwards to the probe settings page
        // and the device keeps interface 1.
        request(AddNetworkInterface.class, "form_name", "addProbe", "availableInterfaces_0", "addAll", "availableInterfaces_0", "1", "Next", "Next");
        assertEquals("/NetworkProbeConfig.htm", container.getForward());
        assertEquals(Arrays.asList("1"), service.getSNMPDevice("127.0.0.1").getSelectedInterfaces());
    }

    @Test
    public void finishStartsAProbePerDeviceWithSelectedInterfaces() throws Exception {
        NetworkDeviceUtil service = wizard("127.0.0.1", "127.0.0.2");
        service.updateDevice(SnmpTestDevices.selectLoopback(SnmpTestDevices.v3("127.0.0.1", SnmpTestDevices.AUTH_PASSWORD, null)));
        ProbeConfig other = SnmpTestDevices.probeConfig(SnmpTestDevices.community("127.0.0.2", "v2c", "public"));
        ProbeController.getInstance().startProbe(other);

        // Finish starts the probes, clears the wizard from the session and redirects to the status
        // page.
        request(NetworkProbeConfig.class, "form_name", "probeConfig", "interval", "10", "Finish", "Finish");

        assertEquals(Status2.class, container.getRedirectPageClass());
        assertNull(service());
        ProbeConfig probe = ProbeController.getInstance().getProbe("127.0.0.1");
        assertEquals("10", probe.getProps().getProperty(ConfigKey.COLLECTIONINTERVAL.getValue()));
        // A chosen interface is stored by name under an index starting at 0.
        assertEquals("lo", probe.getProps().getProperty("Interface.name.0"));
        // The stored passphrase must differ from the plain one yet decrypt back to it.
        String stored = probe.getProps().getProperty(ConfigKey.SNMPv3_AUTHPASSPHRASE.getValue());
        assertFalse(stored.equals(SnmpTestDevices.AUTH_PASSWORD));
        assertEquals(SnmpTestDevices.AUTH_PASSWORD, CryptoUtil.decrypt(stored));
        assertSame("a device without selected interfaces starts no probe", other, ProbeController.getInstance().getProbe("127.0.0.2"));
    }

    @Test
    public void editShowsStoredSettingsAndFinishReplacesTheProbe() throws Exception {
        ProbeController.getInstance().startProbe(SnmpTestDevices.probeConfig(SnmpTestDevices.community("127.0.0.1", "v2c", "public")));
        // Finishing an edit must replace the probe, so the count must not change.
        int probes = ProbeController.getInstance().getProbes().size();

        // The status page's edit link opens the security page with a wizard in edit mode.
        request(Status2.class, "actionLink", "editLink", "value", "127.0.0.1");
        assertEquals(NetworkSecuritySetting.class, container.getRedirectPageClass());
        assertTrue(service().isEdit());
        String html = request(NetworkSecuritySetting.class);
        assertTrue(html, html.contains("<h1>Edit probe</h1>"));
        // In edit mode the address selector is disabled and preselects the probe's address;
        // version and community come from the stored probe.
        assertTrue(html, html.contains("disabled=\"disabled\"><option value=\"\"></option><option selected=\"selected\" value=\"127.0.0.1\">"));
        assertTrue(html, html.contains("<option selected=\"selected\" value=\"v2c\">"));
        assertTrue(html, html.contains("value=\"public\""));

        // The edit form's address field is named IP address, not the selector name used when
        // adding.
        request(NetworkSecuritySetting.class, "form_name", "addProbe", "sboxNum", "2", "IP address", "127.0.0.1",
                "snmpSecurityVersion", "v2c", COMMUNITY, "private", "Save", "Save");
        assertTrue(request(NetworkProbeConfig.class).contains("<option selected=\"selected\" value=\"1\">"));
        request(NetworkProbeConfig.class, "form_name", "probeConfig", "interval", "5", "Finish", "Finish");

        assertEquals(probes, ProbeController.getInstance().getProbes().size());
        ProbeConfig probe = ProbeController.getInstance().getProbe("127.0.0.1");
        assertEquals("private", probe.getProps().getProperty(ConfigKey.SNMP_READ_COMMUNITY_STRING.getValue()));
        assertEquals("1", probe.getProps().getProperty(ConfigKey.INTERFACE_LIST.getValue()));
        assertEquals("5", probe.getProps().getProperty(ConfigKey.COLLECTIONINTERVAL.getValue()));
    }
}
