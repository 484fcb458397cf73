/*
 * Thin static wrapper that writes warn-level messages through android.util.Log.
 */
package com.mellerel.superutil;

import android.util.Log;

/**
 * 警告日志
 */
public class LogUtil {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
