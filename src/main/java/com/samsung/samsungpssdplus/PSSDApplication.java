/*
 * Initializes app-wide configuration and then the bootstrapper with the application context when
 * the process starts, and keeps that context in a static field.
 */
package com.samsung.samsungpssdplus;

import android.app.Application;
import android.content.Context;

import e2.AppConfig;

import m3.Bootstrapper;

public class PSSDApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        AppConfig.getInstance().init(getApplicationContext());

        Bootstrapper.getInstance().start(getApplicationContext());

        appContext = getApplicationContext();
    }

}
