package com.telvario.india.gpstracker.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Where a device's head portrait is stored: one file per serial number in the app's files dir.
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    public static File getImageBySerialNumber(Context context, String serialNumber) {
        return new File(context.getFilesDir(), "head_portrait_" + serialNumber + ".png");
    }

    /**
     * The same path as getImageBySerialNumber, with its directory made, ready to be written.
     */
    public static File makeImageBySerialNumber(Context context, String serialNumber) {
        File file = getImageBySerialNumber(context, serialNumber);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.w(TAG, "cannot create " + parent);
        }
        return file;
    }
}
