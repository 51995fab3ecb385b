package app.attribution;

import com.alibaba.fastjson.JSON;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public final class ReferrerListener implements InstallReferrerStateListener {
    @Override  // com.android.installreferrer.api.InstallReferrerStateListener
    public void onInstallReferrerServiceDisconnected() {
        Tracker.putPref("refer", "SERVICE_NOT_CONNECTION");
    }

    @Override  // com.android.installreferrer.api.InstallReferrerStateListener
    public void onInstallReferrerSetupFinished(int responseCode) {
        if(responseCode != 0) {
            if(responseCode != 1) {
                if(responseCode == 2) {
                    Tracker.putPref("refer", "FEATURE_NOT_SUPPORTED");
                }
            }
            else {
                Tracker.putPref("refer", "SERVICE_UNAVAILABLE");
            }
        }
        else {
            try {
                ReferrerDetails rereferrerDetails = this.referrerClient.getInstallReferrer();
                if(rereferrerDetails != null) {
                    Tracker.putPref("refer", JSON.toJSONString(rereferrerDetails));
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
