package com.cs.core;

/**
 * Application switches, given as system properties (-Dkey=value).
 */
public class AppProperties {

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(System.getProperty(key, String.valueOf(defaultValue)));
    }
}
