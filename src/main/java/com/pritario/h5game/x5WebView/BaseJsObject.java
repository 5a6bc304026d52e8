/*
 * Bridge object that page JavaScript calls as native methods. Toasts show directly; pay, logout
 * and submitInfo each post an EventParam with its own code to the default EventBus for subscribers
 * to handle. One call flips the static cache switch in X5WebView.
 */
package com.pritario.h5game.x5WebView;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.pritario.h5game.common.EventParam;
import com.tencent.smtt.sdk.WebView;

import org.greenrobot.eventbus.EventBus;

public class BaseJsObject {
    private Context mContext;
    private WebView x5WebView;
    private Handler mHandler;

    public BaseJsObject(Context context, WebView webView) {
        this.mContext = context;
        this.mHandler = new Handler();
        this.x5WebView = webView;
    }

    @JavascriptInterface
    public void showToast(final String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void pay(String jsonParam){
        EventBus.getDefault().post(new EventParam(10001,jsonParam));
    }

    @JavascriptInterface
    public void logout(){
        EventBus.getDefault().post(new EventParam(10002,null));
    }

    @JavascriptInterface
    public void closeWebViewCache(String open){
        // Only the exact string "true" on Lollipop or later turns caching on; any other value, or
        // an older SDK, turns it off.
        if(open.equals("true") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            X5WebView.closeCache = false;
        }else{
            X5WebView.closeCache = true;
        }
    }

    @JavascriptInterface
    public void submitInfo(String jsonParam){
        EventBus.getDefault().post(new EventParam(10003,jsonParam));
    }
}
