package com.jaltato.dayangek.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {

    /** The vendor logo, under the FTP root folder (the logo folder's "logo_icon" image). */
    public static final String IMAGE_DIR = "logo/logo_icon.png";
    /** The welcome image in the logo folder; the update JSON's logo_welcome names this file. */
    public static final String WELCOME_FILE = "logo_welcome.png";

    /**
     * Decodes the image file at path; null when it cannot be loaded.
     */
    public static Bitmap loadBitmap(String path, Context context) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
