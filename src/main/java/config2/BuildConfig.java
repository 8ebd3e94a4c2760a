package config2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "cn.drarito.framework.base";
    public static final String BUILD_TYPE = "release";
}
