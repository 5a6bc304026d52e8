// Stands in for an ad-attribution SDK, which the code does not name: it keeps the ad ids that the
// init answer gives and reports the app start on each resume to the log.
package com.cyvatix.mergeSdk.merge.utils;

import android.content.Context;

import com.cyvatix.mergeSdk.merge.log.LogUtil;

public class AdTracker {
    private static AdTracker instance;
    private String actionSetId;
    private String key;

    public static AdTracker getInstance() {
        if (instance == null) {
            instance = new AdTracker();
        }
        return instance;
    }

    public void init(Context context, String actionSetId, String key) {
        this.actionSetId = actionSetId;
        this.key = key;
    }

    public void onResume() {
        if (actionSetId != null) {
            LogUtil.i("AdTracker START_APP actionSetId=" + actionSetId);
        }
    }
}
