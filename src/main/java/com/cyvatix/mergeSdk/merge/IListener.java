/*
 * Game-side callbacks, registered through MergeSdkCore.addListener, for init, login, logout,
 * payment, exit and coded results.
 */
package com.cyvatix.mergeSdk.merge;

import com.cyvatix.mergeSdk.merge.verify.SDKToken;

public interface IListener {
    void onInit();

    void onResult(int code, String msg);

    void onLoginResult(SDKToken token);

    void onLogout();

    void onPayResult(String orderId);

    void onExit();
}
