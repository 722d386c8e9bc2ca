/*
 * Process-wide singleton that forwards messages to android.util.Log under one tag at four levels;
 * String.valueOf turns a null message into the text null instead of passing null on.
 */
package com.caltenor.crono.core.logger;

import android.util.Log;

/** Log de la librería sobre android.util.Log (tag "Crono"). */
public class CronoLogManager {

    private static final String TAG = "Crono";
    private static final CronoLogManager INSTANCE = new CronoLogManager();

    public static CronoLogManager sharedInstance() {
        return INSTANCE;
    }

    public void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Logs the throwable's message with its stack trace attached.
     */
    public void error(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
