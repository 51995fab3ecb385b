// Stand-in for the AppLovin MAX SDK (not the vendor's code): only what this project calls.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppLovinSdk {
    /** Called once initialization is done, on the main thread. */
    public interface InitializationListener {
        void onInitialized(AppLovinSdkConfiguration configuration);
    }

    // One instance per SDK key; getInstance(Context) returns the last one asked for by key.
    private static final Map<String, AppLovinSdk> instances = new HashMap<>();
    private static AppLovinSdk current;

    private final String sdkKey;
    private final AppLovinSdkSettings settings;
    private String mediationProvider;
    private String userIdentifier;

    private AppLovinSdk(String sdkKey, AppLovinSdkSettings settings) {
        this.sdkKey = sdkKey;
        this.settings = settings;
    }

    public static synchronized AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        AppLovinSdk sdk = instances.get(sdkKey);
        if (sdk == null) {
            sdk = new AppLovinSdk(sdkKey, settings);
            instances.put(sdkKey, sdk);
        }
        current = sdk;
        return sdk;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (current == null) {
            current = new AppLovinSdk(null, new AppLovinSdkSettings(context));
        }
        return current;
    }

    /**
     * Init always succeeds on the next main-loop turn, with the country taken from the device
     * locale; the SDK instead fetches its configuration, country code included, from its servers
     * before calling back.
     */
    public static void initializeSdk(Context context, InitializationListener listener) {
        AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(Locale.getDefault().getCountry());
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitialized(configuration));
    }

    public void setMediationProvider(String mediationProvider) {
        this.mediationProvider = mediationProvider;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }
}
