package com.hs.kbro.kbrohs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dorbedor.homesecurity";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 105;
    public static final String VERSION_NAME = "2.8.3";
    // the gateway (api_gw) that every gateway URL is taken from
    public static final String GATEWAY = System.getProperty("gateway", "http://127.0.0.1:18080");
}
