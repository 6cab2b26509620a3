/*
 * Sets up the Android application process for React Native. A single anonymous
 * DefaultReactNativeHost, created with the application, fixes several settings: the JavaScript
 * entry module, the package list, developer support off, and Hermes and the new architecture on.
 * getReactHost wraps that same host in a ReactHost built with the application context. onCreate
 * loads React Native and then asks the shared AuthManager instance to initialize with the
 * application.
 */
package com.braleno;

import android.app.Application;
import android.content.Context;

import app.manager.AuthManager;

import com.facebook.react.ReactApplication;
import com.facebook.react.PackageList;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;

import java.util.ArrayList;
import java.util.List;

public final class MagicianApplication extends Application implements ReactApplication {

    /**
     * Created once per application instance and returned by getReactNativeHost, so every caller
     * shares this host and its settings.
     */
    private final ReactNativeHost reactNativeHost =
            new DefaultReactNativeHost(
                    this) {
                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }
                @Override
                protected List getPackages() {
                    // MagicianWrapperPackage is appended after the list from PackageList, so its module is
                    // registered alongside those packages.
                    ArrayList packages = new PackageList(this).getPackages();
                    packages.add(new MagicianWrapperPackage());
                    return packages;
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    // With developer support off, the dev menu and loading from a packager are
                    // disabled and the bundled JavaScript is used.
                    return false;
                }

                @Override
                protected boolean isHermesEnabled() {
                    return hermesEnabled;
                }
                @Override
                protected boolean isNewArchEnabled() {
                    return newArchEnabled;
                }


            };

    @Override
    public ReactHost getReactHost() {
        // Passes the same host returned by getReactNativeHost, so both paths see the same packages
        // and flags.
        Context applicationContext = getApplicationContext();
        return DefaultReactHost.getDefaultReactHost(applicationContext, getReactNativeHost());
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // super.onCreate runs first, then React Native's native loading, then AuthManager's device
        // setup with the application as context.
        ReactNativeApplicationEntryPoint.loadReactNative(this);
        AuthManager.getInstance().initDevice(this);
    }

    /**
     * These are declared after reactNativeHost but are final fields with constant initializers.
     * The host reads them only through its overrides, so they always read as true.
     */
    private final boolean hermesEnabled = true;
    private final boolean newArchEnabled = true;
}
