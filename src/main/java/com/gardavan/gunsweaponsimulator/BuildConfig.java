package com.gardavan.gunsweaponsimulator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gardavan.gunsweaponsimulator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gunweaponsim";
  public static final int VERSION_CODE = 154;
  public static final String VERSION_NAME = "2.2.4";
  public static final boolean UsingCrossAds = true;
}
