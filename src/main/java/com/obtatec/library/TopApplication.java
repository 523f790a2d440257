package com.obtatec.library;

import android.app.Application;
import android.util.Log;

import com.calberex.mobile.CrashLogger;

public final class TopApplication extends android.app.Application {
    private static final String TAG = "TopApplication";

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            CrashLogger.INSTANCE.init(this);
        } catch (Throwable t) {
            Log.e(TAG, "CrashLogger init error: " + t.getMessage());
        }

        Log.i(TAG, "Initializing NOWPOS Terminal Application Context");

        // Initialize the ObtaTec hardware handler through reflection, if present
        try {
            Class<?> appHandlerClass = Class.forName("com.posdevice.ApplicationHandler");
            java.lang.reflect.Method initMethod = appHandlerClass.getMethod("init", android.app.Application.class);
            initMethod.invoke(null, this);
            Log.i(TAG, "ObtaTec ApplicationHandler initialized successfully");
        } catch (Throwable e) {
            Log.w(TAG, "ObtaTec ApplicationHandler reflection note: " + e.getMessage());
        }
    }
}
