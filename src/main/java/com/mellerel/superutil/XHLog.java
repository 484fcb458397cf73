/*
 * Static pass-throughs to android.util.Log for info messages and for errors with a throwable
 * attached.
 */
package com.mellerel.superutil;

import android.util.Log;

/**
 * 信息与错误日志
 */
public class XHLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
