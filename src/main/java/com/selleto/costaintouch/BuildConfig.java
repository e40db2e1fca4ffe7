package com.selleto.costaintouch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selleto.costaintouch";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "costa";
  public static final int VERSION_CODE = 3246;
  public static final String VERSION_NAME = "2.0.2.3246";
  public static final String APP_VERSION_HG_HASH = "ac5cdeca7428";
  public static final String NORMETIX_AUTHORITY_DB = "com.normetix.costa.db";
  public static final String NORMETIX_AUTHORITY_PREFS = "com.normetix.costa.prefs";
}
