package com.briviza.lowlatencytest;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.silastream.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 87;
  public static final String VERSION_NAME = "1.88";
  public static final boolean STOCK_WEBRTC = false;
}
