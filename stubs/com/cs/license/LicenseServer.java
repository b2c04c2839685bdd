package com.cs.license;

import java.util.Date;

/**
 * STAND-IN for the licence server, which is not part of this project. It grants no run time to
 * any probe, so every probe stops on its licence check.
 */
public class LicenseServer {

    /**
     * The end of the run time licensed to the probe, or null when none is granted.
     */
    public static Date getRunTimeEnd(String siteName, String ipAddress) {
        return null;
    }
}
