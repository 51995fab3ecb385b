// Stand-in for the TopOn SDK (not the vendor's code): only what this project calls.
package com.anythink.splashad.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public interface ATSplashAdListener {
    void onAdLoaded(boolean isTimeout);

    void onAdClick(ATAdInfo adInfo);

    void onAdShow(ATAdInfo adInfo);

    void onAdDismiss(ATAdInfo adInfo, ATSplashAdExtraInfo extraInfo);

    void onAdLoadTimeout();

    void onNoAdError(AdError adError);
}
