/*
 * Checks one full start with permissions already granted: init is reported, sign-in finishes, and
 * the game page loads with the user id and token in its query.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Also the README's start: with -Drobolectric.logging=stdout it prints what the app does.
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends TestApp {
    @Test
    public void startInitsSignsInThroughThePluginAndLoadsTheGamePage() throws Exception {
        server = TestApp.startServer();
        MainActivity activity = TestApp.launchSignedIn();
        assertTrue(TestApp.logged("onInit"));
        String url = TestApp.pageUrl(activity);
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/game/index.html?userId=1001&token="));
        // The page's WebView must refuse mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, TestApp.webView(activity).getSettings().getMixedContentMode());
        // The token sent to verify begins with cyva1, the user name that RestTest sees for user
        // 1001.
        assertEquals("cyva1", server.received("verify").get("token").split("\\.")[0]);
    }
}
