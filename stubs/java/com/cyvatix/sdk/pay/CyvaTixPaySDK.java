// Stand-in for the company's account and pay SDK, which no registry serves. It has no UI and
// answers every call through the listener on the main thread: sign-in issues a token that the
// merge server can check (user + "." + sign(user, login key)); billing always answers unpaid
// (onResult -2) unless a test calls answerPaid(true).
package com.cyvatix.sdk.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.cyvatix.sdk.pay.inner.base.LoginResult;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.Consumer;

public class CyvaTixPaySDK {
    private static CyvaTixPaySDK instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CyvaTixPayListener listener;
    private boolean inited;
    private String appId;
    private String loginKey;
    private String user;
    private int accounts;
    private boolean paid;

    public static synchronized CyvaTixPaySDK getInstance() {
        if (instance == null) instance = new CyvaTixPaySDK();
        return instance;
    }

    public static String sign(String user, String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((user + key).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(Consumer<CyvaTixPayListener> call) {
        handler.post(() -> call.accept(listener));
    }

    public void wdSetListener(CyvaTixPayListener listener) {
        this.listener = listener;
    }

    // Takes the app's keys; the SDK comes up once.
    public void wdInital(Activity activity, String appId, String loginKey) {
        this.appId = appId;
        this.loginKey = loginKey;
        if (!inited) {
            inited = true;
            answer(CyvaTixPayListener::onInit);
        }
    }

    // Signs in the current account, or a new one when none is signed in.
    public void wdLogin() {
        if (user == null) user = "cyva" + (++accounts);
        String token = user + "." + sign(user, loginKey);
        String name = user;
        answer(l -> l.onLoginResult(new LoginResult(name, token)));
    }

    public void wdSwitchAccount() {
        user = null;
        wdLogin();
    }

    public void wdLogout() {
        user = null;
        answer(CyvaTixPayListener::onLogout);
    }

    public void wdEnterGame(String serverId, String serverName, String roleId, String roleName, String roleLevel) {
        answer(CyvaTixPayListener::onEnterGameResult);
    }

    public void wdRealName() {
        String name = user;
        answer(l -> l.onResult(1, name + " 已实名认证"));
    }

    public void wdAntiAddiction() {
        String name = user;
        answer(l -> l.onResult(1, name + " 已成年"));
    }

    public void wdGiftCode(String code) {
        answer(l -> l.onResult(-5, "礼包码无效:" + code));
    }

    public void wdPay(String money, String serverName, String serverId, String roleName, String roleId,
            String roleLevel, String productName, int productId, String orderId, String extension) {
        if (paid) {
            answer(l -> l.onPayResult(orderId));
        } else {
            answer(l -> l.onResult(-2, "支付未完成:" + productName));
        }
    }

    // Only a test calls this.
    public void answerPaid(boolean paid) {
        this.paid = paid;
    }
}
