/*
 * Payment plugin kept in PluginManager; getInstance keeps the first caller's activity until init
 * replaces it. Before each payment, pay() points the shared payment SDK at plgUser's listener. It
 * sends the amount as buyNum times price in string form, e.g. 3 units at 600 gives "1800".
 */
package com.cyvatix.mergeSdk.merge.plugin;

import android.app.Activity;

import com.cyvatix.mergeSdk.merge.param.PayParams;
import com.cyvatix.sdk.pay.CyvaTixPaySDK;

// 渠道支付插件,支付结果经plgUser的SDK监听回到MergeSdkCore
public class plgPay {
    protected Activity activity;

    protected plgPay(Activity activity) {
        this.activity = activity;
    }

    public static plgPay getInstance(Activity activity) {
        PluginManager manager = PluginManager.getInstance();
        if (manager.pay == null) {
            manager.pay = new plgPay(activity);
        }
        return manager.pay;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void pay(PayParams params) {
        CyvaTixPaySDK sdk = CyvaTixPaySDK.getInstance();
        sdk.wdSetListener(plgUser.getInstance(activity));
        // productID must be a decimal integer string, or parseInt throws before the SDK's wdPay is
        // reached.
        sdk.wdPay(params.getBuyNum() * params.getPrice() + "", params.getServerName(), params.getServerID(),
                params.getRoleName(), params.getRoleID(), params.getRoleLevel() + "", params.getProductName(),
                Integer.parseInt(params.getProductID()), params.getOrderID(), params.getExtension());
    }
}
