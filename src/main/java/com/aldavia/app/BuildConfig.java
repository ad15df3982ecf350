package com.aldavia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.aldavia.aldavia";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "0.3.0";
  public static final String DEFAULT_API_BASE = "https://203.0.113.10";
  public static final String OVERSEAS_API_BASE = "https://203.0.113.11";
}
