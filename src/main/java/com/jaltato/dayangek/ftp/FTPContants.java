package com.jaltato.dayangek.ftp;

/**
 * Folders of the update server and of the local copies (under the app's external storage). The
 * server is a setting: system properties "ftp.host" (default ftp.example) and "ftp.port" (21);
 * the app logs in as the anonymous user.
 */
public class FTPContants {
    /** Server folder of the app update; device updates and logos are in UPDATE_PATH/xx/yyy/. */
    public static final String UPDATE_PATH = "/update";
    public static final String ROOT_DIR = "dayangek";
    public static final String CACHE_DIR = ROOT_DIR;
    public static final String LOGO_PATH = ROOT_DIR + "/logo";

    static String host() {
        return System.getProperty("ftp.host", "ftp.example");
    }

    static int port() {
        return Integer.parseInt(System.getProperty("ftp.port", "21"));
    }
}
