/*
 * Logs under one tag only while MergeSdkCore reports isShowLog, so every call first reaches the
 * MergeSdkCore singleton.
 */
package com.cyvatix.mergeSdk.merge.log;

import android.util.Log;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;

public class LogUtil {
    private static final String TAG = "MergeSDK";

    public static void d(String msg) {
        if (MergeSdkCore.getInstance().isShowLog()) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (MergeSdkCore.getInstance().isShowLog()) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if (MergeSdkCore.getInstance().isShowLog()) Log.e(TAG, msg);
    }
}
