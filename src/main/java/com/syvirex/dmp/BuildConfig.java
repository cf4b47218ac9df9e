package com.syvirex.dmp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syvirex.dmp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dmpremierLive";
  public static final String FLAVOR_buildType = "live";
  public static final String FLAVOR_platform = "dmpremier";
  public static final int VERSION_CODE = 288;
  public static final String VERSION_NAME = "4.6";
  public static final boolean SHOW_BARS_ON_SCROLL = false;
  public static final String GIT_SHA = "dc22bb9e";
  public static final String BUILD_SERVER = "production";
  public static final String BUILD_TIME = "2024-03-05T19:18Z";
  public static final String WS_MODE = "live";
  public static final int platform = 1;
  public static final String AUTH0_DOMAIN = "login.auth-provider.example";
}
