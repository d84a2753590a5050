package com.alvavex.svenbenny.whitelabelapplication;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "toyota.ecatalog.id";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = 9900;
  public static final String VERSION_NAME = "2.1";
  public static final boolean PLOT_PROJECTS_ENABLED = false;
  public static final String MANIFEST_GIT_SHA = "42822b8";
  public static final String SVENBENNY_VERSION = "9.0.0";
}
