package com.synovan.walgo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.synovan.loyaltylink4u";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "loyaltylink";
  public final static int VERSION_CODE = 407;
  public final static String VERSION_NAME = "6.0.0";
}
