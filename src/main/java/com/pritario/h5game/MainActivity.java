/*
 * Hosts the game web page and drives MergeSdkCore. onCreate reads the game URL and the merge app
 * id and key from manifest meta-data and registers with EventBus. It then calls init2, addListener
 * and initWithActivity in that order. The listener chains the login flow: init starts login, a
 * login result reloads the page with userId and token query parameters, logout starts login again,
 * and exit finishes the activity. Page events arriving through EventBus are mapped by code to pay,
 * logout or role submission. Each activity lifecycle callback is forwarded to the matching
 * MergeSdkCore method.
 */
package com.pritario.h5game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cyvatix.mergeSdk.merge.IListener;
import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.SdkConfigHelper;
import com.cyvatix.mergeSdk.merge.param.PayParams;
import com.cyvatix.mergeSdk.merge.param.UserExtraData;
import com.cyvatix.mergeSdk.merge.verify.SDKToken;
import com.cyvatix.sdk.permission.PermissionUtils;
import com.pritario.h5game.common.EventParam;
import com.pritario.h5game.x5WebView.X5WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

// 启动页:显示游戏页面,接入MergeSdkCore;页面的事件经EventBus转给SDK
public class MainActivity extends Activity {
    private static final String TAG = "H5Game";
    private X5WebView webView;
    private String gameUrl;

    private final IListener listener = new IListener() {
        @Override
        public void onInit() {
            Log.i(TAG, "onInit");
            // Login starts as soon as init is reported, with no separate step from the page.
            MergeSdkCore.getInstance().login2();
        }

        @Override
        public void onResult(int code, String msg) {
            Log.i(TAG, "onResult: " + code + " " + msg);
        }

        @Override
        public void onLoginResult(SDKToken token) {
            // The parameters are appended to any query GAME_URL already has and are
            // percent-encoded, e.g. a base ending in ?x=1 becomes ?x=1&userId=42&token=t.
            String url = Uri.parse(gameUrl).buildUpon().appendQueryParameter("userId", token.getUserID())
                    .appendQueryParameter("token", token.getToken()).build().toString();
            Log.i(TAG, "onLoginResult, load " + url);
            webView.loadUrl(url);
        }

        @Override
        public void onLogout() {
            Log.i(TAG, "onLogout");
            // Logging out starts login again right away, so the page is reloaded only after the
            // next login result.
            MergeSdkCore.getInstance().login2();
        }

        @Override
        public void onPayResult(String orderId) {
            Log.i(TAG, "onPayResult: " + orderId);
        }

        @Override
        public void onExit() {
            Log.i(TAG, "onExit");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new X5WebView(this);
        setContentView(webView);
        Bundle meta = SdkConfigHelper.getInstance().getMetaBundle(this);
        // Null when GAME_URL is missing or not a string, and then onLoginResult fails in
        // Uri.parse.
        gameUrl = meta.getString("GAME_URL");
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        MergeSdkCore core = MergeSdkCore.getInstance();
        // MERGE_APP_ID goes through get() and String.valueOf because a numeric manifest value is
        // stored as an Integer, not a String; a missing one becomes the text "null".
        core.init2(this, String.valueOf(meta.get("MERGE_APP_ID")), meta.getString("MERGE_APP_KEY"));
        core.addListener(listener);
        core.initWithActivity(this, true);
    }

    // 页面的调用在JS线程上发出,这里也在该线程上处理,下单的网络请求不占主线程
    @Subscribe
    public void onEvent(EventParam event) {
        MergeSdkCore core = MergeSdkCore.getInstance();
        try {
            // 10001 pays, 10002 logs out, 10003 submits role data; any other code is ignored.
            switch (event.getCode()) {
                case 10001:
                    core.pay2(new PayParams(new JSONObject(event.getParam())), true);
                    break;
                case 10002:
                    core.logout2();
                    break;
                case 10003:
                    core.submitExtraData2(new UserExtraData(new JSONObject(event.getParam())));
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "bad event param: " + event.getParam(), e);
        }
    }

    @Override
    protected void onStart() {
        // Each lifecycle override calls super first and then the MergeSdkCore counterpart with the
        // same arguments.
        super.onStart();
        MergeSdkCore.getInstance().onStart2(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MergeSdkCore.getInstance().onRestart2(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MergeSdkCore.getInstance().onResume2(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MergeSdkCore.getInstance().onPause2(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MergeSdkCore.getInstance().onStop2(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistered first, so no later page event reaches this activity during teardown.
        EventBus.getDefault().unregister(this);
        MergeSdkCore.getInstance().onDestroy2(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MergeSdkCore.getInstance().onNewIntent2(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MergeSdkCore.getInstance().onConfigurationChanged2(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MergeSdkCore.getInstance().onSaveInstanceState2(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MergeSdkCore.getInstance().onActivityResult2(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionUtils gets the result before MergeSdkCore; super is not called.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MergeSdkCore.getInstance().onRequestPermissionsResult2(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; within this class only the listener's onExit
        // calls finish().
        MergeSdkCore.getInstance().exit2();
    }
}
