package com.dordanor;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dordanor.familyshare";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "familyshare";
  public static final int VERSION_CODE = 300;
  public static final String VERSION_NAME = "1.0.300";
}
