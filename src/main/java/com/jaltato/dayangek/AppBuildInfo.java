/*
 * Holds compile-time constants for this build: the application id, a release build type with
 * debugging off, and a version code and name.
 */
package com.jaltato.dayangek;

public final class AppBuildInfo {

    public static final String APPLICATION_ID = "com.jaltato.dayangek";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 62;
    public static final String VERSION_NAME = "2.1.0";
}
