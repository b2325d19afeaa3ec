package com.jaltato.dayangek.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jaltato.dayangek.log.LogUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {

    /** The vendor logo, under the FTP root folder (the logo folder's "logo_icon" image). */
    public static final String IMAGE_DIR = "logo/logo_icon.png";
    /** The welcome image in the logo folder; the update JSON's logo_welcome names this file. */
    public static final String WELCOME_FILE = "logo_welcome.png";

    /**
     * Decodes the image at url: an http(s) address is fetched (so not on the main thread), any
     * other value is a local file path. Null when it cannot be loaded.
     */
    public static Bitmap loadBitmap(String url, Context context) {
        if (url == null) {
            return null;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapFactory.decodeFile(url);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            LogUtils.i("ImageUtils", "--loadBitmap--" + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
