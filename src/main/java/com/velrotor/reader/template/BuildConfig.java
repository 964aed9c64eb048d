package com.velrotor.reader.template;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wemobilise.viborgfolkeblad.digitalnewspaper";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "viborgsf";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "3.0";
}
