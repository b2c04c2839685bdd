package com.cs.web.probe.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cs.web.probe.admin.networkProbe.NetworkDeviceUtil;

import java.util.Arrays;

import org.apache.click.MockContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The add probe wizard, page by page, through Click's MockContainer.
 */
public class WizardPagesTest {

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

    @Test
    public void securityPageShowsIpSelect() {
        container.getSession().setAttribute("networkDeviceService", new NetworkDeviceUtil(Arrays.asList("127.0.0.1", "127.0.0.2")));
        container.testPage(NetworkSecuritySetting.class);
        System.out.println(container.getHtml());
    }
}
