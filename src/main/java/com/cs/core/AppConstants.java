package com.cs.core;

public class AppConstants {

    /**
     * The folder that holds conf/probe/ (system property app.home, default the working folder).
     */
    public static final String APP_HOME = System.getProperty("app.home", ".");
}
