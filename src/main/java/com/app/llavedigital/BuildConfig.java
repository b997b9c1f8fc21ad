package com.app.llavedigital;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oiion.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oiion";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "8.1";
  // brand build
  public static final boolean BYPASS_MOCK_LOCATION = false;
  public static final boolean IS_KEYSECURE = false;
}
