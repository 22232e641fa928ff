package it.ixvovia.poolgest.callbridge;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "it.ixvovia.poolgest.callbridge";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.0.15";
  public static final String POOLGEST_BASE_URL = "https://poolgest.example";
}
