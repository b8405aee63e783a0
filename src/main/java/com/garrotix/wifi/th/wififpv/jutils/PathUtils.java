/*
 * Hands out new, uniquely named photo files in the app-specific external pictures folder of the
 * Context it was given.
 */
package com.garrotix.wifi.th.wififpv.jutils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Where the app keeps its files.
 */
public class PathUtils {
    private final Context context;

    public PathUtils(Context context) {
        this.context = context;
    }

    /**
     * Creates a new, empty .jpg file in the app's pictures folder.
     */
    public File createPhotoFile() throws IOException {
        // This is null when external storage is unavailable, and createTempFile then uses the
        // default temporary folder instead.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("IMG_", ".jpg", dir);
    }
}
