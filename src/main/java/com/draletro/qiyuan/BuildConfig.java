package com.draletro.qiyuan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.draletro.qiyuan";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1001;
  public static final String VERSION_NAME = "1001";
}
