package com.dorsazo.app.Application;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

/**
 * Application class for the app. MultiDex.install runs after super.attachBaseContext, which is
 * what sets the base context.
 */
public class ApplicationMultiDex extends MultiDexApplication {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
