package com.zensalin.callrecorder;

import android.app.Application;
import android.content.Context;

import com.zensalin.callrecorder.utils.AppInitializer;

/**
 * Holds process-wide statics set in onCreate. getInstance and getAppContext return null until
 * Application.onCreate has run.
 */
public class SalePhoneApp extends Application {

    private static SalePhoneApp instance;
    private static Context appContext;
    private String accountId;

    public static SalePhoneApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void setAccountId(String id) {
        accountId = id;
    }

    public String getAccountId() {
        return accountId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The statics are set before AppInitializer.init, so they are already available during it.
        appContext = this;
        AppInitializer.init();
    }

}
