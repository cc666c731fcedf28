package com.evdetia.personalvault;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evdetia.personalvault.paid";
  public static final String BUILD_TYPE = "release";
  public static final String EDITION = "paid";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.8.2";
}
