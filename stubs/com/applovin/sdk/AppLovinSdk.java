// Stand-in for the AppLovin SDK (com.applovin.sdk): AppLovinSdk.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    private static AppLovinSdk instance;

    private final String sdkKey;
    private final AppLovinSdkSettings settings;
    private final AppLovinAdService adService = new AppLovinAdService();
    private boolean initialized;

    private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings) {
        this.sdkKey = sdkKey;
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk(null, new AppLovinSdkSettings(context));
        return instance;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        // Only the first call of either getInstance creates the instance, so a later key or
        // settings is ignored, unlike the real SDK, which keeps one instance per SDK key.
        if (instance == null) instance = new AppLovinSdk(sdkKey, settings);
        return instance;
    }

    public static void initializeSdk(Context context) {
        getInstance(context).initializeSdk();
    }

    public synchronized void initializeSdk() {
        initialized = true;
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
