package com.zenrorio.lfm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean L = Boolean.parseBoolean("false");
  public static final boolean STORE = Boolean.parseBoolean("true");
  public static final boolean SITE = Boolean.parseBoolean("false");
  public static final boolean ENCRYPTED = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zenrorio.lfm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 300;
  public static final String VERSION_NAME = "2.9.10";
}
