/*
 * Receives the Play install referrer callbacks for the InstallReferrerClient passed in and stores
 * the outcome under the "refer" preference through Tracker.putPref. Success stores the referrer
 * details as JSON, and disconnection or a known failure stores a status label. Tracker.prefs must
 * be set before any callback arrives, since putPref writes through it.
 */
package app.attribution;

import com.alibaba.fastjson.JSON;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public final class ReferrerListener implements InstallReferrerStateListener {
    @Override
    public void onInstallReferrerServiceDisconnected() {
        Tracker.putPref("refer", "SERVICE_NOT_CONNECTION");
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Error codes other than SERVICE_UNAVAILABLE and FEATURE_NOT_SUPPORTED leave "refer"
        // unchanged.
        if(responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
            if(responseCode != InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
                if(responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
                    Tracker.putPref("refer", "FEATURE_NOT_SUPPORTED");
                }
            }
            else {
                Tracker.putPref("refer", "SERVICE_UNAVAILABLE");
            }
        }
        else {
            try {
                // Reading the referrer can throw. Any failure is ignored and leaves "refer" as it
                // was.
                ReferrerDetails referrerDetails = this.referrerClient.getInstallReferrer();
                if(referrerDetails != null) {
                    Tracker.putPref("refer", JSON.toJSONString(referrerDetails));
                }
            }
            catch(Exception e) {
            }
        }
    }

    public ReferrerListener(InstallReferrerClient referrerClient) {
        super();
        this.referrerClient = referrerClient;
    }

    public final InstallReferrerClient referrerClient;
}
