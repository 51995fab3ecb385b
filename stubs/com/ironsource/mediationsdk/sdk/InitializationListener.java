// Stand-in for the ironSource SDK (not the vendor's code): only what this project calls.
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
