package com.galnotra.sdk.logger;

import android.app.Application;

/**
 * Process-wide holder of the Application, used by the logger to build paths and read app info.
 */
public class ApplicationHolder {
    
    private static final ApplicationHolder sInstance = new ApplicationHolder();
    
    /**
     * Volatile, so a set on one thread is seen by loggers on any other thread.
     */
    private volatile Application mApplication;
    
    private ApplicationHolder() {
    }
    
    public static ApplicationHolder getInstance() {
        return sInstance;
    }
    
    /**
     * Returns null until LogManager.onCreate has been called.
     */
    public Application get() {
        return mApplication;
    }
    
    /**
     * Package-private, so only the logger package can set it.
     */
    void set(Application application) {
        mApplication = application;
    }
}
