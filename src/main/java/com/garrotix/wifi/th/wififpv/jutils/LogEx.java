/*
 * A thin wrapper over android.util.Log that writes only at error level, tagged with the simple
 * name of the class passed to setLogger.
 */
package com.garrotix.wifi.th.wififpv.jutils;

import android.util.Log;

/**
 * Writes to android.util.Log under the simple name of the class it was made for.
 */
public class LogEx {
    private final String tag;

    private LogEx(String tag) {
        this.tag = tag;
    }

    public static LogEx setLogger(Class<?> clazz) {
        return new LogEx(clazz.getSimpleName());
    }

    public void e(String msg) {
        Log.e(tag, msg);
    }
}
