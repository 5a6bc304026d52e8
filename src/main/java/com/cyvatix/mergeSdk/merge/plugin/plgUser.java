/*
 * Account plugin that wraps the shared payment SDK and also acts as its listener. Every request
 * goes through sdk(), which reinstalls this object as the listener first. The SDK's callbacks are
 * relayed to MergeSdkCore: init goes to onInitSuccess, the login token to verifyTokenAsync, logout
 * to handleLogout, payment success to onPaySuccess, and mapped error codes to onResult2. init
 * passes the app id and key from MergeSdkCore to the SDK, and the activity lifecycle hooks only
 * log.
 */
package com.cyvatix.mergeSdk.merge.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.log.LogUtil;
import com.cyvatix.mergeSdk.merge.param.UserExtraData;
import com.cyvatix.sdk.pay.CyvaTixPayListener;
import com.cyvatix.sdk.pay.CyvaTixPaySDK;
import com.cyvatix.sdk.pay.inner.base.LoginResult;

// 渠道用户插件,基于公司的账号支付SDK;SDK的回调都转给MergeSdkCore
public class plgUser implements CyvaTixPayListener {
    protected Activity activity;

    protected plgUser(Activity activity) {
        this.activity = activity;
    }

    public static plgUser getInstance(Activity activity) {
        PluginManager manager = PluginManager.getInstance();
        if (manager.user == null) {
            // The activity passed on later calls is ignored; only init(activity) replaces the
            // stored one.
            manager.user = new plgUser(activity);
        }
        return manager.user;
    }

    // 支付SDK是单例,其他调用(如MergeSdkCore.payWithSdk)会换掉监听,所以每次调用前重新设置
    private CyvaTixPaySDK sdk() {
        CyvaTixPaySDK sdk = CyvaTixPaySDK.getInstance();
        sdk.wdSetListener(this);
        return sdk;
    }

    public void init(Activity activity) {
        // Stored first, so exit() builds its dialog on the latest activity.
        this.activity = activity;
        MergeSdkCore core = MergeSdkCore.getInstance();
        sdk().wdInital(activity, core.getAppId(), core.getAppKey());
    }

    public void login() {
        sdk().wdLogin();
    }

    /**
     * loginType is only logged; every type runs the same SDK login.
     */
    public void login(String loginType) {
        LogUtil.d("login with " + loginType);
        login();
    }

    public void switchLogin() {
        sdk().wdSwitchAccount();
    }

    public void logout() {
        sdk().wdLogout();
    }

    public void submitExtraData(UserExtraData data) {
        // The role level is passed as the string taken from the page's JSON, or null if the key
        // was absent.
        sdk().wdEnterGame(data.getServerID(), data.getServerName(), data.getRoleID(), data.getRoleName(),
                data.getRoleLevel());
    }

    public void realNameRegister() {
        sdk().wdRealName();
    }

    public void queryAntiAddiction() {
        sdk().wdAntiAddiction();
    }

    public void postGiftCode(String giftCode) {
        sdk().wdGiftCode(giftCode);
    }

    public void exit() {
        // Cancelling leaves the game running; only the confirm button reaches
        // MergeSdkCore.notifyExit.
        new AlertDialog.Builder(activity)
                .setMessage("确定退出游戏吗?")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MergeSdkCore.getInstance().notifyExit();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * This hook and all the following lifecycle hooks, through onRequestPermissionsResult, only
     * write a debug log.
     */
    public void onCreate(Activity activity) {
        LogUtil.d("plgUser onCreate");
    }

    public void onStart(Activity activity) {
        LogUtil.d("plgUser onStart");
    }

    public void onRestart(Activity activity) {
        LogUtil.d("plgUser onRestart");
    }

    public void onResume(Activity activity) {
        LogUtil.d("plgUser onResume");
    }

    public void onPause(Activity activity) {
        LogUtil.d("plgUser onPause");
    }

    public void onStop(Activity activity) {
        LogUtil.d("plgUser onStop");
    }

    public void onDestroy(Activity activity) {
        LogUtil.d("plgUser onDestroy");
    }

    public void onNewIntent(Intent intent) {
        LogUtil.d("plgUser onNewIntent");
    }

    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.d("plgUser onConfigurationChanged");
    }

    public void onSaveInstanceState(Bundle outState) {
        LogUtil.d("plgUser onSaveInstanceState");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("plgUser onActivityResult");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtil.d("plgUser onRequestPermissionsResult");
    }

    @Override
    public void onInit() {
        MergeSdkCore.getInstance().onInitSuccess();
    }

    @Override
    public void onLoginResult(LoginResult result) {
        // Only the raw token string goes on, to MergeSdkCore.verifyTokenAsync.
        MergeSdkCore.getInstance().verifyTokenAsync(result.getToken());
    }

    @Override
    public void onLogout() {
        MergeSdkCore.getInstance().handleLogout();
    }

    @Override
    public void onPayResult(String orderId) {
        // The SDK's orderId is dropped here, since onPaySuccess takes no arguments.
        MergeSdkCore.getInstance().onPaySuccess();
    }

    // 错误码转换与MergeSdkCore.payWithSdk一致
    @Override
    public void onResult(int error, String msg) {
        // Maps -1, -2, -3 and -4 to -10, -30, -50 and -70; any other code, such as 0 or -5, passes
        // through unchanged.
        int code = error == -4 ? -70 : error == -3 ? -50 : error == -2 ? -30 : error == -1 ? -10 : error;
        MergeSdkCore.getInstance().onResult2(code, msg);
    }

    @Override
    public void onEnterGameResult() {
        // Enter-game and ID-verification results are only logged and are not relayed to
        // MergeSdkCore.
        LogUtil.d("onEnterGameResult");
    }

    @Override
    public void onIDVerification() {
        LogUtil.d("onIDVerification");
    }
}
