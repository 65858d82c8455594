package com.synotor.trivial;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synotor.trivial.nl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nl";
  public static final int VERSION_CODE = 54;
  public static final String VERSION_NAME = "3.3";
}
