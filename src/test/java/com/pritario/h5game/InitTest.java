/*
 * Covers SDK initialisation. The tests check the permission request at launch, success after
 * grant, an app id the server refuses, a reply that is not JSON, an update URL, and the device id
 * and SDK version. Every test starts through TestApp.startServer, which also clears the SDK
 * singletons, so calling it again inside one test makes the next launch act like a restart of the
 * app.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.UpdateDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends TestApp {
    @Test
    public void grantingTheRequestedPermissionsInitsAndRunsTheQueuedLifecycleOnceInOrder() throws Exception {
        server = TestApp.startServer();
        MainActivity activity = TestApp.launchWithoutGrants();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The app asks for exactly the permissions in TestApp.PERMISSIONS, in that order.
        assertEquals(Arrays.asList(TestApp.PERMISSIONS), Arrays.asList(request.requestedPermissions));
        TestApp.grant(activity);
        TestApp.waitFor(() -> TestApp.logged("onInit"));
        // The plugin's lifecycle calls made before init are held and passed on after it, each once
        // and in the order the activity produced them.
        assertEquals(Arrays.asList("plgUser onCreate", "plgUser onStart", "plgUser onResume",
                "plgUser onRequestPermissionsResult"),
                TestApp.logs("MergeSDK").stream().filter(m -> m.startsWith("plgUser")).collect(Collectors.toList()));
    }

    @Test
    public void aRefusedAppGetsMinus10AndTheRetryDialogInitsAgain() throws Exception {
        // The server is set to a different appID, so it refuses the app's 1001 and init reports
        // -10.
        server = TestApp.startServer("appID=999");
        TestApp.launch();
        TestApp.waitFor(() -> TestApp.logged("onResult: -10 unknown app: 1001"));
        // After a failed init, an SDK call shows a dialog that carries the init error.
        MergeSdkCore.getInstance().login2();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("未初始化成功:unknown app: 1001", shadowOf(dialog).getMessage().toString());
        server.stop();
        // serve rather than startServer, because the singletons and this dialog must survive for
        // the retry button to init again.
        server = TestApp.serve();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> TestApp.logged("onInit"));
    }

    @Test
    public void anInitAnswerThatIsNotJsonFailsInit() throws Exception {
        // Starting and stopping the server clears the singletons and frees port 18701 for a server
        // that answers every path with HTML.
        TestApp.startServer().stop();
        HttpServer errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 18701), 0);
        errorPage.createContext("/", exchange -> {
            byte[] body = "<html>Bad Gateway</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        errorPage.start();
        try {
            TestApp.launch();
            // A reply that cannot be parsed is reported as the generic init error, and onInit does
            // not follow.
            TestApp.waitFor(() -> TestApp.logged("onResult: -10 初始化错误"));
            assertFalse(TestApp.logged("onInit"));
        } finally {
            errorPage.stop(0);
        }
    }

    @Test
    public void anUpdateUrlShowsTheUpdateDialogWhoseButtonOpensIt() throws Exception {
        server = TestApp.startServer("updateURL=http://127.0.0.1/h5game.apk");
        MainActivity activity = TestApp.launch();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        ((UpdateDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button opens the update URL as an ACTION_VIEW intent, and the start can come only
        // after the looper has run.
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/h5game.apk", intent.getDataString());
    }

    @Test
    public void uuidStaysAcrossRestartsAndSdkVersionComesFromMetaData() throws Exception {
        server = TestApp.startServer();
        TestApp.launch();
        String uuid = MergeSdkCore.getInstance().getUuid();
        assertEquals("2.1.0", MergeSdkCore.getInstance().getSdkVersion());
        server.stop();
        // startServer clears the SDK singletons, so the second launch has to read the same uuid
        // back from storage rather than keep it in memory.
        server = TestApp.startServer();
        TestApp.launch();
        assertEquals(uuid, MergeSdkCore.getInstance().getUuid());
        // More than 30 characters, which rules out an empty or short id.
        assertTrue(uuid.length() > 30);
    }
}
