// Stand-in: listener of the company's account and pay SDK (see CyvaTixPaySDK).
package com.cyvatix.sdk.pay;

import com.cyvatix.sdk.pay.inner.base.LoginResult;

public interface CyvaTixPayListener {
    void onInit();

    void onLoginResult(LoginResult result);

    void onLogout();

    void onPayResult(String orderId);

    void onResult(int code, String msg);

    void onEnterGameResult();

    void onIDVerification();
}
