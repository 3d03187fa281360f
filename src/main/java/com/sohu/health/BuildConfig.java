package com.sohu.health;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sohu.health";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wandoujia";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "2.2.0-release";
  public static final boolean LOG_DEBUG = false;
}
