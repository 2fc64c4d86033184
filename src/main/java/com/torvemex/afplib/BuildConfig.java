package com.torvemex.afplib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.torvemex.afplib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "doubleCheck";
  public static final int AFP_DURATION = 52;
}
