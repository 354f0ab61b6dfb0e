/*
 * Writes debug lines under one tag; a null message logs as "null".
 */
package com.veldavex.sdk.util;

import android.util.Log;

public class Logger {
    public static void log(String message) {
        Log.d("Veldavex", String.valueOf(message));
    }
}
