package com.jalnovia.harmony;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.jalnovia.harmony.androidtv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sony";
  public static final int VERSION_CODE = 236;
  public static final String VERSION_NAME = "1.0.236";
}
