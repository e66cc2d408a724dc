package com.dorsazo.app.Application;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;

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

    /**
     * Firebase is set up from its options in the string resources, for the push token and the
     * analytics the screens use.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
