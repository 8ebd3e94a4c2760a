package cn.drarito.mobile.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.drarito.mobile.tv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nt";
  public static final int VERSION_CODE = 1522406452;
  public static final String VERSION_NAME = "431.1.2024112001a";
}
