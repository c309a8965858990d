package com.pelbelix.unpacking.cozy.decor.pocket.life;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelbelix.unpacking.cozy.decor.pocket.life";
public static final String APP_SCREEN_ORIENTATION = "sensorPortrait";

  public static final Long BUILD_TIME = 1756882602302L;
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.4";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sany";
}
