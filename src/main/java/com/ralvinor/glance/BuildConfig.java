package com.ralvinor.glance;

/**
 * Auto-generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "com.ralvinor.glance";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "";
  public final static int VERSION_CODE = 209;
  public final static String VERSION_NAME = "1.16-2";
  public final static boolean DEBUG_FLAG = false;
}
