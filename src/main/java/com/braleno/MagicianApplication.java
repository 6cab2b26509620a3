package com.braleno;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.defaults.e_2;

import java.util.ArrayList;
import java.util.List;

import p2.K_2;
import p2.L_2;
import p2.k_2;

/**
 * Supplies both the React Native host and the React host for the app.
 */
public final class MagicianApplication extends Application implements ReactApplication {

    private final L_2 reactNativeHost =
            new e_2(
                    this) {
                @Override
                protected String j() {
                    return "index";
                }
                @Override
                protected List m() {
                    // MagicianWrapperPackage is appended after the list from k_2, so its module is
                    // registered alongside those packages.
                    ArrayList packages = new k_2(this).a();
                    packages.add(new MagicianWrapperPackage());
                    return packages;
                }

                @Override
                public boolean u() {
                    return false;
                }

                @Override
                protected boolean z() {
                    return hermesEnabled;
                }
                @Override
                protected Boolean y() {
                    return newArchEnabled;
                }


            };

    @Override
    public ReactHost getReactHost() {
        Context applicationContext = getApplicationContext();
        return com.facebook.react.defaults.c_2.f(applicationContext, getReactNativeHost(), null, 4, null);
    }

    @Override
    public L_2 getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        K_2.a(this);
    }

    /**
     * Both flags are compile-time constants and are inlined. The host above is created before
     * these fields in declaration order, yet it still reads true.
     */
    private final boolean hermesEnabled = true;
    private final boolean newArchEnabled = true;
}
