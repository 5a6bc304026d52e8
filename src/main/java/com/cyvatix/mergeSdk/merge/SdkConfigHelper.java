/*
 * Lazily created singleton that reads SDK settings from a properties file in assets and also
 * exposes the app's manifest meta-data. getSdkParams loads the file on first use and caches the
 * resulting SDKParams. A missing or unreadable file is only logged and produces params with no
 * entries, never null.
 */
package com.cyvatix.mergeSdk.merge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.cyvatix.mergeSdk.merge.param.SDKParams;

import java.io.InputStream;
import java.util.Properties;

public class SdkConfigHelper {
    private static final String CONFIG_FILE = "merge_sdk.properties";
    private static SdkConfigHelper instance;
    private SDKParams sdkParams;

    public static SdkConfigHelper getInstance() {
        if (instance == null) {
            instance = new SdkConfigHelper();
        }
        return instance;
    }

    // 读取assets中的SDK配置文件
    public void load(Context context) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(CONFIG_FILE)) {
            properties.load(in);
        } catch (Exception e) {
            Log.e("MergeSDK", "load " + CONFIG_FILE + " failed", e);
        }
        // Built even after a failed load, so later getSdkParams calls see a cached empty or
        // partial config instead of retrying.
        sdkParams = new SDKParams(properties);
    }

    public SDKParams getSdkParams(Context context) {
        if (sdkParams == null) load(context);
        return sdkParams;
    }

    // 应用的meta-data,不会返回null
    public Bundle getMetaBundle(Context context) {
        Bundle bundle = null;
        try {
            bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return bundle == null ? new Bundle() : bundle;
    }
}
