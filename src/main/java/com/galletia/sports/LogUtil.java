/*
 * Writes debug and warning messages to the Android log under one tag.
 */
package com.galletia.sports;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "Sports";

    public static void D(String msg) {
        Log.d(TAG, msg);
    }

    public static void W(String msg) {
        Log.w(TAG, msg);
    }
}
