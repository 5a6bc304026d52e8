/*
 * Game WebView on the Tencent X5 engine, set up entirely in its constructor. It registers the
 * "Native" bridge, applies storage and cache settings, shows page alerts as native dialogs, and
 * fixes a transparent background. Requests for static files such as images, scripts, styles and
 * fonts can be answered from DVDUrlCache, keyed by the URL's MD5, while the shared closeCache flag
 * is false. The bridge can flip that flag from page script at runtime.
 */
package com.pritario.h5game.x5WebView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.MimeTypeMap;

import com.pritario.h5game.dvdUrlCache.DVDUrlCache;
import com.pritario.h5game.utils.MD5Utils;
import com.pritario.h5game.utils.Utils;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class X5WebView extends WebView {
    private Context mContext;
    private DVDUrlCache dvdUrlCache;
    /**
     * Static and shared by every instance, so one page turning caching on affects them all; it
     * starts true, so nothing is intercepted until the page calls closeWebViewCache("true").
     */
    public static boolean closeCache = true;

    public X5WebView(Context context) {
        this(context, null);
    }

    public X5WebView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public X5WebView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.mContext = context;
        dvdUrlCache = new DVDUrlCache();
        // Page script reaches BaseJsObject's annotated methods as window.Native.
        addJavascriptInterface(new BaseJsObject(this.mContext, this), "Native");
        initSettings();

        setWebViewClient();
        setWebChromeClient();
        setBackgroundColor(Color.TRANSPARENT);
    }

    private void initSettings() {
        // Before KitKat, automatic image loading starts off and onPageFinished turns it back on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getSettings().setLoadsImagesAutomatically(true);
        } else {
            getSettings().setLoadsImagesAutomatically(false);
        }
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAppCacheEnabled(true);
        getSettings().setDomStorageEnabled(true);
        getSettings().setDatabaseEnabled(true);
        getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        // App cache and database files share the app's cache directory.
        String appCacheDir = mContext.getApplicationContext().getCacheDir().getAbsolutePath();
        getSettings().setAppCachePath(appCacheDir);
        getSettings().setDatabasePath(appCacheDir);
        getSettings().setAllowFileAccess(true);
        getSettings().setAllowFileAccessFromFileURLs(false);
        getSettings().setAllowUniversalAccessFromFileURLs(false);
        getSettings().setAllowContentAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    private void setWebChromeClient() {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Shows the page's alert text in a native dialog; it cannot be cancelled, so the
                // page's script stays paused until OK calls confirm.
                AlertDialog.Builder localBuilder = new AlertDialog.Builder(mContext);
                localBuilder.setMessage(message);
                localBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                localBuilder.setCancelable(false);
                localBuilder.create().show();
                return true;
            }
        });
    }

    private boolean isResources(String ex) {
        // Extensions are matched exactly and are case-sensitive: "png" matches, "PNG" does not; an
        // empty or null extension is never a resource.
        return !TextUtils.isEmpty(ex) && (ex.equals("png") || ex.equals("jpg") || ex.equals("jpeg") || ex.equals("ico")
                || ex.equals("gif") || ex.equals("js") || ex.equals("woff") || ex.equals("json")
                || ex.equals("css") || ex.equals("mp3"));
    }

    private void setWebViewClient() {
        setWebViewClient(new WebViewClient() {
            // Static resources are served through the local URL cache (kept for 30 days) when caching is on.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Returning null lets the engine fetch the URL normally, which happens whenever
                // caching is off, the extension is not listed or no MD5 is produced.
                String ex = Utils.getFileExtensionFromUrl(url);
                WebResourceResponse response = null;
                if (url != null && isResources(ex) && !closeCache) {
                    try {
                        String md5 = MD5Utils.getMD5(url);
                        if (md5 != null && !"".equals(md5)) {
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ex);
                            // The lifetime is thirty days in milliseconds: 1000 × 60 × 60 × 24 ×
                            // 30 = 2,592,000,000, which is larger than the int maximum of
                            // 2,147,483,647, so the long literals keep the product from
                            // overflowing. The URL is registered again on each request before
                            // loading.
                            dvdUrlCache.register(url, md5, mimeType, "UTF-8", 1000l * 60l * 60l * 24l * 30l);
                            response = dvdUrlCache.load(url);
                        }
                    } catch (Exception e) {
                    }
                }
                return response;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse response = null;
                String host = request.getUrl().getHost();
                String url = request.getUrl().toString();
                String ex = Utils.getFileExtensionFromUrl(url);
                if (host != null && isResources(ex) && !closeCache) {
                    try {
                        String md5 = MD5Utils.getMD5(url);
                        if (md5 != null && !"".equals(md5)) {
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ex);
                            dvdUrlCache.register(url, md5, mimeType, "UTF-8", 1000l * 60l * 60l * 24l * 30l);
                            response = dvdUrlCache.load(url);
                        }
                    } catch (Exception e) {
                    }
                }
                return response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Turns image loading back on after the page loads when initSettings left it off.
                if (!getSettings().getLoadsImagesAutomatically()) {
                    getSettings().setLoadsImagesAutomatically(true);
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // A certificate error cancels the load rather than proceeding.
                sslErrorHandler.cancel();
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }


        });
    }
}
