// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.core.api;

public interface DeviceInfoCallback {
    void deviceInfo(String info);
}
