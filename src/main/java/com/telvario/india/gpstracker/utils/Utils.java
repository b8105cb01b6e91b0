package com.telvario.india.gpstracker.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Shared handlers: one for the main thread, one for a background thread.
 */
public class Utils {

    private static Handler sMainHandler;
    private static Handler sBackgroundHandler;
    private static HandlerThread sBackgroundThread;

    /**
     * Always the same instance while the main looper stays, so removeCallbacksAndMessages(null)
     * reaches everything posted through it.
     */
    public static synchronized Handler getMainHandler() {
        Looper main = Looper.getMainLooper();
        if (sMainHandler == null || sMainHandler.getLooper() != main) {
            sMainHandler = new Handler(main);
        }
        return sMainHandler;
    }

    /**
     * A handler on a background HandlerThread, started on first use.
     */
    public static synchronized Handler getBackgroundHandler() {
        if (sBackgroundHandler == null || sBackgroundThread == null || !sBackgroundThread.isAlive()) {
            sBackgroundThread = new HandlerThread("background");
            sBackgroundThread.start();
            sBackgroundHandler = new Handler(sBackgroundThread.getLooper());
        }
        return sBackgroundHandler;
    }
}
