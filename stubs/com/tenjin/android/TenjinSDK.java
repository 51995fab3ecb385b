// Stand-in for the Tenjin SDK (not the vendor's code): only what this project calls.
package com.tenjin.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TenjinSDK {
    public enum AppStoreType {
        googleplay
    }

    /** Receives the attribution data, on the main thread. */
    public interface AttributionCallback {
        void onAttribution(Map<String, String> attribution);
    }

    private static final Map<String, TenjinSDK> instances = new HashMap<>();

    // What the stand-in got from the caller, for tests to read.
    public final String apiKey;
    public volatile String customerUserId;
    public volatile AppStoreType appStore;
    public volatile boolean connected;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private TenjinSDK(String apiKey) {
        this.apiKey = apiKey;
    }

    public static synchronized TenjinSDK getInstance(Context context, String apiKey) {
        TenjinSDK sdk = instances.get(apiKey);
        if (sdk == null) {
            sdk = new TenjinSDK(apiKey);
            instances.put(apiKey, sdk);
        }
        return sdk;
    }

    public void setCustomerUserId(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    public void setAppStore(AppStoreType appStore) {
        this.appStore = appStore;
    }

    public void connect() {
        connected = true;
    }

    public void eventWithName(String name) {
        events.add(name);
    }

    /** Reports what this instance was given so far, built at call time. */
    public void getAttributionInfo(AttributionCallback callback) {
        Map<String, String> attribution = new LinkedHashMap<>();
        attribution.put("api_key", apiKey);
        attribution.put("customer_user_id", customerUserId);
        attribution.put("app_store", appStore == null ? null : appStore.name());
        attribution.put("connected", String.valueOf(connected));
        new Handler(Looper.getMainLooper()).post(() -> callback.onAttribution(attribution));
    }
}
