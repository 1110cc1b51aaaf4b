package com.vellavel.abcba;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vellavel.abcba";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 310;
  public static final String VERSION_NAME = "3.14";
}
