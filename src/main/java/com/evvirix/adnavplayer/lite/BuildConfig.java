package com.evvirix.adnavplayer.lite;

/**
 * This class declares any constant/property used throughout the application.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvirix.adnavplayer.lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "system";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.3.6-lite";
  public static final boolean SYSTEM_UID = true;
}
