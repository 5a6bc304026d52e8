/*
 * Walks through the remaining SDK calls. While signed in: role data and the verify report reach
 * the server, share opens a chooser, the real-name, anti-addiction and gift-code queries report
 * their results, pause reaches the plugin, and exit finishes the activity once its dialog is
 * confirmed. The second test makes the same three queries before init and expects one init-error
 * dialog for each.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.cyvatix.mergeSdk.merge.MergeSdkCore;
import com.cyvatix.mergeSdk.merge.param.ShareParams;
import com.cyvatix.mergeSdk.merge.param.UserExtraData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RestTest extends TestApp {
    @Test
    public void signedInCallsReachTheServerTheShareSheetTheSdkAndThePlugin() throws Exception {
        server = TestApp.startServer();
        MainActivity activity = TestApp.launchSignedIn();
        MergeSdkCore core = MergeSdkCore.getInstance();
        core.submitExtraData2(new UserExtraData(new JSONObject("{\"roleID\":\"r1\"}")));
        core.reportVerifyData("r9");
        // Both requests run in the background, so the test waits for both to be recorded.
        TestApp.waitFor(() -> server.received("role") != null && server.received("report") != null);
        Map<String, String> role = server.received("role");
        // The role record joins the signed-in user 1001 and cyva1 with the roleID the game
        // submitted.
        assertEquals("1001 cyva1 r1", role.get("userID") + " " + role.get("userName") + " " + role.get("roleID"));
        assertEquals("r9", server.received("report").get("roleID"));

        ShareParams share = new ShareParams();
        share.setContent("come play");
        share.setUrl("http://127.0.0.1/g");
        core.share(share);
        TestApp.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the content and the URL joined by a newline, wrapped in a chooser.
        assertEquals("come play\nhttp://127.0.0.1/g", send.getStringExtra(Intent.EXTRA_TEXT));

        core.realNameRegister2();
        core.queryAntiAddiction2();
        core.postGiftCode2("G1");
        TestApp.waitFor(() -> TestApp.logged("onResult: 1 cyva1 已实名认证") && TestApp.logged("onResult: 1 cyva1 已成年")
                && TestApp.logged("onResult: -5 礼包码无效:G1"));

        // Pausing through the controller passes onPause on to the plugin.
        TestApp.controller.pause();
        assertTrue(TestApp.logs("MergeSDK").contains("plgUser onPause"));

        core.exit2();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> TestApp.logged("onExit") && activity.isFinishing());
    }

    @Test
    public void beforeInitTheSdkCallsShowTheInitErrorDialog() throws Exception {
        server = TestApp.startServer();
        // Without the grant init has not run, so each call finds the SDK uninitialised.
        TestApp.launchWithoutGrants();
        MergeSdkCore core = MergeSdkCore.getInstance();
        core.realNameRegister2();
        core.queryAntiAddiction2();
        core.postGiftCode2("G1");
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Even with no init attempt, the message carries the generic init error text.
            assertEquals("未初始化成功:初始化错误", shadowOf((AlertDialog) dialog).getMessage().toString());
        }
    }
}
