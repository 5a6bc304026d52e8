/*
 * Tests the web shell around the game: the page's Native JavaScript object, the static-file cache
 * behind the WebViewClient, the URL and MD5 helpers, and the JavaScript alert dialog. The bridge
 * test calls BaseJsObject methods the way page script would, with JSON strings, and checks that
 * they reach the server, the toast and logout. The cache test runs its own file server and counts
 * its requests, so it can tell a cached answer from a download.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritario.h5game.utils.MD5Utils;
import com.pritario.h5game.utils.Utils;
import com.pritario.h5game.x5WebView.BaseJsObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ShellTest extends TestApp {
    @Test
    public void thePagesNativeCallsReachTheSdk() throws Exception {
        server = TestApp.startServer();
        WebView view = TestApp.webView(TestApp.launchSignedIn());
        // The page object is registered under the name Native.
        BaseJsObject page = (BaseJsObject) shadowOf(view).getJavascriptInterface("Native");
        page.pay("{\"productID\":\"3\",\"productName\":\"gems\",\"price\":6,\"buyNum\":2,\"ratio\":10,"
                + "\"serverID\":\"s1\",\"roleID\":\"r1\",\"roleName\":\"Ann\"}");
        TestApp.waitFor(() -> server.received("order") != null);
        Map<String, String> order = server.received("order");
        // The order carries the page's server and role fields along with the product.
        assertEquals("3 gems 1200 s1 r1 Ann", order.get("productID") + " " + order.get("productName") + " "
                + order.get("total") + " " + order.get("serverID") + " " + order.get("roleID") + " " + order.get("roleName"));
        TestApp.waitFor(() -> TestApp.logged("onResult: -30 支付未完成:gems"));
        page.submitInfo("{\"roleID\":\"r2\"}");
        TestApp.waitFor(() -> server.received("role") != null);
        assertEquals("r2", server.received("role").get("roleID"));
        page.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        page.logout();
        TestApp.waitFor(() -> TestApp.logged("onLogout"));
    }

    /**
     * Reads the whole body as text; callers pass only responses expected to be non-null.
     */
    private static String read(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes());
    }

    @Test
    public void staticFilesComeFromTheCacheWhileCachingIsOnAndFresh() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back into base.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            hits.incrementAndGet();
            // Each body is the request's path, so a response names the file it came from.
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            // Any path containing missing gets a 404, for the failed-download case.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        server = TestApp.startServer();
        try {
            WebView view = TestApp.webView(TestApp.launchWithoutGrants());
            WebViewClient client = shadowOf(view).getWebViewClient();
            String base = "http://127.0.0.1:" + files.getAddress().getPort();
            // nanoTime makes each run's URLs new, so files cached by an earlier run cannot answer
            // them.
            String png = base + "/img/a.png?v=" + System.nanoTime();
            String js = base + "/main.js#" + System.nanoTime();
            // The request-object overload of shouldInterceptRequest has to reach the same cache as
            // the string overload.
            WebResourceRequest jsRequest = new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(js); }
                public boolean isForMainFrame() { return false; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            };
            // startServer leaves caching off, so this request is not intercepted and the server is
            // not hit.
            assertNull(client.shouldInterceptRequest(view, png));
            ((BaseJsObject) shadowOf(view).getJavascriptInterface("Native")).closeWebViewCache("true");
            assertEquals("/img/a.png", read(client.shouldInterceptRequest(view, png)));
            assertEquals("/img/a.png", read(client.shouldInterceptRequest(view, png)));
            assertEquals("/main.js", read(client.shouldInterceptRequest(view, jsRequest)));
            assertEquals("/main.js", read(client.shouldInterceptRequest(view, jsRequest)));
            // Four intercepted loads but two hits: each file was downloaded once and then served
            // from disk.
            assertEquals(2, hits.get());
            // The cache file is named by the MD5 of the full URL, query included.
            File cached = new File(System.getProperty("java.io.tmpdir"), "dvdUrlCache/" + MD5Utils.getMD5(png));
            // Backdated 31 days, the file counts as older than its max age.
            assertTrue(cached.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000));
            assertEquals("/img/a.png", read(client.shouldInterceptRequest(view, png)));
            // The stale file was downloaded again, making the third hit.
            assertEquals(3, hits.get());
            // HTML is not intercepted even with caching on, and a 404 download gives null rather
            // than an error body.
            assertNull(client.shouldInterceptRequest(view, base + "/index.html"));
            assertNull(client.shouldInterceptRequest(view, base + "/missing.png"));
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void extensionsIgnoreQueryFragmentAndCaseAndMd5IsHex() throws Exception {
        // The '?' ends the path at IMG.PNG, so the dots in a.b, 1.js and y.css do not count, and
        // the result is lowercased to png.
        assertEquals("png", Utils.getFileExtensionFromUrl("http://h/a.b/IMG.PNG?x=1.js#y.css"));
        assertEquals("", Utils.getFileExtensionFromUrl("http://h/dir.d/name"));
        // The known MD5 digest of abc, as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getMD5("abc"));
    }

    @Test
    public void aJavaScriptAlertShowsTheMessageAndOkConfirmsIt() throws Exception {
        server = TestApp.startServer();
        WebView view = TestApp.webView(TestApp.launchWithoutGrants());
        boolean[] confirmed = {false};
        // The callback records whether the alert was confirmed.
        JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
        // true means the app shows its own dialog and will answer the JsResult itself.
        assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "http://127.0.0.1/", "hi", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("hi", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK confirms the JsResult through the callback.
        TestApp.waitFor(() -> confirmed[0]);
    }
}
